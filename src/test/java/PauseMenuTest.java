/*
 * Drives a quick-play round into the pause menu with GameHarness key presses and checks each entry
 * in turn: the question clock stands still while paused, the sound entry toggles music, help pages
 * turn, and the main-menu and exit dialogs go back to the pause menu on FIRE but carry out their
 * action after UP then FIRE. pick only opens the menu when it is not already showing, and counts
 * DOWN presses from focus 0. quickPlayTo starts quick play and fires until the controller reaches
 * a given state. The exit step ends the game, so it has to come last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 5: the pause menu (runState 28) opened with the right soft key during a round: resume,
 * sound, help, back to the main menu (30) and exit (25), with their yes/no dialogs.
 */
class PauseMenuTest {
    static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    static int gc(String f) {
        return GameHarness.getInt("GameController", f);
    }

    static long clock() {
        return ((Number) GameHarness.get("GameController", "mainClockMs")).longValue();
    }

    static int run() {
        return GameHarness.getInt("GameCanvas", "runState");
    }

    /** Opens the pause menu and picks entry n (0 resume, 1 sound, 2 help, 3 main menu, 4 exit). */
    static void pick(int n) {
        // BACK inside the pause menu resumes the round (as the sound step shows), so it is pressed
        // only when the menu is closed.
        if (run() != 28) {
            GameHarness.press(BACK);
            GameHarness.waitRun(28, -1);
        }
        // Focus must be back on entry 0 at every opening, since the DOWN count below is taken from
        // there.
        assertEquals(0, gc("menuFocus"));
        for (int i = 0; i < n; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(n, gc("menuFocus"));
        GameHarness.press(FIRE);
    }

    static void quickPlayTo(int state) {
        // DOWN then FIRE picks the quick-play row of the main menu; the round opens at controller
        // state 0.
        GameHarness.press(DOWN, FIRE);
        GameHarness.waitRun(17, 0);
        while (gc("state") != state) {
            GameHarness.press(FIRE);
            // The 8-frame gap lets each press be handled before the state is read again.
            GameHarness.waitFrames(8);
        }
    }

    @Test
    void pauseMenuEntries() {
        GameHarness.toMainMenu();
        quickPlayTo(6);
        // Pausing only after nextAutoAdvanceTime is set means the clock is already running when
        // the freeze is measured.
        GameHarness.waitUntil("the question clock", () -> GameHarness.getInt("GameController", "nextAutoAdvanceTime") >= 1);
        int question = gc("questionNumber");
        GameHarness.press(BACK);
        GameHarness.waitRun(28, -1);
        long paused = clock();
        GameHarness.sleep(3000);
        assertEquals(paused, clock(), "the question clock stands still in the pause menu");

        pick(1);
        assertTrue((Boolean) GameHarness.get("GameController", "musicEnabled"));
        // Focus stays on the sound entry, so a second FIRE turns music off again.
        GameHarness.press(FIRE);
        assertFalse((Boolean) GameHarness.get("GameController", "musicEnabled"));
        GameHarness.press(BACK);
        GameHarness.waitRun(17, 6);

        pick(2);
        GameHarness.waitRun(23, -1);
        int page = gc("helpAboutPage");
        GameHarness.press(GameHarness.RIGHT);
        assertNotEquals(page, gc("helpAboutPage"));
        GameHarness.press(BACK);
        GameHarness.waitRun(28, -1);

        pick(3);
        GameHarness.waitRun(30, -1);
        // FIRE on the dialog's default answer returns to the pause menu; the exit dialog at 25
        // behaves the same way below.
        GameHarness.press(FIRE);
        GameHarness.waitRun(28, -1);
        pick(4);
        GameHarness.waitRun(25, -1);
        GameHarness.press(FIRE);
        GameHarness.waitRun(28, -1);

        pick(0);
        GameHarness.waitRun(17, 6);
        assertEquals(question, gc("questionNumber"));
        // The FIRE that chose resume must not reach the round as a buzz.
        assertEquals(0, ((byte[]) GameHarness.get("GameController", "flags"))[0], "resuming does not buzz");
        long resumed = clock();
        // For example, pausing at 12000 ms and resuming must read under 13000 ms, even though the
        // menu stayed open for more than 3 s.
        assertTrue(resumed - paused < 1000, "the pause added " + (resumed - paused) + " ms");
        GameHarness.waitUntil("the clock to run again", () -> clock() > resumed);

        pick(3);
        GameHarness.waitRun(30, -1);
        // UP moves to the other answer and FIRE confirms it, which leaves for the main menu
        // (runState 8).
        GameHarness.press(GameHarness.UP, FIRE);
        GameHarness.waitRun(8, -1);

        quickPlayTo(1);
        pick(4);
        GameHarness.waitRun(25, -1);
        GameHarness.press(GameHarness.UP);
        // FIRE is held for two frames before release, and the test then waits for the harness to
        // report that the game stopped.
        GameHarness.keyDown(FIRE);
        GameHarness.waitFrames(2);
        GameHarness.keyUp(FIRE);
        GameHarness.waitUntil("the game to exit", () -> !GameHarness.running());
    }
}
