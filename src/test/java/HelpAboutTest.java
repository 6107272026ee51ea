import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 6: help (23, three pages) and about (24, thirteen pages) opened from the main menu page left
 * and right with wrap-around, and back returns to the main menu. The about page laid out is the
 * page text with '#' replaced by the JAD's MIDlet-Version.
 */
class HelpAboutTest {
    private static int val(String field) {
        return GameHarness.getInt("GameController", field);
    }

    /** Moves the main-menu cursor down to the entry showing string id. */
    private static void menuTo(int id) {
        int[] ids = (int[]) GameHarness.get("GameController", "mainMenuIds");
        while (val("focusedItem") < 0 || ids[val("focusedItem")] != id) {
            GameHarness.press(GameHarness.DOWN);
        }
    }

    /** End index of the last line in the wrap table of the page on screen. */
    private static int laidOutLength() {
        short[] lines = (short[]) GameHarness.get("GameController", "messageLineBreaks");
        return lines[lines[0] * 2 - 1];
    }

    private static void pageBothWays(int state, int last) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(state);
        assertEquals(0, val("helpAboutPage"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(last, val("helpAboutPage"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, val("helpAboutPage"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, val("helpAboutPage"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, val("helpAboutPage"));
    }

    @Test
    void helpAndAboutPageWithWrapAndReturnToMenu() {
        GameHarness.toMainMenu();
        menuTo(32);
        pageBothWays(23, 2);
        assertEquals(((String) GameHarness.call("GameCanvas", "getString", 79)).length(), laidOutLength());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);

        menuTo(34);
        pageBothWays(24, 12);
        String page = (String) GameHarness.call("GameCanvas", "getString", 82);
        String version = GameHarness.midlet().getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        assertEquals(page.length() - 1 + version.length(), laidOutLength(), page);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);
        assertEquals(34, ((int[]) GameHarness.get("GameController", "mainMenuIds"))[val("focusedItem")]);
    }
}
