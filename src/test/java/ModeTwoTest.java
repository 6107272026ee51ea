import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Job: mode 2. Quick play, mode 1 won by answering right, then mode 2: four of the twelve
 * categories, the player's pick and run against the 60 s clock (a wrong answer restarts the
 * streak, four in a row end it), the two opponents' turns and the ranking that qualifies the
 * winner. The static helpers also lead ModeFourTest to mode 4.
 */
class ModeTwoTest {
    static final String GC = "GameController";

    static int gi(String f) {
        return GameHarness.getInt(GC, f);
    }

    static Object g(String f) {
        return GameHarness.get(GC, f);
    }

    static int[] ints(String f) {
        return ((int[]) g(f)).clone();
    }

    /** True while the round (runState 17) is in this mode and substate. */
    static boolean at(int mode, int state) {
        return GameHarness.getInt("GameCanvas", "runState") == 17 && gi("mode") == mode && gi("state") == state;
    }

    static void waitAt(int mode, int state) {
        GameHarness.waitUntil("mode " + mode + " state " + state, 30000, () -> at(mode, state));
    }

    /** Runs step until done, failing after 60 s with the round's state. */
    static void until(String what, BooleanSupplier done, Runnable step) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in runState " + GameHarness.getInt("GameCanvas", "runState")
                        + ", mode " + gi("mode") + ", state " + gi("state"));
            }
            step.run();
        }
    }

    /** Presses fire while the round is in one of these substates of the mode, else waits. */
    static Runnable fireIn(int mode, int... states) {
        return () -> {
            for (int st : states) {
                if (at(mode, st)) {
                    GameHarness.press(GameHarness.FIRE);
                    return;
                }
            }
            GameHarness.sleep(20);
        };
    }

    /** Quick play from the main menu; the player claims each mode 1 question and answers right. */
    static void qualifyInModeOne() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        long end = System.currentTimeMillis() + 150000;
        while (gi("mode") == 1 && System.currentTimeMillis() < end) {
            int st = gi("state");
            if (GameHarness.getInt("GameCanvas", "runState") != 17) {
                GameHarness.sleep(20);
            } else if (st == 6 && gi("activeColumn") == -1 || st < 6 || st == 12 || st == 16 || st == 24 || st == 31) {
                GameHarness.press(GameHarness.FIRE);
            } else if (st == 10 && gi("activeColumn") == 0) {
                int c = gi("cursorIndex"), right = gi("correctIndex");
                GameHarness.press(c < right ? GameHarness.DOWN : c > right ? GameHarness.UP : GameHarness.FIRE);
            } else {
                GameHarness.sleep(20);
            }
        }
        waitAt(2, 3);
    }

    /** Mode 2 intro pages until the player's category choice (state 22 on its turn). */
    static void toCategoryChoice() {
        until("category choice", () -> at(2, 22) && gi("currentColumn") == 0, fireIn(2, 3, 4));
    }

    /** Commits the category under the cursor and reads the three pages up to the timed run. */
    static void pickCategoryAndStart() {
        GameHarness.press(GameHarness.FIRE);
        waitAt(2, 1);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.waitUntil("the run's countdown", () -> at(2, 6) && gi("countdownStart") == 0);
    }

    /** One question of the run: waits for the text, opens the answers, picks right or wrong. */
    static void answer(boolean right) {
        GameHarness.waitUntil("the question", () -> at(2, 6) && gi("countdownStart") == 0 && gi("charsShown") >= 15);
        GameHarness.press(GameHarness.FIRE);
        waitAt(2, 10);
        int target = right ? gi("correctIndex") : (gi("correctIndex") + 1) % 4;
        until("answer " + target, () -> gi("cursorIndex") == target, () -> GameHarness.press(GameHarness.DOWN));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the verdict", () -> at(2, 13) || at(2, 11) || at(2, 23));
    }

    /** Plays the opponents' turns after the player's run, up to the ranking (state 16 or 18). */
    static void opponentsAndRanking() {
        waitAt(2, 23);
        until("ranking", () -> at(2, 16) || at(2, 18), fireIn(2, 23));
    }

    @Test
    void categoryRunOpponentsAndRanking() {
        qualifyInModeOne();
        int player = gi("localPlayerId");
        assertEquals(player, ints("order")[0], "the qualified player takes seat 0");
        toCategoryChoice();
        int[] keys = ints("categoryIds");
        assertEquals(4, Arrays.stream(keys).distinct().filter(k -> k >= 0 && k < 12).count(), Arrays.toString(keys));

        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, gi("cursorIndex"));
        pickCategoryAndStart();
        assertArrayEquals(new boolean[] { false, true, false, false }, (boolean[]) g("categoryTaken"));
        assertSame(((String[][]) g("categoryQuestions"))[1], g("questionStrings"), "questions of the picked category");
        assertArrayEquals(((int[][]) g("categoryCorrectIndices"))[1], ints("correctAnswerIndices"));

        answer(true);
        assertEquals(1, ints("scores")[0]);
        answer(false);
        assertEquals(0, ints("scores")[0], "a wrong answer restarts the streak");
        assertEquals(1, gi("bestScore"));
        long clock = gi("elapsedSec");
        for (int i = 0; i < 4; i++) {
            answer(true);
        }
        waitAt(2, 23);
        assertEquals(4, ints("scores")[0]);
        assertTrue(gi("elapsedSec") > clock && gi("elapsedSec") < 60, "the 60 s clock runs");

        opponentsAndRanking();
        int[] scores = ints("scores"), order = ints("order");
        boolean[] picked = (boolean[]) g("categoryTaken");
        int taken = 0;
        for (boolean p : picked) {
            taken += p ? 1 : 0;
        }
        assertEquals(3, taken, "each of the three players took its own category");
        assertNotEquals(scores[1], scores[2]);
        assertTrue(scores[1] < 4 && scores[2] < 4, Arrays.toString(scores));
        int second = scores[1] > scores[2] ? order[1] : order[2];
        assertEquals(16, gi("state"), "the winner qualifies for the final");
        assertArrayEquals(new int[] { player, second }, ints("qualifiedIds"));
    }
}
