/*
 * Plays a career game at level 0 through key presses alone, with the test polling controller state
 * in loops. In round 1 (mode 1) it fires to buzz and moves the cursor to correctIndex until mode
 * becomes 2. In round 2 it fires only for its own theme pick and the states that wait for a key,
 * so the 60-second run ends with no answer. It then checks that the loss was counted and saved in
 * record bytes 14 and 27 with the first 14 bytes unchanged, and that the offer screen (37)
 * restarts level 0. The second test checks the quick-play order and that the opponents' levels
 * come from the table chosen by opponentDifficulty.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the end of a level. A career game at level 0 is lost in round 2 (the player lets the
 * 60 seconds run out); applyLevelOutcome counts the loss, saves the profile and offers the level again
 * (state 37, "yes" starts it). Quick play starts a round with random opponents.
 */
class ProgressionTest {
    static final int FIRE = GameHarness.FIRE;

    static int gc(String f) {
        return GameHarness.getInt("GameController", f);
    }

    static int run() {
        return GameHarness.getInt("GameCanvas", "runState");
    }

    static byte[] record() {
        // Reads the saved profile record back through the game's own loader.
        return (byte[]) GameHarness.call("GameCanvas", "readRecord", GameHarness.STORE);
    }

    @Test
    void lostLevelIsCountedSavedAndOfferedAgain() {
        GameHarness.toMainMenu();
        GameHarness.press(FIRE);
        GameHarness.waitRun(9, -1);
        // Keys 2, 3 and 4 enter a three-letter name, and SOFT_LEFT confirms it.
        GameHarness.press('2', '3', '4', GameHarness.SOFT_LEFT);
        GameHarness.waitRun(15, -1);
        GameHarness.press(FIRE);
        GameHarness.waitRun(16, -1);
        GameHarness.press(FIRE);
        GameHarness.waitRun(17, 0);
        assertFalse((Boolean) GameHarness.get("GameController", "quickPlay"));
        byte[] saved = record();
        assertEquals(3, saved[0]);
        // The record is already written when play begins, with byte 27 marking a game in progress.
        assertEquals(1, saved[27], "the game is saved as in progress");

        // Round 1: buzz first and answer right (correctIndex) until qualified.
        GameHarness.waitUntil("round 2", 180000, () -> {
            int st = gc("state");
            // Fires through the introduction (states below 6) and states 16 and 24, and at state 6
            // only while no column has buzzed (activeColumn -1).
            if (run() == 17 && gc("mode") == 1 && (st < 6 || st == 16 || st == 24 || st == 6 && gc("activeColumn") == -1)) {
                GameHarness.press(FIRE);
            } else if (run() == 17 && st == 10 && gc("activeColumn") == 0) {
                int c = gc("correctIndex");
                // Steps the cursor one answer per press toward c: DOWN while it is below, UP while
                // it is above.
                while (gc("cursorIndex") != c) {
                    GameHarness.press(gc("cursorIndex") < c ? GameHarness.DOWN : GameHarness.UP);
                }
                GameHarness.press(FIRE);
            }
            return gc("mode") == 2;
        });
        // Round 2: pick a theme, then give no answer; the 60 s run ends with a streak of 0.
        GameHarness.waitUntil("the end of the level", 240000, () -> {
            int st = gc("state");
            int[] order = (int[]) GameHarness.get("GameController", "order");
            // currentColumn is checked against order.length before it is used as an index, so an
            // out-of-range column counts as not the player's pick.
            boolean myPick = st == 22 && gc("currentColumn") < order.length && order[gc("currentColumn")] == gc("localPlayerId");
            // Only theme picks and these key-waiting states are fired through; no answer is ever
            // chosen in round 2.
            if (run() == 17 && (myPick || st == 1 || st == 3 || st == 4 || st == 21 || st == 23 || st == 18)) {
                GameHarness.press(FIRE);
            }
            // runState 12 is the screen applyLevelOutcome shows after a lost level.
            return run() == 12;
        });
        // One more frame lets the outcome finish before its fields are read.
        GameHarness.waitFrames(1);
        assertEquals(1, gc("loseCount"));
        assertEquals(0, gc("offeredLevel"), "the lost level is remembered");
        assertFalse((Boolean) GameHarness.get("GameController", "gameInProgress"));
        assertEquals(0, gc("gold"));
        assertEquals(0, gc("curLevel"));
        byte[] after = record();
        assertEquals(1, after[14], "losses saved");
        assertEquals(0, after[27], "no game in progress");
        // Gold, best, max, start and current level (bytes 6 to 13) are unchanged by the loss; only
        // the losses byte and the playing flag differ.
        assertArrayEquals(Arrays.copyOf(saved, 14), Arrays.copyOf(after, 14));

        // The first SOFT_LEFT opens the offer screen (37), and the second answers yes, which
        // restarts level 0 and clears offeredLevel to -1.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitRun(37, -1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitRun(17, 0);
        assertEquals(1, gc("mode"));
        assertEquals(0, gc("curLevel"));
        assertEquals(-1, gc("offeredLevel"));
    }

    @Test
    void quickPlayStartsRoundWithRandomOpponents() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN, FIRE);
        GameHarness.waitRun(17, 0);
        assertTrue((Boolean) GameHarness.get("GameController", "quickPlay"));
        // The copy is sorted, so the controller's own order array is left untouched.
        int[] order = ((int[]) GameHarness.get("GameController", "order")).clone();
        assertEquals(gc("localPlayerId"), order[0]);
        Arrays.sort(order);
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, order);
        int level = gc("opponentDifficulty");
        assertTrue(level >= 0 && level <= 2, "opponent level " + level);
        // Fires every 8 frames until the countdown (state 5) shows on the round screen, by which
        // point the test expects opponentLevels to be filled.
        while (gc("state") != 5 || run() != 17) {
            GameHarness.press(FIRE);
            GameHarness.waitFrames(8);
        }
        int[] grid = (int[]) GameHarness.get("GameController", "opponentLevels");
        order = (int[]) GameHarness.get("GameController", "order");
        int[] types = { grid[order[1]], grid[order[2]], grid[order[3]] };
        Arrays.sort(types);
        String table = new String[] { "opponentSkillsEasy", "opponentSkillsMedium", "opponentSkillsHard" }[level];
        // The table is compared as stored, so this passes only if it is held in ascending order;
        // the local player's entry in grid must be 0.
        assertArrayEquals((int[]) GameHarness.get("GameController", table), types);
        assertEquals(0, grid[order[0]]);
    }
}
