/*
 * Creates a new player through name entry (state 9), using phone-keypad multi-tap, and the avatar
 * chooser (state 15). It then restarts the game and checks that the name and avatar are read back
 * from the saved record. A letter stays pending while the same key is pressed again, and another
 * key or a wait commits it. waitCommitted polls pendingChar until it is '\0', for up to 3000 ms.
 * The second test pins down the cycle of key 7, that delete is ignored while a letter is pending,
 * and the four-letter limit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 3: a new player's profile (name entry 9, avatar choice 15), saved in "QPUC" and read back. */
class ProfileTest {
    private static String name() {
        return (String) GameHarness.get("GameController", "playerName");
    }

    private static void waitCommitted() {
        GameHarness.waitUntil("the pending letter to be committed", 3000,
                () -> (Character) GameHarness.get("GameController", "pendingChar") == '\0');
    }

    /** From the main menu, the header row leads to name entry for a new player. */
    private static void toNameEntry() {
        GameHarness.toMainMenu();
        // With no saved player, FIRE on the main menu's header row leads to name entry.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
    }

    @Test
    void newPlayerNameAndAvatarAreSavedAndReadBack() {
        toNameEntry();
        // Two presses of key 2 leave B pending, not yet committed.
        GameHarness.press('2', '2');
        assertEquals("B", name(), "a second press of the same key cycles A to B");
        GameHarness.press('3');
        assertEquals("BD", name(), "another key commits B");
        // The letter must be committed first, since LEFT does nothing while a letter is pending.
        waitCommitted();
        GameHarness.press(GameHarness.LEFT);
        assertEquals("B", name(), "left deletes the last letter");
        // SOFT_LEFT confirms the name; with only "B", runState stays at 9.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(9, GameHarness.getInt("GameCanvas", "runState"), "a name under 3 letters is refused");
        // Key 6 pressed three times gives O and key 8 twice gives U, so "B" becomes "BOU".
        GameHarness.press('6', '6', '6', '8', '8');
        waitCommitted();
        assertEquals("BOU", name());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(15);
        // From avatar 0: RIGHT twice reaches 2, LEFT twice returns to 0, and one more LEFT wraps
        // to 3.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
        assertEquals(3, GameHarness.getInt("GameController", "selectedAvatar"), "left wraps from 0 to 3");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(16);
        GameHarness.press(GameHarness.FIRE); // level 0 starts; the profile is saved as play begins
        GameHarness.waitState(17);

        // A fresh start has to load everything again, so the sound prompt gets up to 40 s.
        GameHarness.restart();
        GameHarness.waitUntil("the sound prompt", 40000, () -> GameHarness.getInt("GameCanvas", "runState") == 6);
        assertEquals("BOU", name(), "the name is read back from the record");
        assertEquals(3, GameHarness.getInt("GameController", "selectedAvatar"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        GameHarness.press('5');
        GameHarness.waitState(8);
        // With a saved player, FIRE on the header row now reaches state 11 instead of name entry.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(11);
    }

    @Test
    void multiTapCyclesWrapsAndStopsAtFourLetters() {
        toNameEntry();
        // key 7 holds P Q R S 7: the seventh press is Q again
        GameHarness.press('7', '7', '7', '7', '7');
        // Five presses run P, Q, R, S, 7, so the pending character is the digit.
        assertEquals("7", name());
        GameHarness.press('7');
        assertEquals("P", name());
        GameHarness.press('7');
        assertEquals("Q", name());
        GameHarness.press(GameHarness.LEFT);
        assertEquals("Q", name(), "no delete while a letter is pending");
        // '9' commits Q and starts W, and '0' and '1' give digits, so the name holds four
        // characters once the last one is committed.
        GameHarness.press('9', '0', '1', '2');
        waitCommitted();
        assertEquals("QW01", name(), "the fourth letter ends the name");
        // A fourth character ends entry, so further keys add nothing.
        GameHarness.press('3');
        assertEquals("QW01", name());
    }
}
