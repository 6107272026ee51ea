/*
 * Moves the main-menu focus to the entry with id 31 and presses it to turn the music on. It then
 * checks that hiding the canvas, and separately pausing the MIDlet, each stop the player and stop
 * painting, and that showing or restarting plays track 0 again and repaints. Silence is read as a
 * null midiPlayer with currentTrack -1. A second press of the same entry turns the music off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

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
        // Waits until the player's presence matches on, then requires track 0 with a STARTED
        // player, or track -1 when off.
        GameHarness.waitUntil("music " + on, () -> (ctl("midiPlayer") != null) == on);
        assertEquals(on ? 0 : -1, GameHarness.getInt("GameController", "currentTrack"));
        if (on) {
            assertEquals(Player.STARTED, ((Player) ctl("midiPlayer")).getState());
        }
    }

    /** Hides and shows the game; meanwhile the screen is blanked, as another screen would. */
    private static void hideAndShow(Runnable hide, Runnable show) throws Exception {
        int w = GameHarness.getInt("GameCanvas", "width"), h = GameHarness.getInt("GameCanvas", "height");
        // This snapshot of the whole canvas is what the redraw after showing is compared against.
        int[] before = GameHarness.pixels(0, 0, w, h);
        hide.run();
        assertPlaying(false);
        // No frame may be painted during the 300 ms the game stays hidden.
        int frames = GameHarness.frames();
        GameHarness.sleep(300);
        assertEquals(frames, GameHarness.frames(), "frames while hidden");
        // Painting the screen magenta means only a fresh full repaint can bring the earlier pixels
        // back.
        Graphics g = GameHarness.screen().getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        show.run();
        GameHarness.waitFrames(3);
        assertPlaying(true);
        int[] after = GameHarness.pixels(0, 0, w, h);
        int same = 0;
        for (int i = 0; i < after.length; i++) {
            same += after[i] == before[i] ? 1 : 0;
        }
        // More than 90% must match; for a 240 by 320 canvas, that is above 69120 of 76800 pixels.
        assertTrue(same > after.length * 9 / 10, same + " of " + after.length + " pixels as before");
    }

    @Test
    void menuToggleAndHideShowStopAndRestartMusic() throws Exception {
        GameHarness.toMainMenu();
        assertPlaying(false);
        int[] ids = (int[]) ctl("mainMenuIds");
        // Presses DOWN until the focus is on a valid item whose id is 31.
        while (GameHarness.getInt("GameController", "focusedItem") < 0
                || ids[GameHarness.getInt("GameController", "focusedItem")] != 31) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(true, ctl("musicEnabled"));
        assertPlaying(true);

        Object canvas = GameHarness.get("GameCanvas", "instance");
        hideAndShow(() -> GameHarness.callOn(canvas, "hideNotify"), () -> GameHarness.callOn(canvas, "showNotify"));
        // The second round goes through the MIDlet lifecycle; startApp's checked exception is
        // wrapped so it fits a Runnable.
        MIDletAccess app = MIDletBridge.getMIDletAccess(GameHarness.midlet());
        hideAndShow(app::pauseApp, () -> {
            try {
                app.startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // FIRE on the same entry toggles the music off and releases the player to null.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(false, ctl("musicEnabled"));
        assertPlaying(false);
        assertNull(ctl("midiPlayer"));
    }
}
