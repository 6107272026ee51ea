import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 1: a mode-1 round from quick play. The host's intro pages three lines at a time, a wrong
 * buzz locks the player out of that question, the 15-second clock runs out to "time up", opponents
 * buzz, and right answers (read from correctIndex) score until the round ends in qualification.
 */
class ModeOneTest {
    static int gc(String f) {
        return GameHarness.getInt("GameController", f);
    }

    static int[] scores() {
        return ((int[]) GameHarness.get("GameController", "scores")).clone();
    }

    static byte flag(int col) {
        return ((byte[]) GameHarness.get("GameController", "flags"))[col];
    }

    static String label() {
        return (String) GameHarness.get("GameController", "statusText");
    }

    /** True when the label was made from one of the string templates first..last (text before any placeholder). */
    static boolean labelFrom(int first, int last) {
        for (int i = first; i <= last; i++) {
            String t = text(i);
            if (label().startsWith(t.split("[%*#{_~@$]")[0])) {
                return true;
            }
        }
        return false;
    }

    /** String i of the loaded table, read as GameCanvas.getString does (fields, not calls). */
    static String text(int i) {
        int[] at = (int[]) GameHarness.get("GameCanvas", "stringOffsets");
        byte[] data = (byte[]) GameHarness.get("GameCanvas", "stringData");
        String charset = (String) GameHarness.get("GameCanvas", "charset");
        return new String(data, at[i], at[i + 1] - at[i], java.nio.charset.Charset.forName(charset));
    }

    static void waitSub(int s) {
        GameHarness.waitUntil("gameplay state " + s, 40000,
                () -> GameHarness.getInt("GameCanvas", "runState") == 17 && gc("state") == s);
        GameHarness.waitFrames(1); // let the frame that got there finish
    }

    static void cheat(String digits) {
        for (char c : digits.toCharArray()) {
            GameHarness.press(c);
        }
        GameHarness.press(GameHarness.STAR);
    }

    /** Buzzes, moves the cursor to the choice wanted and confirms; returns once it is judged. */
    static void buzzAndAnswer(boolean right) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the player's answer window", () -> gc("state") == 10 && gc("activeColumn") == 0);
        int want = right ? gc("correctIndex") : (gc("correctIndex") + 1) % 4;
        while (gc("cursorIndex") != want) {
            GameHarness.press(gc("cursorIndex") < want ? GameHarness.DOWN : GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the verdict", () -> gc("state") == 13 || gc("state") == 11);
        GameHarness.waitFrames(1);
    }

    @Test
    void quickPlayRoundEndsInQualification() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        waitSub(0);
        GameHarness.press(GameHarness.FIRE);
        waitSub(1);
        assertTrue(gc("dialogLineCount") > 3, "the welcome needs a second page");
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, gc("state"));
        assertEquals(3, gc("dialogFirstLine"));
        GameHarness.press(GameHarness.FIRE);
        waitSub(2);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
        waitSub(4);
        GameHarness.press(GameHarness.FIRE);
        waitSub(5);
        assertTrue(labelFrom(118, 118), label());
        GameHarness.press(GameHarness.FIRE);
        waitSub(6);

        // Question 1: the text unfolds over time; a wrong answer scores nothing and locks the player out.
        int shown = gc("charsShown");
        GameHarness.waitUntil("the question text to unfold", () -> gc("charsShown") > shown);
        int[] before = scores();
        buzzAndAnswer(false);
        assertEquals(11, gc("state"));
        assertEquals(2, flag(0));
        assertArrayEquals(before, scores());
        assertTrue(labelFrom(92, 93), label());
        // The debug codes 393939* and 797979* keep the opponents silent, so the 15-second clock
        // runs out to "time up", and confirming shows the right answer.
        cheat("393939");
        cheat("797979");
        GameHarness.waitUntil("time up", 60000, () -> gc("state") == 12);
        GameHarness.waitFrames(1);
        assertTrue(GameHarness.getInt("GameController", "nextAutoAdvanceTime") > 15);
        assertTrue(labelFrom(100, 100), label());
        cheat("797979");
        cheat("393939");
        GameHarness.press(GameHarness.FIRE);
        waitSub(31);
        String[] choices = (String[]) GameHarness.get("GameController", "questionStrings");
        assertTrue(label().endsWith(choices[gc("questionOffset") + gc("correctIndex") + 1]), label());
        GameHarness.press(GameHarness.FIRE);
        waitSub(6);

        // Question 2 is left to the opponents: one that buzzes scores when right and is locked out when wrong.
        int q2 = gc("questionNumber");
        GameHarness.waitUntil("question 2 to end", 60000, () -> gc("questionNumber") != q2 || gc("state") == 12
                || gc("state") == 31 || gc("state") == 10 && gc("activeColumn") > 0);
        if (gc("state") == 10) {
            int col = gc("activeColumn");
            int[] b = scores();
            GameHarness.waitUntil("the opponent's verdict", () -> gc("state") == 13 || gc("state") == 11);
            GameHarness.waitFrames(1);
            assertTrue(gc("state") == 13 ? scores()[col] > b[col] && labelFrom(89, 91)
                    : flag(col) == 2 && scores()[col] == b[col] && labelFrom(92, 93), label());
        }
        GameHarness.waitUntil("question 3", 60000, () -> {
            if (gc("state") == 12 || gc("state") == 31) {
                GameHarness.press(GameHarness.FIRE);
            }
            return gc("questionNumber") != q2 && gc("state") == 6;
        });

        // Right answers score pointsPerAnswer each until the player reaches 9 and qualifies.
        while (gc("state") != 16) {
            int[] b = scores();
            int bonus = gc("pointsPerAnswer");
            buzzAndAnswer(true);
            assertEquals(13, gc("state"));
            assertEquals(Math.min(9, b[0] + bonus), scores()[0]);
            assertTrue(labelFrom(89, 91), label());
            GameHarness.waitUntil("the next question or the end", () -> gc("state") == 6 || gc("state") == 16);
        }
        assertTrue(labelFrom(116, 116), label());
        GameHarness.press(GameHarness.FIRE);
        waitSub(24);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("round 2", () -> gc("mode") == 2);
        int[] order = (int[]) GameHarness.get("GameController", "order");
        assertEquals(3, order.length);
        assertEquals(gc("localPlayerId"), order[0]);

        // Left through the pause menu (main menu, yes), the second quick play of the launch
        // shows its score row: the contestants' grey score boxes reach the bottom rows.
        GameHarness.waitRun(17, -1);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitRun(28, -1);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitRun(30, -1);
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitRun(8, -1);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        waitSub(0);
        while (gc("state") != 6) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFrames(8);
        }
        int w = GameHarness.getInt("GameCanvas", "width"), h = GameHarness.getInt("GameCanvas", "height");
        long grey = java.util.Arrays.stream(GameHarness.pixels(0, h - 6, w, 6)).filter(p -> (p & 0xFFFFFF) == 0x303030).count();
        assertTrue(grey > 0, "score boxes in the second round");
    }
}
