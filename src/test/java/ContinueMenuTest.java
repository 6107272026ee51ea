/*
 * Builds a saved profile, then checks that a restart reads it back and drives the continue menu. A
 * new player "ADG" starts level 0, which saves the profile. Restarting with the record store kept
 * opens the continue menu. From there the test walks through continue, statistics, declining
 * delete and accepting delete. The last restart must find an empty profile.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 4: the continue menu (11) of a saved profile: continue, statistics (12), delete profile (14). */
class ContinueMenuTest {
    private static int state() {
        return GameHarness.getInt("GameCanvas", "runState");
    }

    /** Starts again on the saved record, checks the profile read back, selects the header row of the main menu. */
    private static void restartToHeader(String name, boolean playing) {
        // Keeps the "QPUC" record store, so the profile saved earlier is what the game reads on
        // start.
        GameHarness.restart();
        GameHarness.waitUntil("the sound prompt", 40000, () -> state() == 6);
        assertEquals(name, GameHarness.get("GameController", "playerName"));
        assertEquals(playing, GameHarness.get("GameController", "gameInProgress"));
        // Fire keeps sound off, key 5 leaves the title, and fire on the header row opens either
        // the continue menu or name entry.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        GameHarness.press('5');
        GameHarness.waitState(8);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    void continueStatisticsAndDeleteProfile() {
        // a new player "ADG" with avatar 0 starts level 0, which saves the profile
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        GameHarness.press('2', '3', '4');
        // The digits alone do not commit the name, so the test waits until committedName holds it
        // before confirming.
        GameHarness.waitUntil("the name", 3000, () -> "ADG".equals(GameHarness.get("GameController", "committedName")));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(15);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(16);
        // Starting level 0 is the step that saves the profile with gameInProgress set.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(17);

        restartToHeader("ADG", true);
        GameHarness.waitState(11);
        assertEquals(51, ((int[]) GameHarness.get("GameController", "continueMenuTextIds"))[0], "a game in progress: Continue");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(16);
        assertEquals(true, GameHarness.get("GameController", "allLevelsListed"), "level select lists the four levels");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitState(12);
        assertEquals("ADG", GameHarness.get("GameController", "playerName"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitState(14);
        GameHarness.press(GameHarness.SOFT_RIGHT); // no: back, profile kept
        GameHarness.waitState(11);
        assertEquals("ADG", GameHarness.get("GameController", "playerName"));
        // Fire alone reopens delete, so focus stayed on that row after "no".
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(14);
        GameHarness.press(GameHarness.SOFT_LEFT); // yes
        GameHarness.waitState(8);

        // With the profile reset, the header row leads to new-player name entry (9) instead of the
        // continue menu.
        restartToHeader("", false); // the saved profile was reset
        GameHarness.waitState(9);
    }
}
