import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract base class for game screens.
 * Provides the main game loop, input handling, resource loading,
 * string tables and record store access.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    // ─── Static Game State ───────────────────────────────────────────

    public static Graphics graphics = null;
    static boolean paused = false;
    static int runState = 0;
    static int width = 0;
    static int height = 0;
    private static long frameStartTime = 0;
    private static long lastPaintTime = 0;
    static boolean justResumed = false;

    private static Display display;
    private static boolean busy = false;
    private static int frameDelay = 1000 / GameConfig.framesPerSecond;

    // ─── Frame Timing ────────────────────────────────────────────────

    private long lastFrameTime;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    static int frameDelta = 0;
    private static long lastTickTime = 0L;
    private static int accumulatedTime = 0;
    static int fps = 0;
    static int frameCount = 0;
    static GameCanvas instance;
    static MIDlet midlet;

    // ─── Input Buffers ───────────────────────────────────────────────

    static byte[] prevKeyStates;
    static byte[] keyStates;
    private static int prevReleased = 0;
    private static int prevHeld = 0;
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;

    // ─── Key Mapping Tables ──────────────────────────────────────────

    private static Hashtable keyCodeMap;
    private static Hashtable defaultKeyMap;

    // ─── Resource/I/O Fields ─────────────────────────────────────────

    private static int chunkSize = 1 << GameConfig.maxSlots;
    static Random random;
    private static int tableSize = 1 << GameConfig.maxPlayers;
    private static int hashSeed = 1686629713 >> 29 - GameConfig.maxSlots;
    private static String resourceName;
    static InputStream resourceStream;
    static int streamPosition;
    private static short entryCount;
    private static int[] offsetTable;
    private static short pageCount;
    private static short[] pageStarts;
    private static int currentPage;
    private static byte[] skipBuffer;
    static int bytesRead = 0;

    // ─── String/Locale Fields ────────────────────────────────────────

    private static int stringCount;
    static String charset = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;

    static String englishCode = "EN";
    static String germanCode = "DE";
    static String frenchCode = "FR";
    static String italianCode = "IT";
    static String spanishCode = "ES";
    static String brazilCode = "BR";
    static String portugueseCode = "PT";
    static String japaneseCode = "JP";
    static String chineseCode = "CN";
    static String koreanCode = "KR";
    static String russianCode = "RU";

    // ─── Record Store Field ──────────────────────────────────────────

    static RecordStore recordStore;

    // ─── Constructor ─────────────────────────────────────────────────

    public GameCanvas(Object midletInstance, Object displayInstance) {
        // runState stays -1 here, and run() loops only while it is 0 or more, so it must be raised
        // before the loop thread starts or the loop exits at once.
        instance = this;
        runState = -1;
        // busy stays true until run() starts, so paint() does no frame update before the loop is
        // running.
        busy = true;
        midlet = (MIDlet) midletInstance;
        display = (Display) displayInstance;
        ensureCurrent();
        initKeyMaps();
        GameCanvas.lastTickTime = System.currentTimeMillis();
        lastFrameTime = lastTickTime;
    }

    /**
     * Releases allocated buffers and triggers garbage collection.
     */
    protected void releaseMemory() {
        if (GameConfig.bufferEnabled) {
            prevKeyStates = null;
            keyStates = null;
        }
        System.gc();
    }

    /**
     * Signals the game loop to suspend.
     */
    protected void pause() {
        paused = true;
    }

    /**
     * Resumes the game loop and restores canvas focus.
     */
    protected void resume() {
        if (paused) {
            paused = false;
            ensureCurrent();
            GameCanvas.justResumed = true;
            GameCanvas.clearKeyStates();
            repaint();
        }
    }

    /**
     * Called by MIDP when the canvas is no longer visible.
     */
    public void hideNotify() {
        pause();
    }

    /**
     * Called by MIDP when the canvas becomes visible.
     */
    public void showNotify() {
        resume();
    }

    /**
     * Called by MIDP when the canvas size changes.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Ensures this canvas is the current active displayable.
     */
    private void ensureCurrent() {
        if (display.getCurrent() != this)
            display.setCurrent(this);
    }

    /**
     * Initializes the key code and default key mapping tables.
     */
    protected static void initKeyMaps() {
        defaultKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        keyCodeMap.put(new Integer(KEY_NUM0), new Integer(6)); // 0
        keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7)); // 1
        keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1)); // 2
        keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9)); // 3
        keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3)); // 4
        keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5)); // 5
        keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4)); // 6
        keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13)); // 7
        keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2)); // 8
        keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15)); // 9
        keyCodeMap.put(new Integer(KEY_POUND), new Integer(17)); // #
        keyCodeMap.put(new Integer(KEY_STAR), new Integer(16)); // *
        if (GameConfig.leftSoftKeyConfirms) {
            // leftSoftKeyConfirms swaps which soft key gets action 18 and which gets 19.
            keyCodeMap.put(new Integer(GameConfig.keyLeftSoft), new Integer(18));
            keyCodeMap.put(new Integer(GameConfig.keyRightSoft), new Integer(19));
        } else {
            keyCodeMap.put(new Integer(GameConfig.keyLeftSoft), new Integer(19));
            keyCodeMap.put(new Integer(GameConfig.keyRightSoft), new Integer(18));
        }
        defaultKeyMap.put(new Integer(GameConfig.keyFire), new Integer(5)); // FIRE
        defaultKeyMap.put(new Integer(GameConfig.keyUp), new Integer(1)); // UP
        defaultKeyMap.put(new Integer(GameConfig.keyDown), new Integer(2)); // DOWN
        defaultKeyMap.put(new Integer(GameConfig.keyLeft), new Integer(3)); // LEFT
        defaultKeyMap.put(new Integer(GameConfig.keyRight), new Integer(4)); // RIGHT
    }

    /**
     * Main loop: repaints at a fixed frame rate until runState becomes negative,
     * then releases memory and destroys the MIDlet.
     */
    public void run() {
        try {
            busy = false;
            while (runState >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                }

                // If the clock goes backwards, lastFrameTime is pulled back so the elapsed time
                // below never comes out negative.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                if (GameConfig.sleepBetweenFrames) {
                    try {
                        // The loop always sleeps at least 1 ms, even when the frame took longer
                        // than frameDelay, so other threads get time to run.
                        Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - lastFrameTime)));
                    } catch (Exception e) {
                    }
                } else {
                    // This busy-yields until frameDelay ms have passed since the last frame.
                    while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                        Thread.yield();
                    }
                }

                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            runState = -1;
        }
        releaseMemory();
        midlet.notifyDestroyed();
    }

    /**
     * Called once per frame to update game state and render.
     *
     * @throws Exception on update failure
     */
    abstract void updateFrame() throws Exception;

    /**
     * MIDP paint callback. Processes key input, timing, and frame update.
     * A long gap between paints outside the 58-65 second range is treated
     * as a suspension and triggers a pause/resume cycle.
     */
    public void paint(Graphics graphics) {
        if (GameConfig.detectSuspension) {
            // lastPaintTime starts at 0, so on the first paint the gap is the full clock value;
            // the != 0 test on the old time keeps that first paint from counting as a suspension.
            long lastTime = lastPaintTime;
            long elapsed = System.currentTimeMillis() - lastTime;
            lastPaintTime = System.currentTimeMillis();
            // A gap longer than the timeout is treated as a hidden suspension and forces a
            // pause/resume, which clears keys and sets justResumed. Gaps between 58 and 65 seconds
            // are let through.
            if (elapsed > GameConfig.longTimeoutMs && lastTime != 0L
                    && (elapsed < 58000L || elapsed > 65000L)) {
                pause();
                resume();
            }
        }
        if (paused || busy)
            return;
        busy = true;
        if (GameConfig.bufferEnabled) {
            // Buffered key states: a positive value counts the frames a key has been held, a
            // negative value marks a release seen in the last frame, and 0 means idle.
            for (int keyIdx = 0; keyIdx < 20; keyIdx++) {
                // Queries read prevKeyStates, so for a whole updateFrame() they see one stable
                // snapshot while key events keep changing keyStates.
                prevKeyStates[keyIdx] = GameCanvas.keyStates[keyIdx];
                if (GameCanvas.keyStates[keyIdx] != 0) {
                    // A release shows for exactly one frame: it is copied into the snapshot above
                    // and then reset to 0.
                    if (GameCanvas.keyStates[keyIdx] < 0) {
                        GameCanvas.keyStates[keyIdx] = 0;
                    } else {
                        // The count stops at 126 so the byte cannot wrap round to a negative
                        // value, which would read as a release.
                        if (GameCanvas.keyStates[keyIdx] < 126) {
                            GameCanvas.keyStates[keyIdx] = (byte) (GameCanvas.keyStates[keyIdx] + 1);
                            // Slots 18 and 19 are the soft keys; after one held frame they are
                            // turned into a release, so a soft key shows one held frame and then
                            // one released frame.
                            if (keyIdx >= 18) {
                                GameCanvas.keyStates[keyIdx] = (byte) -GameCanvas.keyStates[keyIdx];
                            }
                        }
                    }
                }
            }

        } else {
            // In bit mode the previous frame's release and held masks become what the queries see;
            // the press and release masks then start empty for this frame.
            prevReleased = releasedKeys;
            prevHeld = heldKeys;
            pressedKeys = 0;
            releasedKeys = 0;
        }
        frameStartTime = System.currentTimeMillis();
        if (GameConfig.frameTimingEnabled) {
            // frameDelta is capped at 1000 ms so a stall does not make the game step one huge
            // amount of time.
            frameDelta = (int) (frameStartTime - lastTickTime);
            if (frameDelta > 1000)
                frameDelta = 1000;
            lastTickTime = frameStartTime;
            accumulatedTime += frameDelta;
            // fps is frames per second times 100: for example, 50 frames over 1000 ms gives
            // 100000*50/1001 = 4995, about 49.95 fps. The +1 prevents division by zero.
            fps = (int) (100000L * frameCount / (accumulatedTime + 1));
        }
        frameCount++;
        try {
            GameCanvas.graphics = graphics;
            updateFrame();
        } catch (Exception e) {
            // Any exception from a frame update ends the run loop, which then releases memory and
            // destroys the MIDlet.
            runState = -1;
        }
        // justResumed stays true for exactly one frame update after resume().
        GameCanvas.justResumed = false;
        busy = false;
    }

    /**
     * Processes key press events via the configured key mappings.
     */
    protected void keyPressed(int keyCode) {
        if (GameConfig.bufferEnabled) {
            int keyStateIdx = mapKey(keyCode);
            // A key that is already held is not counted again, so keyRepeated() cannot restart the
            // count.
            if (GameCanvas.keyStates[keyStateIdx] > 0)
                return;
            // A key pressed again before its release was seen drops that release and starts a new
            // count at 1.
            if (GameCanvas.keyStates[keyStateIdx] < 0) {
                GameCanvas.keyStates[keyStateIdx] = 0;
            }
            if (GameCanvas.keyStates[keyStateIdx] < 126) {
                GameCanvas.keyStates[keyStateIdx] = (byte) (GameCanvas.keyStates[keyStateIdx] + 1);
            }
        } else {
            // Bit mode needs every mapped game action below 32. Unmapped keys return 0, so they
            // all share bit 0.
            int keyBit = 1 << mapKey(keyCode);
            pressedKeys |= keyBit;
            heldKeys |= keyBit;
        }
    }

    /**
     * Key repeat delegates to keyPressed.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Processes key release events.
     */
    protected void keyReleased(int keyCode) {
        if (GameConfig.bufferEnabled) {
            int keyStateIdx = mapKey(keyCode);
            // Negating keeps the count of held frames while marking the key as released; paint()
            // then clears it after one frame.
            if (GameCanvas.keyStates[keyStateIdx] > 0) {
                GameCanvas.keyStates[keyStateIdx] = (byte) -GameCanvas.keyStates[keyStateIdx];
            }
        } else {
            int keyBit = 1 << mapKey(keyCode);
            releasedKeys |= keyBit;
            heldKeys &= ~keyBit;
        }
    }

    /**
     * Sets a dynamic key mapping. Replaces any existing mapping.
     */
    public static void setKeyMapping(boolean isKeyDown, int platformKeyCode, int gameAction) {
        Integer key = new Integer(platformKeyCode);
        // Dynamic mappings go into keyCodeMap, which mapKey() checks before defaultKeyMap, so they
        // override the default direction and fire keys.
        if (keyCodeMap.get(key) != null)
            keyCodeMap.remove(key);
        keyCodeMap.put(key, new Integer(gameAction));
    }

    /**
     * Maps a platform key code to a game action code.
     */
    private static byte mapKey(int keyCode) {
        Integer key = new Integer(keyCode);
        Integer mapped;
        // The digit, soft key and dynamic table is checked first, so a platform code found in both
        // tables takes its value from keyCodeMap.
        if ((mapped = (Integer) keyCodeMap.get(key)) != null)
            return mapped.byteValue();
        if ((mapped = (Integer) defaultKeyMap.get(key)) != null)
            return mapped.byteValue();
        return 0;
    }

    /**
     * Clears all key state buffers.
     */
    public static void clearKeyStates() {
        if (GameConfig.bufferEnabled) {
            if (prevKeyStates != null) {
                if (keyStates != null) {
                    for (int idx = 0; idx < 20; idx++) {
                        prevKeyStates[idx] = 0;
                        keyStates[idx] = 0;
                    }

                }
            }
        } else {
            prevReleased = 0;
            prevHeld = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
        }
    }

    /**
     * Clears a single key's state; in bit mode, clears all keys if that key was held.
     */
    public static void clearKey(int keyCode) {
        if (GameConfig.bufferEnabled) {
            prevKeyStates[keyCode] = 0;
            keyStates[keyCode] = 0;
            return;
        }
        // In bit mode a single key cannot be cleared alone, so every mask is reset if that key was
        // held in the snapshot.
        if ((prevHeld & 1 << keyCode) != 0) {
            prevReleased = 0;
            prevHeld = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
        }
    }

    /**
     * Checks if a key is currently held.
     */
    public static boolean isKeyHeld(int keyCode) {
        if (GameConfig.bufferEnabled) {
            if (prevKeyStates[keyCode] > 0)
                return true;
            return false;
        }
        if ((prevHeld & 1 << keyCode) != 0)
            return true;
        return false;
    }

    /**
     * Returns the index of the first key released during the previous frame, or -1 if none.
     */
    public static int firstPressedKey() {
        if (GameConfig.bufferEnabled) {
            for (int keyIdx = 0; keyIdx < 20; keyIdx++) {
                if (prevKeyStates[keyIdx] < 0)
                    return keyIdx;
            }

            return -1;
        }
        if (prevReleased == 0)
            return -1;
        for (int keyIdx = 0; keyIdx < 20; keyIdx++) {
            if ((prevReleased & 1 << keyIdx) != 0)
                return keyIdx;
        }

        return -1;
    }

    /**
     * Loads a resource file by path. Re-opens the stream and reads page offsets.
     */
    static void loadResource(String path) {
        // A repeat load of the same path keeps the open stream. Callers that need a fresh header
        // set resourceName to null first.
        if (resourceName != null && path.compareTo(resourceName) == 0)
            return;
        closeStream();
        resourceName = path;
        resourceStream = openStream(resourceName);
        // Header layout, as little-endian 16-bit values: total entry count, page count, then the
        // first entry index of each page.
        entryCount = (short) readUnsignedShort();
        pageStarts = new short[pageCount = (short) readUnsignedShort()];
        for (int pageIdx = 0; pageIdx < pageCount; pageIdx++) {
            pageStarts[pageIdx] = (short) readUnsignedShort();
        }

        currentPage = 0;
        GameCanvas.loadPageOffsets();
    }

    /**
     * Opens an InputStream for the given resource path.
     */
    private static InputStream openStream(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    /**
     * Loads the page offset table for the current page.
     */
    private static void loadPageOffsets() {
        int offsetCount;
        if (currentPage == pageCount - 1) {
            // A page holding entries 10 to 24 has 15 entries and therefore 16 offsets; the extra
            // offset gives the end of the last entry.
            offsetCount = entryCount - pageStarts[currentPage];
        } else {
            offsetCount = pageStarts[currentPage + 1] - pageStarts[currentPage];
        }
        offsetTable = new int[offsetCount + 1];
        // Offsets are read straight after the header, so the stream must be positioned right after
        // the page table or after a page file's start.
        for (int idx = 0; idx < offsetCount + 1; idx++) {
            offsetTable[idx] = readInt();
        }

    }

    /**
     * Closes the active resource stream and runs GC.
     */
    static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        streamPosition = 0;
        System.gc();
    }

    /**
     * Seeks to the given entry index, loading the appropriate page,
     * and consumes the entry's leading byte.
     *
     * @return the remaining data length of the entry
     */
    static int seekEntry(int entryIndex) {
        int targetPage;
        // This picks the last page whose first entry is at or below entryIndex. Pages after page 0
        // are separate files named "<path>.<page>".
        for (targetPage = pageCount - 1; targetPage >= 0; targetPage--) {
            if (pageStarts[targetPage] <= entryIndex)
                break;
        }

        if (currentPage != targetPage) {
            currentPage = targetPage;
            closeStream();
            if (currentPage == 0) {
                // resourceName is cleared so loadResource() does not skip the reload as a repeat
                // of the same path.
                String saved = resourceName;
                resourceName = null;
                loadResource(saved);
            } else {
                String pageResourceName = resourceName + "." + currentPage;
                resourceStream = openStream(pageResourceName);
                loadPageOffsets();
            }
        } else {
            if (resourceStream == null) {
                if (currentPage == 0) {
                    String saved = resourceName;
                    resourceName = null;
                    loadResource(saved);
                } else {
                    String pageResourceName = resourceName + "." + currentPage;
                    // Reopening a page file starts at byte 0, but offsetTable is kept and its
                    // header is not read again. The offsets are taken as counted from the file
                    // start.
                    resourceStream = openStream(pageResourceName);
                }
            }
        }
        int pageOffsetIdx = entryIndex - pageStarts[currentPage];
        int dataLength = offsetTable[pageOffsetIdx + 1] - offsetTable[pageOffsetIdx];
        int skipAmount = offsetTable[pageOffsetIdx];
        if (streamPosition != skipAmount) {
            // An InputStream cannot move backwards, so a seek behind the current position reopens
            // the file and skips forward from 0.
            if (streamPosition > skipAmount) {
                closeStream();
                if (currentPage == 0) {
                    resourceStream = openStream(resourceName);
                } else {
                    String pageName = resourceName + "." + currentPage;
                    resourceStream = openStream(pageName);
                }
            } else {
                skipAmount -= streamPosition;
            }
            GameCanvas.skipBytes(skipAmount);
        }
        // The first byte of each entry is read and dropped, so the length returned, and the data
        // read next, leave it out. An empty entry returns 0.
        if (dataLength > 0) {
            GameCanvas.readUnsignedByte();
            dataLength--;
        }
        return dataLength;
    }

    /**
     * Reads a complete entry by index and returns it as a byte array.
     */
    static byte[] readEntry(int entryIndex) {
        byte[] entryData = new byte[GameCanvas.seekEntry(entryIndex)];
        GameCanvas.readFully(entryData, 0, entryData.length);
        return entryData;
    }

    /**
     * Skips ahead by the given number of bytes. Reads through a
     * buffer when GameConfig.skipBufferSize is non-zero.
     */
    private static void skipBytes(int byteCount) {
        if (byteCount == 0)
            return;
        if (GameConfig.skipBufferSize == 0) {
            streamPosition += byteCount;
            try {
                // skip() may skip fewer bytes than asked for, so it is repeated until the whole
                // count is gone. streamPosition is advanced by the full amount in advance.
                for (; byteCount > 0; byteCount = (int) (byteCount - resourceStream.skip(byteCount)))
                    ;
            } catch (Exception e) {
            }
            return;
        }
        if (skipBuffer == null)
            skipBuffer = new byte[GameConfig.skipBufferSize];
        // Reading through a buffer of skipBufferSize bytes moves the stream forward in blocks, with the
        // remainder read last.
        for (; byteCount > GameConfig.skipBufferSize; byteCount -= GameConfig.skipBufferSize)
            readFully(skipBuffer, 0, GameConfig.skipBufferSize);

        if (byteCount > 0)
            readFully(skipBuffer, 0, byteCount);
    }

    /**
     * Reads a single byte from the stream as unsigned integer.
     */
    private static int readUnsignedByte() {
        int readValue = 0;
        try {
            readValue = resourceStream.read();
        } catch (Exception e) {
        }
        // The position advances even when read() returns -1 at end of stream.
        streamPosition++;
        return readValue;
    }

    /**
     * Reads a 16-bit little-endian unsigned short from the stream.
     */
    private static int readUnsignedShort() {
        int low = GameCanvas.readUnsignedByte();
        int high = GameCanvas.readUnsignedByte();
        // Little-endian: the bytes 0x34 and 0x12 give 0x1234.
        return low & 0xFF | (high & 0xFF) << 8;
    }

    /**
     * Reads a 32-bit little-endian integer from the stream.
     */
    private static int readInt() {
        int byte1 = GameCanvas.readUnsignedByte();
        int byte2 = GameCanvas.readUnsignedByte();
        int byte3 = GameCanvas.readUnsignedByte();
        int byte4 = GameCanvas.readUnsignedByte();
        // Little-endian: the bytes 01 00 00 80 give 0x80000001, which is negative as an int.
        return byte1 & 0xFF | (byte2 & 0xFF) << 8 | ((byte3 & 0xFF) << 16 | (byte4 & 0xFF) << 24);
    }

    /**
     * Fills the given array from its start by reading exactly length bytes.
     */
    private static int readFully(byte[] targetArray, int offset, int length) {
        int off = 0;
        int bytesRemaining = length;
        int bytesRead = 0;
        try {
            while (bytesRemaining > 0) {
                bytesRead = resourceStream.read(targetArray, off, bytesRemaining);
                bytesRemaining -= bytesRead;
                off += bytesRead;
            }
        } catch (Exception e) {
        }
        // streamPosition grows by the requested length, whatever read() actually returned.
        streamPosition += length;
        return length;
    }

    /**
     * Sets the graphics clipping rectangle.
     */
    final static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Fills a rectangle starting at the left edge; the x argument is ignored.
     */
    final static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(0, y, w, h);
    }

    /**
     * Draws a triangle outline using three line segments.
     */
    final static void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x0, y0, x1, y1);
        graphics.drawLine(x0, y0, x2, y2);
    }

    // ─── Buffer Helpers ──────────────────────────────────────────────

    static int writeByte(byte[] targetBuffer, int offset, byte value) {
        targetBuffer[offset++] = value;
        return offset;
    }

    /**
     * Copies a sub-array from source to target.
     */
    static void copyArray(Object source, int sourcePos, Object target, int targetPos, int length) throws Exception {
        System.arraycopy(source, sourcePos, target, targetPos, length);
    }

    /**
     * Writes all bytes of the source array to the target at the given offset.
     */
    static int writeBytes(byte[] targetBuffer, int offset, byte[] sourceArray) throws Exception {
        copyArray(sourceArray, 0, targetBuffer, offset, sourceArray.length);
        return offset + sourceArray.length;
    }

    /**
     * Reads a typed array from a stream.
     * Handles types 0 (byte array), 1 (short array), 2 (int array),
     * and nested arrays of these, which are read recursively.
     * Returns null on error.
     */
    static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header = readStreamByte(stream);
            // Header byte: the upper four bits give the element width or nesting flag, bit 3
            // selects a 16-bit length instead of an 8-bit one, and the low three bits give the
            // type.
            int elementFormat = header >> 4;
            int elementType = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            int idx;
            switch (elementType) {
                case 0:
                    byte[] byteArray = new byte[length];
                    for (idx = 0; idx < length; idx++) {
                        byteArray[idx] = (byte) readStreamByte(stream);
                    }

                    result = byteArray;
                    break;
                case 1:
                    short[] shortArray = new short[length];
                    if (elementFormat == 0) {
                        for (idx = 0; idx < length; idx++) {
                            // Flag 0 stores each element as one signed byte, so 0xFF becomes -1.
                            shortArray[idx] = (byte) readStreamByte(stream);
                        }

                    } else {
                        for (idx = 0; idx < length; idx++) {
                            shortArray[idx] = (short) readStreamShort(stream);
                        }

                    }
                    result = shortArray;
                    break;
                case 2:
                    int[] intArray = new int[length];
                    if (elementFormat == 0) {
                        for (idx = 0; idx < length; idx++) {
                            intArray[idx] = (byte) readStreamByte(stream);
                        }

                    } else if (elementFormat == 1) {
                        for (idx = 0; idx < length; idx++) {
                            // Flag 1 stores 16-bit values that are sign-extended into the int.
                            intArray[idx] = (short) readStreamShort(stream);
                        }

                    } else {
                        for (idx = 0; idx < length; idx++) {
                            int byte0 = readStreamByte(stream);
                            int byte1 = readStreamByte(stream);
                            int byte2 = readStreamByte(stream);
                            int byte3 = readStreamByte(stream);
                            intArray[idx] = byte0 & 0xFF | (byte1 & 0xFF) << 8 | ((byte2 & 0xFF) << 16
                                    | (byte3 & 0xFF) << 24);
                        }

                    }
                    result = intArray;
                    break;
                default:
                    Object[] objectArray;
                    // Types 3 to 7 are arrays of arrays. The low two bits pick byte, short or int
                    // elements, flag 2 gives two dimensions, and any other flag gives three. Each
                    // child is read with its own header.
                    switch (elementType &= 3) {
                        case 0:
                            if (elementFormat == 2) {
                                objectArray = new byte[length][];
                            } else {
                                objectArray = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (elementFormat == 2) {
                                objectArray = new short[length][];
                            } else {
                                objectArray = new short[length][][];
                            }
                            break;
                        default:
                            if (elementFormat == 2) {
                                objectArray = new int[length][];
                            } else {
                                objectArray = new int[length][][];
                            }
                            break;
                    }

                    for (idx = 0; idx < length; idx++) {
                        objectArray[idx] = GameCanvas.readObject(stream);
                    }

                    result = objectArray;
                    break;
            }
        } catch (Exception e) {
        }
        // On a read failure the result is null. A failure inside a nested child leaves that slot
        // null, and the parent array is still returned.
        return result;
    }

    /**
     * Reads a single byte from the stream, incrementing the bytesRead counter.
     */
    private static int readStreamByte(InputStream stream) throws Exception {
        int readValue;
        // End of stream, -1, is returned as is and does not count toward bytesRead.
        if ((readValue = stream.read()) >= 0) {
            GameCanvas.bytesRead++;
        }
        return readValue;
    }

    /**
     * Reads a 16-bit little-endian unsigned short from the stream.
     */
    private static int readStreamShort(InputStream stream) throws Exception {
        int low = GameCanvas.readStreamByte(stream);
        int high = GameCanvas.readStreamByte(stream);
        return low & 0xFF | (high & 0xFF) << 8;
    }

    /**
     * Loads a string table from the specified resource file entry.
     *
     * @param resourcePath path to the resource file
     * @param entryIndex   entry index within the resource file
     */
    static void loadStrings(String resourcePath, int entryIndex) throws Exception {
        GameCanvas.loadResource(resourcePath);
        GameCanvas.seekEntry(entryIndex);
        GameCanvas.clearStrings();
        // Entry layout: the string count, then the end offset of each string; offset 0 is implied.
        // For example, count 2 with ends 3 and 7 gives strings at [0,3) and [3,7).
        stringOffsets = new int[(stringCount = readInt()) + 1];
        for (int idx = 1; idx < stringCount + 1; idx++) {
            stringOffsets[idx] = readInt();
        }

        // The last end offset is the total byte size of the packed string data that follows.
        stringData = new byte[stringOffsets[stringCount]];
        GameCanvas.readFully(stringData, 0, stringData.length);
        GameCanvas.closeStream();
    }

    /**
     * Loads a patched string table, combining base strings with an update.
     *
     * @param resourcePath          path to the resource file
     * @param baseEntryIndex        unused; the base table is always read from entry 0
     * @param patchEntryIndex       index of the patch string table entry
     */
    static void loadPatchedStrings(String resourcePath, int baseEntryIndex, int patchEntryIndex) throws Exception {
        GameCanvas.clearStrings();
        GameCanvas.loadResource(resourcePath);

        // Read base string table
        GameCanvas.seekEntry(0);
        int baseCount;
        int[] baseOffsets = new int[(baseCount = readInt()) + 1];
        for (int idx = 1; idx < baseCount + 1; idx++) {
            baseOffsets[idx] = readInt();
        }

        byte[] baseData = new byte[baseOffsets[baseCount]];
        GameCanvas.readFully(baseData, 0, baseOffsets[baseCount]);

        // Read patch string table
        GameCanvas.seekEntry(patchEntryIndex);
        int patchCount;
        int[] patchOffsets = new int[(patchCount = readInt()) + 1];
        for (int idx = 1; idx < patchCount + 1; idx++) {
            // Patch offsets are shifted by the size of the base data, so after the merge they
            // point past the base bytes.
            patchOffsets[idx] = readInt() + baseOffsets[baseCount];
        }

        byte[] patchData = new byte[patchOffsets[patchCount] - baseOffsets[baseCount]];
        GameCanvas.readFully(patchData, 0, patchOffsets[patchCount] - baseOffsets[baseCount]);
        GameCanvas.closeStream();

        // Merge base and patch tables
        stringCount = baseCount + patchCount;
        stringOffsets = new int[stringCount + 1];
        // Base offsets keep index 0 (value 0). The patch copy skips its own 0, so patch string i
        // becomes index baseCount + i.
        System.arraycopy(baseOffsets, 0, stringOffsets, 0, baseOffsets.length);
        System.arraycopy(patchOffsets, 1, stringOffsets, baseOffsets.length, patchOffsets.length - 1);

        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(baseData, 0, stringData, 0, baseData.length);
        System.arraycopy(patchData, 0, stringData, baseData.length, patchData.length);
    }

    /**
     * Returns the string at the given index, a space for negative indices,
     * or null if empty or out of range.
     */
    static String getString(int idx) {
        if (idx < 0)
            return " ";
        try {
            int len;
            // An empty string is returned as null. An index at or past stringCount fails on the
            // array bounds and also returns null.
            if ((len = stringOffsets[idx + 1] - stringOffsets[idx]) == 0)
                return null;
            // Bytes are decoded with charset, UTF-8 by default.
            return new String(stringData, stringOffsets[idx], len, GameCanvas.charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the string cache and offset data.
     */
    private static void clearStrings() {
        if (stringCache != null) {
            for (int idx = 0; idx < stringCount; idx++) {
                stringCache[idx] = null;
            }

            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    // ─── RecordStore ─────────────────────────────────────────────────

    /**
     * Closes the active record store.
     */
    static void closeRecordStore() {
        if (recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    /**
     * Opens or creates a record store by name.
     */
    static void openRecordStore(String storeName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    /**
     * Reads the first record from the named record store.
     *
     * @return byte array content, or null if the record store is empty or on error
     */
    static byte[] readRecord(String storeName) {
        byte[] recordData = null;
        try {
            GameCanvas.openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                // Record IDs start at 1, so this is the first record written to the store.
                recordData = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            recordData = null;
        }
        // The store is closed on every path, including when getRecord fails.
        GameCanvas.closeRecordStore();
        return recordData;
    }
}
