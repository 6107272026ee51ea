import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Rules (b): opponentAnswer, the other contestants' model. Modes 1 and 4 pick a time window by
 * elapsed seconds (3/6/9/15 s, twice as long in mode 4): a roll of 0..99 at most the window's
 * answer chance answers, and a second roll at most its accuracy makes the answer right (1), else
 * wrong (2); -1 means no answer yet. Mode 2 draws a score from cumulative thresholds. Rows are
 * windows (or scores), columns the opponent's level 0..2.
 */
class OpponentRulesTest {
    static final int[][] CHANCE = { { 3, 8, 12 }, { 8, 12, 17 }, { 26, 42, 45 }, { 35, 50, 60 } };
    static final int[][] ACCURACY = { { 30, 30, 40 }, { 40, 50, 50 }, { 45, 65, 75 }, { 50, 80, 90 } };
    static final int[][] SCORE_BELOW = { { 15, 10, 5 }, { 60, 35, 15 }, { 85, 80, 30 }, { 95, 90, 65 },
            { 100, 100, 100 } };

    /** The game's gameRandom replaced by scripted rolls (randomInt(100) of a value 0..99 is the value). */
    static final class Rolls extends Random {
        final ArrayDeque<Integer> next = new ArrayDeque<>();

        @Override
        public int nextInt() {
            assertTrue(!next.isEmpty(), "one roll more than expected");
            return next.poll();
        }
    }

    static final Rolls ROLLS = new Rolls();

    static int answer(int level, int mode, long seconds, Integer... rolls) {
        ROLLS.next.clear();
        ROLLS.next.addAll(java.util.Arrays.asList(rolls));
        int got = (Integer) QuestionRulesTest.call("GameController", "opponentAnswer", level, mode, seconds);
        assertTrue(ROLLS.next.isEmpty(), "rolls left over at level " + level + ", " + seconds + " s");
        return got;
    }

    @Test
    void opponentAnswersByWindowLevelAndThresholds() {
        GameHarness.start();
        GameHarness.waitState(2);
        QuestionRulesTest.freeze();
        GameHarness.set("GameController", "gameRandom", ROLLS);
        for (int mode : new int[] { 1, 4 }) {
            int unit = mode == 4 ? 2 : 1;
            int[] last = { 3 * unit, 6 * unit, 9 * unit, 15 * unit };
            for (int level = 0; level < 3; level++) {
                for (int w = 0; w < 4; w++) {
                    for (long s : new long[] { w == 0 ? 0 : last[w - 1] + 1, last[w] }) {
                        String at = "mode " + mode + ", level " + level + ", " + s + " s";
                        int chance = CHANCE[w][level], accuracy = ACCURACY[w][level];
                        assertEquals(1, answer(level, mode, s, chance, accuracy), at);
                        assertEquals(2, answer(level, mode, s, chance, accuracy + 1), at);
                        assertEquals(-1, answer(level, mode, s, chance + 1), at);
                    }
                }
                // past the last window nobody answers, and nothing is rolled
                assertEquals(-1, answer(level, mode, last[3] + 1));
            }
        }
        // mode 2 ignores the time: one roll, the score is the first row whose threshold is above it
        for (int level = 0; level < 3; level++) {
            for (int roll = 0; roll < 100; roll++) {
                int score = 0;
                while (roll >= SCORE_BELOW[score][level]) {
                    score++;
                }
                assertEquals(score, answer(level, 2, 100L, roll), "mode 2, level " + level + ", roll " + roll);
            }
        }
    }
}
