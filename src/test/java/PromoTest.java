import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

/** Job: promotion browser ("more games") from the main menu and back. */
class PromoTest {
    private static int ms(String f) {
        return GameHarness.getInt("MenuScreen", f);
    }

    /** Presses a key, then lets the arrow highlight (about 5 frames) fade so the next page key counts. */
    private static void pageKey(int key) {
        GameHarness.press(key);
        GameHarness.waitUntil("arrow highlight cleared", () -> !(Boolean) GameHarness.get("MenuScreen", "leftArrowActive")
                && !(Boolean) GameHarness.get("MenuScreen", "rightArrowActive") && ms("screenState") == 1);
    }

    @Test
    void moreGamesLoadsPagesListsOpensUrlAndReturns() {
        List<String> host = new CopyOnWriteArrayList<>(); // what MicroEmulator's platformRequest reports
        Message.addListener((level, title, text, t) -> host.add(title + " " + text));
        GameHarness.start();
        GameHarness.waitUntil("the sound prompt", 40000, () -> GameHarness.getInt("GameCanvas", "runState") == 6);
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitState(7);
        GameHarness.press('5');
        GameHarness.waitState(8);
        int row = GameHarness.getInt("GameController", "difficulty"); // the more-games row index
        while (GameHarness.getInt("GameController", "focusedItem") < row) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(row, GameHarness.getInt("GameController", "focusedItem"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(32);
        assertEquals(-1, GameHarness.getInt("GameController", "currentTrack")); // menu music stopped
        // loading: one stage per frame, the bar's numerator counts up while screenState is 0
        int seen = -2, steps = 0;
        while (ms("screenState") == 0) {
            int p = ms("progress");
            if (p > seen) {
                seen = p;
                steps++;
            }
            GameHarness.sleep(5);
        }
        assertTrue(steps >= 3, "progress counted up in " + steps + " steps");
        assertEquals(1, ms("screenState"));
        assertTrue(ms("progress") > ms("progressMax"), "every stage loaded");
        assertEquals(5, ms("itemCount"));
        assertEquals(0, ms("selectedIndex"));
        assertEquals(0, ms("itemType"));
        pageKey(GameHarness.RIGHT);
        assertEquals(1, ms("selectedIndex"));
        assertEquals(1, ms("itemType"));
        pageKey(GameHarness.LEFT);
        pageKey(GameHarness.LEFT); // wraps to the last page: the best-sellers list
        assertEquals(4, ms("selectedIndex"));
        assertEquals(5, ms("itemType"));
        assertTrue((Boolean) GameHarness.get("MenuScreen", "isList"));
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.UP, GameHarness.DOWN);
        assertEquals(2, ms("cursor"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("http://localhost/igp/bs/mdpl", GameHarness.get("BrowserLauncher", "url"));
        GameHarness.waitUntil("the launcher to hand the URL to the host",
                () -> !(Boolean) GameHarness.get("BrowserLauncher", "pending"));
        GameHarness.waitUntil("the host's platformRequest", () -> host.stream().anyMatch(
                m -> m.contains("MIDlet requests") && m.endsWith("http://localhost/igp/bs/mdpl")));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);
        assertEquals(0, GameHarness.getInt("GameController", "currentTrack"));
        assertEquals(true, GameHarness.get("GameController", "drawHud")); // visited flag set
    }
}
