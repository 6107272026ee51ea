/*
 * Runs a question-and-answer game as a state machine keyed on GameCanvas.gameState, with
 * updateFrame called once per frame. Each call first adds frame time to elapsedTime and feeds
 * digit keys into a cheat code. The switch then draws the current screen, reads keys and calls
 * changeState when a key or timer ends the screen. Startup reads data packs, texts, the saved
 * "QPUC" profile and promo settings, then timed splash screens lead to a sound prompt, the title
 * and the main menu. The menu branches to profile, level and gameplay screens, help, about,
 * options and the promo browser, all sharing the static fields below.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all screens and any instance of the controller read and write one
 * shared copy of the cursors, layout values, redraw flags and player profile.
 */
public final class GameController extends GameCanvas {
    private static Image imgBackground;
    /**
     * Layout values scale a base figure by screen width over 160, or height over 120, then halve
     * it with rounding; on a 160-wide screen SCHAR is (20 + 1) / 2 - 2 = 8.
     */
    static final int SCHAR = (20 * ScreenSize.width / 160 + 1) / 2 - 2;
    /**
     * On a 176-wide screen this is (30 * 176 / 160 + 1) / 2 = (33 + 1) / 2 = 17.
     */
    private static int lineSpacing = (30 * ScreenSize.width / 160 + 1) / 2;
    /**
     * Negative bases round toward zero under Java integer division: at width 160, (-4 + 1) / 2
     * gives -1, and less 2 gives -3.
     */
    private static int TITLE_TEXT_HEIGHT = (-4 * ScreenSize.width / 160 + 1) / 2 - 2;
    private static int lineSpacing_title = (10 * ScreenSize.height / 120 + 1) / 2;
    /**
     * At height 120 this is (-35 + 1) / 2 = -17.
     */
    private static int TITLE_HELP_TEXT_HEIGHT = (-35 * ScreenSize.height / 120 + 1) / 2;
    private static int lineSpacing_help_title = (80 * ScreenSize.width / 160 + 1) / 2;
    private static int rootY_new_game = (130 * ScreenSize.width / 160 + 1) / 2;
    private static int lineSpacing_title_2 = (190 * ScreenSize.width / 160 + 1) / 2;
    /**
     * At height 120 this is (192 + 1) / 2 = 96, less 8 gives 88.
     */
    private static int rootY_continue = (192 * ScreenSize.height / 120 + 1) / 2 - 8;
    private static int HELP_BUTTON_Y = (48 * ScreenSize.height / 120 + 1) / 2;
    private static int BAR_HEIGHT = (40 * ScreenSize.width / 160 + 1) / 2;
    private static int lineSpacing_bar_load = (156 * ScreenSize.height / 120 + 1) / 2;
    private static int BAR_WIDTH = (200 * ScreenSize.width / 160 + 1) / 2;
    /**
     * State 2 passes this value to drawLoadingBar in the slot where state 1 passes screenHeight -
     * 15; at width 160 it is 301 / 2 = 150.
     */
    private static int rootX_load_bar = (300 * ScreenSize.width / 160 + 1) / 2;
    /**
     * Main menu item indices that state 8 compares with the selected item; the more-games entry is
     * index 1 while the promo entry is listed.
     */
    private static int menuIdxMoreGames = 1;
    private static int menuIdxSound;
    private static int menuIdxHelp;
    private static int menuIdxAbout;
    /**
     * The chained assignment runs inside out, giving menuIdxSound 2, menuIdxHelp 3, menuIdxAbout 4
     * and menuIdxExit 5. It works because static initializers run top to bottom and the three
     * fields above have no initializer of their own.
     */
    private static int menuIdxExit = (menuIdxAbout = (menuIdxHelp = (menuIdxSound = 1 + 1) + 1) + 1) + 1;
    private static int continueMenuIndex = 0;
    /**
     * String ids of the three continue-menu entries; continueMenuIndex selects one and state 11
     * keeps it between 0 and 2.
     */
    private static int[] continueMenuTexts = {52, 43, 50};
    private static int mainMenuScrollTop = 0;
    /**
     * The main menu cursor runs from -1 up to the last entry; choosing -1 leads to the continue
     * menu or name entry, choosing 0 starts a round at once.
     */
    private static int mainMenuCursor = -1;
    /**
     * Rows of the main menu shown at once; moving down shifts mainMenuScrollTop so that the window
     * follows the cursor.
     */
    private static int mainMenuVisibleCount = 2;
    private static boolean mainMenuCanScrollDown = true;
    private static boolean mainMenuCanScrollUp = true;
    private static boolean igpVisited = false;
    private static int levelProgress;
    private static int currentLevel;
    private static AnimationPlayer animPlayer;
    private static int hudY;
    private static int bottomBarHeight;
    private static int fontHeight;
    private static int gameplayTick = 0;
    private static int gameplaySubState;
    /**
     * Mode of the current round; menus set it to 1, and the load-complete branch treats modes 2
     * and 4 differently.
     */
    private static int playMode = 1;
    private static int answerIndex;
    private static int answerCount;
    private static int currentQuestion;
    /**
     * Text for showMessageBox, set from string 117 when loading ends in gameplay substate 24.
     */
    private static String messageText;
    private static StringBuffer textBuffer;
    private static int headerHeight;
    private static int answerAreaHeight;
    private static int topFrameHeight;
    private static int topFrameWidth;
    private static int iconHeight;
    private static int iconWidth;
    private static int iconFrameHeight;
    private static int questionTextY;
    private static int markerWidth;
    private static int answersY;
    private static int questionTopY;
    private static int questionLineY;
    /**
     * Set when the question layout is recomputed so the question area is drawn again.
     */
    private static boolean questionDirty = true;
    /**
     * Clip rectangle saved by storeClip and put back after the name box and the frame-rate band
     * are drawn.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Line breaks from textFont.wrapText for the current help or about page, handed back to
     * drawWrappedText.
     */
    private static short[] wrappedLines;
    /**
     * Set when a screen must be drawn in full on the next frame; most screens draw only when this
     * or GameCanvas.repaintAll is set, then clear it.
     */
    private static boolean needRedraw = false;
    /**
     * When true, leaving help returns to the options menu (state 28) rather than the main menu;
     * each finished load clears it.
     */
    private static boolean helpFromOptions = false;
    /**
     * "/" plus the chosen language pack name, kept so the title screen can reload a range of texts
     * from the same pack.
     */
    private static String languagePackPath = null;
    /**
     * One byte choosing among langPack0 to langPack10; startup sets it to 2.
     */
    private static byte[] languageSetting;
    /**
     * Deadline in elapsedTime milliseconds at which a timed splash screen moves on.
     */
    private static long nextScreenTime;
    /**
     * Milliseconds summed from GameCanvas.frameTime; it drives the splash timeouts and the
     * one-second commit of typed characters.
     */
    private static long elapsedTime;
    private static SpriteSheet[] sprites;
    static SpriteSheet mainFont;
    static SpriteSheet textFont;
    /**
     * Id of the resource loaded most recently from loadLists; the value 28 marks the end of a
     * list.
     */
    private static int loadStep;
    private static int answerCursor;
    private static int textLineSpacing = 1;
    /**
     * Promo action code for each of the 20 key codes, indexed by key code and built at startup.
     */
    private static int[] igpKeyMap = null;
    private static int selectedAvatar = 0;
    /**
     * Strings 0 to 3 of the language pack, cached once at startup.
     */
    private static String[] commonStrings = new String[4];
    private static boolean isNewGame;
    private static String playerName;
    /**
     * Holds only committed characters; playerName is this plus any pending multi-tap character, so
     * playerName is what is shown and saved.
     */
    private static String typedName;
    /**
     * elapsedTime of the last digit press; a pending character is committed 1000 ms after it.
     */
    private static long lastKeyTime;
    /**
     * Last digit key pressed, or -1 after a commit or deletion; pressing a different digit key
     * commits the pending character first.
     */
    private static int lastKeyCode;
    /**
     * Character being chosen by repeated presses of one key; '\0' means none is pending.
     */
    private static char pendingChar;
    /**
     * Position in the current key's character list for the next press.
     */
    private static int charCycleIndex;
    private static int nameBoxHeight;
    private static int nameBoxHalfWidth;
    /**
     * String ids of the options menu entries, indexed by optionsCursor.
     */
    private static int[] optionsMenuTexts = {73, 31, 32, 27, 37};
    private static int optionsCursor = 0;
    private static int optionsScrollTop = 0;
    private static int optionsVisibleCount = 4;
    private static boolean optionsCanScrollUp = false;
    private static boolean optionsCanScrollDown = true;
    private static boolean continueCanScrollUp = false;
    private static boolean continueCanScrollDown = true;
    /**
     * Page of the help screen (3 pages) or about screen (13 pages); left and right wrap around.
     */
    private static int pageIndex;
    /**
     * String ids of the main menu; the second array lacks id 30 and replaces the first at startup
     * when the promo is not enabled.
     */
    private static int[] mainMenuTexts = {28, 30, 31, 32, 34, 37};
    private static int[] mainMenuTextsNoIgp = {28, 31, 32, 34, 37};
    private static boolean mainMenuDirty = true;
    /**
     * Set once the IGP-PROMOS property marks all three promos as deleted; the menu then stops its
     * cursor one entry before the end of mainMenuTexts.
     */
    private static boolean igpDisabled = false;
    /**
     * When true the level cursor is the level itself; otherwise level select adds 4 to it.
     */
    private static boolean allLevelsListed;
    private static int levelCursor;
    private static boolean fullRepaint = true;
    private static boolean answerShown;
    private static Image questionImage;
    /**
     * answerState, selectedAnswer and answerShown are reset whenever the playMode 2 question
     * layout is rebuilt after a load.
     */
    private static byte answerState;
    private static byte selectedAnswer;
    /**
     * Level offered by the confirmation screen (state 37); set to -1 once the player accepts or
     * refuses.
     */
    private static int pendingLevel;
    /**
     * Per-level bytes stored in the profile record from offset 15; its length sets how many bytes
     * are copied.
     */
    static byte[] levelRecords;
    /**
     * Allows the level select screen to set the highest unlocked level from the cheat code, and
     * shows a "C" in the corner.
     */
    private static boolean cheatMode;
    private static boolean showQuestionInfo;
    private static boolean showFps;
    /**
     * Last six digits typed with keys 6 to 15; kept across frames until a code matches or level
     * select uses it.
     */
    private static int cheatCode;
    /**
     * Rows of resource step ids; loading reads loadLists[loadListIndex] one entry per frame and
     * expects the row to contain 28.
     */
    private static int[][] loadLists;
    /**
     * Set by the title, help, about and exit screens; the main menu does not restart music when it
     * comes from one of them.
     */
    private static int previousState;
    /**
     * Position in the current load list, advanced by one per frame.
     */
    private static int loadIndex;
    private static int loadListIndex;
    /**
     * State entered once the load list reaches step 28.
     */
    private static int stateAfterLoad;
    /**
     * True when the stored profile has a non-empty name; decides whether back and continue go to
     * the continue menu or to name entry.
     */
    private static boolean hasSavedProfile;
    /**
     * Profile values read from the "QPUC" record at startup and written back by saveProfile and
     * saveProgress.
     */
    private static int playerGold;
    private static int playerBestRecord;
    private static int playerMaxLevel;
    private static int playerStartLevel;
    private static int playerCurLevel;
    private static int playerLoseNum;
    private static boolean playerIsPlaying;
    /**
     * One flag per data-pack entry; startup sets all six so that every entry is read.
     */
    private static byte[] packageFlags;
    private static boolean soundOn;
    /**
     * In-memory streams over the six data-pack entries read at startup.
     */
    private static ByteArrayInputStream[] packageStreams;
    /**
     * Key from the latest getKeyPressed call; the title, help and about screens act on the value
     * read at the top of the frame, while other screens read a fresh one.
     */
    private static int key;

    /**
     * Runs one frame: time and cheat input first, then the per-state step, then the debug overlays
     * drawn on top. Any exception thrown by a step goes to the caller.
     */
    final void updateFrame() throws Exception {
        // elapsedTime stands still in states 23, 25, 28 and 30 and on frames where
        // GameCanvas.repaintAll is set.
        if (GameCanvas.gameState != 28 && GameCanvas.gameState != 23 && GameCanvas.gameState != 25
                && GameCanvas.gameState != 30) {
            elapsedTime += GameCanvas.repaintAll ? 0L : GameCanvas.frameTime;
        }
        // digit keys build a six digit cheat code, key 16 applies it
        if ((key = GameCanvas.getKeyPressed()) >= 0) {
            // Keys 6 to 15 stand for digits 0 to 9; multiplying by 10 and taking the remainder mod
            // 1000000 keeps the last six digits. Example: cheatCode 13131 and key 9 give 13131 *
            // 10 + 3 = 131313.
            if (key >= 6 && key <= 15) {
                cheatCode = (cheatCode * 10 + key - 6) % 1000000;
                System.out.println(new StringBuffer().append("Cheat Number=").append(cheatCode).toString());
            }
            if (key == 16) {
                // A matching code toggles its flag and resets cheatCode to 0; an unmatched code is
                // kept, so later digits keep shifting into it.
                switch (cheatCode) {
                    case 131313:
                        showFps = !showFps;
                        cheatCode = 0;
                        break;
                    case 393939:
                        {
                            showQuestionInfo = !showQuestionInfo;
                            cheatCode = 0;
                            // The question-number overlay only appears after a redraw, so one is
                            // requested here.
                            needRedraw = true;
                            new StringBuffer().append("-----------------CheatMode checkQuestionMode:")
                                    .append(showQuestionInfo).append("!-----------------");
                            System.out.println(new StringBuffer()
                                    .append("-----------------CheatMode checkQuestionMode:").append(showQuestionInfo)
                                    .append("!-----------------").toString());
                            break;
                        }
                    case 797979:
                        {
                            cheatMode = !cheatMode;
                            cheatCode = 0;
                            System.out.println(new StringBuffer().append("-----------------CheatMode actived:")
                                    .append(cheatMode).append("!-----------------").toString());
                            new StringBuffer().append("-----------------CheatMode actived:").append(cheatMode)
                                    .append("!-----------------");
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Each case handles one screen; most draw only when needRedraw or repaintAll is set, then
        // read a key and call changeState to leave.
        switch (GameCanvas.gameState) {
            // State -2 becomes -1 after exactly one frame.
            case -2:
                GameCanvas.gameState = -1;
                break;
            case 0:
                {
                    // Reads all six entries of pack "/13" into byte streams. The pack is opened on
                    // each pass but closed only after entry 5, and a failed read is ignored and
                    // leaves that stream slot as it was.
                    for (int pack = 0; pack < 6; pack++) {
                        if (pack >= 0) {
                            packageFlags[pack] = 1;
                        }
                        if (packageFlags[pack] != 0) {
                            try {
                                GameCanvas.openPack("/13");
                                byte[] data = GameCanvas.readPackEntry(pack);
                                packageStreams[pack] = new ByteArrayInputStream(data);
                            } catch (Exception ignored) {}
                        }
                        if (pack == 5) {
                            GameCanvas.closePack();
                        }
                    }
                    // Texts are decoded as ISO-8859-1.
                    GameCanvas.encoding = "ISO-8859-1";
                    languageSetting = new byte[1];
                    languageSetting[0] = 2;
                    if (sprites == null) {
                        sprites = new SpriteSheet[27];
                    }
                    StringBuffer buffer = new StringBuffer().append("/");
                    String langPack;
                    // The language byte picks one of eleven pack names; with the value fixed at 2
                    // this always selects langPack2.
                    switch (languageSetting[0]) {
                        case 0:
                            langPack = GameCanvas.langPack0;
                            break;
                        case 1:
                            langPack = GameCanvas.langPack1;
                            break;
                        case 2:
                            langPack = GameCanvas.langPack2;
                            break;
                        case 3:
                            langPack = GameCanvas.langPack3;
                            break;
                        case 4:
                            langPack = GameCanvas.langPack4;
                            break;
                        case 5:
                            langPack = GameCanvas.langPack5;
                            break;
                        case 6:
                            langPack = GameCanvas.langPack6;
                            break;
                        case 7:
                            langPack = GameCanvas.langPack7;
                            break;
                        case 8:
                            langPack = GameCanvas.langPack8;
                            break;
                        case 9:
                            langPack = GameCanvas.langPack9;
                            break;
                        case 10:
                            langPack = GameCanvas.langPack10;
                            break;
                        default:
                            langPack = null;
                            break;
                    }
                    // Builds the pack path, keeps it in languagePackPath for the title screen's
                    // reload, and loads the texts from it.
                    GameCanvas.loadTexts(languagePackPath = buffer.append(langPack).toString(), 7);
                    // getString can only be called after loadTexts, so the four common strings are
                    // cached here and not earlier.
                    for (int i1 = 0; i1 < 4; i1++) {
                        commonStrings[i1] = GameCanvas.getString(i1);
                    }
                    // saved profile: name length, name, avatar, gold, records, level data, flags
                    byte[] record;
                    // The record is used only when present and exactly SaveLayout.recordLength
                    // bytes long; otherwise the profile is reset to defaults. Layout: byte 0 name
                    // length, bytes 1 to 4 the name, 5 avatar, 6 to 9 gold, 10 to 14 single
                    // values, 15 onward the level bytes, then the playing and promo-visited flags.
                    if ((record = GameCanvas.readRecord("QPUC")) != null && record.length == SaveLayout.recordLength) {
                        byte nameLength;
                        // A zero length still reads an empty name but leaves hasSavedProfile
                        // false, so the menu sends the player to name entry.
                        if ((nameLength = record[0]) > 0) {
                            hasSavedProfile = true;
                        }
                        // The name starts at byte 1 and the avatar is at byte 5, so at most four
                        // name bytes fit, matching the four-character limit of name entry.
                        playerName = new String(record, 1, nameLength);
                        selectedAvatar = record[5];
                        // Gold is stored little-endian; the & 0xff masks stop sign extension of
                        // each byte. Example: bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000.
                        playerGold = record[6] & 0xff | (record[7] & 0xff) << 8 | (record[8] & 0xff) << 16
                                | (record[9] & 0xff) << 24;
                        // These are stored as single signed bytes, so values above 127 come back
                        // negative.
                        playerBestRecord = record[10];
                        playerMaxLevel = record[11];
                        playerStartLevel = record[12];
                        playerCurLevel = record[13];
                        playerLoseNum = record[14];
                        byte[] records = levelRecords;
                        // records.length is read here, so levelRecords must already be allocated
                        // before this state runs.
                        GameCanvas.copyBytes(record, 15, records, 0, records.length);
                        // Both flags are true only when stored as exactly 1.
                        playerIsPlaying = record[SaveLayout.playingOffset] == 1;
                        igpVisited = record[SaveLayout.igpVisitedOffset] == 1;
                        new StringBuffer().append("name:[").append(playerName).append("]");
                        new StringBuffer().append("selectAvatar:").append(selectedAvatar);
                        new StringBuffer().append("playerGold:").append(playerGold);
                        new StringBuffer().append("playerBestRecord:").append(playerBestRecord);
                        new StringBuffer().append("playerMaxLevel:").append(playerMaxLevel);
                        new StringBuffer().append("playerStartLevel:").append(playerStartLevel);
                        new StringBuffer().append("playerCurLevel:").append(playerCurLevel);
                        new StringBuffer().append("playerLoseNum:").append(playerLoseNum);
                        new StringBuffer().append("playerIsPlaying:").append(playerIsPlaying);
                    } else {
                        resetProfile();
                    }
                    // The move to state 2 is requested before the promo setup, yet the rest of
                    // this case still runs in the same frame, so the promo fields are ready before
                    // the splash screens.
                    changeState(2, -1, -1);
                    // in-game promotion setup from the application properties
                    InGamePromo.midlet = GameCanvas.midlet;
                    new BrowserLauncher(InGamePromo.midlet);
                    // Codes of the three promo entries, registered as entries 0 to 2 further down.
                    String[] promoCodes = {"MBRC", "11FR", "CSIM"};
                    InGamePromo.entryCount = 0;
                    InGamePromo.entryIds = new int[8];
                    InGamePromo.entryUrls = new String[8];
                    String[][] listCodes = {{"LNUR", "DCDL", "MIDP", "MMN", "WN"}, {"APAL", "BBRK", "MDPL", "PSOL", "BS"}};
                    InGamePromo.listUrls = new String[2][];
                    InGamePromo.listData = new int[2][];
                    InGamePromo.listFlags = new int[2][];
                    InGamePromo.listCounts = new int[2];
                    try {
                        // A missing property makes parseInt fail, which leaves orangeMode at its
                        // previous value.
                        InGamePromo.orangeMode = Integer.parseInt(InGamePromo.midlet.getAppProperty("URL-ORANGE")) == 1;
                    } catch (Exception ignored) {}
                    try {
                        // getAppProperty returns null for a missing property, so trim throws and
                        // hasUrlTemplate is not set; the order of these two lines matters.
                        InGamePromo.urlTemplate = InGamePromo.midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
                        InGamePromo.hasUrlTemplate = true;
                    } catch (Exception ignored) {}
                    // Starts empty so the later length check on igpVersion works when the property
                    // is absent.
                    InGamePromo.igpVersion = "";
                    try {
                        InGamePromo.igpVersion = InGamePromo.midlet.getAppProperty("IGP-VERSION").trim();
                    } catch (Exception ignored) {}
                    for (int i1 = 0; i1 < 3; i1++) {
                        InGamePromo.addPromo(i1, promoCodes[i1], 7, "IGP-PROMOS", InGamePromo.urlTemplate);
                    }
                    String operatorUrl = null;
                    try {
                        // operatorUrl is taken only when isValidUrl accepts the property value.
                        if (InGamePromo.isValidUrl(operatorUrl = InGamePromo.midlet.getAppProperty("URL-OPERATOR"), 7)) {
                            InGamePromo.operatorUrl = operatorUrl;
                        }
                        String ptText;
                        // Rebuilds the text char by char, turning a backslash followed by n or N
                        // into a newline. Example: the characters A, backslash, n, B become "A",
                        // newline, "B". The i1 < length - 1 test keeps a trailing backslash as it
                        // is.
                        if ((ptText = InGamePromo.midlet.getAppProperty("URL-PT")) != null) {
                            InGamePromo.ptText = "";
                            int length = ptText.length();
                            for (int i1 = 0; i1 < length; i1++) {
                                char charAt = ptText.charAt(i1);
                                // "\n" or "\N" in the property stands for a line break
                                if (i1 < length - 1 && charAt == '\\'
                                        && (ptText.charAt(i1 + 1) == 'n' || ptText.charAt(i1 + 1) == 'N')) {
                                    InGamePromo.ptText = new StringBuffer().append(InGamePromo.ptText).append('\n').toString();
                                    // Skips the letter after the backslash, since the pair has
                                    // already produced one newline.
                                    i1++;
                                } else {
                                    InGamePromo.ptText = new StringBuffer().append(InGamePromo.ptText).append(charAt).toString();
                                }
                            }
                            // The converted text is upper-cased, then dropped to null if
                            // isValidUrl rejects it.
                            if (!InGamePromo.isValidUrl(InGamePromo.ptText = InGamePromo.ptText.toUpperCase(), 7)) {
                                InGamePromo.ptText = null;
                            }
                        }
                    } catch (Exception ignored) {}
                    // The category entry is added only outside orangeMode and only with a valid
                    // operator URL, which gets "&ctg=XXXX" appended.
                    if (!InGamePromo.orangeMode && InGamePromo.isValidUrl(InGamePromo.operatorUrl, 7)) {
                        InGamePromo.addPromo(3, "PROMO", 7, "IGP-CATEGORIES",
                                new StringBuffer().append(InGamePromo.operatorUrl).append("&ctg=XXXX").toString());
                    }
                    if (!InGamePromo.orangeMode) {
                        // List 0 is added only outside orangeMode; list 1 is always added.
                        InGamePromo.addList(0, listCodes[0], 4, 5, 10, "IGP-WN");
                    }
                    InGamePromo.addList(1, listCodes[1], 5, 5, 15, "IGP-BS");
                    // Entry 6 is stored with the operator URL when there is no URL template, or
                    // when the category URL built from IGP-CATEGORIES passes isValidUrl, and never
                    // in orangeMode. It joins entryIds only if the operator URL itself is valid.
                    if ((!InGamePromo.hasUrlTemplate
                            || InGamePromo.isValidUrl(InGamePromo.categoryUrl(
                                    InGamePromo.midlet.getAppProperty("IGP-CATEGORIES"), "OP", InGamePromo.operatorUrl), 7))
                            && !InGamePromo.orangeMode) {
                        InGamePromo.entryUrls[6] = InGamePromo.operatorUrl;
                        if (InGamePromo.isValidUrl(InGamePromo.operatorUrl, 7)) {
                            InGamePromo.entryIds[InGamePromo.entryCount++] = 6;
                        }
                    }
                    // In orangeMode entry 7 takes the operator URL and is listed only when the raw
                    // URL-OPERATOR value passes isValidUrl with argument 2.
                    if (InGamePromo.orangeMode) {
                        try {
                            InGamePromo.entryUrls[7] = InGamePromo.operatorUrl;
                            if (InGamePromo.isValidUrl(operatorUrl, 2)) {
                                InGamePromo.entryIds[InGamePromo.entryCount++] = 7;
                            }
                        } catch (Exception ignored) {}
                    }
                    // The promo counts as enabled only when at least one entry id was registered.
                    InGamePromo.enabled = InGamePromo.entryCount > 0;
                    InGamePromo.loadStepCount = 6;
                    // key code to promo screen action
                    igpKeyMap = new int[20];
                    igpKeyMap[0] = 0;
                    igpKeyMap[1] = 21;
                    igpKeyMap[2] = 32;
                    igpKeyMap[3] = 23;
                    igpKeyMap[4] = 24;
                    igpKeyMap[5] = 25;
                    igpKeyMap[6] = 1;
                    igpKeyMap[7] = 2;
                    igpKeyMap[8] = 3;
                    igpKeyMap[9] = 4;
                    igpKeyMap[10] = 5;
                    igpKeyMap[11] = 6;
                    igpKeyMap[12] = 7;
                    igpKeyMap[13] = 8;
                    igpKeyMap[14] = 9;
                    igpKeyMap[15] = 10;
                    igpKeyMap[16] = 0;
                    igpKeyMap[17] = 11;
                    igpKeyMap[18] = 25;
                    igpKeyMap[19] = 26;
                    // Without promo entries the menu uses the list without id 30, which the
                    // cursor-to-item shift in state 8 relies on.
                    if (!InGamePromo.enabled) {
                        mainMenuTexts = mainMenuTextsNoIgp;
                    }
                    break;
                }
            // Loader screen: one resource per frame from the current list, a progress bar, then a
            // jump to stateAfterLoad.
            case 1:
                fullRepaint = true;
                // At most one resource is loaded per frame so the bar is redrawn between steps;
                // past the end of the list nothing more loads.
                if (loadIndex < loadLists[loadListIndex].length) {
                    loadStep = loadLists[loadListIndex][loadIndex];
                    loadResource(loadStep);
                    loadIndex++;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The bar shows loadIndex out of the list length, e.g. 3 of 12 steps done.
                drawLoadingBar(GameCanvas.graphics, GameCanvas.screenHeight - 15, loadIndex, loadLists[loadListIndex].length);
                // Leaving depends only on step 28 having been loaded, so a list without 28 would
                // keep the game in this state.
                if (loadStep == 28) {
                    new StringBuffer().append("LoadState.LOAD_UNLOAD_FINISH s_game_state:").append(GameCanvas.gameState)
                            .append(" curr_gameplay_substate:").append(gameplaySubState);
                    // Requests garbage collection after loading, before the new screen allocates
                    // anything.
                    System.gc();
                    GameCanvas.gameState = stateAfterLoad;
                    needRedraw = true;
                    helpFromOptions = false;
                    // Entering state 8 starts the menu music; entering 12 rebuilds the continue
                    // menu first.
                    if (GameCanvas.gameState == 8) {
                        playMusic(0);
                    }
                    if (GameCanvas.gameState == 12) {
                        initContinueMenu();
                        break;
                    }
                    // Returning to gameplay picks a follow-up by substate: a popup for substate 5
                    // outside playMode 4, a message screen for substate 24, a question layout for
                    // playMode 2.
                    if (GameCanvas.gameState == 17) {
                        if (gameplaySubState == 5 && playMode != 4) {
                            showPopup(118, true, 0);
                            break;
                        }
                        if (gameplaySubState == 24) {
                            messageText = GameCanvas.getString(117);
                            showMessageBox(1);
                            openMessageScreen();
                            break;
                        }
                        if (playMode == 2) {
                            // Runs only for substate 21, since the first test is implied by the
                            // second.
                            if (gameplaySubState != 3 && gameplaySubState == 21) {
                                answerShown = false;
                                answerState = 0;
                                selectedAnswer = -1;
                                // Rebuilds the playMode 2 question layout from sprite frame sizes.
                                // Example with screenHeight 128, topFrameHeight 20, fontHeight 10,
                                // bottomBarHeight 16: questionTextY ends as 33 + ((128 - 33 - 16)
                                // >> 1) + 8 = 80.
                                headerHeight = 36;
                                answerAreaHeight = 68;
                                questionImage = null;
                                topFrameHeight = sprites[11].frameHeight(0);
                                topFrameWidth = sprites[11].frameWidth(2);
                                iconHeight = sprites[12].frameHeight(1);
                                iconWidth = sprites[12].frameWidth(0);
                                iconFrameHeight = sprites[12].frameHeight(0);
                                markerWidth = sprites[24].frameWidth(0);
                                questionTextY = topFrameHeight + fontHeight
                                        + (GameCanvas.screenHeight - (3 + topFrameHeight + fontHeight) - bottomBarHeight >> 1) + 4;
                                questionTopY = topFrameHeight;
                                questionTextY = 3 + topFrameHeight + fontHeight
                                        + (GameCanvas.screenHeight - (3 + topFrameHeight + fontHeight) - bottomBarHeight >> 1) + 8;
                                // Reserves four answer rows of fontHeight * 5 / 4 and centres them
                                // in the answer area: with fontHeight 10, 128 - 68 + ((68 - 50) >>
                                // 1) - 8 = 61.
                                answersY = GameCanvas.screenHeight - answerAreaHeight
                                        + (answerAreaHeight - 4 * fontHeight * 5 / 4 >> 1) - 8;
                                // The inner assignment sets questionTopY to 3 + topFrameHeight +
                                // 15, and questionLineY sits one font height below it, e.g. 38 and
                                // 48 for a 20-pixel frame.
                                questionLineY = (questionTopY = 3 + topFrameHeight + 15) + fontHeight;
                                questionDirty = true;
                                answerCursor = 0;
                            }
                            break;
                        }
                        // In playMode 4, substate 5 shows popup 126 and resumes the round instead
                        // of the substate 5 popup used by other modes.
                        if (playMode == 4 && gameplaySubState == 5) {
                            showPopup(126, true, 0);
                            resumeRound();
                        }
                    }
                }
                break;
            // First splash: on its first frame loads sprite sheets 0 and 1 from "/6" and starts a
            // 4000 ms timer; later frames redraw the logo only on request.
            case 2:
                if (sprites[0] == null) {
                    loadSprite(0, "/6", 0, true);
                    loadSprite(1, "/6", 1, true);
                    needRedraw = true;
                    nextScreenTime = elapsedTime + 4000L;
                    loadStep = 0;
                } else if (needRedraw || GameCanvas.repaintAll) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    sprites[0].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 2 - sprites[0].frameWidth(0) / 2,
                            GameCanvas.screenHeight / 2 - sprites[0].frameHeight(0) / 2, 0);
                    needRedraw = false;
                }
                // The splash always loads from list 0, one step per frame, while the logo is
                // shown.
                loadListIndex = 0;
                if (loadIndex < loadLists[loadListIndex].length) {
                    loadStep = loadLists[loadListIndex][loadIndex];
                    loadResource(loadStep);
                    loadIndex++;
                }
                // Both must hold: step 28 loaded and 4000 ms passed, so a slow load keeps the logo
                // up longer.
                if (loadStep == 28 && elapsedTime > nextScreenTime) {
                    changeState(3, -1, -1);
                    nextScreenTime = elapsedTime + 4000L;
                }
                // Progress is loadIndex out of the length of list 0.
                drawLoadingBar(GameCanvas.graphics, rootX_load_bar, loadIndex, loadLists[loadListIndex].length);
                break;
            case 3:
                if (needRedraw || GameCanvas.repaintAll) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The second and third splash screens draw frames 2 and 1 centred and each
                    // stays 4000 ms of elapsedTime.
                    sprites[0].paintFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                    needRedraw = false;
                }
                if (elapsedTime > nextScreenTime) {
                    changeState(4, -1, -1);
                    nextScreenTime = elapsedTime + 4000L;
                }
                break;
            case 4:
                if (needRedraw || GameCanvas.repaintAll) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    sprites[0].paintFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                    needRedraw = false;
                }
                if (elapsedTime > nextScreenTime) {
                    changeState(5, -1, -1);
                    nextScreenTime = elapsedTime + 4000L;
                }
                break;
            case 5:
                if (needRedraw || GameCanvas.repaintAll) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Wraps string 26 to the screen width and draws it centred.
                    short[] lines = mainFont.wrapText(GameCanvas.getString(26), GameCanvas.screenWidth);
                    mainFont.drawWrappedText(GameCanvas.graphics, GameCanvas.getString(26), lines,
                            GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 10, 3);
                    needRedraw = false;
                }
                // Unlike the earlier splashes no new deadline is set here, and dropping sprites[0]
                // frees the splash sheet; states 2 to 4 draw from it, so they must not run again
                // after this.
                if (elapsedTime > nextScreenTime) {
                    sprites[0] = null;
                    changeState(6, -1, -1);
                }
                break;
            case 6:
                if (needRedraw || GameCanvas.repaintAll) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // A full repaint forces sound off.
                    if (GameCanvas.repaintAll) {
                        soundOn = false;
                    }
                    int yesState;
                    int noState;
                    // The highlighted answer follows soundOn: string 18 is highlighted while sound
                    // is on, string 19 while it is off, and the cursor is drawn next to the
                    // highlighted one.
                    if (soundOn) {
                        yesState = 0;
                        noState = 3;
                    } else {
                        yesState = 1;
                        noState = 2;
                    }
                    textFont.setPalette(0);
                    drawFontText(0, textFont, GameCanvas.getString(12), GameCanvas.screenWidth >> 1, lineSpacing_help_title, 3);
                    mainFont.setPalette(yesState == 0 ? 2 : 1);
                    mainFont.drawText(GameCanvas.graphics, GameCanvas.getString(18), GameCanvas.screenWidth >> 1, rootY_new_game, 17);
                    mainFont.setPalette(noState == 3 ? 1 : 2);
                    mainFont.drawText(GameCanvas.graphics, GameCanvas.getString(19), GameCanvas.screenWidth >> 1, lineSpacing_title_2, 17);
                    if (yesState == 0) {
                        drawCursor(GameCanvas.graphics, GameCanvas.screenWidth / 2 - 30 + 18, (GameCanvas.screenWidth >> 1) - 6 + 7);
                    } else {
                        drawCursor(GameCanvas.graphics, GameCanvas.screenWidth / 2 - 30 + 18, (GameCanvas.screenWidth >> 1) + 20 + 12);
                    }
                    needRedraw = true;
                    needRedraw = false;
                }
                setSoftKeys(1, -1);
                drawSoftKeys();
                // Keys 18 and 5 accept the current choice, go to the title and start the music;
                // keys 1 and 2 toggle soundOn and redraw; other keys are ignored.
                if ((key = GameCanvas.getKeyPressed()) != 18 && key != 5) {
                    if (key != 1 && key != 2) {
                        break;
                    }
                    soundOn = !soundOn;
                    needRedraw = true;
                    break;
                }
                changeState(7, -1, -1);
                playMusic(0);
                break;
            case 7:
                // Marks the title as where the menu came from, so the menu does not restart music
                // on arrival.
                previousState = 7;
                setSoftKeys(-1, -1);
                drawSoftKeys();
                if (GameCanvas.repaintAll) {
                    playMusic(0);
                }
                // Unless a full redraw is due, drawing is clipped to the prompt strip at
                // screenHeight - BAR_HEIGHT, one font line high, so only that strip is refreshed
                // each frame.
                if (!needRedraw && !GameCanvas.repaintAll) {
                    GameCanvas.setClip(0, GameCanvas.screenHeight - BAR_HEIGHT, GameCanvas.screenWidth, mainFont.lineHeight(0));
                } else {
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    needRedraw = false;
                }
                sprites[4].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                sprites[1].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                // The prompt shows when frameCount mod 10 is 6 to 9, so it is visible on 4 of
                // every 10 frames.
                if (GameCanvas.frameCount % 10 > 5) {
                    drawFontText(0, mainFont, GameCanvas.getString(22), GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight - BAR_HEIGHT, 17);
                }
                // Uses the key read at the top of the frame; key 5 reloads a text range from the
                // language pack and goes to state 27.
                if (key == 5) {
                    GameCanvas.loadTextRange(languagePackPath, 0, 1);
                    new StringBuffer().append(GameCanvas.getString(20)).append("...");
                    changeState(27, -1, -1);
                }
                break;
            case 8:
                {
                    if (GameCanvas.repaintAll) {
                        playMusic(0);
                    }
                    if (needRedraw) {
                        // Music restarts on a menu redraw unless the menu was entered from state
                        // 23, 24, 25 or 7.
                        if (previousState != 23 && previousState != 24 && previousState != 25 && previousState != 7) {
                            playMusic(0);
                        }
                        // all promos removed: drop the more-games entry from the main menu
                        if ("MBRC=DEL;11FR=DEL;CSIM=DEL;".equals(((MIDlet) GloftQPUC.instance).getAppProperty("IGP-PROMOS"))
                                || "MBRC=del;11FR=del;CSIM=del;"
                                .equals(((MIDlet) GloftQPUC.instance).getAppProperty("IGP-PROMOS"))) {
                            // Runs inside out: menuIdxMoreGames takes menuIdxSound's value, then
                            // help, about and exit follow it by one each, giving 2, 3, 4 and 5
                            // with the startup values.
                            menuIdxExit = (menuIdxAbout = (menuIdxHelp = (menuIdxMoreGames = menuIdxSound) + 1) + 1) + 1;
                            igpDisabled = true;
                            // Rewrites the first five entries without id 30; the sixth slot is
                            // left as it was, and the igpDisabled branches below stop the cursor
                            // before it.
                            mainMenuTexts[0] = 28;
                            mainMenuTexts[1] = 31;
                            mainMenuTexts[2] = 32;
                            mainMenuTexts[4] = 37;
                            mainMenuTexts[3] = 34;
                        }
                    }
                    fullRepaint = true;
                    drawMainMenu();
                    if ((key = GameCanvas.getKeyPressed()) >= 0) {
                        if (key == 18 || key == 5) {
                            // When the promo is not enabled the list lacks the more-games entry,
                            // so positions from menuIdxMoreGames on are shifted up by one to match
                            // the index constants. Example: cursor 1 becomes item 2, menuIdxSound.
                            int item = mainMenuCursor;
                            if (!igpDisabled && !InGamePromo.enabled && mainMenuCursor >= menuIdxMoreGames) {
                                item++;
                            }
                            // Item 0 starts a new round at once in play mode 1; item -1 goes to
                            // the continue menu when a profile exists, otherwise to name entry
                            // with a fresh profile.
                            if (item == 0) {
                                stopMusic();
                                isNewGame = true;
                                changeState(17, 0, 2);
                                playMode = 1;
                                resetGame();
                                initGameplay();
                            } else if (item == -1) {
                                stopMusic();
                                isNewGame = false;
                                if (hasSavedProfile) {
                                    changeState(11, -1, -1);
                                    initContinueMenu();
                                } else {
                                    changeState(9, -1, -1);
                                    initNameEntry();
                                    resetProfile();
                                }
                                needRedraw = true;
                            } else if (item == menuIdxSound) {
                                // The assignment toggles soundOn and the test uses the new value,
                                // so the music starts or stops to match.
                                if (soundOn = !soundOn) {
                                    playMusic(0);
                                } else {
                                    stopMusic();
                                }
                                mainMenuDirty = true;
                            } else if (item == menuIdxMoreGames) {
                                changeState(20, -1, -1);
                            } else if (item == menuIdxHelp) {
                                changeState(23, -1, -1);
                                // Help and about start from their first page.
                                resetTextPage();
                            } else if (item == menuIdxAbout) {
                                changeState(24, -1, -1);
                                resetTextPage();
                            } else if (item == menuIdxExit) {
                                changeState(25, -1, -1);
                            }
                        }
                        // Key 1 moves up, stopping at -1. The window scrolls back while
                        // mainMenuScrollTop is positive and the cursor is below length - visible +
                        // 2, one entry less when igpDisabled.
                        if (key == 1) {
                            if (!igpDisabled) {
                                if (mainMenuCursor < mainMenuTexts.length - mainMenuVisibleCount + 2 && mainMenuScrollTop > 0) {
                                    mainMenuScrollTop--;
                                }
                            } else if (mainMenuCursor < mainMenuTexts.length - 1 - mainMenuVisibleCount + 2
                                    && mainMenuScrollTop > 0) {
                                mainMenuScrollTop--;
                            }
                            if (mainMenuCursor > -1) {
                                mainMenuCursor--;
                            } else {
                                mainMenuCursor = -1;
                            }
                            if (mainMenuCursor > -1) {
                                mainMenuCanScrollUp = true;
                            } else {
                                mainMenuCanScrollDown = true;
                                mainMenuCanScrollUp = false;
                            }
                            if (!igpDisabled) {
                                if (mainMenuCursor < mainMenuTexts.length - 1) {
                                    mainMenuCanScrollDown = true;
                                }
                            } else if (mainMenuCursor < mainMenuTexts.length - 1 - 1) {
                                mainMenuCanScrollDown = true;
                            }
                        } else if (key == 2) {
                            if (!igpDisabled) {
                                if (mainMenuCursor == mainMenuTexts.length - 1) {
                                    mainMenuCursor = mainMenuTexts.length - 1;
                                } else {
                                    mainMenuCursor++;
                                }
                            } else if (mainMenuCursor == mainMenuTexts.length - 1 - 1) {
                                mainMenuCursor = mainMenuTexts.length - 1 - 1;
                            } else {
                                mainMenuCursor++;
                            }
                            if (!igpDisabled) {
                                if (mainMenuCursor > -1 && mainMenuCursor < mainMenuVisibleCount - 1) {
                                    mainMenuScrollTop = 0;
                                } else if (mainMenuScrollTop + mainMenuVisibleCount != mainMenuTexts.length) {
                                    mainMenuScrollTop++;
                                }
                                if (mainMenuCursor == mainMenuTexts.length - 1) {
                                    mainMenuCanScrollDown = false;
                                }
                            } else {
                                if (mainMenuCursor > -1 && mainMenuCursor < mainMenuVisibleCount - 1) {
                                    mainMenuScrollTop = 0;
                                } else if (mainMenuScrollTop + mainMenuVisibleCount != mainMenuTexts.length - 1) {
                                    mainMenuScrollTop++;
                                }
                                if (mainMenuCursor == mainMenuTexts.length - 1 - 1) {
                                    mainMenuCanScrollDown = false;
                                }
                            }
                            if (mainMenuCursor > -1) {
                                mainMenuCanScrollUp = true;
                            }
                        }
                        // Any key marks the menu for redraw and drops other queued key presses.
                        mainMenuDirty = true;
                        GameCanvas.clearKeys();
                    }
                    break;
                }
            case 9:
                {
                    Graphics g = GameCanvas.graphics;
                    // measureText sets SpriteSheet.lastTextWidth, so it must run before the cursor
                    // offset is read from it.
                    mainFont.measureText(typedName);
                    int cursorOffset = SpriteSheet.lastTextWidth - 1;
                    int nameX = (GameCanvas.screenWidth >> 1) - nameBoxHalfWidth;
                    int nameY = (GameCanvas.screenHeight >> 1) + (nameBoxHeight >> 1);
                    if (needRedraw || GameCanvas.repaintAll) {
                        sprites[4].paintFrame(g, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                        sprites[10].paintFrame(g, 0, GameCanvas.screenWidth >> 1, 50, 0);
                        drawFontText(0, mainFont, GameCanvas.getString(39), GameCanvas.screenWidth >> 1, 60, 3);
                        sprites[10].paintFrame(g, 9, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) + nameBoxHeight - 1 - 10, 0);
                        drawFontText(0, mainFont, GameCanvas.getString(38), (GameCanvas.screenWidth >> 3) + 2, nameY - 10, 20);
                        short[] lines = mainFont.wrapText(GameCanvas.getString(42), (GameCanvas.screenWidth << 1) / 3);
                        mainFont.drawWrappedText(g, GameCanvas.getString(42), lines, GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) + 48 - 10, 0, 10, 3);
                        // The accept soft key is shown only once the name has at least 3
                        // characters, matching the check on key 18 below.
                        if (playerName.length() >= 3) {
                            setSoftKeys(1, 2);
                        } else {
                            setSoftKeys(-1, 2);
                        }
                        drawSoftKeys();
                        needRedraw = false;
                    }
                    // Saves the clip, repaints the name box background inside a fixed 110 by 20
                    // area, then restores the saved clip 10 pixels higher before drawing the name.
                    storeClip();
                    GameCanvas.setClip(40, 70, 110, 20);
                    sprites[10].paintFrame(g, 9, GameCanvas.screenWidth >> 1,
                            (GameCanvas.screenHeight >> 1) + nameBoxHeight - 1 - 10, 0);
                    GameCanvas.setClip(clipX, clipY - 10, clipWidth, clipHeight);
                    drawFontText(0, mainFont, playerName, nameX, nameY - 10, 20);
                    // blinking underline cursor
                    if (playerName.length() < 4 && GameCanvas.frameCount % 4 <= 1) {
                        g.drawLine(nameX + cursorOffset, nameY - 10 + mainFont.getHeight(),
                                nameX + cursorOffset + 5, nameY - 10 + mainFont.getHeight());
                        g.drawLine(nameX + cursorOffset, nameY - 10 + mainFont.getHeight() + 1,
                                nameX + cursorOffset + 5, nameY - 10 + mainFont.getHeight() + 1);
                    }
                    // a pending character is committed after one second without key presses
                    if (pendingChar != '\0' && elapsedTime - lastKeyTime > 1000L && typedName.length() < 4) {
                        typedName = playerName = new StringBuffer().append(typedName).append(pendingChar).toString();
                        lastKeyCode = -1;
                        pendingChar = '\0';
                        charCycleIndex = 0;
                    }
                    // Key 3 deletes the last character, but only when no character is pending.
                    if ((key = GameCanvas.getKeyPressed()) == 3) {
                        if (playerName.length() > 0 && pendingChar == '\0') {
                            typedName = playerName = playerName.substring(0, playerName.length() - 1);
                            lastKeyCode = -1;
                            pendingChar = '\0';
                            charCycleIndex = 0;
                            needRedraw = true;
                        }
                        break;
                    }
                    // Key 18 accepts a name of 3 or more characters, saves the profile and moves
                    // to avatar choice; shorter names are ignored.
                    if (key == 18) {
                        if (playerName.length() >= 3) {
                            changeState(15, -1, -1);
                            saveProfile();
                            GameCanvas.flushKeys();
                        }
                        break;
                    }
                    if (key == 19) {
                        changeState(8, -1, -1);
                        GameCanvas.flushKeys();
                        break;
                    }
                    key = GameCanvas.getKeyPressed();
                    // Pressing a different digit key commits the pending character before the new
                    // key starts its own cycle.
                    if (lastKeyCode != key && pendingChar != '\0' && key >= 6 && key <= 15) {
                        typedName = playerName = new StringBuffer().append(typedName).append(pendingChar).toString();
                        charCycleIndex = 0;
                    }
                    // Names are capped at 4 committed characters; further digit presses are
                    // dropped.
                    if (typedName.length() >= 4) {
                        lastKeyCode = -1;
                        pendingChar = '\0';
                        break;
                    }
                    // keypad text entry: repeated presses cycle through the key's characters
                    if (key >= 6 && key <= 15) {
                        lastKeyCode = key;
                        lastKeyTime = elapsedTime;
                        int length = keypadChars[key - 6].length;
                        try {
                            pendingChar = keypadChars[key - 6][charCycleIndex];
                        } catch (Exception e1) {
                            pendingChar = keypadChars[key - 6][0];
                        }
                        playerName = new StringBuffer().append(typedName).append(pendingChar).toString();
                        if (++charCycleIndex > length) {
                            charCycleIndex = 0;
                        }
                        needRedraw = true;
                    }
                    break;
                }
            case 11:
                // Continue menu: entry 0 resets the game, saves and goes to level select; entry 1
                // shows statistics (state 12); entry 2 shows info page 3 (state 14).
                drawContinueMenu(GameCanvas.graphics);
                if ((key = GameCanvas.getKeyPressed()) == 18 || key == 5) {
                    switch (continueMenuIndex) {
                        case 0:
                            resetGame();
                            changeState(16, -1, -1);
                            saveProfile();
                            break;
                        case 1:
                            changeState(12, -1, -1);
                            break;
                        case 2:
                            GameCanvas.clearKeys();
                            changeState(14, -1, -1);
                            break;
                        default:
                            break;
                    }
                    needRedraw = true;
                }
                // Key 19 returns to the main menu.
                if (key == 19) {
                    changeState(8, -1, -1);
                }
                // Key 1 moves up and stops at 0; the scroll arrows are both on only for a middle
                // entry.
                if (key == 1) {
                    if (continueMenuIndex > 0) {
                        continueMenuIndex--;
                    } else {
                        continueMenuIndex = 0;
                    }
                    if (continueMenuIndex > 0 && continueMenuIndex < continueMenuTexts.length - 1) {
                        continueCanScrollUp = true;
                        continueCanScrollDown = true;
                    } else {
                        continueCanScrollUp = false;
                    }
                    needRedraw = true;
                    break;
                }
                // Key 2 moves down and stops at the last entry, turning the down arrow off there.
                if (key == 2) {
                    if (continueMenuIndex == continueMenuTexts.length - 1) {
                        continueCanScrollDown = false;
                        continueMenuIndex = continueMenuTexts.length - 1;
                    } else {
                        continueCanScrollUp = true;
                        continueMenuIndex++;
                    }
                    if (continueMenuIndex > 0 && continueMenuIndex < continueMenuTexts.length - 1) {
                        continueCanScrollUp = true;
                        continueCanScrollDown = true;
                    } else if (continueMenuIndex == continueMenuTexts.length - 1) {
                        continueCanScrollDown = false;
                    }
                    needRedraw = true;
                }
                break;
            case 12:
                // These screens share drawInfoPage and handleInfoPageKeys with different page
                // numbers; statistics uses drawStatistics instead.
                drawStatistics(GameCanvas.graphics);
                handleInfoPageKeys(4);
                break;
            case 14:
                drawInfoPage(GameCanvas.graphics, 3);
                handleInfoPageKeys(3);
                break;
            case 15:
                // Avatar choice: four avatars drawn at x = w/8 + i*w/4 (16, 48, 80 and 112 on a
                // 128-wide screen), a 31 by 31 frame around the chosen one and its large picture
                // below.
                if (needRedraw) {
                    sprites[4].paintFrame(GameCanvas.graphics, 6, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0);
                    for (int i1 = 0; i1 < 4; i1++) {
                        sprites[2].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 8 + i1 * GameCanvas.screenWidth / 4,
                                GameCanvas.screenHeight / 4 + 6, 0);
                        sprites[16 + i1].paintFrame(GameCanvas.graphics, 4, GameCanvas.screenWidth / 8 + i1 * GameCanvas.screenWidth / 4,
                                GameCanvas.screenHeight / 4 + 4, 3);
                    }
                    GameCanvas.graphics.setColor(65280);
                    GameCanvas.graphics.drawRect(GameCanvas.screenWidth / 8 + selectedAvatar * GameCanvas.screenWidth / 4 - 16,
                            GameCanvas.screenHeight / 4 - 12, 31, 31);
                    sprites[16 + selectedAvatar].paintFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 0);
                    drawFontText(0, mainFont, GameCanvas.getString(40), GameCanvas.screenWidth >> 1, 10, 3);
                    sprites[2].paintFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 10, 0);
                    drawFontText(0, mainFont, playerName, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 10, 3);
                    setSoftKeys(0, 2);
                    drawSoftKeys();
                    needRedraw = false;
                }
                // Any key above 0 redraws the screen.
                if ((key = GameCanvas.getKeyPressed()) > 0) {
                    needRedraw = true;
                }
                switch (key) {
                    // Keys 3 and 4 move the choice left and right, wrapping between 0 and 3.
                    case 3:
                        if (selectedAvatar > 0) {
                            selectedAvatar--;
                            break;
                        }
                        selectedAvatar = 3;
                        break;
                    case 4:
                        if (selectedAvatar < 3) {
                            selectedAvatar++;
                            break;
                        }
                        selectedAvatar = 0;
                        break;
                    // Keys 5 and 18 go to level select and save the profile before resetting the
                    // game.
                    case 5:
                    case 18:
                        changeState(16, -1, -1);
                        saveProfile();
                        resetGame();
                        break;
                    // Key 19 goes back to the continue menu when a profile exists, otherwise back
                    // to name entry with a fresh profile.
                    case 19:
                        if (hasSavedProfile) {
                            changeState(11, -1, -1);
                            initContinueMenu();
                            break;
                        }
                        changeState(9, -1, -1);
                        initNameEntry();
                        resetProfile();
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                {
                    drawLevelSelect();
                    // The level under the cursor is levelCursor itself when all levels are listed,
                    // otherwise levelCursor + 4.
                    int level = allLevelsListed ? levelCursor : levelCursor + 4;
                    key = GameCanvas.getKeyPressed();
                    // in cheat mode the last code digit sets the highest unlocked level
                    if (cheatMode && key == 16) {
                        switch (cheatCode % 10) {
                            case 1:
                                playerMaxLevel = 0;
                                break;
                            case 3:
                                playerMaxLevel = 3;
                                break;
                            case 7:
                                playerMaxLevel = 4;
                                break;
                            case 9:
                                playerMaxLevel = 3;
                                break;
                            default:
                                break;
                        }
                        cheatCode = 0;
                        if (level > playerMaxLevel) {
                            saveProfile();
                        }
                        needRedraw = true;
                        break;
                    }
                    // Starting needs key 18 or 5 and a cursor not above playerMaxLevel; otherwise
                    // the keys handle back and movement.
                    if (key != 18 && key != 5 || levelCursor > playerMaxLevel) {
                        if (key == 19) {
                            // Back goes to the continue menu when a profile exists, else to avatar
                            // choice.
                            if (hasSavedProfile) {
                                changeState(11, -1, -1);
                                initContinueMenu();
                                break;
                            }
                            changeState(15, -1, -1);
                            break;
                        }
                        if (key == 1) {
                            if (levelCursor > 0) {
                                levelCursor--;
                                needRedraw = true;
                            }
                            break;
                        }
                        // Down is bounded by 3 when all levels are listed and by -1 otherwise, so
                        // the cursor cannot move down in the second case.
                        if (key == 2 && levelCursor < (allLevelsListed ? 4 : 0) - 1) {
                            levelCursor++;
                            needRedraw = true;
                        }
                        break;
                    }
                    // Start and current level both take the chosen level; the game is marked as in
                    // progress and saved before play begins.
                    playerStartLevel = playerCurLevel = allLevelsListed ? levelCursor : levelCursor + 4;
                    playerIsPlaying = true;
                    playMode = 1;
                    initGameplay();
                    changeState(17, 0, 2);
                    saveProgress();
                    fullRepaint = true;
                    break;
                }
            case 17:
                // States 17 and 18 both update the round and then paint it.
                updateGameplay();
                paintGameplay();
                break;
            case 18:
                updateGameplay();
                paintGameplay();
                break;
            case 20:
                {
                    // Marks the promo as visited and saves that flag, then resets the promo
                    // browser to page 0 of the first entry. InGamePromo.loadStep starts at -1 so
                    // loading begins with resource 0.
                    stopMusic();
                    igpVisited = true;
                    saveProgress();
                    changeState(8, -1, -1);
                    String loadingText = GameCanvas.getString(20);
                    InGamePromo.frameCounter = 0;
                    InGamePromo.loadingText = loadingText;
                    InGamePromo.loadStep = -1;
                    InGamePromo.state = 0;
                    InGamePromo.currentPage = 0;
                    InGamePromo.currentEntry = InGamePromo.entryIds[0];
                    InGamePromo.listScroll = 0;
                    InGamePromo.listCursor = 0;
                    InGamePromo.animTick = 0;
                    InGamePromo.iconCache = new int[10];
                    changeState(32, -1, -1);
                    break;
                }
            case 23:
                {
                    previousState = GameCanvas.gameState;
                    Graphics g = GameCanvas.graphics;
                    if (needRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // Help: title string 32 with small arrows drawn line by line on each side,
                        // then page string 79 + pageIndex wrapped to TextLayout.textWidth.
                        drawFontText(0, mainFont, GameCanvas.getString(32), 64, TextLayout.titleY, 3);
                        // page arrows left and right of the title
                        g.setColor(16777215);
                        int leftY = TextLayout.titleY - 2;
                        g.drawLine(49, leftY, 49, leftY + 4);
                        g.drawLine(48, leftY + 1, 48, leftY + 3);
                        g.drawLine(47, leftY + 2, 47, leftY + 2);
                        int rightY = TextLayout.titleY - 2;
                        g.drawLine(79, rightY, 79, rightY + 4);
                        g.drawLine(80, rightY + 1, 80, rightY + 3);
                        g.drawLine(81, rightY + 2, 81, rightY + 2);
                        String pageText = GameCanvas.getString(79 + pageIndex);
                        textFont.measureText(pageText);
                        textFont.lineSpacing = textLineSpacing;
                        wrappedLines = textFont.wrapText(pageText, TextLayout.textWidth);
                        textFont.setPalette(0);
                        textFont.drawWrappedText(g, pageText, wrappedLines, 64, 64, 0, 20, 3);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needRedraw = false;
                    }
                    // Key 3 goes back a page with wrap: from 0, (-1 + 3) % 3 = 2.
                    if (key == 3) {
                        pageIndex = (--pageIndex + 3) % 3;
                        needRedraw = true;
                        break;
                    }
                    if (key == 4) {
                        // Key 4 goes forward with wrap: from 2, 3 % 3 = 0.
                        pageIndex = ++pageIndex % 3;
                        needRedraw = true;
                        break;
                    }
                    if (key == 19) {
                        // Back goes to the main menu, or to the options menu when help was opened
                        // from there.
                        if (!helpFromOptions) {
                            changeState(8, -1, -1);
                            break;
                        }
                        changeState(28, -1, -1);
                        initOptionsMenu();
                        GameCanvas.clearKeys();
                    }
                    break;
                }
            case 24:
                {
                    previousState = GameCanvas.gameState;
                    Graphics g = GameCanvas.graphics;
                    if (needRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawFontText(0, mainFont, GameCanvas.getString(34), 64, TextLayout.titleY, 3);
                        String pageText;
                        // '#' in the page text is replaced by the application version
                        if ((pageText = GameCanvas.getString(82 + pageIndex)).indexOf(35) != -1) {
                            int indexOf = pageText.indexOf("#");
                            if ((textBuffer = new StringBuffer()).length() > 0) {
                                textBuffer.delete(0, textBuffer.length());
                            }
                            textBuffer.append(pageText);
                            textBuffer.delete(indexOf, indexOf + 1);
                            textBuffer.insert(indexOf, ((MIDlet) GloftQPUC.instance).getAppProperty("MIDlet-Version"));
                            pageText = textBuffer.toString();
                            textBuffer = null;
                        }
                        textFont.measureText(pageText);
                        textFont.lineSpacing = textLineSpacing;
                        wrappedLines = textFont.wrapText(pageText, TextLayout.textWidth);
                        textFont.setPalette(0);
                        g.setColor(16777215);
                        int leftY = TextLayout.titleY - 2;
                        g.drawLine(44, leftY, 44, leftY + 4);
                        g.drawLine(43, leftY + 1, 43, leftY + 3);
                        g.drawLine(42, leftY + 2, 42, leftY + 2);
                        int rightY = TextLayout.titleY - 2;
                        g.drawLine(84, rightY, 84, rightY + 4);
                        g.drawLine(85, rightY + 1, 85, rightY + 3);
                        g.drawLine(86, rightY + 2, 86, rightY + 2);
                        textFont.drawWrappedText(g, pageText, wrappedLines, 64, 64, 0, 20, 3);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needRedraw = false;
                    }
                    if (key == 3) {
                        // About has 13 pages with the same wrapping as help: from 0, (-1 + 13) %
                        // 13 = 12.
                        pageIndex = (--pageIndex + 13) % 13;
                        needRedraw = true;
                        break;
                    }
                    if (key == 4) {
                        pageIndex = ++pageIndex % 13;
                        needRedraw = true;
                        break;
                    }
                    if (key == 19) {
                        changeState(8, -1, -1);
                    }
                    break;
                }
            case 25:
                previousState = GameCanvas.gameState;
                // Exit screen: stops the music and shows info page 2; leaving it is handled by
                // handleInfoPageKeys.
                stopMusic();
                drawInfoPage(GameCanvas.graphics, 2);
                handleInfoPageKeys(2);
                optionsCanScrollDown = true;
                break;
            case 27:
                if (GameCanvas.repaintAll) {
                    playMusic(0);
                }
                // Loads the menu resources within one frame and goes straight to the main menu.
                loadMenuResources();
                changeState(8, -1, -1);
                break;
            case 28:
                drawOptionsMenu(GameCanvas.graphics);
                // Options menu: any key redraws.
                if ((key = GameCanvas.getKeyPressed()) > -1) {
                    needRedraw = true;
                }
                if (key != 18 && key != 5) {
                    // Key 19 moves the cursor to entry 0 and selects it, so back acts like
                    // choosing the first entry.
                    if (key == 19) {
                        optionsCursor = 0;
                        selectOption();
                    } else if (key == 1) {
                        if (optionsCursor < optionsMenuTexts.length - optionsVisibleCount + 2 && optionsScrollTop > 0) {
                            optionsScrollTop--;
                        }
                        if (optionsCursor > 0) {
                            optionsCursor--;
                        } else {
                            optionsCursor = 0;
                        }
                        if (optionsCursor > 0) {
                            optionsCanScrollUp = true;
                        } else {
                            optionsCanScrollUp = false;
                            optionsCanScrollDown = true;
                        }
                        if (optionsCursor < optionsMenuTexts.length - 1) {
                            optionsCanScrollDown = true;
                        }
                    } else if (key == 2) {
                        if (optionsCursor == optionsMenuTexts.length - 1) {
                            optionsCursor = optionsMenuTexts.length - 1;
                        } else {
                            optionsCursor++;
                        }
                        if (optionsCursor > 0 && optionsCursor < optionsVisibleCount - 1) {
                            optionsScrollTop = 0;
                        } else if (optionsScrollTop + optionsVisibleCount != optionsMenuTexts.length) {
                            optionsScrollTop++;
                        }
                        if (optionsCursor == optionsMenuTexts.length - 1) {
                            optionsCanScrollDown = false;
                            optionsCanScrollUp = true;
                        } else {
                            mainMenuCanScrollDown = true;
                        }
                        if (optionsCursor > 0) {
                            optionsCanScrollUp = true;
                        }
                    }
                } else {
                    selectOption();
                }
                // Soft keys are hidden while the first entry is selected.
                if (optionsCursor == 0) {
                    setSoftKeys(-1, -1);
                }
                break;
            case 30:
                drawInfoPage(GameCanvas.graphics, 0);
                handleInfoPageKeys(0);
                break;
            case 31:
                drawInfoPage(GameCanvas.graphics, 1);
                handleInfoPageKeys(1);
                break;
            case 32:
                {
                    int promoKey = 0;
                    // Every held key is read and released; a later key code overwrites an earlier
                    // one, so the highest held code sets the action.
                    for (int k = 0; k != igpKeyMap.length; k++) {
                        if (GameCanvas.isKeyDown(k)) {
                            promoKey = igpKeyMap[k];
                            GameCanvas.releaseKey(k);
                        }
                    }
                    // Key 18 is forced to the select action (25) and also clears key 5; key 19
                    // becomes exit (26).
                    if (GameCanvas.isKeyDown(18)) {
                        promoKey = 25;
                        GameCanvas.releaseKey(5);
                        GameCanvas.releaseKey(18);
                    } else if (GameCanvas.isKeyDown(19)) {
                        promoKey = 26;
                        GameCanvas.releaseKey(19);
                    }
                    InGamePromo.paint(GameCanvas.graphics);
                    boolean finished;
                    // The labelled block sets finished: true when the promo is disabled or its
                    // exit state completes, false after any other step.
                    promoUpdate: {
                        if (!InGamePromo.enabled) {
                            finished = true;
                        } else {
                            promoState: switch (InGamePromo.state) {
                                case 0:
                                    // Loads one resource per frame. loadStep is compared before it
                                    // is raised: from -1 it loads 0 to 4 in turn, step 5 loads 5 +
                                    // currentEntry, step 6 loads resource 13, and when the old
                                    // value reaches loadStepCount (6) the browser moves to state
                                    // 1.
                                    if (InGamePromo.loadStep++ >= InGamePromo.loadStepCount) {
                                        InGamePromo.setState(1);
                                        break;
                                    }
                                    if (InGamePromo.loadStep == 5) {
                                        InGamePromo.loadResource(5 + InGamePromo.currentEntry);
                                        break;
                                    }
                                    if (InGamePromo.loadStep == 6) {
                                        InGamePromo.loadResource(13);
                                        break;
                                    }
                                    InGamePromo.loadResource(InGamePromo.loadStep);
                                    break;
                                case 1:
                                    switch (promoKey) {
                                        case 3:
                                        case 21:
                                            // Up moves the list cursor and scrolls back when the
                                            // cursor goes above the first visible row.
                                            if (InGamePromo.isListPage && InGamePromo.listCursor > 0
                                                    && --InGamePromo.listCursor - InGamePromo.listScroll < 0) {
                                                InGamePromo.listScroll--;
                                            }
                                            break promoState;
                                        case 5:
                                        case 23:
                                            if (InGamePromo.entryCount > 1) {
                                                // Post-decrement tests the old page, so page 0 wraps
                                                // to entryCount - 1.
                                                if (InGamePromo.currentPage-- == 0) {
                                                    InGamePromo.currentPage = InGamePromo.entryCount - 1;
                                                }
                                                InGamePromo.movingLeft = true;
                                                // This break leaves only the inner switch, so left
                                                // then runs the shared page change below.
                                                break;
                                            }
                                            break promoState;
                                        case 6:
                                        case 25:
                                            {
                                                // Select opens the current entry's URL, or on a list
                                                // page the URL under the list cursor; null or empty
                                                // URLs do nothing.
                                                String url = InGamePromo.entryUrls[InGamePromo.currentEntry];
                                                if (InGamePromo.isListPage) {
                                                    url = InGamePromo.listUrls[InGamePromo.listIndex][InGamePromo.listCursor];
                                                }
                                                if (url != null && url.length() > 0) {
                                                    // "&ver=" plus igpVersion is appended only outside
                                                    // orangeMode, with a version set, and a URL template
                                                    // that lacks "&ver=" and contains the host named in
                                                    // the condition.
                                                    if (!InGamePromo.orangeMode && InGamePromo.igpVersion.length() > 0
                                                            && InGamePromo.urlTemplate != null
                                                            && InGamePromo.urlTemplate.toLowerCase().indexOf("&ver=") == -1
                                                            && InGamePromo.urlTemplate.toLowerCase().indexOf("promo.host.example")
                                                            >= 0) {
                                                        url = new StringBuffer().append(url).append("&ver=")
                                                                .append(InGamePromo.igpVersion).toString();
                                                    }
                                                    // Stores the URL and raises the pending flag instead
                                                    // of opening the page in this call.
                                                    BrowserLauncher.url = url;
                                                    BrowserLauncher.pending = true;
                                                }
                                                break promoState;
                                            }
                                        case 7:
                                        case 24:
                                            // Right does no work of its own; the shared block
                                            // below advances the page because movingLeft is not
                                            // set.
                                            break;
                                        case 9:
                                        case 32:
                                            // Down moves the list cursor and scrolls once the
                                            // cursor passes the last visible row.
                                            if (InGamePromo.isListPage && InGamePromo.listCursor < InGamePromo.listSize - 1
                                                    && ++InGamePromo.listCursor - InGamePromo.listScroll >= InGamePromo.visibleRows) {
                                                InGamePromo.listScroll++;
                                            }
                                            break promoState;
                                        case 26:
                                            InGamePromo.state = 3;
                                            break promoState;
                                        default:
                                            break promoState;
                                    }
                                    // page change, shared by left and right
                                    if (InGamePromo.entryCount > 1) {
                                        if (!InGamePromo.movingLeft) {
                                            if (InGamePromo.currentPage++ == InGamePromo.entryCount - 1) {
                                                InGamePromo.currentPage = 0;
                                            }
                                            InGamePromo.movingRight = true;
                                        }
                                        InGamePromo.listScroll = 0;
                                        InGamePromo.listCursor = 0;
                                        InGamePromo.setState(2);
                                    }
                                    break;
                                case 2:
                                    {
                                        // Swaps page resources in one frame: unload the old page,
                                        // reopen "/dataIGP", load the entry's resource, build the
                                        // page, close the pack and return to browsing.
                                        InGamePromo.unload(false);
                                        InGamePromo.openPack("/dataIGP", false);
                                        InGamePromo.loadResource(InGamePromo.loadStep = 5 + InGamePromo.currentEntry);
                                        InGamePromo.loadPage();
                                        InGamePromo.closePack();
                                        InGamePromo.state = 1;
                                        break;
                                    }
                                case 3:
                                    // Exit unloads everything, then the main menu comes back with
                                    // its music.
                                    InGamePromo.unload(true);
                                    finished = true;
                                    break promoUpdate;
                                default:
                                    break;
                            }
                            finished = false;
                        }
                    }
                    if (finished) {
                        changeState(8, -1, -1);
                        playMusic(0);
                    }
                    break;
                }
            case 37:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Confirmation for pendingLevel: key 18 starts a round at that level in play mode
                // 1, key 19 drops it and returns to the main menu.
                drawFontText(0, mainFont, GameCanvas.getString(76), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                setSoftKeys(1, 2);
                drawSoftKeys();
                switch (GameCanvas.getKeyPressed()) {
                    case 18:
                        playMode = 1;
                        playerCurLevel = pendingLevel;
                        pendingLevel = -1;
                        resetGame();
                        changeState(17, 0, 2);
                        fullRepaint = true;
                        break;
                    case 19:
                        pendingLevel = -1;
                        changeState(8, -1, -1);
                        fullRepaint = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The frame-rate readout draws over a 20-pixel band at the top, then restores the clip
        // saved by storeClip.
        if (showFps) {
            storeClip();
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, 20);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, 20);
            if (mainFont != null) {
                mainFont.drawText(GameCanvas.graphics,
                        new StringBuffer().append(GameCanvas.frameRateValue / 100 - 1).append("").toString(), 0, 0, 20);
            }
            GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (cheatMode) {
            GameCanvas.graphics.setColor(16711680);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the marker sits in the top-left
            // corner.
            GameCanvas.graphics.drawString("C", 0, 0, 20);
        }
        if (showQuestionInfo) {
            GameCanvas.graphics.setColor(16711680);
            // Shows level and question 1-based; anchor 24 is Graphics.TOP | Graphics.RIGHT,
            // placing the text against the right edge.
            GameCanvas.graphics.drawString(new StringBuffer().append("Level[").append(currentLevel + 1).append("]Q[")
                    .append(currentQuestion + 1).append("]").toString(), GameCanvas.screenWidth, 0, 24);
        }
    }
}
