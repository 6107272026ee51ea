import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Job 7: the main menu's sound entry starts and stops the menu music (MMAPI player, track 0);
 * hiding the canvas or pausing the MIDlet stops it, and on return it plays again and the whole
 * screen is drawn again.
 */
class SoundTest {
    private static Object ctl(String field) {
        return GameHarness.get("GameController", field);
    }

    private static void assertPlaying(boolean on) {
        GameHarness.waitUntil("music " + on, () -> (ctl("midiPlayer") != null) == on);
        assertEquals(on ? 0 : -1, GameHarness.getInt("GameController", "currentTrack"));
        if (on) {
            assertEquals(Player.STARTED, ((Player) ctl("midiPlayer")).getState());
        }
    }

    /** The emulator's screen image (the headless host's display component). */
    private static Image screen() throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field f = display.getClass().getDeclaredField("context");
        f.setAccessible(true);
        Object component = ((EmulatorContext) f.get(display)).getDisplayComponent();
        return (Image) component.getClass().getMethod("getDisplayImage").invoke(component);
    }

    private static int[] pixels(Image img, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** Hides and shows the game; meanwhile the screen is blanked, as another screen would. */
    private static void hideAndShow(Runnable hide, Runnable show) throws Exception {
        int w = GameHarness.getInt("GameCanvas", "width"), h = GameHarness.getInt("GameCanvas", "height");
        int[] before = pixels(screen(), w, h);
        hide.run();
        assertPlaying(false);
        int frames = GameHarness.frames();
        GameHarness.sleep(300);
        assertEquals(frames, GameHarness.frames(), "frames while hidden");
        Graphics g = screen().getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        show.run();
        GameHarness.waitFrames(3);
        assertPlaying(true);
        int[] after = pixels(screen(), w, h);
        int same = 0;
        for (int i = 0; i < after.length; i++) {
            same += after[i] == before[i] ? 1 : 0;
        }
        assertTrue(same > after.length * 9 / 10, same + " of " + after.length + " pixels as before");
    }

    @Test
    void menuToggleAndHideShowStopAndRestartMusic() throws Exception {
        GameHarness.toMainMenu();
        assertPlaying(false);
        int[] ids = (int[]) ctl("menuIds");
        while (GameHarness.getInt("GameController", "focusedItem") < 0
                || ids[GameHarness.getInt("GameController", "focusedItem")] != 31) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(true, ctl("musicEnabled"));
        assertPlaying(true);

        Object canvas = GameHarness.get("GameCanvas", "instance");
        hideAndShow(() -> GameHarness.callOn(canvas, "hideNotify"), () -> GameHarness.callOn(canvas, "showNotify"));
        MIDletAccess app = MIDletBridge.getMIDletAccess(GameHarness.midlet());
        hideAndShow(app::pauseApp, () -> {
            try {
                app.startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        GameHarness.press(GameHarness.FIRE);
        assertEquals(false, ctl("musicEnabled"));
        assertPlaying(false);
        assertNull(ctl("midiPlayer"));
    }
}
