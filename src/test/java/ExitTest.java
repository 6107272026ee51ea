import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 8: the exit screen (25) from the main menu: no returns to the menu, yes ends the MIDlet. */
class ExitTest {
    private static int val(String field) {
        return GameHarness.getInt("GameController", field);
    }

    private static void openExit() {
        int[] ids = (int[]) GameHarness.get("GameController", "menuIds");
        while (val("focusedItem") < 0 || ids[val("focusedItem")] != 37) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(25);
    }

    @Test
    void noReturnsToMenuYesEndsMidlet() {
        GameHarness.toMainMenu();
        openExit();
        assertEquals(1, val("selectedOption"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(8);

        openExit();
        GameHarness.press(GameHarness.UP);
        assertEquals(0, val("selectedOption"));
        // No frames follow the exit, so the key is sent without waiting for frames after it.
        GameHarness.keyDown(GameHarness.FIRE);
        GameHarness.waitFrames(2);
        GameHarness.keyUp(GameHarness.FIRE);
        GameHarness.waitUntil("the MIDlet to end", () -> !GameHarness.running());
        // Yes sets state -2; the run loop stops on any negative state and calls notifyDestroyed.
        assertTrue(GameHarness.getInt("GameCanvas", "runState") < 0);
        assertFalse(GameHarness.running());
    }
}
