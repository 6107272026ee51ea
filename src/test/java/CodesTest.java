import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 9: codes typed with the digit keys then '*' in the main menu: 131313 toggles the frame-rate
 * band (a black strip over the top 20 rows), 393939 the red question-number text at the top right.
 * An unknown code changes nothing and its digits are kept. (797979, cheat mode, is played in
 * LevelSelectTest, where it unlocks levels.)
 */
class CodesTest {
    private static Object ctl(String field) {
        return GameHarness.get("GameController", field);
    }

    /** The top 20 rows of the emulator's screen image. */
    private static int[] topBand() {
        return GameHarness.pixels(0, 0, GameHarness.getInt("GameCanvas", "width"), 20);
    }

    private static int count(int[] px, boolean red) {
        int n = 0;
        for (int p : px) {
            boolean isRed = (p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) < 60 && (p & 0xFF) < 60;
            n += red ? (isRed ? 1 : 0) : ((p & 0xFFFFFF) == 0 ? 1 : 0);
        }
        return n;
    }

    private static void type(String code) {
        for (char c : code.toCharArray()) {
            GameHarness.press(c);
        }
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFrames(3);
    }

    @Test
    void codesToggleOverlays() {
        GameHarness.toMainMenu();
        int w = GameHarness.getInt("GameCanvas", "width");
        assertEquals(0, count(topBand(), true));
        assertTrue(count(topBand(), false) < w * 20 / 2, "menu background at the top");
        type("393939");
        assertEquals(true, ctl("questionCheckMode"));
        assertTrue(count(topBand(), true) > 0, "red question-number text");
        type("131313");
        assertEquals(true, ctl("showFrameRate"));
        assertTrue(count(topBand(), false) > w * 20 / 2, "black frame-rate band");
        type("393939");
        assertEquals(false, ctl("questionCheckMode"));
        assertEquals(0, count(topBand(), true));
        type("131313");
        assertEquals(false, ctl("showFrameRate"));

        type("111");
        assertEquals(111, GameHarness.getInt("GameController", "cheatInput"));
        assertEquals(false, ctl("showFrameRate"));
        assertEquals(false, ctl("questionCheckMode"));
        assertEquals(false, ctl("cheatMode"));
        assertEquals(8, GameHarness.getInt("GameCanvas", "runState"));
    }
}
