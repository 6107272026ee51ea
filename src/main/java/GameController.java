/*
 * Draws a menu screen on top of GameScreen. initButtons builds animation players from sprite sheet
 * 7. drawChoiceList blinks a cursor using GameScreen.frameCount, repaints the visible rows of
 * menuIds when flagged, restores two background strips, then advances those players. Nearly all
 * state is static, so focusedItem, cursorVisible, selectionOpen and the redraw flags carry
 * decisions from one call to the next. initButtons must run before drawChoiceList, which
 * dereferences leftMenu and levelFont without a null check.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
public final class GameController extends GameCanvas {
	/**
	 * Drawn beside the row whose adjusted index equals difficulty, at 19 pixels left of the screen
	 * centre.
	 */
	private static Image backgroundImage;

	/**
	 * Scales a design value for a 160-pixel-high screen to ScreenMetrics.defaultHeight, halves it
	 * and rounds half up. With a height of 160: (20 + 1) / 2 = 10, minus 2 gives 8. With 320: (40
	 * + 1) / 2 = 20, minus 2 gives 18. It is package-visible, unlike the other layout values.
	 */
	/**
	 * Each layout constant scales a value given on a 160-high (or 120-wide) reference to the
	 * configured screen and halves it with rounding; for example, with defaultHeight 320,
	 * rowHeight is (30 * 320 / 160 + 1) / 2 = 61 / 2 = 30.
	 */
	/**
	 * Rounded half of a value scaled from a 160-pixel reference height, minus 2: with a default
	 * height of 160 this is (20 + 1) / 2 - 2 = 8, and with 320 it is (40 + 1) / 2 - 2 = 18.
	 */
	/**
	 * Scales 20 by defaultHeight/160, then halves with rounding; with defaultHeight 160 this gives
	 * (20+1)/2 - 2 = 8.
	 */
	/**
	 * Sizes are scaled from a 160 by 120 reference and halved with rounding; at width 240,
	 * 20*240/160 = 30, (30+1)/2 = 15, minus 2 gives 13.
	 */
	/**
	 * Scaled from a 160-pixel reference height with integer division; with defaultHeight 160 this
	 * is (20 + 1) / 2 - 2 = 8.
	 */
	/**
	 * Layout sizes scale a base value by the default screen size, then halve it rounding up: (k *
	 * size / base + 1) / 2. With defaultHeight 160, smallGap is (20 + 1) / 2 - 2 = 8 and rowHeight
	 * is (30 + 1) / 2 = 15.
	 */
	/**
	 * Layout values scale a base figure by screen width over 160, or height over 120, then halve
	 * it with rounding; on a 160-wide screen smallGap is (20 + 1) / 2 - 2 = 8.
	 */
	// ================== 字段 ==================
	static final int smallGap = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Vertical step between menu rows in drawChoiceList. It is 15 at a height of 160 and 30 at
	 * 320.
	 */
	/**
	 * On a 176-wide screen this is (30 * 176 / 160 + 1) / 2 = (33 + 1) / 2 = 17.
	 */
	private static int rowHeight = (30 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * Negative design values round toward zero because Java integer division truncates. At height
	 * 160: (-4 + 1) / 2 = -1, minus 2 gives -3, which lifts the row sprite 3 pixels above the text
	 * row.
	 */
	/**
	 * Negative bases round toward zero under Java integer division: at width 160, (-4 + 1) / 2
	 * gives -1, and less 2 gives -3.
	 */
	private static int itemOffsetY = (-4 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Horizontal shift applied to the text of the row matching difficulty, so it clears the image
	 * drawn beside it. At width 120: (10 + 1) / 2 = 5.
	 */
	/**
	 * Scaled against defaultWidth over 120 instead; with a width of 120 this gives (10 + 1) / 2 =
	 * 5.
	 */
	private static int fillOrder = (10 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * Scaled by width rather than height. At width 120: (-35 + 1) / 2 truncates to -17.
	 */
	/**
	 * Each size below scales a reference number by the default width over 120 or the default
	 * height over 160, then halves it with rounding through the +1 before the integer division.
	 * For example, with width 240, buttonY3 = (384 + 1) / 2 - 8 = 184.
	 */
	/**
	 * Negative for any positive height: at height 120, (-35+1)/2 = -17.
	 */
	/**
	 * Integer division truncates toward zero, so with defaultWidth 120 this gives (-35 + 1) / 2 =
	 * -17.
	 */
	/**
	 * At height 120 this is (-35 + 1) / 2 = -17.
	 */
	/**
	 * Integer division truncates toward zero: a defaultWidth of 120 gives (-35 + 1) / 2 = -17.
	 */
	private static int titleOffsetY = (-35 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int buttonY1 = (80 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int buttonY2 = (130 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int bottomY = (190 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * At height 120 this is (192 + 1) / 2 = 96, less 8 gives 88.
	 */
	private static int buttonY3 = (192 * GameConfig.defaultWidth / 120 + 1) / 2 - 8;
	private static int cursorOffsetY = (48 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * Same scaling as smallGap; with defaultHeight 160 these give 20, 100 and 150.
	 */
	private static int barHeight = (40 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int footerY2 = (156 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * With defaultHeight 160 this is 100. Step 26 halves it when it computes centerX in mode 4.
	 */
	private static int boxWidth2 = (200 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int borderInset = (6 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int barWidth = (116 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int barHeight2 = (4 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * State 2 passes this value to drawProgressBar in the slot where state 1 passes screenHeight -
	 * 15; at width 160 it is 301 / 2 = 150.
	 */
	private static int panelWidth = (300 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int iconY2 = (20 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int buttonHeight = (34 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int iconSize = (25 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int halfButtonGap = (50 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int footerGap = (35 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int bodyHeight = (160 * GameConfig.defaultWidth / 120 + 1) / 2;

	/**
	 * Depends on defaultHeight, not width, despite being an x value. At a height of 160 these give
	 * 40 and 110.
	 */
	/**
	 * Despite the X in the name, this is passed in the second coordinate slot of setClipRect and
	 * setOffset, so it sets the vertical position of the pause menu's upper arrow strip;
	 * rightX does the same for the lower strip.
	 */
	private static int leftX = (GameConfig.defaultHeight >> 1) - 40;
	private static int rightX = (GameConfig.defaultHeight >> 1) + 30;

	/**
	 * Row index that drawChoiceList styles differently: font 2, text shifted by fillOrder and
	 * backgroundImage beside it.
	 */
	/**
	 * Main menu item indices that state 8 compares with the selected item; the more-games entry is
	 * index 1 while the promo entry is listed.
	 */
	private static int difficulty = 1;
	private static int questionIndex;
	private static int frameCounter;
	private static int scrollOffset;
	// chained assignment: questionIndex = 2, frameCounter = 3, scrollOffset = 4, cycleLength = 5
	// chained ids: questionIndex..cycleLength become 2, 3, 4 and 5
	// also assigns the consecutive type ids 2, 3 and 4
	/**
	 * The chained assignment runs inside out, giving questionIndex 2, frameCounter 3, scrollOffset 4
	 * and cycleLength 5. It works because static initializers run top to bottom and the three
	 * fields above have no initializer of their own.
	 */
	private static int cycleLength = (scrollOffset = (frameCounter = (questionIndex = 1 + 1) + 1) + 1) + 1;
	/**
	 * Rewritten on every timed frame of mode 2, to 2000 when fastMode and packedLocked are both
	 * set and to 60 otherwise, and compared with elapsedSec.
	 */
	private static int timeLimit = 60;
	// vertical offsets of the rows below the first one
	// reveal thresholds for the four options, compared against barTarget
	private static int[] menuTextIds = new int[]
	{
		32,
		57,
		76,
		88 };
	/**
	 * String ids of the info screen labels; updateHelpItems switches on these exact ids to choose
	 * each row's value, so a new id here also needs a case there.
	 */
	private static int[] helpTextIds = new int[]
	{
		44,
		45,
		46,
		47,
		48 };
	
	private static int helpIndex = 0;
	/**
	 * String ids for the three-item menu; initMenuItems2 rewrites entry 0 to 51 or 52 depending on
	 * hasSave.
	 */
	/**
	 * String ids of the three continue-menu entries; helpIndex selects one and state 11
	 * keeps it between 0 and 2.
	 */
	private static int[] menuCodes = new int[]
	{ 52, 43, 50 };
	
	/**
	 * First entry of menuIds drawn. The loop runs from here for focusIndex rows.
	 */
	private static int firstVisibleItem = 0;
	/**
	 * Index of the highlighted row. -1 means none, which selects label frame 11 and the upper
	 * levelFont position.
	 */
	/**
	 * The main menu cursor runs from -1 up to the last entry; choosing -1 leads to the continue
	 * menu or name entry, choosing 0 starts a round at once.
	 */
	private static int focusedItem = -1;
	/**
	 * Number of rows drawChoiceList draws, not an index. It must keep firstVisibleItem +
	 * focusIndex within menuIds.length.
	 */
	/**
	 * Rows of the main menu shown at once; moving down shifts firstVisibleItem so that the window
	 * follows the cursor.
	 */
	private static int focusIndex = 2;

	/**
	 * When set, levelFont is drawn each call, and leftMenu follows its frame if canScrollUp is
	 * also set.
	 */
	private static boolean canScrollDown = true;
	private static boolean canScrollUp = true;
	/**
	 * When set, it suppresses the blinking cursor and the extra indent of the difficulty row.
	 */
	/**
	 * Stored as a 0 or 1 flag at SaveLayout.inputLockOffset.
	 */
	private static boolean drawHud = false;
	/**
	 * Seat index of the local player: it selects the default name in choiceLabels2 and is checked
	 * against the two top-ranked seats in prepareTurn.
	 */
	private static int selectedIndex;
	/**
	 * Maps a column position to a choice index. drawPrompt and setLabelText read it through
	 * activeColumn, and drawMenu is given its length.
	 */
	/**
	 * Maps each slot position to a portrait and name: slot j uses sprites[16 + order[j]] and
	 * choiceLabels2[order[j]].
	 */
	/**
	 * Maps turn positions to player ids. It is later pointed at answerSlots, after which both
	 * names refer to one array, so swaps made through order also change answerSlots.
	 */
	/**
	 * Seat indices kept parallel to trivia; prepareTurn swaps both arrays together, so afterwards
	 * entry 0 holds the seat with the highest score.
	 */
	/**
	 * Permutation of the four column indices. shuffleOrder rewrites its tail, step 26 assigns
	 * grid through order[1..], and chooseMove reads grid[order[col]] for each column it
	 * rolls.
	 */
	private static int[] order = new int[]
	{
		0,
		1,
		2,
		3 };
	
	private static int[] grid;

	private static int hideTimer;
	private static int animStep;
	/**
	 * Played once from frame 0 of sheet 10 by initMenuLayout, and drawn by drawFrame in state 1 of
	 * mode 1 until its sequence finishes.
	 */
	private static AnimationPlayer backButton;
	/**
	 * Two animation players share sprites[7]: leftMenu runs animation 0 (upper arrow) and
	 * levelFont runs animation 1 (lower arrow).
	 */
	private static AnimationPlayer leftMenu;
	private static AnimationPlayer levelFont;
	private static AnimationPlayer rightMenu;
	/**
	 * Created on demand by openMenuAt. setLabelText, drawStatusLine and drawFrame use it without a
	 * null check, so openMenuAt has to run before any of them.
	 */
	private static AnimationPlayer closeButton;
	
	private static long nowTime;
	private static long lastTime;
	private static long accumulatedTime2;
	private static long pauseStartTime;
	private static long roundStamp;
	
	private static int animTick;
	private static int clipY;
	private static int columnX;
	private static int cursorX;
	private static int cursorPosition;
	private static int bonusX;
	private static int bonusY;
	private static int animationStep;
	private static int cursorIndex;
	private static int fadeLevel;
	private static int fadeTarget;
	/**
	 * Index of the correct answer in the current question. Mode 1 setup takes it from the first
	 * choiceOrder entry. chooseMove copies it into cursorIndex on a right roll and steers away
	 * from it on a wrong one.
	 */
	private static int correctIndex = 0;
	/**
	 * mode selects the top-level branch of updateState; state is the step within that mode, and
	 * the same state numbers mean different steps in different modes.
	 */
	/**
	 * Numeric screen state shared across methods: 6 means a question is running and is the only
	 * state updateChoice acts on; 10 freezes the quiz time; 1 and 20 enable the '#' and '$'
	 * placeholders.
	 */
	private static int state;
	/**
	 * Game mode; the shown code branches on the values 1, 2 and 4.
	 */
	/**
	 * Round type. The code branches on the values 1, 2 and 4, which choose the column count, the
	 * question tables and the sprites that get loaded or freed.
	 */
	/**
	 * Mode of the current round; menus set it to 1, and the load-complete branch treats modes 2
	 * and 4 differently.
	 */
	private static int mode = 1;
	private static int activeColumn;
	
	private static boolean awaitingInput;
	/**
	 * score[0] is drawn on the left card and score[1] on the right card by drawFooter.
	 */
	/**
	 * Indexed by turn position, not by player id. Mode 1 finalizes answerSlots once a column
	 * reaches 9, mode 2 ends a run at 4, and mode 4 ends the match when scores[0] or scores[1]
	 * reaches 12.
	 */
	private static int[] scores;
	private static int counter;
	private static int activeIndex;
	private static int questionIndex2;
	private static int textHeight;
	private static int questionsAsked;
	
	private static boolean answerCorrect;
	/**
	 * Text shown by drawStatusLine and the message box; setLabelText and the countdown branches
	 * overwrite it.
	 */
	/**
	 * Text for openMenuAt, set from string 117 when loading ends in gameplay substate 24.
	 */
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
	
	private static boolean inputEnabled;
	private static int filledCount;
	private static int[] answerSlots;

	private static int[] itemLocked;
	/**
	 * Locks for the four answer choices. findFreeSlot walks past locked entries, and chooseMove
	 * never picks a locked wrong answer.
	 */
	private static boolean[] columnLocked;
	
	private static int columnSpacing;
	private static int columnGap;
	private static int gridHeight;
	private static int gridColumns;
	private static int cellHeight;
	private static int cellHeight2;
	private static int cancelWidth;
	private static int bannerY;
	private static int cellOffsetX;
	private static int cellOffsetY;
	private static int iconX;
	private static int iconY;
	private static int textWidth;
	private static int lock;
	
	private static int[] choiceKeys;
	private static String[] keyNames;
	private static int[] choiceIds;
	/**
	 * Marks which of the four choices, 0 to 3, are taken; cursor moves and random target picks
	 * skip flagged entries, so those loops need at least one clear entry to finish.
	 */
	/**
	 * One flag per seat (four entries); prepareTurn skips seats whose flag is true.
	 */
	private static boolean[] choiceFlags;
	private static String[][] choiceLabels;
	private static int[][] choiceValues;
	
	private static int currentColumn;
	private static int bestScore;
	
	private static boolean pendingRoll;
	/**
	 * Set when the question layout is recomputed so the question area is drawn again.
	 */
	private static boolean blinkOn = true;
	
	private static long lastSoundTime;
	/**
	 * elapsedMs adds up the gaps between successive startTime samples while playerReady is false;
	 * elapsedSec is its whole-second value and lastNowMs the previous sample.
	 */
	private static long elapsedMs;
	private static long elapsedSec;
	private static long lastNowMs;
	
	private static boolean playerReady;
	private static int playerIndex;
	
	private static boolean hasExitPending = false;
	
	private static int itemWidth;
	private static int headerOffset;
	private static int labelHeight;
	private static int labelPadding;
	private static int buttonWidth;
	private static int contentHeight;

	private static int centerX;
	private static int charWidth;
	private static int lineSpacing;
	/**
	 * Clip rectangle saved by saveClip and put back after the name box and the frame-rate band
	 * are drawn.
	 */
	private static int clipX;
	private static int clipY2;
	private static int clipW;

	private static int channelIndex;
	/**
	 * Centre of the fill bar, set by resetGame to (width/2, height - boxHeight/2).
	 */
	private static int[] anchorPos = { 0, 0 };
	private static int channelVolume;
	private static int boxHeight;
	private static int boxWidth;
	/**
	 * One flag per option, set once updateChoice has revealed that option.
	 */
	private static boolean[] channelEnabled = new boolean[4];
	private static boolean introDone;
	private static boolean isFirstOption;
	private static boolean exitRequested;
	private static boolean backRequested;
	
	private static boolean active;
	/**
	 * clickY is the marker row 0..3; drawFooter draws a marker only while it is in that range.
	 */
	private static int clickX;
	private static int clickY;
	private static int buttonIndex;
	/**
	 * After resetGame, hitRegions holds the letter count of each word, clickRegions holds
	 * the cell count of each display line (gaps included), and hitCount holds the word
	 * count.
	 */
	private static int[] clickRegions;
	private static int hitCount;
	private static int[] hitRegions;
	/**
	 * After resetGame this is the upper-case answer with its spaces removed, indexed in step with
	 * helpBody when the tiles are drawn.
	 */
	private static String correctWord;
	private static String helpBody;
	/**
	 * Letter index of the tile that gets the extra highlight frame.
	 */
	private static int cursorPos;
	private static int editCount;
	private static int charIndex;
	private static int helpOffsetY;
	private static int helpWidth;
	private static int helpHeight;
	private static int helpPage;
	private static String[] labelsA;
	private static String[] labelsB;
	private static String[] messages;
	private static String[] levelNames;
	private static String[][] optionPairs;
	private static int layoutIndex;
	private static int layoutRows;
	/**
	 * charStart and charCount bound the window of wrapped status lines: the message box shows at
	 * most three lines from charStart, and a continuation marker appears while more than three
	 * remain.
	 */
	private static int charStart;
	private static int charCount;
	/**
	 * Line breaks from backSprite.wrapText for the current help or about page, handed back to
	 * drawWrappedText.
	 */
	private static short[] charWidths;
	/**
	 * Result of wrapText. Its first element is copied into playerIndex and passed as the line count
	 * to drawWrappedLines.
	 */
	private static short[] charWidths2;
	/**
	 * Full-redraw request; draw methods clear it after a complete repaint, and key handlers set it
	 * after any key press.
	 */
	/**
	 * When set, the next drawFrame repaints the current screen in full rather than only the
	 * regions that change; drawFrame clears it at the end.
	 */
	/**
	 * Set when a screen must be drawn in full on the next frame; most screens draw only when this
	 * or GameCanvas.repaintAll is set, then clear it.
	 */
	private static boolean needsRedraw = false;
	/**
	 * True while the pause menu is the active context; message screens and dialog handlers check
	 * it to decide which title to show and where to return.
	 */
	/**
	 * When true, leaving help returns to the options menu (state 28) rather than the main menu;
	 * each finished load clears it.
	 */
	private static boolean confirmPending = false;
	private static boolean choiceChanged = false;
	private static boolean animating = false;
	private static boolean footerVisible = false;
	private static boolean flagX = false;
	private static boolean cursorMoved = false;
	private static boolean clearBar = false;
	
	private static boolean pendingSubmenu = false;
	private static boolean pendingList = false;
	private static boolean pendingPanel = false;
	
	private static int savedSlot;
	/**
	 * "/" plus the chosen language pack name, kept so the title screen can reload a range of texts
	 * from the same pack.
	 */
	private static String pageTitle = null;
	/**
	 * One byte choosing among langPack0 to langPack10; startup sets it to 2.
	 */
	private static byte[] localeIndex;
	/**
	 * Deadline in startTime milliseconds at which a timed splash screen moves on.
	 */
	private static long nextAutoAdvanceTime;
	
	private static long endClock;
	private static long idleClock;
	private static long answerStartMs;
	private static long hurryMs;
	/**
	 * Milliseconds summed from GameCanvas.frameTime; it drives the splash timeouts and the
	 * one-second commit of typed characters.
	 */
	private static long startTime;
	
	private static SpriteSheet[] sprites;
	
	private static boolean busy2 = false;
	
	/**
	 * Shared with other classes, since it is not private. drawChoiceList switches its current font
	 * per row, so the last row drawn leaves its font selected.
	 */
	static SpriteSheet font;
	private static SpriteSheet timerFont;
	private static SpriteSheet scoreFont;
	static SpriteSheet backSprite;
	
	/**
	 * The only instance field; every other field is static and so shared by all instances.
	 */
	/**
	 * Character map read once per controller instance from entry 0 of the open resource. Every
	 * sheet that loadLayerFull builds afterwards shares it.
	 */
	private byte[] frameBytes;
	
	private static int[] frameOffsets;
	private static short[] frameShorts;
	/**
	 * Id of the resource loaded most recently from packedTable; the value 28 marks the end of a
	 * list.
	 */
	private static int currentOpcode;
	private static int blinkCount;
	
	private static int frameStep = 1;
	private static int defaultPadding = 1;
	/**
	 * Promo action code for each of the 20 key codes, indexed by key code and built at startup.
	 */
	private static int[] frameTable = null;
	
	private static long frameTimer;
	// ---------------- 玩家相关 ----------------
	private static int selectedAvatar = 0;
	private static long frameElapsed;
	
	private static boolean frameReady;
	/**
	 * Strings 0 to 3 of the language pack, cached once at startup.
	 */
	private static String[] choiceLabels2 = new String[4];
	private static boolean frameLoaded;
	/** 玩家名称 */
	private static String playerName;
	/**
	 * Holds only committed characters; playerName is this plus any pending multi-tap character, so
	 * playerName is what is shown and saved.
	 */
	private static String frameSubtitle;
	/**
	 * startTime of the last digit press; a pending character is committed 1000 ms after it.
	 */
	private static long frameDuration;
	/**
	 * Last digit key pressed, or -1 after a commit or deletion; pressing a different digit key
	 * commits the pending character first.
	 */
	private static int cursorPos2;
	/**
	 * Character being chosen by repeated presses of one key; '\0' means none is pending.
	 */
	private static char charSeparator;
	/**
	 * Position in the current key's character list for the next press.
	 */
	private static int charIndex2;

	private static int bottomOffset;

	private static int charHeight;
	
	/**
	 * Row n holds the characters shown on phone key n, ending with the digit itself.
	 */
	private static char[][] keypadLetters = new char[][]
	{
		{ '0' },
		{ '1' },
		{ 'A', 'B', 'C', '2' },
		{ 'D', 'E', 'F', '3' },
		{ 'G', 'H', 'I', '4' },
		{ 'J', 'K', 'L', '5' },
		{ 'M', 'N', 'O', '6' },
		{ 'P', 'Q', 'R', 'S', '7' },
		{ 'T', 'U', 'V', '8' },
		{ 'W', 'X', 'Y', 'Z', '9' }
	};
	/**
	 * Row i holds the accented forms accepted for the base letter vowelChars[i], so both arrays
	 * must keep the same row order.
	 */
	private static char[][] accentChars = new char[][]
	{
		{ 192, 194 },
		{ 200, 201, 202, 203 }
	};
	
	private static char[] vowelChars = new char[]
	{
		'A', 'E'
	};
	/**
	 * Five pause entries, shown visibleCount (4) at a time from firstVisible; the entry with id 31
	 * is the music toggle, which selectPauseMenuItem reaches as cursor 1.
	 */
	/**
	 * String ids of the options menu entries, indexed by menuFocus.
	 */
	private static int[] delayFrames = new int[]
	{
		73,
		31,
		32,
		27,
		37
	};
	
	private static int menuFocus = 0;
	private static int firstVisible = 0;
	private static int visibleCount = 4;
	private static boolean hasPrevPage = false;
	private static boolean leftVisible = true;
	private static boolean hasLeftArrow = false;
	private static boolean hasRightArrow = true;
	/**
	 * Page of the help screen (3 pages) or about screen (13 pages); left and right wrap around.
	 */
	private static int buttonFocus;
	/**
	 * Body string ids indexed by messageType 0 to 4.
	 */
	private static int[] menuKeys = new int[]
	{ 37, 78, 23, 25, -1 };
	/**
	 * Text ids indexed by row number in drawChoiceList. Id 30 draws no text, and id 31 is replaced
	 * by string 13 followed by string 18 or 19 depending on musicEnabled.
	 */
	/**
	 * String ids of the main menu; the second array lacks id 30 and replaces the first at startup
	 * when the promo is not enabled.
	 */
	private static int[] menuIds =
	{
		28,
		30,
		31,
		32,
		34,
		37
	};
	private static int[] menuIdsShort =
	{
		28,
		31,
		32,
		34,
		37
	};
	
	/**
	 * Set when the cursor is hidden on a blink phase, so the next call repaints the list over the
	 * old cursor.
	 */
	private static boolean redrawNeeded = true;
	/**
	 * Gates the blinking cursor. drawChoiceList sets it true whenever focusedItem is between -1
	 * and 2.
	 */
	private static boolean selectionOpen = false;
	/**
	 * Set once the IGP-PROMOS property marks all three promos as deleted; the menu then stops its
	 * cursor one entry before the end of menuIds.
	 */
	private static boolean cheatMenuEnabled = false;
	
	/**
	 * Chooses the y positions of the blinking cursor. drawChoiceList rewrites it for every row, so
	 * the value left by the last row drawn is what the next call reads.
	 */
	private static boolean cursorVisible = true;
	/**
	 * Dialog selection: 0 is the upper option (string 6) and 1 the lower option (string 7); it
	 * falls back to 1 after a pause and after every confirming key.
	 */
	private static int selectedOption = 1;
	/**
	 * Soft keys in effect before the pause menu replaced them with (0, 2); selectPauseMenuItem
	 * puts them back on resume.
	 */
	private static int savedX;
	private static int savedY;
	/**
	 * When true the level cursor is the level itself; otherwise level select adds 4 to it.
	 */
	private static boolean inSettings;
	
	private static int gridSelection;
	
	private static int slotX1 = (115 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int slotY1 = (155 * GameConfig.defaultHeight / 160 + 1) / 2 + 12;
	private static int buttonY = (125 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int footerY = (165 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * Guards track 3 so that drawFrame and drawPrompt start it only once, at the first full
	 * repaint; each of them clears the flag after playing it.
	 */
	private static boolean firstFail = true;
	
	private static boolean cursorBlink;
	
	private static Image cachedImage;
	private static Graphics iconGraphics;
	
	private static int charWidth2;
	private static int charsShown;
	
	private static int iconSize2;
	private static boolean iconVisible;
	private static long iconStart;
	private static long activeTotal;
	private static long iconTime;
	private static int iconIndex;
	private static boolean firstFrame = true;
	/**
	 * Counts down once per drawPhase1Stand call; feedbackEnabled is cleared when it reaches zero.
	 */
	/**
	 * delayFramesByte, iconMode and cursorBlink are reset whenever the mode 2 question
	 * layout is rebuilt after a load.
	 */
	private static byte delayFramesByte;
	private static boolean iconLocked = false;
	
	private static int hoverRow;

	private static boolean hintsEnabled = true;
	private static boolean timerEnabled = true;

	private static String hintText;

	private static boolean tipsEnabled = true;
	private static boolean feedbackEnabled = true;

	private static byte dialogType = 0;

	private static int barTarget;

	private static int barPrevious;

	private static byte iconMode = -1;

	private static boolean iconHidden = false;
	/**
	 * Zero disables the countdown branches. They compare it with startTime to get the seconds left
	 * and set it to -1 once more than three seconds have passed.
	 */
	/**
	 * While non-zero, drawStart draws nothing.
	 */
	/**
	 * Latch for confirm steps: 0 when idle, a startTime stamp after the first confirm, and -1 to
	 * complete the step; -1 also lets the key blocks run with no key pressed.
	 */
	private static long elapsedTime;
	
	private static boolean exitPending;
	/**
	 * Level offered by the confirmation screen (state 37); set to -1 once the player accepts or
	 * refuses.
	 */
	private static int iconSelected = -1;
	
	private static boolean hasCoins = false;
	private static boolean hasKeys = false;
	
	private static boolean answerOk = false;
	
	private static boolean[] enabledItems = new boolean[]
	{
		true,
		true,
		false,
		false
	};
	
	private static int[] iconFrames = { 0, 0, 1 };
	private static int[] iconFrameIndex = { 0, 1, 2 };
	private static int[] iconFrameStep = { 1, 2, 2 };
	// chance (in percent) that the opponent answers within each time bucket
	private static int[] iconFrameX = { 3, 8, 12 };
	private static int[] iconFrameY = { 8, 12, 17 };
	private static int[] iconFrameW = { 26, 42, 45 };
	private static int[] iconFrameH = { 35, 50, 60 };
	// chance (in percent) that such an answer is result 1 rather than 2
	private static int[] iconFrameOffX = { 30, 30, 40 };
	private static int[] iconFrameOffY = { 40, 50, 50 };
	private static int[] iconFrameDelay = { 45, 65, 75 };
	private static int[] iconFrameHold = { 50, 80, 90 };
	// cumulative thresholds used in mode 2
	private static int[] iconFrameEase = { 15, 10, 5 };
	private static int[] iconFrameAlpha = { 60, 35, 15 };
	private static int[] iconFrameScale = { 85, 80, 30 };
	private static int[] iconFrameTint = { 95, 90, 65 };
	private static int[] iconFrameMax = { 100, 100, 100 };
	/**
	 * Rises by one per mode-1 question until it reaches 3, then is reset from the number of
	 * questions remaining.
	 */
	private static int bonusPoints;
	
	private static Random random2 = new Random();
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
	 * Set to 1 at choiceKeys[cursorIndex] whenever the local player commits a choice in mode 2.
	 */
	/**
	 * Marks the key strings already used by the step 19 branch that fills keyNames. Once every
	 * entry is 1, the whole array is cleared and reused.
	 */
	/**
	 * Per-level bytes stored in the profile record from offset 15; its length sets how many bytes
	 * are copied.
	 */
	/**
	 * Written into the save record starting at offset 15.
	 */
	static byte[] checksum = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Plays the same role as shuffleBytes, for the 30 six-string entries drawn in mode 4 or when
	 * hasKeys is set.
	 */
	private static byte[] packedBytes;
	
	static boolean bonusEnabled;
	/**
	 * Both flags must be set for the question pool to be 30 long; otherwise resetGame wraps
	 * questionIndex2 at 10.
	 */
	/**
	 * Allows the level select screen to set the highest unlocked level from the cheat code, and
	 * shows a "C" in the corner.
	 */
	private static boolean fastMode;
	private static boolean packedLocked;
	private static boolean packedReady;
	/**
	 * Last six digits typed with keys 6 to 15; kept across frames until a code matches or level
	 * select uses it.
	 */
	private static int cheatInput;
	/**
	 * Rows of resource step ids; loading reads packedTable[packedCount] one entry per frame and
	 * expects the row to contain 28.
	 */
	private static int[][] packedTable = new int[][]
	{
		{  4,  23,  14,   1,   2,  28 },
		{ 11,   6,  21,  23,  14,   1,   4,   2,  28 },
		{  6,   3,  17,  19,  28 },
		{  6,  11,  11,  19,  27,  17,  28 },
		{  6,  19,  28 },
		{ 18,  22,  12,  20,  24,  23,  27,  14,  26,  28 },
		{ 11,  13,   6,  19,  17,  27,  20,  14,  28 },
		{ 18,  23,  25,  12,  26,  28 },
		{ 21,  11,  23,  20,  28 },
		{ 11,  13,   6,  19,  17,  28 },
		{ 18,  12,  20,  24,  23,  27,  25,  29,  26,  28 }
	};
	/**
	 * These four fields describe a counted transition started by setState. packedOffset holds the
	 * runState that was current, packedSize is a value reset to 0, packedCount is the count, and
	 * nextState is the runState requested for later.
	 */
	/**
	 * Set by the title, help, about and exit screens; the main menu does not restart music when it
	 * comes from one of them.
	 */
	private static int packedOffset;
	/**
	 * Position in the current load list, advanced by one per frame.
	 */
	private static int packedSize;
	private static int packedCount;
	/**
	 * State entered once the load list reaches step 28.
	 */
	private static int nextState;
	/**
	 * True when the stored profile has a non-empty name; decides whether back and continue go to
	 * the continue menu or to name entry.
	 */
	/** 玩家名称是否非空 */
	private static boolean hasName;
	/**
	 * Profile values read from the "QPUC" record at startup and written back by setGridDimension and
	 * saveData.
	 */
	/** 金币数量 */
	private static int gold;
	private static int bestRecord;
	private static int maxLevel;
	private static int playerStartLevel;
	private static int curLevel;
	private static int loseCount;
	/** 游戏是否进行中 */
	private static boolean hasSave;
	/**
	 * One flag per data-pack entry; startup sets all six so that every entry is read.
	 */
	private static byte[] resourceLoaded = new byte[6];
	// ---------------- 音频 ----------------
	private static boolean musicEnabled;
	/** 当前 MIDI 播放器 */
	private static Player midiPlayer;
	/** 当前 MIDI track id */
	private static int currentTrack;
	/**
	 * In-memory streams over the six data-pack entries read at startup.
	 */
	/** 全部 MIDI 流 */
	private static ByteArrayInputStream[] midiTracks = new ByteArrayInputStream[6];
	/**
	 * Used as keyAction - 6 to pick a row of keypadLetters, so it must be at least 6 whenever
	 * currentInputChar runs.
	 */
	/**
	 * Key from the latest firstPressedKey call; the title, help and about screens act on the value
	 * read at the top of the frame, while other screens read a fresh one.
	 */
	private static int keyAction = -1;

	static
	{
		// unused lookup tables
		int[] stepTable = { 2, 1, 0, -1 };
		char[][] keypadTable = new char[][]
		{
			{ '0' },
			{ '_', '1' },
			{ 'A', 'B', 'C', '2' },
			{ 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' },
			{ 'J', 'K', 'L', '5' },
			{ 'M', 'N', 'O', '6' },
			{ 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', '8' },
			{ 'W', 'X', 'Y', 'Z', '9' }
		};
	}

	/**
	 * Builds the animation players on sprite sheet 7, so sprites[7] must already be loaded. The
	 * width and height of frame 2 centre leftMenu horizontally and place it 18 pixels below
	 * mid-screen. levelFont sits a scaled 18 units (9 pixels at height 160) above the bottom edge
	 * and plays sequence 1. rightMenu only gets its sheet here. The final flags start
	 * drawChoiceList with only levelFont animating, no row highlighted and levelFont at its upper
	 * position.
	 */
	private static void initButtons() throws Exception
	{
		leftMenu = new AnimationPlayer();
		leftMenu.setSheet(sprites[7]);
		leftMenu.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 18);
		leftMenu.play(0, -1);
		levelFont = new AnimationPlayer();
		levelFont.setSheet(sprites[7]);
		levelFont.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				GameCanvas.height - (18 * GameConfig.defaultHeight / 160 + 1) / 2);
		levelFont.play(1, -1);
		rightMenu = new AnimationPlayer();
		rightMenu.setSheet(sprites[7]);
		canScrollUp = false;
		canScrollDown = true;
		
		focusedItem = -1;
	}

	private static void drawChoiceList() throws Exception
	{
		// The cursor is drawn only when the cheat menu is off, drawing is enabled, a selection is
		// open and the HUD flag is clear.
		if(!cheatMenuEnabled && MenuScreen.hasEntries
				&& selectionOpen && !drawHud)
		{
			// frameCount % 10 is 6 to 9 on four of every ten frames, so the cursor sprite (frame
			// 12) shows for those and is hidden for the other six.
			if(GameCanvas.frameCount % 10 > 5)
			{
				// The cursor's y depends on cursorVisible and focusedItem. A combination not
				// listed here, such as cursorVisible with focusedItem 2, draws nothing.
				if(cursorVisible)
				{
					if(focusedItem == 1)
						sprites[7].paint(GameCanvas.graphics, 12, GameCanvas.width >> 1, 109, 0);
					else if(focusedItem == 0 || focusedItem == -1)
						sprites[7].paint(GameCanvas.graphics, 12, GameCanvas.width >> 1, 125, 0);
				} else
				{
					if(focusedItem == 1)
						sprites[7].paint(GameCanvas.graphics, 12, GameCanvas.width >> 1, 126, 0);
					else if(focusedItem == 2)
						sprites[7].paint(GameCanvas.graphics, 12, GameCanvas.width >> 1, 109, 0);
				}
			} else
			{
				// On the hidden phase the whole list is redrawn, which paints over the cursor left
				// from the visible phase.
				redrawNeeded = true;
			}
		}
		// Clears slot 1 of the sheet array whenever it still holds a sheet. After the first call
		// the check is always false until something stores there again.
		if(sprites[1] != null)
		{
			sprites[1] = null;
		}
		// A full background repaint happens only on an explicit request or right after a resume.
		// The per-call strip repaints below do not cover the list area.
		if(needsRedraw || GameCanvas.justResumed)
		{
			sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
		}
		if(redrawNeeded || needsRedraw)
		{
			// Soft keys are refreshed together with the list, so both are repainted only when one
			// of the redraw flags is set.
			setSoftKeys(0, -1);
			drawSoftKeys();
			int rowOffset = 0;
			// Frame 11 is used while no row is focused and frame 10 otherwise, so the header
			// changes as soon as focus is taken.
			int labelFrame = focusedItem == -1 ? 11 : 10;
			sprites[7].paint(GameCanvas.graphics, labelFrame, GameCanvas.width >> 1,
					(GameCanvas.height >> 1) + smallGap - 6 - 5, 0);
			drawFontText(0, font, GameCanvas.getString(29), GameCanvas.width >> 1,
					(GameCanvas.height >> 1) + smallGap - 6 + (10 * GameConfig.defaultHeight / 160 + 1) / 2 - 5,
					Graphics.HCENTER | Graphics.TOP);
			// Draws focusIndex rows starting at firstVisibleItem. With the defaults 0 and 2 this
			// draws rows 0 and 1, at rowY offsets of 0 and rowHeight.
			for(int item = firstVisibleItem; item < firstVisibleItem
					+ focusIndex; item++)
			{
				int itemIndex = item;
				if(!cheatMenuEnabled)
				{
					// the hidden entry is skipped when drawing is disabled
					if(!MenuScreen.hasEntries && item >= difficulty)
					{
						itemIndex++;
					}
					if(itemIndex == difficulty)
					{
						font.setCurrentFont(2);
					} else
					{
						font.setCurrentFont(0);
					}
				}
				int leftPad = 0;
				int rowY = (GameCanvas.height >> 1) + smallGap + rowOffset + 25;
				// The row sprite uses frame 1 for the focused row and frame 0 for the others.
				int highlight = focusedItem == item ? 1 : 0;
				sprites[7].paint(GameCanvas.graphics, highlight, GameCanvas.width >> 1, rowY + itemOffsetY, 0);
				// A focused, highlighted row hides the cursor; every other row sets it visible
				// again. Only the last row drawn decides the value.
				if(highlight != 0 && focusedItem != -1)
				{
					if(highlight == 1)
					{
						cursorVisible = false;
					}
				} else
				{
					cursorVisible = true;
				}
				if(!cheatMenuEnabled)
				{
					if(focusedItem == -1 || focusedItem == 0
							|| focusedItem == 2 || focusedItem == 1)
					{
						selectionOpen = true;
					} else
					{
						selectionOpen = false;
					}
				}
				if(!cheatMenuEnabled && itemIndex == difficulty && !drawHud)
				{
					leftPad = fillOrder;
				}
				// The item % menuIds.length index equals item whenever the earlier menuIds[item]
				// read succeeded, so both reads pick the same id.
				if(menuIds[item] != 30)
				{
					font.drawText(GameCanvas.graphics, menuIds[item] == 31 ? new StringBuffer().append(GameCanvas.getString(13))
							.append(" ").append(GameCanvas.getString(musicEnabled ? 18
									: 19)).toString() : GameCanvas.getString(menuIds[item % menuIds.length]),
							(GameCanvas.width >> 1) + leftPad, rowY + 1 - 2, Graphics.HCENTER | Graphics.TOP);
				}
				if(!cheatMenuEnabled && itemIndex == difficulty)
				{
					GameCanvas.graphics.drawImage(backgroundImage, (GameCanvas.width >> 1) - 19, rowY + itemOffsetY
									+ 2, 0);
				}
				rowOffset += rowHeight;
			}
			// Both flags are cleared only after a full list draw, so a request made during the
			// loop is dropped.
			needsRedraw = false;
			redrawNeeded = false;
		}
		// Repaints the background only inside a strip whose top lines up with where leftMenu and
		// the upper levelFont position are drawn. This erases the previous animation frame without
		// touching the list. At height 160 the strip starts at the same y as leftMenu.
		GameCanvas.setClipRect((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2 + 25 - 4 + 1,
				sprites[7].getFrameWidth(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2,
				sprites[7].getFrameHeight(2) + (8 * GameConfig.defaultHeight / 160 + 1) / 2 - 1);
		sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
		// A second strip near the bottom covers the lower levelFont position, scaled 20 units up
		// from the bottom edge minus a further 12 pixels.
		GameCanvas.setClipRect((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				GameCanvas.height
				- (20 * GameConfig.defaultHeight / 160 + 1) / 2
						- 2
						- 3
						- 7,
				sprites[7].getFrameWidth(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2,
				sprites[7].getFrameHeight(2) + (10 * GameConfig.defaultHeight / 160 + 1) / 2);
		sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
		// The clip must be reset to the full screen, or later drawing this frame would be limited
		// to the bottom strip.
		GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
		if(canScrollUp)
		{
			// When both players are shown, leftMenu jumps to levelFont's current frame before
			// drawing, so the two animate in step.
			if(canScrollDown)
			{
				AnimationPlayer source = levelFont;
				leftMenu.seekFrame(source.frameIndex);
			}
			// The position is recomputed every call. It is the same centred x as in initButtons,
			// with a y of 21 pixels below the half-frame-height point above mid-screen.
			leftMenu.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
					(GameCanvas.height >> 1)
							- (sprites[7].getFrameHeight(2) >> 1) + 4 - 8 + 25);
			leftMenu.draw();
			// Each player advances by one step per call, after it is drawn, so the frame drawn now
			// was chosen by the previous call.
			leftMenu.update(1);
		}
		if(canScrollDown)
		{
			// With no row focused, levelFont sits near the top strip. Once a row is focused it
			// moves to the bottom strip, which the clipped repaint above also clears.
			if(focusedItem == -1)
			{
				levelFont.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
						(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2 + 25 - 4);
			} else
			{
				levelFont.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
						GameCanvas.height
								- (18 * GameConfig.defaultHeight / 160 + 1) / 2
								- 2
								- 2
								- 7);
			}
			levelFont.draw();
			levelFont.update(1);
		}
	}

/*
 * Draws and handles the menu screens of a MIDP game: a message screen that can carry a two-option
 * confirm dialog, a scrolling pause menu with animated up and down arrows, a three-item menu, a
 * player info screen and a four-row slot list. The draw methods repaint everything only when
 * needsRedraw or GameCanvas.wasPaused is set; on other frames they repaint just the arrow strips
 * and step the two AnimationPlayers. Key handlers change the shared statics (selectedOption,
 * menuFocus, confirmPending) and set needsRedraw so the next draw repaints fully. confirmPending
 * marks the pause context, and the dialog handlers use it to pick where to go next. initPauseMenu
 * or initMenuItems2 must run before the matching draw method, because they place and start the
 * arrow players.
 */

    private static void updateRunMessage(Graphics graphics, int messageType) throws Exception {
        // The whole screen is cleared and rebuilt only on a redraw request, so the text is not
        // redrawn every frame.
        if (needsRedraw || GameCanvas.justResumed) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            if (GameCanvas.justResumed) {
                selectedOption = 1;
            }
            // Type 2 and the pause context show a single centred title line instead of the wrapped
            // body; any other type lays out its body string.
            if (messageType == 2) {
                font.setCurrentFont(0);
                font.drawText(graphics, GameCanvas.getString(23), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2 - 50, 17);
            } else if (confirmPending) {
                font.setCurrentFont(0);
                font.drawText(graphics, GameCanvas.getString(75), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2 - 50, 17);
            } else {
                String str;
                if (menuKeys[messageType] == 78) {
                    str = GameCanvas.getString(77);
                } else {
                    str = GameCanvas.getString(menuKeys[messageType]);
                }
                // wrapText returns the line breaks that drawWrappedLines needs; type 1 wraps to
                // 123 and the others to 128. Types 1 and 3 are centred vertically on the screen,
                // while the rest start at y 49.
                backSprite.measureText(str);
                backSprite.lineSpacing = frameStep;
                if (messageType == 1) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                    charWidths = backSprite.wrapText(str, 123);
                } else {
                    charWidths = backSprite.wrapText(str, 128);
                }
                backSprite.setCurrentFont(0);
                if (messageType != 3 && messageType != 1) {
                    backSprite.drawWrappedLines(graphics, str, charWidths, 64, 49, 0, 20, 3);
                } else {
                    backSprite.drawWrappedLines(graphics, str, charWidths, 64, GameCanvas.height >> 1, 0, 20, 3);
                }
            }

            // two-option dialog: the selected option is drawn with font 2 and marked by the cursor
            if (25 == GameCanvas.runState || GameCanvas.runState == 30) {
                if (selectedOption == 1) {
                    font.setCurrentFont(1);
                } else if (selectedOption == 0) {
                    font.setCurrentFont(2);
                }
                font.drawText(graphics, GameCanvas.getString(6), GameCanvas.width >> 1, (130 * GameConfig.defaultHeight / 160 + 1) / 2, 17);
                if (selectedOption == 1) {
                    font.setCurrentFont(2);
                } else if (selectedOption == 0) {
                    font.setCurrentFont(1);
                }
                font.drawText(graphics, GameCanvas.getString(7), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2, 17);
                if (selectedOption == 0) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, (130 * GameConfig.defaultHeight / 160 + 1) / 2);
                } else if (selectedOption == 1) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, (190 * GameConfig.defaultHeight / 160 + 1) / 2);
                }

                // Setting the flag here, rather than clearing it, means the dialog is rebuilt on
                // every frame while state 25 or 30 is active, so a selectedOption change shows at
                // once.
                needsRedraw = true;
            }
            // Type 1 gets a single soft key (1, -1); every other type offers the (6, 7) pair,
            // which matches keys 18 and 19 being handled in handleKeyMessageMid.
            if (messageType != 1) {
                setSoftKeys(6, 7);
            } else {
                setSoftKeys(1, -1);
            }

            drawSoftKeys();
        }
    }

    private static void handleKeyMessageMid(int messageType) throws Exception {
        if (GameCanvas.justResumed) {
            selectedOption = 1;
        }

        // Reads one pressed key per call and keeps it in the field. Keys 1 and 2 move the
        // selection up and down, and 5 or 18 confirms it.
        keyAction = GameCanvas.firstPressedKey();
        if (25 == GameCanvas.runState || GameCanvas.runState == 30) {
            if (keyAction == 1) {
                selectedOption = 0;
            } else if (keyAction == 2) {
                selectedOption = 1;
            } else if (keyAction != 5 && keyAction != 18 || selectedOption != 0) {
                if ((keyAction == 5 || keyAction == 18) && selectedOption == 1) {
                    selectedOption = 1;
                    if (confirmPending && (messageType == 0 || messageType == 2) || confirmPending) {
                        setState(28, -1, -1);
                        initPauseMenu();
                    } else {
                        setState(8, -1, -1);
                    }
                }
            } else {
                // Confirm on the upper option. For example, from state 25 with confirmPending set
                // and messageType 0, pressing 1 then 5 restarts level 0. Type 2 in the pause
                // context, or any type outside it, goes to state -2.
                selectedOption = 1;
                if (confirmPending && messageType == 0) {
                    updatePhase(0);
                } else if (confirmPending && messageType == 2) {
                    setState(-2, -1, -1);
                } else if (!confirmPending) {
                    setState(-2, -1, -1);
                } else {
                    setState(8, -1, -1);
                }
            }
        }

        // Soft-key handling runs after the dialog block and does not depend on it, so in a dialog
        // state a press of 18 is handled by both blocks in the same call. For type 4, iconSelected
        // decides which soft key acts, matching the soft keys updateHelpItems shows.
        if (keyAction == 18) {
            selectedOption = 1;
            switch (messageType) {
                case 1:
                    setState(20, -1, -1);
                    break;
                case 3:
                    resetPlayerData();
                    setState(8, -1, -1);
                    break;
                case 4:
                    if (iconSelected != -1) {
                        setState(37, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        } else if (keyAction == 19) {
            selectedOption = 1;
            switch (messageType) {
                case 0:
                    setState(28, -1, -1);
                    initPauseMenu();
                    break;
                case 2:
                    if (confirmPending) {
                        setState(28, -1, -1);
                        initPauseMenu();
                        break;
                    }
                    setState(8, -1, -1);
                    break;
                case 3:
                    setState(11, -1, -1);
                    break;
                case 4:
                    if (iconSelected == -1) {
                        setState(11, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        // Any real key press forces a full repaint of the message screen on the next draw.
        if (keyAction > 0) needsRedraw = true;
    }

    private static void showVersion() {
        if (GameCanvas.runState != 24 && GameCanvas.runState == 19) {
            boolean paused = confirmPending;
            String[] options = {GameCanvas.getString(2), GameCanvas.getString(13)};
            int[] optionIds = {0, 1};
        }
        // Starts the help pages from the first page and asks for a full repaint.
        buttonFocus = 0;
        needsRedraw = true;
    }

    /**
     * initButtons runs first, then both arrow players are placed at x 60 on the two arrow strips
     * and started. The flags show only the lower arrow, because the list starts scrolled to the
     * top.
     */
    private static void initPauseMenu() throws Exception {
        initButtons();
        levelFont.setOffset(60, rightX);
        levelFont.play(1, -1);
        leftMenu.setOffset(60, leftX);
        leftMenu.play(0, -1);
        hasPrevPage = false;
        leftVisible = true;
        menuFocus = 0;
        firstVisible = 0;
        confirmPending = true;
    }

    private static void drawPauseMenu(Graphics graphics) throws Exception {
        if (needsRedraw || GameCanvas.justResumed) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            // Rows are centred vertically: half the height, minus half of visibleCount rows, plus
            // 3. With height 320 and rowHeight 30 the first row starts at 160 - 60 + 3 = 103.
            // Frame 1 of sprites[7] marks the row under menuFocus, and frame 0 is used for
            // the others.
            int startY = (GameCanvas.height >> 1) - (visibleCount * rowHeight >> 1) + 3;
            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                if (menuFocus == i) {
                    sprites[7].paint(graphics, 1, GameCanvas.width >> 1, startY, 0);
                } else {
                    sprites[7].paint(graphics, 0, GameCanvas.width >> 1, startY, 0);
                }

                // the music entry shows its current on/off state
                drawFontText(0, font,
                        delayFrames[i] == 31
                        ? new StringBuffer().append(GameCanvas.getString(13)).append(" ").append(GameCanvas.getString(musicEnabled ? 18 : 19)).toString()
                        : GameCanvas.getString(delayFrames[i % delayFrames.length]), GameCanvas.width >> 1, startY + (sprites[7].getFrameHeight(1) >> 1), 3);

                startY += rowHeight;
            }
            needsRedraw = false;
        }

        // On each frame the two arrow strips, sized from frame 2 of sprites[7], are filled
        // over so that the arrows animate without a full repaint. The clip is then opened again to
        // the whole screen.
        GameCanvas.setClipRect(60, leftX - 3, sprites[7].getFrameWidth(2) + 1, sprites[7].getFrameHeight(2) + 4);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(60, rightX, sprites[7].getFrameWidth(2) + 1, sprites[7].getFrameHeight(2) + 10);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);

        if (hasPrevPage) {
            leftMenu.setOffset(60, leftX - 3);
            // When both arrows are visible, the upper one is moved to the lower one's frame so
            // they animate in step.
            if (leftVisible) {
                leftMenu.seekFrame(levelFont.frameIndex);
            }
            leftMenu.draw();
            leftMenu.update(1);
        }
        if (leftVisible) {
            levelFont.draw();
            levelFont.update(1);
        }
        // Saves the previous soft keys only while they are not already the pause pair, so repeated
        // frames never overwrite the saved values with (0, 2).
        if (layoutIndex != 0 && layoutRows != 2) {
            savedX = layoutIndex;
            savedY = layoutRows;
        }
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        setSoftKeys(0, 2);
        drawSoftKeys();
    }

    /**
     * Acts on the highlighted pause entry. 0 resumes: it restores the saved soft keys, enters
     * state 17, leaves the pause context and restarts the countdown from startTime. 1 toggles music.
     * 2 opens state 23 through showVersion. 3 and 4 open states 30 and 25.
     */
    private static void selectPauseMenuItem() throws Exception {
        if (menuFocus == 0) {
            setSoftKeys(savedX, savedY);
            drawSoftKeys();
            setState(17, -1, -1);
            menuFocus = 0;
            confirmPending = false;
            lastTime = startTime;
            // When resuming into repaint state 30, the number-key mapping is also restored.
            if (state == 30) {
                setCursorKeys();
                return;
            }
        } else {
            if (menuFocus == 1) {
                // The assignment flips musicEnabled inside the test, so track 4 starts only when
                // music was just turned on. The redraw request updates the on/off text of the
                // music row.
                if (musicEnabled = !musicEnabled) {
                    playTrack(4);
                }
                needsRedraw = true;
                return;
            }
            if (menuFocus == 2) {
                setState(23, -1, -1);
                showVersion();
                return;
            }
            if (menuFocus == 3) {
                setState(30, -1, -1);
                return;
            }
            if (menuFocus == 4) {
                setState(25, -1, -1);
            }
        }
    }

    /**
     * Clears the name editor. A value of -1 for the last key time and code marks that no key has
     * been seen yet, and the cursor key mapping is set up again.
     */
    private static void resetNameInput() throws Exception {
        bottomOffset = 10;
        charHeight = 17;
        playerName = "";
        frameSubtitle = "";
        frameDuration = -1L;
        cursorPos2 = -1;
        charSeparator = '\0';
        charIndex2 = 0;
        setCursorKeys();
    }

    /**
     * Maps MIDP number keys 2, 4, 6, 8 and 5 (key codes 50, 52, 54, 56, 53) to the game codes 8,
     * 10, 12, 14 and 11.
     */
    private static void setCursorKeys() {
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
    }

    /**
     * Starts four empty slots. Without stored weapon data, the weapon in use is put in slot 0 and
     * marked in used before shuffleOrder(1) runs, and the cursor starts on it.
     */
    private static void initSlots() {
        randomBytes = new byte[4];
        order = new int[4];
        if (frameLoaded) {
            shuffleOrder(0);
            selectedIndex = order[0];
        } else {
            selectedIndex = order[0] = selectedAvatar;
            randomBytes[selectedAvatar] = 1;
            shuffleOrder(1);
        }

    }

    /**
     * Switches both arrow players to sprites[7] and centres them horizontally by half the
     * width of frame 2. The upper one sits at mid-screen, and the lower one sits 36 pixels above
     * the bottom.
     */
    private static void initMenuItems2() throws Exception {
        menuCodes[0] = hasSave ? 51 : 52;
        helpIndex = 0;

        leftMenu.setSheet(sprites[7]);
        leftMenu.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), (GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 4);
        leftMenu.play(0, -1);

        levelFont.setSheet(sprites[7]);
        levelFont.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), GameCanvas.height - 36);
        levelFont.play(1, -1);
    }

    /**
     * Draws the three-item menu. A full repaint draws the background from sprites[4], then
     * each row, with the row at helpIndex highlighted by frame 1.
     */
    private static void updatePauseMenu(Graphics graphics) throws Exception {
        if (needsRedraw || GameCanvas.justResumed) {
            sprites[4].paint(graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);

            int startY = 0;
            for (int i = 0; i < menuCodes.length; i++) {

                int spaceNum = 0;
                if (helpIndex == i) spaceNum = 1;

                // Rows start smallGap + 8 below mid-screen and step by rowHeight, and each label
                // is drawn 2 pixels lower than its frame.
                sprites[7].paint(graphics, spaceNum, GameCanvas.width >> 1, (GameCanvas.height >> 1) + smallGap + startY + 8, 0);

                drawFontText(0, font, GameCanvas.getString(menuCodes[i]), GameCanvas.width >> 1, (GameCanvas.height >> 1) + smallGap + startY + 10, 17);

                startY += rowHeight;

            }

            setSoftKeys(0, 2);
            drawSoftKeys();
            needsRedraw = false;
        }

        // Repainting the background only inside the two arrow strips erases the last arrow frame.
        // The scaled offsets widen each strip slightly around frame 2's size.
        GameCanvas.setClipRect((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), (GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2, sprites[7].getFrameWidth(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2, sprites[7].getFrameHeight(2) + (8 * GameConfig.defaultHeight / 160 + 1) / 2);
        sprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

        GameCanvas.setClipRect((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), GameCanvas.height - (28 * GameConfig.defaultHeight / 160 + 1) / 2, sprites[7].getFrameWidth(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2, sprites[7].getFrameHeight(2) + (10 * GameConfig.defaultHeight / 160 + 1) / 2);
        sprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);

        if (hasLeftArrow) {
            // The arrows are moved again on each frame because the offsets depend on the current
            // frame size. The upper arrow follows the lower one's frame index when both are shown.
            if (hasRightArrow) {
                leftMenu.seekFrame(levelFont.frameIndex);
            }
            leftMenu.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), (GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 4 - 8);
            leftMenu.draw();
            leftMenu.update(1);
        }
        if (hasRightArrow) {
            levelFont.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), GameCanvas.height - (18 * GameConfig.defaultHeight / 160 + 1) / 2 - 4);
            levelFont.draw();
            levelFont.update(1);
        }
    }

    /**
     * Info screen, drawn only on a full repaint: a title, then one label and value per row, with
     * labels at footerGap and values at bodyHeight, 15 pixels apart.
     */
    private static void updateHelpItems(Graphics graphics) throws Exception {
        if (needsRedraw || GameCanvas.justResumed) {
            sprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

            int startY = 25 + halfButtonGap;
            drawFontText(0, font, GameCanvas.getString(43), GameCanvas.width >> 1, 25 + iconSize, 3);
            for (int i = 0; i < helpTextIds.length; i++) {
                drawFontText(0, font, GameCanvas.getString(helpTextIds[i]), footerGap, startY, 6);
                String str = "";
                switch (helpTextIds[i]) {
                case 44:
                    str = playerName;
                    break;
                case 45:
                    str = "" + gold;
                    break;
                case 46:
                    str = "" + bestRecord;
                    break;
                case 47:
                    str = "" + maxLevel;
                    break;
                case 48:
                    // The energy value is levelBonus() only when hasSave is set and
                    // 500 otherwise, followed by a literal "[" character.
                    str = "" + (hasSave ? levelBonus() : 500) + "[";
                    break;
                default:
                    break;
                }

                drawFontText(0, font, str, bodyHeight, startY, 6);
                startY += 15;

            }
            // With a pending level-up (iconSelected not -1) only soft key 1 is offered; otherwise
            // only soft key 2 is offered.
            if (iconSelected != -1) {
                setSoftKeys(1, -1);
            } else {
                setSoftKeys(-1, 2);
            }
            drawSoftKeys();
            needsRedraw = false;
        }
    }

    /**
     * Turns on the four-row slot list and highlights its first row; updateSlotDrawer draws rows
     * only while textmode is set.
     */
    private static void setGridDimension() {
        inSettings = true;
        gridSelection = 0;
    }

    private static void updateSlotDrawer() throws Exception {
        if (needsRedraw) {
            sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
            int itemSpaceOffset = 0;
            int tempItemNum = inSettings ? 4 : 0;
            for (int i = 0; i < tempItemNum; i++) {
                int index = inSettings ? i : i + 4;
                int x = inSettings ? slotX1 : buttonY;
                // Rows are spread around the base y: the first is ((4 - 1) >> 1) = 1 row above it.
                // With rowHeight 30 the rows fall at base - 30, base, base + 30 and base + 60.
                // Each frame is drawn half its height above y so the centred text sits inside it.
                int y = (inSettings ? slotY1 : footerY) + itemSpaceOffset - ((tempItemNum - 1) >> 1) * rowHeight;
                if (gridSelection == i) {
                    sprites[7].paint(GameCanvas.graphics, 1, x, y - (sprites[7].getFrameHeight(1) >> 1), 0);
                } else {
                    sprites[7].paint(GameCanvas.graphics, 0, x, y - (sprites[7].getFrameHeight(0) >> 1), 0);
                }

                String str = GameCanvas.getString(56 + index);
                drawFontText(0, font, str, x, y, 3);

                // Rows with an index above maxLevel draw their name a second time in font 1.
                if (i > maxLevel) {
                    drawFontText(1, font, str, x, y, 3);
                }
                itemSpaceOffset += rowHeight;
            }
            // When the highlighted row is above maxLevel, string 60 is shown near the bottom with
            // "$" replaced by the name of the row above. For example, with row 2 highlighted and
            // maxLevel 1, string 57 is inserted.
            if (gridSelection > maxLevel) {
                // replace the "$" placeholder with the name of the previous entry
                final String key = "$";
                String original = GameCanvas.getString(60);
                String source = original;
                String replacement = GameCanvas.getString(56 + gridSelection - 1);
                String tmp;
                int index = original.indexOf(key);
                if (index == -1) {
                    tmp = source;
                } else {
                    // The shared buffer is created once and emptied before use so earlier text
                    // never leaks into the message.
                    if (messageBuffer == null) {
                        messageBuffer = new StringBuffer();
                    }
                    if (messageBuffer.length() > 0) {
                        messageBuffer.delete(0, messageBuffer.length());
                    }

                    messageBuffer.append(source).delete(index, index + key.length()).insert(index, replacement);
                    tmp = messageBuffer.toString();
                }
                // Wraps to the full screen width and draws the message centred 15 pixels above the
                // bottom in font 2.
                short[] lines = font.wrapText(tmp, GameCanvas.width);
                font.setCurrentFont(2);
                font.drawWrappedLines(GameCanvas.graphics, tmp, lines, GameCanvas.width >> 1, GameCanvas.height - 15, 0, 100, 3);
            }
            setSoftKeys(0, 2);
            drawSoftKeys();
            needsRedraw = false;
        }
    }

/*
 * Draws every screen of the game onto the GameCanvas graphics: the title, bordered message boxes,
 * the three-second countdowns and the play screens of modes 1, 2 and 4, all chosen from the static
 * state and mode fields. drawFrame is the per-frame entry point. When needsRedraw is set it
 * repaints a screen in full, and otherwise it narrows the clip to the parts that change; at the
 * end it clears needsRedraw and draws the soft keys. setLabelText fills statusText from the string
 * table, substituting placeholder characters, and starts a closeButton sequence that
 * drawStatusLine later advances and draws the wrapped text over. Layout sizes are computed once
 * from the GameConfig default dimensions, and all state is static and shared by every method.
 */

    /**
     * Chooses what to paint from state and then mode. It ends by clearing needsRedraw and drawing
     * soft keys, except in the mode 2 countdown, which returns early and does both itself.
     */
    private static void drawFrame() throws Exception {
        // A full repaint restarts text scrolling at the top-left offset.
        if (GameController.needsRedraw) {
            int n = 0;
            SpriteSheet.scrollTop = n;
            SpriteSheet.scrollOffsetX = n;
        }
        // Starts every frame from a full-screen clip; the branches below narrow it when only part
        // of the screen changes.
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (GameController.state == 0) {
            // Track 3 starts on the first full title repaint, but not on a frame right after a
            // resume.
            if (GameController.needsRedraw && !GameCanvas.justResumed && GameController.firstFail) {
                playTrack(3);
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                GameController.firstFail = false;
            }
            else if (GameCanvas.justResumed) {
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            else if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, GameCanvas.height - barHeight - 15, GameCanvas.width, GameController.font.getHeightOf(0));
            }
            GameController.sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
            // The prompt shows on frames whose count modulo 10 is 6 to 9, so it is visible for
            // four of every ten frames.
            if (GameCanvas.frameCount % 10 > 5) {
                drawFontText(0, GameController.font, GameCanvas.getString(22), GameCanvas.width >> 1, GameCanvas.height - barHeight - 15, 17);
            }
            // Until frameLoaded is set, the title also shows a badge with the level name, taken
            // from string 56 plus curLevel.
            if (!GameController.frameLoaded) {
                GameController.sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, GameCanvas.height - 20, 0);
                drawFontText(0, GameController.font, "-- " + GameCanvas.getString(56 + GameController.curLevel) + " --", GameCanvas.width >> 1, GameCanvas.height - 16 - 1, 17);
            }
            setSoftKeys(-1, -2);
        }
        else if (GameController.state == 24 || GameController.state <= 2 || GameController.state == 4 || GameController.state == 18 || GameController.state == 19 || GameController.state == 28 || GameController.state == 33 || GameController.state == 20) {
            // The message box sits on a bottom band 100 pixels tall, and partial frames repaint
            // only that band or the lowest 70 pixels.
            final int bannerY = GameCanvas.height - 100;
            if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, GameCanvas.height - 70, GameCanvas.width, 70);
            }
            GameController.sprites[4].paint(GameCanvas.graphics, 6, GameCanvas.width / 2, GameCanvas.height / 2, 0);
            if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, bannerY, GameCanvas.width, 100);
            }
            if (GameController.needsRedraw) {
                // Sizes the box for the lines still to show, capped at three: with charStart 2 and
                // charCount 4, two lines are framed.
                final int layoutRowIcons = layoutRowIcons(bannerY, (GameController.charCount - GameController.charStart < 3) ? (GameController.charCount - GameController.charStart) : 3, GameController.backSprite, 0, true);
                GameController.backSprite.setCurrentFont(1);
                if (GameController.charCount - GameController.charStart > 3) {
                    // more lines follow: show the continuation marker
                    GameController.font.drawText(GameCanvas.graphics, ">>", GameController.sprites[5].getFrameWidth(21) - 3, bannerY - GameController.sprites[5].getFrameHeight(22) + 3 - 1, 24);
                    // The soft keys change with the content: one key while more text follows, two
                    // keys for a confirmation, otherwise the plain continue key.
                    setSoftKeys(4, -2);
                }
                else if (GameController.confirmPending) {
                    setSoftKeys(6, 7);
                }
                else {
                    setSoftKeys(1, -2);
                }
                // The returned height is subtracted from the band top so that the lines start
                // inside the frame that was just drawn.
                GameController.backSprite.drawWrappedLines(GameCanvas.graphics, GameController.statusText, GameController.charWidths, GameCanvas.width >> 1, bannerY - layoutRowIcons, GameController.charStart, 3, 3);
            }
            GameController.closeButton.draw();
            GameController.closeButton.update(1);
            // In state 1 the back button plays on top until its sequence finishes, then keeps
            // showing its last frame.
            if (GameController.state == 1 && GameController.mode == 1) {
                GameController.backButton.draw();
                if (!GameController.backButton.isFinished()) {
                    GameController.backButton.update(1);
                }
            }
        }
        else if (GameController.mode == 1) {
            if (GameController.state == 3) {
                drawMenu(GameController.order.length);
            }
            else if (GameController.state == 5 && GameController.elapsedTime != 0L) {
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawColumns();
                }
                // three-second countdown before the round starts
                GameController.statusText = 3L - (GameController.startTime - GameController.elapsedTime) / 1000L + "";
                // Example: 1500 ms after the start mark, 3 - 1 = 2 shows "2"; from 3000 ms on the
                // result is below 1 and "TOP" is shown instead.
                if (3L - (GameController.startTime - GameController.elapsedTime) / 1000L < 1L) {
                    GameController.statusText = "TOP";
                }
                drawStatusLine();
                // Once more than three whole seconds have passed, elapsedTime is set to -1.
                if ((GameController.startTime - GameController.elapsedTime) / 1000L > 3L) {
                    GameController.elapsedTime = -1L;
                }
            }
            else if (GameController.needsRedraw) {
                drawOffscreen();
                drawColumns();
                if (GameController.state == 14 || GameController.state == 31 || GameController.state == 16 || GameController.state == 5 || GameController.state == 12) {
                    drawStatusLine();
                }
                else if (GameController.state == 6) {
                    drawQuestion();
                    drawStatusLine();
                }
                else if ((GameController.state >= 10 && GameController.state <= 13) || GameController.state == 32) {
                    if (GameController.activeColumn > 0) {
                        drawStatusLine();
                    }
                    drawChoices();
                }
                if (GameController.state == 16) {
                    drawPrompt();
                }
            }
            else if (GameController.state == 6) {
                if (GameController.flagX) {
                    drawColumnCursor(0);
                }
                if (GameController.footerVisible) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, 25 + GameController.cursorPosition);
                    drawQuestion();
                }
            }
            else if (GameController.state == 9) {
                drawColumnCursor(GameController.activeColumn);
            }
            else if ((GameController.state >= 10 && GameController.state <= 13) || GameController.state == 32) {
                // Column 0 also repaints the choices when the cursor moved, and always repaints
                // the hint box, whose clip equals frame 0 of sheet 8 placed at (5, 75).
                if (GameController.activeColumn == 0) {
                    drawColumnCursor(GameController.activeColumn);
                    if (GameController.cursorMoved) {
                        GameCanvas.setClipRect(0, 0, GameCanvas.width, 25 + GameController.cursorPosition);
                        if (GameController.iconMode == -1) {
                            drawOffscreen();
                        }
                        drawChoices();
                    }
                    GameCanvas.setClipRect(5, 75, GameController.sprites[8].getFrameWidth(0), GameController.sprites[8].getFrameHeight(0));
                    drawTimer2();
                }
                else {
                    drawColumnCursor(GameController.activeColumn);
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, 40);
                }
            }
        }
        else if (GameController.mode == 2) {
            if (GameController.state == 3) {
                drawMenu(GameController.order.length);
            }
            else if (GameController.state == 21) {
                if (GameController.needsRedraw) {
                    GameController.sprites[20].paint(GameCanvas.graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    drawNumbers();
                }
            }
            else if (GameController.state == 22) {
                // While an exit is pending, choiceChanged is forced on and never cleared, so the
                // selection is redrawn on every frame.
                if (GameController.hasExitPending) {
                    GameController.choiceChanged = true;
                }
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawNumbers();
                    drawStatusLine();
                }
                if (GameController.needsRedraw || GameController.choiceChanged) {
                    if (!GameController.hasExitPending) {
                        GameController.choiceChanged = false;
                    }
                    drawSelection();
                }
            }
            else if (GameController.state >= 6 && GameController.state <= 13) {
                // Mode 2 countdown: it draws its own soft keys and clears needsRedraw because the
                // return below skips the common ending of drawFrame.
                if (GameController.state == 6 && GameController.elapsedTime != 0L) {
                    setSoftKeys(-1, -2);
                    drawSoftKeys();
                    GameController.playerReady = true;
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawResult();
                        GameController.sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameController.bannerY, 0);
                        drawBanner();
                        drawPanel();
                        GameController.needsRedraw = false;
                    }
                    GameController.statusText = 3L - (GameController.startTime - GameController.elapsedTime) / 1000L + "";
                    if (3L - (GameController.startTime - GameController.elapsedTime) / 1000L < 1L) {
                        GameController.statusText = "TOP";
                    }
                    // After three seconds the round starts: the keys switch, reset2 runs and a
                    // full repaint is requested for the next frame.
                    if ((GameController.startTime - GameController.elapsedTime) / 1000L > 3L) {
                        setSoftKeys(1, -2);
                        GameController.elapsedTime = -1L;
                        reset2();
                        GameController.needsRedraw = true;
                    }
                    GameController.font.setCurrentFont(0);
                    GameController.sprites[10].paint(GameCanvas.graphics, 17, (GameCanvas.width >> 1) + 20, 1, 0);
                    GameController.font.drawText(GameCanvas.graphics, GameController.statusText, (GameCanvas.width >> 1) + 20, 5, 17);
                    // The countdown number is painted last, over a frame of sheet 10 near the top
                    // centre.
                    return;
                }
                if (GameController.needsRedraw) {
                    GameController.hintsEnabled = true;
                    GameController.timerEnabled = true;
                    drawOffscreen();
                    drawResult();
                    drawPanel();
                    paintFrame();
                }
                else {
                    // animating asks for one repaint of the grid area (gridColumns by gridHeight
                    // at 3, 3) and is consumed here.
                    if (GameController.animating) {
                        GameController.animating = false;
                        GameCanvas.setClipRect(3, 3, GameController.gridColumns, GameController.gridHeight);
                        drawOffscreen();
                        drawBanner();
                        drawCategoryIcon();
                        drawPanel();
                    }
                    // The score area is repainted from iconY down in states 10 to 13, otherwise in
                    // a band from bannerY that is cursorPosition tall.
                    if (GameController.footerVisible || GameController.state == 6) {
                        if (GameController.state >= 10 && GameController.state <= 13) {
                            GameCanvas.setClipRect(0, GameController.iconY, GameCanvas.width, GameCanvas.height - GameController.iconY);
                        }
                        else {
                            GameCanvas.setClipRect(0, GameController.bannerY, GameCanvas.width, GameController.cursorPosition);
                        }
                        if (GameController.hintsEnabled) {
                            drawOffscreen();
                        }
                        paintFrame();
                    }
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The timer is drawn only until playerReady is set, which the countdown branch
                // does.
                if (!GameController.playerReady) {
                    drawTimer();
                }
            }
            else if (GameController.state == 23) {
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawResult();
                    drawBanner();
                    drawTimer();
                    drawPanel();
                    drawStatusLine();
                    setSoftKeys(1, -2);
                }
                else if (GameController.animating) {
                    GameController.animating = false;
                    GameCanvas.setClipRect(3, 3, GameController.gridColumns, GameController.gridHeight);
                    drawOffscreen();
                    drawBanner();
                    drawCategoryIcon();
                    drawPanel();
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            else if (GameController.state == 16 && GameController.needsRedraw) {
                drawOffscreen();
                GameController.iconLocked = true;
                drawNumbers();
                GameController.iconLocked = false;
                drawStatusLine();
                drawPrompt();
                setSoftKeys(1, -2);
            }
        }
        else if (GameController.mode == 4) {
            if (GameController.state == 3) {
                drawMenu(GameController.order.length);
            }
            else if (GameController.state != 27) {
                if (GameController.state == 29) {
                    // The countdown runs only while elapsedTime is non-zero and either dialogType
                    // is 2, or dialogType is 1 and the parity of questionIndex2 differs from
                    // helpHeight.
                    if (GameController.elapsedTime != 0L && (GameController.dialogType == 2 || (GameController.dialogType == 1 && GameController.questionIndex2 % 2 != GameController.helpHeight))) {
                        if (GameController.needsRedraw) {
                            drawOffscreen();
                            drawPhase1StartStand();
                            drawStart();
                        }
                        else {
                            // Partial repaints cover a band from clipY that is twice contentHeight
                            // tall.
                            GameCanvas.setClipRect(0, GameController.clipY, GameCanvas.width, GameController.contentHeight + GameController.contentHeight);
                            drawOffscreen();
                            drawPhase1StartStand();
                            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        }
                        GameController.statusText = 3L - (GameController.startTime - GameController.elapsedTime) / 1000L + "";
                        if (3L - (GameController.startTime - GameController.elapsedTime) / 1000L < 1L) {
                            GameController.statusText = "TOP";
                        }
                        if ((GameController.startTime - GameController.elapsedTime) / 1000L > 3L) {
                            GameController.elapsedTime = -1L;
                        }
                    }
                    else if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawPhase1StartStand();
                        drawStart();
                    }
                    else if (GameController.pendingSubmenu) {
                        GameController.pendingSubmenu = false;
                        drawStart();
                    }
                    drawStatusLine();
                }
                else if (GameController.state == 6) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawPhase1StartStand();
                        drawPhase1Stand();
                    }
                    else {
                        // Chooses a footer clip: animating repaints a full-width strip of
                        // headerOffset plus borderInset; otherwise exitRequested picks the left
                        // half and its absence the right half, each headerOffset tall.
                        if (GameController.pendingPanel || GameController.animating) {
                            GameController.tipsEnabled = true;
                            int clipLeft;
                            int clipTop;
                            int clipWidth;
                            int clipHeight;
                            if (GameController.animating) {
                                GameController.animating = false;
                                clipLeft = 0;
                                clipTop = GameCanvas.height - GameController.headerOffset - GameController.borderInset;
                                clipWidth = GameCanvas.width;
                                clipHeight = GameController.headerOffset + GameController.borderInset;
                            }
                            else {
                                GameController.pendingPanel = false;
                                if (GameController.exitRequested) {
                                    clipLeft = 0;
                                    clipTop = GameCanvas.height - GameController.headerOffset;
                                    clipWidth = GameCanvas.width >> 1;
                                    clipHeight = GameController.headerOffset;
                                }
                                else {
                                    clipLeft = GameCanvas.width >> 1;
                                    clipTop = GameCanvas.height - GameController.headerOffset;
                                    clipWidth = GameCanvas.width >> 1;
                                    clipHeight = GameController.headerOffset;
                                }
                            }
                            // The same rectangle is applied before the background and again before
                            // the footer, so both are drawn inside it.
                            GameCanvas.setClipRect(clipLeft, clipTop, clipWidth, clipHeight);
                            drawOffscreen();
                            GameCanvas.setClipRect(clipLeft, clipTop, clipWidth, clipHeight);
                            drawFooter();
                            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        }
                        // Lines and the message are drawn on every partial frame with the full
                        // clip restored, and the footer flag is dropped afterwards.
                        drawAudienceLit();
                        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        drawPhase1Stand();
                        GameController.footerVisible = false;
                    }
                    setSoftKeys(-1, -2);
                }
                else if (GameController.state == 30) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawPhase1StartStand();
                        drawPhase1LightScreen();
                        setSoftKeys(1, -2);
                    }
                    else if (GameController.pendingList) {
                        GameController.pendingList = false;
                        drawPhase1LightScreen();
                    }
                    drawTimer2();
                }
                else if (GameController.state == 5 || GameController.state == 12) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawPhase1StartStand();
                    }
                    drawStatusLine();
                }
                else if (GameController.state == 13 || GameController.state == 11 || GameController.state == 31) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawPhase1StartStand();
                        drawPhase1LightScreen();
                    }
                    drawStatusLine();
                }
            }
        }
        // Clearing the flag here makes the next frame a partial one unless something sets it
        // again.
        needsRedraw = false;
        drawSoftKeys();
    }

    /**
     * Shows a result banner near the top: string 62 when the choice at the current column is
     * enabled, string 61 otherwise, with -1 treated as column 0.
     */
    private static void drawPrompt() throws Exception {
        // The first prompt also starts track 3 once, after stopMusic.
        if (firstFail) {
            stopMusic();
            playTrack(3);
            firstFail = false;
        }
        sprites[10].paint(GameCanvas.graphics, 17, GameCanvas.width >> 1, 25, 0);
        GameController.font.drawText(GameCanvas.graphics, GameCanvas.getString(enabledItems[order[activeColumn == -1 ? 0 : activeColumn]] ? 62 : 61), GameCanvas.width >> 1, 30, 17);
    }

    /**
     * Creates closeButton if needed and starts the given sequence on sheet 5, placed so that frame
     * 0 sits with its centre half its height above the bottom edge.
     */
    private static void openMenuAt(final int sequence) {
        if (closeButton == null) {
            closeButton = new AnimationPlayer();
        }
        closeButton.setSheet(sprites[5]);
        closeButton.setOffset(GameCanvas.width / 2, GameCanvas.height - (sprites[5].getFrameHeight(0) >> 1));
        closeButton.play(sequence, -1);
    }

    // Stacks frame pieces upward from the bottom edge until they cover the given number of text lines.
    private static int layoutRowIcons(final int bottom, final int lines, final SpriteSheet sheet, final int frameOffset, final boolean useMenuSheet) {
        int sheetIndex;
        int topFrame;
        int middleFrame;
        int bottomFrame;
        if (useMenuSheet) {
            sheetIndex = 5;
            topFrame = 20;
            middleFrame = 21;
            bottomFrame = 22;
        }
        else {
            sheetIndex = 10;
            topFrame = 11;
            middleFrame = 12;
            bottomFrame = 13;
        }
        // Pieces are drawn centred on the screen. covered counts half the bottom piece plus the
        // top piece, and middle pieces are added until it reaches the text height plus 6.
        int y = bottom - GameController.sprites[sheetIndex].getFrameHeight(bottomFrame);
        int covered = (GameController.sprites[sheetIndex].getFrameHeight(bottomFrame) >> 1) + GameController.sprites[sheetIndex].getFrameHeight(topFrame);
        GameController.sprites[sheetIndex].paint(GameCanvas.graphics, bottomFrame + frameOffset, GameCanvas.width >> 1, y, 0);
        // Example: line height 10 and 3 lines need 36. With bottom 10, top 8 and middle 12 pixels
        // tall, covered goes from 13 to 25 to 37, so two middle pieces are drawn.
        final int needed = sheet.getHeightOf(0) * lines + 6;
        while (covered < needed) {
            y -= GameController.sprites[sheetIndex].getFrameHeight(middleFrame);
            covered += GameController.sprites[sheetIndex].getFrameHeight(middleFrame);
            GameController.sprites[sheetIndex].paint(GameCanvas.graphics, middleFrame, GameCanvas.width >> 1, y, 0);
        }
        final int topY = y - GameController.sprites[sheetIndex].getFrameHeight(topFrame);
        GameController.sprites[sheetIndex].paint(GameCanvas.graphics, topFrame, GameCanvas.width >> 1, topY, 0);
        // Continuing the example, topY is bottom - 42, so the result is 42 - 37 / 2 = 24, the
        // offset from the bottom edge at which the caller starts its text.
        return bottom - topY - (covered >> 1);
    }

    /**
     * Loads string textId into statusText, fills in placeholder characters, wraps it to buttonY3
     * and starts the matching closeButton sequence on sheet 6.
     */
    private static void setLabelText(final int textId, final boolean largeFrame, final int style) {
        statusText = GameCanvas.getString(textId);
        // '*' takes bonusPoints. The other placeholders are '%' for a name, '{' for a plural "s",
        // '_' for bestScore and '#' for an answer text.
        if (statusText.indexOf('*') != -1) {
            replaceText("*", "" + bonusPoints);
        }
        if (statusText.indexOf('%') != -1) {
            // activeColumn is borrowed as 0 when it is -1 and restored afterwards, so the caller's
            // value is unchanged.
            final int savedColumn = GameController.activeColumn;
            if (GameController.activeColumn == -1) {
                GameController.activeColumn = 0;
            }
            String name;
            // At the answer column, or in mode 2, the name is the label of order[0] once
            // frameLoaded is set; otherwise it is the typed name, or the answer label if nothing
            // was typed.
            if (order[GameController.activeColumn] == selectedIndex || GameController.mode == 2) {
                final String firstLabel = GameController.choiceLabels2[order[0]];
                final String typedName = playerName;
                final String shownName = (typedName.length() == 0) ? GameController.choiceLabels2[selectedIndex] : typedName;
                name = (GameController.frameLoaded ? firstLabel : shownName);
            }
            else {
                name = GameController.choiceLabels2[GameController.order[GameController.activeColumn]];
            }
            replaceText("%", "" + name);
            GameController.activeColumn = savedColumn;
        }
        // The loop ends only when no '{' is left, so each replaceText call has to remove one. The
        // count is bonusPoints, or scores[0] in mode 2, and gets an "s" when above 1.
        while (statusText.indexOf('{') != -1) {
            int count = bonusPoints;
            if (GameController.mode == 2) {
                count = GameController.scores[0];
            }
            if (count > 1) {
                replaceText("{", "s");
            }
            else {
                replaceText("{", "");
            }
        }
        if (statusText.indexOf('_') != -1) {
            replaceText("_", "" + GameController.bestScore);
        }
        // In mode 1 '#' takes the answer text after activeIndex plus correctIndex; in mode 4 it is
        // removed; in other modes it stays.
        if (statusText.indexOf('#') != -1) {
            if (GameController.mode == 1) {
                replaceText("#", "" + answerChoices[activeIndex + GameController.correctIndex + 1]);
            }
            else if (GameController.mode == 4) {
                replaceText("#", "");
            }
        }
        // In state 23 the animation is placed at textWidth, otherwise at the top edge;
        // drawStatusLine uses the same rule for the text.
        closeButton.setSheet(sprites[6]);
        if (GameController.state == 23) {
            closeButton.setOffset(GameCanvas.width / 2, GameController.textWidth);
        }
        else {
            closeButton.setOffset(GameCanvas.width / 2, 0);
        }
        font.measureText(statusText);
        font.lineSpacing = GameController.defaultPadding;
        // Wrapping happens here and again on every drawStatusLine call, so playerIndex always
        // matches the current statusText.
        charWidths2 = font.wrapText(statusText, GameController.buttonY3);
        playerIndex = GameController.charWidths2[0];
        int sequence = 0;
        // Both frame sizes map the same way: style 1 gives sequence 2, style 2 gives sequence 4
        // and anything else 0. Text of more than one line takes the next sequence, so style 2 over
        // two lines plays sequence 5.
        if (!largeFrame) {
            if (style == 1) {
                sequence = 2;
            }
            else if (style == 2) {
                sequence = 4;
            }
        }
        else if (style == 1) {
            sequence = 2;
        }
        else if (style == 2) {
            sequence = 4;
        }
        if (GameController.playerIndex > 1) {
            ++sequence;
        }
        closeButton.play(sequence, 1);
    }

    /**
     * Advances the closeButton animation, replaying its sequence when it finishes, and draws the
     * wrapped statusText over it. In state 23 it skips the animation frame and draws at textWidth.
     */
    private static void drawStatusLine() throws Exception {
        if (GameController.state != 23) {
            GameController.closeButton.draw();
        }
        if (GameController.closeButton.isFinished()) {
            GameController.closeButton.play(GameController.closeButton.sequenceIndex, 1);
        }
        else {
            GameController.closeButton.update(1);
        }
        // Text is drawn only for sequences 0 to 5, which covers every sequence that setLabelText
        // can pick.
        if (GameController.closeButton.sequenceIndex >= 0 && GameController.closeButton.sequenceIndex <= 5) {
            final int top = (GameController.state == 23) ? GameController.textWidth : 0;
            GameController.font.measureText(GameController.statusText);
            GameController.font.lineSpacing = GameController.defaultPadding;
            GameController.charWidths2 = GameController.font.wrapText(GameController.statusText, GameController.buttonY3);
            GameController.playerIndex = GameController.charWidths2[0];
            if (GameController.state == 23 && GameController.mode == 2) {
                GameController.sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameController.bannerY, 0);
                GameController.sprites[6].paint(GameCanvas.graphics, 7, GameCanvas.width >> 1, GameController.textWidth, 0);
            }
            GameController.font.setCurrentFont(0);
            // The x position is the middle of a box buttonY3 wide that starts at cursorOffsetY,
            // and lines are drawn 4 pixels below the top.
            GameController.font.drawWrappedLines(GameCanvas.graphics, GameController.statusText, GameController.charWidths2, GameController.cursorOffsetY + (GameController.buttonY3 >> 1), top + 4, 0, GameController.playerIndex, 17);
        }
        setSoftKeys(-1, -2);
    }

    /**
     * Draws a centred loading bar at y that is barWidth wide and barHeight2 tall. total
     * must be non-zero because it is the divisor.
     */
    private static void drawProgressBar(final Graphics graphics, final int y, final int progress, final int total) {
        setSoftKeys(-1, -1);
        // Soft-key drawing errors are swallowed so that the bar itself is still painted.
        try {
            drawSoftKeys();
        }
        catch (Exception ex) {}
        graphics.setColor(-16777216);
        graphics.fillRect((GameCanvas.width - GameController.barWidth) / 2 - 1, y - 1, GameController.barWidth + 2, GameController.barHeight2 + 2);
        graphics.setColor(-12550000);
        // MIDP drawRect covers width plus one pixel, so width + 3 from x - 2 rings the filled
        // background with a one-pixel border.
        graphics.drawRect((GameCanvas.width - GameController.barWidth) / 2 - 2, y - 2, GameController.barWidth + 3, GameController.barHeight2 + 3);
        // Example: a 58-pixel bar with progress 3 of 4 fills 174 / 4 = 43 pixels; progress above
        // total is clamped to the full width.
        int filled = GameController.barWidth * progress / total;
        if (filled > GameController.barWidth) {
            filled = GameController.barWidth;
        }
        graphics.setColor(-1);
        graphics.fillRect((GameCanvas.width - GameController.barWidth) / 2, y, filled, GameController.barHeight2);
        // The label is hidden when runState is 2 or 3.
        if (GameCanvas.runState != 2 && GameCanvas.runState != 3) {
            GameController.backSprite.setCurrentFont(2);
            GameController.backSprite.drawText(graphics, "CHARGEMENT", GameCanvas.width >> 1, y - 15, 17);
        }
    }

    /**
     * Restarts backButton at the top centre with sequence 0 of sheet 10, played once.
     */
    private static void initMenuLayout() {
        GameController.backButton.setSheet(sprites[10]);
        GameController.backButton.setOffset(GameCanvas.width / 2 + 1, 25);
        GameController.backButton.play(0, 1);
    }

    /**
     * -1 selects the value 60, which equals the initial value of timeLimit.
     */
    private static void setFrameDelay(final int delay) {
        GameController.charWidth2 = ((delay == -1) ? 60 : delay);
    }

    /**
     * Adds the time since the last mark to activeTotal during the active phase and to iconStart
     * otherwise, then moves the mark. Example: with a mark of 1000 and startTime 1250 in the
     * active phase, activeTotal grows by 250 and the mark becomes 1250.
     */
    private static void accumulateTime() {
        // The current time is read from startTime, so callers must update startTime before calling
        // this method.
        final long now = GameController.startTime;
        if (!GameController.iconVisible) {
            GameController.iconStart += now - iconTime;
        }
        else {
            GameController.activeTotal += now - iconTime;
        }
        GameController.iconTime = now;
    }

    /**
     * Returns the part of the text revealed so far and builds the line-break table
     * (pairs of end index and line width) in frameShorts.
     */
    private static String wrapText(String str, SpriteSheet font, int clipW, int maxLines, int chunkSize, int lineHeightOverride) {
        if ((charsShown = (int) iconStart / charWidth2) > str.length()) {
            charsShown = str.length();
        }
        String shownText = str.substring(0, charsShown);
        SpriteSheet.scrollBottom = charsShown;
        font.measureText(shownText);
        font.lineSpacing = 0;

        short[] breaks = new short[100];
        int length = str.length();
        short lineWidth = 0;
        short pos = 1;
        short lastSpace = 0;
        boolean canBreak = false;
        short wordWidth = 0;
        int limit = clipW;
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = str.charAt(i)) == ' ') {
                lineWidth += font.spaceWidth;
                lastSpace = (short) i;
                canBreak = true;
                wordWidth = 0;
                if (lineWidth > limit) {
                    canBreak = false;
                    int j = lastSpace;
                    while (j >= 0 && str.charAt(j) == ' ') {
                        j--;
                        lineWidth -= font.spaceWidth;
                    }
                    for (; lastSpace < length && str.charAt(lastSpace) == ' '; lastSpace++) {
                    }
                    i = --lastSpace;
                    breaks[pos++] = (short) (lastSpace + 1);
                    breaks[pos++] = lineWidth;
                    lineWidth = 0;
                    limit = (pos >> 1) % maxLines < maxLines ? clipW : 0;
                }
            } else if (ch == '\n') {
                breaks[pos++] = (short) i;
                breaks[pos++] = lineWidth;
                lineWidth = 0;
                limit = (pos >> 1) % maxLines < maxLines ? clipW : 0;
                wordWidth = 0;
                canBreak = false;
            } else {
                int glyph;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = str.charAt(i);
                } else {
                    glyph = font.charMap[ch] & 0xff;
                }
                if (glyph >= font.getCharCount(0)) {
                    glyph = 0;
                }
                int tile;
                if ((tile = font.spriteIndex[glyph] & 0xff) >= font.tileCount) {
                    tile = 0;
                }
                int advance = font.getWidthOf(tile) + font.getCharGap();
                wordWidth += advance;
                if ((lineWidth += advance) > limit && canBreak) {
                    canBreak = false;
                    int j = lastSpace;
                    while (j >= 0 && str.charAt(j) == ' ') {
                        j--;
                        lineWidth -= font.spaceWidth;
                    }
                    breaks[pos++] = (short) (lastSpace + 1);
                    breaks[pos++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    limit = (pos >> 1) % maxLines < maxLines ? clipW : 0;
                    i = lastSpace;
                }
            }
        }
        if (lineWidth != 0) {
            breaks[pos++] = (short) length;
            breaks[pos++] = lineWidth;
        }
        breaks[0] = (short) (pos / 2);
        frameShorts = breaks;
        iconIndex = breaks[0];
        // cut the table at the last character revealed so far
        for (int line = 1; line <= frameShorts[0]; line++) {
            short lineEnd = frameShorts[(line << 1) - 1];
            if (charsShown < lineEnd) {
                frameShorts[(line << 1) - 1] = (short) charsShown;
                frameShorts[0] = (short) line;
                break;
            }
        }
        if (!iconVisible) {
            if (frameShorts[0] > iconSize2 + maxLines) {
                iconVisible = true;
                activeTotal = 0L;
            }
        } else if (activeTotal > 1000L) {
            iconVisible = false;
            delayFramesByte = 0;
            iconSize2 += maxLines;
            switch (mode) {
                case 1:
                    sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 25, 0);
                    break;
                case 2:
                    sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, bannerY, 0);
                    break;
                case 4:
                    sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 0, 0);
                    break;
                default:
                    break;
            }
        }
        return shownText;
    }

    private static boolean isDisplayComplete(String str) {
        if ((charsShown == str.length())) {
            return true;
        }
        return false;
    }

    private static void reset2() {
        charsShown = 0;
        iconSize2 = 0;
        iconVisible = false;
        iconStart = 0L;
        activeTotal = 0L;
        iconTime = startTime;
        setFrameDelay(-1);
    }

    private static void drawQuestion()
            throws Exception {
        if (firstFrame || needsRedraw) {
            sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 25, 0);
        }
        if (delayFramesByte <= 0) {
            firstFrame = false;
        } else {
            delayFramesByte = (byte) (delayFramesByte - 1);
        }
        if (state == 6) {
            inputEnabled = false;
        }
        int visLines = (cursorPosition - 6) / font.getHeightOf(0);
        String displayText = wrapText(answerChoices[activeIndex], font, cursorX - 6, visLines, 0, 0);
        font.setCurrentFont(2);
        SpriteSheet.scrolling = true;
        font.drawWrappedLines(GameCanvas.graphics, displayText, frameShorts, 8, 28, iconSize2, visLines, 20);
        SpriteSheet.scrolling = false;
        boolean complete = isDisplayComplete(answerChoices[activeIndex]);
        if (complete) {
            footerVisible = false;
        }
    }

    private static void drawChoices()
            throws Exception {
        int col;
        int i;
        if (activeColumn == 0) {
            i = 0;
            while (i < 4) {
                if (i == cursorIndex) {
                    if (state != 13 && state != 11) {
                        col = 2;
                    } else {
                        col = answerCorrect ? 3 : 4;
                    }
                } else {
                    col = 1;
                }
                if (iconMode == 0) {
                    if (i == cursorIndex) {
                        GameCanvas.setClipRect(0, i * (bonusX + 4), GameCanvas.width, bonusX);
                    } else {
                        GameCanvas.setClipRect(0, 0, 0, 0);
                    }
                }
                sprites[10].paint(GameCanvas.graphics, col, GameCanvas.width / 2,
                                  i * (bonusX + 4), 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, cursorIndex * (bonusX + 4) + 4);
                String choiceText;
                String choiceText2 = choiceText = answerChoices[activeIndex + (i + 1)];
                if (choiceText == null) {
                    choiceText2 = "X";
                }
                font.measureText(choiceText2);
                int textY = bonusX - font.getHeightOf(0) >> 1;
                if (columnLocked[i]) {
                    font.setCurrentFont(1);
                } else {
                    font.setCurrentFont(0);
                }
                if (state == 32) {
                    if (i != cursorIndex || GameCanvas.frameCount % 2 <= 1) {
                        if (i == cursorIndex && GameCanvas.frameCount % 2 == 1) {
                            blinkCount++;
                            new StringBuffer().append("blink_count::-------").append(blinkCount);
                        }
                        font.drawText(GameCanvas.graphics, choiceText2, 3 + (GameCanvas.width >> 1),
                                      textY + i * (bonusX + 4), 17);
                    }
                } else {
                    font.drawText(GameCanvas.graphics, choiceText2, 3 + (GameCanvas.width >> 1),
                                  textY + i * (bonusX + 4), 17);
                    cursorMoved = false;
                    iconMode = -1;
                    inputEnabled = false;
                }
                i++;
            }
            if (!(state == 32 && blinkCount >= 2) && !(fadeLevel == 4 && state != 32)) {
                return;
            }
            cursorMoved = false;
            iconMode = -1;
            inputEnabled = false;
            return;
        }
        col = 25 + cursorPosition;
        col += 20;
        int extraColBoxSize = layoutRowIcons(col, 1, font, activeColumn, false);
        String choiceText = answerChoices[activeIndex + (cursorIndex + 1)];
        font.measureText(choiceText);
        drawFontText(0, font, choiceText, GameCanvas.width >> 1, col - extraColBoxSize, 3);
        inputEnabled = false;
        iconMode = -1;
    }

    private static void drawColumns() {
        int i = 0;
        while (i < animTick) {
            int iconFrame = 1;
            if (awaitingInput && activeColumn == i) {
                iconFrame = 2;
            }
            sprites[2].paint(GameCanvas.graphics, iconFrame, columnX + i * 33,
                             GameCanvas.height - 7, 3);
            scoreFont.setCurrentFont(2);
            if (flags[i] == 2) {
                scoreFont.setCurrentFont(1);
            }
            if (scores[i] > 9) {
                scores[i] = 9;
            }
            String scoreStr = new StringBuffer().append(scores[i]).append("").toString();
            scoreFont.drawTextAt(scoreStr, columnX + i * 33, GameCanvas.height - 7, 3, false);
            i++;
        }
    }

    private static boolean isGameOver() {
        int lockedCount = 0;
        int filledColumns = 0;
        int i = 0;
        while (i < flags.length) {
            if (flags[i] > 0) {
                filledColumns++;
                if (flags[i] == 2) {
                    lockedCount++;
                }
            }
            i++;
        }
        if (lockedCount >= 3) {
            return true;
        }
        if (mode == 1 && filledColumns == animTick - filledCount) {
            return true;
        }
        return false;
    }

    private static void beginAnswer(int activeColumn) {
        GameController.activeColumn = activeColumn;
        awaitingInput = true;
        state = 9;
        inputEnabled = true;
    }

    private static void drawColumnCursor(int i)
            throws Exception {
        GameCanvas.setClipRect(columnX + i * 33 - 16, GameCanvas.height - 14, 30, 14);
        drawOffscreen();
        drawColumns();
    }

    private static void judgeAnswer(int rightAnswer) {
        cursorMoved = true;
        if (answerCorrect) {
            new StringBuffer().append("darw ansr right").append(roundStamp);
            if (fastMode) {
                if (!packedLocked) {
                    if (mode == 1) {
                        scores[rightAnswer] = (scores[rightAnswer] + 9);
                    } else {
                        scores[rightAnswer] = (scores[rightAnswer] + 1);
                    }
                }
            } else {
                scores[rightAnswer] = (scores[rightAnswer] + bonusPoints);
            }
            state = 13;
            setLabelText(89 + randomInt(3), false, 1);
            inputEnabled = false;
            resetClocks(1);
            blinkCount = 0;
        } else {
            new StringBuffer().append("drw ansr wrong").append(roundStamp);
            resetClocks(2);
            state = 11;
            flags[activeColumn] = 2;
            columnLocked[cursorIndex] = true;
            setLabelText(92 + randomInt(2), false, 2);
            blinkCount = 4;
        }
    }

    private static void drawNumbers()
            throws Exception {
        int y = !iconLocked && state != 21 ? 48 : GameCanvas.height >> 1;
        int columnGap = columnSpacing;
        int baseX = (GameCanvas.width - columnSpacing * animTick >> 1) + (columnGap >> 1);
        int i = 0;
        while (i < animTick) {
            sprites[2].paint(GameCanvas.graphics, 0, baseX + i * columnGap, y, 0);
            sprites[16 + order[i]]
                    .paint(GameCanvas.graphics, 4, baseX + i * columnGap, y - 3, 3);
            sprites[2].paint(GameCanvas.graphics, 1, baseX + i * columnGap, y + 20, 3);
            scoreFont.setCurrentFont(2);
            scoreFont.drawTextAt(new StringBuffer().append(scores[i]).append("").toString(), baseX + i * columnGap,
                                 y + 20, 3, false);
            i++;
        }
    }

    private static void drawSelection()
            throws Exception {
        if (order[currentColumn] != selectedIndex) {
            setSoftKeys(-1, -2);
        } else {
            setSoftKeys(0, -2);
        }
        int i = 0;
        while (i < 4) {
            int y2 = cellOffsetY + i * bonusX * 5 / 4;
            if (i == cursorIndex) {
                if (iconMode == 0) {
                    GameCanvas.setClipRect(0, y2, GameCanvas.width, 14);
                }
                sprites[10].paint(GameCanvas.graphics, 1, GameCanvas.width >> 1, y2, 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, y2 + 4);
            } else if (((iconMode == 1 || iconMode == 2) && i == hoverRow) || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, y2, 0);
            }
            String text = keyNames[i];
            font.measureText(text);
            int textY = bonusX - font.getHeightOf(0) >> 1;
            int type;
            if (hasExitPending) {
                if (i != cursorIndex || GameCanvas.frameCount % 4 <= 1) {
                    if (i == cursorIndex && GameCanvas.frameCount % 4 == 1) {
                        blinkCount += 1;
                    }
                    type = 0;
                    drawFontText(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
                    i++;
                    continue;
                }
                i++;
                continue;
            }
            if (((iconMode != 1) && (iconMode != 2)) || (i != hoverRow)) {
                if ((i != cursorIndex) && (!needsRedraw)) {
                    i++;
                    continue;
                }
            }
            if (choiceFlags[i]) {
                type = 1;
                drawFontText(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
            } else {
                type = 0;
                drawFontText(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
            }
            i++;
        }
    }

    private static void drawTimer()
            throws Exception {
        sprites[12].paint(GameCanvas.graphics, 0, GameCanvas.width - (cellHeight2 >> 1) - 3,
                          iconY - (cancelWidth >> 1), 0);
        String text;
        if (timeLimit - elapsedSec <= 9L) {
            text = new StringBuffer().append("0").append(timeLimit - elapsedSec).toString();
        } else {
            text = new StringBuffer().append("").append(timeLimit - elapsedSec).toString();
        }
        timerFont.measureText(text);
        int startY = iconY - (cancelWidth >> 1);
        timerFont.drawTextAt(text, GameCanvas.width - (cellHeight2 >> 1) - 3,
                             startY - (timerFont.getHeightOf(0) >> 1), 17, false);
    }

    private static void drawCategoryIcon() {
        sprites[16 + order[currentColumn]]
                .paint(GameCanvas.graphics, 1, GameCanvas.width - (footerY2 >> 1) - 3, 3 + boxWidth2, 0);
    }

    private static void drawResult()
            throws Exception {
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        drawCategoryIcon();
        sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, iconY, 0);
        String text = keyNames[choiceIds[currentColumn]];
        font.measureText(text);
        int textY = bonusX - font.getHeightOf(0) >> 1;
        drawFontText(0, font, text, (bonusY - (cellOffsetX - (GameCanvas.width - bonusY >> 1)) >> 1) + cellOffsetX - 6,
                   textY + iconY, 17);
        GameCanvas.setClipRect(0, iconY, GameCanvas.width, 2 * bonusX);
        drawBanner();
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    private static void drawPanel() {
        int boardX = gridColumns / 2 + 3;
        int boardY = gridHeight / 2 + 3;
        int padding = gridHeight - cellHeight * 5 >> 1;
        sprites[11].paint(GameCanvas.graphics, 0, boardX, boardY, 0);
        int row = 0;
        while (row <= 4) {
            int rowY = boardY - gridHeight / 2 + padding + cellHeight * row + (cellHeight >> 1);
            sprites[12].paint(GameCanvas.graphics, 1, boardX, rowY, 0);
            if (bestScore < 4 - row) {
                sprites[12].paint(GameCanvas.graphics, 3, boardX, rowY, 0);
            } else if (bestScore == 4 - row) {
                sprites[12].paint(GameCanvas.graphics, 4, boardX, rowY, 0);
            } else {
                sprites[12].paint(GameCanvas.graphics, 5, boardX, rowY, 0);
            }
            if (scores[currentColumn] == 4 - row && blinkOn) {
                sprites[11].paint(GameCanvas.graphics, 3, boardX, rowY, 0);
            }
            sprites[12].paint(GameCanvas.graphics, 6 + row, boardX, rowY, 0);
            row++;
        }
        if (cursorBlink) {
            saveClip();
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            sprites[10].paint(GameCanvas.graphics, 17, (GameCanvas.width >> 1) + 20, 1, 0);
            font.drawText(GameCanvas.graphics, GameCanvas.getString(100), (GameCanvas.width >> 1) + 20, 5, 17);
            GameCanvas.setClipRect(clipX, clipY2, clipW, channelIndex);
        }
    }

    private static void paintFrame()
            throws Exception {
        int i;
        if (state == 6) {
            if (hintsEnabled || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, bannerY, 0);
            }
            if (delayFramesByte <= 0) {
                hintsEnabled = false;
            } else {
                delayFramesByte = (byte) (delayFramesByte - 1);
            }
            int lines = (cursorPosition - 6) / font.getHeightOf(0);
            String displayText = wrapText(answerChoices[activeIndex], font,
                                          cursorX - (cellOffsetX - (GameCanvas.width - cursorX >> 1)),
                                          lines, 0, 0);
            font.setCurrentFont(2);
            SpriteSheet.scrolling = true;
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            font.drawWrappedLines(GameCanvas.graphics, displayText, frameShorts, cellOffsetX, bannerY + 3,
                                  iconSize2, lines, 20);
            SpriteSheet.scrolling = false;
            boolean complete = isDisplayComplete(answerChoices[activeIndex]);
            if (complete) {
                footerVisible = false;
            }
        } else if ((state >= 10) && (state <= 13)) {
            int localIconIndex;
            i = 0;
            while (i < fadeLevel) {
                if (i == cursorIndex) {
                    if (state != 13 && state != 11) {
                        localIconIndex = 2;
                    } else {
                        localIconIndex = answerCorrect ? 3 : 4;
                    }
                } else {
                    if (i != cursorIndex && i != hoverRow && !needsRedraw && fadeLevel == 4 && state != 11) {
                        i++;
                        continue;
                    }
                    localIconIndex = 1;
                }
                if ((fadeLevel <= 4 && i == fadeLevel - 1) || timerEnabled) {
                    sprites[10].paint(GameCanvas.graphics, localIconIndex, GameCanvas.width >> 1,
                                      iconY + i * bonusX, 0);
                }
                if (state == 11 && i == correctIndex) {
                    sprites[10].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, iconY + i * bonusX, 0);
                }
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 40,
                           iconY + cursorIndex * bonusX + 4);
                String choiceText;
                String choiceText2 = choiceText = answerChoices[activeIndex + (i + 1)];
                if (choiceText == null) {
                    choiceText2 = "X";
                }
                font.measureText(choiceText2);
                int textY = bonusX - font.getHeightOf(0) >> 1;
                if ((fadeLevel <= 4 && i == fadeLevel - 1) || timerEnabled) {
                    drawFontText(0, font, choiceText2,
                               (bonusY - (cellOffsetX - (GameCanvas.width - bonusY >> 1)) >> 1) + cellOffsetX,
                               textY + iconY + i * bonusX + 1, 17);
                }
                if (i == fadeLevel - 1) {
                    timerEnabled = false;
                }
                i++;
            }
            if (fadeLevel < 4) {
                footerVisible = true;
            } else {
                footerVisible = false;
            }
            if (fadeTarget <= 4 && fadeLevel < 4) {
                fadeLevel++;
                hoverRow = 3;
            }
            hintsEnabled = false;
        }
        drawBanner();
        GameCanvas.setClipRect(0, 0, 17, 77);
        drawPanel();
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    private static void drawBanner() {
        sprites[24].paint(GameCanvas.graphics, 0, 0, GameCanvas.height / 2, 0);
    }

/*
 * Sets up and paints one quiz round on a canvas, keeping all of its state in static fields that
 * its methods share. resetGame takes the current question's answer, strips its spaces and splits
 * its word lengths into screen lines; drawPhase1LightScreen reads those arrays to lay out the
 * letter tiles. The other draw methods paint the question text, prompts, score cards, turn
 * markers, fill bar, menu, soft keys and countdowns. drawOffscreen builds a full-screen buffer
 * once and copies it back under a clip to erase areas. drawTimer and drawAudienceLit compare
 * graphics with iconGraphics to tell a buffer pass from a screen pass. resetTimers must run before
 * updateTimers so the first frame delta starts from startTime.
 */


    /**
     * Prepares a round. It wraps questionIndex2 into the active pool, clears the round flags, places
     * the fill bar, then lays out the answer. Worked example, "GOOD DAY" with 10 cells per line:
     * the space at 4 gives marginPos[0]=4 and innerSpan 5; the last word gives marginPos[1]=3;
     * quGame=5+3=8, so clickRegions becomes {8}, answer becomes "GOODDAY", and the tiles show 4
     * letters, a gap cell and 3 letters.
     */
    private static void resetGame(){  

        int i;


        if(packedLocked && fastMode)
        {
            if(questionIndex2 >= 30)questionIndex2 = 0;
        }
        else
        {
            if(questionIndex2 >= 10)questionIndex2 = 0;
        }

        introDone = false;
        backRequested = false;
        active = false;
        answerStartMs = 0;
        clickX = 4;
        clickY = 3;
        nextAutoAdvanceTime=0;
        helpPage = 0;
        channelVolume  = 2;
        // Bar frame size is read from sprite frame channelVolume; boxHeight also positions the bar's
        // centre.
        boxHeight     = sprites[22].getFrameHeight(channelVolume);
        boxWidth   = sprites[22].getFrameWidth(channelVolume);
        anchorPos  [0] = width/2;
        anchorPos  [1] = height - boxHeight/2;

        for(i=0; i < 4; ++i)channelEnabled[i] = false;


        correctWord = levelNames[questionIndex2].trim().toUpperCase(); 
        int optionNumber = correctWord.length();
        hintText = correctWord;

        // one word more than there are spaces
        hitCount = 1;
        // The answer was trimmed, so it cannot begin with a space and the search can start at
        // index 1; each space found adds one word.
        for(i = 0; (i = correctWord.indexOf(' ',(i+1))) != -1; ++hitCount);
        hitRegions = new int[hitCount];
        clickRegions  = new int[hitCount];
        // Number of tile cells that fit across the screen.
        int hurry_inner = width/charWidth;
        int marginSpan = 0;
        int innerSpan = 0;
        int quGame = 0;
        int oneLiner   = 0;
        int j = 0;
        int space=0;
        // The inner while loop reuses a variable named space; its index is searched from space+1.
        String tempAns = "";
        // drop the spaces and split the words into lines that fit the screen
        while((space=correctWord.indexOf(' ',(space+1))) != -1)
        {
            tempAns = tempAns + correctWord.substring(marginSpan,space);
            hitRegions[oneLiner] = correctWord.substring(marginSpan,space).length();
            marginSpan = space + 1;
            // Adding this word plus its gap would overflow the line, so the finished line length
            // is stored and the word starts a new line without a leading gap.
            if(((innerSpan) + hitRegions[oneLiner] + 1) > hurry_inner )
            {
                clickRegions[j++] = innerSpan;
                innerSpan = hitRegions[oneLiner];
            }
            else
            {
                innerSpan = innerSpan + hitRegions[oneLiner] + 1;
            }
            oneLiner ++;
        }
        // The last word has no following space, so the loop never records it; its length is taken
        // here.
        hitRegions[hitCount-1] = correctWord.substring(marginSpan,correctWord.length()).length();
        correctWord = tempAns + correctWord.substring(marginSpan,correctWord.length());

        quGame = innerSpan + hitRegions[hitCount-1];
        clickRegions[j] = quGame;

        // optionNumber is the length before spaces were removed. If the whole answer is longer
        // than one row, every word gets its own line and both fields then refer to the same array.
        if(optionNumber > hurry_inner)
        {
            clickRegions = hitRegions;
            j=hitCount-1;
        }

        // j is the index of the last filled line, so the array is cut to j+1 entries when fewer
        // lines were used than there are words.
        if(j+1 != hitCount)
        {
            int [] trimmed=new int[j+1];
            for(i = 0; i <trimmed.length; ++i)trimmed[i] = clickRegions[i]; 
            clickRegions = trimmed;
        }
    }

    /**
     * Paints the question panel when needed, then wraps the current question into as many lines as
     * fit above cursorPosition and draws them scrolled inside a clip. The scroll speed is 26000
     * divided by the question length: a 130-character question gives 200. footerVisible is cleared
     * once the scroll position has reached the end of the visible area.
     */
    private static void drawPhase1Stand() throws Exception
    {
        
        if(feedbackEnabled || needsRedraw)
        {
            sprites[10].paint(graphics, 6, width >> 1, 0, 0);
        }
        if(delayFramesByte <= 0)
        {
            feedbackEnabled = false;
        }
        else
        {
            --delayFramesByte;
        }

        // Number of text lines that fit in the band from y=3 to cursorPosition-3.
        int i = (cursorPosition - 6)/font.getHeightOf(0);

        setFrameDelay(26000/messages[questionIndex2].length());
        String quStrs = wrapText(messages[questionIndex2], font, cursorX - 6,i,0,0);

        font.setCurrentFont(2);
        setClipRect(0, 3, width, cursorPosition - 6);

        // The static flag is raised only for this one draw call and lowered right after, so no
        // other text drawing sees it.
        SpriteSheet.scrolling = true;

        font.drawWrappedLines(graphics, quStrs, frameShorts, 3, 3, iconSize2,i,20);
        SpriteSheet.scrolling = false;
        setClipRect(0, 0, width, height);

        // the text has scrolled to its end
        if((cursorPosition - i*font.getHeightOf(0)>>1) + font.getHeightOf(0)*iconIndex <= (cursorPosition + i*font.getHeightOf(0)>>1))
        {
            footerVisible = false;
        }
    }

    /**
     * Shows one of two things. When it is not the player's turn and state is not 31, the
     * wrapped help text is centred below cursorPosition. Otherwise it draws one tile per cell, taking
     * the letters from helpBody and comparing each with the same index of answer.
     */
    private static void drawPhase1LightScreen() throws Exception
    {
        if(!exitRequested && state != 31)
        {
            int y = cursorPosition+20;    

            short lines[] = font.wrapText(helpBody, sprites[10].getFrameWidth(12) - 6);

            int h=0;
            // Offset that centres the wrapped block vertically around y.
            h = layoutRowIcons(y, lines[0], font, 2, false);

            font.setCurrentFont(0);
            font.drawWrappedLines(graphics, helpBody, lines, width >> 1,  y-h, 0,lines[0],3);
        }
        else
        {
            int col = 0;
            int start = 0;
            int total = 0;
            int y = cursorPosition;

            for(int i=0; i < clickRegions.length; ++i)
            {
                    // Centres each line: with width 176, charWidth 16 and 8 cells, x = (176 -
                    // 128)/2 = 24.
                    int x = (width - charWidth*clickRegions[i])>> 1;
                    for(int j=0; j < clickRegions[i]; ++j)
                    {
                         // A word ended inside the line, so this cell stays empty as the gap
                         // between words and no letter is consumed.
                         if(hitRegions[col] == total && j > 0 && j < clickRegions[i] - 1)
                         {
                             total = 0;
                             col++;
                             continue;
                         }
                         else if(hitRegions[col] == total)
                         {
                             total = 0;
                             col++;
                         }

                        // start counts letters across all lines, so helpBody and answer must
                        // have at least as many characters as there are tiles.
                        String temp = helpBody.substring(start,start+1);

                        // An apostrophe gets no tile background.
                        if(!temp.equals("'"))
                        {
                            sprites[22].paint(graphics, 5, x+ j* charWidth , y + i*lineSpacing, 0);
                        }

                        if(start == cursorPos)
                        {
                            sprites[22].paint(graphics, 6, x + j* charWidth, y + i*lineSpacing, 0);
                        }

                        // letters that match the answer use font 0, the others font 1
                        temp = helpBody.substring(start,start+1);
                        if(temp.equals(correctWord.substring(start,start+1)))
                        {
                            font.setCurrentFont(0);
                        }
                        else
                        {
                            font.setCurrentFont(1);
                        }
                        font.measureText(temp);
                        font.drawTextAt(temp, x + j* charWidth+(charWidth >>1), y + i*lineSpacing+ ((lineSpacing- font.getHeightOf(0))>>1), (Graphics.HCENTER | Graphics.TOP), false);
                        start ++;
                        total ++;
                    }
            }
            
            // Restores font 0 for later text.
            font.setCurrentFont(0);
        }
    }
    
    /**
     * Draws the prompt chosen by dialogType under the options area. Types 0 and 1 show labelsA or
     * labelsB for the current question on panel frame 18. Type 2 shows two buttons labelled with
     * strings 6 and 7, and the button matching cursorIndex uses frame 7 instead of 8.
     */
    private static void drawStart() throws Exception
    {
        if(elapsedTime != 0)
        {
            return;
        }

        switch(dialogType)
        {
        case 0:
            sprites[10].paint(graphics, 18, width >> 1, clipY + contentHeight - 2, 0);
            drawFontText(0, font, labelsA[questionIndex2], width >> 1,clipY + contentHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            sprites[10].paint(graphics, 18, width >> 1, clipY + contentHeight - 2, 0);
            drawFontText(0, font, labelsB[questionIndex2], width >> 1,clipY + contentHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 2:
            {
            // Shift binds looser than minus, so x is ((width/2) - buttonWidth)/2, the left button
            // centred in the left half.
            sprites[22].paint(graphics, (cursorIndex == 0)?7:8, (width >>1) - buttonWidth >> 1, clipY + contentHeight , 0);

            String labelText =GameCanvas.getString(6);
            font.measureText(labelText);
            // Offset that centres the label vertically within contentHeight.
            int TextY = (contentHeight - font.getHeightOf(0))>>1;
            drawFontText(cursorIndex, font, labelText, 32,clipY + contentHeight+TextY, Graphics.HCENTER | Graphics.TOP);

            sprites[22].paint(graphics, (cursorIndex == 1)?7:8, ((width >>1) + ((width>> 1) - buttonWidth >> 1)), clipY + contentHeight , 0);
            labelText = GameCanvas.getString(7);

            // The right label gets the opposite first argument of the left one, so the two labels
            // are always drawn differently.
            drawFontText(cursorIndex == 0?1:0, font, labelText, ((width >>1) + ((width>> 1) - buttonWidth >> 1))+ (buttonWidth>> 1),clipY + contentHeight + TextY, Graphics.HCENTER | Graphics.TOP);

            font.setCurrentFont(0);
            }

                break;
        default:
                break;
        }
    }

    /**
     * Draws both score cards at (width - itemWidth)/4 from each edge, each with its score.
     * The left card is highlighted on the player's turn in state 30 and the right card on the
     * other turn in state 13. On screen passes it also moves the turn markers between rows.
     */
    private static void drawFooter()
    { 
         sprites[22].paint(graphics,3, width - itemWidth >>2 , height, 0);

        if(exitRequested && active && state == 30)
            sprites[22].paint(graphics,4, width - itemWidth >>2 , height,0);
        String SCORE_STR1 = new StringBuffer().append(scores[0]).append("").toString();
        scoreFont.measureText(SCORE_STR1);
        scoreFont.drawTextAt(SCORE_STR1, width - itemWidth >>2 , height - headerOffset + (labelHeight - timerFont.getHeightOf(0)>>1) + labelPadding+1, Graphics.HCENTER | Graphics.TOP, false);


        sprites[22].paint(graphics, 3,width - (width - itemWidth >>2), height, 0);

        if(!exitRequested && active && state == 13)
            sprites[22].paint(graphics,4, width - (width - itemWidth >>2) , height,0);
        if( graphics != iconGraphics && clickY < 4 && clickY > -1)
        {
                 // Clamps the old row to 0..3 before both rows are mirrored with 3 - value for the
                 // lookup.
                 if(buttonIndex < 0) buttonIndex = 0;
                 if(buttonIndex> 3) buttonIndex = 3;
                 buttonIndex = 3 - buttonIndex;
                 clickY = 3 - clickY;
                 // Saves the clip so it can be restored at the end of this block.
                 saveClip();
                 // restore the old marker areas from the offscreen buffer
                 setClipRect(width/2+15,buttonIndex == 0?height - 85 - 2:height - 85 - 9+menuTextIds[buttonIndex -1],13,14);
                 drawOffscreen();
                 setClipRect(width/2 - 25,buttonIndex == 0?height - 85 - 2:height - 85 - 9+menuTextIds[buttonIndex -1],13,14);
                 drawOffscreen();

                 // The player's marker sits left of centre and the opponent's right; for clickY 1
                 // (mirrored to 2) the y is height - 86 + 57.
                 if(exitRequested)
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 9, width/2 - 20, clickY == 0?height - 85 +3:height - 85 - 1+menuTextIds[clickY -1], 0);
                 }
                 else
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 10, width/2 + 20, clickY == 0?height - 85 +3:height - 85 - 1+menuTextIds[clickY -1], 0);
                 }

                setClipRect(clipX, clipY2, clipW, channelIndex);

                // Undoes the mirroring so both fields keep their stored values.
                buttonIndex = 3 - buttonIndex;
                clickY = 3 - clickY;
        }

        String SCORE_STR2 = new StringBuffer().append(scores[1]).append("").toString();
        scoreFont.measureText(SCORE_STR2);
        scoreFont.drawTextAt(SCORE_STR2, width - (width - itemWidth >>2) , height - headerOffset + (labelHeight - timerFont.getHeightOf(0)>>1) + labelPadding+1, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * In a screen pass it only repaints the score cards and bar when a full redraw or
     * tipsEnabled asks for it. In the buffer pass started by drawOffscreen it paints both
     * portraits, each clipped to its half of a band boxWidth2 tall, then the scores, the centre
     * frame and the whole bar, and sets feedbackEnabled.
     */
    private static void drawPhase1StartStand() throws Exception 
    {
        if (graphics != iconGraphics)
        {
            if(needsRedraw || tipsEnabled)
            {
                drawFooter();
                drawAudienceLit();
            }
            return;
        }

            int mainIntegratePic = width;
            int mainAttackPic = height;
            int shrinkOuter = mainIntegratePic;
            // Top of the portrait band: with centerX 80 and boxWidth2 100 it is 30.
            int wKnock = centerX - (boxWidth2>>1);

            if(mainAttackPic != height)setClipRect(0,0,shrinkOuter,mainAttackPic);
            else setClipRect(0,wKnock,width>>1,boxWidth2);

            sprites[16 + order[0]].paint(graphics, 1, width - itemWidth >> 2, height, 0);


            if (mainAttackPic == height)setClipRect(width>>1,wKnock,width,boxWidth2);
            sprites[16 + order[1]].paint(graphics, 1, width - (width - itemWidth >> 2), height, 0); 
            setClipRect(0, 0, width, height);

            drawFooter();
            sprites[22].paint(graphics, 0, width/2, height/2, 0);

            // Makes drawAudienceLit paint the bar background and the whole bar rather than only
            // the new strip.
            tipsEnabled = true;
            drawAudienceLit();
            feedbackEnabled = true;

    }


    /**
     * Only one rectangle is kept, so a saveClip made inside an already saved region replaces the
     * outer one.
     */
    private static void saveClip() 
    {
        clipX = graphics.getClipX();
        clipY2 = graphics.getClipY();
        clipW = graphics.getClipWidth();
        channelIndex = graphics.getClipHeight();
    }

    /**
     * The bar height grows linearly with answerStartMs: 88 * answerStartMs / 30000, so 15000 ms gives 44 px
     * and 30 s gives the full 88.
     */
    private static void drawAudienceLit() {
        saveClip();
       
        // The bar background frame is painted only into the buffer.
        if (tipsEnabled && graphics == iconGraphics) 
        {
            sprites[22].paint(graphics, channelVolume, anchorPos[0], anchorPos[1], 0);
        }
        
        barPrevious = barTarget;
        barTarget = (int)(menuTextIds[3] * answerStartMs / 30000L);
        
        // only the newly grown part unless everything is redrawn
        if (!tipsEnabled && !needsRedraw)
        {
            // Only the strip grown since the last call is painted, between barPrevious and
            // barTarget.
            setClipRect(anchorPos[0] - boxWidth /2 , anchorPos[1] - boxHeight/ 2 + 4 + barPrevious, boxWidth, barTarget - barPrevious);
        }
        else
        {
            setClipRect(anchorPos[0] - boxWidth /2 , anchorPos[1] - boxHeight/ 2 + 4, boxWidth, barTarget);
        }
        // The whole bar frame is painted, and the clip decides how much of it shows.
        sprites[22].paint(graphics, 11, anchorPos[0], anchorPos[1], 0);
        
        setClipRect(clipX, clipY2, clipW, channelIndex);
        // Cleared so the next call paints only the new strip.
        tipsEnabled = false;
    }


    /**
     * Builds the full-screen buffer the first time only: a background, then either four name slots
     * (mode 1) or the phase-1 stand (mode 4). Every call copies the whole buffer, so
     * callers limit it with a clip.
     */
    private static void drawOffscreen() 
    {
        if (cachedImage == null)
        {
            cachedImage       = Image.createImage(width, height);
            iconGraphics     = cachedImage.getGraphics();

            sprites[20].paint(iconGraphics, 0, width/2, height/2, 0);
            animationStep = 30;
            columnX = 15;

            if (mode == 1)
            {
                for (int j=0; j<4; ++j)
                {
                    sprites[2].paint(iconGraphics, 0, columnX + j*33, height-animationStep-8, 0); 
                    if(itemLocked[j] == -1)sprites[16 + order[j]].paint(iconGraphics, 4, columnX + j*33, height-animationStep-11, 3);
                    // With bornflag set every slot shows its option name; otherwise the slot
                    // matching selectedIndex shows playerName.
                    String TEXT_LS = frameLoaded?choiceLabels2[order[j]]:(order[j] == selectedIndex ? playerName : choiceLabels2[order[j]]);
                    sprites[2].paint(iconGraphics, 3, columnX + j*33, height-25+5, 17);
               
                    font.setCurrentFont(0);
                    font.measureText(TEXT_LS);
                    font.drawText(iconGraphics, TEXT_LS, columnX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    if(j != 0)
                    { 
                        font.setCurrentFont(1);
                        font.drawText(iconGraphics, TEXT_LS, columnX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    } 
                }
            }
            else if (mode == 4)
            {
                // Drawing methods paint through the static graphics field, so it is pointed at the
                // buffer for this call. The exception is caught so that graphics is always
                // restored.
                Graphics g_internal = graphics;
                graphics = iconGraphics;
                try{drawPhase1StartStand();}catch(Exception e){}
                graphics = g_internal;
            }
        }
        graphics.drawImage(cachedImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Repaints only the bottom bar unless a full redraw is asked for. It draws a title chosen by
     * mode and menuCount evenly spaced slots: with width 176 and 4 slots their centres are
     * 22, 66, 110 and 154. The prompt shows when cycle%10 is 6 to 9.
     */
    private static void drawMenu(int menuCount) throws Exception
    {
        if (!needsRedraw && !GameCanvas.justResumed)
            graphics.setClip(0, height - barHeight, width, barHeight);
        else
            graphics.setClip(0, 0, width, height);
        sprites[4].paint(graphics, 6, width >> 1, height >> 1, 0);
         
        SpriteSheet modeName = sprites[13];
        if (mode == 2)
            modeName = sprites[14];
        else if (mode == 4)
            modeName = sprites[15];

        modeName.paint(graphics, 0, width/2, 50, 0);

            for (int i = 0; i < menuCount; ++i)
            {
                    sprites[2].paint(graphics, 0, width/menuCount/2 + i*width/menuCount, (height<<1)/3+2, 0);

                    sprites[16 + order[i]].paint(graphics, 4, width/menuCount/2 + i*width/menuCount, (height<<1)/3, 3);

                    sprites[2].paint(graphics, 3, width/menuCount/2 + i*width/menuCount, (height<<1)/3+22, 17);
                    String TEXT_LS = frameLoaded?choiceLabels2[order[i]]:(order[i] == selectedIndex ? playerName : choiceLabels2[order[i]]);
                    font.setCurrentFont(0);
                    font.drawText(graphics, TEXT_LS, width/menuCount/2 + i*width/menuCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);
                    // Slots other than the player's name get a second pass in font 1.
                    if(order[i] != selectedIndex)
                    {
                        font.setCurrentFont(1);
                        font.drawText(graphics, TEXT_LS, width/menuCount/2 + i*width/menuCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);    
                    }
                    
            }
   
            // blinking prompt
            if(GameCanvas.frameCount%10 > 5)
            drawFontText(0,font,GameCanvas.getString(22),width >>1,height - barHeight + 2, Graphics.HCENTER | Graphics.TOP);
        // No left label and an arrow on the right.
        setSoftKeys(-1,-2);
        
    }

    /**
     * Draws the soft key labels from string ids, or, for id -2, a white arrow with a blue inner
     * arrow pointing down in that corner.
     */
    private static void drawSoftKeys() throws Exception 
    {
        if(clearBar)
        {
            graphics.setColor(0);
            // Blanks the bottom strip first so old labels do not show through.
            fillRect(0, height - font.getHeight(), width, height);
        }

        if (layoutIndex > -1)
        {
            drawFontText(0, font, GameCanvas.getString(layoutIndex), 0, height, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (layoutRows > -1)
        {
            drawFontText(0, font, GameCanvas.getString(layoutRows), width, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        // -2 draws an arrow instead of a label
        if (layoutIndex == -2)
        {
            graphics.setColor(0xFFFFFF);
            drawTriangle(0, height-10+1,   10, height-10+1, 5, height-1);
            graphics.setColor(0x0000FF);
            drawTriangle(2, height-10+3,   8, height-10+3,  5, height-3);
        }
        
        if (layoutRows == -2)
        {
            graphics.setColor(0xFFFFFF);
            drawTriangle(width-10+1,height-10+1, width-1, height-10+1,width-5+1,  height-1);
            graphics.setColor(0x0000FF);
            drawTriangle(width-10+3,height-10+2, width-2, height-10+2,width-5+1,  height-3);
        }
    }

    // set the left and right soft key text
    private static void setSoftKeys(int left, int right)
    {
        // Values of 0 or more are string ids, -1 draws nothing, -2 draws an arrow.
        layoutIndex = left;
        layoutRows = right;
    }

    /**
     * Draws a two-digit countdown box. mode 1 shows 15 - idleClock at (15,65). mode 4
     * shows 60 minus the whole seconds of hurryMs at the top centre, clamped at 0. Other
     * modes draw "00" at the origin.
     */
    private static void drawTimer2() throws Exception 
    {
        int x=0;
        int y=0;
        long counter=0;
        if(mode ==1)
        {
            x=15;
            y=65;
            counter = 15 - idleClock;
            
        }
        else if(mode ==4)
        {
            x = width >> 1;
            y = 15;    
            counter = 60 - hurryMs /1000;
            if(counter <0)counter=0;
        }

        // Pads to two digits: 7 becomes "07".
        String countStr = counter<=9? "0" + counter : "" + counter;
        
        sprites[8].paint(graphics, 0, x, y+10, 0);

        timerFont.measureText(countStr);
        // Centres the digits vertically in box frame 0.
        timerFont.drawTextAt(countStr, x, y+10+ (sprites[8].getFrameHeight(0) - timerFont.getHeightOf(0) >> 1), Graphics.HCENTER | Graphics.TOP, false);
    }
    
    /**
     * Adds the time since the last frame to the running counters: with lastTime 1000 and startTime
     * 1050, each adds 50 ms. answerStartMs advances only in state 6 once born is set and no exit is
     * pending; otherwise iconTime is stamped. State 30 advances the phase counters.
     */
    private static void updateTimers() {
        nowTime    = startTime;
        frameElapsed += nowTime - lastTime;
        if(!introDone && active && state == 6)
        {
            answerStartMs += nowTime - lastTime;
            accumulateTime();
        }
        else
        {
            iconTime = nowTime;
        }
        if(state == 30)
        {
            hurryMs += nowTime - lastTime;
            frameTimer += nowTime - lastTime;
        }
        // Stored last so every counter above used the same delta.
        lastTime = nowTime;
    }

    /**
     * Starts timing from startTime; answerStartMs and hurryMs are not cleared here.
     */
    private static void resetTimers() {
        lastTime = startTime;
        frameElapsed = 0;
        frameTimer = 0;
    }

/*
 * Runs the game's per-frame logic in updateState, which branches first on mode (1, 2 or 4) and
 * then on a numeric state value. Each mode reads timers advanced by updateClocks or updateTimers,
 * drives the other players' turns through chooseMove or opponentAnswer on timer ticks, and then
 * handles at most one key from GameCanvas.firstPressedKey. Nearly all data lives in shared static
 * fields: order maps turn positions to player ids, scores holds per-position results, and
 * questionIndex2, cursorIndex and correctIndex describe the current question. Transitions mostly
 * go through setState, buildMessage and openMenuAt. Every mode hands off to setState(28, -1, -1)
 * and initPauseMenu on key 19 or after GameCanvas.justResumed.
 */

	/**
	 * Called once per frame. Several branches return early after a transition, so the checks
	 * further down only see the new state on the next call.
	 */
	private static void updateState() throws Exception {
		if (mode == 1) {
			if (state == 10) {
				setSoftKeys(-1, -2);
				drawSoftKeys();
			}

			// The flag passed to updateClocks differs between the answer states 10 and 11 and the
			// rest of the range 6 to 14.
			if (state >= 10 && state <= 11) {
				updateClocks(true);
			} else if (state >= 6 && state <= 14) {
				
				if (mode == 1) {
					setSoftKeys(-1, -2);
				} else {
					setSoftKeys(1, -2);
				}
				drawSoftKeys();
				updateClocks(false);
			}
		
			// State 9 opens answering as state 10 with a fade from 0 to 1. When the local column
			// (0) answers, the cursor starts on the first slot findFreeSlot accepts and the back
			// button animation restarts.
			if (state == 9) {
				state = 10;
				cursorMoved = true;
				needsRedraw = true;
				fadeTarget = 1;
				fadeLevel = 0;
				if (activeColumn == 0) {
					cursorIndex = findFreeSlot(0, true);
					backButton.setOffset(GameCanvas.width >> 1, 25);
					backButton.play(1, 1);
				}
				inputEnabled = true;
			}
			// Any state from 6 to 11 whose nextAutoAdvanceTime passes 15 is forced to state 12,
			// which stops input and shows label 100.
			if (state < 12 && state >= 6 && nextAutoAdvanceTime > 15) {
				state = 12;
				awaitingInput = false;
				playTrack(2);
				needsRedraw = true;
				setLabelText(100, false, 0);
			}
			// States 13 and 14 each wait for nextAutoAdvanceTime to pass 1, giving two timed
			// pauses before nextQuestion.
			if (state == 13 && nextAutoAdvanceTime > 1) {
				state = 14;
				stopMusic();
				resetClocks(1);
				needsRedraw = true;
			}
			if (state == 14 && nextAutoAdvanceTime > 1) {
				// Below 9, or with no active column (-1), play simply continues. At 9 or more, the
				// active player's id is appended to answerSlots and the remaining slots are filled
				// with random ids from order, each rerolled while isUsedType reports it as used
				// for that slot.
				if (activeColumn == -1 || scores[activeColumn] < 9) {
					nextQuestion();
				} else {
					answerSlots[filledCount++] = order[activeColumn];
					for (int j = filledCount; j < answerSlots.length; j++) {
						int index;
						for (index = randomInt(animTick); isUsedType(j, index); index = randomInt(animTick)) {
							;
						}
						answerSlots[j] = order[index];
					}
					setLabelText(116, false, 0);
					state = 16;
					needsRedraw = true;
				}
			}

			// Ends an answer window, either because the local column timed out in state 10 after
			// roundStamp passed 15 or because state 11 waited past 1. With every player answered
			// (isGameOver) the round goes to state 31; otherwise it returns to state 6 with
			// activeColumn -1, so nobody holds the turn.
			if (roundStamp > 15 && activeColumn == 0 && state == 10 || (state == 11 && roundStamp > 1)) {
				cursorIndex = 0;
				if (state == 10) {
					playTrack(2);
					// flags[0] is 0 while the local player may still claim the turn, 1 once it
					// has, and 2 after its answer window timed out.
					flags[0] = 2;
				}
				new StringBuffer().append("isAllPlyerGivenAns------------>").append(isGameOver());
				if (isGameOver()) {
					setLabelText(135, false, 0);
					state = 31;
				} else {
					if (activeColumn == 0) {
						initMenuLayout();
					}
					state = 6;
					inputEnabled = false;
					activeColumn = -1;
				}
				needsRedraw = true;
			}

			// While waiting in state 6, chooseMove runs once for each timer second divisible by 3.
			// endClock keeps the last second used, so later frames in the same second do nothing;
			// ticks 3, 3, 4, 6 call it at 3 and 6 only.
			if (state == 6) {
				if (nextAutoAdvanceTime % 3 == 0 && nextAutoAdvanceTime != endClock) {
					new StringBuffer().append("timertriger ::").append(nextAutoAdvanceTime);
					new StringBuffer().append("ai_prev_timer timer ::").append(endClock);

					chooseMove(nextAutoAdvanceTime);
					endClock = nextAutoAdvanceTime;
				}
			}

			// An opponent column (above 0) in state 10 is judged once roundStamp passes 1, using
			// the answerCorrect value already set for it.
			if (activeColumn > 0 && roundStamp > 1 && state == 10) {
				if (answerCorrect)
					playTrack(4);
				else
					playTrack(5);

				judgeAnswer(activeColumn);
			}
			// The local confirm enters state 32. Waiting for blinkCount to reach 2 delays the
			// verdict, which is cursorIndex == correctIndex.
			if (state == 32 && blinkCount >= 2) {
				answerCorrect = cursorIndex == correctIndex;
				new StringBuffer().append("in validate :::").append(blinkCount);
				if (answerCorrect)
					playTrack(4);
				else
					playTrack(5);
				judgeAnswer(0);
			}

			// A pressed key, or an elapsedTime of -1, enters input handling; the -1 case lets a
			// pending confirm finish without a key.
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || elapsedTime == -1) {
				// With fastMode and packedLocked, keys 3 and 4 in state 6 move questionIndex2
				// forward or back through loadQuestion and reload state 6.
				if (fastMode && packedLocked) {
					if (state == 6) {
						if (keyAction == 3) {
							loadQuestion(questionIndex2 + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							loadQuestion(questionIndex2 - 1);
							setState(17, 6, -1);
						}
					}
				}
				new StringBuffer().append("_KEYcode").append(keyAction).append(" GLKey.k_fire::").append(5)
						.append(" GLKey.k_menuOK:").append(18);

				// Key 5 always confirms; key 18 confirms except in states 12, 16 and 31.
				if (keyAction == 5 || (keyAction == 18 && state != 12 && state != 16 && state != 31)
						|| elapsedTime == -1) {
					if (state == 18) {
						updatePhase(2);
					} else if (state == 0) {
						if (keyAction == 18) {
							return;
						}
						setState(17, 1, -1);
						statusText = GameCanvas.getString(84);
						buildMessage();
						openMenuAt(0);
						if (backButton == null) {
							backButton = new AnimationPlayer();
						}
						backButton.setSheet(sprites[21]);
						backButton.setOffset(GameCanvas.width / 2, GameCanvas.height);
						backButton.play(0, 1);
					} else if (state == 16) {
						// isUsedType(filledCount, 0) leads to state 24. A full answerSlots leads
						// to state 18 with string 96 + randomInt(2). Otherwise the active column
						// is locked in itemLocked and play continues.
						if (isUsedType(filledCount, 0)) {
							needsRedraw = true;
							hasCoins = true;
							setState(17, 24, 6);
							setSoftKeys(1, -2);
						} else if (filledCount == answerSlots.length) {
							setState(17, 18, -1);
							statusText = GameCanvas.getString(96 + randomInt(2));
							buildMessage();
							openMenuAt(1);
							setSoftKeys(1, -1);
						} else {
							itemLocked[activeColumn] = 1;
							cachedImage = null;
							nextQuestion();
						}
					} else if (state == 24) {
						// Adopts answerSlots as the new order and swaps the local player to
						// position 0 if it sits at position 1 or 2, then switches to mode 2.
						order = answerSlots;
						for (int j = 0; j < 3; j++) {
							if (order[j] == selectedIndex && j != 0) {
								int temp = order[0];
								order[0] = order[j];
								order[j] = temp;
								break;
							}
						}
						mode = 2;
						new StringBuffer().append("playerIDs::").append(order.length);
						showHint();
					} else if (state == 31) {
						nextQuestion();
					} else if (state == 12) { /* timed out */
						setLabelText(135, false, 0);
						state = 31;
						setSoftKeys(1, -2);
						needsRedraw = true;
					} else if (state == 2) {
						showHint();
						needsRedraw = true;
						return;
					} else if (state < 6) {
						// Key 18 is ignored in states 3 and 5, so only key 5 leaves them.
						// advanceDialogPage returns false while the message has more to show, and
						// then the frame only redraws.
						if ((state == 3 || state == 5) && keyAction == 18) {
							return;
						}
						boolean stateComplete;
						if (!(stateComplete = advanceDialogPage())) {
							needsRedraw = true;
							return;
						} else {
							if (state == 4) {
								setState(17, 5, 5);
							} else if (state == 5) {
								// State 5 uses the elapsedTime latch: the first confirm stores
								// startTime and returns, and only the -1 pass moves to state 6 and
								// clears the latch to 0.
								if (elapsedTime == 0) {
									elapsedTime = startTime;
									return;
								} else if (elapsedTime == -1) {
									setState(17, state + 1, -1);
									elapsedTime = 0;
								}
							} else {
								setState(17, state + 1, -1);
							}
						}
						if (state == 2) {
							statusText = GameCanvas.getString(115);
							buildMessage();
						} else if (state == 4) {
							statusText = GameCanvas.getString(85);
							buildMessage();
							openMenuAt(2);
						} else if (state == 6) {
							if (keyAction != 18) {
								setLabelText(87 + randomInt(2), false, 0);
								footerVisible = true;
								resetClocks(1);
								inputEnabled = true;
								reset2();
								initMenuLayout();
							}
						}
					} else if (state == 6) {
						if (keyAction == 18) {
							return;
						}
						// The first confirm in state 6 claims the answer for the local column via
						// beginAnswer(0) and sets flags[0] to 1; later presses only set
						// flagX.
						if (flags[0] == 0) {
							playTrack(1);
							beginAnswer(0);
							flags[0] = 1;
							resetClocks(2);
						} else {
							flagX = true;
						}
					}
				}

				// Keys 2 and 1 move the local cursor to the next free slot forward or backward and
				// keep it in place when findFreeSlot returns -1. Key 5 moves to state 32 with
				// blinkCount reset.
				if (activeColumn == 0 && state == 10) {
					if (keyAction == 2) {
						cursorMoved = true;
						iconMode = 2;
						int next;
						if ((next = findFreeSlot(cursorIndex + 1, true)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 1) {
						cursorMoved = true;
						iconMode = 1;
						int next;
						if ((next = findFreeSlot(cursorIndex - 1, false)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 5) {
						cursorMoved = true;
						iconMode = 0;
						state = 32;
						blinkCount = 0;
					}
				}
				// Key 19 hands off to state 28 and initPauseMenu whatever the current state; a
				// resume does the same.
				if (keyAction == 19) {
					setState(28, -1, -1);
					initPauseMenu();
				}

			}

			if (GameCanvas.justResumed) {
				setState(28, -1, -1);
				initPauseMenu();
				return;
			}

		} else if (mode == 2) {
			// While a confirm latch is pending in state 6, the rest of mode 2 is skipped. A -1
			// latch is cleared to 0, and only key 19 or a resume is honoured.
			if (state == 6 && elapsedTime != 0) {
				if (elapsedTime == -1) {
					elapsedTime = 0;
				}
				if ((keyAction = GameCanvas.firstPressedKey()) == 19) {
					setState(28, -1, -1);
					initPauseMenu();
				}

				if (GameCanvas.justResumed) {
					setState(28, -1, -1);
					initPauseMenu();
				}
				return;
			}

			if (state == 21) {
				prepareTurn();
				needsRedraw = true;
			}

			// pendingRoll shows label 105 once on the local player's turn or 104 on another
			// player's turn.
			if (state == 22 && pendingRoll) {
				if (order[currentColumn] == selectedIndex) {
					setLabelText(105, false, 0);
				} else {
					setLabelText(104, false, 0);
				}
				pendingRoll = false;
			} else if (state == 22 && order[currentColumn] != selectedIndex) {

				// On an opponent's turn, each timer tick steps the cursor to the next unflagged
				// choice, wrapping from 3 to 0, until it reaches the preselected target
				// choiceIds[currentColumn]. The first tick there flags the choice and the next one
				// commits it.
				updateClocks(false);

				if (nextAutoAdvanceTime >= 1) {

					if (cursorIndex == choiceIds[currentColumn]) {
						if (choiceFlags[cursorIndex]) {
							int j = 0;
							for (int k = 0; k < 3; k++) {
								if (order[k] == selectedIndex) {
									j = k;
									break;
								}
							}
							// The opponent's score comes from opponentAnswer and is rerolled until it
							// differs both from iconX and from the score at position j, where
							// j is the local player's position among the first three entries of
							// order.
							scores[currentColumn] = opponentAnswer(grid[order[currentColumn]], mode, 0L);
							for (; scores[currentColumn] == iconX
									|| scores[currentColumn] == scores[j];) {
								scores[currentColumn] = opponentAnswer(grid[order[currentColumn]], mode, 0L);
							}
							iconX = scores[currentColumn];
							// After currentColumn advances, the next column gets a random
							// unflagged target from 0 to 3.
							if (++currentColumn < animTick) {
								int index;
								for (index = randomInt(4); choiceFlags[index]; index = randomInt(4)) {
									;
								}
								choiceIds[currentColumn] = index;
							}
							state = 21;
							inputEnabled = false;
							resetClocks(1);
							needsRedraw = true;
						} else {
							choiceFlags[cursorIndex] = true;
							choiceChanged = true;
						}
					} else {
						hoverRow = cursorIndex;
						iconMode = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					}
					resetClocks(1);
				}

			}

			// After the local player commits a choice, hasExitPending waits two ticks before
			// dialog state 1 opens with string 106.
			if (state == 22 && blinkCount >= 2 && hasExitPending) {
				setState(17, 1, -1);
				statusText = GameCanvas.getString(106);
				buildMessage();
				openMenuAt(2);

				hasExitPending = false;
				blinkCount = 0;
			}
			// State 23 blinks: each time frameElapsed reaches 150, blinkOn flips and blinkCount
			// rises. After six flips, about 900 ms, timers are no longer updated and blinkOn stays
			// true.
			if (state == 23) {
				if (blinkCount < 6) {
					animating = true;
					updateTimers();
				} else {
					blinkOn = true;
				}
				if (frameElapsed >= 150) {
					blinkOn = !blinkOn;
					resetTimers();
					blinkCount++;
				}
			}
			// The run continues while time remains, the column's score is not 4, and
			// questionIndex2 is not 11 in states 11 or 13. Otherwise it ends in state 23 with the
			// score replaced by bestScore, label 109 for a score of 4 or 110 otherwise, and
			// cursorBlink set when the limit was reached.
			if (state >= 6 && state <= 13) {
				setSoftKeys(1, -2);

				if (elapsedSec < timeLimit && scores[currentColumn] != 4
						&& ((state != 13 && state != 11) || questionIndex2 != 11)) {
					if (fastMode && packedLocked) {
						timeLimit = 2000;
					} else {
						timeLimit = 60;
					}
					lastSoundTime = startTime;
					if (!playerReady) {
						// The clock adds the gap between this frame's startTime and the previous
						// one unless playerReady pauses it, and a negative total reads as 0.
						// Example: elapsedMs 2300 plus a 900 ms gap gives 3200 and elapsedSec 3.
						elapsedSec = (elapsedMs += (lastSoundTime - lastNowMs)) / 1000 < 0 ? 0 : elapsedMs / 1000;
						accumulateTime();
					}
					lastNowMs = lastSoundTime;
				} else {
					if (elapsedSec >= timeLimit) {
						cursorBlink = true;
					}
					scores[currentColumn] = bestScore;
					state = 23;
					if (elapsedSec >= timeLimit) {
						playTrack(2);
					}
					needsRedraw = true;
					animating = true;
					resetTimers();
					if (scores[currentColumn] == 4) {
						setLabelText(109, true, 0);
					} else {
						setLabelText(110, true, 0);
					}
				}
			}

			// The feedback states 13 and 11 pause the clock through playerReady and call nextQuestion
			// once the timer ticks. State 6 with no latch, and state 10, clear the pause again.
			if (state == 13 || state == 11) {
				playerReady = true;

				updateClocks(false);

				if (nextAutoAdvanceTime >= 1) {
					nextQuestion();
				}
			}

			if ((state == 6 && elapsedTime == 0) || state == 10) {
				playerReady = false;
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {

				if (fastMode && packedLocked) {
					if (state == 6) {
						if (keyAction == 3) {
							loadQuestion(questionIndex2 + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							loadQuestion(questionIndex2 - 1);
							setState(17, 6, -1);
						}
					}
				}
				// State 3 opens state 4 with string 102. State 4 shows consecutive strings until
				// counter reaches 2 and then moves to state 21. State 1 walks the strings from 106
				// until counter reaches 3.
				if (state < 6 && (keyAction == 5 || keyAction == 18)) {
					if (state == 3 && keyAction != 18) {
						setState(17, 4, -1);
						openMenuAt(2);
						statusText = GameCanvas.getString(102);
						buildMessage();
					} else if (state == 4) {
						if (counter < 2) {
							if (advanceDialogPage()) {
								statusText = GameCanvas.getString(102 + counter);
								buildMessage();
								counter++;
							}
							needsRedraw = true;
						} else {
							counter = 1;
							inputEnabled = false;
							resetClocks(1);
							setState(17, 21, 7);
						}
					} else if (state == 1) {
						if (counter < 3) {
							statusText = GameCanvas.getString(106 + counter);
							buildMessage();
							counter++;
							needsRedraw = true;
						} else {
							// Starts the timed run: the latch takes startTime and the clock is
							// zeroed. lastNowMs is set to the same startTime, so the first
							// measured gap starts now.
							setState(17, 6, -1);
							elapsedTime = startTime;
							closeButton.reset();
							reset2();
							elapsedSec = 0;
							elapsedMs = 0;
							lastNowMs = startTime;
						}
					}
				} else if (state == 21 && (keyAction == 5 || keyAction == 18)) {
					prepareTurn();
					needsRedraw = true;
					resetClocks(1);
				} else if (state == 22 && order[currentColumn] == selectedIndex && !hasExitPending) {
					if (keyAction == 2) {
						hoverRow = cursorIndex;
						iconMode = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					} else if (keyAction == 1) {
						hoverRow = cursorIndex;
						iconMode = 1;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						}
						choiceChanged = true;
					} else if (keyAction == 5 || keyAction == 18) {
						// Committing a choice flags it, records it in checksum and loads that
						// choice's labels and answer order, so correctIndex becomes
						// choiceValues[cursorIndex][questionIndex2].
						choiceIds[currentColumn] = cursorIndex;
						choiceFlags[cursorIndex] = true;
						checksum[choiceKeys[cursorIndex]] = 1;
						answerChoices = choiceLabels[cursorIndex];
						correctIndex = (choiceOrder = choiceValues[cursorIndex])[questionIndex2];
						hasExitPending = true;
						choiceChanged = true;
						blinkCount = 0;
						iconMode = 0;
					}
					// With fastMode, key 16 while cheatInput ends in digit 7 ends selection at
					// once: currentColumn jumps to animTick, scores become 0, 0, 1, and the
					// local player is swapped to position 0.
					if (fastMode && keyAction == 16 && cheatInput % 10 == 7) {
						setState(17, 21, -1);
						currentColumn = animTick;
						scores[0] = 0;
						scores[1] = 0;
						scores[2] = 1;
						int i = 0;
						while (i < animTick) {
							if (order[i] == selectedIndex && i > 0) {
								int temp = order[0];
								order[0] = selectedIndex;
								order[i] = temp;
							}
							i++;
						}
					}
				} else if (state == 6) {
					if (keyAction == 5 || keyAction == 18) {
						// Confirm is ignored until charsShown reaches 15.
						if (charsShown < 15)
							return;
						state = 10;
						playTrack(1);
						fadeTarget = 1;
						fadeLevel = 0;
						cursorIndex = 0;
						hoverRow = 3;
						playerReady = true;
						footerVisible = true;
						hintsEnabled = true;
					}
				} else if (state == 10) {
					if (keyAction == 2) {
						hoverRow = cursorIndex;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						footerVisible = true;
						timerEnabled = true;
					} else if (keyAction == 1) {
						hoverRow = cursorIndex;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						footerVisible = true;
						timerEnabled = true;
					} else if (elapsedSec < timeLimit - 1 && (keyAction == 5 || keyAction == 18)) {
						// A correct answer adds one to the column's score, except with
						// fastMode and packedLocked, and raises bestScore when exceeded. A wrong
						// answer resets the score to 0. Input then stops until state 13 or 11
						// moves on.
						if (answerCorrect = cursorIndex == correctIndex) {
							playTrack(4);
							if (!fastMode || !packedLocked) {
								scores[currentColumn]++;
							}
							if (bestScore < scores[currentColumn]) {
								bestScore = scores[currentColumn];
							}
							state = 13;
						} else {
							playTrack(5);
							scores[currentColumn] = 0;
							state = 11;
						}
						animating = true;
						footerVisible = true;
						timerEnabled = true;
						inputEnabled = false;
						resetClocks(1);
					}
				} else if (state == 13 || state == 11) {
					if (keyAction == 5 || keyAction == 18) {
						nextQuestion();
					}
				} else if (state == 23) {
					// Confirming the state 23 summary gives the next column a random unflagged
					// target and returns to state 21.
					if (keyAction == 5 || keyAction == 18) {
						needsRedraw = true;
						inputEnabled = false;
						resetClocks(1);
						blinkCount = 0;
						if (++currentColumn < animTick) {
							int index;
							for (index = randomInt(4); choiceFlags[index]; index = randomInt(4)) {
								;
							}
							choiceIds[currentColumn] = index;
						}
						setState(17, 21, 8);
					}
				} else if (state == 16) {
					if (keyAction == 5 || keyAction == 18) {
						hasKeys = true;
						setState(17, 24, 9);
					}
				} else if (state == 24) {
					if (keyAction == 5 || keyAction == 18) {
						// Adopts answerSlots as order again, this time without reordering, and
						// switches to mode 4.
						order = answerSlots;
						iconHidden = false;
						mode = 4;
						new StringBuffer().append("playerIDs::").append(order.length);
						showHint();
					}
				} else if (state == 18) {
					if (keyAction == 5 || keyAction == 18) {
						updatePhase(2);
					}
				}

				if (keyAction == 19) {
					setState(28, -1, -1);
					initPauseMenu();
				}
			}
			if (GameCanvas.justResumed) {
				setState(28, -1, -1);
				initPauseMenu();
				return;
			}

		} else if (mode == 4) {
			if (state == 6) {
				// updateChoice runs first each frame. When backRequested is set together with
				// exitRequested, word entry in state 30 opens. Otherwise the pending answer is
				// judged, and a right one credits clickX to position 1.
				updateChoice();
				if (!answerOk) {
					if (backRequested) {
						if (exitRequested) {
							setState(17, 30, -1);
							hurryMs = 0;
							pendingList = true;
						} else {
							if (answerCorrect) {
								state = 13;
								scores[1] += clickX;
								playTrack(4);
							} else {
								state = 11;
								playTrack(5);
							}
							resetTimers();
							needsRedraw = true;
						}
					} else if (active && !exitRequested && !backRequested) {
						// answerStartMs in whole seconds, clamped at 0, triggers chooseMove once
						// on every third second, with endClock guarding repeats as in mode 1.
						long secs = answerStartMs / 1000 < 0 ? 0 : answerStartMs / 1000;
						if (secs % 3 == 0 && secs != endClock) {
							chooseMove(secs);

							new StringBuffer().append("taking ai, right:").append(answerCorrect);
							if (fastMode && packedLocked) {
								backRequested = false;
							}
							if (backRequested) {
								resetTimers();
								pendingPanel = true;

								// After a wrong opponent answer, the first two hints come from
								// optionPairs for this question. On the third, answerCorrect is
								// forced true and hintText is shown with no cursor.
								if (!answerCorrect) {
									if (lock < 2) {
										setLabelText(130 + randomInt(2), true, 2);
										helpBody = optionPairs[questionIndex2][lock];
										lock++;
									} else {
										answerCorrect = true;
									}
								}

								if (answerCorrect) {
									setLabelText(127 + randomInt(3), true, 1); /* show right answer */
									helpBody = hintText;
									cursorPos = -1;
								}
							}

							endClock = secs;
						}
					}
				}

			} else if (state == 13) {
				/* right */
				updateTimers();
				if (frameElapsed / 1000 >= 1) {
					resetTimers();
					backRequested = false;

					// After one second of feedback, position 0 at 12 or more goes to state 19,
					// playing track 3 only the first time via firstFail. Position 1 at 12 goes to
					// state 18. Otherwise the next question starts in state 27 with lock
					// reset.
					if (scores[0] >= 12) {
						if (firstFail) {
							playTrack(3);
							firstFail = false;
						}
						setState(17, 19, -1);
						statusText = GameCanvas.getString(134);

					} else if (scores[1] >= 12) {
						setState(17, 18, -1);
						statusText = GameCanvas.getString(96);

					} else {
						questionIndex2++;
						questionsAsked++;
						lock = 0;
						state = 27;
						statusText = GameCanvas.getString(124);
					}
					buildMessage();
					resetGame();
					openMenuAt(2);
				}
			} else if (state == 11) {
				/* wrong */
				updateTimers();
				// A wrong answer returns to state 6 after one second, with introDone set.
				if (frameElapsed / 1000 >= 1) {
					backRequested = false;
					state = 6;
					introDone = true;
					resetTimers();
					needsRedraw = true;
				}
			}

			if (state == 30) {
				updateTimers();
				// In word entry, 1.5 s without a key moves the cursor on if a letter was entered
				// there; each key resets the timers. After 60 s of hurryMs the entry fails into
				// state 11 with label 100.
				if (frameTimer >= 1500) { /* change char after 1.5 sec */
					if (cursorPos < helpBody.length() - 1 && editCount > 0) {

						moveCursorToNextInput();
						editCount = 0;
						charIndex = 0;
						pendingList = true;
					}
					resetTimers();
				}
				if (hurryMs / 1000 >= 60) {
					setLabelText(100, true, 0);
					playTrack(5);
					state = 11;
					resetTimers();
					GameCanvas.initKeyMaps();
					needsRedraw = true;
				}
			} else if (state == 27) {
				// Before the first question, state 27 shows string 125 and waits in state 28.
				// Later questions go straight to state 5, passing -1 instead of 10 as setState's
				// third argument and showing label 126 when iconHidden is set.
				if (questionIndex2 == 0) {
					statusText = GameCanvas.getString(125);
					buildMessage();
					state = 28;
					needsRedraw = true;
				} else {
					int cur = 10;
					if (iconHidden) {
						cur = -1;
						setLabelText(126, true, 0);
					}
					setState(17, 5, cur);

				}
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || elapsedTime == -1) {

				if (fastMode && packedLocked) {
					if (state == 6) {
						if (keyAction == 3 && questionIndex2 < levelNames.length - 1) {
							questionIndex2++;
							resetGame();
							reset2();
							setState(17, 6, -1);
						} else if (keyAction == 4 && questionIndex2 > 0) {
							questionIndex2--;
							resetGame();
							reset2();
							setState(17, 6, -1);
						}
					}
				}
				if (state == 3 && keyAction == 5) {
					setState(17, 4, -1);
					openMenuAt(2);
					statusText = GameCanvas.getString(119);
					buildMessage();
					counter = 1;
				} else if (state == 4 && (keyAction == 5 || keyAction == 18)) {
					// Walks the strings from 119 until counter reaches 4, then queues the
					// question. helpHeight is 0 if order[0] is the local player; otherwise it becomes
					// 1 and the first two positions are swapped.
					if (counter < 4) {
						if (advanceDialogPage()) {
							statusText = GameCanvas.getString(119 + counter);
							buildMessage();
							counter++;
						}
						needsRedraw = true;
					} else {
						counter = 1;
						statusText = GameCanvas.getString(124);
						buildMessage();
						state = 27;
						if (order[0] == selectedIndex) {

							helpHeight = 0;
						} else {
							/* Change player order */
							helpHeight = 1;
							int temp = order[0];
							order[0] = order[1];
							order[1] = temp;
						}
					}
				} else if (state == 28 && (keyAction == 5 || keyAction == 18)) {
					setLabelText(126, true, 0);
					setState(17, 5, -1);
				} else if (state == 5 && keyAction == 5) {
					// On questions whose parity matches helpHeight, state 29 opens a two-option
					// choice with label 123. On the others, the back button animation plays first,
					// and the frame returns early if the button or sprite sheet 10 is missing.
					if (questionIndex2 % 2 == helpHeight) {
						setState(17, 29, -1);
						setLabelText(123, false, 0);
						cursorIndex = 0;
						pendingSubmenu = true;
					} else {
						isFirstOption = false;
						exitRequested = false;
						if (backButton == null || sprites[10] == null)
							return;
						backButton.setSheet(sprites[10]);
						backButton.setOffset(GameCanvas.width >> 1, 0);
						backButton.play(3, 1);
						state = 29;
						reset2();
						resetTimers();
						frameReady = false;
						needsRedraw = true;
					}
					dialogType = 0;
				} else if (state == 29) {
					// Key 5 steps dialogType from 0 to 1 with label 124. On matching-parity
					// questions it then steps from 1 to 2 with label 132, setting exitRequested
					// when cursor 0 is chosen. At dialogType 2, keys 3 and 4 toggle the cursor
					// between 0 and 1.
					if ((dialogType == 0 || (dialogType == 1 && questionIndex2 % 2 == helpHeight)) && keyAction == 5) {
						if (dialogType == 1) {
							if (cursorIndex == 0) {
								isFirstOption = true;
							} else {
								isFirstOption = false;
							}
							exitRequested = isFirstOption;
							setLabelText(132, false, 0);
						} else {
							setLabelText(124, false, 0);
						}
						dialogType++;
						needsRedraw = true;
					} else if ((keyAction == 3 || keyAction == 4) && dialogType == 2) {
						cursorIndex = cursorIndex == 0 ? 1 : 0;
						needsRedraw = true;
						if (cursorIndex == 0) {
							isFirstOption = true;
						} else {
							isFirstOption = false;
						}
						exitRequested = isFirstOption;
					} else if ((keyAction == 5 || elapsedTime == -1)
							&& (dialogType == 2 || (questionIndex2 % 2 != helpHeight && dialogType == 1))) {
						// The final confirm uses the latch: the first pass stamps startTime and
						// returns, and the -1 pass records the choice, plays the sheet 10
						// animation and enters state 6.
						if (elapsedTime == 0) {
							elapsedTime = startTime;
							return;
						} else if (elapsedTime == -1) {
							if (cursorIndex == 0) {
								isFirstOption = true;
							} else {
								isFirstOption = false;
							}
							exitRequested = isFirstOption;
							backButton.setSheet(sprites[10]);
							backButton.setOffset(GameCanvas.width / 2, 0);
							backButton.play(3, 1);
							state = 6;
							reset2();
							resetTimers();
							frameReady = false;
							needsRedraw = true;
							elapsedTime = 0;
						}
					}
				} else if (state == 6 && keyAction == 5 && active && exitRequested && !introDone) {
					backRequested = true;
					playTrack(1);
					helpBody = "";
					for (int total = 0; total < correctWord.length(); total++) {
						if (isPlainChar(correctWord.charAt(total))) {
							helpBody = new StringBuffer().append(helpBody).append(correctWord.charAt(total)).toString();
						} else
							helpBody = new StringBuffer().append(helpBody).append(" ").toString();
					}
					if (fastMode) {
						helpBody = correctWord;
					}
					cursorPos = -1;
					moveCursorToNextInput();
					charIndex = 0;
					editCount = 0;
					helpWidth = -1;
					helpOffsetY = -1;
					setCursorKeys();
					resetTimers();
					pendingPanel = true;
				} else if (state == 30) {
					resetTimers();
					// Keys 6 to 15 are multi-tap keys. Repeating a key cycles charIndex through
					// keypadLetters[key - 6], wrapping to 0 after the last letter, while a
					// different key after an edit first advances the cursor.
					if (keyAction >= 6 && keyAction <= 15) {
						helpOffsetY = keyAction;
						if (helpWidth != helpOffsetY && editCount != 0) {
							editCount = 0;
							charIndex = 0;
							if (helpWidth != -1 && cursorPos < helpBody.length() - 1) {
								moveCursorToNextInput();
							}
						}

						// The letter from currentInputChar replaces the character at cursorPos, with
						// separate cases for the first, middle and last positions; "C T" with
						// cursorPos 1 and letter A becomes "CAT".
						if (cursorPos == 0 && helpBody.length() == 1) {
							helpBody = new StringBuffer().append("").append(currentInputChar()).toString();
						}
						if (cursorPos == 0 && helpBody.length() > 1) {
							helpBody = new StringBuffer().append(currentInputChar())
									.append(helpBody.substring(1, helpBody.length())).toString();
						} else if (cursorPos > 0 && cursorPos < helpBody.length() - 1) {
							helpBody = new StringBuffer().append(helpBody.substring(0, cursorPos)).append(currentInputChar())
									.append(helpBody.substring(cursorPos + 1, helpBody.length())).toString();
						} else if (cursorPos > 0 && cursorPos == helpBody.length() - 1) {
							helpBody = new StringBuffer().append(helpBody.substring(0, cursorPos)).append(currentInputChar())
									.toString();
						}

						editCount++;
						if (charIndex < keypadLetters[keyAction - 6].length - 1) {
							charIndex++;
						} else {
							charIndex = 0;
						}
						new StringBuffer().append("answerString  ").append(helpBody);
						helpWidth = helpOffsetY;
						pendingList = true;
					} else if (keyAction == 3) {
						// Keys 3 and 4 move the cursor back and forward within helpBody and
						// restart the multi-tap cycle.
						if (cursorPos > 0) {
							moveCursorToPreviousInput();
							editCount = 0;
							charIndex = 0;
						}
						pendingList = true;
					} else if (keyAction == 4) {
						if (cursorPos < helpBody.length() - 1) {
							moveCursorToNextInput();
							editCount = 0;
							charIndex = 0;
						}
						pendingList = true;
					} else if (keyAction == 5 || keyAction == 18) {
						GameCanvas.initKeyMaps();
						// Only an exact match with correctWord wins. scores[0] gains clickX, or is
						// set straight to 12 under fastMode without packedLocked, which the state
						// 13 check then treats as a finished match.
						if (correctWord.equals(helpBody)) {
							setLabelText(127 + randomInt(3), true, 1);
							playTrack(4);
							state = 13;
							resetTimers();
							if (fastMode) {
								if (!packedLocked) {
									scores[0] = 12;
								}
							} else {
								scores[0] += clickX;
							}
							needsRedraw = true;
							helpBody = correctWord;
							cursorPos = -1;
						} else {
							setLabelText(130 + randomInt(2), true, 2);
							playTrack(5);
							state = 11;
							resetTimers();
							needsRedraw = true;
						}
					}
				} else if (state == 19 && (keyAction == 5 || keyAction == 18)) {
					boolean stateComplete;
					if (stateComplete = advanceDialogPage()) {
						// After the final message, frameLoaded leads to updatePhase(1), a curLevel
						// below 3 to the state 20 prompt, and anything else to updatePhase(5).
						if (frameLoaded) {
							updatePhase(1);
						} else if (curLevel < 3) {
							state = 20;
							statusText = GameCanvas.getString(136);
							buildMessage();
							resetGame();
							openMenuAt(1);
							needsRedraw = true;
						} else {
							updatePhase(5);
						}
					} else {
						needsRedraw = true;
					}
				} else if (state == 20) {
					// Finishing the message calls updatePhase(4). Key 19 while the message is
					// still open (confirmPending) calls updatePhase(3) and returns, skipping the
					// general key 19 handling below.
					if (keyAction == 5 || keyAction == 18) {
						if (advanceDialogPage()) {
							updatePhase(4);
							firstFail = true;
							confirmPending = false;
						} else {
							confirmPending = true;
							needsRedraw = true;
						}
					} else if ((keyAction == 19) && confirmPending) {
						confirmPending = false;
						updatePhase(3);
						return;
					}
				} else if (state == 12 && keyAction == 5) {
					// Confirming a timeout reveals correctWord and moves to state 31.
					helpBody = correctWord;
					cursorPos = -1;
					setLabelText(135, false, 0);
					state = 31;
					answerOk = false;
					needsRedraw = true;
				} else if (state == 31 && keyAction == 5) {
					// Moves to the next question, wrapping to 0 after index 9, or after 29 with
					// packedLocked and fastMode.
					questionIndex2++;
					questionsAsked++;
					if (packedLocked && fastMode) {
						if (questionIndex2 > 29) {
							questionIndex2 = 0;
						}
					} else if (questionIndex2 > 9) {
						questionIndex2 = 0;
					}
					state = 27;
					statusText = GameCanvas.getString(124);
					buildMessage();
					resetGame();
					openMenuAt(2);
				} else if (state == 18 && (keyAction == 5 || keyAction == 18)) {
					updatePhase(2);
				}

				// In mode 4, key 19 and a resume also reset the key maps before handing off to
				// initPauseMenu.
				if (keyAction == 19) {
					GameCanvas.initKeyMaps();
					setState(28, -1, -1);
					initPauseMenu();
				}
			}
			if (GameCanvas.justResumed) {
				GameCanvas.initKeyMaps();
				setState(28, -1, -1);
				initPauseMenu();
			}
		}
	}

/*
 * Runs the quiz game's turn flow on shared static state. loadQuestion sets up a question and puts
 * the game in state 6, where updateChoice reveals the four options over successive ticks;
 * opponentAnswer simulates rivals from probability tables and elapsed seconds. prepareTurn hands
 * the turn to the next contestant, or ranks scores once every question is played. updatePhase
 * applies the end-of-level outcome to gold, level and records, then saves. buildMessage fills
 * placeholders in host text and wraps it into lines that advanceDialogPage pages through three at
 * a time. resetClocks must run before updateClocks so that elapsed time is measured from the reset
 * frame.
 */

    /**
     * pos selects the outcome, but frameLoaded overrides it with outcome 1 after wiping
     * checksum and the packed buffers. 0 and 1 go to state 8; 2 records a loss; 3 and 4 advance a
     * level; 5 finishes the last level. Key maps are reinitialised and the screen refreshed after
     * every outcome, including unknown values.
     */
    private static void updatePhase(int pos) throws Exception
    {

         if(frameLoaded)
         {
             savedSlot = 1;
             for(byte x=0;x<checksum.length;x++)
             {
                 checksum[x]=0;
             }
             packedBytes = null;
             shuffleBytes=null;

         }
         else
         {
             savedSlot = pos;

         }

        switch (savedSlot) {
            case 0:
            case 1:

                setState(8,-1 , 1);
                clearBar = true;
                break;


            case 2:
                hasSave = false;
                // A loss clears the save slot and counts the loss; iconSelected remembers the
                // level where it happened.
                loseCount++;
                iconSelected = curLevel;
                saveData();
                setState(12, -1
                        , 1);
                clearBar = true;
                break;

            case 3:
                hasSave = false;
                // addTimeBonus must run before curLevel++ because it counts levels from
                // playerStartLevel to the current one; for example, with curLevel 2 and start 0 it
                // sees 3 levels and, since savedSlot is 3, adds 1500.
                addTimeBonus();
                curLevel++;
                if(curLevel > maxLevel)
                {
                    maxLevel = curLevel;
                }
                // Record is measured in levels gained: starting at 1 and now at 4 gives 3, which
                // replaces bestRecord only when it is larger.
                int currentRecordLevel = (curLevel - playerStartLevel);
                if(currentRecordLevel > bestRecord)
                {
                    bestRecord = currentRecordLevel;
                }
                // Reaching level 4 clears the loss counter.
                if (curLevel == 4) {
                    loseCount = 0;
                }

                saveData();
                setState(12, -1
                        , 1);
				clearBar = true;
                break;

            // Same progression as outcome 3, except that the save slot is kept and play goes
            // straight into a fresh mode-1 round in state 17 instead of state 12.
            case 4:
                addTimeBonus();
                curLevel++;
                if(curLevel > maxLevel)
                {
                    maxLevel = curLevel;
                }
                int currentRecordLevel1 = (curLevel - playerStartLevel);
                if(currentRecordLevel1 > bestRecord)
                {
                    bestRecord = currentRecordLevel1;
                }
                if (curLevel == 4) {
                    loseCount = 0;
                }
                saveData();
                mode = 1;
                initSlots();
                initGameplay();
                exitPending = true;
                setState(17, 0, 3);
                break;

            case 5:
                maxLevel = 4;
                // curLevel is not advanced here, so one is added to count the finished level in
                // the record.
                int currentRecrdLevel2 = ((curLevel - playerStartLevel) + 1);
                if(currentRecrdLevel2 > bestRecord)
                {
                    bestRecord = currentRecrdLevel2;
                }
                addTimeBonus();
                hasSave = false;
                loseCount = 0;
                // The checksum and packed data are wiped only when a run ends here or through
                // frameLoaded.
                for(byte x=0;x<checksum.length;x++)
                {
                    checksum[x]=0;
                }
                packedBytes = null;
                shuffleBytes=null;
                saveData();
                setState(31, -1,
                        1);
                clearBar = true;
                break;

            default:
                break;

        }

        GameCanvas.initKeyMaps();
        refreshScreen();
    }
    /**
     * Asks for a full repaint once the outcome has moved the game to its next screen.
     */
    private static void refreshScreen()
    {
        needsRedraw = true;
    }
    /**
     * 500 for each level from playerStartLevel through curLevel inclusive, for example 3 levels
     * give 1500.
     */
    private static int  levelBonus()
    {
        return (curLevel - playerStartLevel + 1) * 500;

    }
    /**
     * Adds a flat 2500 once six or more levels are counted. The per-level bonus is added only for
     * outcomes 3 and 5, so outcome 4 can earn at most the flat amount; for example, 6 levels on
     * outcome 3 give 2500 + 3000.
     */
    private static void addTimeBonus() {
        int levels = curLevel - playerStartLevel + 1;
        int i = levels >= 6 ? 2500 : 0;
        gold += i;
        if (savedSlot == 3 || savedSlot == 5) {
            gold += levelBonus();
        }
    }


    private static void showHint()
    {
        // Soft keys are set for every mode; only modes 1, 2 and 4 also switch to state 17.
        setSoftKeys(1, -2);
        if(mode==1)
        {
            setState(17, 3, -1
                    );
        }
        else if (mode == 2)
        {
            setState(17, 3, -1);
        }
        else if (mode == 4) {
            setState(17, 3, -1);
        }
    }

    private static void prepareTurn()
    {

        if(currentColumn<animTick)
        {
            fadeTarget = 1;
            fadeLevel = 0;
            // The search starts at seat 0, and the loop step walks 0, 1, 2, 3 and then wraps to 0,
            // stopping at the first seat whose choiceFlags entry is false; with all four true
            // the loop never exits.
            cursorIndex = 0;
            hoverRow = 3;
            // skip contestants that are already done
            for(;choiceFlags[cursorIndex]; cursorIndex = cursorIndex<3?++cursorIndex:0)
            {
                ;
            }
            backButton.setSheet(sprites[10]);
            backButton.setOffset(GameCanvas.width/2,bannerY);
            backButton.play(2 , 1);
            // The clock is unpaused and only the main clock is zeroed, so the new turn's time
            // starts from this frame.
            inputEnabled = false;
            resetClocks(1);
            state = 22;



            // Only the very first turn gets label 103; later turns get 104.
            if(currentColumn==0)
            {
                setLabelText(103, true, 0);
                pendingRoll = true;

            }
            else
            {
                setLabelText(104, false, 0);
            }
        }
        else
        {
            // Copies of the unsorted scores and seats, so the original order can be restored if
            // the player qualifies.
            int triviaNo2[] = new int[order.length];
            int triviaIndexRef[] = new int[order.length];
            for(int x=0;x< order.length;x++)
            {
                triviaNo2[x] = scores[x];
                triviaIndexRef[x] = order[x];
            }
            // sort players by score, highest first
            for(int x=0;x< order.length-1;x++)
            {
                for(int y=x+1;y< order.length;y++)
                {
                    if(scores[x] < scores[y])
                    {
                        int a = scores[x];
                        scores[x] = scores[y];
                        scores[y] = a;
                        int b = order[x];
                        order[x] = order[y];
                        order[y] = b;
                    }
                }
            }
            answerSlots[0] = order[0];
            answerSlots[1] = order[1];
            // If the player is in the top two, the unsorted arrays are put back and state 16
            // follows; otherwise the game ends in state 17 with host message 96 or 97 and a menu.
            if(answerSlots[0] == selectedIndex || answerSlots[1] == selectedIndex)
            {
                scores = triviaNo2;
                order = triviaIndexRef;
                setLabelText(116, true, 0);
                state = 16;
            }
            else
            {
                setState(17, 18, -1);
                statusText = GameCanvas.getString(96 + GameController.randomInt(2));
                buildMessage();
                openMenuAt(1);
                setSoftKeys(1, -1);

            }

        }
    }




    /**
     * Runs each tick but acts only in state 6. Option i is revealed once barTarget reaches
     * menuTextIds[3 - i], so option 3 appears first (threshold 32) and option 0 last (threshold
     * 88). For example, barTarget 60 reveals options 3 and 2 only. Revealing option 0 starts
     * the final reveal: state 12, label 100 and track 2.
     */
    private static void updateChoice() {
        updateTimers();

        if(state != 6)
        {

            return;
        }
        if(!introDone)
        {

            helpPage++;

        }

        for(int i = 0; i < 4; i++)
        {
            // While paused, the first option not yet revealed (checked from 3 down) ends the
            // pause, flips the selection side and restores the earlier menu choice; break stops
            // any reveal in this tick.
            if(introDone)
            {
                if(channelEnabled[3 - i])
                    continue;
                introDone = false;
                exitRequested = !exitRequested;
                buttonIndex = clickY;
                animating = true;

                break;
            }
            if(!active)
            {
                active = true;
                animating = true;

            }


            if(barTarget >= menuTextIds[3 - i] && !channelEnabled[i])
            {

                channelEnabled[i] = true;
                // A menu choice of -1 means nothing was selected, so the cursor defaults to option
                // 3; otherwise it goes to the option revealed before this one.
                if(buttonIndex != -1)
                {
                    buttonIndex = clickY;

                }
                else
                {
                    buttonIndex = 3;

                }

                clickX = i;
                // Option 0 gives -1 here.
                clickY = i - 1;
                if(i == 0)
                {
                    active = false;
                    setLabelText(100, true, 0);
                    state = 12;
                    playTrack(2);
                    answerOk = true;
                    needsRedraw = true;
                }
                else if(!backRequested)
                {

                    // The selection side alternates with the parity of the revealed option and is
                    // inverted in multiplayer; in single play option 2 gives false and option 3
                    // gives true.
                    if(i % 2 == 0)
                    {
                        if(!isFirstOption){
                            exitRequested = false;}
                        else{
                            exitRequested = true;}
                    }
                    else
                    if(isFirstOption){
                        exitRequested = false;}
                    else{
                        exitRequested = true;
                    }
                    animating = true;
                }
            }
        }

        // Reached only when the call began in state 6, because of the early return above.
        resetTimers();
    }



    /**
     * Draws a 3-pixel-wide, 5-pixel-tall white triangle pointing right, with its tip two pixels
     * right of xpos at yPos + 2.
     */
    private static void drawCursor(Graphics g, int xpos, int yPos)
    {

        g.setColor(0xffffff);
        g.drawLine(xpos, yPos, xpos, yPos + 4);
        g.drawLine(xpos + 1, yPos + 1, xpos + 1, yPos + 3);
        g.drawLine(xpos + 2, yPos + 2, xpos + 2, yPos + 2);
    }

    /**
     * Returns false for any character that is a key letter, an accented vowel or a space; the
     * cursor-movement methods stop only on those characters, so a true result means the position
     * is skipped.
     */
    private static boolean isPlainChar(char c)
    {
        for(int i = 0; i < keypadLetters.length; i++)
        {
            for(int cnt = 0; cnt < keypadLetters[i].length; cnt++)
            {
                if(c == keypadLetters[i][cnt])
                {
                    return false;
                }
            }
        }

        for(int i = 0; i < accentChars.length; i++)
        {
            for(int cnt = 0; cnt < accentChars[i].length; cnt++)
            {
                if(c == accentChars[i][cnt])
                {
                    return false;
                }
            }
        }

        if(c == ' ')
        {
            return false;
        }

        return true;
    }

    // keeps an accented vowel already typed at the cursor when its base letter is chosen again
    private static char currentInputChar()
    {
        char c = keypadLetters[keyAction - 6][charIndex];
        for(int i = 0; i < vowelChars.length; i++)
        {
            if(c == vowelChars[i])
            {
                char typed = correctWord.charAt(cursorPos);
                for(int cnt = 0; cnt < accentChars[i].length; cnt++)
                {
                    if(accentChars[i][cnt] == typed)
                    {
                        return accentChars[i][cnt];
                    }
                }
            }
        }
        return c;
    }

    /**
     * Scans from the position after the cursor toward the end of helpBody; the pre-increment
     * keeps the current position from matching itself. If no stop position follows, the cursor
     * stays where it was.
     */
    private static void moveCursorToNextInput()
    {
        boolean found = false;
        int pos = cursorPos;
        while(pos < helpBody.length() - 1)
        {
            if(!isPlainChar(helpBody.charAt(++pos)))
            {
                found = true;
                break;
            }
        }
        if(found)
        {
            cursorPos = pos;
        }
    }

    /**
     * Mirror of moveCursorToNextInput; at position 0, or with no earlier stop position, the cursor
     * does not move.
     */
    private static void moveCursorToPreviousInput()
    {
        boolean found = false;
        int pos = cursorPos;
        while(pos > 0)
        {
            if(!isPlainChar(helpBody.charAt(--pos)))
            {
                found = true;
                break;
            }
        }
        if(found)
        {
            cursorPos = pos;
        }
    }

    /**
     * The level comes from a roll of 0 to 3 when frameLoaded is set, otherwise from curLevel,
     * and is capped at 2, so curLevel 4 and a roll of 3 both give 2.
     */
    private static void initGameplay()
    {
        if(frameLoaded)
        {
            animStep = randomInt(4);
        }
        else
        {
            animStep = curLevel;
        }
        if(animStep > 2)
        {
            animStep = 2;
        }
    }

    // fills the placeholders (*, @, ~, #, $) of the host message and wraps it into lines
    private static void buildMessage()
    {
        // Dialog paging restarts from the first line for every new message.
        charStart = 0;
        new StringBuffer().append("currentHostMsg::").append(statusText);
        // An empty custom name falls back to the default name of the player's seat; with
        // frameLoaded, the seat ranked first is named instead.
        String shownPlayerName = playerName.length() == 0 ? choiceLabels2[selectedIndex] : playerName;
        String shownName = frameLoaded ? choiceLabels2[order[0]] : shownPlayerName;
        if(statusText.indexOf(42) != -1)
        {
            replaceText("*", new StringBuffer().append("").append(shownName).toString());
        }
        // '@' is first replaced with an empty string when frameLoaded is set, the top level has
        // risen or is 4; only a token still present afterwards, in the branch below, is replaced
        // with string 133.
        if(statusText.indexOf(64) != -1 && (frameLoaded || hideTimer < maxLevel || maxLevel == 4))
        {
            replaceText("@", "");
        }
        if(!frameLoaded || hideTimer >= maxLevel)
        {
            if(statusText.indexOf(64) != -1)
            {
                replaceText("@", new StringBuffer().append(" ").append(GameCanvas.getString(133)).toString());
            }
            if(statusText.indexOf(126) != -1)
            {
                // The level-name string is chosen as 56 + curLevel, so curLevel must map to an
                // existing string.
                replaceText("~", new StringBuffer().append("").append(GameCanvas.getString(56 + curLevel)).toString());
            }
        }
        if(state == 1 && statusText.indexOf(35) != -1)
        {
            replaceText("#", new StringBuffer().append("").append(keyNames[cursorIndex]).toString());
        }
        if(state == 20 && statusText.indexOf(36) != -1)
        {
            replaceText("$", new StringBuffer().append("").append(levelBonus()).toString());
        }
        font.lineSpacing = defaultPadding;
        font.measureText(statusText);
        // wrapText is called with width 110, and the first element of its result is kept as the
        // line count for paging.
        charCount = (charWidths = font.wrapText(statusText, 110))[0];
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(charCount).append(":nextDialogueLineIndex")
                .append(charStart).append("MaxNoOfDialogLines::").append(3);
        hintsEnabled = true;
    }

    // returns true when the last page of the dialog is already shown
    private static boolean advanceDialogPage()
    {
        if(charCount > charStart + 3)
        {
            charStart += 3;
            new StringBuffer().append("update dialog text calledmaxNoLines::").append(charCount)
                    .append(":nextDialogueLineIndex").append(charStart).append("MaxNoOfDialogLines::").append(3);
            return false;
        }
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(charCount).append(":nextDialogueLineIndex")
                .append(charStart).append("MaxNoOfDialogLines::").append(3);
        return true;
    }

    /**
     * Adds the time since the last frame to either the quiz or the main accumulator, which are
     * never both advanced by one call. While paused, nothing is added but lastTime still
     * moves, so a paused stretch is dropped rather than counted on resume.
     */
    private static void updateClocks(boolean quizClock)
    {
        nowTime = startTime;
        if(!inputEnabled)
        {
            if(quizClock)
            {
                // The millisecond total is updated first and then truncated to seconds, with a
                // negative total shown as 0; for example, 2500 plus a 700 ms frame gives 3200 ms,
                // shown as 3 s.
                roundStamp = (pauseStartTime += nowTime - lastTime) / 1000L < 0L ? 0L : pauseStartTime / 1000L;
            }
            else
            {
                nextAutoAdvanceTime = (accumulatedTime2 += nowTime - lastTime) / 1000L < 0L ? 0L : accumulatedTime2 / 1000L;
                accumulateTime();
            }
        }
        lastTime = nowTime;
        iconTime = nowTime;
        // In state 10 the quiz time is copied each update, keeping a snapshot of the latest value.
        if(state == 10)
        {
            idleClock = roundStamp;
        }
    }

    // 1 resets the main clock, 2 the quiz clock, 3 both
    private static void resetClocks(int clock)
    {
        if(clock == 1 || clock == 3)
        {
            accumulatedTime2 = 0L;
            nextAutoAdvanceTime = 0L;
        }
        if(clock == 2 || clock == 3)
        {
            pauseStartTime = 0L;
            roundStamp = 0L;
        }
        // Moving lastTime to the current frame keeps the next update from counting time from
        // before the reset.
        lastTime = startTime;
    }

    private static void nextQuestion()
    {
        loadQuestion(questionIndex2 + 1);
    }

    /**
     * Clamps negative numbers to 0, counts questions per mode, then bounds the number. With the
     * full version and extra pack, mode 1 turns 91 into 89, while 90 passes the first cap and then
     * wraps to 0; without both flags, any number above 29 becomes 1. choiceOrder must already
     * hold an entry at the final index.
     */
    private static void loadQuestion(int number)
    {
        if(number < 0)
        {
            number = 0;
        }
        questionIndex2 = number;
        switch(mode)
        {
            case 1:
                textHeight++;
                break;
            case 4:
                questionsAsked++;
                break;
            default:
                break;
        }
        if(fastMode && packedLocked)
        {
            switch(mode)
            {
                case 1:
                    if(questionIndex2 > 90)
                    {
                        questionIndex2 = 89;
                    }
                    break;
                case 2:
                    if(questionIndex2 > 12)
                    {
                        questionIndex2 = 11;
                    }
                    break;
                default:
                    break;
            }
        }
        needsRedraw = true;
        endClock = 0L;
        cursorIndex = 0;
        activeColumn = -1;
        if(packedLocked && fastMode)
        {
            if(questionIndex2 > 89)
            {
                questionIndex2 = 0;
            }
        }
        else if(questionIndex2 > 29)
        {
            questionIndex2 = 1;
        }
        correctIndex = choiceOrder[questionIndex2];
        if(mode == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                columnLocked[i] = false;
            }
            activeIndex = questionIndexFor(questionIndex2);
            int remaining = animTick - filledCount;
            // Example: tier 3, 6 questions and 2 lifelines used leave 4 remaining, so the tier
            // drops to 1, then the lifeline floor raises it to 3.
            if(bonusPoints < 3)
            {
                bonusPoints++;
            }
            else if(4 == remaining)
            {
                bonusPoints = 1;
            }
            else if(3 == remaining)
            {
                bonusPoints = 2;
            }
            else if(2 == remaining)
            {
                bonusPoints = 3;
            }
            if(filledCount == 1 && bonusPoints < 2)
            {
                bonusPoints = 2;
            }
            else if(filledCount == 2 && bonusPoints < 3)
            {
                bonusPoints = 3;
            }
        }
        else if(mode == 2)
        {
            activeIndex = questionIndex2 * 5;
        }
        // A random intro, label 87 or 88.
        int labelId = 87 + randomInt(2);
        setLabelText(labelId, true, 0);
        resetClocks(1);
        for(int i = 0; i < flags.length; i++)
        {
            flags[i] = 0;
        }
        // State 6 lets updateChoice start revealing options; the clock is left paused at the end
        // until something unpauses it.
        state = 6;
        reset2();
        footerVisible = true;
        initMenuLayout();
        inputEnabled = true;
    }

    /**
     * Returns a value from 0 to bound - 1 for ordinary rolls; a bound of 0 throws
     * ArithmeticException.
     */
    private static int randomInt(int bound)
    {
        return Math.abs(random2.nextInt()) % bound;
    }

    // picks the opponent's answer from the probability tables and the elapsed seconds; -1 means no answer yet
    private static int opponentAnswer(int level, int mode, long seconds)
    {
        int bucket1;
        int bucket2;
        int bucket3;
        int bucket4;
        // Mode 4 gets twice the time windows of the other modes: 6, 12, 18 and 30 seconds instead
        // of 3, 6, 9 and 15.
        if(mode == 4)
        {
            bucket1 = 6;
            bucket2 = 12;
            bucket3 = 18;
            bucket4 = 30;
        }
        else
        {
            bucket1 = 3;
            bucket2 = 6;
            bucket3 = 9;
            bucket4 = 15;
        }
        if(mode != 1 && mode != 4)
        {
            // Mode 2 ignores time: one roll from 0 to 99 is compared with cumulative thresholds,
            // so if iconFrameEase were 10 and iconFrameAlpha 30, a roll of 25 would return 1.
            if(mode == 2)
            {
                int roll;
                if((roll = randomInt(100)) < iconFrameEase[level])
                {
                    return 0;
                }
                if(roll < iconFrameAlpha[level])
                {
                    return 1;
                }
                if(roll < iconFrameScale[level])
                {
                    return 2;
                }
                if(roll < iconFrameTint[level])
                {
                    return 3;
                }
                if(roll < iconFrameMax[level])
                {
                    return 4;
                }
            }
        }
        else if(seconds <= bucket1)
        {
            new StringBuffer().append("1 ").append(seconds).append(" seconds");
            // Modes 1 and 4 use only the first window whose limit the seconds do not exceed; for
            // example, 5 seconds in mode 1 falls in the second window. Since the tests use <=, a
            // table value of 0 still leaves a 1 in 100 chance.
            if(randomInt(100) <= iconFrameX[level])
            {
                if(randomInt(100) <= iconFrameOffX[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket2)
        {
            new StringBuffer().append("2 ").append(seconds).append(" seconds");
            if(randomInt(100) <= iconFrameY[level])
            {
                if(randomInt(100) <= iconFrameOffY[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket3)
        {
            new StringBuffer().append("3 ").append(seconds).append(" seconds");
            if(randomInt(100) <= iconFrameW[level])
            {
                if(randomInt(100) <= iconFrameDelay[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket4)
        {
            new StringBuffer().append("4 ").append(seconds).append(" seconds");
            if(randomInt(100) <= iconFrameH[level])
            {
                if(randomInt(100) <= iconFrameHold[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else
        {
            // Past the last window the opponent never answers.
            new StringBuffer().append("5 ").append(seconds).append(" seconds");
        }
        return -1;
    }

    /**
     * Five entries per question. A category block of 60 entries (12 questions) is added only when
     * hasKeys is false and either mode is 2 or hasCoins is set; for example, question
     * 3 with a category offset of 2 gives 15 + 120 = 135.
     */
    private static int questionIndexFor(int number)
    {
        if(mode == 1 && !hasCoins)
        {
            return number * 5;
        }
        if(mode != 2 && !hasCoins || hasKeys)
        {
            return number * 5;
        }
        return number * 5 + choiceKeys[randomRange] * 12 * 5;
    }

    /**
     * Each of the four slots from first is swapped with a random slot in the same group, so
     * answers must have at least first + 4 entries.
     */
    private static void shuffleAnswers(int first, int unused)
    {
        for(int i = first; i < first + 4; i++)
        {
            int other = first + randomInt(4);
            String s = answerChoices[i];
            answerChoices[i] = answerChoices[other];
            answerChoices[other] = s;
        }
    }

    // the correct answer is marked with a leading '*'; strip it and remember its position
    private static void extractCorrectAnswers(int first, int unused)
    {
        // Each marked answer appends one entry, so a group needs exactly one marker for
        // choiceOrder to stay aligned with question numbers. Null entries are skipped, and
        // anything before the '*' is dropped too. The stored position is where the answer sits at
        // the time of the call.
        for(int i = first; i < first + 4; i++)
        {
            if(answerChoices[i] != null && answerChoices[i].indexOf(42) != -1)
            {
                answerChoices[i] = answerChoices[i].substring(answerChoices[i].indexOf(42) + 1);
                choiceOrder[lineCursor++] = i - first;
            }
        }
    }

/*
 * Runs the rounds of a multiple-choice minigame from static state that all its methods share.
 * handleCommand takes one step number at a time and returns the next, so a caller can walk the
 * steps in order. The steps lazily load sprite slots and fonts, draw shuffled question strings
 * from the string tables, set up per-mode round state, and free it all again. During play
 * chooseMove rolls an outcome for columns 1 onward and marks which answer each takes. Small
 * helpers shuffle the column order, find an unlocked answer and edit the status text. setState
 * switches state either at once or through a counted transition.
 */
 
    /**
     * Rolls an outcome for the first eligible column and applies it. Columns 1 to animTick - 1 are
     * tried in order. In mode 1, a column whose flag is set is skipped without calling
     * opponentAnswer, and the scan stops at the first roll that is not -1. If no roll succeeds, col
     * runs off the end and is clamped to the last column. found is then left at -1, or at 0 if
     * every column was skipped. Outcome 1 takes the correct answer; outcome 2 takes a random wrong
     * one.
     */
    private static void chooseMove(long l1) {
        int found = 0;
        int unused = 0;
        int col;
        for(col = 1; col < animTick && (mode == 1 && flags[col] != 0 || (found = opponentAnswer(grid[order[col]], mode, l1)) == -1); col++);
        // With both fastMode and packedLocked set, every outcome is discarded, so no column moves
        // or starts answering.
        if(fastMode && packedLocked) {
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
            resetClocks(2);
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
    private static void drawFontText(int index, SpriteSheet sprite, String resource, int x, int y, int maxWidth) throws Exception {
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
     * stream for the first font and closes it only after the second. bonusEnabled stays true from
     * the start of the load until the sheet is finished.
     */
    private SpriteSheet loadLayerFull(int index, boolean loadExtra, boolean closeAfter, boolean replaceZero) throws Exception {
        bonusEnabled = true;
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
        // its width, and glyphHeight is its full height. An entry 0 that is 12 high and 5 wide gives
        // lineSpacing 6, spaceWidth 5 and glyphHeight 12.
        sheetRef.lineSpacing = sheetRef.getHeightOf(0) >> 1;
        sheetRef.spaceWidth = sheetRef.getWidthOf(0);
        sheetRef.glyphHeight = sheetRef.getHeightOf(0);
        bonusEnabled = false;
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
        stopMusic();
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
                // exitPending is cleared here; clearBar stays set until a round starts from the
                // main menu, level select or the replay prompt (state 37).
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
                // groups, 450 strings in all. Thirty groups are drawn, or all 90 when fastMode
                // and packedLocked are both set.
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
                    if(fastMode && packedLocked) {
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
                    // and textHeight are reset so the next draw succeeds. fastMode replaces
                    // the pick with n, giving groups 0, 1, 2 in order. The five strings starting
                    // at questionIndexFor(pick) are appended, so draw n fills answerChoices[5n..5n+4].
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
                        if(fastMode) {
                            pick = n;
                        }
                        shuffleBytes[pick] = 1;
                        int cellIndex = questionIndexFor(pick);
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
                        if(!fastMode) {
                            shuffleAnswers(n, 4);
                        }
                        extractCorrectAnswers(n, 4);
                    }

                    // The first question becomes active: its correct index comes from
                    // choiceOrder[0], and no choice starts locked.
                    questionIndex2 = 0;
                    correctIndex = choiceOrder[questionIndex2];
                    activeIndex = questionIndexFor(questionIndex2);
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
                        if(fastMode && packedLocked) {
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
                            if(fastMode) {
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
                    // shuffled order, or in order 0..11 with fastMode. It then builds the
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
                            if(fastMode) {
                                pick = k;
                            }
                            int cellIndex = questionIndexFor(pick);
                            for(int j = 0; j <= 4; j++) {
                                answerChoices[randomIndex++] = GameCanvas.getString(cellIndex++);
                            }
                            used2[pick] = 1;
                        }

                        choiceOrder = new int[12];
                        lineCursor = 0;
                        for(int k = 1; k < 60; k += 5) {
                            if(!fastMode) {
                                shuffleAnswers(k, 4);
                            }
                            extractCorrectAnswers(k, 4);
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
                clipY = sprites[6].getFrameHeight(7);
                cursorX = sprites[10].getFrameWidth(0) - 6;
                cursorPosition = sprites[10].getFrameHeight(0);
                bonusY = sprites[10].getFrameWidth(1);
                bonusX = sprites[10].getFrameHeight(1);
                bonusPoints = 1;
                if(mode == 1) {
                    animTick = 4;
                    (new StringBuffer()).append("------initNpcDifficult:").append(animStep).append("------");
                    grid = new int[4];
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
                        grid[order[i + 1]] = source[pick];
                        taken[pick] = 1;
                    }
                    iconSelected = -1;
                    delayFramesByte = 0;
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
                    iconX = -1;
                    setSoftKeys(1, -2);
                } else if(mode == 4) {
                    animTick = 2;
                    buttonIndex = -1;
                    dialogType = 0;
                    cachedImage = null;
                    delayFramesByte = 0;
                    elapsedTime = 0L;
                    iconMode = -1;
                    // Mode 4 layout comes from frame offsets of slot 22 and frame 6 of slot 10.
                    // centerX is the canvas height minus half of boxWidth2; with height 160 and
                    // boxWidth2 100, it is 110.
                    buttonWidth = sprites[22].getFrameWidth(7);
                    contentHeight = sprites[22].getFrameHeight(7);
                    cursorX = sprites[10].getFrameWidth(6) - 6;
                    cursorPosition = sprites[10].getFrameHeight(6);
                    itemWidth = sprites[22].getFrameWidth(2);
                    charWidth = sprites[22].getFrameWidth(5);
                    lineSpacing = sprites[22].getFrameHeight(5);
                    headerOffset = sprites[22].getFrameHeight(3);
                    labelHeight = sprites[22].getFrameHeight(4);
                    labelPadding = (sprites[22].getFrameHeight(4) - labelHeight) / 5;
                    centerX = GameCanvas.height - (boxWidth2 >> 1);
                    answerSlots = new int[1];
                    currentColumn = 0;
                    iconHidden = true;
                    lock = 0;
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

/*
 * Runs a question-and-answer game as a state machine keyed on GameCanvas.gameState, with
 * updateFrame called once per frame. Each call first adds frame time to startTime and feeds
 * digit keys into a cheat code. The switch then draws the current screen, reads keys and calls
 * setState when a key or timer ends the screen. Startup reads data packs, texts, the saved
 * "QPUC" profile and promo settings, then timed splash screens lead to a sound prompt, the title
 * and the main menu. The menu branches to profile, level and gameplay screens, help, about,
 * options and the promo browser, all sharing the static fields below.
 */
/**
 * Every field is static, so all screens and any instance of the controller read and write one
 * shared copy of the cursors, layout values, redraw flags and player profile.
 */

    /**
     * Runs one frame: time and cheat input first, then the per-state step, then the debug overlays
     * drawn on top. Any exception thrown by a step goes to the caller.
     */
    final void updateFrame() throws Exception {
        // startTime stands still in states 23, 25, 28 and 30 and on frames where
        // GameCanvas.repaintAll is set.
        if (GameCanvas.runState != 28 && GameCanvas.runState != 23 && GameCanvas.runState != 25
                && GameCanvas.runState != 30) {
            startTime += GameCanvas.justResumed ? 0L : GameCanvas.frameDelta;
        }
        // digit keys build a six digit cheat code, key 16 applies it
        if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {
            // Keys 6 to 15 stand for digits 0 to 9; multiplying by 10 and taking the remainder mod
            // 1000000 keeps the last six digits. Example: cheatInput 13131 and key 9 give 13131 *
            // 10 + 3 = 131313.
            if (keyAction >= 6 && keyAction <= 15) {
                cheatInput = (cheatInput * 10 + keyAction - 6) % 1000000;
                System.out.println(new StringBuffer().append("Cheat Number=").append(cheatInput).toString());
            }
            if (keyAction == 16) {
                // A matching code toggles its flag and resets cheatInput to 0; an unmatched code is
                // kept, so later digits keep shifting into it.
                switch (cheatInput) {
                    case 131313:
                        packedReady = !packedReady;
                        cheatInput = 0;
                        break;
                    case 393939:
                        {
                            packedLocked = !packedLocked;
                            cheatInput = 0;
                            // The question-number overlay only appears after a redraw, so one is
                            // requested here.
                            needsRedraw = true;
                            new StringBuffer().append("-----------------CheatMode checkQuestionMode:")
                                    .append(packedLocked).append("!-----------------");
                            System.out.println(new StringBuffer()
                                    .append("-----------------CheatMode checkQuestionMode:").append(packedLocked)
                                    .append("!-----------------").toString());
                            break;
                        }
                    case 797979:
                        {
                            fastMode = !fastMode;
                            cheatInput = 0;
                            System.out.println(new StringBuffer().append("-----------------CheatMode actived:")
                                    .append(fastMode).append("!-----------------").toString());
                            new StringBuffer().append("-----------------CheatMode actived:").append(fastMode)
                                    .append("!-----------------");
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Each case handles one screen; most draw only when needsRedraw or repaintAll is set, then
        // read a key and call setState to leave.
        switch (GameCanvas.runState) {
            // State -2 becomes -1 after exactly one frame.
            case -2:
                GameCanvas.runState = -1;
                break;
            case 0:
                {
                    // Reads all six entries of pack "/13" into byte streams. The pack is opened on
                    // each pass but closed only after entry 5, and a failed read is ignored and
                    // leaves that stream slot as it was.
                    for (int pack = 0; pack < 6; pack++) {
                        if (pack >= 0) {
                            resourceLoaded[pack] = 1;
                        }
                        if (resourceLoaded[pack] != 0) {
                            try {
                                GameCanvas.loadResource("/13");
                                byte[] data = GameCanvas.readEntry(pack);
                                midiTracks[pack] = new ByteArrayInputStream(data);
                            } catch (Exception ignored) {}
                        }
                        if (pack == 5) {
                            GameCanvas.closeStream();
                        }
                    }
                    // Texts are decoded as ISO-8859-1.
                    GameCanvas.charset = "ISO-8859-1";
                    localeIndex = new byte[1];
                    localeIndex[0] = 2;
                    if (sprites == null) {
                        sprites = new SpriteSheet[27];
                    }
                    StringBuffer buffer = new StringBuffer().append("/");
                    String langPack;
                    // The language byte picks one of eleven pack names; with the value fixed at 2
                    // this always selects langPack2.
                    switch (localeIndex[0]) {
                        case 0:
                            langPack = GameCanvas.englishCode;
                            break;
                        case 1:
                            langPack = GameCanvas.germanCode;
                            break;
                        case 2:
                            langPack = GameCanvas.frenchCode;
                            break;
                        case 3:
                            langPack = GameCanvas.italianCode;
                            break;
                        case 4:
                            langPack = GameCanvas.spanishCode;
                            break;
                        case 5:
                            langPack = GameCanvas.brazilCode;
                            break;
                        case 6:
                            langPack = GameCanvas.portugueseCode;
                            break;
                        case 7:
                            langPack = GameCanvas.japaneseCode;
                            break;
                        case 8:
                            langPack = GameCanvas.chineseCode;
                            break;
                        case 9:
                            langPack = GameCanvas.koreanCode;
                            break;
                        case 10:
                            langPack = GameCanvas.russianCode;
                            break;
                        default:
                            langPack = null;
                            break;
                    }
                    // Builds the pack path, keeps it in pageTitle for the title screen's
                    // reload, and loads the texts from it.
                    GameCanvas.loadStrings(pageTitle = buffer.append(langPack).toString(), 7);
                    // getString can only be called after loadStrings, so the four common strings are
                    // cached here and not earlier.
                    for (int i1 = 0; i1 < 4; i1++) {
                        choiceLabels2[i1] = GameCanvas.getString(i1);
                    }
                    // saved profile: name length, name, avatar, gold, records, level data, flags
                    byte[] record;
                    // The record is used only when present and exactly SaveLayout.recordLength
                    // bytes long; otherwise the profile is reset to defaults. Layout: byte 0 name
                    // length, bytes 1 to 4 the name, 5 avatar, 6 to 9 gold, 10 to 14 single
                    // values, 15 onward the level bytes, then the playing and promo-visited flags.
                    if ((record = GameCanvas.readRecord("QPUC")) != null && record.length == SaveLayout.recordSize) {
                        byte nameLength;
                        // A zero length still reads an empty name but leaves hasName
                        // false, so the menu sends the player to name entry.
                        if ((nameLength = record[0]) > 0) {
                            hasName = true;
                        }
                        // The name starts at byte 1 and the avatar is at byte 5, so at most four
                        // name bytes fit, matching the four-character limit of name entry.
                        playerName = new String(record, 1, nameLength);
                        selectedAvatar = record[5];
                        // Gold is stored little-endian; the & 0xff masks stop sign extension of
                        // each byte. Example: bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000.
                        gold = record[6] & 0xff | (record[7] & 0xff) << 8 | (record[8] & 0xff) << 16
                                | (record[9] & 0xff) << 24;
                        // These are stored as single signed bytes, so values above 127 come back
                        // negative.
                        bestRecord = record[10];
                        maxLevel = record[11];
                        playerStartLevel = record[12];
                        curLevel = record[13];
                        loseCount = record[14];
                        byte[] records = checksum;
                        // records.length is read here, so checksum must already be allocated
                        // before this state runs.
                        GameCanvas.copyArray(record, 15, records, 0, records.length);
                        // Both flags are true only when stored as exactly 1.
                        hasSave = record[SaveLayout.playingOffset] == 1;
                        drawHud = record[SaveLayout.igpVisitedOffset] == 1;
                        new StringBuffer().append("name:[").append(playerName).append("]");
                        new StringBuffer().append("selectAvatar:").append(selectedAvatar);
                        new StringBuffer().append("playerGold:").append(gold);
                        new StringBuffer().append("playerBestRecord:").append(bestRecord);
                        new StringBuffer().append("playerMaxLevel:").append(maxLevel);
                        new StringBuffer().append("playerStartLevel:").append(playerStartLevel);
                        new StringBuffer().append("playerCurLevel:").append(curLevel);
                        new StringBuffer().append("playerLoseNum:").append(loseCount);
                        new StringBuffer().append("playerIsPlaying:").append(hasSave);
                    } else {
                        resetPlayerData();
                    }
                    // The move to state 2 is requested before the promo setup, yet the rest of
                    // this case still runs in the same frame, so the promo fields are ready before
                    // the splash screens.
                    setState(2, -1, -1);
                    // in-game promotion setup from the application properties
                    MenuScreen.midlet = GameCanvas.midlet;
                    new BrowserLauncher(MenuScreen.midlet);
                    // Codes of the three promo entries, registered as entries 0 to 2 further down.
                    String[] promoCodes = {"MBRC", "11FR", "CSIM"};
                    MenuScreen.itemCount = 0;
                    MenuScreen.itemIndices = new int[8];
                    MenuScreen.urls = new String[8];
                    String[][] listCodes = {{"LNUR", "DCDL", "MIDP", "MMN", "WN"}, {"APAL", "BBRK", "MDPL", "PSOL", "BS"}};
                    MenuScreen.listUrls = new String[2][];
                    MenuScreen.listParamIndices = new int[2][];
                    MenuScreen.listTextIds = new int[2][];
                    MenuScreen.listSizes = new int[2];
                    try {
                        // A missing property makes parseInt fail, which leaves orangeMode at its
                        // previous value.
                        MenuScreen.orangeMode = Integer.parseInt(MenuScreen.midlet.getAppProperty("URL-ORANGE")) == 1;
                    } catch (Exception ignored) {}
                    try {
                        // getAppProperty returns null for a missing property, so trim throws and
                        // hasUrlTemplate is not set; the order of these two lines matters.
                        MenuScreen.urlTemplate = MenuScreen.midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
                        MenuScreen.hasUrlTemplate = true;
                    } catch (Exception ignored) {}
                    // Starts empty so the later length check on igpVersion works when the property
                    // is absent.
                    MenuScreen.igpVersion = "";
                    try {
                        MenuScreen.igpVersion = MenuScreen.midlet.getAppProperty("IGP-VERSION").trim();
                    } catch (Exception ignored) {}
                    for (int i1 = 0; i1 < 3; i1++) {
                        MenuScreen.loadUrl(i1, promoCodes[i1], 7, "IGP-PROMOS", MenuScreen.urlTemplate);
                    }
                    String operatorUrl = null;
                    try {
                        // operatorUrl is taken only when isValidUrl accepts the property value.
                        if (MenuScreen.isUsable(operatorUrl = MenuScreen.midlet.getAppProperty("URL-OPERATOR"), 7)) {
                            MenuScreen.operatorUrl = operatorUrl;
                        }
                        String ptText;
                        // Rebuilds the text char by char, turning a backslash followed by n or N
                        // into a newline. Example: the characters A, backslash, n, B become "A",
                        // newline, "B". The i1 < length - 1 test keeps a trailing backslash as it
                        // is.
                        if ((ptText = MenuScreen.midlet.getAppProperty("URL-PT")) != null) {
                            MenuScreen.message = "";
                            int length = ptText.length();
                            for (int i1 = 0; i1 < length; i1++) {
                                char charAt = ptText.charAt(i1);
                                // "\n" or "\N" in the property stands for a line break
                                if (i1 < length - 1 && charAt == '\\'
                                        && (ptText.charAt(i1 + 1) == 'n' || ptText.charAt(i1 + 1) == 'N')) {
                                    MenuScreen.message = new StringBuffer().append(MenuScreen.message).append('\n').toString();
                                    // Skips the letter after the backslash, since the pair has
                                    // already produced one newline.
                                    i1++;
                                } else {
                                    MenuScreen.message = new StringBuffer().append(MenuScreen.message).append(charAt).toString();
                                }
                            }
                            // The converted text is upper-cased, then dropped to null if
                            // isValidUrl rejects it.
                            if (!MenuScreen.isUsable(MenuScreen.message = MenuScreen.message.toUpperCase(), 7)) {
                                MenuScreen.message = null;
                            }
                        }
                    } catch (Exception ignored) {}
                    // The category entry is added only outside orangeMode and only with a valid
                    // operator URL, which gets "&ctg=XXXX" appended.
                    if (!MenuScreen.orangeMode && MenuScreen.isUsable(MenuScreen.operatorUrl, 7)) {
                        MenuScreen.loadUrl(3, "PROMO", 7, "IGP-CATEGORIES",
                                new StringBuffer().append(MenuScreen.operatorUrl).append("&ctg=XXXX").toString());
                    }
                    if (!MenuScreen.orangeMode) {
                        // List 0 is added only outside orangeMode; list 1 is always added.
                        MenuScreen.loadUrlGroup(0, listCodes[0], 4, 5, 10, "IGP-WN");
                    }
                    MenuScreen.loadUrlGroup(1, listCodes[1], 5, 5, 15, "IGP-BS");
                    // Entry 6 is stored with the operator URL when there is no URL template, or
                    // when the category URL built from IGP-CATEGORIES passes isValidUrl, and never
                    // in orangeMode. It joins entryIds only if the operator URL itself is valid.
                    if ((!MenuScreen.hasUrlTemplate
                            || MenuScreen.isUsable(MenuScreen.extractParam(
                                    MenuScreen.midlet.getAppProperty("IGP-CATEGORIES"), "OP", MenuScreen.operatorUrl), 7))
                            && !MenuScreen.orangeMode) {
                        MenuScreen.urls[6] = MenuScreen.operatorUrl;
                        if (MenuScreen.isUsable(MenuScreen.operatorUrl, 7)) {
                            MenuScreen.itemIndices[MenuScreen.itemCount++] = 6;
                        }
                    }
                    // In orangeMode entry 7 takes the operator URL and is listed only when the raw
                    // URL-OPERATOR value passes isValidUrl with argument 2.
                    if (MenuScreen.orangeMode) {
                        try {
                            MenuScreen.urls[7] = MenuScreen.operatorUrl;
                            if (MenuScreen.isUsable(operatorUrl, 2)) {
                                MenuScreen.itemIndices[MenuScreen.itemCount++] = 7;
                            }
                        } catch (Exception ignored) {}
                    }
                    // The promo counts as enabled only when at least one entry id was registered.
                    MenuScreen.hasEntries = MenuScreen.itemCount > 0;
                    MenuScreen.progressMax = 6;
                    // key code to promo screen action
                    frameTable = new int[20];
                    frameTable[0] = 0;
                    frameTable[1] = 21;
                    frameTable[2] = 32;
                    frameTable[3] = 23;
                    frameTable[4] = 24;
                    frameTable[5] = 25;
                    frameTable[6] = 1;
                    frameTable[7] = 2;
                    frameTable[8] = 3;
                    frameTable[9] = 4;
                    frameTable[10] = 5;
                    frameTable[11] = 6;
                    frameTable[12] = 7;
                    frameTable[13] = 8;
                    frameTable[14] = 9;
                    frameTable[15] = 10;
                    frameTable[16] = 0;
                    frameTable[17] = 11;
                    frameTable[18] = 25;
                    frameTable[19] = 26;
                    // Without promo entries the menu uses the list without id 30, which the
                    // cursor-to-item shift in state 8 relies on.
                    if (!MenuScreen.hasEntries) {
                        menuIds = menuIdsShort;
                    }
                    break;
                }
            // Loader screen: one resource per frame from the current list, a progress bar, then a
            // jump to nextState.
            case 1:
                firstFail = true;
                // At most one resource is loaded per frame so the bar is redrawn between steps;
                // past the end of the list nothing more loads.
                if (packedSize < packedTable[packedCount].length) {
                    currentOpcode = packedTable[packedCount][packedSize];
                    handleCommand(currentOpcode);
                    packedSize++;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The bar shows packedSize out of the list length, e.g. 3 of 12 steps done.
                drawProgressBar(GameCanvas.graphics, GameCanvas.height - 15, packedSize, packedTable[packedCount].length);
                // Leaving depends only on step 28 having been loaded, so a list without 28 would
                // keep the game in this state.
                if (currentOpcode == 28) {
                    new StringBuffer().append("LoadState.LOAD_UNLOAD_FINISH s_game_state:").append(GameCanvas.runState)
                            .append(" curr_gameplay_substate:").append(state);
                    // Requests garbage collection after loading, before the new screen allocates
                    // anything.
                    System.gc();
                    GameCanvas.runState = nextState;
                    needsRedraw = true;
                    confirmPending = false;
                    // Entering state 8 starts the menu music; entering 12 rebuilds the continue
                    // menu first.
                    if (GameCanvas.runState == 8) {
                        playTrack(0);
                    }
                    if (GameCanvas.runState == 12) {
                        initMenuItems2();
                        break;
                    }
                    // Returning to gameplay picks a follow-up by substate: a popup for substate 5
                    // outside mode 4, a message screen for substate 24, a question layout for
                    // mode 2.
                    if (GameCanvas.runState == 17) {
                        if (state == 5 && mode != 4) {
                            setLabelText(118, true, 0);
                            break;
                        }
                        if (state == 24) {
                            statusText = GameCanvas.getString(117);
                            openMenuAt(1);
                            buildMessage();
                            break;
                        }
                        if (mode == 2) {
                            // Runs only for substate 21, since the first test is implied by the
                            // second.
                            if (state != 3 && state == 21) {
                                cursorBlink = false;
                                delayFramesByte = 0;
                                iconMode = -1;
                                // Rebuilds the mode 2 question layout from sprite frame sizes.
                                // Example with screenHeight 128, gridHeight 20, bonusX 10,
                                // clipY 16: bannerY ends as 33 + ((128 - 33 - 16)
                                // >> 1) + 8 = 80.
                                columnSpacing = 36;
                                columnGap = 68;
                                cachedImage = null;
                                gridHeight = sprites[11].getFrameHeight(0);
                                gridColumns = sprites[11].getFrameWidth(2);
                                cellHeight = sprites[12].getFrameHeight(1);
                                cellHeight2 = sprites[12].getFrameWidth(0);
                                cancelWidth = sprites[12].getFrameHeight(0);
                                cellOffsetX = sprites[24].getFrameWidth(0);
                                bannerY = gridHeight + bonusX
                                        + (GameCanvas.height - (3 + gridHeight + bonusX) - clipY >> 1) + 4;
                                iconY = gridHeight;
                                bannerY = 3 + gridHeight + bonusX
                                        + (GameCanvas.height - (3 + gridHeight + bonusX) - clipY >> 1) + 8;
                                // Reserves four answer rows of bonusX * 5 / 4 and centres them
                                // in the answer area: with bonusX 10, 128 - 68 + ((68 - 50) >>
                                // 1) - 8 = 61.
                                cellOffsetY = GameCanvas.height - columnGap
                                        + (columnGap - 4 * bonusX * 5 / 4 >> 1) - 8;
                                // The inner assignment sets iconY to 3 + gridHeight +
                                // 15, and textWidth sits one font height below it, e.g. 38 and
                                // 48 for a 20-pixel frame.
                                textWidth = (iconY = 3 + gridHeight + 15) + bonusX;
                                blinkOn = true;
                                blinkCount = 0;
                            }
                            break;
                        }
                        // In mode 4, substate 5 shows popup 126 and resumes the round instead
                        // of the substate 5 popup used by other modes.
                        if (mode == 4 && state == 5) {
                            setLabelText(126, true, 0);
                            resetGame();
                        }
                    }
                }
                break;
            // First splash: on its first frame loads sprite sheets 0 and 1 from "/6" and starts a
            // 4000 ms timer; later frames redraw the logo only on request.
            case 2:
                if (sprites[0] == null) {
                    loadSpriteSlot(0, "/6", 0, true);
                    loadSpriteSlot(1, "/6", 1, true);
                    needsRedraw = true;
                    nextAutoAdvanceTime = startTime + 4000L;
                    currentOpcode = 0;
                    // List 0 loads from its start, also when a new start finds the last list's count.
                    packedSize = 0;
                } else if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    sprites[0].paint(GameCanvas.graphics, 0, GameCanvas.width / 2 - sprites[0].getFrameWidth(0) / 2,
                            GameCanvas.height / 2 - sprites[0].getFrameHeight(0) / 2, 0);
                    needsRedraw = false;
                }
                // The splash always loads from list 0, one step per frame, while the logo is
                // shown.
                packedCount = 0;
                if (packedSize < packedTable[packedCount].length) {
                    currentOpcode = packedTable[packedCount][packedSize];
                    handleCommand(currentOpcode);
                    packedSize++;
                }
                // Both must hold: step 28 loaded and 4000 ms passed, so a slow load keeps the logo
                // up longer.
                if (currentOpcode == 28 && startTime > nextAutoAdvanceTime) {
                    setState(3, -1, -1);
                    nextAutoAdvanceTime = startTime + 4000L;
                }
                // Progress is packedSize out of the length of list 0.
                drawProgressBar(GameCanvas.graphics, panelWidth, packedSize, packedTable[packedCount].length);
                break;
            case 3:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // The second and third splash screens draw frames 2 and 1 centred and each
                    // stays 4000 ms of startTime.
                    sprites[0].paint(GameCanvas.graphics, 2, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    needsRedraw = false;
                }
                if (startTime > nextAutoAdvanceTime) {
                    setState(4, -1, -1);
                    nextAutoAdvanceTime = startTime + 4000L;
                }
                break;
            case 4:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    sprites[0].paint(GameCanvas.graphics, 1, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    needsRedraw = false;
                }
                if (startTime > nextAutoAdvanceTime) {
                    setState(5, -1, -1);
                    nextAutoAdvanceTime = startTime + 4000L;
                }
                break;
            case 5:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // Wraps string 26 to the screen width and draws it centred.
                    short[] lines = font.wrapText(GameCanvas.getString(26), GameCanvas.width);
                    font.drawWrappedLines(GameCanvas.graphics, GameCanvas.getString(26), lines,
                            GameCanvas.width >> 1, GameCanvas.height >> 1, 0, 10, 3);
                    needsRedraw = false;
                }
                // Unlike the earlier splashes no new deadline is set here, and dropping sprites[0]
                // frees the splash sheet; states 2 to 4 draw from it, so they must not run again
                // after this.
                if (startTime > nextAutoAdvanceTime) {
                    sprites[0] = null;
                    setState(6, -1, -1);
                }
                break;
            case 6:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // A full repaint forces sound off.
                    if (GameCanvas.justResumed) {
                        musicEnabled = false;
                    }
                    int yesState;
                    int noState;
                    // The highlighted answer follows musicEnabled: string 18 is highlighted while sound
                    // is on, string 19 while it is off, and the cursor is drawn next to the
                    // highlighted one.
                    if (musicEnabled) {
                        yesState = 0;
                        noState = 3;
                    } else {
                        yesState = 1;
                        noState = 2;
                    }
                    backSprite.setCurrentFont(0);
                    drawFontText(0, backSprite, GameCanvas.getString(12), GameCanvas.width >> 1, buttonY1, 3);
                    font.setCurrentFont(yesState == 0 ? 2 : 1);
                    font.drawText(GameCanvas.graphics, GameCanvas.getString(18), GameCanvas.width >> 1, buttonY2, 17);
                    font.setCurrentFont(noState == 3 ? 1 : 2);
                    font.drawText(GameCanvas.graphics, GameCanvas.getString(19), GameCanvas.width >> 1, bottomY, 17);
                    if (yesState == 0) {
                        drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 30 + 18, (GameCanvas.width >> 1) - 6 + 7);
                    } else {
                        drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 30 + 18, (GameCanvas.width >> 1) + 20 + 12);
                    }
                    needsRedraw = true;
                    needsRedraw = false;
                }
                setSoftKeys(1, -1);
                drawSoftKeys();
                // Keys 18 and 5 accept the current choice, go to the title and start the music;
                // keys 1 and 2 toggle musicEnabled and redraw; other keys are ignored.
                if ((keyAction = GameCanvas.firstPressedKey()) != 18 && keyAction != 5) {
                    if (keyAction != 1 && keyAction != 2) {
                        break;
                    }
                    musicEnabled = !musicEnabled;
                    needsRedraw = true;
                    break;
                }
                setState(7, -1, -1);
                playTrack(0);
                break;
            case 7:
                // Marks the title as where the menu came from, so the menu does not restart music
                // on arrival.
                packedOffset = 7;
                setSoftKeys(-1, -1);
                drawSoftKeys();
                if (GameCanvas.justResumed) {
                    playTrack(0);
                }
                // Unless a full redraw is due, drawing is clipped to the prompt strip at
                // screenHeight - barHeight, one font line high, so only that strip is refreshed
                // each frame.
                if (!needsRedraw && !GameCanvas.justResumed) {
                    GameCanvas.setClipRect(0, GameCanvas.height - barHeight, GameCanvas.width, font.getHeightOf(0));
                } else {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                    needsRedraw = false;
                }
                sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                sprites[1].paint(GameCanvas.graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                // The prompt shows when frameCount mod 10 is 6 to 9, so it is visible on 4 of
                // every 10 frames.
                if (GameCanvas.frameCount % 10 > 5) {
                    drawFontText(0, font, GameCanvas.getString(22), GameCanvas.width / 2,
                            GameCanvas.height - barHeight, 17);
                }
                // Uses the key read at the top of the frame; key 5 reloads a text range from the
                // language pack and goes to state 27.
                if (keyAction == 5) {
                    GameCanvas.loadPatchedStrings(pageTitle, 0, 1);
                    new StringBuffer().append(GameCanvas.getString(20)).append("...");
                    setState(27, -1, -1);
                }
                break;
            case 8:
                {
                    if (GameCanvas.justResumed) {
                        playTrack(0);
                    }
                    if (needsRedraw) {
                        // Music restarts on a menu redraw unless the menu was entered from state
                        // 23, 24, 25 or 7.
                        if (packedOffset != 23 && packedOffset != 24 && packedOffset != 25 && packedOffset != 7) {
                            playTrack(0);
                        }
                        // all promos removed: drop the more-games entry from the main menu
                        if ("MBRC=DEL;11FR=DEL;CSIM=DEL;".equals(((MIDlet) GloftQPUC.instance).getAppProperty("IGP-PROMOS"))
                                || "MBRC=del;11FR=del;CSIM=del;"
                                .equals(((MIDlet) GloftQPUC.instance).getAppProperty("IGP-PROMOS"))) {
                            // Runs inside out: difficulty takes questionIndex's value, then
                            // help, about and exit follow it by one each, giving 2, 3, 4 and 5
                            // with the startup values.
                            cycleLength = (scrollOffset = (frameCounter = (difficulty = questionIndex) + 1) + 1) + 1;
                            cheatMenuEnabled = true;
                            // Rewrites the first five entries without id 30; the sixth slot is
                            // left as it was, and the cheatMenuEnabled branches below stop the cursor
                            // before it.
                            menuIds[0] = 28;
                            menuIds[1] = 31;
                            menuIds[2] = 32;
                            menuIds[4] = 37;
                            menuIds[3] = 34;
                        }
                    }
                    firstFail = true;
                    drawChoiceList();
                    if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {
                        if (keyAction == 18 || keyAction == 5) {
                            // When the promo is not enabled the list lacks the more-games entry,
                            // so positions from difficulty on are shifted up by one to match
                            // the index constants. Example: cursor 1 becomes item 2, questionIndex.
                            int item = focusedItem;
                            if (!cheatMenuEnabled && !MenuScreen.hasEntries && focusedItem >= difficulty) {
                                item++;
                            }
                            // Item 0 starts a new round at once in play mode 1; item -1 goes to
                            // the continue menu when a profile exists, otherwise to name entry
                            // with a fresh profile.
                            if (item == 0) {
                                stopMusic();
                                frameLoaded = true;
                                setState(17, 0, 2);
                                mode = 1;
                                clearBar = false;
                                initSlots();
                                initGameplay();
                            } else if (item == -1) {
                                stopMusic();
                                frameLoaded = false;
                                if (hasName) {
                                    setState(11, -1, -1);
                                    initMenuItems2();
                                } else {
                                    setState(9, -1, -1);
                                    resetNameInput();
                                    resetPlayerData();
                                }
                                needsRedraw = true;
                            } else if (item == questionIndex) {
                                // The assignment toggles musicEnabled and the test uses the new value,
                                // so the music starts or stops to match.
                                if (musicEnabled = !musicEnabled) {
                                    playTrack(0);
                                } else {
                                    stopMusic();
                                }
                                redrawNeeded = true;
                            } else if (item == difficulty) {
                                setState(20, -1, -1);
                            } else if (item == frameCounter) {
                                setState(23, -1, -1);
                                // Help and about start from their first page.
                                showVersion();
                            } else if (item == scrollOffset) {
                                setState(24, -1, -1);
                                showVersion();
                            } else if (item == cycleLength) {
                                setState(25, -1, -1);
                            }
                        }
                        // Key 1 moves up, stopping at -1. The window scrolls back while
                        // firstVisibleItem is positive and the cursor is below length - visible +
                        // 2, one entry less when cheatMenuEnabled.
                        if (keyAction == 1) {
                            if (!cheatMenuEnabled) {
                                if (focusedItem < menuIds.length - focusIndex + 2 && firstVisibleItem > 0) {
                                    firstVisibleItem--;
                                }
                            } else if (focusedItem < menuIds.length - 1 - focusIndex + 2
                                    && firstVisibleItem > 0) {
                                firstVisibleItem--;
                            }
                            if (focusedItem > -1) {
                                focusedItem--;
                            } else {
                                focusedItem = -1;
                            }
                            if (focusedItem > -1) {
                                canScrollUp = true;
                            } else {
                                canScrollDown = true;
                                canScrollUp = false;
                            }
                            if (!cheatMenuEnabled) {
                                if (focusedItem < menuIds.length - 1) {
                                    canScrollDown = true;
                                }
                            } else if (focusedItem < menuIds.length - 1 - 1) {
                                canScrollDown = true;
                            }
                        } else if (keyAction == 2) {
                            if (!cheatMenuEnabled) {
                                if (focusedItem == menuIds.length - 1) {
                                    focusedItem = menuIds.length - 1;
                                } else {
                                    focusedItem++;
                                }
                            } else if (focusedItem == menuIds.length - 1 - 1) {
                                focusedItem = menuIds.length - 1 - 1;
                            } else {
                                focusedItem++;
                            }
                            if (!cheatMenuEnabled) {
                                if (focusedItem > -1 && focusedItem < focusIndex - 1) {
                                    firstVisibleItem = 0;
                                } else if (firstVisibleItem + focusIndex != menuIds.length) {
                                    firstVisibleItem++;
                                }
                                if (focusedItem == menuIds.length - 1) {
                                    canScrollDown = false;
                                }
                            } else {
                                if (focusedItem > -1 && focusedItem < focusIndex - 1) {
                                    firstVisibleItem = 0;
                                } else if (firstVisibleItem + focusIndex != menuIds.length - 1) {
                                    firstVisibleItem++;
                                }
                                if (focusedItem == menuIds.length - 1 - 1) {
                                    canScrollDown = false;
                                }
                            }
                            if (focusedItem > -1) {
                                canScrollUp = true;
                            }
                        }
                        // Any key marks the menu for redraw and drops other queued key presses.
                        redrawNeeded = true;
                        GameCanvas.clearKeyStates();
                    }
                    break;
                }
            case 9:
                {
                    Graphics g = GameCanvas.graphics;
                    // measureText sets SpriteSheet.lastTextWidth, so it must run before the cursor
                    // offset is read from it.
                    font.measureText(frameSubtitle);
                    int cursorOffset = SpriteSheet.lastTextWidth - 1;
                    int nameX = (GameCanvas.width >> 1) - charHeight;
                    int nameY = (GameCanvas.height >> 1) + (bottomOffset >> 1);
                    if (needsRedraw || GameCanvas.justResumed) {
                        sprites[4].paint(g, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                        sprites[10].paint(g, 0, GameCanvas.width >> 1, 50, 0);
                        drawFontText(0, font, GameCanvas.getString(39), GameCanvas.width >> 1, 60, 3);
                        sprites[10].paint(g, 9, GameCanvas.width >> 1,
                                (GameCanvas.height >> 1) + bottomOffset - 1 - 10, 0);
                        drawFontText(0, font, GameCanvas.getString(38), (GameCanvas.width >> 3) + 2, nameY - 10, 20);
                        short[] lines = font.wrapText(GameCanvas.getString(42), (GameCanvas.width << 1) / 3);
                        font.drawWrappedLines(g, GameCanvas.getString(42), lines, GameCanvas.width >> 1,
                                (GameCanvas.height >> 1) + 48 - 10, 0, 10, 3);
                        // The accept soft key is shown only once the name has at least 3
                        // characters, matching the check on key 18 below.
                        if (playerName.length() >= 3) {
                            setSoftKeys(1, 2);
                        } else {
                            setSoftKeys(-1, 2);
                        }
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    // Saves the clip, repaints the name box background inside a fixed 110 by 20
                    // area, then restores the saved clip 10 pixels higher before drawing the name.
                    saveClip();
                    GameCanvas.setClipRect(40, 70, 110, 20);
                    sprites[10].paint(g, 9, GameCanvas.width >> 1,
                            (GameCanvas.height >> 1) + bottomOffset - 1 - 10, 0);
                    GameCanvas.setClipRect(clipX, clipY2 - 10, clipW, channelIndex);
                    drawFontText(0, font, playerName, nameX, nameY - 10, 20);
                    // blinking underline cursor
                    if (playerName.length() < 4 && GameCanvas.frameCount % 4 <= 1) {
                        g.drawLine(nameX + cursorOffset, nameY - 10 + font.getHeight(),
                                nameX + cursorOffset + 5, nameY - 10 + font.getHeight());
                        g.drawLine(nameX + cursorOffset, nameY - 10 + font.getHeight() + 1,
                                nameX + cursorOffset + 5, nameY - 10 + font.getHeight() + 1);
                    }
                    // a pending character is committed after one second without key presses
                    if (charSeparator != '\0' && startTime - frameDuration > 1000L && frameSubtitle.length() < 4) {
                        frameSubtitle = playerName = new StringBuffer().append(frameSubtitle).append(charSeparator).toString();
                        cursorPos2 = -1;
                        charSeparator = '\0';
                        charIndex2 = 0;
                    }
                    // Key 3 deletes the last character, but only when no character is pending.
                    if ((keyAction = GameCanvas.firstPressedKey()) == 3) {
                        if (playerName.length() > 0 && charSeparator == '\0') {
                            frameSubtitle = playerName = playerName.substring(0, playerName.length() - 1);
                            cursorPos2 = -1;
                            charSeparator = '\0';
                            charIndex2 = 0;
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Key 18 accepts a name of 3 or more characters, saves the profile and moves
                    // to avatar choice; shorter names are ignored.
                    if (keyAction == 18) {
                        if (playerName.length() >= 3) {
                            setState(15, -1, -1);
                            setGridDimension();
                            GameCanvas.clearKeyStates();
                        }
                        break;
                    }
                    if (keyAction == 19) {
                        setState(8, -1, -1);
                        GameCanvas.clearKeyStates();
                        break;
                    }
                    keyAction = GameCanvas.firstPressedKey();
                    // Pressing a different digit key commits the pending character before the new
                    // key starts its own cycle.
                    if (cursorPos2 != keyAction && charSeparator != '\0' && keyAction >= 6 && keyAction <= 15) {
                        frameSubtitle = playerName = new StringBuffer().append(frameSubtitle).append(charSeparator).toString();
                        charIndex2 = 0;
                    }
                    // Names are capped at 4 committed characters; further digit presses are
                    // dropped.
                    if (frameSubtitle.length() >= 4) {
                        cursorPos2 = -1;
                        charSeparator = '\0';
                        break;
                    }
                    // keypad text entry: repeated presses cycle through the key's characters
                    if (keyAction >= 6 && keyAction <= 15) {
                        cursorPos2 = keyAction;
                        frameDuration = startTime;
                        int length = keypadLetters[keyAction - 6].length;
                        try {
                            charSeparator = keypadLetters[keyAction - 6][charIndex2];
                        } catch (Exception e1) {
                            charSeparator = keypadLetters[keyAction - 6][0];
                        }
                        playerName = new StringBuffer().append(frameSubtitle).append(charSeparator).toString();
                        if (++charIndex2 >= length) {
                            charIndex2 = 0;
                        }
                        needsRedraw = true;
                    }
                    break;
                }
            case 11:
                // Continue menu: entry 0 resets the game, saves and goes to level select; entry 1
                // shows statistics (state 12); entry 2 shows info page 3 (state 14).
                updatePauseMenu(GameCanvas.graphics);
                if ((keyAction = GameCanvas.firstPressedKey()) == 18 || keyAction == 5) {
                    switch (helpIndex) {
                        case 0:
                            initSlots();
                            setState(16, -1, -1);
                            setGridDimension();
                            break;
                        case 1:
                            setState(12, -1, -1);
                            break;
                        case 2:
                            GameCanvas.clearKeyStates();
                            setState(14, -1, -1);
                            break;
                        default:
                            break;
                    }
                    needsRedraw = true;
                }
                // Key 19 returns to the main menu.
                if (keyAction == 19) {
                    setState(8, -1, -1);
                }
                // Key 1 moves up and stops at 0; the scroll arrows are both on only for a middle
                // entry.
                if (keyAction == 1) {
                    if (helpIndex > 0) {
                        helpIndex--;
                    } else {
                        helpIndex = 0;
                    }
                    if (helpIndex > 0 && helpIndex < menuCodes.length - 1) {
                        hasLeftArrow = true;
                        hasRightArrow = true;
                    } else {
                        hasLeftArrow = false;
                    }
                    needsRedraw = true;
                    break;
                }
                // Key 2 moves down and stops at the last entry, turning the down arrow off there.
                if (keyAction == 2) {
                    if (helpIndex == menuCodes.length - 1) {
                        hasRightArrow = false;
                        helpIndex = menuCodes.length - 1;
                    } else {
                        hasLeftArrow = true;
                        helpIndex++;
                    }
                    if (helpIndex > 0 && helpIndex < menuCodes.length - 1) {
                        hasLeftArrow = true;
                        hasRightArrow = true;
                    } else if (helpIndex == menuCodes.length - 1) {
                        hasRightArrow = false;
                    }
                    needsRedraw = true;
                }
                break;
            case 12:
                // These screens share updateRunMessage and handleKeyMessageMid with different page
                // numbers; statistics uses updateHelpItems instead.
                updateHelpItems(GameCanvas.graphics);
                handleKeyMessageMid(4);
                break;
            case 14:
                updateRunMessage(GameCanvas.graphics, 3);
                handleKeyMessageMid(3);
                break;
            case 15:
                // Avatar choice: four avatars drawn at x = w/8 + i*w/4 (16, 48, 80 and 112 on a
                // 128-wide screen), a 31 by 31 frame around the chosen one and its large picture
                // below.
                if (needsRedraw) {
                    sprites[4].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
                    for (int i1 = 0; i1 < 4; i1++) {
                        sprites[2].paint(GameCanvas.graphics, 0, GameCanvas.width / 8 + i1 * GameCanvas.width / 4,
                                GameCanvas.height / 4 + 6, 0);
                        sprites[16 + i1].paint(GameCanvas.graphics, 4, GameCanvas.width / 8 + i1 * GameCanvas.width / 4,
                                GameCanvas.height / 4 + 4, 3);
                    }
                    GameCanvas.graphics.setColor(65280);
                    GameCanvas.graphics.drawRect(GameCanvas.width / 8 + selectedAvatar * GameCanvas.width / 4 - 16,
                            GameCanvas.height / 4 - 12, 31, 31);
                    sprites[16 + selectedAvatar].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, GameCanvas.height, 0);
                    drawFontText(0, font, GameCanvas.getString(40), GameCanvas.width >> 1, 10, 3);
                    sprites[2].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, GameCanvas.height - 10, 0);
                    drawFontText(0, font, playerName, GameCanvas.width >> 1, GameCanvas.height - 10, 3);
                    setSoftKeys(0, 2);
                    drawSoftKeys();
                    needsRedraw = false;
                }
                // Any key above 0 redraws the screen.
                if ((keyAction = GameCanvas.firstPressedKey()) > 0) {
                    needsRedraw = true;
                }
                switch (keyAction) {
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
                        setState(16, -1, -1);
                        setGridDimension();
                        initSlots();
                        break;
                    // Key 19 goes back to the continue menu when a profile exists, otherwise back
                    // to name entry with a fresh profile.
                    case 19:
                        if (hasName) {
                            setState(11, -1, -1);
                            initMenuItems2();
                            break;
                        }
                        setState(9, -1, -1);
                        resetNameInput();
                        resetPlayerData();
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                {
                    updateSlotDrawer();
                    // The level under the cursor is gridSelection itself when all levels are listed,
                    // otherwise gridSelection + 4.
                    int level = inSettings ? gridSelection : gridSelection + 4;
                    keyAction = GameCanvas.firstPressedKey();
                    // in cheat mode the last code digit sets the highest unlocked level
                    if (fastMode && keyAction == 16) {
                        switch (cheatInput % 10) {
                            case 1:
                                maxLevel = 0;
                                break;
                            case 3:
                                maxLevel = 3;
                                break;
                            case 7:
                                maxLevel = 4;
                                break;
                            case 9:
                                maxLevel = 3;
                                break;
                            default:
                                break;
                        }
                        cheatInput = 0;
                        if (level > maxLevel) {
                            setGridDimension();
                        }
                        needsRedraw = true;
                        break;
                    }
                    // Starting needs key 18 or 5 and a cursor not above maxLevel; otherwise
                    // the keys handle back and movement.
                    if (keyAction != 18 && keyAction != 5 || gridSelection > maxLevel) {
                        if (keyAction == 19) {
                            // Back goes to the continue menu when a profile exists, else to avatar
                            // choice.
                            if (hasName) {
                                setState(11, -1, -1);
                                initMenuItems2();
                                break;
                            }
                            setState(15, -1, -1);
                            break;
                        }
                        if (keyAction == 1) {
                            if (gridSelection > 0) {
                                gridSelection--;
                                needsRedraw = true;
                            }
                            break;
                        }
                        // Down is bounded by 3 when all levels are listed and by -1 otherwise, so
                        // the cursor cannot move down in the second case.
                        if (keyAction == 2 && gridSelection < (inSettings ? 4 : 0) - 1) {
                            gridSelection++;
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Start and current level both take the chosen level; the game is marked as in
                    // progress and saved before play begins.
                    playerStartLevel = curLevel = inSettings ? gridSelection : gridSelection + 4;
                    hasSave = true;
                    mode = 1;
                    clearBar = false;
                    initGameplay();
                    setState(17, 0, 2);
                    saveData();
                    firstFail = true;
                    break;
                }
            case 17:
                // States 17 and 18 both update the round and then paint it; a step that started a
                // load (runState 1) paints nothing until the load list has run.
                updateState();
                if (GameCanvas.runState == 17) {
                    drawFrame();
                }
                break;
            case 18:
                updateState();
                drawFrame();
                break;
            case 20:
                {
                    // Marks the promo as visited and saves that flag, then resets the promo
                    // browser to page 0 of the first entry. InGamePromo.currentOpcode starts at -1 so
                    // loading begins with resource 0.
                    stopMusic();
                    drawHud = true;
                    saveData();
                    setState(8, -1, -1);
                    String loadingText = GameCanvas.getString(20);
                    MenuScreen.glyphSet = 0;
                    MenuScreen.statusText = loadingText;
                    MenuScreen.progress = -1;
                    MenuScreen.screenState = 0;
                    MenuScreen.selectedIndex = 0;
                    MenuScreen.itemType = MenuScreen.itemIndices[0];
                    MenuScreen.scrollStart = 0;
                    MenuScreen.cursor = 0;
                    MenuScreen.frameTicks = 0;
                    MenuScreen.lineWidths = new int[11];
                    setState(32, -1, -1);
                    break;
                }
            case 23:
                {
                    packedOffset = GameCanvas.runState;
                    Graphics g = GameCanvas.graphics;
                    if (needsRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                        // Help: title string 32 with small arrows drawn line by line on each side,
                        // then page string 79 + buttonFocus wrapped to TextLayout.textWidth.
                        drawFontText(0, font, GameCanvas.getString(32), 64, LayoutConstants.titleY, 3);
                        // page arrows left and right of the title
                        g.setColor(16777215);
                        int leftY = LayoutConstants.titleY - 2;
                        g.drawLine(49, leftY, 49, leftY + 4);
                        g.drawLine(48, leftY + 1, 48, leftY + 3);
                        g.drawLine(47, leftY + 2, 47, leftY + 2);
                        int rightY = LayoutConstants.titleY - 2;
                        g.drawLine(79, rightY, 79, rightY + 4);
                        g.drawLine(80, rightY + 1, 80, rightY + 3);
                        g.drawLine(81, rightY + 2, 81, rightY + 2);
                        String pageText = GameCanvas.getString(79 + buttonFocus);
                        backSprite.measureText(pageText);
                        backSprite.lineSpacing = frameStep;
                        charWidths = backSprite.wrapText(pageText, LayoutConstants.pageTextWidth);
                        backSprite.setCurrentFont(0);
                        backSprite.drawWrappedLines(g, pageText, charWidths, 64, 64, 0, 20, 3);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    // Key 3 goes back a page with wrap: from 0, (-1 + 3) % 3 = 2.
                    if (keyAction == 3) {
                        buttonFocus = (--buttonFocus + 3) % 3;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 4) {
                        // Key 4 goes forward with wrap: from 2, 3 % 3 = 0.
                        buttonFocus = ++buttonFocus % 3;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 19) {
                        // Back goes to the main menu, or to the options menu when help was opened
                        // from there.
                        if (!confirmPending) {
                            setState(8, -1, -1);
                            break;
                        }
                        setState(28, -1, -1);
                        initPauseMenu();
                        GameCanvas.clearKeyStates();
                    }
                    break;
                }
            case 24:
                {
                    packedOffset = GameCanvas.runState;
                    Graphics g = GameCanvas.graphics;
                    if (needsRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                        drawFontText(0, font, GameCanvas.getString(34), 64, LayoutConstants.titleY, 3);
                        String pageText;
                        // '#' in the page text is replaced by the application version
                        if ((pageText = GameCanvas.getString(82 + buttonFocus)).indexOf(35) != -1) {
                            int indexOf = pageText.indexOf("#");
                            if ((messageBuffer = new StringBuffer()).length() > 0) {
                                messageBuffer.delete(0, messageBuffer.length());
                            }
                            messageBuffer.append(pageText);
                            messageBuffer.delete(indexOf, indexOf + 1);
                            messageBuffer.insert(indexOf, ((MIDlet) GloftQPUC.instance).getAppProperty("MIDlet-Version"));
                            pageText = messageBuffer.toString();
                            messageBuffer = null;
                        }
                        backSprite.measureText(pageText);
                        backSprite.lineSpacing = frameStep;
                        charWidths = backSprite.wrapText(pageText, LayoutConstants.pageTextWidth);
                        backSprite.setCurrentFont(0);
                        g.setColor(16777215);
                        int leftY = LayoutConstants.titleY - 2;
                        g.drawLine(44, leftY, 44, leftY + 4);
                        g.drawLine(43, leftY + 1, 43, leftY + 3);
                        g.drawLine(42, leftY + 2, 42, leftY + 2);
                        int rightY = LayoutConstants.titleY - 2;
                        g.drawLine(84, rightY, 84, rightY + 4);
                        g.drawLine(85, rightY + 1, 85, rightY + 3);
                        g.drawLine(86, rightY + 2, 86, rightY + 2);
                        backSprite.drawWrappedLines(g, pageText, charWidths, 64, 64, 0, 20, 3);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    if (keyAction == 3) {
                        // About has 13 pages with the same wrapping as help: from 0, (-1 + 13) %
                        // 13 = 12.
                        buttonFocus = (--buttonFocus + 13) % 13;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 4) {
                        buttonFocus = ++buttonFocus % 13;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 19) {
                        setState(8, -1, -1);
                    }
                    break;
                }
            case 25:
                packedOffset = GameCanvas.runState;
                // Exit screen: stops the music and shows info page 2; leaving it is handled by
                // handleKeyMessageMid.
                stopMusic();
                updateRunMessage(GameCanvas.graphics, 2);
                handleKeyMessageMid(2);
                leftVisible = true;
                break;
            case 27:
                if (GameCanvas.justResumed) {
                    playTrack(0);
                }
                // Loads the menu resources within one frame and goes straight to the main menu.
                initButtons();
                setState(8, -1, -1);
                break;
            case 28:
                drawPauseMenu(GameCanvas.graphics);
                // Options menu: any key redraws.
                if ((keyAction = GameCanvas.firstPressedKey()) > -1) {
                    needsRedraw = true;
                }
                if (keyAction != 18 && keyAction != 5) {
                    // Key 19 moves the cursor to entry 0 and selects it, so back acts like
                    // choosing the first entry.
                    if (keyAction == 19) {
                        menuFocus = 0;
                        selectPauseMenuItem();
                    } else if (keyAction == 1) {
                        if (menuFocus < delayFrames.length - visibleCount + 2 && firstVisible > 0) {
                            firstVisible--;
                        }
                        if (menuFocus > 0) {
                            menuFocus--;
                        } else {
                            menuFocus = 0;
                        }
                        if (menuFocus > 0) {
                            hasPrevPage = true;
                        } else {
                            hasPrevPage = false;
                            leftVisible = true;
                        }
                        if (menuFocus < delayFrames.length - 1) {
                            leftVisible = true;
                        }
                    } else if (keyAction == 2) {
                        if (menuFocus == delayFrames.length - 1) {
                            menuFocus = delayFrames.length - 1;
                        } else {
                            menuFocus++;
                        }
                        if (menuFocus > 0 && menuFocus < visibleCount - 1) {
                            firstVisible = 0;
                        } else if (firstVisible + visibleCount != delayFrames.length) {
                            firstVisible++;
                        }
                        if (menuFocus == delayFrames.length - 1) {
                            leftVisible = false;
                            hasPrevPage = true;
                        } else {
                            canScrollDown = true;
                        }
                        if (menuFocus > 0) {
                            hasPrevPage = true;
                        }
                    }
                } else {
                    selectPauseMenuItem();
                }
                // Soft keys are hidden while the first entry is selected.
                if (menuFocus == 0) {
                    setSoftKeys(-1, -1);
                }
                break;
            case 30:
                updateRunMessage(GameCanvas.graphics, 0);
                handleKeyMessageMid(0);
                break;
            case 31:
                updateRunMessage(GameCanvas.graphics, 1);
                handleKeyMessageMid(1);
                break;
            case 32:
                {
                    int promoKey = 0;
                    // Every held key is read and released; a later key code overwrites an earlier
                    // one, so the highest held code sets the action.
                    for (int k = 0; k != frameTable.length; k++) {
                        if (GameCanvas.isKeyHeld(k)) {
                            promoKey = frameTable[k];
                            GameCanvas.clearKey(k);
                        }
                    }
                    // Key 18 is forced to the select action (25) and also clears key 5; key 19
                    // becomes exit (26).
                    if (GameCanvas.isKeyHeld(18)) {
                        promoKey = 25;
                        GameCanvas.clearKey(5);
                        GameCanvas.clearKey(18);
                    } else if (GameCanvas.isKeyHeld(19)) {
                        promoKey = 26;
                        GameCanvas.clearKey(19);
                    }
                    MenuScreen.paint(GameCanvas.graphics);
                    boolean finished;
                    // The labelled block sets finished: true when the promo is disabled or its
                    // exit state completes, false after any other step.
                    promoUpdate: {
                        if (!MenuScreen.hasEntries) {
                            finished = true;
                        } else {
                            promoState: switch (MenuScreen.screenState) {
                                case 0:
                                    // Loads one resource per frame. currentOpcode is compared before it
                                    // is raised: from -1 it loads 0 to 4 in turn, step 5 loads 5 +
                                    // currentEntry, step 6 loads resource 13, and when the old
                                    // value reaches loadStepCount (6) the browser moves to state
                                    // 1.
                                    if (MenuScreen.progress++ >= MenuScreen.progressMax) {
                                        MenuScreen.selectItem(1);
                                        break;
                                    }
                                    if (MenuScreen.progress == 5) {
                                        MenuScreen.loadStage(5 + MenuScreen.itemType);
                                        break;
                                    }
                                    if (MenuScreen.progress == 6) {
                                        MenuScreen.loadStage(13);
                                        break;
                                    }
                                    MenuScreen.loadStage(MenuScreen.progress);
                                    break;
                                case 1:
                                    switch (promoKey) {
                                        case 3:
                                        case 21:
                                            // Up moves the list cursor and scrolls back when the
                                            // cursor goes above the first visible row.
                                            if (MenuScreen.isList && MenuScreen.cursor > 0
                                                    && --MenuScreen.cursor - MenuScreen.scrollStart < 0) {
                                                MenuScreen.scrollStart--;
                                            }
                                            break promoState;
                                        case 5:
                                        case 23:
                                            if (MenuScreen.itemCount > 1) {
                                                // Post-decrement tests the old page, so page 0 wraps
                                                // to entryCount - 1.
                                                if (MenuScreen.selectedIndex-- == 0) {
                                                    MenuScreen.selectedIndex = MenuScreen.itemCount - 1;
                                                }
                                                MenuScreen.leftArrowActive = true;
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
                                                String url = MenuScreen.urls[MenuScreen.itemType];
                                                if (MenuScreen.isList) {
                                                    url = MenuScreen.listUrls[MenuScreen.listIndex][MenuScreen.cursor];
                                                }
                                                if (url != null && url.length() > 0) {
                                                    // "&ver=" plus igpVersion is appended only outside
                                                    // orangeMode, with a version set, and a URL template
                                                    // that lacks "&ver=" and contains the host named in
                                                    // the condition.
                                                    if (!MenuScreen.orangeMode && MenuScreen.igpVersion.length() > 0
                                                            && MenuScreen.urlTemplate != null
                                                            && MenuScreen.urlTemplate.toLowerCase().indexOf("&ver=") == -1
                                                            && MenuScreen.urlTemplate.toLowerCase().indexOf("promo.host.example")
                                                            >= 0) {
                                                        url = new StringBuffer().append(url).append("&ver=")
                                                                .append(MenuScreen.igpVersion).toString();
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
                                            if (MenuScreen.isList && MenuScreen.cursor < MenuScreen.listSize - 1
                                                    && ++MenuScreen.cursor - MenuScreen.scrollStart >= MenuScreen.visibleRows) {
                                                MenuScreen.scrollStart++;
                                            }
                                            break promoState;
                                        case 26:
                                            MenuScreen.screenState = 3;
                                            break promoState;
                                        default:
                                            break promoState;
                                    }
                                    // page change, shared by left and right
                                    if (MenuScreen.itemCount > 1) {
                                        if (!MenuScreen.leftArrowActive) {
                                            if (MenuScreen.selectedIndex++ == MenuScreen.itemCount - 1) {
                                                MenuScreen.selectedIndex = 0;
                                            }
                                            MenuScreen.rightArrowActive = true;
                                        }
                                        MenuScreen.scrollStart = 0;
                                        MenuScreen.cursor = 0;
                                        MenuScreen.selectItem(2);
                                    }
                                    break;
                                case 2:
                                    {
                                        // Swaps page resources in one frame: unload the old page,
                                        // reopen "/dataIGP", load the entry's resource, build the
                                        // page, close the pack and return to browsing.
                                        MenuScreen.unload(false);
                                        MenuScreen.loadResource("/dataIGP", false);
                                        MenuScreen.loadStage(MenuScreen.progress = 5 + MenuScreen.itemType);
                                        MenuScreen.layoutItem();
                                        MenuScreen.closeResource();
                                        MenuScreen.screenState = 1;
                                        break;
                                    }
                                case 3:
                                    // Exit unloads everything, then the main menu comes back with
                                    // its music.
                                    MenuScreen.unload(true);
                                    finished = true;
                                    break promoUpdate;
                                default:
                                    break;
                            }
                            finished = false;
                        }
                    }
                    if (finished) {
                        setState(8, -1, -1);
                        playTrack(0);
                    }
                    break;
                }
            case 37:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // Confirmation for iconSelected: key 18 starts a round at that level in play mode
                // 1, key 19 drops it and returns to the main menu.
                drawFontText(0, font, GameCanvas.getString(76), GameCanvas.width >> 1, GameCanvas.height >> 1, 3);
                setSoftKeys(1, 2);
                drawSoftKeys();
                switch (GameCanvas.firstPressedKey()) {
                    case 18:
                        mode = 1;
                        clearBar = false;
                        curLevel = iconSelected;
                        iconSelected = -1;
                        initSlots();
                        setState(17, 0, 2);
                        firstFail = true;
                        break;
                    case 19:
                        iconSelected = -1;
                        setState(8, -1, -1);
                        firstFail = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The frame-rate readout draws over a 20-pixel band at the top, then restores the clip
        // saved by saveClip.
        if (packedReady) {
            saveClip();
            GameCanvas.graphics.setClip(0, 0, GameCanvas.width, 20);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, 20);
            if (font != null) {
                font.drawText(GameCanvas.graphics,
                        new StringBuffer().append(GameCanvas.fps / 100 - 1).append("").toString(), 0, 0, 20);
            }
            GameCanvas.setClipRect(clipX, clipY2, clipW, channelIndex);
        }
        if (fastMode) {
            GameCanvas.graphics.setColor(16711680);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the marker sits in the top-left
            // corner.
            GameCanvas.graphics.drawString("C", 0, 0, 20);
        }
        if (packedLocked) {
            GameCanvas.graphics.setColor(16711680);
            // Shows level and question 1-based; anchor 24 is Graphics.TOP | Graphics.RIGHT,
            // placing the text against the right edge.
            GameCanvas.graphics.drawString(new StringBuffer().append("Level[").append(hideTimer + 1).append("]Q[")
                    .append(questionIndex2 + 1).append("]").toString(), GameCanvas.width, 0, 24);
        }
    }

/*
 * Keeps player progress and audio state in static fields on a full-screen game canvas. saveData
 * packs the progress fields into one fixed-layout byte record and writes it to the "QPUC" record
 * store, overwriting record 1 when one exists. resetPlayerData zeroes the same fields and saves
 * them. Audio uses a single MIDI Player built from preloaded byte streams; ensureCurrent closes it
 * and sets currentTrack to -1, so the next playTrack rebuilds it, and pause relies on this.
 */

    // ================== 构造 / 生命周期 ==================

    GameController(Object context, Object onFinishCallback) {
        super(context, onFinishCallback);
        ((Canvas) instance).setFullScreenMode(true);
    }

    protected final void resume() {
        super.resume();
        needsRedraw = true;
    }

    protected final void pause() {
        // Closing the player here means a later playTrack call always creates a fresh Player, even
        // for the same track.
        stopMusic();
        paused = true;
    }

    protected final void releaseMemory() {
        super.releaseMemory();
    }

    // ================== 存档 / 读档 ==================

    private static void saveData() throws Exception {
        byte[] record = new byte[SaveLayout.recordSize];

        // Byte 0 holds the name length and the name bytes start at offset 1, while the avatar byte
        // sits at offset 5.
        writeByte(record, 0, (byte) playerName.length());
        writeBytes(record, 1, playerName.getBytes());

        writeByte(record, 5, (byte) selectedAvatar);

        // gold: uint32 小端存储在 record[6..9]
        record[6]  = (byte) gold;
        // Little-endian order, lowest byte first: gold 0x01020304 gives record[6..9] = 04 03 02
        // 01.
        record[7]  = (byte) (gold >>> 8);
        record[8]  = (byte) (gold >>> 16);
        record[9]  = (byte) (gold >>> 24);

        // Each one-byte cast keeps only the low 8 bits, so a value of 300 is stored as 44.
        writeByte(record, 10, (byte) bestRecord);
        writeByte(record, 11, (byte) maxLevel);
        writeByte(record, 12, (byte) playerStartLevel);
        writeByte(record, 13, (byte) curLevel);
        writeByte(record, 14, (byte) loseCount);
        writeBytes(record, 15, checksum);

        writeByte(record, SaveLayout.playingOffset,
                (byte) (hasSave ? 1 : 0));
        writeByte(record, SaveLayout.igpVisitedOffset,
                (byte) (drawHud ? 1 : 0));

        String storeName = "QPUC";
        try {
            // Record ID 1 is the first ID a new store hands out, so overwriting it keeps the save
            // to a single record.
            openRecordStore(storeName);
            // 已有记录则覆盖第 1 条，否则新增
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, record, 0, record.length);
            } else {
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (RecordStoreException e) {
        }
        // Runs after any RecordStoreException has been swallowed, so the store is closed even when
        // the write fails.
        closeRecordStore();

        hasName = playerName.length() > 0;

        StringBuffer sb = new StringBuffer();
        sb.append("name:[").append(playerName).append("]");
        sb.append("selectAvatar:").append(selectedAvatar);
        sb.append("playerGold:").append(gold);
        sb.append("playerBestRecord:").append(bestRecord);
        sb.append("playerMaxLevel:").append(maxLevel);
        sb.append("playerStartLevel:").append(playerStartLevel);
        sb.append("playerCurLevel:").append(curLevel);
        sb.append("playerLoseNum:").append(loseCount);
        sb.append("playerIsPlaying:").append(hasSave);
    }

    private static void resetPlayerData() throws Exception {
        playerName = "";
        selectedAvatar = 0;
        gold = 0;
        bestRecord = 0;
        maxLevel = 0;
        playerStartLevel = 0;
        curLevel = 0;
        loseCount = 0;
        hasSave = false;

        saveData();

        hasName = false;
    }

    // ================== 音频管理 ==================

    private static void playTrack(int track) {
        // Does nothing when the streams are not loaded or music is off.
        if (midiTracks == null) return;
        if (!musicEnabled) return;

        // Tracks 4 and 5 close the player first, which sets currentTrack to -1, so they always
        // restart from the beginning instead of resuming.
        if (track == 4 || track == 5) {
            stopMusic();
        }
        try {
            if (track != currentTrack) {
                stopMusic();

                // Rewinds the shared stream so the new Player reads the MIDI data from its start.
                midiTracks[track].reset();
                midiPlayer = Manager.createPlayer(
                        midiTracks[track], "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
            }
            // When the track is unchanged, this resumes the existing player without rebuilding it.
            midiPlayer.start();
            currentTrack = track;
        } catch (Exception ignored) {
        }
    }

    static final void stopMusic() {
        if (midiPlayer != null) {
            try {
                midiPlayer.close();
            } catch (Exception ignored) {
            }
            midiPlayer = null;
        }
        currentTrack = -1;
    }
}
