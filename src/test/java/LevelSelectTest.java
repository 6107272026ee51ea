import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * Job 5: level select (16), reached from the main menu's header row through name entry and avatar
 * choice. Locked levels show message 60 naming the level before; the 797979 cheat then lets a
 * code unlock them, and select starts a round at the chosen level.
 */
class LevelSelectTest {
    private static int val(String field) {
        return GameHarness.getInt("GameController", field);
    }

    @Test
    void lockedLevelsThenCheatUnlockStartsRoundAtLevel() throws Exception {
        GameHarness.toMainMenu();
        assertEquals(-1, val("focusedItem"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        GameHarness.press('2', '3', '4');
        GameHarness.waitUntil("the name ADG", () -> "ADG".equals(GameHarness.get("GameController", "committedName")));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(15);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(16);
        assertEquals(0, val("levelCursor"));
        assertEquals(0, val("maxLevel"));

        // Level 1 is locked: message 60 names level 0, and select does not start it.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(16, GameHarness.getInt("GameCanvas", "runState"));
        assertEquals(1, val("levelCursor"));
        String shown = String.valueOf(GameHarness.get("GameController", "messageBuffer"));
        assertTrue(shown.contains((String) GameHarness.call("GameCanvas", "getString", 56)) && !shown.contains("$"), shown);
        // Four levels: the cursor stops on the last one, whose message names level 2.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(3, val("levelCursor"));
        shown = String.valueOf(GameHarness.get("GameController", "messageBuffer"));
        assertTrue(shown.contains((String) GameHarness.call("GameCanvas", "getString", 58)), shown);

        // Cheat mode on, then code ending in 7 unlocks every level.
        GameHarness.press('7', '9', '7', '9', '7', '9', GameHarness.STAR);
        assertEquals(true, GameHarness.get("GameController", "cheatMode"));
        GameHarness.press('7', GameHarness.STAR);
        assertEquals(4, val("maxLevel"));
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(3, val("levelCursor"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(17);
        assertEquals(3, val("curLevel"));
        assertEquals(3, val("playerStartLevel"));
        assertEquals(1, val("mode"));
        RecordStore rs = RecordStore.openRecordStore(GameHarness.STORE, false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(3, saved[13]);
        assertEquals(1, saved[27]);
    }
}
