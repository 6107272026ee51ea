import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job: start. Splash screens, sound prompt, title, then the main menu with its music. */
class StartTest {
    @Test
    void startReachesMainMenuWithMusic() {
        GameHarness.start();
        GameHarness.waitUntil("the sound prompt", 40000, () -> GameHarness.getInt("GameCanvas", "runState") == 6);
        GameHarness.press(GameHarness.UP);
        assertEquals(true, GameHarness.get("GameController", "musicEnabled"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        GameHarness.press('5');
        GameHarness.waitState(8);
        assertEquals(0, GameHarness.getInt("GameController", "currentTrack"));
    }
}
