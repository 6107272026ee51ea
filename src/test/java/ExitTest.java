import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * Job 8: the exit screen (25) from the main menu: no returns to the menu, yes ends the MIDlet. A
 * start after that, or after destroyApp, runs the game again.
 */
class ExitTest {
    private static int val(String field) {
        return GameHarness.getInt("GameController", field);
    }

    private static void openExit() {
        int[] ids = (int[]) GameHarness.get("GameController", "mainMenuIds");
        while (val("focusedItem") < 0 || ids[val("focusedItem")] != 37) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(25);
    }

    /**
     * The host starts the game's MIDlet class again, as a phone that keeps the classes loaded does:
     * a new instance, the same class loader and statics. The game's loop must run again.
     */
    private static MIDlet startAgain() throws Exception {
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        GameHarness.waitUntil("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        MIDletAccess launcher = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        start.invoke(MIDletBridge.getMicroEmulator(), GameHarness.cls(GameHarness.MIDLET_CLASS), launcher);
        MIDlet again = MIDletBridge.getCurrentMIDlet();
        assertEquals(GameHarness.MIDLET_CLASS, again.getClass().getName());
        GameHarness.waitUntil("the sound prompt after a new start", 40000,
                () -> GameHarness.getInt("GameCanvas", "runState") == 6);
        return again;
    }

    @Test
    void noReturnsToMenuYesEndsMidletAndAStartRunsItAgain() throws Exception {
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

        // after the exit screen above, then after destroyApp
        MIDletBridge.getMIDletAccess(startAgain()).destroyApp(true);
        MIDletBridge.getMIDletAccess(startAgain()).destroyApp(true);
        GameHarness.waitUntil("the game to end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
