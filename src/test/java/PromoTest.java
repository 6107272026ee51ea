/*
 * Has two tests of the promotion browser. The first builds a minimal palette PNG in code and
 * checks that MenuScreen.recolorImage maps a grey palette entry to green, and returns null for a
 * colour that is not in the palette. The second goes from a fresh start to the main menu's
 * more-games row and watches loading progress climb stage by stage. It then pages through five
 * items with wrap-around and opens a best-sellers URL, which must reach MicroEmulator's
 * platformRequest, seen through a Message listener. Finally it returns with the right soft key and
 * checks the menu music and promoVisited.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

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
        // A page key pressed while an arrow is still highlighted may not count, so each key waits
        // for both highlights to clear with the screen still in state 1.
        GameHarness.waitUntil("arrow highlight cleared", () -> !(Boolean) GameHarness.get("MenuScreen", "leftArrowActive")
                && !(Boolean) GameHarness.get("MenuScreen", "rightArrowActive") && ms("screenState") == 1);
    }

    /**
     * Each PNG chunk is the data length, the type, the data, then a CRC32 over the type and data
     * only; DataOutputStream writes the ints big-endian, as PNG requires.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * A pack image record (2-byte little-endian length, then the PNG): 1x1, 16 greys (entry i is
     * 0x111111 * i), its pixel entry 5, and a tRNS that covers entry 0 alone (transparent).
     */
    private static byte[] greyRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two zero bytes hold the place of the length prefix, which is filled in at the end, ahead
        // of the 8-byte PNG signature.
        out.write(new byte[] { 0, 0, (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        // IHDR sets width 1, height 1, bit depth 8 and colour type 3 (indexed), with compression,
        // filter and interlace all 0.
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
        byte[] palette = new byte[48];
        for (int i = 0; i < palette.length; i++) {
            // Byte i belongs to entry i/3, so every channel of entry k is k*0x11, and entry 5 is
            // 0x555555.
            palette[i] = (byte) (i / 3 * 0x11);
        }
        chunk(out, "PLTE", palette);
        // A single tRNS byte gives entry 0 alpha 0; entries from 1 on have no alpha value and are
        // opaque.
        chunk(out, "tRNS", new byte[] { 0 });
        Deflater deflater = new Deflater();
        // The one scanline is filter byte 0 followed by palette index 5.
        deflater.setInput(new byte[] { 0, 5 });
        deflater.finish();
        byte[] idat = new byte[64];
        // deflate returns the number of compressed bytes written, and only that many go into IDAT.
        chunk(out, "IDAT", Arrays.copyOf(idat, deflater.deflate(idat)));
        chunk(out, "IEND", new byte[0]);
        byte[] record = bytes.toByteArray();
        // Only the low byte of the little-endian length is set, because the record is well under
        // 256 bytes and the high byte stays 0.
        record[0] = (byte) (record.length - 2);
        return record;
    }

    /** Glyph and title recolouring: palette entries past the tRNS table are opaque; a colour not there gives null. */
    @Test
    void recolourFindsOpaqueEntryPastTransparencyTableAndNoneForAnAbsentColour() throws IOException {
        GameHarness.ensureStarted();
        byte[] record = greyRecord();
        // Offset 2 and length record.length-2 skip the prefix; the pixel's colour 0x555555 becomes
        // green, with full alpha because entry 5 lies past the tRNS table.
        Image green = (Image) GameHarness.call("MenuScreen", "recolorImage", record, 2, record.length - 2, 0x555555, 0x00FF00);
        int[] pixel = new int[1];
        green.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF00FF00, pixel[0]);
        // No palette entry is 0x123456, so recolouring finds nothing to replace.
        assertNull(GameHarness.call("MenuScreen", "recolorImage", record, 2, record.length - 2, 0x123456, 0x00FF00));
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
        int row = GameHarness.getInt("GameController", "moreGamesItem"); // the more-games row index
        // Moves down from the current focus until it reaches the more-games row.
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
        // progress goes past progressMax once the last stage has run.
        assertTrue(ms("progress") > ms("progressMax"), "every stage loaded");
        assertEquals(5, ms("itemCount"));
        assertEquals(0, ms("selectedIndex"));
        assertEquals(0, ms("itemType"));
        pageKey(GameHarness.RIGHT);
        assertEquals(1, ms("selectedIndex"));
        assertEquals(1, ms("itemType"));
        pageKey(GameHarness.LEFT);
        // Pressing LEFT from page 1 reaches page 0, and the second press wraps to page 4, whose
        // itemType is 5.
        pageKey(GameHarness.LEFT); // wraps to the last page: the best-sellers list
        assertEquals(4, ms("selectedIndex"));
        assertEquals(5, ms("itemType"));
        assertTrue((Boolean) GameHarness.get("MenuScreen", "isList"));
        // The cursor moves 0, 1, 2, 1, 2 and ends on the third list row.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.UP, GameHarness.DOWN);
        assertEquals(2, ms("cursor"));
        GameHarness.press(GameHarness.FIRE);
        // The URL is set as soon as FIRE is handled; pending clears only once the launcher has
        // passed it to the host.
        assertEquals("http://localhost/igp/bs/mdpl", GameHarness.get("BrowserLauncher", "url"));
        GameHarness.waitUntil("the launcher to hand the URL to the host",
                () -> !(Boolean) GameHarness.get("BrowserLauncher", "pending"));
        GameHarness.waitUntil("the host's platformRequest", () -> host.stream().anyMatch(
                m -> m.contains("MIDlet requests") && m.endsWith("http://localhost/igp/bs/mdpl")));
        // SOFT_RIGHT leaves the browser for the main menu, where menu track 0 plays again.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(8);
        assertEquals(0, GameHarness.getInt("GameController", "currentTrack"));
        assertEquals(true, GameHarness.get("GameController", "promoVisited")); // visited flag set
    }
}
