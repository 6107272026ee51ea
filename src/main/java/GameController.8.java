/*
 * Runs the rounds of a multiple-choice minigame from static state that all its methods share.
 * handleCommand takes one step number at a time and returns the next, so a caller can walk the
 * steps in order. The steps lazily load sprite slots and fonts, draw shuffled question strings
 * from the string tables, set up per-mode round state, and free it all again. During play
 * chooseMove rolls an outcome for columns 1 onward and marks which answer each takes. Small
 * helpers shuffle the column order, find an unlocked answer and edit the status text. setState
 * switches state either at once or through a counted transition.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas {
    private static Image backgroundImage;
    /**
     * Layout sizes scale a base value by the default screen size, then halve it rounding up: (k *
     * size / base + 1) / 2. With defaultHeight 160, smallGap is (20 + 1) / 2 - 2 = 8 and rowHeight
     * is (30 + 1) / 2 = 15.
     */
    static final int smallGap = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
    private static int rowHeight = (30 * GameConfig.defaultHeight / 160 + 1) / 2;
    /**
     * Scaled against defaultWidth over 120 instead; with a width of 120 this gives (10 + 1) / 2 =
     * 5.
     */
    private static int fillOrder = (10 * GameConfig.defaultWidth / 120 + 1) / 2;
    /**
     * With defaultHeight 160 this is 100. Step 26 halves it when it computes centerX in mode 4.
     */
    private static int boxWidth2 = (200 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int selectedIndex;
    /**
     * Permutation of the four column indices. shuffleOrder rewrites its tail, step 26 assigns
     * npcTypes through order[1..], and chooseMove reads npcTypes[order[col]] for each column it
     * rolls.
     */
    private static int[] order = {0, 1, 2, 3};
    private static int[] npcTypes;
    private static int hideTimer;
    private static int animStep;
    private static AnimationPlayer backButton;
    private static AnimationPlayer closeButton;
    private static int animTick;
    private static int clipY;
    private static int columnX;
    private static int cursorX;
    private static int cursorPosition;
    private static int bonusX;
    private static int bonusY;
    private static int animationStep;
    private static int cursorIndex;
    /**
     * Index of the correct answer in the current question. Mode 1 setup takes it from the first
     * choiceOrder entry. chooseMove copies it into cursorIndex on a right roll and steers away
     * from it on a wrong one.
     */
    private static int correctIndex = 0;
    private static int state;
    /**
     * Round type. The code branches on the values 1, 2 and 4, which choose the column count, the
     * question tables and the sprites that get loaded or freed.
     */
    private static int mode = 1;
    private static int activeColumn;
    private static int[] scores;
    private static int counter;
    private static int activeIndex;
    private static int questionIndex2;
    private static int textHeight;
    private static int questionsAsked;
    private static boolean answerCorrect;
    private static String statusText;
    private static String[] answerChoices;
    private static int[] choiceOrder;
    private static StringBuffer messageBuffer;
    private static int lineCursor;
    /**
     * One byte per column in mode 1. chooseMove sets an entry to 1 once that column has begun
     * answering, so later scans skip it.
     */
    private static byte[] flags;
    private static int filledCount;
    private static int[] answerSlots;
    private static int[] itemLocked;
    /**
     * Locks for the four answer choices. findFreeSlot walks past locked entries, and chooseMove
     * never picks a locked wrong answer.
     */
    private static boolean[] columnLocked;
    private static int lastScore;
    private static int hintCount;
    private static int[] choiceKeys;
    private static String[] keyNames;
    private static int[] choiceIds;
    private static boolean[] choiceFlags;
    private static String[][] choiceLabels;
    private static int[][] choiceValues;
    private static int currentColumn;
    private static int bestScore;
    private static int itemWidth;
    private static int headerOffset;
    private static int labelHeight;
    private static int labelPadding;
    private static int buttonWidth;
    private static int contentHeight;
    private static int centerX;
    private static int charWidth;
    private static int lineSpacing;
    private static boolean backRequested;
    private static int buttonIndex;
    private static String[] labelsA;
    private static String[] labelsB;
    private static String[] messages;
    private static String[] levelNames;
    private static String[][] optionPairs;
    private static boolean needsRedraw = false;
    private static boolean clearBar = false;
    private static String pageTitle = null;
    private static long endClock;
    private static long startTime;
    private static SpriteSheet[] sprites;
    static SpriteSheet font;
    private static SpriteSheet timerFont;
    private static SpriteSheet scoreFont;
    static SpriteSheet backSprite;
    /**
     * Character map read once per controller instance from entry 0 of the open resource. Every
     * sheet that loadLayerFull builds afterwards shares it.
     */
    private byte[] frameBytes;
    private static int[] frameOffsets;
    private static Image cachedImage;
    private static boolean firstFrame = true;
    private static byte delayFrames;
    private static byte dialogType;
    private static byte iconMode;
    private static boolean iconHidden;
    private static long elapsedTime;
    private static boolean exitPending;
    private static int iconSelected;
    private static boolean hasCoins;
    private static boolean hasKeys;
    private static int[] iconFrames;
    private static int[] iconFrameIndex;
    private static int[] iconFrameStep;
    private static int bonusPoints;
    private static Random random2;
    /**
     * Marks the column indices shuffleOrder has already placed. shuffleOrder never clears it, so
     * the caller must reset the entries it wants drawn again.
     */
    private static byte[] randomBytes;
    private static int randomIndex;
    private static int randomRange;
    /**
     * Marks which of the 90 mode 1 question groups have been drawn. It persists across rounds, so
     * repeats are avoided until the pool is reset.
     */
    private static byte[] shuffleBytes;
    /**
     * Marks the key strings already used by the step 19 branch that fills keyNames. Once every
     * entry is 1, the whole array is cleared and reused.
     */
    static byte[] checksum;
    /**
     * Plays the same role as shuffleBytes, for the 30 six-string entries drawn in mode 4 or when
     * hasKeys is set.
     */
    private static byte[] packedBytes;
    static boolean loadingFlag;
    private static boolean bonusEnabled;
    private static boolean fastMode;
    /**
     * These four fields describe a counted transition started by setState. packedOffset holds the
     * runState that was current, packedSize is a value reset to 0, packedCount is the count, and
     * nextState is the runState requested for later.
     */
    private static int packedOffset;
    private static int packedSize;
    private static int packedCount;
    private static int nextState;
    private static int curLevel;
 
    /**
     * Rolls an outcome for the first eligible column and applies it. Columns 1 to animTick - 1 are
     * tried in order. In mode 1, a column whose flag is set is skipped without calling
     * rollOutcome, and the scan stops at the first roll that is not -1. If no roll succeeds, col
     * runs off the end and is clamped to the last column. found is then left at -1, or at 0 if
     * every column was skipped. Outcome 1 takes the correct answer; outcome 2 takes a random wrong
     * one.
     */
    private static void chooseMove(long l1) {
        int found = 0;
        int unused = 0;
        int col;
        for(col = 1; col < animTick && (mode == 1 && flags[col] != 0 || (found = rollOutcome(npcTypes[order[col]], mode, l1)) == -1); col++);
        // With both bonusEnabled and fastMode set, every outcome is discarded, so no column moves
        // or starts answering.
        if(bonusEnabled && fastMode) {
            found = -1;
        }
        if(col >= animTick) {
            col = animTick - 1;
        }
        if(mode == 4) {
            // Mode 4 acts only when l1 lies in 7..25; for example, l1 = 30 discards the outcome. A
            // kept outcome requests the back action and records whether it was correct, without
            // touching the cursor.
            if(l1 < 7L || l1 > 25L) {
                found = -1;
            }
            if(found != -1) {
                backRequested = true;
                answerCorrect = found == 1;
            }
            return;
        }
        // Only mode 1 sets these values: a column starts answering while its score is below 9, and
        // wrong answers are drawn from four choices. In other modes both stay 0.
        int threshold = 0;
        int pickRange = 0;
        if(mode == 1) {
            threshold = 9;
            pickRange = 4;
        }
        // A column starts answering only once. The flag set right after beginAnswer keeps both
        // this branch and the mode 1 scan from handling the column again.
        if(found != -1 && flags[col] == 0 && scores[col] < threshold) {
            beginAnswer(col);
            flags[col] = 1;
            onStep(2);
        }
        if(found == 1) {
            cursorIndex = correctIndex;
            answerCorrect = true;
            return;
        }
        if(found == 2) {
            // Pick a wrong answer that is not locked
            cursorIndex = randomInt(pickRange);
            // Redraws until the pick is neither the correct index nor locked. At least one other
            // unlocked choice below pickRange must exist for this loop to end.
            while(correctIndex == cursorIndex || columnLocked[cursorIndex]) {
                cursorIndex = randomInt(pickRange);
            }
            answerCorrect = false;
            return;
        }
    }

    /**
     * Reports whether the column index stored at order[col] is already among the first count
     * entries of answerSlots. For example, with answerSlots {2, 0, 0}, count 1 and order[col] = 2,
     * it returns true. With count 0 it always returns false.
     */
    private static boolean isUsedType(int count, int col) {
        for(int k = 0; k < count; k++) {
            if(answerSlots[k] == order[col]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills order[from..3] with column indices that never repeat, using randomBytes as the taken
     * set: each pick is redrawn while its byte is 1, then marked. At least 4 - from unmarked
     * entries among 0..3 are needed, or the draw never ends. With randomBytes {1,0,0,0} and from
     * 1, order[1..3] becomes some arrangement of 1, 2 and 3.
     */
    private static void shuffleOrder(int from) {
        for(int k = from; k < 4; k++) {
            int pick;
            for(pick = randomInt(4); randomBytes[pick] == 1; pick = randomInt(4)) {
            }
            randomBytes[pick] = 1;
            order[k] = pick;
        }
    }

    /**
     * Returns the nearest unlocked answer index from start, moving up when forward is true and
     * down otherwise. It returns -1 when start is outside 0..3 or the walk passes an end. With
     * columnLocked {false, true, true, false}, start 1 gives 3 forward and 0 backward, and start 0
     * gives 0 at once.
     */
    private static int findFreeSlot(int start, boolean forward) {
        if(start < 4 && start >= 0) {
            int idx = start;
            while(columnLocked[idx])
                if(forward) {
                    if(++idx >= 4) {
                        return -1;
                    }
                } else if(--idx < 0) {
                    return -1;
                }
            return idx;
        } else {
            return -1;
        }
    }

    /**
     * Replaces only the first occurrence of oldText in statusText with newText, and does nothing
     * if oldText is absent. The shared messageBuffer is created on first use and emptied before
     * each edit, so text from an earlier call never carries over. For example, 'x of y' with
     * oldText 'x' and newText '3' becomes '3 of y'.
     */
    private static void replaceText(String oldText, String newText) {
        int pos;
        if((pos = statusText.indexOf(oldText)) == -1) {
            return;
        }
        if(messageBuffer == null) {
            messageBuffer = new StringBuffer();
        }
        if(messageBuffer.length() > 0) {
            messageBuffer.delete(0, messageBuffer.length());
        }
        messageBuffer.append(statusText);
        messageBuffer.delete(pos, pos + oldText.length());
        messageBuffer.insert(pos, newText);
        statusText = messageBuffer.toString();
    }

    /**
     * Draws the resource string with font number index of the given sheet at x, y within maxWidth
     * on the shared canvas graphics. It loads nothing.
     */
    private static void loadSprite(int index, SpriteSheet sprite, String resource, int x, int y, int maxWidth) throws Exception {
        sprite.setCurrentFont(index);
        sprite.drawText(GameCanvas.graphics, resource, x, y, maxWidth);
    }

    /**
     * Same as loadLayerFull with pixel replacement turned off.
     */
    private SpriteSheet loadLayer(int index, boolean loadExtra, boolean closeAfter) throws Exception {
        return loadLayerFull(index, loadExtra, closeAfter, false);
    }

    /**
     * Builds a font sheet from entry index of the resource stream. When loadExtra is true it opens
     * '/2' first; otherwise a stream must already be open. That is why step 22 in mode 1 opens the
     * stream for the first font and closes it only after the second. loadingFlag stays true from
     * the start of the load until the sheet is finished.
     */
    private SpriteSheet loadLayerFull(int index, boolean loadExtra, boolean closeAfter, boolean replaceZero) throws Exception {
        loadingFlag = true;
        (frameOffsets = new int[2])[0] = 16711680;
        frameOffsets[1] = 65280;
        SpriteSheet sheet = new SpriteSheet();
        if(replaceZero) {
            sheet.replaceZeroPixels = true;
        }
        if(loadExtra) {
            GameCanvas.loadResource("/2");
        }
        // The shared character map sits at entry 0 and is read only the first time. streamPosition
        // is advanced by the bytes consumed, so later reads start after it.
        if(this.frameBytes == null) {
            int start = 0;
            GameCanvas.seekEntry(0);
            GameCanvas.bytesRead = 0;
            Object data = GameCanvas.readObject(GameCanvas.resourceStream);
            GameCanvas.streamPosition += GameCanvas.bytesRead;
            this.frameBytes = (byte[]) data;
        }
        sheet.loadSheet(GameCanvas.readEntry(index), 0);
        if(closeAfter) {
            GameCanvas.closeStream();
        }
        byte[] frameData = this.frameBytes;
        SpriteSheet sheetRef = sheet;
        sheet.charMap = frameData;
        // Metrics come from entry 0 of the sheet: lineSpacing is half its height, spaceWidth is
        // its width, and originY is its full height. An entry 0 that is 12 high and 5 wide gives
        // lineSpacing 6, spaceWidth 5 and originY 12.
        sheetRef.lineSpacing = sheetRef.getHeightOf(0) >> 1;
        sheetRef.spaceWidth = sheetRef.getWidthOf(0);
        sheetRef.originY = sheetRef.getHeightOf(0);
        loadingFlag = false;
        return sheet;
    }

    /**
     * Loads a sheet into a slot only when the slot is empty, opening the resource, reading one
     * entry and closing the stream each time. Other steps free a slot by setting it to null, so
     * the next call for that slot loads it again. Repeated calls on a filled slot do nothing.
     */
    private static void loadSpriteSlot(int slot, String resource, int frame, boolean flag) {
        if(sprites[slot] == null) {
            sprites[slot] = new SpriteSheet();
            GameCanvas.loadResource(resource);
            sprites[slot].loadSheet(GameCanvas.readEntry(frame), 0);
            GameCanvas.closeStream();
        }
    }

    /**
     * Performs one setup or teardown step and returns step + 1, so the caller can feed the result
     * back to run the steps in sequence. Numbers with no case here, such as 3, 7 or 9, do nothing
     * but still advance. Order matters: step 26 reads frame offsets from slots 6 and 10, and in
     * mode 4 also slot 22. Those slots must first be filled by step 20, step 2 or 27, and step 25.
     */
    private int handleCommand(int step) throws Exception {
        ensureCurrent();
        switch(step) {
            case 1:
                backgroundImage = Image.createImage("/mg");
                if(backSprite == null) {
                    // font and backSprite are the same sheet, loaded once with pixel replacement
                    // on and the stream closed afterwards.
                    font = backSprite = loadLayerFull(1, true, true, true);
                }
                break;
            case 2:
                loadSpriteSlot(7, "/7", 0, true);
                loadSpriteSlot(4, "/3", 0, true);
                loadSpriteSlot(10, "/9", 0, true);
                break;
            case 4:
                GameCanvas.loadStrings(pageTitle, 0);
                GameCanvas.loadPatchedStrings(pageTitle, 0, 1);
                break;
            case 5:
                // Frees slot 10; step 27 loads it again.
                sprites[10] = null;
                break;
            case 6:
                // Drops the question tables and per-choice arrays so their memory can be
                // reclaimed; step 19 allocates them afresh.
                answerChoices = null;
                keyNames = null;
                choiceLabels = null;
                labelsB = null;
                messages = null;
                levelNames = null;
                optionPairs = null;
                columnLocked = null;
                choiceOrder = null;
                choiceKeys = null;
                choiceIds = null;
                choiceFlags = null;
                choiceValues = null;
                break;
            case 8:
                if(mode != 1) {
                    sprites[23] = null;
                }
                break;
            case 10:
                if(mode == 1) {
                    sprites[13] = null;
                    break;
                }
                if(mode == 2) {
                    sprites[13] = null;
                    break;
                }
                if(mode == 4) {
                    sprites[14] = null;
                    break;
                }
                break;
            case 11:
                // Full teardown runs only when clearBar, hasCoins, hasKeys or exitPending is set.
                // Slot 10 is kept while an exit is pending, and slot 20 is freed only then. Only
                // exitPending is cleared here; the other flags stay as they were.
                if(clearBar || hasCoins || hasKeys || exitPending) {
                    if(closeButton != null) {
                        closeButton.reset();
                    }
                    if(backButton != null) {
                        backButton.reset();
                    }
                    sprites[8] = null;
                    if(!exitPending) {
                        sprites[10] = null;
                    }
                    if(exitPending) {
                        sprites[20] = null;
                    }
                    sprites[6] = null;
                    sprites[12] = null;
                    sprites[13] = null;
                    sprites[14] = null;
                    sprites[15] = null;
                    sprites[24] = null;
                    sprites[21] = null;
                    sprites[11] = null;
                    sprites[22] = null;
                    exitPending = false;
                }
                break;
            case 12:
                loadSpriteSlot(20, "/10", 1, true);
                break;
            case 13:
                sprites[20] = null;
                break;
            case 14:
                loadSpriteSlot(2, "/10", 0, true);
                break;
            case 17:
                // Slot 21 always loads and slot 4 always ends up filled; the rest depends on the
                // round, with hasCoins taking precedence over hasKeys. Both flags are cleared once
                // their sprites load, which changes the branch step 19 takes if it runs later.
                if(mode == 1) {
                    loadSpriteSlot(5, "/5", 0, true);
                }
                loadSpriteSlot(21, "/5", 1, true);
                if(mode == 1 && !hasCoins) {
                    loadSpriteSlot(13, "/4", 0, true);
                } else if(hasCoins) {
                    loadSpriteSlot(4, "/3", 0, true);
                    loadSpriteSlot(14, "/11", 3, true);
                    hasCoins = false;
                } else if(hasKeys) {
                    loadSpriteSlot(4, "/3", 0, true);
                    loadSpriteSlot(15, "/12", 0, true);
                    hasKeys = false;
                }
                if(sprites[4] == null) {
                    loadSpriteSlot(4, "/3", 0, true);
                }
                break;
            case 18:
                closeButton.reset();
                backButton.reset();
                sprites[21] = null;
                sprites[13] = null;
                sprites[14] = null;
                sprites[15] = null;
                break;
            case 19:
                // hideTimer comes from randomInt(4), shifted down by 4 from level 4 on.
                if(curLevel < 4) {
                    hideTimer = randomInt(4);
                } else {
                    hideTimer = randomInt(4) - 4;
                }
                // Mode 1 without coins draws questions of five strings each from table 2: 90
                // groups, 450 strings in all. Thirty groups are drawn, or all 90 when bonusEnabled
                // and fastMode are both set.
                if(mode == 1 && !hasCoins) {
                    answerChoices = new String[450];
                    GameCanvas.loadStrings(pageTitle, 2);
                    int unusedOffset = 0;
                    int count4 = 4;
                    int count90 = 90;
                    if(shuffleBytes == null) {
                        shuffleBytes = new byte[90];
                        textHeight = 0;
                    }
                    randomIndex = 0;
                    int limit;
                    if(bonusEnabled && fastMode) {
                        limit = 90;
                    } else {
                        limit = 30;
                    }
                    int countSet = 0;
                    int scan = 0;
                    // Keeps the first textHeight marks within the first limit positions and clears
                    // every position from where that count is reached up to limit - 1. With
                    // textHeight 0 and shuffleBytes[0] equal to 0, the count already matches at
                    // position 0, so all of 0..limit - 1 is cleared.
                    for(scan = 0; scan < limit; scan++) {
                        if(shuffleBytes[scan] == 1) {
                            countSet++;
                        }
                        if(countSet == textHeight) {
                            for(int n = scan; n < limit; n++) {
                                shuffleBytes[n] = 0;
                            }

                            break;
                        }
                    }

                    // Each pick is redrawn while its group is marked; after 89 misses, the marks
                    // and textHeight are reset so the next draw succeeds. bonusEnabled replaces
                    // the pick with n, giving groups 0, 1, 2 in order. The five strings starting
                    // at computeScore(pick) are appended, so draw n fills answerChoices[5n..5n+4].
                    for(int n = 0; n < limit; n++) {
                        int pick = randomInt(90);
                        int retries = 0;
                        while(shuffleBytes[pick] == 1) {
                            pick = randomInt(90);
                            if(++retries == 89) {
                                shuffleBytes = null;
                                shuffleBytes = new byte[90];
                                textHeight = 0;
                            }
                        }
                        if(bonusEnabled) {
                            pick = n;
                        }
                        shuffleBytes[pick] = 1;
                        int cellIndex = computeScore(pick);
                        for(int k = 0; k <= 4; k++) {
                            answerChoices[randomIndex++] = GameCanvas.getString(cellIndex++);
                        }

                    }

                    choiceOrder = new int[90];
                    lineCursor = 0;
                    // Visits the second string of every five-string group, at indices 1, 6, ...,
                    // 446, passing 4 as the count. Before this, lineCursor restarts at 0 and
                    // choiceOrder is sized at one entry per group.
                    for(int n = 1; n < 450; n += 5) {
                        if(!bonusEnabled) {
                            loadRowAlt(n, 4);
                        }
                        collectMarkedTexts(n, 4);
                    }

                    // The first question becomes active: its correct index comes from
                    // choiceOrder[0], and no choice starts locked.
                    questionIndex2 = 0;
                    correctIndex = choiceOrder[questionIndex2];
                    activeIndex = computeScore(questionIndex2);
                    columnLocked = new boolean[4];
                } else if(mode != 2 && !hasCoins || hasKeys) {
                    if(mode == 4 || hasKeys) {
                        labelsA = new String[30];
                        labelsB = new String[30];
                        messages = new String[30];
                        levelNames = new String[30];
                        optionPairs = new String[30][2];
                        GameCanvas.loadStrings(pageTitle, 6);
                        int total = 30;
                        if(packedBytes == null) {
                            packedBytes = new byte[30];
                            questionsAsked = 0;
                        }
                        randomIndex = 0;
                        int limit;
                        if(bonusEnabled && fastMode) {
                            limit = 30;
                        } else {
                            limit = 10;
                        }
                        int countSet = 0;
                        int scan = 0;
                        for(scan = 0; scan < limit; scan++) {
                            if(packedBytes[scan] == 1) {
                                countSet++;
                            }
                            if(countSet == questionsAsked) {
                                for(int n = scan; n < limit; n++) {
                                    packedBytes[n] = 0;
                                }

                                break;
                            }
                        }

                        for(int n = 0; n < limit; n++) {
                            int pick = randomInt(30);
                            int retries = 0;
                            while(packedBytes[pick] == 1) {
                                pick = randomInt(30);
                                if(++retries == 29) {
                                    packedBytes = null;
                                    packedBytes = new byte[30];
                                    questionsAsked = 0;
                                }
                            }
                            if(bonusEnabled) {
                                pick = n;
                            }
                            // Entry pick occupies strings pick * 6 to pick * 6 + 5: four single
                            // labels, then a pair of options. For example, pick 7 reads strings 42
                            // to 47.
                            labelsA[n] = GameCanvas.getString(pick * 6);
                            labelsB[n] = GameCanvas.getString(pick * 6 + 1);
                            messages[n] = GameCanvas.getString(pick * 6 + 2);
                            levelNames[n] = GameCanvas.getString(pick * 6 + 3);
                            for(int k = 0; k < 2; k++) {
                                optionPairs[n][k] = GameCanvas.getString(pick * 6 + 4 + k);
                            }

                            packedBytes[pick] = 1;
                        }
                    }
                } else {
                    // The remaining case, mode 2 or a coin round without keys, builds four key
                    // rows, each with twelve five-string groups.
                    choiceKeys = new int[4];
                    keyNames = new String[4];
                    choiceIds = new int[3];
                    choiceFlags = new boolean[4];
                    int four = 4;
                    byte[] taken = new byte[4];
                    // Gives a distinct random value in choiceIds to each column before the one
                    // whose order entry equals selectedIndex. selectedIndex must appear in order
                    // for the loop to stop.
                    for(int col = 0; order[col] != selectedIndex; col++) {
                        int pick;
                        for(pick = randomInt(4); taken[pick] == 1; pick = randomInt(4)) {
                        }
                        choiceIds[col] = pick;
                        taken[pick] = 1;
                    }

                    choiceLabels = new String[4][60];
                    choiceValues = new int[4][12];
                    GameCanvas.loadStrings(pageTitle, 4);
                    int slots = 4;
                    randomRange = 0;
                    for(int row = 0; row < 4; row++) {
                        // Recycles the key pool: the scan walks while entries are nonzero, and if
                        // it reaches the last entry with every entry set to 1, all marks are
                        // cleared before drawing.
                        for(int cell = 0; cell < checksum.length && checksum[cell] != 0; cell++) {
                            if(cell == checksum.length - 1 && checksum[cell] == 1) {
                                for(int k = 0; k < checksum.length; k++) {
                                    checksum[k] = 0;
                                }

                                break;
                            }
                        }

                        // Draws an unused key from 0..11 and marks it in checksum, then records
                        // both its index and its string from table 4. randomRange counts the keys
                        // filled so far.
                        int pick;
                        do {
                            pick = randomInt(12);
                        } while(checksum[pick] == 1);
                        checksum[pick] = 1;
                        choiceKeys[randomRange] = pick;
                        keyNames[randomRange++] = GameCanvas.getString(pick);
                    }

                    GameCanvas.loadStrings(pageTitle, 5);
                    // For each key row, loads twelve groups of five strings from table 5 in
                    // shuffled order, or in order 0..11 with bonusEnabled. It then builds the
                    // row's twelve-entry choiceOrder the same way as mode 1 and stores both arrays
                    // under that row. randomRange is set to the row index before the draws.
                    for(int row = 0; row < 4; row++) {
                        answerChoices = new String[60];
                        randomRange = row;
                        int zero = 0;
                        int perRow = 4;
                        int twelve = 12;
                        byte[] used2 = new byte[12];
                        randomIndex = 0;
                        for(int k = 0; k < 12; k++) {
                            int pick;
                            for(pick = randomInt(12); used2[pick] == 1; pick = randomInt(12)) {
                            }
                            if(bonusEnabled) {
                                pick = k;
                            }
                            int cellIndex = computeScore(pick);
                            for(int j = 0; j <= 4; j++) {
                                answerChoices[randomIndex++] = GameCanvas.getString(cellIndex++);
                            }
                            used2[pick] = 1;
                        }

                        choiceOrder = new int[12];
                        lineCursor = 0;
                        for(int k = 1; k < 60; k += 5) {
                            if(!bonusEnabled) {
                                loadRowAlt(k, 4);
                            }
                            collectMarkedTexts(k, 4);
                        }
                        choiceLabels[row] = answerChoices;
                        choiceValues[row] = choiceOrder;
                    }
                    questionIndex2 = 0;
                    activeIndex = 0;
                }
                // All three branches finish by loading the patched strings for the page.
                GameCanvas.loadPatchedStrings(pageTitle, 0, 3);
                break;
            case 20:
                loadSpriteSlot(6, "/8", 0, true);
                break;
            case 21:
                sprites[21] = null;
                sprites[6] = null;
                break;
            case 22:
                if(mode == 1) {
                    // Mode 1 needs two fonts from the same resource: the first call opens '/2' and
                    // leaves it open, and the second reuses that stream and closes it. Mode 4
                    // loads a single font and closes the stream at once.
                    scoreFont = loadLayer(3, true, false);
                    timerFont = loadLayer(2, false, true);
                    break;
                }
                if(mode == 4) {
                    scoreFont = loadLayer(3, true, true);
                    break;
                }
                break;
            case 23:
                for(int i = 0; i < 4; i++) {
                    // Fills slots 16 to 19 with entries 0 to 3 of '/1'.
                    loadSpriteSlot(16 + i, "/1", 0 + i, true);
                }

                break;
            case 24:
                if(mode == 1 || mode == 4) {
                    loadSpriteSlot(8, "/5", 2, true);
                    break;
                }
                if(mode == 2) {
                    break;
                }
                break;
            case 25:
                if(mode != 1) {
                    if(mode == 2) {
                        loadSpriteSlot(24, "/11", 0, true);
                        loadSpriteSlot(11, "/11", 1, true);
                        loadSpriteSlot(12, "/11", 2, true);
                        break;
                    }
                    if(mode == 4) {
                        loadSpriteSlot(22, "/12", 1, true);
                        break;
                    }
                }
                break;
            case 26:
                // Round setup reads cursor and bonus positions from frame offsets of slots 6 and
                // 10. It then sizes per-column state for the mode: 4 columns in mode 1, 3 in mode
                // 2 and 2 in mode 4.
                counter = 1;
                if(backButton == null) {
                    backButton = new AnimationPlayer();
                }
                clipY = sprites[6].getFrameOffsetY(7);
                cursorX = sprites[10].getFrameOffsetX(0) - 6;
                cursorPosition = sprites[10].getFrameOffsetY(0);
                bonusY = sprites[10].getFrameOffsetX(1);
                bonusX = sprites[10].getFrameOffsetY(1);
                bonusPoints = 1;
                if(mode == 1) {
                    animTick = 4;
                    (new StringBuffer()).append("------initNpcDifficult:").append(animStep).append("------");
                    npcTypes = new int[4];
                    int[] source;
                    // Column types come from one of three tables chosen by animStep: 2 or more
                    // uses iconFrameStep, 1 uses iconFrameIndex, and anything lower uses
                    // iconFrames.
                    if(animStep >= 2) {
                        source = iconFrameStep;
                    } else if(animStep >= 1) {
                        source = iconFrameIndex;
                    } else {
                        source = iconFrames;
                    }
                    int[] taken = new int[source.length];
                    // random2 is reseeded from startTime before drawing. Each table entry goes to
                    // a distinct column order[i + 1], so column order[0] keeps type 0 and the
                    // table may hold at most three entries.
                    random2.setSeed(startTime);
                    for(int i = 0; i < source.length; i++) {
                        int pick;
                        for(pick = randomInt(source.length); taken[pick] == 1; pick = randomInt(source.length)) {
                        }
                        npcTypes[order[i + 1]] = source[pick];
                        taken[pick] = 1;
                    }
                    iconSelected = -1;
                    delayFrames = 0;
                    firstFrame = true;
                    animationStep = 30;
                    columnX = 15;
                    iconMode = -1;
                    activeColumn = -1;
                    cachedImage = null;
                    elapsedTime = 0L;
                    answerSlots = new int[3];
                    itemLocked = new int[animTick];
                    // -1 marks an item as not locked to any column.
                    for(int i = 0; i < itemLocked.length; i++) {
                        itemLocked[i] = -1;
                    }

                    flags = new byte[animTick];
                    setSoftKeys(1, -2);
                } else if(mode == 2) {
                    animTick = 3;
                    answerSlots = new int[2];
                    currentColumn = 0;
                    bestScore = 0;
                    lastScore = -1;
                    setSoftKeys(1, -2);
                } else if(mode == 4) {
                    animTick = 2;
                    buttonIndex = -1;
                    dialogType = 0;
                    cachedImage = null;
                    delayFrames = 0;
                    elapsedTime = 0L;
                    iconMode = -1;
                    // Mode 4 layout comes from frame offsets of slot 22 and frame 6 of slot 10.
                    // centerX is the canvas height minus half of boxWidth2; with height 160 and
                    // boxWidth2 100, it is 110.
                    buttonWidth = sprites[22].getFrameOffsetX(7);
                    contentHeight = sprites[22].getFrameOffsetY(7);
                    cursorX = sprites[10].getFrameOffsetX(6) - 6;
                    cursorPosition = sprites[10].getFrameOffsetY(6);
                    itemWidth = sprites[22].getFrameOffsetX(2);
                    charWidth = sprites[22].getFrameOffsetX(5);
                    lineSpacing = sprites[22].getFrameOffsetY(5);
                    headerOffset = sprites[22].getFrameOffsetY(3);
                    labelHeight = sprites[22].getFrameOffsetY(4);
                    labelPadding = (sprites[22].getFrameOffsetY(4) - labelHeight) / 5;
                    centerX = GameCanvas.height - (boxWidth2 >> 1);
                    answerSlots = new int[1];
                    currentColumn = 0;
                    iconHidden = true;
                    hintCount = 0;
                    questionIndex2 = 0;
                    setSoftKeys(1, -2);
                }
                // scores is sized by the animTick just chosen, and filledCount and endClock start
                // each round at 0.
                scores = new int[animTick];
                filledCount = 0;
                endClock = 0L;
                break;
            case 27:
                loadSpriteSlot(10, "/9", 0, true);
                break;
            default:
                break;
        }
        step++;
        return step;
    }
    
    /**
     * Changes the run state and game state; -1 for either value leaves it unchanged, and
     * needsRedraw is always set. With count -1 the change is immediate. Any other count starts a
     * counted transition: the current runState is saved in packedOffset, runState becomes 1,
     * packedSize restarts at 0, and runStateValue is kept in nextState instead of being applied.
     * For example, setState(5, 3, 10) leaves runState at 1, nextState at 5 and state at 3.
     */
    private static void setState(int runStateValue, int newState, int count) {
        needsRedraw = true;
        if(count == -1) {
            if(runStateValue != -1) {
                GameCanvas.runState = runStateValue;
            }
            if(newState != -1) {
                state = newState;
                return;
            }
        } else {
            packedSize = 0;
            packedCount = count;
            packedOffset = GameCanvas.runState;
            GameCanvas.runState = 1;
            if(runStateValue != -1) {
                nextState = runStateValue;
            }
            if(newState != -1) {
                state = newState;
            }
        }
    }
}
