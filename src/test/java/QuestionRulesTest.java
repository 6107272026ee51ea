import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Rules (a): the questions a round draws keep exactly one right answer, where the table marked
 * it with '*', after shuffling (mode 1 from table e2, mode 2 from e5 by category).
 */
class QuestionRulesTest {
    static final String GC = "GameController";

    /** Career from a clean store: name "ADG", first avatar, level 0, to the first question. */
    static void toRound() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        GameHarness.press('2', '3', '4', GameHarness.SOFT_LEFT);
        GameHarness.waitState(15);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(16);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(17);
        // fire through the host's introduction (states 0 to 4) and its countdown (5, started by
        // fire) to the first question (state 6): by then the round's load lists have run
        GameHarness.waitUntil("the first question (state 6)", 60000, () -> {
            int state = GameHarness.getInt(GC, "state");
            if (GameHarness.getInt("GameCanvas", "runState") == 17 && state == 6) {
                return true;
            }
            if (state != 5 || ((Long) GameHarness.get(GC, "countdownStart")) == 0L) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.waitFrames(3);
            return false;
        });
    }

    /** Stops the game loop between frames so the rule calls below do not race it. */
    static void freeze() {
        GameHarness.set("GameCanvas", "paused", true);
        GameHarness.sleep(400);
    }

    static void thaw() {
        GameHarness.set("GameCanvas", "paused", false);
    }

    /**
     * GameHarness.call through a method handle: on Java 17 the 16th reflective call of a method
     * makes the JDK define an accessor class in the MIDlet class loader, which fails there
     * (NoClassDefFoundError jdk/internal/reflect/MethodAccessorImpl).
     */
    static Object call(String cls, String name, Object... args) {
        for (Class<?> k = GameHarness.cls(cls); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(cls + "." + name);
    }

    /** String table e[entry] of the language pack, read with the game's loader. */
    static String[] table(int entry) {
        String page = (String) GameHarness.get(GC, "languagePackPath");
        call("GameCanvas", "loadStrings", page, entry);
        String[] t = new String[GameHarness.getInt("GameCanvas", "stringCount")];
        for (int i = 0; i < t.length; i++) {
            t[i] = (String) call("GameCanvas", "getString", i);
        }
        call("GameCanvas", "loadPatchedStrings", page, 0, 3);
        return t;
    }

    /**
     * Group q of a drawn list must be a group of the table (from index first on, five strings each)
     * with the same answers, the '*' stripped, and the right one at position right.
     */
    static void assertGroup(String[] table, int first, int count, String[] drawn, int q, int right) {
        int g = first;
        while (g < first + count * 5 && !table[g].equals(drawn[5 * q])) {
            g += 5;
        }
        assertTrue(g < first + count * 5, "question " + q + " not in its table block: " + drawn[5 * q]);
        Set<String> want = new HashSet<>();
        String marked = null;
        for (int k = 1; k <= 4; k++) {
            String s = table[g + k];
            if (s.startsWith("*")) {
                marked = s.substring(1);
            }
            want.add(s.startsWith("*") ? s.substring(1) : s);
        }
        String[] shown = Arrays.copyOfRange(drawn, 5 * q + 1, 5 * q + 5);
        assertEquals(want, new HashSet<>(Arrays.asList(shown)), "answers of question " + q);
        assertTrue(right >= 0 && right < 4, "right index " + right);
        assertEquals(marked, shown[right], "right answer of question " + q);
    }

    @Test
    void drawnQuestionsKeepTheirMarkedAnswer() {
        toRound();
        freeze();
        // mode 1: step 19 of the round's load list drew 30 groups of e2 and shuffled their answers
        assertEquals(1, GameHarness.getInt(GC, "mode"));
        String[] e2 = table(2);
        String[] drawn = (String[]) GameHarness.get(GC, "questionStrings");
        int[] right = (int[]) GameHarness.get(GC, "correctAnswerIndices");
        assertEquals(30, GameHarness.getInt(GC, "correctAnswerCount"), "one marked answer per drawn group");
        Set<String> questions = new HashSet<>();
        for (int q = 0; q < 30; q++) {
            assertGroup(e2, 0, 90, drawn, q, right[q]);
            questions.add(drawn[5 * q]);
        }
        assertEquals(30, questions.size(), "30 different questions");
        // loadQuestion points the round at question q: its text and its right answer
        for (int q : new int[] { 0, 7, 29 }) {
            call(GC, "loadQuestion", q);
            int at = GameHarness.getInt(GC, "questionOffset");
            assertEquals(drawn[5 * q], drawn[at]);
            assertEquals(right[q], GameHarness.getInt(GC, "correctIndex"));
        }

        // mode 2: qualifying in mode 1 sets categoryRoundPending and the next load list runs the same step,
        // which then draws four categories of e4 and twelve groups of e5 for each
        GameHarness.set(GC, "categoryRoundPending", true);
        GameHarness.callOn(GameHarness.get("GloftQPUC", "controller"), "runLoaderStep", 19);
        assertEquals(12, GameHarness.getInt(GC, "correctAnswerCount"), "one marked answer per group of the last row");
        String[] e4 = table(4);
        String[] e5 = table(5);
        int[] keys = (int[]) GameHarness.get(GC, "categoryIds");
        String[] keyNames = (String[]) GameHarness.get(GC, "categoryNames");
        String[][] labels = (String[][]) GameHarness.get(GC, "categoryQuestions");
        int[][] values = (int[][]) GameHarness.get(GC, "categoryCorrectIndices");
        assertEquals(4, new HashSet<>(Arrays.asList(keys[0], keys[1], keys[2], keys[3])).size());
        for (int row = 0; row < 4; row++) {
            assertEquals(e4[keys[row]], keyNames[row]);
            for (int q = 0; q < 12; q++) {
                assertGroup(e5, keys[row] * 60, 12, labels[row], q, values[row][q]);
            }
            assertFalse(Arrays.asList(labels[row]).contains(null));
        }
        // in mode 2, choosing category row 2 (as state 22 does) and loading its question 5
        GameHarness.set(GC, "mode", 2);
        GameHarness.set(GC, "questionStrings", labels[2]);
        GameHarness.set(GC, "correctAnswerIndices", values[2]);
        call(GC, "loadQuestion", 5);
        assertEquals(labels[2][25], labels[2][GameHarness.getInt(GC, "questionOffset")]);
        assertEquals(values[2][5], GameHarness.getInt(GC, "correctIndex"));
    }
}
