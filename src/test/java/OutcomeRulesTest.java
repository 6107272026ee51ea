import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rules (c) scoring and the ranking that ends a round, and (d) the outcome applyLevelOutcome applies to
 * the profile, its saved record and the next screen. Both start in a real career round (name
 * "ADG", level 0) at its first question, with the game loop held between frames.
 */
class OutcomeRulesTest {
    static final String GC = "GameController";

    static int i(String field) {
        return GameHarness.getInt(GC, field);
    }

    static void set(String field, Object value) {
        GameHarness.set(GC, field, value);
    }

    static Object call(String method, Object... args) {
        return QuestionRulesTest.call(GC, method, args);
    }

    @Test
    void scoresAndRoundEndRanking() {
        QuestionRulesTest.toRound();
        QuestionRulesTest.freeze();
        // mode 1: a right answer earns the question's points, a wrong one locks that answer and
        // puts the column out of the question
        assertArrayEquals(new int[4], (int[]) GameHarness.get(GC, "scores"));
        set("pointsPerAnswer", 2);
        set("answerCorrect", true);
        call("judgeAnswer", 1);
        assertArrayEquals(new int[] { 0, 2, 0, 0 }, (int[]) GameHarness.get(GC, "scores"));
        assertEquals(13, i("state"));
        set("answerCorrect", false);
        set("activeColumn", 3);
        set("cursorIndex", 2);
        call("judgeAnswer", 3);
        assertEquals(11, i("state"));
        assertEquals(2, ((byte[]) GameHarness.get(GC, "flags"))[3]);
        assertTrue(((boolean[]) GameHarness.get(GC, "answerLocked"))[2]);
        assertArrayEquals(new int[] { 0, 2, 0, 0 }, (int[]) GameHarness.get(GC, "scores"));
        // points per question rise 1, 2, 3, then restart from the number of players still in:
        // 4 in gives 1, 3 in gives 2 (never below 2), 2 in gives 3
        int[][] tiers = { { 0, 1, 2 }, { 0, 2, 3 }, { 0, 3, 1 }, { 1, 3, 2 }, { 1, 1, 2 }, { 2, 3, 3 }, { 2, 1, 3 } };
        for (int[] t : tiers) {
            set("qualifiedCount", t[0]);
            set("pointsPerAnswer", t[1]);
            call("loadQuestion", 3);
            assertEquals(t[2], i("pointsPerAnswer"), "after " + t[1] + " with " + t[0] + " qualified");
        }

        // mode 2 ends when all three have played: the two best go to the final, ids in qualifiedIds
        int me = i("localPlayerId");
        int a = (me + 1) % 4, b = (me + 2) % 4;
        set("mode", 2);
        set("playerCount", 3);
        set("currentColumn", 3);
        set("order", new int[] { me, a, b });
        set("scores", new int[] { 5, 7, 2 });
        set("qualifiedIds", new int[3]);
        call("prepareTurn");
        int[] slots = (int[]) GameHarness.get(GC, "qualifiedIds");
        assertEquals(a, slots[0]);
        assertEquals(me, slots[1]);
        assertEquals(16, i("state"), "the player is in the final");
        assertArrayEquals(new int[] { 5, 7, 2 }, (int[]) GameHarness.get(GC, "scores"));
        assertArrayEquals(new int[] { me, a, b }, (int[]) GameHarness.get(GC, "order"));
        set("scores", new int[] { 1, 7, 4 });
        call("prepareTurn");
        slots = (int[]) GameHarness.get(GC, "qualifiedIds");
        assertEquals(a, slots[0]);
        assertEquals(b, slots[1]);
        assertEquals(18, i("state"), "the player is out");
        assertEquals(17, GameHarness.getInt("GameCanvas", "runState"));
    }

    /** Sets the profile, applies outcome pos, checks nextState and the record saved (or not). */
    static byte[] outcome(int pos, int cur, int start, int max, int best, int gold, int lost, int next) {
        set("curLevel", cur);
        set("playerStartLevel", start);
        set("maxLevel", max);
        set("bestRecord", best);
        set("gold", gold);
        set("loseCount", lost);
        set("gameInProgress", true);
        call("applyLevelOutcome", pos);
        assertEquals(1, GameHarness.getInt("GameCanvas", "runState"), "outcome " + pos + " loads");
        assertEquals(next, i("nextState"), "screen after outcome " + pos);
        return (byte[]) QuestionRulesTest.call("GameCanvas", "readRecord", "QPUC");
    }

    /** Record bytes 6..14 (gold little-endian, best, max, start, current, losses) and 27 (playing). */
    static void assertRecord(byte[] r, int gold, int best, int max, int start, int cur, int lost, int playing) {
        assertEquals(29, r.length);
        assertEquals(gold, r[6] & 255 | (r[7] & 255) << 8 | (r[8] & 255) << 16 | r[9] << 24, "gold");
        assertArrayEquals(new byte[] { (byte) best, (byte) max, (byte) start, (byte) cur, (byte) lost },
                java.util.Arrays.copyOfRange(r, 10, 15), "best, max, start, current, losses");
        assertEquals(playing, r[27], "playing flag");
    }

    @Test
    void levelOutcomes() {
        QuestionRulesTest.toRound();
        QuestionRulesTest.freeze();
        assertEquals(false, GameHarness.get(GC, "quickPlay"));
        // 2, lost: one more loss, the game is no longer in progress, the level is offered again
        assertRecord(outcome(2, 1, 0, 1, 1, 300, 0, 12), 300, 1, 1, 0, 1, 1, 0);
        assertEquals(1, i("offeredLevel"));
        assertEquals(false, GameHarness.get(GC, "gameInProgress"));
        // 3, won and stopped: 500 per level played from the start level, next level reached
        assertRecord(outcome(3, 1, 0, 1, 1, 100, 2, 12), 1100, 2, 2, 0, 2, 2, 0);
        // reaching level 4 clears the losses; best and max only grow
        assertRecord(outcome(3, 3, 1, 4, 5, 0, 2, 12), 1500, 5, 4, 1, 4, 0, 0);
        // 4, won and going on: no level bonus, the game stays in progress, a new mode-1 round
        assertRecord(outcome(4, 1, 1, 1, 0, 50, 1, 17), 50, 1, 2, 1, 2, 1, 1);
        assertEquals(0, i("state"));
        assertEquals(1, i("mode"));
        assertEquals(true, GameHarness.get(GC, "gameInProgress"));
        // 5, the final won: every level counted, the question pool is reset
        byte[] pool = (byte[]) GameHarness.get(GC, "categoryUsed");
        pool[3] = 1;
        assertRecord(outcome(5, 3, 0, 3, 2, 10, 3, 31), 2010, 4, 4, 0, 3, 0, 0);
        assertArrayEquals(new byte[12], pool);
        // a quick game (quickPlay) only returns to the menu: nothing is added or saved
        byte[] before = (byte[]) QuestionRulesTest.call("GameCanvas", "readRecord", "QPUC");
        set("quickPlay", true);
        assertArrayEquals(before, outcome(5, 3, 0, 3, 2, 10, 3, 8));
        assertEquals(10, i("gold"));
        assertEquals(3, i("maxLevel"));
        // the won final is shown once the load list ran
        set("quickPlay", false);
        outcome(5, 3, 0, 3, 2, 10, 3, 31);
        QuestionRulesTest.thaw();
        GameHarness.waitState(31);
        // the saved profile is what the next start reads back
        GameHarness.restart();
        GameHarness.waitState(2);
        assertEquals("ADG", GameHarness.get(GC, "playerName"));
        int[] got = { i("gold"), i("bestRecord"), i("maxLevel"), i("playerStartLevel"), i("curLevel"), i("loseCount") };
        assertArrayEquals(new int[] { 2010, 4, 4, 0, 3, 0 }, got);
        assertEquals(false, GameHarness.get(GC, "gameInProgress"));
    }
}
