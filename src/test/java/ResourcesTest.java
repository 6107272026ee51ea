/*
 * Checks the game's string tables, one sprite sheet and the main font while the game waits at the
 * sound prompt, calling GameCanvas and SpriteSheet members through GameHarness reflection. All of
 * these checks run in one callSerially body, so they fall between painted frames. The string table
 * is restored in a finally block before the sheet and font checks run. The font is put together by
 * hand, as the loader does: a 256-byte char map from entry 0, a sheet from entry 1, then the space
 * width and glyph height taken from frame 0. Key presses afterwards show that the game still moves
 * on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs: the SpriteSheet and the game resources, read through the running game's own loaders. */
class ResourcesTest {
    /**
     * Invokes a static GameCanvas method by name; the result comes back as Object and is cast
     * where it is used.
     */
    private static Object call(String method, Object... args) {
        return GameHarness.call("GameCanvas", method, args);
    }

    /**
     * Narrows any Number result to int, so the called method may return any numeric type.
     */
    private static int num(Object sheet, String method, Object... args) {
        return ((Number) GameHarness.callOn(sheet, method, args)).intValue();
    }

    /**
     * getDeclaredField searches only the target's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static void put(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Uses the no-argument constructor even when it is not public, then fills the sheet from the
     * given entry starting at offset 0.
     */
    private static Object newSheet(byte[] entry) throws Exception {
        Constructor<?> c = GameHarness.cls("SpriteSheet").getDeclaredConstructor();
        c.setAccessible(true);
        Object sheet = c.newInstance();
        GameHarness.callOn(sheet, "loadSheet", entry, 0);
        return sheet;
    }

    /**
     * Runs body between two frames on the thread that paints (callSerially), so the game never
     * draws from a half-swapped string table or reads GameCanvas's stream at the same time.
     */
    private static void betweenFrames(Executable body) throws Throwable {
        // The future carries the body's outcome from the display thread back to the waiting test
        // thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(GameHarness.midlet()).callSerially(() -> {
            try {
                body.execute();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Waits at most TIMEOUT_MS; a body that never runs ends in TimeoutException, and a failing
        // body rethrows its own cause, so assertion messages stay intact.
        try {
            done.get(GameHarness.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    @Test
    void stringsQuestionsSheetAndFontLoad() throws Throwable {
        GameHarness.start();
        // the sound prompt: loading is done and the game sits idle
        GameHarness.waitUntil("the sound prompt", 40000, () -> GameHarness.getInt("GameCanvas", "runState") == 6);
        betweenFrames(() -> {
            try {
                call("loadStrings", "/FR", 7);
                assertEquals("Léa", call("getString", 2)); // ISO-8859-1 text
                call("loadStrings", "/FR", 2);
                // Index 0 must hold non-empty text, and exactly one of indices 1 to 4 may contain
                // '*'.
                int marked = 0;
                for (int i = 1; i <= 4; i++) {
                    marked += ((String) call("getString", i)).indexOf('*') >= 0 ? 1 : 0;
                }
                assertTrue(((String) call("getString", 0)).length() > 0);
                assertEquals(1, marked, "one answer of question group 0 is marked");
            } finally {
                call("loadPatchedStrings", "/FR", 0, 1); // back to the menu texts the prompt draws
            }

            call("loadResource", "/7");
            Object menu = newSheet((byte[]) call("readEntry", 0));
            // Both getFrameCount(0) and getFrameCount(1) must report at least one frame, and frame
            // 2 must have a positive size.
            assertTrue(num(menu, "getFrameCount", 0) >= 1 && num(menu, "getFrameCount", 1) >= 1);
            assertTrue(num(menu, "getFrameWidth", 2) > 0 && num(menu, "getFrameHeight", 2) > 0);

            call("loadResource", "/2"); // the main font as runLoaderStep step 1 builds it
            // Entry 0 is parsed by readObject from its own byte stream and must yield exactly 256
            // entries.
            byte[] charMap = (byte[]) call("readObject", new ByteArrayInputStream((byte[]) call("readEntry", 0)));
            assertEquals(256, charMap.length);
            Object font = newSheet((byte[]) call("readEntry", 1));
            call("closeStream");
            put(font, "charMap", charMap);
            // The width of frame 0 becomes spaceWidth and its height becomes glyphHeight, since
            // neither is set by loadSheet.
            int space = num(font, "getWidthOf", 0);
            put(font, "spaceWidth", space);
            put(font, "glyphHeight", num(font, "getHeightOf", 0));
            assertTrue(space > 0 && num(font, "getHeight") > 0);

            String two = "Bonjour monde";
            GameHarness.callOn(font, "measureText", two);
            // measureText returns nothing; its result is left in the static lastTextWidth.
            int width = GameHarness.getInt("SpriteSheet", "lastTextWidth");
            // The result holds the line count, then an end index and a width for each line: 2
            // lines, the first ending at 8 after "Bonjour ", and the two widths plus one space add
            // up to the full width, so one pixel less forces the break.
            short[] lines = (short[]) GameHarness.callOn(font, "wrapText", two, width - 1);
            assertEquals(2, lines[0]);
            assertEquals(8, lines[1]); // the first line ends after its space
            assertEquals(width, lines[2] + space + lines[4]);
            // At exactly the measured width, the text fits on one line of that width.
            lines = (short[]) GameHarness.callOn(font, "wrapText", two, width);
            assertEquals(1, lines[0]);
            assertEquals(width, lines[2]);
            // A newline breaks the line even with room to spare: the first line ends at 7, before
            // the '\n', and measureText reports the wider of the two lines.
            lines = (short[]) GameHarness.callOn(font, "wrapText", "Bonjour\nmonde", 500);
            assertEquals(2, lines[0]);
            assertEquals(7, lines[1]);
            GameHarness.callOn(font, "measureText", "Bonjour\nmonde");
            assertEquals(Math.max(lines[2], lines[4]), GameHarness.getInt("SpriteSheet", "lastTextWidth"));
        });
        // the prompt still redraws its texts and goes on
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitState(7);
    }
}
