import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Job: mode 4, the final. Reached through play (ModeTwoTest's helpers: mode 1 and mode 2 won).
 * Only chance is set: the final's ten words are a random draw, taken here in table order
 * (entries 1 to 10, so the first is the accented ÉLÉPHANT), and the opponent's answer rolls come
 * out "answers, but wrong", so that its wrong answers and the hints are reached.
 */
class ModeFourTest {
    static final String[] KEYS = { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    static int gi(String f) {
        return ModeTwoTest.gi(f);
    }

    static Object g(String f) {
        return ModeTwoTest.g(f);
    }

    static boolean yes(String f) {
        return Boolean.TRUE.equals(g(f));
    }

    static void pressKey(int digit, int times) {
        for (int i = 0; i < times; i++) {
            GameHarness.press('0' + digit);
        }
    }

    /** Multi-tap entry of a word without accents; a repeated key first moves the cursor on. */
    static void type(String word) {
        int last = -1;
        for (int i = 0; i < word.length(); i++) {
            int key = 0;
            while (KEYS[key].indexOf(word.charAt(i)) < 0) {
                key++;
            }
            if (key == last && gi("cursorPos") == i - 1) {
                GameHarness.press(GameHarness.RIGHT);
            }
            pressKey(key, KEYS[key].indexOf(word.charAt(i)) + 1);
            last = key;
        }
    }

    /** From a question's state 5 through its theme pages (and the choice on the player's hand) to state 6. */
    static void openQuestion(boolean pass) {
        ModeTwoTest.waitAt(4, 5);
        GameHarness.press(GameHarness.FIRE);
        ModeTwoTest.waitAt(4, 29);
        ModeTwoTest.until("the answer-or-pass choice", () -> gi("promptStep") == 2 || gi("countdownStart") != 0,
                () -> GameHarness.press(GameHarness.FIRE));
        if (gi("promptStep") == 2) {
            if (pass) {
                GameHarness.press(GameHarness.RIGHT);
                assertEquals(1, gi("cursorIndex"), "the cursor moves to pass");
            }
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitUntil("the question", () -> ModeTwoTest.at(4, 6) && yes("revealRunning"));
    }

    /** Waits for the opponent's wrong answer and its hint, then takes the hand back. */
    static void hintThenHand(int question) {
        assertFalse(yes("playerTurn"), "the opponent has the hand");
        int shown = gi("charsShown");
        GameHarness.waitUntil("the opponent's answer", () -> gi("hintCount") == 1);
        assertEquals(((String[][]) g("hintPairs"))[question][0], g("answerAreaText"), "first hint");
        assertTrue(gi("charsShown") > shown, "the question text scrolls on");
        assertEquals(4, gi("answerPoints"), "answering at each roll, it answers at its first one, before the first clue");
        GameHarness.waitUntil("the hand back", () -> ModeTwoTest.at(4, 6) && yes("playerTurn") && !yes("revealPaused"));
    }

    /** Opens word entry; enter types the word; then submits it and checks the points. */
    static void answer(Runnable enter) {
        GameHarness.press(GameHarness.FIRE);
        ModeTwoTest.waitAt(4, 30);
        String word = (String) g("correctWord");
        assertEquals(word.replaceAll(".", " "), g("answerAreaText"));
        assertEquals(0, gi("cursorPos"));
        enter.run();
        assertEquals(word, g("answerAreaText"));
        assertTrue(gi("hurryMs") > 0 && gi("hurryMs") < 60000, "the 60 s clock runs");
        int points = ((int[]) g("scores"))[0] + gi("answerPoints");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the right answer", () -> gi("state") == 13 || gi("state") == 19);
        assertEquals(points, ((int[]) g("scores"))[0]);
    }

    @Test
    void answerOrPassHintsTypingAndWin() {
        ModeTwoTest.qualifyInModeOne();
        ModeTwoTest.toCategoryChoice();
        ModeTwoTest.pickCategoryAndStart();
        for (int i = 0; i < 4; i++) {
            ModeTwoTest.answer(true);
        }
        ModeTwoTest.opponentsAndRanking();
        GameHarness.set(ModeTwoTest.GC, "gameRandom", new Random() {
            int n;

            @Override
            public int nextInt() {
                return n++;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        ModeTwoTest.waitAt(2, 24);
        GameHarness.set(ModeTwoTest.GC, "gameRandom", new Random() {
            int n;

            @Override
            public int nextInt() {
                return n++ % 2 == 0 ? 0 : 99;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        ModeTwoTest.until("first question", () -> ModeTwoTest.at(4, 5), ModeTwoTest.fireIn(4, 3, 4));
        assertEquals(gi("localPlayerId"), ((int[]) g("order"))[0], "the mode 2 winner starts with the hand");
        assertEquals(0, gi("playerChoiceParity"));
        assertEquals("ÉLÉPHANT", g("correctWord"));

        openQuestion(true);
        hintThenHand(0);
        answer(() -> {
            pressKey(3, 2);
            assertEquals("É       ", g("answerAreaText"), "E keeps the word's accent");
            GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
            pressKey(3, 2);
            GameHarness.press(GameHarness.LEFT);
            assertEquals(1, gi("cursorPos"));
            pressKey(5, 3);
            assertEquals("ÉLÉ     ", g("answerAreaText"));
            GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
            pressKey(7, 1);
            pressKey(4, 2);
            pressKey(2, 1);
            pressKey(6, 2);
            pressKey(8, 1);
        });

        openQuestion(false);
        hintThenHand(1);
        answer(() -> type((String) g("correctWord")));

        openQuestion(false);
        assertTrue(yes("playerTurn"), "answering keeps the hand");
        answer(() -> type((String) g("correctWord")));
        ModeTwoTest.waitAt(4, 19);
        assertTrue(((int[]) g("scores"))[0] >= 12);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(8);
    }
}
