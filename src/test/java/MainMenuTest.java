import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Job 2: the main menu (state 8). Up/down move the cursor, select acts on the row under it. */
class MainMenuTest {
    private static int focus() {
        return GameHarness.getInt("GameController", "focusedItem");
    }

    /** Selects the row under the cursor, checks the state it leads to, then goes back with the right soft key. */
    private static void selectAndBack(int state) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(state);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);
    }

    @Test
    void rowsUnderTheCursorLeadToTheirScreens() {
        GameHarness.toMainMenu();
        assertEquals(-1, focus(), "the header row is focused first");
        // rows: 0 quick play, 1 more games (the JAD lists promotions), 2 sound, 3 help, 4 about, 5 exit
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(2, focus());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(true, GameHarness.get("GameController", "musicEnabled"), "the sound row turns sound on");
        assertEquals(8, GameHarness.getInt("GameCanvas", "runState"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(false, GameHarness.get("GameController", "musicEnabled"), "and off again");
        GameHarness.press(GameHarness.DOWN);
        selectAndBack(23);
        GameHarness.press(GameHarness.DOWN);
        selectAndBack(24);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(5, focus(), "the cursor stops on the last row");
        selectAndBack(25);
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP,
                GameHarness.UP, GameHarness.UP);
        assertEquals(-1, focus(), "the cursor stops on the header row");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);
        // exit, then "yes" (up, select): the game ends
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN,
                GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitState(25);
        GameHarness.press(GameHarness.UP);
        GameHarness.keyDown(GameHarness.FIRE);
        GameHarness.waitFrames(2);
        GameHarness.keyUp(GameHarness.FIRE); // no frames follow once the game has ended
        GameHarness.waitUntil("the game to exit", () -> !GameHarness.running());
        assertFalse(GameHarness.running());
    }
}
