/*
 * Draws a menu screen on top of GameCanvas. initMenuArrows builds animation players from sprite sheet
 * 7. drawMainMenu blinks a cursor using GameCanvas.frameCount, repaints the visible rows of
 * mainMenuIds when flagged, restores two background strips, then advances those players. Nearly all
 * state is static, so focusedItem, lastRowUnfocused, blinkCursorEnabled and the redraw flags carry
 * decisions from one call to the next. initMenuArrows must run before drawMainMenu, which
 * dereferences upArrowAnim and downArrowAnim without a null check.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreException;
public final class GameController extends GameCanvas {
	/**
	 * Drawn beside the row whose adjusted index equals moreGamesItem, at 19 pixels left of the screen
	 * centre.
	 */
	private static Image moreGamesIcon;

	/**
	 * Scales a design value for a 160-pixel-high screen to GameConfig.defaultHeight, halves it
	 * and rounds half up. With a height of 160: (20 + 1) / 2 = 10, minus 2 gives 8. With 320: (40
	 * + 1) / 2 = 20, minus 2 gives 18. It is package-visible, unlike the other layout values.
	 */
	/**
	 * Each layout constant scales a value given on a 160-high (or 120-wide) reference to the
	 * configured screen and halves it with rounding; for example, with defaultHeight 320,
	 * rowHeight is (30 * 320 / 160 + 1) / 2 = 61 / 2 = 30.
	 */
	static final int smallGap = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Vertical step between menu rows in drawMainMenu. It is 15 at a height of 160 and 30 at
	 * 320.
	 */
	private static int rowHeight = (30 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * Negative design values round toward zero because Java integer division truncates. At height
	 * 160: (-4 + 1) / 2 = -1, minus 2 gives -3, which lifts the row sprite 3 pixels above the text
	 * row.
	 */
	private static int itemOffsetY = (-4 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Horizontal shift applied to the text of the row matching moreGamesItem, so it clears the image
	 * drawn beside it. At width 120: (10 + 1) / 2 = 5.
	 */
	private static int moreGamesTextShift = (10 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * Scaled by width rather than height. At width 120: (-35 + 1) / 2 truncates to -17.
	 */
	/**
	 * Each size below scales a reference number by the default width over 120 or the default
	 * height over 160, then halves it with rounding through the +1 before the integer division.
	 * For example, with width 240, statusBoxWidth = (384 + 1) / 2 - 8 = 184.
	 */
	private static int titleOffsetY = (-35 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int soundPromptY = (80 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int upperOptionY = (130 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int lowerOptionY = (190 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * At width 120 this is (192 + 1) / 2 = 96, less 8 gives 88.
	 */
	private static int statusBoxWidth = (192 * GameConfig.defaultWidth / 120 + 1) / 2 - 8;
	private static int statusBoxX = (48 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * Scaled from defaultHeight like smallGap but without the minus 2; with defaultHeight 160 it is 20.
	 */
	private static int promptBarHeight = (40 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int portraitBoxWidth = (156 * GameConfig.defaultWidth / 120 + 1) / 2;
	/**
	 * With defaultHeight 160 this is 100. Step 26 halves it when it computes portraitCenterY in mode 4.
	 */
	private static int portraitBoxHeight = (200 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int borderInset = (6 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int progressBarWidth = (116 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int progressBarHeight = (4 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * State 2 passes this value to drawProgressBar in the slot where state 1 passes
	 * GameCanvas.height - 15; at height 160 it is 301 / 2 = 150.
	 */
	private static int splashProgressY = (300 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int iconY2 = (20 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int buttonHeight = (34 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int statsTitleOffsetY = (25 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int statsFirstRowOffsetY = (50 * GameConfig.defaultHeight / 160 + 1) / 2;
	private static int statsLabelX = (35 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int statsValueX = (160 * GameConfig.defaultWidth / 120 + 1) / 2;

	/**
	 * Depends on defaultHeight. At a height of 160 these give 40 and 110.
	 */
	/**
	 * Passed in the second coordinate slot of setClipRect and setOffset, so it sets the vertical
	 * position of the pause menu's upper arrow strip; pauseDownArrowY does the same for the lower strip.
	 */
	private static int pauseUpArrowY = (GameConfig.defaultHeight >> 1) - 40;
	private static int pauseDownArrowY = (GameConfig.defaultHeight >> 1) + 30;

	/**
	 * Row index that drawMainMenu styles differently: font 2, text shifted by moreGamesTextShift and
	 * moreGamesIcon beside it.
	 */
	/**
	 * Main menu item indices that state 8 compares with the selected item; the more-games entry is
	 * index 1 while the promo entry is listed.
	 */
	private static int moreGamesItem = 1;
	private static int soundItem;
	private static int helpItem;
	private static int aboutItem;
	/**
	 * The chained assignment runs inside out, giving soundItem 2, helpItem 3, aboutItem 4
	 * and exitItem 5. It works because static initializers run top to bottom and the three
	 * fields above have no initializer of their own.
	 */
	private static int exitItem = (aboutItem = (helpItem = (soundItem = 1 + 1) + 1) + 1) + 1;
	/**
	 * Rewritten on every timed frame of mode 2, to 2000 when cheatMode and questionCheckMode are both
	 * set and to 60 otherwise, and compared with elapsedSec.
	 */
	private static int timeLimit = 60;
	// vertical offsets of the rows below the first one
	// reveal thresholds for the four options, compared against revealBarHeight
	private static int[] barLevelOffsets = new int[]
	{
		32,
		57,
		76,
		88 };
	/**
	 * String ids of the statistics screen labels; drawStatistics switches on these exact ids to choose
	 * each row's value, so a new id here also needs a case there.
	 */
	private static int[] statsLabelIds = new int[]
	{
		44,
		45,
		46,
		47,
		48 };
	
	private static int continueMenuCursor = 0;
	/**
	 * String ids for the three-item menu; initContinueMenu rewrites entry 0 to 51 or 52 depending on
	 * gameInProgress.
	 */
	/**
	 * String ids of the three continue-menu entries; continueMenuCursor selects one and state 11
	 * keeps it between 0 and 2.
	 */
	private static int[] continueMenuTextIds = new int[]
	{ 52, 43, 50 };
	
	/**
	 * First entry of mainMenuIds drawn. The loop runs from here for visibleItemCount rows.
	 */
	private static int firstVisibleItem = 0;
	/**
	 * Index of the highlighted row. -1 means none, which selects label frame 11 and the upper
	 * downArrowAnim position.
	 */
	/**
	 * The main menu cursor runs from -1 up to the last entry; choosing -1 leads to the continue
	 * menu or name entry, choosing 0 starts a round at once.
	 */
	private static int focusedItem = -1;
	/**
	 * Number of rows drawMainMenu draws, not an index. It must keep firstVisibleItem +
	 * visibleItemCount within mainMenuIds.length.
	 */
	/**
	 * Rows of the main menu shown at once; moving down shifts firstVisibleItem so that the window
	 * follows the cursor.
	 */
	private static int visibleItemCount = 2;

	/**
	 * When set, downArrowAnim is drawn each call, and upArrowAnim follows its frame if canScrollUp is
	 * also set.
	 */
	private static boolean canScrollDown = true;
	private static boolean canScrollUp = true;
	/**
	 * When set, it suppresses the blinking cursor and the extra indent of the moreGamesItem row.
	 */
	/**
	 * Stored as a 0 or 1 flag at SaveLayout.igpVisitedOffset.
	 */
	private static boolean promoVisited = false;
	/**
	 * Seat index of the local player: it selects the default name in seatNames and is checked
	 * against the two top-ranked seats in prepareTurn.
	 */
	private static int localPlayerId;
	/**
	 * Maps each slot position to a portrait and name: slot j uses sprites[16 + order[j]] and
	 * seatNames[order[j]].
	 */
	/**
	 * Maps turn positions to player ids. It is later pointed at qualifiedIds, after which both
	 * names refer to one array, so swaps made through order also change qualifiedIds.
	 */
	/**
	 * Permutation of the four player ids. shuffleOrder rewrites its tail, step 26 assigns
	 * opponentLevels through order[1..], and chooseMove reads opponentLevels[order[col]] for each
	 * column it rolls.
	 */
	private static int[] order = new int[]
	{
		0,
		1,
		2,
		3 };
	
	private static int[] opponentLevels;

	private static int randomLevel;
	private static int opponentDifficulty;
	/**
	 * Played once from sequence 0 of sheet 10 by restartTopAnimation, and drawn by drawFrame in state 1 of
	 * mode 1 until its sequence finishes.
	 */
	private static AnimationPlayer introAnim;
	/**
	 * Two animation players share sprites[7]: upArrowAnim runs animation 0 (upper arrow) and
	 * downArrowAnim runs animation 1 (lower arrow).
	 */
	private static AnimationPlayer upArrowAnim;
	private static AnimationPlayer downArrowAnim;
	private static AnimationPlayer rightMenu;
	/**
	 * Created on demand by startHostAnimation. setLabelText, drawStatusLine and drawFrame use it without a
	 * null check, so startHostAnimation has to run before any of them.
	 */
	private static AnimationPlayer messageBoxAnim;
	
	private static long nowTime;
	private static long lastTime;
	private static long mainClockMs;
	private static long quizClockMs;
	private static long quizClockSec;
	
	private static int playerCount;
	private static int statusFrameHeight;
	private static int columnX;
	private static int questionBoxWidth;
	private static int questionBoxHeight;
	private static int answerRowHeight;
	private static int answerRowWidth;
	private static int columnBottomMargin;
	private static int cursorIndex;
	private static int revealedChoiceCount;
	private static int fadeTarget;
	/**
	 * Index of the correct answer in the current question. Mode 1 setup takes it from the first
	 * correctAnswerIndices entry. chooseMove copies it into cursorIndex on a right roll and steers away
	 * from it on a wrong one.
	 */
	private static int correctIndex = 0;
	/**
	 * mode selects the top-level branch of updateState; state is the step within that mode, and
	 * the same state numbers mean different steps in different modes.
	 */
	/**
	 * Numeric screen state shared across methods: 6 means a question is running and is the only
	 * state updateOptionReveal acts on; 10 freezes the quiz time; 1 and 20 enable the '#' and '$'
	 * placeholders.
	 */
	private static int state;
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
	 * scores[0] is drawn on the left card and scores[1] on the right card by drawFooter.
	 */
	/**
	 * Indexed by turn position, not by player id. Mode 1 finalizes qualifiedIds once a column
	 * reaches 9, mode 2 ends a run at 4, and mode 4 ends the match when scores[0] or scores[1]
	 * reaches 12.
	 */
	private static int[] scores;
	private static int counter;
	private static int questionOffset;
	private static int questionNumber;
	private static int modeOneQuestionCount;
	private static int questionsAsked;
	
	private static boolean answerCorrect;
	/**
	 * Text shown by drawStatusLine and the message box; setLabelText and the countdown branches
	 * overwrite it.
	 */
	/**
	 * Text for startHostAnimation, set from string 117 when loading ends in gameplay substate 24.
	 */
	private static String statusText;
	private static String[] questionStrings;
	private static int[] correctAnswerIndices;
	
	private static StringBuffer messageBuffer;
	private static int correctAnswerCount;
	/**
	 * One byte per column in mode 1. chooseMove sets an entry to 1 once that column has begun
	 * answering, so later scans skip it.
	 */
	private static byte[] flags;
	
	private static boolean clockPaused;
	private static int qualifiedCount;
	private static int[] qualifiedIds;

	private static int[] qualifiedMarks;
	/**
	 * Locks for the four answer choices. findFreeSlot walks past locked entries, and chooseMove
	 * never picks a locked wrong answer.
	 */
	private static boolean[] answerLocked;
	
	private static int columnSpacing;
	private static int categoryAreaHeight;
	private static int boardHeight;
	private static int boardWidth;
	private static int cellHeight;
	private static int timerBoxWidth;
	private static int timerBoxHeight;
	private static int questionBoxY;
	private static int bannerWidth;
	private static int categoryListY;
	private static int lastOpponentScore;
	private static int answerListY;
	private static int runEndStatusY;
	private static int hintCount;
	
	private static int[] categoryIds;
	private static String[] categoryNames;
	private static int[] chosenCategories;
	/**
	 * Marks which of the four choices, 0 to 3, are taken; cursor moves and random target picks
	 * skip flagged entries, so those loops need at least one clear entry to finish.
	 */
	private static boolean[] categoryTaken;
	private static String[][] categoryQuestions;
	private static int[][] categoryCorrectIndices;
	
	private static int currentColumn;
	private static int bestScore;
	
	private static boolean turnLabelPending;
	/**
	 * Blink phase of the current score's marker on the mode 2 ladder: state 23 flips it every 150 ms
	 * for six flips and then leaves it set; drawPanel draws the marker only while it is set.
	 */
	private static boolean blinkOn = true;
	
	private static long runClockNowMs;
	/**
	 * elapsedMs adds up the gaps between successive gameClockMs samples while runClockPaused is false;
	 * elapsedSec is its whole-second value and lastNowMs the previous sample.
	 */
	private static long elapsedMs;
	private static long elapsedSec;
	private static long lastNowMs;
	
	private static boolean runClockPaused;
	private static int statusLineCount;
	
	private static boolean choiceCommitted = false;
	
	private static int itemWidth;
	private static int scoreCardHeight;
	private static int labelHeight;
	private static int labelPadding;
	private static int buttonWidth;
	private static int choiceButtonHeight;

	private static int portraitCenterY;
	private static int tileWidth;
	private static int tileRowHeight;
	/**
	 * Clip rectangle saved by saveClip and put back after the name box and the frame-rate band
	 * are drawn.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;

	private static int savedClipHeight;
	/**
	 * Centre of the fill bar, set by prepareDuelQuestion to (width/2, height - fillBarHeight/2).
	 */
	private static int[] fillBarCenter = { 0, 0 };
	private static int fillBarFrame;
	private static int fillBarHeight;
	private static int fillBarWidth;
	/**
	 * One flag per option, set once updateOptionReveal has revealed that option.
	 */
	private static boolean[] optionRevealed = new boolean[4];
	private static boolean revealPaused;
	private static boolean playerStarts;
	private static boolean playerTurn;
	private static boolean answerClaimed;
	
	private static boolean revealRunning;
	/**
	 * markerRow is the marker row 0..3; drawFooter draws a marker only while it is in that range.
	 */
	private static int answerPoints;
	private static int markerRow;
	private static int previousMarkerRow;
	/**
	 * After prepareDuelQuestion, wordLengths holds the letter count of each word, lineLengths holds
	 * the cell count of each display line (gaps included), and wordCount holds the word
	 * count.
	 */
	private static int[] lineLengths;
	private static int wordCount;
	private static int[] wordLengths;
	/**
	 * After prepareDuelQuestion this is the upper-case answer with its spaces removed, indexed in step with
	 * answerAreaText when the tiles are drawn.
	 */
	private static String correctWord;
	private static String answerAreaText;
	/**
	 * Letter index of the tile that gets the extra highlight frame.
	 */
	private static int cursorPos;
	private static int editCount;
	private static int wordTapIndex;
	private static int wordTapKey;
	private static int lastWordTapKey;
	private static int playerChoiceParity;
	private static int revealTicks;
	private static String[] firstPrompts;
	private static String[] secondPrompts;
	private static String[] questionTexts;
	private static String[] answerWords;
	private static String[][] hintPairs;
	private static int leftSoftKey;
	private static int rightSoftKey;
	/**
	 * dialogFirstLine and dialogLineCount bound the window of wrapped status lines: the message box shows at
	 * most three lines from dialogFirstLine, and a continuation marker appears while more than three
	 * remain.
	 */
	private static int dialogFirstLine;
	private static int dialogLineCount;
	/**
	 * Line breaks from wrapText for the dialog text of buildMessage, a run message, or the current
	 * help or about page, handed back to drawWrappedLines.
	 */
	private static short[] messageLineBreaks;
	/**
	 * Result of wrapText. Its first element is copied into statusLineCount and passed as the line count
	 * to drawWrappedLines.
	 */
	private static short[] statusLineBreaks;
	/**
	 * Set when a screen must be drawn in full on the next frame; most screens draw only when this
	 * or GameCanvas.justResumed is set, then clear it.
	 */
	private static boolean needsRedraw = false;
	/**
	 * True while the pause menu is the active context; message screens and dialog handlers check
	 * it to decide which title to show and where to return.
	 */
	private static boolean confirmPending = false;
	private static boolean choiceChanged = false;
	private static boolean animating = false;
	private static boolean textRedrawPending = false;
	private static boolean confirmRepeated = false;
	private static boolean cursorMoved = false;
	private static boolean gameplayEnded = false;
	
	private static boolean pendingSubmenu = false;
	private static boolean tilesChanged = false;
	private static boolean scoreCardChanged = false;
	
	private static int lastOutcome;
	/**
	 * "/" plus the chosen language pack name, kept so the title screen can reload a range of texts
	 * from the same pack.
	 */
	private static String languagePackPath = null;
	/**
	 * One byte choosing one of eleven language codes, GameCanvas.englishCode to
	 * GameCanvas.russianCode; startup sets it to 2.
	 */
	private static byte[] localeIndex;
	/**
	 * Deadline in gameClockMs milliseconds at which a timed splash screen moves on.
	 */
	private static long nextAutoAdvanceTime;
	
	private static long lastMoveSecond;
	private static long quizSecondsShown;
	private static long revealClockMs;
	private static long hurryMs;
	/**
	 * Milliseconds summed from GameCanvas.frameDelta; it drives the splash timeouts and the
	 * one-second commit of typed characters.
	 */
	private static long gameClockMs;
	
	private static SpriteSheet[] sprites;
	
	private static boolean busy2 = false;
	
	/**
	 * Shared with other classes, since it is not private. drawMainMenu switches its current font
	 * per row, so the last row drawn leaves its font selected.
	 */
	static SpriteSheet font;
	private static SpriteSheet timerFont;
	private static SpriteSheet scoreFont;
	static SpriteSheet messageFont;
	
	/**
	 * Character map read once per controller instance from entry 0 of the open resource. Every
	 * sheet that loadFontFull builds afterwards shares it.
	 */
	private byte[] fontCharMap;
	
	private static int[] colorPair;
	private static short[] questionLineBreaks;
	/**
	 * Id of the resource loaded most recently from loadLists; the value 28 marks the end of a
	 * list.
	 */
	private static int currentOpcode;
	private static int blinkCount;
	
	private static int pageLineSpacing = 1;
	private static int labelLineSpacing = 1;
	/**
	 * Promo action code for each of the 20 key codes, indexed by key code and built at startup.
	 */
	private static int[] promoKeyActions = null;
	
	private static long keyIdleMs;
	private static int selectedAvatar = 0;
	private static long phaseElapsedMs;
	
	private static boolean frameReady;
	/**
	 * Strings 0 to 3 of the language pack, cached once at startup.
	 */
	private static String[] seatNames = new String[4];
	private static boolean quickPlay;
	private static String playerName;
	/**
	 * Holds only committed characters; playerName is this plus any pending multi-tap character, so
	 * playerName is what is shown and saved.
	 */
	private static String committedName;
	/**
	 * gameClockMs of the last digit press; a pending character is committed 1000 ms after it.
	 */
	private static long lastNameTapTime;
	/**
	 * Last digit key pressed, or -1 after a commit or deletion; pressing a different digit key
	 * commits the pending character first.
	 */
	private static int lastNameTapKey;
	/**
	 * Character being chosen by repeated presses of one key; '\0' means none is pending.
	 */
	private static char pendingChar;
	/**
	 * Position in the current key's character list for the next press.
	 */
	private static int nameTapIndex;

	private static int nameBoxHeight;

	private static int nameBoxHalfWidth;
	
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
	private static int[] pauseMenuTextIds = new int[]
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
	private static boolean pauseCanScrollUp = false;
	private static boolean pauseCanScrollDown = true;
	private static boolean continueCanScrollUp = false;
	private static boolean continueCanScrollDown = true;
	/**
	 * Page of the help screen (3 pages) or about screen (13 pages); left and right wrap around.
	 */
	private static int helpAboutPage;
	/**
	 * Body string ids indexed by messageType 0 to 4.
	 */
	private static int[] messageBodyIds = new int[]
	{ 37, 78, 23, 25, -1 };
	/**
	 * Text ids indexed by row number in drawMainMenu. Id 30 draws no text, and id 31 is replaced
	 * by string 13 followed by string 18 or 19 depending on musicEnabled.
	 */
	/**
	 * String ids of the main menu; the second array lacks id 30 and replaces the first at startup
	 * when the promo is not enabled.
	 */
	private static int[] mainMenuIds =
	{
		28,
		30,
		31,
		32,
		34,
		37
	};
	private static int[] mainMenuIdsNoPromo =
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
	private static boolean mainMenuDirty = true;
	/**
	 * Gates the blinking cursor. drawMainMenu sets it true whenever focusedItem is between -1
	 * and 2.
	 */
	private static boolean blinkCursorEnabled = false;
	/**
	 * Set once the IGP-PROMOS property marks all three promos as deleted; the menu then stops its
	 * cursor one entry before the end of mainMenuIds.
	 */
	private static boolean allPromosDeleted = false;
	
	/**
	 * Chooses the y positions of the blinking cursor. drawMainMenu rewrites it for every row, so
	 * the value left by the last row drawn is what the next call reads.
	 */
	private static boolean lastRowUnfocused = true;
	/**
	 * Dialog selection: 0 is the upper option (string 6) and 1 the lower option (string 7); it
	 * falls back to 1 after a pause and after every confirming key.
	 */
	private static int selectedOption = 1;
	/**
	 * Soft keys in effect before the pause menu replaced them with (0, 2); selectPauseMenuItem
	 * puts them back on resume.
	 */
	private static int savedLeftSoftKey;
	private static int savedRightSoftKey;
	/**
	 * When true the level cursor is the level itself; otherwise level select adds 4 to it.
	 */
	private static boolean allLevelsListed;
	
	private static int levelCursor;
	
	private static int levelListX = (115 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int levelListY = (155 * GameConfig.defaultHeight / 160 + 1) / 2 + 12;
	private static int highLevelListX = (125 * GameConfig.defaultWidth / 120 + 1) / 2;
	private static int highLevelListY = (165 * GameConfig.defaultHeight / 160 + 1) / 2;
	/**
	 * Guards track 3 so that drawFrame and drawResultBanner start it only once, at the first full
	 * repaint; each of them clears the flag after playing it.
	 */
	private static boolean jinglePending = true;
	
	private static boolean runTimeUp;
	
	private static Image cachedImage;
	private static Graphics cachedImageGraphics;
	
	private static int revealMsPerChar;
	private static int charsShown;
	
	private static int pageFirstLine;
	private static boolean pageWaiting;
	private static long revealElapsedMs;
	private static long pageWaitMs;
	private static long revealClockMark;
	private static int wrappedLineCount;
	private static boolean questionBoxDirty = true;
	/**
	 * Counts down once per drawScrollingQuestion call; wordQuestionBoxDirty is cleared when it reaches zero.
	 */
	/**
	 * boxRepaintFrames, cursorMoveKind and runTimeUp are reset whenever the mode 2 question
	 * layout is rebuilt after a load.
	 */
	private static byte boxRepaintFrames;
	private static boolean scoresCentred = false;
	
	private static int previousCursorRow;

	private static boolean quizAreaDirty = true;
	private static boolean choiceRowsDirty = true;

	private static String answerWithSpaces;

	private static boolean revealBarDirty = true;
	private static boolean wordQuestionBoxDirty = true;

	private static byte promptStep = 0;

	private static int revealBarHeight;

	private static int previousRevealBarHeight;

	private static byte cursorMoveKind = -1;

	private static boolean wordRoundLoaded = false;
	/**
	 * Zero disables the countdown branches. They compare it with gameClockMs to get the seconds left
	 * and set it to -1 once more than three seconds have passed.
	 */
	/**
	 * While non-zero, drawStart draws nothing.
	 */
	/**
	 * Latch for confirm steps: 0 when idle, a gameClockMs stamp after the first confirm, and -1 to
	 * complete the step; -1 also lets the key blocks run with no key pressed.
	 */
	private static long countdownStart;
	
	private static boolean nextLevelPending;
	/**
	 * Level offered by the confirmation screen (state 37); set to -1 once the player accepts or
	 * refuses.
	 */
	private static int offeredLevel = -1;
	
	private static boolean categoryRoundPending = false;
	private static boolean wordRoundPending = false;
	
	private static boolean revealTimeUp = false;
	
	private static boolean[] resultBannerByAvatar = new boolean[]
	{
		true,
		true,
		false,
		false
	};
	
	private static int[] opponentSkillsEasy = { 0, 0, 1 };
	private static int[] opponentSkillsMedium = { 0, 1, 2 };
	private static int[] opponentSkillsHard = { 1, 2, 2 };
	// chance (in percent) that the opponent answers within each time bucket
	private static int[] answerChanceFirstWindow = { 3, 8, 12 };
	private static int[] answerChanceSecondWindow = { 8, 12, 17 };
	private static int[] answerChanceThirdWindow = { 26, 42, 45 };
	private static int[] answerChanceFourthWindow = { 35, 50, 60 };
	// chance (in percent) that such an answer is result 1 rather than 2
	private static int[] correctChanceFirstWindow = { 30, 30, 40 };
	private static int[] correctChanceSecondWindow = { 40, 50, 50 };
	private static int[] correctChanceThirdWindow = { 45, 65, 75 };
	private static int[] correctChanceFourthWindow = { 50, 80, 90 };
	// cumulative thresholds used in mode 2
	private static int[] scoreZeroThreshold = { 15, 10, 5 };
	private static int[] scoreOneThreshold = { 60, 35, 15 };
	private static int[] scoreTwoThreshold = { 85, 80, 30 };
	private static int[] scoreThreeThreshold = { 95, 90, 65 };
	private static int[] scoreFourThreshold = { 100, 100, 100 };
	/**
	 * Rises by one per mode-1 question until it reaches 3, then is reset from the number of
	 * questions remaining.
	 */
	private static int pointsPerAnswer;
	
	private static Random gameRandom = new Random();
	/**
	 * Marks the column indices shuffleOrder has already placed. shuffleOrder never clears it, so
	 * the caller must reset the entries it wants drawn again.
	 */
	private static byte[] avatarPlaced;
	private static int choiceFillIndex;
	private static int categoryRow;
	/**
	 * Marks which of the 90 mode 1 question groups have been drawn. It persists across rounds, so
	 * repeats are avoided until the pool is reset.
	 */
	private static byte[] questionGroupUsed;
	/**
	 * Set to 1 at categoryIds[cursorIndex] whenever the local player commits a choice in mode 2.
	 */
	/**
	 * Marks the key strings already used by the step 19 branch that fills categoryNames. Once every
	 * entry is 1, the whole array is cleared and reused.
	 */
	/**
	 * Per-category bytes stored in the profile record from offset 15; its length sets how many bytes
	 * are copied.
	 */
	static byte[] categoryUsed = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Plays the same role as questionGroupUsed, for the 30 six-string entries drawn in mode 4 or when
	 * wordRoundPending is set.
	 */
	private static byte[] wordGroupUsed;
	
	static boolean fontLoading;
	/**
	 * Both flags must be set for the question pool to be 30 long; otherwise prepareDuelQuestion wraps
	 * questionNumber at 10.
	 */
	/**
	 * Allows the level select screen to set the highest unlocked level from the cheat code, and
	 * shows a "C" in the corner.
	 */
	private static boolean cheatMode;
	private static boolean questionCheckMode;
	private static boolean showFrameRate;
	/**
	 * Last six digits typed with keys 6 to 15; kept across frames until a code matches or level
	 * select uses it.
	 */
	private static int cheatInput;
	/**
	 * Rows of resource step ids; loading reads loadLists[loadListIndex] one entry per frame and
	 * expects the row to contain 28.
	 */
	private static int[][] loadLists = new int[][]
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
	 * These four fields describe a counted transition started by setState. previousRunState holds the
	 * runState that was current, loadStep is a value reset to 0, loadListIndex is the count, and
	 * nextState is the runState requested for later.
	 */
	/**
	 * Set by the title, help, about and exit screens; the main menu does not restart music when it
	 * comes from one of them.
	 */
	private static int previousRunState;
	/**
	 * Position in the current load list, advanced by one per frame.
	 */
	private static int loadStep;
	private static int loadListIndex;
	/**
	 * State entered once the load list reaches step 28.
	 */
	private static int nextState;
	/**
	 * True when the stored profile has a non-empty name; decides whether back and continue go to
	 * the continue menu or to name entry.
	 */
	private static boolean hasName;
	/**
	 * Profile values read from the "QPUC" record at startup and written back by saveData.
	 */
	private static int gold;
	private static int bestRecord;
	private static int maxLevel;
	private static int playerStartLevel;
	private static int curLevel;
	private static int loseCount;
	private static boolean gameInProgress;
	/**
	 * One flag per data-pack entry; startup sets all six so that every entry is read.
	 */
	private static byte[] trackToLoad = new byte[6];
	private static boolean musicEnabled;
	private static Player midiPlayer;
	private static int currentTrack;
	/**
	 * In-memory streams over the six data-pack entries read at startup.
	 */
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

	/**
	 * Builds the animation players on sprite sheet 7, so sprites[7] must already be loaded. The
	 * width and height of frame 2 centre upArrowAnim horizontally and place it 18 pixels below
	 * mid-screen. downArrowAnim sits a scaled 18 units (9 pixels at height 160) above the bottom edge
	 * and plays sequence 1. rightMenu only gets its sheet here. The final flags start
	 * drawMainMenu with only downArrowAnim animating, no row highlighted and downArrowAnim at its upper
	 * position.
	 */
	private static void initMenuArrows() throws Exception
	{
		upArrowAnim = new AnimationPlayer();
		upArrowAnim.setSheet(sprites[7]);
		upArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 18);
		upArrowAnim.play(0, -1);
		downArrowAnim = new AnimationPlayer();
		downArrowAnim.setSheet(sprites[7]);
		downArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				GameCanvas.height - (18 * GameConfig.defaultHeight / 160 + 1) / 2);
		downArrowAnim.play(1, -1);
		rightMenu = new AnimationPlayer();
		rightMenu.setSheet(sprites[7]);
		canScrollUp = false;
		canScrollDown = true;
		
		focusedItem = -1;
	}

	private static void drawMainMenu() throws Exception
	{
		// The cursor is drawn only when the cheat menu is off, drawing is enabled, a selection is
		// open and the HUD flag is clear.
		if(!allPromosDeleted && MenuScreen.hasEntries
				&& blinkCursorEnabled && !promoVisited)
		{
			// frameCount % 10 is 6 to 9 on four of every ten frames, so the cursor sprite (frame
			// 12) shows for those and is hidden for the other six.
			if(GameCanvas.frameCount % 10 > 5)
			{
				// The cursor's y depends on lastRowUnfocused and focusedItem. A combination not
				// listed here, such as lastRowUnfocused with focusedItem 2, draws nothing.
				if(lastRowUnfocused)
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
				mainMenuDirty = true;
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
		if(mainMenuDirty || needsRedraw)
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
			// Draws visibleItemCount rows starting at firstVisibleItem. With the defaults 0 and 2 this
			// draws rows 0 and 1, at rowY offsets of 0 and rowHeight.
			for(int item = firstVisibleItem; item < firstVisibleItem
					+ visibleItemCount; item++)
			{
				int itemIndex = item;
				if(!allPromosDeleted)
				{
					// the hidden entry is skipped when drawing is disabled
					if(!MenuScreen.hasEntries && item >= moreGamesItem)
					{
						itemIndex++;
					}
					if(itemIndex == moreGamesItem)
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
						lastRowUnfocused = false;
					}
				} else
				{
					lastRowUnfocused = true;
				}
				if(!allPromosDeleted)
				{
					if(focusedItem == -1 || focusedItem == 0
							|| focusedItem == 2 || focusedItem == 1)
					{
						blinkCursorEnabled = true;
					} else
					{
						blinkCursorEnabled = false;
					}
				}
				if(!allPromosDeleted && itemIndex == moreGamesItem && !promoVisited)
				{
					leftPad = moreGamesTextShift;
				}
				// The item % mainMenuIds.length index equals item whenever the earlier mainMenuIds[item]
				// read succeeded, so both reads pick the same id.
				if(mainMenuIds[item] != 30)
				{
					font.drawText(GameCanvas.graphics, mainMenuIds[item] == 31 ? new StringBuffer().append(GameCanvas.getString(13))
							.append(" ").append(GameCanvas.getString(musicEnabled ? 18
									: 19)).toString() : GameCanvas.getString(mainMenuIds[item % mainMenuIds.length]),
							(GameCanvas.width >> 1) + leftPad, rowY + 1 - 2, Graphics.HCENTER | Graphics.TOP);
				}
				if(!allPromosDeleted && itemIndex == moreGamesItem)
				{
					GameCanvas.graphics.drawImage(moreGamesIcon, (GameCanvas.width >> 1) - 19, rowY + itemOffsetY
									+ 2, 0);
				}
				rowOffset += rowHeight;
			}
			// Both flags are cleared only after a full list draw, so a request made during the
			// loop is dropped.
			needsRedraw = false;
			mainMenuDirty = false;
		}
		// Repaints the background only inside a strip whose top lines up with where upArrowAnim and
		// the upper downArrowAnim position are drawn. This erases the previous animation frame without
		// touching the list. At height 160 the strip starts at the same y as upArrowAnim.
		GameCanvas.setClipRect((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
				(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2 + 25 - 4 + 1,
				sprites[7].getFrameWidth(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2,
				sprites[7].getFrameHeight(2) + (8 * GameConfig.defaultHeight / 160 + 1) / 2 - 1);
		sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
		// A second strip near the bottom covers the lower downArrowAnim position, scaled 20 units up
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
			// When both players are shown, upArrowAnim jumps to downArrowAnim's current frame before
			// drawing, so the two animate in step.
			if(canScrollDown)
			{
				upArrowAnim.seekFrame(downArrowAnim.frameIndex);
			}
			// The position is recomputed every call. It is the same centred x as in initMenuArrows,
			// with a y of 21 pixels below the half-frame-height point above mid-screen.
			upArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
					(GameCanvas.height >> 1)
							- (sprites[7].getFrameHeight(2) >> 1) + 4 - 8 + 25);
			upArrowAnim.draw();
			// Each player advances by one step per call, after it is drawn, so the frame drawn now
			// was chosen by the previous call.
			upArrowAnim.update(1);
		}
		if(canScrollDown)
		{
			// With no row focused, downArrowAnim sits near the top strip. Once a row is focused it
			// moves to the bottom strip, which the clipped repaint above also clears.
			if(focusedItem == -1)
			{
				downArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
						(GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2 + 25 - 4);
			} else
			{
				downArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1),
						GameCanvas.height
								- (18 * GameConfig.defaultHeight / 160 + 1) / 2
								- 2
								- 2
								- 7);
			}
			downArrowAnim.draw();
			downArrowAnim.update(1);
		}
	}

/*
 * Draws and handles the menu screens of a MIDP game: a message screen that can carry a two-option
 * confirm dialog, a scrolling pause menu with animated up and down arrows, a three-item menu, a
 * player info screen and a four-row slot list. The draw methods repaint everything only when
 * needsRedraw or GameCanvas.justResumed is set; on other frames they repaint just the arrow strips
 * and step the two AnimationPlayers. Key handlers change the shared statics (selectedOption,
 * menuFocus, confirmPending) and set needsRedraw so the next draw repaints fully. confirmPending
 * marks the pause context, and the dialog handlers use it to pick where to go next. initPauseMenu
 * or initContinueMenu must run before the matching draw method, because they place and start the
 * arrow players.
 */

    private static void drawMessagePage(Graphics graphics, int messageType) throws Exception {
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
                font.drawText(graphics, GameCanvas.getString(23), GameCanvas.width >> 1, lowerOptionY - 50, Graphics.HCENTER | Graphics.TOP);
            } else if (confirmPending) {
                font.setCurrentFont(0);
                font.drawText(graphics, GameCanvas.getString(75), GameCanvas.width >> 1, lowerOptionY - 50, Graphics.HCENTER | Graphics.TOP);
            } else {
                String str;
                if (messageBodyIds[messageType] == 78) {
                    str = GameCanvas.getString(77);
                } else {
                    str = GameCanvas.getString(messageBodyIds[messageType]);
                }
                // wrapText returns the line breaks that drawWrappedLines needs; type 1 wraps to
                // 123 and the others to 128. Types 1 and 3 are centred vertically on the screen,
                // while the rest start at y 49.
                messageFont.measureText(str);
                messageFont.lineSpacing = pageLineSpacing;
                if (messageType == 1) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                    messageLineBreaks = messageFont.wrapText(str, 123);
                } else {
                    messageLineBreaks = messageFont.wrapText(str, 128);
                }
                messageFont.setCurrentFont(0);
                if (messageType != 3 && messageType != 1) {
                    messageFont.drawWrappedLines(graphics, str, messageLineBreaks, 64, 49, 0, 20, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    messageFont.drawWrappedLines(graphics, str, messageLineBreaks, 64, GameCanvas.height >> 1, 0, 20, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // two-option dialog: the selected option is drawn with font 2 and marked by the cursor
            if (25 == GameCanvas.runState || GameCanvas.runState == 30) {
                if (selectedOption == 1) {
                    font.setCurrentFont(1);
                } else if (selectedOption == 0) {
                    font.setCurrentFont(2);
                }
                font.drawText(graphics, GameCanvas.getString(6), GameCanvas.width >> 1, upperOptionY, Graphics.HCENTER | Graphics.TOP);
                if (selectedOption == 1) {
                    font.setCurrentFont(2);
                } else if (selectedOption == 0) {
                    font.setCurrentFont(1);
                }
                font.drawText(graphics, GameCanvas.getString(7), GameCanvas.width >> 1, lowerOptionY, Graphics.HCENTER | Graphics.TOP);
                if (selectedOption == 0) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, upperOptionY);
                } else if (selectedOption == 1) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, lowerOptionY);
                }

                // Setting the flag here, rather than clearing it, means the dialog is rebuilt on
                // every frame while state 25 or 30 is active, so a selectedOption change shows at
                // once.
                needsRedraw = true;
            }
            // Type 1 gets a single soft key (1, -1); every other type offers the (6, 7) pair,
            // which matches keys 18 and 19 being handled in handleMessagePageKeys.
            if (messageType != 1) {
                setSoftKeys(6, 7);
            } else {
                setSoftKeys(1, -1);
            }

            drawSoftKeys();
        }
    }

    private static void handleMessagePageKeys(int messageType) throws Exception {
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
                    applyLevelOutcome(0);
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
        // state a press of 18 is handled by both blocks in the same call. For type 4, offeredLevel
        // decides which soft key acts, matching the soft keys drawStatistics shows.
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
                    if (offeredLevel != -1) {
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
                    if (offeredLevel == -1) {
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

    private static void resetTextPage() {
        // Starts the help pages from the first page and asks for a full repaint.
        helpAboutPage = 0;
        needsRedraw = true;
    }

    /**
     * initMenuArrows runs first, then both arrow players are placed at x 60 on the two arrow strips
     * and started. The flags show only the lower arrow, because the list starts scrolled to the
     * top.
     */
    private static void initPauseMenu() throws Exception {
        initMenuArrows();
        downArrowAnim.setOffset(60, pauseDownArrowY);
        downArrowAnim.play(1, -1);
        upArrowAnim.setOffset(60, pauseUpArrowY);
        upArrowAnim.play(0, -1);
        pauseCanScrollUp = false;
        pauseCanScrollDown = true;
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
                        pauseMenuTextIds[i] == 31
                        ? new StringBuffer().append(GameCanvas.getString(13)).append(" ").append(GameCanvas.getString(musicEnabled ? 18 : 19)).toString()
                        : GameCanvas.getString(pauseMenuTextIds[i % pauseMenuTextIds.length]), GameCanvas.width >> 1, startY + (sprites[7].getFrameHeight(1) >> 1), Graphics.HCENTER | Graphics.VCENTER);

                startY += rowHeight;
            }
            needsRedraw = false;
        }

        // On each frame the two arrow strips, sized from frame 2 of sprites[7], are filled
        // over so that the arrows animate without a full repaint. The clip is then opened again to
        // the whole screen.
        GameCanvas.setClipRect(60, pauseUpArrowY - 3, sprites[7].getFrameWidth(2) + 1, sprites[7].getFrameHeight(2) + 4);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(60, pauseDownArrowY, sprites[7].getFrameWidth(2) + 1, sprites[7].getFrameHeight(2) + 10);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);

        if (pauseCanScrollUp) {
            upArrowAnim.setOffset(60, pauseUpArrowY - 3);
            // When both arrows are visible, the upper one is moved to the lower one's frame so
            // they animate in step.
            if (pauseCanScrollDown) {
                upArrowAnim.seekFrame(downArrowAnim.frameIndex);
            }
            upArrowAnim.draw();
            upArrowAnim.update(1);
        }
        if (pauseCanScrollDown) {
            downArrowAnim.draw();
            downArrowAnim.update(1);
        }
        // Saves the previous soft keys only while they are not already the pause pair, so repeated
        // frames never overwrite the saved values with (0, 2).
        if (leftSoftKey != 0 && rightSoftKey != 2) {
            savedLeftSoftKey = leftSoftKey;
            savedRightSoftKey = rightSoftKey;
        }
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        setSoftKeys(0, 2);
        drawSoftKeys();
    }

    /**
     * Acts on the highlighted pause entry. 0 resumes: it restores the saved soft keys, enters
     * state 17, leaves the pause context and restarts the countdown from gameClockMs. 1 toggles music.
     * 2 opens state 23 through resetTextPage. 3 and 4 open states 30 and 25.
     */
    private static void selectPauseMenuItem() throws Exception {
        if (menuFocus == 0) {
            setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
            drawSoftKeys();
            setState(17, -1, -1);
            menuFocus = 0;
            confirmPending = false;
            lastTime = gameClockMs;
            // When resuming into repaint state 30, the number-key mapping is also restored.
            if (state == 30) {
                mapDigitKeys();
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
                resetTextPage();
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
        nameBoxHeight = 10;
        nameBoxHalfWidth = 17;
        playerName = "";
        committedName = "";
        lastNameTapTime = -1L;
        lastNameTapKey = -1;
        pendingChar = '\0';
        nameTapIndex = 0;
        mapDigitKeys();
    }

    /**
     * Maps MIDP number keys 2, 4, 6, 8 and 5 (key codes 50, 52, 54, 56, 53) to the game codes 8,
     * 10, 12, 14 and 11.
     */
    private static void mapDigitKeys() {
        setKeyMapping(false, Canvas.KEY_NUM2, 8);
        setKeyMapping(false, Canvas.KEY_NUM4, 10);
        setKeyMapping(false, Canvas.KEY_NUM6, 12);
        setKeyMapping(false, Canvas.KEY_NUM8, 14);
        setKeyMapping(false, Canvas.KEY_NUM5, 11);
    }

    /**
     * Starts four empty slots. When quickPlay is clear, selectedAvatar is put in slot 0 and
     * marked in avatarPlaced before shuffleOrder(1) runs, and the cursor starts on it.
     */
    private static void initSeatOrder() {
        avatarPlaced = new byte[4];
        order = new int[4];
        if (quickPlay) {
            shuffleOrder(0);
            localPlayerId = order[0];
        } else {
            localPlayerId = order[0] = selectedAvatar;
            avatarPlaced[selectedAvatar] = 1;
            shuffleOrder(1);
        }

    }

    /**
     * Switches both arrow players to sprites[7] and centres them horizontally by half the
     * width of frame 2. The upper one sits at mid-screen, and the lower one sits 36 pixels above
     * the bottom.
     */
    private static void initContinueMenu() throws Exception {
        continueMenuTextIds[0] = gameInProgress ? 51 : 52;
        continueMenuCursor = 0;

        upArrowAnim.setSheet(sprites[7]);
        upArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), (GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 4);
        upArrowAnim.play(0, -1);

        downArrowAnim.setSheet(sprites[7]);
        downArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), GameCanvas.height - 36);
        downArrowAnim.play(1, -1);
    }

    /**
     * Draws the three-item menu. A full repaint draws the background from sprites[4], then
     * each row, with the row at continueMenuCursor highlighted by frame 1.
     */
    private static void drawContinueMenu(Graphics graphics) throws Exception {
        if (needsRedraw || GameCanvas.justResumed) {
            sprites[4].paint(graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);

            int rowOffsetY = 0;
            for (int i = 0; i < continueMenuTextIds.length; i++) {

                int rowFrame = 0;
                if (continueMenuCursor == i) rowFrame = 1;

                // Rows start smallGap + 8 below mid-screen and step by rowHeight, and each label
                // is drawn 2 pixels lower than its frame.
                sprites[7].paint(graphics, rowFrame, GameCanvas.width >> 1, (GameCanvas.height >> 1) + smallGap + rowOffsetY + 8, 0);

                drawFontText(0, font, GameCanvas.getString(continueMenuTextIds[i]), GameCanvas.width >> 1, (GameCanvas.height >> 1) + smallGap + rowOffsetY + 10, Graphics.HCENTER | Graphics.TOP);

                rowOffsetY += rowHeight;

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

        if (continueCanScrollUp) {
            // The arrows are moved again on each frame because the offsets depend on the current
            // frame size. The upper arrow follows the lower one's frame index when both are shown.
            if (continueCanScrollDown) {
                upArrowAnim.seekFrame(downArrowAnim.frameIndex);
            }
            upArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), (GameCanvas.height >> 1) - (sprites[7].getFrameHeight(2) >> 1) + 4 - 8);
            upArrowAnim.draw();
            upArrowAnim.update(1);
        }
        if (continueCanScrollDown) {
            downArrowAnim.setOffset((GameCanvas.width >> 1) - (sprites[7].getFrameWidth(2) >> 1), GameCanvas.height - (18 * GameConfig.defaultHeight / 160 + 1) / 2 - 4);
            downArrowAnim.draw();
            downArrowAnim.update(1);
        }
    }

    /**
     * Info screen, drawn only on a full repaint: a title, then one label and value per row, with
     * labels at statsLabelX and values at statsValueX, 15 pixels apart.
     */
    private static void drawStatistics(Graphics graphics) throws Exception {
        if (needsRedraw || GameCanvas.justResumed) {
            sprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

            int startY = 25 + statsFirstRowOffsetY;
            drawFontText(0, font, GameCanvas.getString(43), GameCanvas.width >> 1, 25 + statsTitleOffsetY, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < statsLabelIds.length; i++) {
                drawFontText(0, font, GameCanvas.getString(statsLabelIds[i]), statsLabelX, startY, Graphics.LEFT | Graphics.VCENTER);
                String str = "";
                switch (statsLabelIds[i]) {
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
                    // The energy value is levelBonus() only when gameInProgress is set and
                    // 500 otherwise, followed by a literal "[" character.
                    str = "" + (gameInProgress ? levelBonus() : 500) + "[";
                    break;
                default:
                    break;
                }

                drawFontText(0, font, str, statsValueX, startY, Graphics.LEFT | Graphics.VCENTER);
                startY += 15;

            }
            // With a pending level-up (offeredLevel not -1) only soft key 1 is offered; otherwise
            // only soft key 2 is offered.
            if (offeredLevel != -1) {
                setSoftKeys(1, -1);
            } else {
                setSoftKeys(-1, 2);
            }
            drawSoftKeys();
            needsRedraw = false;
        }
    }

    /**
     * Turns on the four-row slot list and highlights its first row; drawLevelSelect draws rows
     * only while allLevelsListed is set.
     */
    private static void initLevelSelect() {
        allLevelsListed = true;
        levelCursor = 0;
    }

    private static void drawLevelSelect() throws Exception {
        if (needsRedraw) {
            sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
            int itemSpaceOffset = 0;
            int rowCount = allLevelsListed ? 4 : 0;
            for (int i = 0; i < rowCount; i++) {
                int levelIndex = allLevelsListed ? i : i + 4;
                int x = allLevelsListed ? levelListX : highLevelListX;
                // Rows are spread around the base y: the first is ((4 - 1) >> 1) = 1 row above it.
                // With rowHeight 30 the rows fall at base - 30, base, base + 30 and base + 60.
                // Each frame is drawn half its height above y so the centred text sits inside it.
                int y = (allLevelsListed ? levelListY : highLevelListY) + itemSpaceOffset - ((rowCount - 1) >> 1) * rowHeight;
                if (levelCursor == i) {
                    sprites[7].paint(GameCanvas.graphics, 1, x, y - (sprites[7].getFrameHeight(1) >> 1), 0);
                } else {
                    sprites[7].paint(GameCanvas.graphics, 0, x, y - (sprites[7].getFrameHeight(0) >> 1), 0);
                }

                String str = GameCanvas.getString(56 + levelIndex);
                drawFontText(0, font, str, x, y, Graphics.HCENTER | Graphics.VCENTER);

                // Rows with an index above maxLevel draw their name a second time in font 1.
                if (i > maxLevel) {
                    drawFontText(1, font, str, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
                itemSpaceOffset += rowHeight;
            }
            // When the highlighted row is above maxLevel, string 60 is shown near the bottom with
            // "$" replaced by the name of the row above. For example, with row 2 highlighted and
            // maxLevel 1, string 57 is inserted.
            if (levelCursor > maxLevel) {
                // replace the "$" placeholder with the name of the previous entry
                final String key = "$";
                String original = GameCanvas.getString(60);
                String replacement = GameCanvas.getString(56 + levelCursor - 1);
                String lockedMessage;
                int index = original.indexOf(key);
                if (index == -1) {
                    lockedMessage = original;
                } else {
                    // The shared buffer is created once and emptied before use so earlier text
                    // never leaks into the message.
                    if (messageBuffer == null) {
                        messageBuffer = new StringBuffer();
                    }
                    if (messageBuffer.length() > 0) {
                        messageBuffer.delete(0, messageBuffer.length());
                    }

                    messageBuffer.append(original).delete(index, index + key.length()).insert(index, replacement);
                    lockedMessage = messageBuffer.toString();
                }
                // Wraps to the full screen width and draws the message centred 15 pixels above the
                // bottom in font 2.
                short[] lines = font.wrapText(lockedMessage, GameCanvas.width);
                font.setCurrentFont(2);
                font.drawWrappedLines(GameCanvas.graphics, lockedMessage, lines, GameCanvas.width >> 1, GameCanvas.height - 15, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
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
 * table, substituting placeholder characters, and starts a messageBoxAnim sequence that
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
            SpriteSheet.scrollTop = 0;
            SpriteSheet.scrollOffsetX = 0;
        }
        // Starts every frame from a full-screen clip; the branches below narrow it when only part
        // of the screen changes.
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (GameController.state == 0) {
            // Track 3 starts on the first full title repaint, but not on a frame right after a
            // resume.
            if (GameController.needsRedraw && !GameCanvas.justResumed && GameController.jinglePending) {
                playTrack(3);
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                GameController.jinglePending = false;
            }
            else if (GameCanvas.justResumed) {
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            else if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, GameCanvas.height - promptBarHeight - 15, GameCanvas.width, GameController.font.getHeightOf(0));
            }
            GameController.sprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
            // The prompt shows on frames whose count modulo 10 is 6 to 9, so it is visible for
            // four of every ten frames.
            if (GameCanvas.frameCount % 10 > 5) {
                drawFontText(0, GameController.font, GameCanvas.getString(22), GameCanvas.width >> 1, GameCanvas.height - promptBarHeight - 15, Graphics.HCENTER | Graphics.TOP);
            }
            // Until quickPlay is set, the title also shows a badge with the level name, taken
            // from string 56 plus curLevel.
            if (!GameController.quickPlay) {
                GameController.sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, GameCanvas.height - 20, 0);
                drawFontText(0, GameController.font, "-- " + GameCanvas.getString(56 + GameController.curLevel) + " --", GameCanvas.width >> 1, GameCanvas.height - 16 - 1, Graphics.HCENTER | Graphics.TOP);
            }
            setSoftKeys(-1, -2);
        }
        else if (GameController.state == 24 || GameController.state <= 2 || GameController.state == 4 || GameController.state == 18 || GameController.state == 19 || GameController.state == 28 || GameController.state == 33 || GameController.state == 20) {
            // The message box sits on a bottom band 100 pixels tall, and partial frames repaint
            // only that band or the lowest 70 pixels.
            final int boxBottom = GameCanvas.height - 100;
            if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, GameCanvas.height - 70, GameCanvas.width, 70);
            }
            GameController.sprites[4].paint(GameCanvas.graphics, 6, GameCanvas.width / 2, GameCanvas.height / 2, 0);
            if (!GameController.needsRedraw) {
                GameCanvas.setClipRect(0, boxBottom, GameCanvas.width, 100);
            }
            if (GameController.needsRedraw) {
                // Sizes the box for the lines still to show, capped at three: with dialogFirstLine 2 and
                // dialogLineCount 4, two lines are framed.
                final int textOffset = drawTextBox(boxBottom, (GameController.dialogLineCount - GameController.dialogFirstLine < 3) ? (GameController.dialogLineCount - GameController.dialogFirstLine) : 3, GameController.messageFont, 0, true);
                GameController.messageFont.setCurrentFont(1);
                if (GameController.dialogLineCount - GameController.dialogFirstLine > 3) {
                    // more lines follow: show the continuation marker
                    GameController.font.drawText(GameCanvas.graphics, ">>", GameController.sprites[5].getFrameWidth(21) - 3, boxBottom - GameController.sprites[5].getFrameHeight(22) + 3 - 1, Graphics.TOP | Graphics.RIGHT);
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
                GameController.messageFont.drawWrappedLines(GameCanvas.graphics, GameController.statusText, GameController.messageLineBreaks, GameCanvas.width >> 1, boxBottom - textOffset, GameController.dialogFirstLine, 3, Graphics.HCENTER | Graphics.VCENTER);
            }
            GameController.messageBoxAnim.draw();
            GameController.messageBoxAnim.update(1);
            // In state 1 the back button plays on top until its sequence finishes, then keeps
            // showing its last frame.
            if (GameController.state == 1 && GameController.mode == 1) {
                GameController.introAnim.draw();
                if (!GameController.introAnim.isFinished()) {
                    GameController.introAnim.update(1);
                }
            }
        }
        else if (GameController.mode == 1) {
            if (GameController.state == 3) {
                drawRoundLineup(GameController.order.length);
            }
            else if (GameController.state == 5 && GameController.countdownStart != 0L) {
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawColumns();
                }
                // three-second countdown before the round starts
                GameController.statusText = 3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L + "";
                // Example: 1500 ms after the start mark, 3 - 1 = 2 shows "2"; from 3000 ms on the
                // result is below 1 and "TOP" is shown instead.
                if (3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L < 1L) {
                    GameController.statusText = "TOP";
                }
                drawStatusLine();
                // Once more than three whole seconds have passed, countdownStart is set to -1.
                if ((GameController.gameClockMs - GameController.countdownStart) / 1000L > 3L) {
                    GameController.countdownStart = -1L;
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
                    drawResultBanner();
                }
            }
            else if (GameController.state == 6) {
                if (GameController.confirmRepeated) {
                    drawColumnCursor(0);
                }
                if (GameController.textRedrawPending) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, 25 + GameController.questionBoxHeight);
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
                        GameCanvas.setClipRect(0, 0, GameCanvas.width, 25 + GameController.questionBoxHeight);
                        if (GameController.cursorMoveKind == -1) {
                            drawOffscreen();
                        }
                        drawChoices();
                    }
                    GameCanvas.setClipRect(5, 75, GameController.sprites[8].getFrameWidth(0), GameController.sprites[8].getFrameHeight(0));
                    drawCountdownBox();
                }
                else {
                    drawColumnCursor(GameController.activeColumn);
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, 40);
                }
            }
        }
        else if (GameController.mode == 2) {
            if (GameController.state == 3) {
                drawRoundLineup(GameController.order.length);
            }
            else if (GameController.state == 21) {
                if (GameController.needsRedraw) {
                    GameController.sprites[20].paint(GameCanvas.graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    drawNumbers();
                }
            }
            else if (GameController.state == 22) {
                // While a choice is committed, choiceChanged is forced on and never cleared, so the
                // selection is redrawn on every frame.
                if (GameController.choiceCommitted) {
                    GameController.choiceChanged = true;
                }
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawNumbers();
                    drawStatusLine();
                }
                if (GameController.needsRedraw || GameController.choiceChanged) {
                    if (!GameController.choiceCommitted) {
                        GameController.choiceChanged = false;
                    }
                    drawSelection();
                }
            }
            else if (GameController.state >= 6 && GameController.state <= 13) {
                // Mode 2 countdown: it draws its own soft keys and clears needsRedraw because the
                // return below skips the common ending of drawFrame.
                if (GameController.state == 6 && GameController.countdownStart != 0L) {
                    setSoftKeys(-1, -2);
                    drawSoftKeys();
                    GameController.runClockPaused = true;
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawCategoryHeader();
                        GameController.sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameController.questionBoxY, 0);
                        drawBanner();
                        drawPanel();
                        GameController.needsRedraw = false;
                    }
                    GameController.statusText = 3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L + "";
                    if (3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L < 1L) {
                        GameController.statusText = "TOP";
                    }
                    // After three seconds the round starts: the keys switch, resetTextReveal runs and a
                    // full repaint is requested for the next frame.
                    if ((GameController.gameClockMs - GameController.countdownStart) / 1000L > 3L) {
                        setSoftKeys(1, -2);
                        GameController.countdownStart = -1L;
                        resetTextReveal();
                        GameController.needsRedraw = true;
                    }
                    GameController.font.setCurrentFont(0);
                    GameController.sprites[10].paint(GameCanvas.graphics, 17, (GameCanvas.width >> 1) + 20, 1, 0);
                    GameController.font.drawText(GameCanvas.graphics, GameController.statusText, (GameCanvas.width >> 1) + 20, 5, Graphics.HCENTER | Graphics.TOP);
                    // The countdown number is painted last, over a frame of sheet 10 near the top
                    // centre.
                    return;
                }
                if (GameController.needsRedraw) {
                    GameController.quizAreaDirty = true;
                    GameController.choiceRowsDirty = true;
                    drawOffscreen();
                    drawCategoryHeader();
                    drawPanel();
                    drawQuestionOrChoices();
                }
                else {
                    // animating asks for one repaint of the grid area (boardWidth by boardHeight
                    // at 3, 3) and is consumed here.
                    if (GameController.animating) {
                        GameController.animating = false;
                        GameCanvas.setClipRect(3, 3, GameController.boardWidth, GameController.boardHeight);
                        drawOffscreen();
                        drawBanner();
                        drawCurrentPortrait();
                        drawPanel();
                    }
                    // The score area is repainted from answerListY down in states 10 to 13, otherwise in
                    // a band from questionBoxY that is questionBoxHeight tall.
                    if (GameController.textRedrawPending || GameController.state == 6) {
                        if (GameController.state >= 10 && GameController.state <= 13) {
                            GameCanvas.setClipRect(0, GameController.answerListY, GameCanvas.width, GameCanvas.height - GameController.answerListY);
                        }
                        else {
                            GameCanvas.setClipRect(0, GameController.questionBoxY, GameCanvas.width, GameController.questionBoxHeight);
                        }
                        if (GameController.quizAreaDirty) {
                            drawOffscreen();
                        }
                        drawQuestionOrChoices();
                    }
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The timer is drawn only until runClockPaused is set, which the countdown branch
                // does.
                if (!GameController.runClockPaused) {
                    drawTimer();
                }
            }
            else if (GameController.state == 23) {
                if (GameController.needsRedraw) {
                    drawOffscreen();
                    drawCategoryHeader();
                    drawBanner();
                    drawTimer();
                    drawPanel();
                    drawStatusLine();
                    setSoftKeys(1, -2);
                }
                else if (GameController.animating) {
                    GameController.animating = false;
                    GameCanvas.setClipRect(3, 3, GameController.boardWidth, GameController.boardHeight);
                    drawOffscreen();
                    drawBanner();
                    drawCurrentPortrait();
                    drawPanel();
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            else if (GameController.state == 16 && GameController.needsRedraw) {
                drawOffscreen();
                GameController.scoresCentred = true;
                drawNumbers();
                GameController.scoresCentred = false;
                drawStatusLine();
                drawResultBanner();
                setSoftKeys(1, -2);
            }
        }
        else if (GameController.mode == 4) {
            if (GameController.state == 3) {
                drawRoundLineup(GameController.order.length);
            }
            else if (GameController.state != 27) {
                if (GameController.state == 29) {
                    // The countdown runs only while countdownStart is non-zero and either promptStep
                    // is 2, or promptStep is 1 and the parity of questionNumber differs from
                    // playerChoiceParity.
                    if (GameController.countdownStart != 0L && (GameController.promptStep == 2 || (GameController.promptStep == 1 && GameController.questionNumber % 2 != GameController.playerChoiceParity))) {
                        if (GameController.needsRedraw) {
                            drawOffscreen();
                            drawDuelScene();
                            drawStart();
                        }
                        else {
                            // Partial repaints cover a band from statusFrameHeight that is twice choiceButtonHeight
                            // tall.
                            GameCanvas.setClipRect(0, GameController.statusFrameHeight, GameCanvas.width, GameController.choiceButtonHeight + GameController.choiceButtonHeight);
                            drawOffscreen();
                            drawDuelScene();
                            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        }
                        GameController.statusText = 3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L + "";
                        if (3L - (GameController.gameClockMs - GameController.countdownStart) / 1000L < 1L) {
                            GameController.statusText = "TOP";
                        }
                        if ((GameController.gameClockMs - GameController.countdownStart) / 1000L > 3L) {
                            GameController.countdownStart = -1L;
                        }
                    }
                    else if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawDuelScene();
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
                        drawDuelScene();
                        drawScrollingQuestion();
                    }
                    else {
                        // Chooses a footer clip: animating repaints a full-width strip of
                        // scoreCardHeight plus borderInset; otherwise playerTurn picks the left
                        // half and its absence the right half, each scoreCardHeight tall.
                        if (GameController.scoreCardChanged || GameController.animating) {
                            GameController.revealBarDirty = true;
                            int clipLeft;
                            int clipTop;
                            int clipWidth;
                            int clipHeight;
                            if (GameController.animating) {
                                GameController.animating = false;
                                clipLeft = 0;
                                clipTop = GameCanvas.height - GameController.scoreCardHeight - GameController.borderInset;
                                clipWidth = GameCanvas.width;
                                clipHeight = GameController.scoreCardHeight + GameController.borderInset;
                            }
                            else {
                                GameController.scoreCardChanged = false;
                                if (GameController.playerTurn) {
                                    clipLeft = 0;
                                    clipTop = GameCanvas.height - GameController.scoreCardHeight;
                                    clipWidth = GameCanvas.width >> 1;
                                    clipHeight = GameController.scoreCardHeight;
                                }
                                else {
                                    clipLeft = GameCanvas.width >> 1;
                                    clipTop = GameCanvas.height - GameController.scoreCardHeight;
                                    clipWidth = GameCanvas.width >> 1;
                                    clipHeight = GameController.scoreCardHeight;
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
                        drawRevealBar();
                        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        drawScrollingQuestion();
                        GameController.textRedrawPending = false;
                    }
                    setSoftKeys(-1, -2);
                }
                else if (GameController.state == 30) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawDuelScene();
                        drawAnswerTiles();
                        setSoftKeys(1, -2);
                    }
                    else if (GameController.tilesChanged) {
                        GameController.tilesChanged = false;
                        drawAnswerTiles();
                    }
                    drawCountdownBox();
                }
                else if (GameController.state == 5 || GameController.state == 12) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawDuelScene();
                    }
                    drawStatusLine();
                }
                else if (GameController.state == 13 || GameController.state == 11 || GameController.state == 31) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawDuelScene();
                        drawAnswerTiles();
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
    private static void drawResultBanner() throws Exception {
        // The first prompt also starts track 3 once, after stopMusic.
        if (jinglePending) {
            stopMusic();
            playTrack(3);
            jinglePending = false;
        }
        sprites[10].paint(GameCanvas.graphics, 17, GameCanvas.width >> 1, 25, 0);
        GameController.font.drawText(GameCanvas.graphics, GameCanvas.getString(resultBannerByAvatar[order[activeColumn == -1 ? 0 : activeColumn]] ? 62 : 61), GameCanvas.width >> 1, 30, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Creates messageBoxAnim if needed and starts the given sequence on sheet 5, placed so that frame
     * 0 sits with its centre half its height above the bottom edge.
     */
    private static void startHostAnimation(final int sequence) {
        if (messageBoxAnim == null) {
            messageBoxAnim = new AnimationPlayer();
        }
        messageBoxAnim.setSheet(sprites[5]);
        messageBoxAnim.setOffset(GameCanvas.width / 2, GameCanvas.height - (sprites[5].getFrameHeight(0) >> 1));
        messageBoxAnim.play(sequence, -1);
    }

    // Stacks frame pieces upward from the bottom edge until they cover the given number of text lines.
    private static int drawTextBox(final int bottom, final int lines, final SpriteSheet textFont, final int frameOffset, final boolean useHostSheet) {
        int sheetIndex;
        int topFrame;
        int middleFrame;
        int bottomFrame;
        if (useHostSheet) {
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
        final int needed = textFont.getHeightOf(0) * lines + 6;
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
     * Loads string textId into statusText, fills in placeholder characters, wraps it to statusBoxWidth
     * and starts the matching messageBoxAnim sequence on sheet 6.
     */
    private static void setLabelText(final int textId, final boolean largeFrame, final int style) {
        statusText = GameCanvas.getString(textId);
        // '*' takes pointsPerAnswer. The other placeholders are '%' for a name, '{' for a plural "s",
        // '_' for bestScore and '#' for an answer text.
        if (statusText.indexOf('*') != -1) {
            replaceText("*", "" + pointsPerAnswer);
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
            // quickPlay is set; otherwise it is the typed name, or the answer label if nothing
            // was typed.
            if (order[GameController.activeColumn] == localPlayerId || GameController.mode == 2) {
                final String firstLabel = GameController.seatNames[order[0]];
                final String typedName = playerName;
                final String shownName = (typedName.length() == 0) ? GameController.seatNames[localPlayerId] : typedName;
                name = (GameController.quickPlay ? firstLabel : shownName);
            }
            else {
                name = GameController.seatNames[GameController.order[GameController.activeColumn]];
            }
            replaceText("%", "" + name);
            GameController.activeColumn = savedColumn;
        }
        // The loop ends only when no '{' is left, so each replaceText call has to remove one. The
        // count is pointsPerAnswer, or scores[0] in mode 2, and gets an "s" when above 1.
        while (statusText.indexOf('{') != -1) {
            int count = pointsPerAnswer;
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
        // In mode 1 '#' takes the answer text after questionOffset plus correctIndex; in mode 4 it is
        // removed; in other modes it stays.
        if (statusText.indexOf('#') != -1) {
            if (GameController.mode == 1) {
                replaceText("#", "" + questionStrings[questionOffset + GameController.correctIndex + 1]);
            }
            else if (GameController.mode == 4) {
                replaceText("#", "");
            }
        }
        // In state 23 the animation is placed at runEndStatusY, otherwise at the top edge;
        // drawStatusLine uses the same rule for the text.
        messageBoxAnim.setSheet(sprites[6]);
        if (GameController.state == 23) {
            messageBoxAnim.setOffset(GameCanvas.width / 2, GameController.runEndStatusY);
        }
        else {
            messageBoxAnim.setOffset(GameCanvas.width / 2, 0);
        }
        font.measureText(statusText);
        font.lineSpacing = GameController.labelLineSpacing;
        // Wrapping happens here and again on every drawStatusLine call, so statusLineCount always
        // matches the current statusText.
        statusLineBreaks = font.wrapText(statusText, GameController.statusBoxWidth);
        statusLineCount = GameController.statusLineBreaks[0];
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
        if (GameController.statusLineCount > 1) {
            ++sequence;
        }
        messageBoxAnim.play(sequence, 1);
    }

    /**
     * Advances the messageBoxAnim animation, replaying its sequence when it finishes, and draws the
     * wrapped statusText over it. In state 23 it skips the animation frame and draws at runEndStatusY.
     */
    private static void drawStatusLine() throws Exception {
        if (GameController.state != 23) {
            GameController.messageBoxAnim.draw();
        }
        if (GameController.messageBoxAnim.isFinished()) {
            GameController.messageBoxAnim.play(GameController.messageBoxAnim.sequenceIndex, 1);
        }
        else {
            GameController.messageBoxAnim.update(1);
        }
        // Text is drawn only for sequences 0 to 5, which covers every sequence that setLabelText
        // can pick.
        if (GameController.messageBoxAnim.sequenceIndex >= 0 && GameController.messageBoxAnim.sequenceIndex <= 5) {
            final int top = (GameController.state == 23) ? GameController.runEndStatusY : 0;
            GameController.font.measureText(GameController.statusText);
            GameController.font.lineSpacing = GameController.labelLineSpacing;
            GameController.statusLineBreaks = GameController.font.wrapText(GameController.statusText, GameController.statusBoxWidth);
            GameController.statusLineCount = GameController.statusLineBreaks[0];
            if (GameController.state == 23 && GameController.mode == 2) {
                GameController.sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameController.questionBoxY, 0);
                GameController.sprites[6].paint(GameCanvas.graphics, 7, GameCanvas.width >> 1, GameController.runEndStatusY, 0);
            }
            GameController.font.setCurrentFont(0);
            // The x position is the middle of a box statusBoxWidth wide that starts at statusBoxX,
            // and lines are drawn 4 pixels below the top.
            GameController.font.drawWrappedLines(GameCanvas.graphics, GameController.statusText, GameController.statusLineBreaks, GameController.statusBoxX + (GameController.statusBoxWidth >> 1), top + 4, 0, GameController.statusLineCount, Graphics.HCENTER | Graphics.TOP);
        }
        setSoftKeys(-1, -2);
    }

    /**
     * Draws a centred loading bar at y that is progressBarWidth wide and progressBarHeight tall. total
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
        graphics.fillRect((GameCanvas.width - GameController.progressBarWidth) / 2 - 1, y - 1, GameController.progressBarWidth + 2, GameController.progressBarHeight + 2);
        graphics.setColor(-12550000);
        // MIDP drawRect covers width plus one pixel, so width + 3 from x - 2 rings the filled
        // background with a one-pixel border.
        graphics.drawRect((GameCanvas.width - GameController.progressBarWidth) / 2 - 2, y - 2, GameController.progressBarWidth + 3, GameController.progressBarHeight + 3);
        // Example: a 58-pixel bar with progress 3 of 4 fills 174 / 4 = 43 pixels; progress above
        // total is clamped to the full width.
        int filled = GameController.progressBarWidth * progress / total;
        if (filled > GameController.progressBarWidth) {
            filled = GameController.progressBarWidth;
        }
        graphics.setColor(-1);
        graphics.fillRect((GameCanvas.width - GameController.progressBarWidth) / 2, y, filled, GameController.progressBarHeight);
        // The label is hidden when runState is 2 or 3.
        if (GameCanvas.runState != 2 && GameCanvas.runState != 3) {
            GameController.messageFont.setCurrentFont(2);
            GameController.messageFont.drawText(graphics, "CHARGEMENT", GameCanvas.width >> 1, y - 15, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Restarts introAnim at the top centre with sequence 0 of sheet 10, played once.
     */
    private static void restartTopAnimation() {
        GameController.introAnim.setSheet(sprites[10]);
        GameController.introAnim.setOffset(GameCanvas.width / 2 + 1, 25);
        GameController.introAnim.play(0, 1);
    }

    /**
     * -1 selects the value 60, which equals the initial value of timeLimit.
     */
    private static void setCharRevealDelay(final int delay) {
        GameController.revealMsPerChar = ((delay == -1) ? 60 : delay);
    }

    /**
     * Adds the time since the last mark to pageWaitMs during the active phase and to revealElapsedMs
     * otherwise, then moves the mark. Example: with a mark of 1000 and gameClockMs 1250 in the
     * active phase, pageWaitMs grows by 250 and the mark becomes 1250.
     */
    private static void accumulateTime() {
        // The current time is read from gameClockMs, so callers must update gameClockMs before calling
        // this method.
        final long now = GameController.gameClockMs;
        if (!GameController.pageWaiting) {
            GameController.revealElapsedMs += now - revealClockMark;
        }
        else {
            GameController.pageWaitMs += now - revealClockMark;
        }
        GameController.revealClockMark = now;
    }

    /**
     * Returns the part of the text revealed so far and builds the line-break table
     * (pairs of end index and line width) in questionLineBreaks.
     */
    private static String wrapText(String str, SpriteSheet textSheet, int wrapWidth, int maxLines, int chunkSize, int lineHeightOverride) {
        if ((charsShown = (int) revealElapsedMs / revealMsPerChar) > str.length()) {
            charsShown = str.length();
        }
        String shownText = str.substring(0, charsShown);
        SpriteSheet.scrollBottom = charsShown;
        textSheet.measureText(shownText);
        textSheet.lineSpacing = 0;

        short[] breaks = new short[100];
        int length = str.length();
        short lineWidth = 0;
        short pos = 1;
        short lastSpace = 0;
        boolean canBreak = false;
        short wordWidth = 0;
        int limit = wrapWidth;
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = str.charAt(i)) == ' ') {
                lineWidth += textSheet.spaceWidth;
                lastSpace = (short) i;
                canBreak = true;
                wordWidth = 0;
                if (lineWidth > limit) {
                    canBreak = false;
                    int j = lastSpace;
                    while (j >= 0 && str.charAt(j) == ' ') {
                        j--;
                        lineWidth -= textSheet.spaceWidth;
                    }
                    for (; lastSpace < length && str.charAt(lastSpace) == ' '; lastSpace++) {
                    }
                    i = --lastSpace;
                    breaks[pos++] = (short) (lastSpace + 1);
                    breaks[pos++] = lineWidth;
                    lineWidth = 0;
                    limit = (pos >> 1) % maxLines < maxLines ? wrapWidth : 0;
                }
            } else if (ch == '\n') {
                breaks[pos++] = (short) i;
                breaks[pos++] = lineWidth;
                lineWidth = 0;
                limit = (pos >> 1) % maxLines < maxLines ? wrapWidth : 0;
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
                    glyph = textSheet.charMap[ch] & 0xff;
                }
                if (glyph >= textSheet.getCharCount(0)) {
                    glyph = 0;
                }
                int tile;
                if ((tile = textSheet.spriteIndex[glyph] & 0xff) >= textSheet.tileCount) {
                    tile = 0;
                }
                int advance = textSheet.getWidthOf(tile) + textSheet.getCharGap();
                wordWidth += advance;
                if ((lineWidth += advance) > limit && canBreak) {
                    canBreak = false;
                    int j = lastSpace;
                    while (j >= 0 && str.charAt(j) == ' ') {
                        j--;
                        lineWidth -= textSheet.spaceWidth;
                    }
                    breaks[pos++] = (short) (lastSpace + 1);
                    breaks[pos++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    limit = (pos >> 1) % maxLines < maxLines ? wrapWidth : 0;
                    i = lastSpace;
                }
            }
        }
        if (lineWidth != 0) {
            breaks[pos++] = (short) length;
            breaks[pos++] = lineWidth;
        }
        breaks[0] = (short) (pos / 2);
        questionLineBreaks = breaks;
        wrappedLineCount = breaks[0];
        // cut the table at the last character revealed so far
        for (int line = 1; line <= questionLineBreaks[0]; line++) {
            short lineEnd = questionLineBreaks[(line << 1) - 1];
            if (charsShown < lineEnd) {
                questionLineBreaks[(line << 1) - 1] = (short) charsShown;
                questionLineBreaks[0] = (short) line;
                break;
            }
        }
        if (!pageWaiting) {
            if (questionLineBreaks[0] > pageFirstLine + maxLines) {
                pageWaiting = true;
                pageWaitMs = 0L;
            }
        } else if (pageWaitMs > 1000L) {
            pageWaiting = false;
            boxRepaintFrames = 0;
            pageFirstLine += maxLines;
            switch (mode) {
                case 1:
                    sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 25, 0);
                    break;
                case 2:
                    sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, questionBoxY, 0);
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

    private static void resetTextReveal() {
        charsShown = 0;
        pageFirstLine = 0;
        pageWaiting = false;
        revealElapsedMs = 0L;
        pageWaitMs = 0L;
        revealClockMark = gameClockMs;
        setCharRevealDelay(-1);
    }

    private static void drawQuestion()
            throws Exception {
        if (questionBoxDirty || needsRedraw) {
            sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 25, 0);
        }
        if (boxRepaintFrames <= 0) {
            questionBoxDirty = false;
        } else {
            boxRepaintFrames = (byte) (boxRepaintFrames - 1);
        }
        if (state == 6) {
            clockPaused = false;
        }
        int visLines = (questionBoxHeight - 6) / font.getHeightOf(0);
        String displayText = wrapText(questionStrings[questionOffset], font, questionBoxWidth - 6, visLines, 0, 0);
        font.setCurrentFont(2);
        SpriteSheet.scrolling = true;
        font.drawWrappedLines(GameCanvas.graphics, displayText, questionLineBreaks, 8, 28, pageFirstLine, visLines, Graphics.TOP | Graphics.LEFT);
        SpriteSheet.scrolling = false;
        if (isDisplayComplete(questionStrings[questionOffset])) {
            textRedrawPending = false;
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
                if (cursorMoveKind == 0) {
                    if (i == cursorIndex) {
                        GameCanvas.setClipRect(0, i * (answerRowHeight + 4), GameCanvas.width, answerRowHeight);
                    } else {
                        GameCanvas.setClipRect(0, 0, 0, 0);
                    }
                }
                sprites[10].paint(GameCanvas.graphics, col, GameCanvas.width / 2,
                                  i * (answerRowHeight + 4), 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, cursorIndex * (answerRowHeight + 4) + 4);
                String answerText = questionStrings[questionOffset + (i + 1)];
                if (answerText == null) {
                    answerText = "X";
                }
                font.measureText(answerText);
                int textY = answerRowHeight - font.getHeightOf(0) >> 1;
                if (answerLocked[i]) {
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
                        font.drawText(GameCanvas.graphics, answerText, 3 + (GameCanvas.width >> 1),
                                      textY + i * (answerRowHeight + 4), Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    font.drawText(GameCanvas.graphics, answerText, 3 + (GameCanvas.width >> 1),
                                  textY + i * (answerRowHeight + 4), Graphics.HCENTER | Graphics.TOP);
                    cursorMoved = false;
                    cursorMoveKind = -1;
                    clockPaused = false;
                }
                i++;
            }
            if (!(state == 32 && blinkCount >= 2) && !(revealedChoiceCount == 4 && state != 32)) {
                return;
            }
            cursorMoved = false;
            cursorMoveKind = -1;
            clockPaused = false;
            return;
        }
        col = 25 + questionBoxHeight;
        col += 20;
        int textOffset = drawTextBox(col, 1, font, activeColumn, false);
        String choiceText = questionStrings[questionOffset + (cursorIndex + 1)];
        font.measureText(choiceText);
        drawFontText(0, font, choiceText, GameCanvas.width >> 1, col - textOffset, Graphics.HCENTER | Graphics.VCENTER);
        clockPaused = false;
        cursorMoveKind = -1;
    }

    private static void drawColumns() {
        int i = 0;
        while (i < playerCount) {
            int iconFrame = 1;
            if (awaitingInput && activeColumn == i) {
                iconFrame = 2;
            }
            sprites[2].paint(GameCanvas.graphics, iconFrame, columnX + i * 33,
                             GameCanvas.height - 7, Graphics.HCENTER | Graphics.VCENTER);
            scoreFont.setCurrentFont(2);
            if (flags[i] == 2) {
                scoreFont.setCurrentFont(1);
            }
            if (scores[i] > 9) {
                scores[i] = 9;
            }
            String scoreStr = new StringBuffer().append(scores[i]).append("").toString();
            scoreFont.drawTextAt(scoreStr, columnX + i * 33, GameCanvas.height - 7, Graphics.HCENTER | Graphics.VCENTER, false);
            i++;
        }
    }

    private static boolean isQuestionOver() {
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
        if (mode == 1 && filledColumns == playerCount - qualifiedCount) {
            return true;
        }
        return false;
    }

    private static void beginAnswer(int columnIndex) {
        GameController.activeColumn = columnIndex;
        awaitingInput = true;
        state = 9;
        clockPaused = true;
    }

    private static void drawColumnCursor(int columnIndex)
            throws Exception {
        GameCanvas.setClipRect(columnX + columnIndex * 33 - 16, GameCanvas.height - 14, 30, 14);
        drawOffscreen();
        drawColumns();
    }

    private static void judgeAnswer(int answeringColumn) {
        cursorMoved = true;
        if (answerCorrect) {
            new StringBuffer().append("darw ansr right").append(quizClockSec);
            if (cheatMode) {
                if (!questionCheckMode) {
                    if (mode == 1) {
                        scores[answeringColumn] = (scores[answeringColumn] + 9);
                    } else {
                        scores[answeringColumn] = (scores[answeringColumn] + 1);
                    }
                }
            } else {
                scores[answeringColumn] = (scores[answeringColumn] + pointsPerAnswer);
            }
            state = 13;
            setLabelText(89 + randomInt(3), false, 1);
            clockPaused = false;
            resetClocks(1);
            blinkCount = 0;
        } else {
            new StringBuffer().append("drw ansr wrong").append(quizClockSec);
            resetClocks(2);
            state = 11;
            flags[activeColumn] = 2;
            answerLocked[cursorIndex] = true;
            setLabelText(92 + randomInt(2), false, 2);
            blinkCount = 4;
        }
    }

    private static void drawNumbers()
            throws Exception {
        int y = !scoresCentred && state != 21 ? 48 : GameCanvas.height >> 1;
        int baseX = (GameCanvas.width - columnSpacing * playerCount >> 1) + (columnSpacing >> 1);
        int i = 0;
        while (i < playerCount) {
            sprites[2].paint(GameCanvas.graphics, 0, baseX + i * columnSpacing, y, 0);
            sprites[16 + order[i]]
                    .paint(GameCanvas.graphics, 4, baseX + i * columnSpacing, y - 3, Graphics.HCENTER | Graphics.VCENTER);
            sprites[2].paint(GameCanvas.graphics, 1, baseX + i * columnSpacing, y + 20, Graphics.HCENTER | Graphics.VCENTER);
            scoreFont.setCurrentFont(2);
            scoreFont.drawTextAt(new StringBuffer().append(scores[i]).append("").toString(), baseX + i * columnSpacing,
                                 y + 20, Graphics.HCENTER | Graphics.VCENTER, false);
            i++;
        }
    }

    private static void drawSelection()
            throws Exception {
        if (order[currentColumn] != localPlayerId) {
            setSoftKeys(-1, -2);
        } else {
            setSoftKeys(0, -2);
        }
        int i = 0;
        while (i < 4) {
            int itemY = categoryListY + i * answerRowHeight * 5 / 4;
            if (i == cursorIndex) {
                if (cursorMoveKind == 0) {
                    GameCanvas.setClipRect(0, itemY, GameCanvas.width, 14);
                }
                sprites[10].paint(GameCanvas.graphics, 1, GameCanvas.width >> 1, itemY, 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, itemY + 4);
            } else if (((cursorMoveKind == 1 || cursorMoveKind == 2) && i == previousCursorRow) || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, itemY, 0);
            }
            String text = categoryNames[i];
            font.measureText(text);
            int textY = answerRowHeight - font.getHeightOf(0) >> 1;
            if (choiceCommitted) {
                if (i != cursorIndex || GameCanvas.frameCount % 4 <= 1) {
                    if (i == cursorIndex && GameCanvas.frameCount % 4 == 1) {
                        blinkCount += 1;
                    }
                    drawFontText(0, font, text, GameCanvas.width >> 1, textY + itemY, Graphics.HCENTER | Graphics.TOP);
                    i++;
                    continue;
                }
                i++;
                continue;
            }
            if (((cursorMoveKind != 1) && (cursorMoveKind != 2)) || (i != previousCursorRow)) {
                if ((i != cursorIndex) && (!needsRedraw)) {
                    i++;
                    continue;
                }
            }
            if (categoryTaken[i]) {
                drawFontText(1, font, text, GameCanvas.width >> 1, textY + itemY, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawFontText(0, font, text, GameCanvas.width >> 1, textY + itemY, Graphics.HCENTER | Graphics.TOP);
            }
            i++;
        }
    }

    private static void drawTimer()
            throws Exception {
        sprites[12].paint(GameCanvas.graphics, 0, GameCanvas.width - (timerBoxWidth >> 1) - 3,
                          answerListY - (timerBoxHeight >> 1), 0);
        String text;
        if (timeLimit - elapsedSec <= 9L) {
            text = new StringBuffer().append("0").append(timeLimit - elapsedSec).toString();
        } else {
            text = new StringBuffer().append("").append(timeLimit - elapsedSec).toString();
        }
        timerFont.measureText(text);
        int startY = answerListY - (timerBoxHeight >> 1);
        timerFont.drawTextAt(text, GameCanvas.width - (timerBoxWidth >> 1) - 3,
                             startY - (timerFont.getHeightOf(0) >> 1), Graphics.HCENTER | Graphics.TOP, false);
    }

    private static void drawCurrentPortrait() {
        sprites[16 + order[currentColumn]]
                .paint(GameCanvas.graphics, 1, GameCanvas.width - (portraitBoxWidth >> 1) - 3, 3 + portraitBoxHeight, 0);
    }

    private static void drawCategoryHeader()
            throws Exception {
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        drawCurrentPortrait();
        sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, answerListY, 0);
        String text = categoryNames[chosenCategories[currentColumn]];
        font.measureText(text);
        int textY = answerRowHeight - font.getHeightOf(0) >> 1;
        drawFontText(0, font, text, (answerRowWidth - (bannerWidth - (GameCanvas.width - answerRowWidth >> 1)) >> 1) + bannerWidth - 6,
                   textY + answerListY, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.setClipRect(0, answerListY, GameCanvas.width, 2 * answerRowHeight);
        drawBanner();
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    private static void drawPanel() {
        int boardX = boardWidth / 2 + 3;
        int boardY = boardHeight / 2 + 3;
        int padding = boardHeight - cellHeight * 5 >> 1;
        sprites[11].paint(GameCanvas.graphics, 0, boardX, boardY, 0);
        int row = 0;
        while (row <= 4) {
            int rowY = boardY - boardHeight / 2 + padding + cellHeight * row + (cellHeight >> 1);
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
        if (runTimeUp) {
            saveClip();
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            sprites[10].paint(GameCanvas.graphics, 17, (GameCanvas.width >> 1) + 20, 1, 0);
            font.drawText(GameCanvas.graphics, GameCanvas.getString(100), (GameCanvas.width >> 1) + 20, 5, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static void drawQuestionOrChoices()
            throws Exception {
        int i;
        if (state == 6) {
            if (quizAreaDirty || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, questionBoxY, 0);
            }
            if (boxRepaintFrames <= 0) {
                quizAreaDirty = false;
            } else {
                boxRepaintFrames = (byte) (boxRepaintFrames - 1);
            }
            int lines = (questionBoxHeight - 6) / font.getHeightOf(0);
            String displayText = wrapText(questionStrings[questionOffset], font,
                                          questionBoxWidth - (bannerWidth - (GameCanvas.width - questionBoxWidth >> 1)),
                                          lines, 0, 0);
            font.setCurrentFont(2);
            SpriteSheet.scrolling = true;
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            font.drawWrappedLines(GameCanvas.graphics, displayText, questionLineBreaks, bannerWidth, questionBoxY + 3,
                                  pageFirstLine, lines, Graphics.TOP | Graphics.LEFT);
            SpriteSheet.scrolling = false;
            if (isDisplayComplete(questionStrings[questionOffset])) {
                textRedrawPending = false;
            }
        } else if ((state >= 10) && (state <= 13)) {
            int boxFrame;
            i = 0;
            while (i < revealedChoiceCount) {
                if (i == cursorIndex) {
                    if (state != 13 && state != 11) {
                        boxFrame = 2;
                    } else {
                        boxFrame = answerCorrect ? 3 : 4;
                    }
                } else {
                    if (i != cursorIndex && i != previousCursorRow && !needsRedraw && revealedChoiceCount == 4 && state != 11) {
                        i++;
                        continue;
                    }
                    boxFrame = 1;
                }
                if ((revealedChoiceCount <= 4 && i == revealedChoiceCount - 1) || choiceRowsDirty) {
                    sprites[10].paint(GameCanvas.graphics, boxFrame, GameCanvas.width >> 1,
                                      answerListY + i * answerRowHeight, 0);
                }
                if (state == 11 && i == correctIndex) {
                    sprites[10].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, answerListY + i * answerRowHeight, 0);
                }
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 40,
                           answerListY + cursorIndex * answerRowHeight + 4);
                String answerText = questionStrings[questionOffset + (i + 1)];
                if (answerText == null) {
                    answerText = "X";
                }
                font.measureText(answerText);
                int textY = answerRowHeight - font.getHeightOf(0) >> 1;
                if ((revealedChoiceCount <= 4 && i == revealedChoiceCount - 1) || choiceRowsDirty) {
                    drawFontText(0, font, answerText,
                               (answerRowWidth - (bannerWidth - (GameCanvas.width - answerRowWidth >> 1)) >> 1) + bannerWidth,
                               textY + answerListY + i * answerRowHeight + 1, Graphics.HCENTER | Graphics.TOP);
                }
                if (i == revealedChoiceCount - 1) {
                    choiceRowsDirty = false;
                }
                i++;
            }
            if (revealedChoiceCount < 4) {
                textRedrawPending = true;
            } else {
                textRedrawPending = false;
            }
            if (fadeTarget <= 4 && revealedChoiceCount < 4) {
                revealedChoiceCount++;
                previousCursorRow = 3;
            }
            quizAreaDirty = false;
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
 * its methods share. prepareDuelQuestion takes the current question's answer, strips its spaces and splits
 * its word lengths into screen lines; drawAnswerTiles reads those arrays to lay out the
 * letter tiles. The other draw methods paint the question text, prompts, score cards, turn
 * markers, fill bar, menu, soft keys and countdowns. drawOffscreen builds a full-screen buffer
 * once and copies it back under a clip to erase areas. drawFooter and drawRevealBar compare
 * graphics with cachedImageGraphics to tell a buffer pass from a screen pass. resetTimers must run before
 * updateTimers so the first frame delta starts from gameClockMs.
 */


    /**
     * Prepares a round. It wraps questionNumber into the active pool, clears the round flags, places
     * the fill bar, then lays out the answer. Worked example, "GOOD DAY" with 10 cells per line:
     * the space at 4 gives wordLengths[0]=4 and lineLength 5; the last word gives wordLengths[1]=3;
     * lastLineLength=5+3=8, so lineLengths becomes {8}, correctWord becomes "GOODDAY", and the tiles show 4
     * letters, a gap cell and 3 letters.
     */
    private static void prepareDuelQuestion(){  

        int i;


        if(questionCheckMode && cheatMode)
        {
            if(questionNumber >= 30)questionNumber = 0;
        }
        else
        {
            if(questionNumber >= 10)questionNumber = 0;
        }

        revealPaused = false;
        answerClaimed = false;
        revealRunning = false;
        revealClockMs = 0;
        answerPoints = 4;
        markerRow = 3;
        nextAutoAdvanceTime=0;
        revealTicks = 0;
        fillBarFrame  = 2;
        // Bar frame size is read from sprite frame fillBarFrame; fillBarHeight also positions the bar's
        // centre.
        fillBarHeight     = sprites[22].getFrameHeight(fillBarFrame);
        fillBarWidth   = sprites[22].getFrameWidth(fillBarFrame);
        fillBarCenter  [0] = width/2;
        fillBarCenter  [1] = height - fillBarHeight/2;

        for(i=0; i < 4; ++i)optionRevealed[i] = false;


        correctWord = answerWords[questionNumber].trim().toUpperCase(); 
        int answerLength = correctWord.length();
        answerWithSpaces = correctWord;

        // one word more than there are spaces
        wordCount = 1;
        // The answer was trimmed, so it cannot begin with a space and the search can start at
        // index 1; each space found adds one word.
        for(i = 0; (i = correctWord.indexOf(' ',(i+1))) != -1; ++wordCount);
        wordLengths = new int[wordCount];
        lineLengths  = new int[wordCount];
        // Number of tile cells that fit across the screen.
        int cellsPerLine = width/tileWidth;
        int wordStart = 0;
        int lineLength = 0;
        int lastLineLength = 0;
        int wordIndex   = 0;
        int lineIndex = 0;
        int space=0;
        // The inner while loop reuses a variable named space; its index is searched from space+1.
        String lettersOnly = "";
        // drop the spaces and split the words into lines that fit the screen
        while((space=correctWord.indexOf(' ',(space+1))) != -1)
        {
            lettersOnly = lettersOnly + correctWord.substring(wordStart,space);
            wordLengths[wordIndex] = correctWord.substring(wordStart,space).length();
            wordStart = space + 1;
            // Adding this word plus its gap would overflow the line, so the finished line length
            // is stored and the word starts a new line without a leading gap.
            if(((lineLength) + wordLengths[wordIndex] + 1) > cellsPerLine )
            {
                lineLengths[lineIndex++] = lineLength;
                lineLength = wordLengths[wordIndex];
            }
            else
            {
                lineLength = lineLength + wordLengths[wordIndex] + 1;
            }
            wordIndex ++;
        }
        // The last word has no following space, so the loop never records it; its length is taken
        // here.
        wordLengths[wordCount-1] = correctWord.substring(wordStart,correctWord.length()).length();
        correctWord = lettersOnly + correctWord.substring(wordStart,correctWord.length());

        lastLineLength = lineLength + wordLengths[wordCount-1];
        lineLengths[lineIndex] = lastLineLength;

        // answerLength is the length before spaces were removed. If the whole answer is longer
        // than one row, every word gets its own line and both fields then refer to the same array.
        if(answerLength > cellsPerLine)
        {
            lineLengths = wordLengths;
            lineIndex=wordCount-1;
        }

        // j is the index of the last filled line, so the array is cut to j+1 entries when fewer
        // lines were used than there are words.
        if(lineIndex+1 != wordCount)
        {
            int [] trimmed=new int[lineIndex+1];
            for(i = 0; i <trimmed.length; ++i)trimmed[i] = lineLengths[i]; 
            lineLengths = trimmed;
        }
    }

    /**
     * Paints the question panel when needed, then wraps the current question into as many lines as
     * fit above questionBoxHeight and draws them scrolled inside a clip. The scroll speed is 26000
     * divided by the question length: a 130-character question gives 200. textRedrawPending is cleared
     * once the scroll position has reached the end of the visible area.
     */
    private static void drawScrollingQuestion() throws Exception
    {
        
        if(wordQuestionBoxDirty || needsRedraw)
        {
            sprites[10].paint(graphics, 6, width >> 1, 0, 0);
        }
        if(boxRepaintFrames <= 0)
        {
            wordQuestionBoxDirty = false;
        }
        else
        {
            --boxRepaintFrames;
        }

        // Number of text lines that fit in the band from y=3 to questionBoxHeight-3.
        int lineCount = (questionBoxHeight - 6)/font.getHeightOf(0);

        setCharRevealDelay(26000/questionTexts[questionNumber].length());
        String revealedText = wrapText(questionTexts[questionNumber], font, questionBoxWidth - 6,lineCount,0,0);

        font.setCurrentFont(2);
        setClipRect(0, 3, width, questionBoxHeight - 6);

        // The static flag is raised only for this one draw call and lowered right after, so no
        // other text drawing sees it.
        SpriteSheet.scrolling = true;

        font.drawWrappedLines(graphics, revealedText, questionLineBreaks, 3, 3, pageFirstLine,lineCount,Graphics.TOP | Graphics.LEFT);
        SpriteSheet.scrolling = false;
        setClipRect(0, 0, width, height);

        // the text has scrolled to its end
        if((questionBoxHeight - lineCount*font.getHeightOf(0)>>1) + font.getHeightOf(0)*wrappedLineCount <= (questionBoxHeight + lineCount*font.getHeightOf(0)>>1))
        {
            textRedrawPending = false;
        }
    }

    /**
     * Shows one of two things. When it is not the player's turn and state is not 31, the
     * wrapped help text is centred below questionBoxHeight. Otherwise it draws one tile per cell, taking
     * the letters from answerAreaText and comparing each with the same index of correctWord.
     */
    private static void drawAnswerTiles() throws Exception
    {
        if(!playerTurn && state != 31)
        {
            int y = questionBoxHeight+20;    

            short lines[] = font.wrapText(answerAreaText, sprites[10].getFrameWidth(12) - 6);

            int textOffset=0;
            // Offset that centres the wrapped block vertically around y.
            textOffset = drawTextBox(y, lines[0], font, 2, false);

            font.setCurrentFont(0);
            font.drawWrappedLines(graphics, answerAreaText, lines, width >> 1,  y-textOffset, 0,lines[0],Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            int wordIndex = 0;
            int letterIndex = 0;
            int wordLetters = 0;
            int y = questionBoxHeight;

            for(int i=0; i < lineLengths.length; ++i)
            {
                    // Centres each line: with width 176, tileWidth 16 and 8 cells, x = (176 -
                    // 128)/2 = 24.
                    int x = (width - tileWidth*lineLengths[i])>> 1;
                    for(int j=0; j < lineLengths[i]; ++j)
                    {
                         // A word ended inside the line, so this cell stays empty as the gap
                         // between words and no letter is consumed.
                         if(wordLengths[wordIndex] == wordLetters && j > 0 && j < lineLengths[i] - 1)
                         {
                             wordLetters = 0;
                             wordIndex++;
                             continue;
                         }
                         else if(wordLengths[wordIndex] == wordLetters)
                         {
                             wordLetters = 0;
                             wordIndex++;
                         }

                        // start counts letters across all lines, so answerAreaText and correctWord must
                        // have at least as many characters as there are tiles.
                        String letterText = answerAreaText.substring(letterIndex,letterIndex+1);

                        // An apostrophe gets no tile background.
                        if(!letterText.equals("'"))
                        {
                            sprites[22].paint(graphics, 5, x+ j* tileWidth , y + i*tileRowHeight, 0);
                        }

                        if(letterIndex == cursorPos)
                        {
                            sprites[22].paint(graphics, 6, x + j* tileWidth, y + i*tileRowHeight, 0);
                        }

                        // letters that match the answer use font 0, the others font 1
                        letterText = answerAreaText.substring(letterIndex,letterIndex+1);
                        if(letterText.equals(correctWord.substring(letterIndex,letterIndex+1)))
                        {
                            font.setCurrentFont(0);
                        }
                        else
                        {
                            font.setCurrentFont(1);
                        }
                        font.measureText(letterText);
                        font.drawTextAt(letterText, x + j* tileWidth+(tileWidth >>1), y + i*tileRowHeight+ ((tileRowHeight- font.getHeightOf(0))>>1), (Graphics.HCENTER | Graphics.TOP), false);
                        letterIndex ++;
                        wordLetters ++;
                    }
            }
            
            // Restores font 0 for later text.
            font.setCurrentFont(0);
        }
    }
    
    /**
     * Draws the prompt chosen by promptStep under the options area. Types 0 and 1 show firstPrompts or
     * secondPrompts for the current question on panel frame 18. Type 2 shows two buttons labelled with
     * strings 6 and 7, and the button matching cursorIndex uses frame 7 instead of 8.
     */
    private static void drawStart() throws Exception
    {
        if(countdownStart != 0)
        {
            return;
        }

        switch(promptStep)
        {
        case 0:
            sprites[10].paint(graphics, 18, width >> 1, statusFrameHeight + choiceButtonHeight - 2, 0);
            drawFontText(0, font, firstPrompts[questionNumber], width >> 1,statusFrameHeight + choiceButtonHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            sprites[10].paint(graphics, 18, width >> 1, statusFrameHeight + choiceButtonHeight - 2, 0);
            drawFontText(0, font, secondPrompts[questionNumber], width >> 1,statusFrameHeight + choiceButtonHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 2:
            {
            // Shift binds looser than minus, so x is ((width/2) - buttonWidth)/2, the left button
            // centred in the left half.
            sprites[22].paint(graphics, (cursorIndex == 0)?7:8, (width >>1) - buttonWidth >> 1, statusFrameHeight + choiceButtonHeight , 0);

            String labelText =GameCanvas.getString(6);
            font.measureText(labelText);
            // Offset that centres the label vertically within choiceButtonHeight.
            int labelOffsetY = (choiceButtonHeight - font.getHeightOf(0))>>1;
            drawFontText(cursorIndex, font, labelText, 32,statusFrameHeight + choiceButtonHeight+labelOffsetY, Graphics.HCENTER | Graphics.TOP);

            sprites[22].paint(graphics, (cursorIndex == 1)?7:8, ((width >>1) + ((width>> 1) - buttonWidth >> 1)), statusFrameHeight + choiceButtonHeight , 0);
            labelText = GameCanvas.getString(7);

            // The right label gets the opposite first argument of the left one, so the two labels
            // are always drawn differently.
            drawFontText(cursorIndex == 0?1:0, font, labelText, ((width >>1) + ((width>> 1) - buttonWidth >> 1))+ (buttonWidth>> 1),statusFrameHeight + choiceButtonHeight + labelOffsetY, Graphics.HCENTER | Graphics.TOP);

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

        if(playerTurn && revealRunning && state == 30)
            sprites[22].paint(graphics,4, width - itemWidth >>2 , height,0);
        String leftScoreText = new StringBuffer().append(scores[0]).append("").toString();
        scoreFont.measureText(leftScoreText);
        scoreFont.drawTextAt(leftScoreText, width - itemWidth >>2 , height - scoreCardHeight + (labelHeight - timerFont.getHeightOf(0)>>1) + labelPadding+1, Graphics.HCENTER | Graphics.TOP, false);


        sprites[22].paint(graphics, 3,width - (width - itemWidth >>2), height, 0);

        if(!playerTurn && revealRunning && state == 13)
            sprites[22].paint(graphics,4, width - (width - itemWidth >>2) , height,0);
        if( graphics != cachedImageGraphics && markerRow < 4 && markerRow > -1)
        {
                 // Clamps the old row to 0..3 before both rows are mirrored with 3 - value for the
                 // lookup.
                 if(previousMarkerRow < 0) previousMarkerRow = 0;
                 if(previousMarkerRow> 3) previousMarkerRow = 3;
                 previousMarkerRow = 3 - previousMarkerRow;
                 markerRow = 3 - markerRow;
                 // Saves the clip so it can be restored at the end of this block.
                 saveClip();
                 // restore the old marker areas from the offscreen buffer
                 setClipRect(width/2+15,previousMarkerRow == 0?height - 85 - 2:height - 85 - 9+barLevelOffsets[previousMarkerRow -1],13,14);
                 drawOffscreen();
                 setClipRect(width/2 - 25,previousMarkerRow == 0?height - 85 - 2:height - 85 - 9+barLevelOffsets[previousMarkerRow -1],13,14);
                 drawOffscreen();

                 // The player's marker sits left of centre and the opponent's right; for markerRow 1
                 // (mirrored to 2) the y is height - 86 + 57.
                 if(playerTurn)
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 9, width/2 - 20, markerRow == 0?height - 85 +3:height - 85 - 1+barLevelOffsets[markerRow -1], 0);
                 }
                 else
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 10, width/2 + 20, markerRow == 0?height - 85 +3:height - 85 - 1+barLevelOffsets[markerRow -1], 0);
                 }

                setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

                // Undoes the mirroring so both fields keep their stored values.
                previousMarkerRow = 3 - previousMarkerRow;
                markerRow = 3 - markerRow;
        }

        String rightScoreText = new StringBuffer().append(scores[1]).append("").toString();
        scoreFont.measureText(rightScoreText);
        scoreFont.drawTextAt(rightScoreText, width - (width - itemWidth >>2) , height - scoreCardHeight + (labelHeight - timerFont.getHeightOf(0)>>1) + labelPadding+1, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * In a screen pass it only repaints the score cards and bar when a full redraw or
     * revealBarDirty asks for it. In the buffer pass started by drawOffscreen it paints both
     * portraits, each clipped to its half of a band portraitBoxHeight tall, then the scores, the centre
     * frame and the whole bar, and sets wordQuestionBoxDirty.
     */
    private static void drawDuelScene() throws Exception 
    {
        if (graphics != cachedImageGraphics)
        {
            if(needsRedraw || revealBarDirty)
            {
                drawFooter();
                drawRevealBar();
            }
            return;
        }

            int fullWidth = width;
            int fullHeight = height;
            int clipWidth = fullWidth;
            // Top of the portrait band: with portraitCenterY 80 and portraitBoxHeight 100 it is 30.
            int bandTop = portraitCenterY - (portraitBoxHeight>>1);

            if(fullHeight != height)setClipRect(0,0,clipWidth,fullHeight);
            else setClipRect(0,bandTop,width>>1,portraitBoxHeight);

            sprites[16 + order[0]].paint(graphics, 1, width - itemWidth >> 2, height, 0);


            if (fullHeight == height)setClipRect(width>>1,bandTop,width,portraitBoxHeight);
            sprites[16 + order[1]].paint(graphics, 1, width - (width - itemWidth >> 2), height, 0); 
            setClipRect(0, 0, width, height);

            drawFooter();
            sprites[22].paint(graphics, 0, width/2, height/2, 0);

            // Makes drawRevealBar paint the bar background and the whole bar rather than only
            // the new strip.
            revealBarDirty = true;
            drawRevealBar();
            wordQuestionBoxDirty = true;

    }


    /**
     * Only one rectangle is kept, so a saveClip made inside an already saved region replaces the
     * outer one.
     */
    private static void saveClip() 
    {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    /**
     * The bar height grows linearly with revealClockMs: 88 * revealClockMs / 30000, so 15000 ms gives 44 px
     * and 30 s gives the full 88.
     */
    private static void drawRevealBar() {
        saveClip();
       
        // The bar background frame is painted only into the buffer.
        if (revealBarDirty && graphics == cachedImageGraphics) 
        {
            sprites[22].paint(graphics, fillBarFrame, fillBarCenter[0], fillBarCenter[1], 0);
        }
        
        previousRevealBarHeight = revealBarHeight;
        revealBarHeight = (int)(barLevelOffsets[3] * revealClockMs / 30000L);
        
        // only the newly grown part unless everything is redrawn
        if (!revealBarDirty && !needsRedraw)
        {
            // Only the strip grown since the last call is painted, between previousRevealBarHeight and
            // revealBarHeight.
            setClipRect(fillBarCenter[0] - fillBarWidth /2 , fillBarCenter[1] - fillBarHeight/ 2 + 4 + previousRevealBarHeight, fillBarWidth, revealBarHeight - previousRevealBarHeight);
        }
        else
        {
            setClipRect(fillBarCenter[0] - fillBarWidth /2 , fillBarCenter[1] - fillBarHeight/ 2 + 4, fillBarWidth, revealBarHeight);
        }
        // The whole bar frame is painted, and the clip decides how much of it shows.
        sprites[22].paint(graphics, 11, fillBarCenter[0], fillBarCenter[1], 0);
        
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        // Cleared so the next call paints only the new strip.
        revealBarDirty = false;
    }


    /**
     * Builds the full-screen buffer the first time only: a background, then either four name slots
     * (mode 1) or drawDuelScene (mode 4). Every call copies the whole buffer, so
     * callers limit it with a clip.
     */
    private static void drawOffscreen() 
    {
        if (cachedImage == null)
        {
            cachedImage       = Image.createImage(width, height);
            cachedImageGraphics     = cachedImage.getGraphics();

            sprites[20].paint(cachedImageGraphics, 0, width/2, height/2, 0);
            columnBottomMargin = 30;
            columnX = 15;

            if (mode == 1)
            {
                for (int j=0; j<4; ++j)
                {
                    sprites[2].paint(cachedImageGraphics, 0, columnX + j*33, height-columnBottomMargin-8, 0); 
                    if(qualifiedMarks[j] == -1)sprites[16 + order[j]].paint(cachedImageGraphics, 4, columnX + j*33, height-columnBottomMargin-11, Graphics.HCENTER | Graphics.VCENTER);
                    // With quickPlay set every slot shows its option name; otherwise the slot
                    // matching localPlayerId shows playerName.
                    String slotLabel = quickPlay?seatNames[order[j]]:(order[j] == localPlayerId ? playerName : seatNames[order[j]]);
                    sprites[2].paint(cachedImageGraphics, 3, columnX + j*33, height-25+5, Graphics.HCENTER | Graphics.TOP);
               
                    font.setCurrentFont(0);
                    font.measureText(slotLabel);
                    font.drawText(cachedImageGraphics, slotLabel, columnX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    if(j != 0)
                    { 
                        font.setCurrentFont(1);
                        font.drawText(cachedImageGraphics, slotLabel, columnX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    } 
                }
            }
            else if (mode == 4)
            {
                // Drawing methods paint through the static graphics field, so it is pointed at the
                // buffer for this call. The exception is caught so that graphics is always
                // restored.
                Graphics savedGraphics = graphics;
                graphics = cachedImageGraphics;
                try{drawDuelScene();}catch(Exception e){}
                graphics = savedGraphics;
            }
        }
        graphics.drawImage(cachedImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Repaints only the bottom bar unless a full redraw is asked for. It draws a title chosen by
     * mode and slotCount evenly spaced slots: with width 176 and 4 slots their centres are
     * 22, 66, 110 and 154. The prompt shows when frameCount%10 is 6 to 9.
     */
    private static void drawRoundLineup(int slotCount) throws Exception
    {
        if (!needsRedraw && !GameCanvas.justResumed)
            graphics.setClip(0, height - promptBarHeight, width, promptBarHeight);
        else
            graphics.setClip(0, 0, width, height);
        sprites[4].paint(graphics, 6, width >> 1, height >> 1, 0);
         
        SpriteSheet titleSheet = sprites[13];
        if (mode == 2)
            titleSheet = sprites[14];
        else if (mode == 4)
            titleSheet = sprites[15];

        titleSheet.paint(graphics, 0, width/2, 50, 0);

            for (int i = 0; i < slotCount; ++i)
            {
                    sprites[2].paint(graphics, 0, width/slotCount/2 + i*width/slotCount, (height<<1)/3+2, 0);

                    sprites[16 + order[i]].paint(graphics, 4, width/slotCount/2 + i*width/slotCount, (height<<1)/3, Graphics.HCENTER | Graphics.VCENTER);

                    sprites[2].paint(graphics, 3, width/slotCount/2 + i*width/slotCount, (height<<1)/3+22, Graphics.HCENTER | Graphics.TOP);
                    String slotLabel = quickPlay?seatNames[order[i]]:(order[i] == localPlayerId ? playerName : seatNames[order[i]]);
                    font.setCurrentFont(0);
                    font.drawText(graphics, slotLabel, width/slotCount/2 + i*width/slotCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);
                    // Slots other than the player's name get a second pass in font 1.
                    if(order[i] != localPlayerId)
                    {
                        font.setCurrentFont(1);
                        font.drawText(graphics, slotLabel, width/slotCount/2 + i*width/slotCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);    
                    }
                    
            }
   
            // blinking prompt
            if(GameCanvas.frameCount%10 > 5)
            drawFontText(0,font,GameCanvas.getString(22),width >>1,height - promptBarHeight + 2, Graphics.HCENTER | Graphics.TOP);
        // No left label and an arrow on the right.
        setSoftKeys(-1,-2);
        
    }

    /**
     * Draws the soft key labels from string ids, or, for id -2, a white arrow with a blue inner
     * arrow pointing down in that corner.
     */
    private static void drawSoftKeys() throws Exception 
    {
        if(gameplayEnded)
        {
            graphics.setColor(0);
            // Blanks the bottom strip first so old labels do not show through.
            fillRect(0, height - font.getHeight(), width, height);
        }

        if (leftSoftKey > -1)
        {
            drawFontText(0, font, GameCanvas.getString(leftSoftKey), 0, height, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightSoftKey > -1)
        {
            drawFontText(0, font, GameCanvas.getString(rightSoftKey), width, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        // -2 draws an arrow instead of a label
        if (leftSoftKey == -2)
        {
            graphics.setColor(0xFFFFFF);
            drawTriangle(0, height-10+1,   10, height-10+1, 5, height-1);
            graphics.setColor(0x0000FF);
            drawTriangle(2, height-10+3,   8, height-10+3,  5, height-3);
        }
        
        if (rightSoftKey == -2)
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
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Draws a two-digit countdown box. mode 1 shows 15 - quizSecondsShown at (15,65). mode 4
     * shows 60 minus the whole seconds of hurryMs at the top centre, clamped at 0. Other
     * modes draw "00" at the origin.
     */
    private static void drawCountdownBox() throws Exception 
    {
        int x=0;
        int y=0;
        long secondsLeft=0;
        if(mode ==1)
        {
            x=15;
            y=65;
            secondsLeft = 15 - quizSecondsShown;
            
        }
        else if(mode ==4)
        {
            x = width >> 1;
            y = 15;    
            secondsLeft = 60 - hurryMs /1000;
            if(secondsLeft <0)secondsLeft=0;
        }

        // Pads to two digits: 7 becomes "07".
        String countStr = secondsLeft<=9? "0" + secondsLeft : "" + secondsLeft;
        
        sprites[8].paint(graphics, 0, x, y+10, 0);

        timerFont.measureText(countStr);
        // Centres the digits vertically in box frame 0.
        timerFont.drawTextAt(countStr, x, y+10+ (sprites[8].getFrameHeight(0) - timerFont.getHeightOf(0) >> 1), Graphics.HCENTER | Graphics.TOP, false);
    }
    
    /**
     * Adds the time since the last frame to the running counters: with lastTime 1000 and gameClockMs
     * 1050, each adds 50 ms. revealClockMs advances only in state 6 while revealRunning is set and revealPaused
     * is not; otherwise revealClockMark is stamped. State 30 advances the phase counters.
     */
    private static void updateTimers() {
        nowTime    = gameClockMs;
        phaseElapsedMs += nowTime - lastTime;
        if(!revealPaused && revealRunning && state == 6)
        {
            revealClockMs += nowTime - lastTime;
            accumulateTime();
        }
        else
        {
            revealClockMark = nowTime;
        }
        if(state == 30)
        {
            hurryMs += nowTime - lastTime;
            keyIdleMs += nowTime - lastTime;
        }
        // Stored last so every counter above used the same delta.
        lastTime = nowTime;
    }

    /**
     * Starts timing from gameClockMs; revealClockMs and hurryMs are not cleared here.
     */
    private static void resetTimers() {
        lastTime = gameClockMs;
        phaseElapsedMs = 0;
        keyIdleMs = 0;
    }

/*
 * Runs the game's per-frame logic in updateState, which branches first on mode (1, 2 or 4) and
 * then on a numeric state value. Each mode reads timers advanced by updateClocks or updateTimers,
 * drives the other players' turns through chooseMove or opponentAnswer on timer ticks, and then
 * handles at most one key from GameCanvas.firstPressedKey. Nearly all data lives in shared static
 * fields: order maps turn positions to player ids, scores holds per-position results, and
 * questionNumber, cursorIndex and correctIndex describe the current question. Transitions mostly
 * go through setState, buildMessage and startHostAnimation. Every mode hands off to setState(28, -1, -1)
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
				revealedChoiceCount = 0;
				if (activeColumn == 0) {
					cursorIndex = findFreeSlot(0, true);
					introAnim.setOffset(GameCanvas.width >> 1, 25);
					introAnim.play(1, 1);
				}
				clockPaused = true;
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
				// active player's id is appended to qualifiedIds and the remaining slots are filled
				// with random ids from order, each rerolled while isAlreadyQualified reports it as used
				// for that slot.
				if (activeColumn == -1 || scores[activeColumn] < 9) {
					nextQuestion();
				} else {
					qualifiedIds[qualifiedCount++] = order[activeColumn];
					for (int j = qualifiedCount; j < qualifiedIds.length; j++) {
						int index;
						for (index = randomInt(playerCount); isAlreadyQualified(j, index); index = randomInt(playerCount)) {
							;
						}
						qualifiedIds[j] = order[index];
					}
					setLabelText(116, false, 0);
					state = 16;
					needsRedraw = true;
				}
			}

			// Ends an answer window, either because the local column timed out in state 10 after
			// quizClockSec passed 15 or because state 11 waited past 1. With every player answered
			// (isQuestionOver) the round goes to state 31; otherwise it returns to state 6 with
			// activeColumn -1, so nobody holds the turn.
			if (quizClockSec > 15 && activeColumn == 0 && state == 10 || (state == 11 && quizClockSec > 1)) {
				cursorIndex = 0;
				if (state == 10) {
					playTrack(2);
					// flags[0] is 0 while the local player may still claim the turn, 1 once it
					// has, and 2 after its answer window timed out.
					flags[0] = 2;
				}
				new StringBuffer().append("isAllPlyerGivenAns------------>").append(isQuestionOver());
				if (isQuestionOver()) {
					setLabelText(135, false, 0);
					state = 31;
				} else {
					if (activeColumn == 0) {
						restartTopAnimation();
					}
					state = 6;
					clockPaused = false;
					activeColumn = -1;
				}
				needsRedraw = true;
			}

			// While waiting in state 6, chooseMove runs once for each timer second divisible by 3.
			// lastMoveSecond keeps the last second used, so later frames in the same second do nothing;
			// ticks 3, 3, 4, 6 call it at 3 and 6 only.
			if (state == 6) {
				if (nextAutoAdvanceTime % 3 == 0 && nextAutoAdvanceTime != lastMoveSecond) {
					new StringBuffer().append("timertriger ::").append(nextAutoAdvanceTime);
					new StringBuffer().append("ai_prev_timer timer ::").append(lastMoveSecond);

					chooseMove(nextAutoAdvanceTime);
					lastMoveSecond = nextAutoAdvanceTime;
				}
			}

			// An opponent column (above 0) in state 10 is judged once quizClockSec passes 1, using
			// the answerCorrect value already set for it.
			if (activeColumn > 0 && quizClockSec > 1 && state == 10) {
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

			// A pressed key, or an countdownStart of -1, enters input handling; the -1 case lets a
			// pending confirm finish without a key.
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || countdownStart == -1) {
				// With cheatMode and questionCheckMode, keys 3 and 4 in state 6 move questionNumber
				// forward or back through loadQuestion and reload state 6.
				if (cheatMode && questionCheckMode) {
					if (state == 6) {
						if (keyAction == 3) {
							loadQuestion(questionNumber + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							loadQuestion(questionNumber - 1);
							setState(17, 6, -1);
						}
					}
				}
				new StringBuffer().append("_KEYcode").append(keyAction).append(" GLKey.k_fire::").append(5)
						.append(" GLKey.k_menuOK:").append(18);

				// Key 5 always confirms; key 18 confirms except in states 12, 16 and 31.
				if (keyAction == 5 || (keyAction == 18 && state != 12 && state != 16 && state != 31)
						|| countdownStart == -1) {
					if (state == 18) {
						applyLevelOutcome(2);
					} else if (state == 0) {
						if (keyAction == 18) {
							return;
						}
						setState(17, 1, -1);
						statusText = GameCanvas.getString(84);
						buildMessage();
						startHostAnimation(0);
						if (introAnim == null) {
							introAnim = new AnimationPlayer();
						}
						introAnim.setSheet(sprites[21]);
						introAnim.setOffset(GameCanvas.width / 2, GameCanvas.height);
						introAnim.play(0, 1);
					} else if (state == 16) {
						// isAlreadyQualified(qualifiedCount, 0) leads to state 24. A full qualifiedIds leads
						// to state 18 with string 96 + randomInt(2). Otherwise the active column
						// is locked in qualifiedMarks and play continues.
						if (isAlreadyQualified(qualifiedCount, 0)) {
							needsRedraw = true;
							categoryRoundPending = true;
							setState(17, 24, 6);
							setSoftKeys(1, -2);
						} else if (qualifiedCount == qualifiedIds.length) {
							setState(17, 18, -1);
							statusText = GameCanvas.getString(96 + randomInt(2));
							buildMessage();
							startHostAnimation(1);
							setSoftKeys(1, -1);
						} else {
							qualifiedMarks[activeColumn] = 1;
							cachedImage = null;
							nextQuestion();
						}
					} else if (state == 24) {
						// Adopts qualifiedIds as the new order and swaps the local player to
						// position 0 if it sits at position 1 or 2, then switches to mode 2.
						order = qualifiedIds;
						for (int j = 0; j < 3; j++) {
							if (order[j] == localPlayerId && j != 0) {
								int temp = order[0];
								order[0] = order[j];
								order[j] = temp;
								break;
							}
						}
						mode = 2;
						new StringBuffer().append("playerIDs::").append(order.length);
						showRoundLineup();
					} else if (state == 31) {
						nextQuestion();
					} else if (state == 12) { /* timed out */
						setLabelText(135, false, 0);
						state = 31;
						setSoftKeys(1, -2);
						needsRedraw = true;
					} else if (state == 2) {
						showRoundLineup();
						needsRedraw = true;
						return;
					} else if (state < 6) {
						// Key 18 is ignored in states 3 and 5, so only key 5 leaves them.
						// advanceDialogPage returns false while the message has more to show, and
						// then the frame only redraws.
						if ((state == 3 || state == 5) && keyAction == 18) {
							return;
						}
						if (!advanceDialogPage()) {
							needsRedraw = true;
							return;
						} else {
							if (state == 4) {
								setState(17, 5, 5);
							} else if (state == 5) {
								// State 5 uses the countdownStart latch: the first confirm stores
								// gameClockMs and returns, and only the -1 pass moves to state 6 and
								// clears the latch to 0.
								if (countdownStart == 0) {
									countdownStart = gameClockMs;
									return;
								} else if (countdownStart == -1) {
									setState(17, state + 1, -1);
									countdownStart = 0;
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
							startHostAnimation(2);
						} else if (state == 6) {
							if (keyAction != 18) {
								setLabelText(87 + randomInt(2), false, 0);
								textRedrawPending = true;
								resetClocks(1);
								clockPaused = true;
								resetTextReveal();
								restartTopAnimation();
							}
						}
					} else if (state == 6) {
						if (keyAction == 18) {
							return;
						}
						// The first confirm in state 6 claims the answer for the local column via
						// beginAnswer(0) and sets flags[0] to 1; later presses only set
						// confirmRepeated.
						if (flags[0] == 0) {
							playTrack(1);
							beginAnswer(0);
							flags[0] = 1;
							resetClocks(2);
						} else {
							confirmRepeated = true;
						}
					}
				}

				// Keys 2 and 1 move the local cursor to the next free slot forward or backward and
				// keep it in place when findFreeSlot returns -1. Key 5 moves to state 32 with
				// blinkCount reset.
				if (activeColumn == 0 && state == 10) {
					if (keyAction == 2) {
						cursorMoved = true;
						cursorMoveKind = 2;
						int next;
						if ((next = findFreeSlot(cursorIndex + 1, true)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 1) {
						cursorMoved = true;
						cursorMoveKind = 1;
						int next;
						if ((next = findFreeSlot(cursorIndex - 1, false)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 5) {
						cursorMoved = true;
						cursorMoveKind = 0;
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
			if (state == 6 && countdownStart != 0) {
				if (countdownStart == -1) {
					countdownStart = 0;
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

			// turnLabelPending shows label 105 once on the local player's turn or 104 on another
			// player's turn.
			if (state == 22 && turnLabelPending) {
				if (order[currentColumn] == localPlayerId) {
					setLabelText(105, false, 0);
				} else {
					setLabelText(104, false, 0);
				}
				turnLabelPending = false;
			} else if (state == 22 && order[currentColumn] != localPlayerId) {

				// On an opponent's turn, each timer tick steps the cursor to the next unflagged
				// choice, wrapping from 3 to 0, until it reaches the preselected target
				// chosenCategories[currentColumn]. The first tick there flags the choice and the next one
				// commits it.
				updateClocks(false);

				if (nextAutoAdvanceTime >= 1) {

					if (cursorIndex == chosenCategories[currentColumn]) {
						if (categoryTaken[cursorIndex]) {
							int localPosition = 0;
							for (int k = 0; k < 3; k++) {
								if (order[k] == localPlayerId) {
									localPosition = k;
									break;
								}
							}
							// The opponent's score comes from opponentAnswer and is rerolled until it
							// differs both from lastOpponentScore and from the score at position localPosition, where
							// localPosition is the local player's position among the first three entries of
							// order.
							scores[currentColumn] = opponentAnswer(opponentLevels[order[currentColumn]], mode, 0L);
							for (; scores[currentColumn] == lastOpponentScore
									|| scores[currentColumn] == scores[localPosition];) {
								scores[currentColumn] = opponentAnswer(opponentLevels[order[currentColumn]], mode, 0L);
							}
							lastOpponentScore = scores[currentColumn];
							// After currentColumn advances, the next column gets a random
							// unflagged target from 0 to 3.
							if (++currentColumn < playerCount) {
								int index;
								for (index = randomInt(4); categoryTaken[index]; index = randomInt(4)) {
									;
								}
								chosenCategories[currentColumn] = index;
							}
							state = 21;
							clockPaused = false;
							resetClocks(1);
							needsRedraw = true;
						} else {
							categoryTaken[cursorIndex] = true;
							choiceChanged = true;
						}
					} else {
						previousCursorRow = cursorIndex;
						cursorMoveKind = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (categoryTaken[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					}
					resetClocks(1);
				}

			}

			// After the local player commits a choice, choiceCommitted waits two ticks before
			// dialog state 1 opens with string 106.
			if (state == 22 && blinkCount >= 2 && choiceCommitted) {
				setState(17, 1, -1);
				statusText = GameCanvas.getString(106);
				buildMessage();
				startHostAnimation(2);

				choiceCommitted = false;
				blinkCount = 0;
			}
			// State 23 blinks: each time phaseElapsedMs reaches 150, blinkOn flips and blinkCount
			// rises. After six flips, about 900 ms, timers are no longer updated and blinkOn stays
			// true.
			if (state == 23) {
				if (blinkCount < 6) {
					animating = true;
					updateTimers();
				} else {
					blinkOn = true;
				}
				if (phaseElapsedMs >= 150) {
					blinkOn = !blinkOn;
					resetTimers();
					blinkCount++;
				}
			}
			// The run continues while time remains, the column's score is not 4, and
			// questionNumber is not 11 in states 11 or 13. Otherwise it ends in state 23 with the
			// score replaced by bestScore, label 109 for a score of 4 or 110 otherwise, and
			// runTimeUp set when the limit was reached.
			if (state >= 6 && state <= 13) {
				setSoftKeys(1, -2);

				if (elapsedSec < timeLimit && scores[currentColumn] != 4
						&& ((state != 13 && state != 11) || questionNumber != 11)) {
					if (cheatMode && questionCheckMode) {
						timeLimit = 2000;
					} else {
						timeLimit = 60;
					}
					runClockNowMs = gameClockMs;
					if (!runClockPaused) {
						// The clock adds the gap between this frame's gameClockMs and the previous
						// one unless runClockPaused pauses it, and a negative total reads as 0.
						// Example: elapsedMs 2300 plus a 900 ms gap gives 3200 and elapsedSec 3.
						elapsedSec = (elapsedMs += (runClockNowMs - lastNowMs)) / 1000 < 0 ? 0 : elapsedMs / 1000;
						accumulateTime();
					}
					lastNowMs = runClockNowMs;
				} else {
					if (elapsedSec >= timeLimit) {
						runTimeUp = true;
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

			// The feedback states 13 and 11 pause the clock through runClockPaused and call nextQuestion
			// once the timer ticks. State 6 with no latch, and state 10, clear the pause again.
			if (state == 13 || state == 11) {
				runClockPaused = true;

				updateClocks(false);

				if (nextAutoAdvanceTime >= 1) {
					nextQuestion();
				}
			}

			if ((state == 6 && countdownStart == 0) || state == 10) {
				runClockPaused = false;
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {

				if (cheatMode && questionCheckMode) {
					if (state == 6) {
						if (keyAction == 3) {
							loadQuestion(questionNumber + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							loadQuestion(questionNumber - 1);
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
						startHostAnimation(2);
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
							clockPaused = false;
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
							// Starts the timed run: the latch takes gameClockMs and the clock is
							// zeroed. lastNowMs is set to the same gameClockMs, so the first
							// measured gap starts now.
							setState(17, 6, -1);
							countdownStart = gameClockMs;
							messageBoxAnim.reset();
							resetTextReveal();
							elapsedSec = 0;
							elapsedMs = 0;
							lastNowMs = gameClockMs;
						}
					}
				} else if (state == 21 && (keyAction == 5 || keyAction == 18)) {
					prepareTurn();
					needsRedraw = true;
					resetClocks(1);
				} else if (state == 22 && order[currentColumn] == localPlayerId && !choiceCommitted) {
					if (keyAction == 2) {
						previousCursorRow = cursorIndex;
						cursorMoveKind = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (categoryTaken[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					} else if (keyAction == 1) {
						previousCursorRow = cursorIndex;
						cursorMoveKind = 1;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						while (categoryTaken[cursorIndex]) {
							cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						}
						choiceChanged = true;
					} else if (keyAction == 5 || keyAction == 18) {
						// Committing a choice flags it, records it in categoryUsed and loads that
						// choice's labels and answer order, so correctIndex becomes
						// categoryCorrectIndices[cursorIndex][questionNumber].
						chosenCategories[currentColumn] = cursorIndex;
						categoryTaken[cursorIndex] = true;
						categoryUsed[categoryIds[cursorIndex]] = 1;
						questionStrings = categoryQuestions[cursorIndex];
						correctIndex = (correctAnswerIndices = categoryCorrectIndices[cursorIndex])[questionNumber];
						choiceCommitted = true;
						choiceChanged = true;
						blinkCount = 0;
						cursorMoveKind = 0;
					}
					// With cheatMode, key 16 while cheatInput ends in digit 7 ends selection at
					// once: currentColumn jumps to playerCount, scores become 0, 0, 1, and the
					// local player is swapped to position 0.
					if (cheatMode && keyAction == 16 && cheatInput % 10 == 7) {
						setState(17, 21, -1);
						currentColumn = playerCount;
						scores[0] = 0;
						scores[1] = 0;
						scores[2] = 1;
						int i = 0;
						while (i < playerCount) {
							if (order[i] == localPlayerId && i > 0) {
								int temp = order[0];
								order[0] = localPlayerId;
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
						revealedChoiceCount = 0;
						cursorIndex = 0;
						previousCursorRow = 3;
						runClockPaused = true;
						textRedrawPending = true;
						quizAreaDirty = true;
					}
				} else if (state == 10) {
					if (keyAction == 2) {
						previousCursorRow = cursorIndex;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						textRedrawPending = true;
						choiceRowsDirty = true;
					} else if (keyAction == 1) {
						previousCursorRow = cursorIndex;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						textRedrawPending = true;
						choiceRowsDirty = true;
					} else if (elapsedSec < timeLimit - 1 && (keyAction == 5 || keyAction == 18)) {
						// A correct answer adds one to the column's score, except with
						// cheatMode and questionCheckMode, and raises bestScore when exceeded. A wrong
						// answer resets the score to 0. Input then stops until state 13 or 11
						// moves on.
						if (answerCorrect = cursorIndex == correctIndex) {
							playTrack(4);
							if (!cheatMode || !questionCheckMode) {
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
						textRedrawPending = true;
						choiceRowsDirty = true;
						clockPaused = false;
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
						clockPaused = false;
						resetClocks(1);
						blinkCount = 0;
						if (++currentColumn < playerCount) {
							int index;
							for (index = randomInt(4); categoryTaken[index]; index = randomInt(4)) {
								;
							}
							chosenCategories[currentColumn] = index;
						}
						setState(17, 21, 8);
					}
				} else if (state == 16) {
					if (keyAction == 5 || keyAction == 18) {
						wordRoundPending = true;
						setState(17, 24, 9);
					}
				} else if (state == 24) {
					if (keyAction == 5 || keyAction == 18) {
						// Adopts qualifiedIds as order again, this time without reordering, and
						// switches to mode 4.
						order = qualifiedIds;
						wordRoundLoaded = false;
						mode = 4;
						new StringBuffer().append("playerIDs::").append(order.length);
						showRoundLineup();
					}
				} else if (state == 18) {
					if (keyAction == 5 || keyAction == 18) {
						applyLevelOutcome(2);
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
				// updateOptionReveal runs first each frame. When answerClaimed is set together with
				// playerTurn, word entry in state 30 opens. Otherwise the pending answer is
				// judged, and a right one credits answerPoints to position 1.
				updateOptionReveal();
				if (!revealTimeUp) {
					if (answerClaimed) {
						if (playerTurn) {
							setState(17, 30, -1);
							hurryMs = 0;
							tilesChanged = true;
						} else {
							if (answerCorrect) {
								state = 13;
								scores[1] += answerPoints;
								playTrack(4);
							} else {
								state = 11;
								playTrack(5);
							}
							resetTimers();
							needsRedraw = true;
						}
					} else if (revealRunning && !playerTurn && !answerClaimed) {
						// revealClockMs in whole seconds, clamped at 0, triggers chooseMove once
						// on every third second, with lastMoveSecond guarding repeats as in mode 1.
						long secs = revealClockMs / 1000 < 0 ? 0 : revealClockMs / 1000;
						if (secs % 3 == 0 && secs != lastMoveSecond) {
							chooseMove(secs);

							new StringBuffer().append("taking ai, right:").append(answerCorrect);
							if (cheatMode && questionCheckMode) {
								answerClaimed = false;
							}
							if (answerClaimed) {
								resetTimers();
								scoreCardChanged = true;

								// After a wrong opponent answer, the first two hints come from
								// hintPairs for this question. On the third, answerCorrect is
								// forced true and answerWithSpaces is shown with no cursor.
								if (!answerCorrect) {
									if (hintCount < 2) {
										setLabelText(130 + randomInt(2), true, 2);
										answerAreaText = hintPairs[questionNumber][hintCount];
										hintCount++;
									} else {
										answerCorrect = true;
									}
								}

								if (answerCorrect) {
									setLabelText(127 + randomInt(3), true, 1); /* show right answer */
									answerAreaText = answerWithSpaces;
									cursorPos = -1;
								}
							}

							lastMoveSecond = secs;
						}
					}
				}

			} else if (state == 13) {
				/* right */
				updateTimers();
				if (phaseElapsedMs / 1000 >= 1) {
					resetTimers();
					answerClaimed = false;

					// After one second of feedback, position 0 at 12 or more goes to state 19,
					// playing track 3 only the first time via jinglePending. Position 1 at 12 goes to
					// state 18. Otherwise the next question starts in state 27 with hintCount
					// reset.
					if (scores[0] >= 12) {
						if (jinglePending) {
							playTrack(3);
							jinglePending = false;
						}
						setState(17, 19, -1);
						statusText = GameCanvas.getString(134);

					} else if (scores[1] >= 12) {
						setState(17, 18, -1);
						statusText = GameCanvas.getString(96);

					} else {
						questionNumber++;
						questionsAsked++;
						hintCount = 0;
						state = 27;
						statusText = GameCanvas.getString(124);
					}
					buildMessage();
					prepareDuelQuestion();
					startHostAnimation(2);
				}
			} else if (state == 11) {
				/* wrong */
				updateTimers();
				// A wrong answer returns to state 6 after one second, with revealPaused set.
				if (phaseElapsedMs / 1000 >= 1) {
					answerClaimed = false;
					state = 6;
					revealPaused = true;
					resetTimers();
					needsRedraw = true;
				}
			}

			if (state == 30) {
				updateTimers();
				// In word entry, 1.5 s without a key moves the cursor on if a letter was entered
				// there; each key resets the timers. After 60 s of hurryMs the entry fails into
				// state 11 with label 100.
				if (keyIdleMs >= 1500) { /* change char after 1.5 sec */
					if (cursorPos < answerAreaText.length() - 1 && editCount > 0) {

						moveCursorToNextInput();
						editCount = 0;
						wordTapIndex = 0;
						tilesChanged = true;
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
				// third argument and showing label 126 when wordRoundLoaded is set.
				if (questionNumber == 0) {
					statusText = GameCanvas.getString(125);
					buildMessage();
					state = 28;
					needsRedraw = true;
				} else {
					int transitionCount = 10;
					if (wordRoundLoaded) {
						transitionCount = -1;
						setLabelText(126, true, 0);
					}
					setState(17, 5, transitionCount);

				}
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || countdownStart == -1) {

				if (cheatMode && questionCheckMode) {
					if (state == 6) {
						if (keyAction == 3 && questionNumber < answerWords.length - 1) {
							questionNumber++;
							prepareDuelQuestion();
							resetTextReveal();
							setState(17, 6, -1);
						} else if (keyAction == 4 && questionNumber > 0) {
							questionNumber--;
							prepareDuelQuestion();
							resetTextReveal();
							setState(17, 6, -1);
						}
					}
				}
				if (state == 3 && keyAction == 5) {
					setState(17, 4, -1);
					startHostAnimation(2);
					statusText = GameCanvas.getString(119);
					buildMessage();
					counter = 1;
				} else if (state == 4 && (keyAction == 5 || keyAction == 18)) {
					// Walks the strings from 119 until counter reaches 4, then queues the
					// question. playerChoiceParity is 0 if order[0] is the local player; otherwise it becomes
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
						if (order[0] == localPlayerId) {

							playerChoiceParity = 0;
						} else {
							/* Change player order */
							playerChoiceParity = 1;
							int temp = order[0];
							order[0] = order[1];
							order[1] = temp;
						}
					}
				} else if (state == 28 && (keyAction == 5 || keyAction == 18)) {
					setLabelText(126, true, 0);
					setState(17, 5, -1);
				} else if (state == 5 && keyAction == 5) {
					// On questions whose parity matches playerChoiceParity, state 29 opens a two-option
					// choice with label 123. On the others, the back button animation plays first,
					// and the frame returns early if the button or sprite sheet 10 is missing.
					if (questionNumber % 2 == playerChoiceParity) {
						setState(17, 29, -1);
						setLabelText(123, false, 0);
						cursorIndex = 0;
						pendingSubmenu = true;
					} else {
						playerStarts = false;
						playerTurn = false;
						if (introAnim == null || sprites[10] == null)
							return;
						introAnim.setSheet(sprites[10]);
						introAnim.setOffset(GameCanvas.width >> 1, 0);
						introAnim.play(3, 1);
						state = 29;
						resetTextReveal();
						resetTimers();
						frameReady = false;
						needsRedraw = true;
					}
					promptStep = 0;
				} else if (state == 29) {
					// Key 5 steps promptStep from 0 to 1 with label 124. On matching-parity
					// questions it then steps from 1 to 2 with label 132, setting playerTurn
					// when cursor 0 is chosen. At promptStep 2, keys 3 and 4 toggle the cursor
					// between 0 and 1.
					if ((promptStep == 0 || (promptStep == 1 && questionNumber % 2 == playerChoiceParity)) && keyAction == 5) {
						if (promptStep == 1) {
							if (cursorIndex == 0) {
								playerStarts = true;
							} else {
								playerStarts = false;
							}
							playerTurn = playerStarts;
							setLabelText(132, false, 0);
						} else {
							setLabelText(124, false, 0);
						}
						promptStep++;
						needsRedraw = true;
					} else if ((keyAction == 3 || keyAction == 4) && promptStep == 2) {
						cursorIndex = cursorIndex == 0 ? 1 : 0;
						needsRedraw = true;
						if (cursorIndex == 0) {
							playerStarts = true;
						} else {
							playerStarts = false;
						}
						playerTurn = playerStarts;
					} else if ((keyAction == 5 || countdownStart == -1)
							&& (promptStep == 2 || (questionNumber % 2 != playerChoiceParity && promptStep == 1))) {
						// The final confirm uses the latch: the first pass stamps gameClockMs and
						// returns, and the -1 pass records the choice, plays the sheet 10
						// animation and enters state 6.
						if (countdownStart == 0) {
							countdownStart = gameClockMs;
							return;
						} else if (countdownStart == -1) {
							if (cursorIndex == 0) {
								playerStarts = true;
							} else {
								playerStarts = false;
							}
							playerTurn = playerStarts;
							introAnim.setSheet(sprites[10]);
							introAnim.setOffset(GameCanvas.width / 2, 0);
							introAnim.play(3, 1);
							state = 6;
							resetTextReveal();
							resetTimers();
							frameReady = false;
							needsRedraw = true;
							countdownStart = 0;
						}
					}
				} else if (state == 6 && keyAction == 5 && revealRunning && playerTurn && !revealPaused) {
					answerClaimed = true;
					playTrack(1);
					answerAreaText = "";
					for (int charPos = 0; charPos < correctWord.length(); charPos++) {
						if (isUntypableChar(correctWord.charAt(charPos))) {
							answerAreaText = new StringBuffer().append(answerAreaText).append(correctWord.charAt(charPos)).toString();
						} else
							answerAreaText = new StringBuffer().append(answerAreaText).append(" ").toString();
					}
					if (cheatMode) {
						answerAreaText = correctWord;
					}
					cursorPos = -1;
					moveCursorToNextInput();
					wordTapIndex = 0;
					editCount = 0;
					lastWordTapKey = -1;
					wordTapKey = -1;
					mapDigitKeys();
					resetTimers();
					scoreCardChanged = true;
				} else if (state == 30) {
					resetTimers();
					// Keys 6 to 15 are multi-tap keys. Repeating a key cycles wordTapIndex through
					// keypadLetters[key - 6], wrapping to 0 after the last letter, while a
					// different key after an edit first advances the cursor.
					if (keyAction >= 6 && keyAction <= 15) {
						wordTapKey = keyAction;
						if (lastWordTapKey != wordTapKey && editCount != 0) {
							editCount = 0;
							wordTapIndex = 0;
							if (lastWordTapKey != -1 && cursorPos < answerAreaText.length() - 1) {
								moveCursorToNextInput();
							}
						}

						// The letter from currentInputChar replaces the character at cursorPos, with
						// separate cases for the first, middle and last positions; "C T" with
						// cursorPos 1 and letter A becomes "CAT".
						if (cursorPos == 0 && answerAreaText.length() == 1) {
							answerAreaText = new StringBuffer().append("").append(currentInputChar()).toString();
						}
						if (cursorPos == 0 && answerAreaText.length() > 1) {
							answerAreaText = new StringBuffer().append(currentInputChar())
									.append(answerAreaText.substring(1, answerAreaText.length())).toString();
						} else if (cursorPos > 0 && cursorPos < answerAreaText.length() - 1) {
							answerAreaText = new StringBuffer().append(answerAreaText.substring(0, cursorPos)).append(currentInputChar())
									.append(answerAreaText.substring(cursorPos + 1, answerAreaText.length())).toString();
						} else if (cursorPos > 0 && cursorPos == answerAreaText.length() - 1) {
							answerAreaText = new StringBuffer().append(answerAreaText.substring(0, cursorPos)).append(currentInputChar())
									.toString();
						}

						editCount++;
						if (wordTapIndex < keypadLetters[keyAction - 6].length - 1) {
							wordTapIndex++;
						} else {
							wordTapIndex = 0;
						}
						new StringBuffer().append("answerString  ").append(answerAreaText);
						lastWordTapKey = wordTapKey;
						tilesChanged = true;
					} else if (keyAction == 3) {
						// Keys 3 and 4 move the cursor back and forward within answerAreaText and
						// restart the multi-tap cycle.
						if (cursorPos > 0) {
							moveCursorToPreviousInput();
							editCount = 0;
							wordTapIndex = 0;
						}
						tilesChanged = true;
					} else if (keyAction == 4) {
						if (cursorPos < answerAreaText.length() - 1) {
							moveCursorToNextInput();
							editCount = 0;
							wordTapIndex = 0;
						}
						tilesChanged = true;
					} else if (keyAction == 5 || keyAction == 18) {
						GameCanvas.initKeyMaps();
						// Only an exact match with correctWord wins. scores[0] gains answerPoints, or is
						// set straight to 12 under cheatMode without questionCheckMode, which the state
						// 13 check then treats as a finished match.
						if (correctWord.equals(answerAreaText)) {
							setLabelText(127 + randomInt(3), true, 1);
							playTrack(4);
							state = 13;
							resetTimers();
							if (cheatMode) {
								if (!questionCheckMode) {
									scores[0] = 12;
								}
							} else {
								scores[0] += answerPoints;
							}
							needsRedraw = true;
							answerAreaText = correctWord;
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
					if (advanceDialogPage()) {
						// After the final message, quickPlay leads to applyLevelOutcome(1), a curLevel
						// below 3 to the state 20 prompt, and anything else to applyLevelOutcome(5).
						if (quickPlay) {
							applyLevelOutcome(1);
						} else if (curLevel < 3) {
							state = 20;
							statusText = GameCanvas.getString(136);
							buildMessage();
							prepareDuelQuestion();
							startHostAnimation(1);
							needsRedraw = true;
						} else {
							applyLevelOutcome(5);
						}
					} else {
						needsRedraw = true;
					}
				} else if (state == 20) {
					// Finishing the message calls applyLevelOutcome(4). Key 19 while the message is
					// still open (confirmPending) calls applyLevelOutcome(3) and returns, skipping the
					// general key 19 handling below.
					if (keyAction == 5 || keyAction == 18) {
						if (advanceDialogPage()) {
							applyLevelOutcome(4);
							jinglePending = true;
							confirmPending = false;
						} else {
							confirmPending = true;
							needsRedraw = true;
						}
					} else if ((keyAction == 19) && confirmPending) {
						confirmPending = false;
						applyLevelOutcome(3);
						return;
					}
				} else if (state == 12 && keyAction == 5) {
					// Confirming a timeout reveals correctWord and moves to state 31.
					answerAreaText = correctWord;
					cursorPos = -1;
					setLabelText(135, false, 0);
					state = 31;
					revealTimeUp = false;
					needsRedraw = true;
				} else if (state == 31 && keyAction == 5) {
					// Moves to the next question, wrapping to 0 after index 9, or after 29 with
					// questionCheckMode and cheatMode.
					questionNumber++;
					questionsAsked++;
					if (questionCheckMode && cheatMode) {
						if (questionNumber > 29) {
							questionNumber = 0;
						}
					} else if (questionNumber > 9) {
						questionNumber = 0;
					}
					state = 27;
					statusText = GameCanvas.getString(124);
					buildMessage();
					prepareDuelQuestion();
					startHostAnimation(2);
				} else if (state == 18 && (keyAction == 5 || keyAction == 18)) {
					applyLevelOutcome(2);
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
 * the game in state 6, where updateOptionReveal reveals the four options over successive ticks;
 * opponentAnswer simulates rivals from probability tables and elapsed seconds. prepareTurn hands
 * the turn to the next contestant, or ranks scores once every question is played. applyLevelOutcome
 * applies the end-of-level outcome to gold, level and records, then saves. buildMessage fills
 * placeholders in host text and wraps it into lines that advanceDialogPage pages through three at
 * a time. resetClocks must run before updateClocks so that elapsed time is measured from the reset
 * frame.
 */

    /**
     * requestedOutcome selects the outcome, but quickPlay overrides it with outcome 1 after wiping
     * categoryUsed and the packed buffers. 0 and 1 go to state 8; 2 records a loss; 3 and 4 advance a
     * level; 5 finishes the last level. Key maps are reinitialised and the screen refreshed after
     * every outcome, including unknown values.
     */
    private static void applyLevelOutcome(int requestedOutcome) throws Exception
    {

         if(quickPlay)
         {
             lastOutcome = 1;
             for(byte x=0;x<categoryUsed.length;x++)
             {
                 categoryUsed[x]=0;
             }
             wordGroupUsed = null;
             questionGroupUsed=null;

         }
         else
         {
             lastOutcome = requestedOutcome;

         }

        switch (lastOutcome) {
            case 0:
            case 1:

                setState(8,-1 , 1);
                gameplayEnded = true;
                break;


            case 2:
                gameInProgress = false;
                // A loss clears the save slot and counts the loss; offeredLevel remembers the
                // level where it happened.
                loseCount++;
                offeredLevel = curLevel;
                saveData();
                setState(12, -1
                        , 1);
                gameplayEnded = true;
                break;

            case 3:
                gameInProgress = false;
                // addGoldBonus must run before curLevel++ because it counts levels from
                // playerStartLevel to the current one; for example, with curLevel 2 and start 0 it
                // sees 3 levels and, since lastOutcome is 3, adds 1500.
                addGoldBonus();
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
				gameplayEnded = true;
                break;

            // Same progression as outcome 3, except that the save slot is kept and play goes
            // straight into a fresh mode-1 round in state 17 instead of state 12.
            case 4:
                addGoldBonus();
                curLevel++;
                if(curLevel > maxLevel)
                {
                    maxLevel = curLevel;
                }
                int continuedRecordLevel = (curLevel - playerStartLevel);
                if(continuedRecordLevel > bestRecord)
                {
                    bestRecord = continuedRecordLevel;
                }
                if (curLevel == 4) {
                    loseCount = 0;
                }
                saveData();
                mode = 1;
                initSeatOrder();
                initOpponentDifficulty();
                nextLevelPending = true;
                setState(17, 0, 3);
                break;

            case 5:
                maxLevel = 4;
                // curLevel is not advanced here, so one is added to count the finished level in
                // the record.
                int finalRecordLevel = ((curLevel - playerStartLevel) + 1);
                if(finalRecordLevel > bestRecord)
                {
                    bestRecord = finalRecordLevel;
                }
                addGoldBonus();
                gameInProgress = false;
                loseCount = 0;
                // The categoryUsed and packed data are wiped only when a run ends here or through
                // quickPlay.
                for(byte x=0;x<categoryUsed.length;x++)
                {
                    categoryUsed[x]=0;
                }
                wordGroupUsed = null;
                questionGroupUsed=null;
                saveData();
                setState(31, -1,
                        1);
                gameplayEnded = true;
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
    private static void addGoldBonus() {
        int levels = curLevel - playerStartLevel + 1;
        int flatBonus = levels >= 6 ? 2500 : 0;
        gold += flatBonus;
        if (lastOutcome == 3 || lastOutcome == 5) {
            gold += levelBonus();
        }
    }


    private static void showRoundLineup()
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

        if(currentColumn<playerCount)
        {
            fadeTarget = 1;
            revealedChoiceCount = 0;
            // The search starts at seat 0, and the loop step walks 0, 1, 2, 3 and then wraps to 0,
            // stopping at the first seat whose categoryTaken entry is false; with all four true
            // the loop never exits.
            cursorIndex = 0;
            previousCursorRow = 3;
            // skip contestants that are already done
            for(;categoryTaken[cursorIndex]; cursorIndex = cursorIndex<3?++cursorIndex:0)
            {
                ;
            }
            introAnim.setSheet(sprites[10]);
            introAnim.setOffset(GameCanvas.width/2,questionBoxY);
            introAnim.play(2 , 1);
            // The clock is unpaused and only the main clock is zeroed, so the new turn's time
            // starts from this frame.
            clockPaused = false;
            resetClocks(1);
            state = 22;



            // Only the very first turn gets label 103; later turns get 104.
            if(currentColumn==0)
            {
                setLabelText(103, true, 0);
                turnLabelPending = true;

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
            int unsortedScores[] = new int[order.length];
            int unsortedOrder[] = new int[order.length];
            for(int x=0;x< order.length;x++)
            {
                unsortedScores[x] = scores[x];
                unsortedOrder[x] = order[x];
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
            qualifiedIds[0] = order[0];
            qualifiedIds[1] = order[1];
            // If the player is in the top two, the unsorted arrays are put back and state 16
            // follows; otherwise the game ends in state 17 with host message 96 or 97 and a menu.
            if(qualifiedIds[0] == localPlayerId || qualifiedIds[1] == localPlayerId)
            {
                scores = unsortedScores;
                order = unsortedOrder;
                setLabelText(116, true, 0);
                state = 16;
            }
            else
            {
                setState(17, 18, -1);
                statusText = GameCanvas.getString(96 + GameController.randomInt(2));
                buildMessage();
                startHostAnimation(1);
                setSoftKeys(1, -1);

            }

        }
    }




    /**
     * Runs each tick but acts only in state 6. Option i is revealed once revealBarHeight reaches
     * barLevelOffsets[3 - i], so option 3 appears first (threshold 32) and option 0 last (threshold
     * 88). For example, revealBarHeight 60 reveals options 3 and 2 only. Revealing option 0 starts
     * the final reveal: state 12, label 100 and track 2.
     */
    private static void updateOptionReveal() {
        updateTimers();

        if(state != 6)
        {

            return;
        }
        if(!revealPaused)
        {

            revealTicks++;

        }

        for(int i = 0; i < 4; i++)
        {
            // While paused, the first option not yet revealed (checked from 3 down) ends the
            // pause, flips the selection side and restores the earlier menu choice; break stops
            // any reveal in this tick.
            if(revealPaused)
            {
                if(optionRevealed[3 - i])
                    continue;
                revealPaused = false;
                playerTurn = !playerTurn;
                previousMarkerRow = markerRow;
                animating = true;

                break;
            }
            if(!revealRunning)
            {
                revealRunning = true;
                animating = true;

            }


            if(revealBarHeight >= barLevelOffsets[3 - i] && !optionRevealed[i])
            {

                optionRevealed[i] = true;
                // A menu choice of -1 means nothing was selected, so the cursor defaults to option
                // 3; otherwise it goes to the option revealed before this one.
                if(previousMarkerRow != -1)
                {
                    previousMarkerRow = markerRow;

                }
                else
                {
                    previousMarkerRow = 3;

                }

                answerPoints = i;
                // Option 0 gives -1 here.
                markerRow = i - 1;
                if(i == 0)
                {
                    revealRunning = false;
                    setLabelText(100, true, 0);
                    state = 12;
                    playTrack(2);
                    revealTimeUp = true;
                    needsRedraw = true;
                }
                else if(!answerClaimed)
                {

                    // The selection side alternates with the parity of the revealed option and is
                    // inverted in multiplayer; in single play option 2 gives false and option 3
                    // gives true.
                    if(i % 2 == 0)
                    {
                        if(!playerStarts){
                            playerTurn = false;}
                        else{
                            playerTurn = true;}
                    }
                    else
                    if(playerStarts){
                        playerTurn = false;}
                    else{
                        playerTurn = true;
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
    private static boolean isUntypableChar(char c)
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
        char c = keypadLetters[keyAction - 6][wordTapIndex];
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
     * Scans from the position after the cursor toward the end of answerAreaText; the pre-increment
     * keeps the current position from matching itself. If no stop position follows, the cursor
     * stays where it was.
     */
    private static void moveCursorToNextInput()
    {
        boolean found = false;
        int pos = cursorPos;
        while(pos < answerAreaText.length() - 1)
        {
            if(!isUntypableChar(answerAreaText.charAt(++pos)))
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
            if(!isUntypableChar(answerAreaText.charAt(--pos)))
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
     * The level comes from a roll of 0 to 3 when quickPlay is set, otherwise from curLevel,
     * and is capped at 2, so curLevel 4 and a roll of 3 both give 2.
     */
    private static void initOpponentDifficulty()
    {
        if(quickPlay)
        {
            opponentDifficulty = randomInt(4);
        }
        else
        {
            opponentDifficulty = curLevel;
        }
        if(opponentDifficulty > 2)
        {
            opponentDifficulty = 2;
        }
    }

    // fills the placeholders (*, @, ~, #, $) of the host message and wraps it into lines
    private static void buildMessage()
    {
        // Dialog paging restarts from the first line for every new message.
        dialogFirstLine = 0;
        new StringBuffer().append("currentHostMsg::").append(statusText);
        // An empty custom name falls back to the default name of the player's seat; with
        // quickPlay, the seat ranked first is named instead.
        String shownPlayerName = playerName.length() == 0 ? seatNames[localPlayerId] : playerName;
        String shownName = quickPlay ? seatNames[order[0]] : shownPlayerName;
        if(statusText.indexOf(42) != -1)
        {
            replaceText("*", new StringBuffer().append("").append(shownName).toString());
        }
        // '@' is first replaced with an empty string when quickPlay is set, the top level has
        // risen or is 4; only a token still present afterwards, in the branch below, is replaced
        // with string 133.
        if(statusText.indexOf(64) != -1 && (quickPlay || randomLevel < maxLevel || maxLevel == 4))
        {
            replaceText("@", "");
        }
        if(!quickPlay || randomLevel >= maxLevel)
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
            replaceText("#", new StringBuffer().append("").append(categoryNames[cursorIndex]).toString());
        }
        if(state == 20 && statusText.indexOf(36) != -1)
        {
            replaceText("$", new StringBuffer().append("").append(levelBonus()).toString());
        }
        font.lineSpacing = labelLineSpacing;
        font.measureText(statusText);
        // wrapText is called with width 110, and the first element of its result is kept as the
        // line count for paging.
        dialogLineCount = (messageLineBreaks = font.wrapText(statusText, 110))[0];
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(dialogLineCount).append(":nextDialogueLineIndex")
                .append(dialogFirstLine).append("MaxNoOfDialogLines::").append(3);
        quizAreaDirty = true;
    }

    // returns true when the last page of the dialog is already shown
    private static boolean advanceDialogPage()
    {
        if(dialogLineCount > dialogFirstLine + 3)
        {
            dialogFirstLine += 3;
            new StringBuffer().append("update dialog text calledmaxNoLines::").append(dialogLineCount)
                    .append(":nextDialogueLineIndex").append(dialogFirstLine).append("MaxNoOfDialogLines::").append(3);
            return false;
        }
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(dialogLineCount).append(":nextDialogueLineIndex")
                .append(dialogFirstLine).append("MaxNoOfDialogLines::").append(3);
        return true;
    }

    /**
     * Adds the time since the last frame to either the quiz or the main accumulator, which are
     * never both advanced by one call. While paused, nothing is added but lastTime still
     * moves, so a paused stretch is dropped rather than counted on resume.
     */
    private static void updateClocks(boolean quizClock)
    {
        nowTime = gameClockMs;
        if(!clockPaused)
        {
            if(quizClock)
            {
                // The millisecond total is updated first and then truncated to seconds, with a
                // negative total shown as 0; for example, 2500 plus a 700 ms frame gives 3200 ms,
                // shown as 3 s.
                quizClockSec = (quizClockMs += nowTime - lastTime) / 1000L < 0L ? 0L : quizClockMs / 1000L;
            }
            else
            {
                nextAutoAdvanceTime = (mainClockMs += nowTime - lastTime) / 1000L < 0L ? 0L : mainClockMs / 1000L;
                accumulateTime();
            }
        }
        lastTime = nowTime;
        revealClockMark = nowTime;
        // In state 10 the quiz time is copied each update, keeping a snapshot of the latest value.
        if(state == 10)
        {
            quizSecondsShown = quizClockSec;
        }
    }

    // 1 resets the main clock, 2 the quiz clock, 3 both
    private static void resetClocks(int clock)
    {
        if(clock == 1 || clock == 3)
        {
            mainClockMs = 0L;
            nextAutoAdvanceTime = 0L;
        }
        if(clock == 2 || clock == 3)
        {
            quizClockMs = 0L;
            quizClockSec = 0L;
        }
        // Moving lastTime to the current frame keeps the next update from counting time from
        // before the reset.
        lastTime = gameClockMs;
    }

    private static void nextQuestion()
    {
        loadQuestion(questionNumber + 1);
    }

    /**
     * Clamps negative numbers to 0, counts questions per mode, then bounds the number. With the
     * full version and extra pack, mode 1 turns 91 into 89, while 90 passes the first cap and then
     * wraps to 0; without both flags, any number above 29 becomes 1. correctAnswerIndices must already
     * hold an entry at the final index.
     */
    private static void loadQuestion(int number)
    {
        if(number < 0)
        {
            number = 0;
        }
        questionNumber = number;
        switch(mode)
        {
            case 1:
                modeOneQuestionCount++;
                break;
            case 4:
                questionsAsked++;
                break;
            default:
                break;
        }
        if(cheatMode && questionCheckMode)
        {
            switch(mode)
            {
                case 1:
                    if(questionNumber > 90)
                    {
                        questionNumber = 89;
                    }
                    break;
                case 2:
                    if(questionNumber > 12)
                    {
                        questionNumber = 11;
                    }
                    break;
                default:
                    break;
            }
        }
        needsRedraw = true;
        lastMoveSecond = 0L;
        cursorIndex = 0;
        activeColumn = -1;
        if(questionCheckMode && cheatMode)
        {
            if(questionNumber > 89)
            {
                questionNumber = 0;
            }
        }
        else if(questionNumber > 29)
        {
            questionNumber = 1;
        }
        correctIndex = correctAnswerIndices[questionNumber];
        if(mode == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                answerLocked[i] = false;
            }
            questionOffset = questionIndexFor(questionNumber);
            int remaining = playerCount - qualifiedCount;
            // Example: tier 3, 6 questions and 2 lifelines used leave 4 remaining, so the tier
            // drops to 1, then the lifeline floor raises it to 3.
            if(pointsPerAnswer < 3)
            {
                pointsPerAnswer++;
            }
            else if(4 == remaining)
            {
                pointsPerAnswer = 1;
            }
            else if(3 == remaining)
            {
                pointsPerAnswer = 2;
            }
            else if(2 == remaining)
            {
                pointsPerAnswer = 3;
            }
            if(qualifiedCount == 1 && pointsPerAnswer < 2)
            {
                pointsPerAnswer = 2;
            }
            else if(qualifiedCount == 2 && pointsPerAnswer < 3)
            {
                pointsPerAnswer = 3;
            }
        }
        else if(mode == 2)
        {
            questionOffset = questionNumber * 5;
        }
        // A random intro, label 87 or 88.
        int labelId = 87 + randomInt(2);
        setLabelText(labelId, true, 0);
        resetClocks(1);
        for(int i = 0; i < flags.length; i++)
        {
            flags[i] = 0;
        }
        // State 6 lets updateOptionReveal start revealing options; the clock is left paused at the end
        // until something unpauses it.
        state = 6;
        resetTextReveal();
        textRedrawPending = true;
        restartTopAnimation();
        clockPaused = true;
    }

    /**
     * Returns a value from 0 to bound - 1 for ordinary rolls; a bound of 0 throws
     * ArithmeticException.
     */
    private static int randomInt(int bound)
    {
        return Math.abs(gameRandom.nextInt()) % bound;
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
            // so if scoreZeroThreshold were 10 and scoreOneThreshold 30, a roll of 25 would return 1.
            if(mode == 2)
            {
                int roll;
                if((roll = randomInt(100)) < scoreZeroThreshold[level])
                {
                    return 0;
                }
                if(roll < scoreOneThreshold[level])
                {
                    return 1;
                }
                if(roll < scoreTwoThreshold[level])
                {
                    return 2;
                }
                if(roll < scoreThreeThreshold[level])
                {
                    return 3;
                }
                if(roll < scoreFourThreshold[level])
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
            if(randomInt(100) <= answerChanceFirstWindow[level])
            {
                if(randomInt(100) <= correctChanceFirstWindow[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket2)
        {
            new StringBuffer().append("2 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChanceSecondWindow[level])
            {
                if(randomInt(100) <= correctChanceSecondWindow[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket3)
        {
            new StringBuffer().append("3 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChanceThirdWindow[level])
            {
                if(randomInt(100) <= correctChanceThirdWindow[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket4)
        {
            new StringBuffer().append("4 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChanceFourthWindow[level])
            {
                if(randomInt(100) <= correctChanceFourthWindow[level])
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
     * wordRoundPending is false and either mode is 2 or categoryRoundPending is set; for example, question
     * 3 with a category offset of 2 gives 15 + 120 = 135.
     */
    private static int questionIndexFor(int number)
    {
        if(mode == 1 && !categoryRoundPending)
        {
            return number * 5;
        }
        if(mode != 2 && !categoryRoundPending || wordRoundPending)
        {
            return number * 5;
        }
        return number * 5 + categoryIds[categoryRow] * 12 * 5;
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
            String s = questionStrings[i];
            questionStrings[i] = questionStrings[other];
            questionStrings[other] = s;
        }
    }

    // the correct answer is marked with a leading '*'; strip it and remember its position
    private static void extractCorrectAnswers(int first, int unused)
    {
        // Each marked answer appends one entry, so a group needs exactly one marker for
        // correctAnswerIndices to stay aligned with question numbers. Null entries are skipped, and
        // anything before the '*' is dropped too. The stored position is where the answer sits at
        // the time of the call.
        for(int i = first; i < first + 4; i++)
        {
            if(questionStrings[i] != null && questionStrings[i].indexOf(42) != -1)
            {
                questionStrings[i] = questionStrings[i].substring(questionStrings[i].indexOf(42) + 1);
                correctAnswerIndices[correctAnswerCount++] = i - first;
            }
        }
    }

/*
 * Runs the rounds of a multiple-choice minigame from static state that all its methods share.
 * runLoaderStep takes one step number at a time and returns the next, so a caller can walk the
 * steps in order. The steps lazily load sprite slots and fonts, draw shuffled question strings
 * from the string tables, set up per-mode round state, and free it all again. During play
 * chooseMove rolls an outcome for columns 1 onward and marks which answer each takes. Small
 * helpers shuffle the column order, find an unlocked answer and edit the status text. setState
 * switches state either at once or through a counted transition.
 */
 
    /**
     * Rolls an outcome for the first eligible column and applies it. Columns 1 to playerCount - 1 are
     * tried in order. In mode 1, a column whose flag is set is skipped without calling
     * opponentAnswer, and the scan stops at the first roll that is not -1. If no roll succeeds, col
     * runs off the end and is clamped to the last column. rolledOutcome is then left at -1, or at 0 if
     * every column was skipped. Outcome 1 takes the correct answer; outcome 2 takes a random wrong
     * one.
     */
    private static void chooseMove(long elapsedSeconds) {
        int rolledOutcome = 0;
        int col;
        for(col = 1; col < playerCount && (mode == 1 && flags[col] != 0 || (rolledOutcome = opponentAnswer(opponentLevels[order[col]], mode, elapsedSeconds)) == -1); col++);
        // With both cheatMode and questionCheckMode set, every outcome is discarded, so no column moves
        // or starts answering.
        if(cheatMode && questionCheckMode) {
            rolledOutcome = -1;
        }
        if(col >= playerCount) {
            col = playerCount - 1;
        }
        if(mode == 4) {
            // Mode 4 acts only when elapsedSeconds lies in 7..25; for example, elapsedSeconds = 30 discards the outcome. A
            // kept outcome requests the back action and records whether it was correct, without
            // touching the cursor.
            if(elapsedSeconds < 7L || elapsedSeconds > 25L) {
                rolledOutcome = -1;
            }
            if(rolledOutcome != -1) {
                answerClaimed = true;
                answerCorrect = rolledOutcome == 1;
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
        if(rolledOutcome != -1 && flags[col] == 0 && scores[col] < threshold) {
            beginAnswer(col);
            flags[col] = 1;
            resetClocks(2);
        }
        if(rolledOutcome == 1) {
            cursorIndex = correctIndex;
            answerCorrect = true;
            return;
        }
        if(rolledOutcome == 2) {
            // Pick a wrong answer that is not locked
            cursorIndex = randomInt(pickRange);
            // Redraws until the pick is neither the correct index nor locked. At least one other
            // unlocked choice below pickRange must exist for this loop to end.
            while(correctIndex == cursorIndex || answerLocked[cursorIndex]) {
                cursorIndex = randomInt(pickRange);
            }
            answerCorrect = false;
            return;
        }
    }

    /**
     * Reports whether the column index stored at order[col] is already among the first count
     * entries of qualifiedIds. For example, with qualifiedIds {2, 0, 0}, count 1 and order[col] = 2,
     * it returns true. With count 0 it always returns false.
     */
    private static boolean isAlreadyQualified(int count, int col) {
        for(int k = 0; k < count; k++) {
            if(qualifiedIds[k] == order[col]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills order[from..3] with column indices that never repeat, using avatarPlaced as the taken
     * set: each pick is redrawn while its byte is 1, then marked. At least 4 - from unmarked
     * entries among 0..3 are needed, or the draw never ends. With avatarPlaced {1,0,0,0} and from
     * 1, order[1..3] becomes some arrangement of 1, 2 and 3.
     */
    private static void shuffleOrder(int from) {
        for(int k = from; k < 4; k++) {
            int pick;
            for(pick = randomInt(4); avatarPlaced[pick] == 1; pick = randomInt(4)) {
            }
            avatarPlaced[pick] = 1;
            order[k] = pick;
        }
    }

    /**
     * Returns the nearest unlocked answer index from start, moving up when forward is true and
     * down otherwise. It returns -1 when start is outside 0..3 or the walk passes an end. With
     * answerLocked {false, true, true, false}, start 1 gives 3 forward and 0 backward, and start 0
     * gives 0 at once.
     */
    private static int findFreeSlot(int start, boolean forward) {
        if(start < 4 && start >= 0) {
            int idx = start;
            while(answerLocked[idx])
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
     * Draws caption with font number index of the given sheet at x, y with anchor textAnchor
     * on the shared canvas graphics. It loads nothing.
     */
    private static void drawFontText(int index, SpriteSheet sprite, String caption, int x, int y, int textAnchor) throws Exception {
        sprite.setCurrentFont(index);
        sprite.drawText(GameCanvas.graphics, caption, x, y, textAnchor);
    }

    /**
     * Same as loadFontFull with pixel replacement turned off.
     */
    private SpriteSheet loadFont(int index, boolean openFontPack, boolean closeAfter) throws Exception {
        return loadFontFull(index, openFontPack, closeAfter, false);
    }

    /**
     * Builds a font sheet from entry index of the resource stream. When openFontPack is true it opens
     * '/2' first; otherwise a stream must already be open. That is why step 22 in mode 1 opens the
     * stream for the first font and closes it only after the second. fontLoading stays true from
     * the start of the load until the sheet is finished.
     */
    private SpriteSheet loadFontFull(int index, boolean openFontPack, boolean closeAfter, boolean replaceZero) throws Exception {
        fontLoading = true;
        (colorPair = new int[2])[0] = 16711680;
        colorPair[1] = 65280;
        SpriteSheet sheet = new SpriteSheet();
        if(replaceZero) {
            sheet.replaceZeroPixels = true;
        }
        if(openFontPack) {
            GameCanvas.loadResource("/2");
        }
        // The shared character map sits at entry 0 and is read only the first time. streamPosition
        // is advanced by the bytes consumed, so later reads start after it.
        if(this.fontCharMap == null) {
            GameCanvas.seekEntry(0);
            GameCanvas.bytesRead = 0;
            Object data = GameCanvas.readObject(GameCanvas.resourceStream);
            GameCanvas.streamPosition += GameCanvas.bytesRead;
            this.fontCharMap = (byte[]) data;
        }
        sheet.loadSheet(GameCanvas.readEntry(index), 0);
        if(closeAfter) {
            GameCanvas.closeStream();
        }
        sheet.charMap = this.fontCharMap;
        // Metrics come from entry 0 of the sheet: tileRowHeight is half its height, spaceWidth is
        // its width, and glyphHeight is its full height. An entry 0 that is 12 high and 5 wide gives
        // tileRowHeight 6, spaceWidth 5 and glyphHeight 12.
        sheet.lineSpacing = sheet.getHeightOf(0) >> 1;
        sheet.spaceWidth = sheet.getWidthOf(0);
        sheet.glyphHeight = sheet.getHeightOf(0);
        fontLoading = false;
        return sheet;
    }

    /**
     * Loads a sheet into a slot only when the slot is empty, opening the resource, reading one
     * entry and closing the stream each time. Other steps free a slot by setting it to null, so
     * the next call for that slot loads it again. Repeated calls on a filled slot do nothing.
     */
    private static void loadSpriteSlot(int slot, String resource, int entryIndex, boolean flag) {
        if(sprites[slot] == null) {
            sprites[slot] = new SpriteSheet();
            GameCanvas.loadResource(resource);
            sprites[slot].loadSheet(GameCanvas.readEntry(entryIndex), 0);
            GameCanvas.closeStream();
        }
    }

    /**
     * Performs one setup or teardown step and returns step + 1, so the caller can feed the result
     * back to run the steps in sequence. Numbers with no case here, such as 3, 7 or 9, do nothing
     * but still advance. Order matters: step 26 reads frame offsets from slots 6 and 10, and in
     * mode 4 also slot 22. Those slots must first be filled by step 20, step 2 or 27, and step 25.
     */
    private int runLoaderStep(int step) throws Exception {
        stopMusic();
        switch(step) {
            case 1:
                moreGamesIcon = Image.createImage("/mg");
                if(messageFont == null) {
                    // font and messageFont are the same sheet, loaded once with pixel replacement
                    // on and the stream closed afterwards.
                    font = messageFont = loadFontFull(1, true, true, true);
                }
                break;
            case 2:
                loadSpriteSlot(7, "/7", 0, true);
                loadSpriteSlot(4, "/3", 0, true);
                loadSpriteSlot(10, "/9", 0, true);
                break;
            case 4:
                GameCanvas.loadStrings(languagePackPath, 0);
                GameCanvas.loadPatchedStrings(languagePackPath, 0, 1);
                break;
            case 5:
                // Frees slot 10; step 27 loads it again.
                sprites[10] = null;
                break;
            case 6:
                // Drops the question tables and per-choice arrays so their memory can be
                // reclaimed; step 19 allocates them afresh.
                questionStrings = null;
                categoryNames = null;
                categoryQuestions = null;
                secondPrompts = null;
                questionTexts = null;
                answerWords = null;
                hintPairs = null;
                answerLocked = null;
                correctAnswerIndices = null;
                categoryIds = null;
                chosenCategories = null;
                categoryTaken = null;
                categoryCorrectIndices = null;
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
                // Full teardown runs only when gameplayEnded, categoryRoundPending, wordRoundPending or nextLevelPending is set.
                // Slot 10 is kept while the next level is pending, and slot 20 is freed only then. Only
                // nextLevelPending is cleared here; gameplayEnded stays set until a round starts from the
                // main menu, level select or the replay prompt (state 37).
                if(gameplayEnded || categoryRoundPending || wordRoundPending || nextLevelPending) {
                    if(messageBoxAnim != null) {
                        messageBoxAnim.reset();
                    }
                    if(introAnim != null) {
                        introAnim.reset();
                    }
                    sprites[8] = null;
                    if(!nextLevelPending) {
                        sprites[10] = null;
                    }
                    if(nextLevelPending) {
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
                    nextLevelPending = false;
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
                // round, with categoryRoundPending taking precedence over wordRoundPending. Both flags are cleared once
                // their sprites load, which changes the branch step 19 takes if it runs later.
                if(mode == 1) {
                    loadSpriteSlot(5, "/5", 0, true);
                }
                loadSpriteSlot(21, "/5", 1, true);
                if(mode == 1 && !categoryRoundPending) {
                    loadSpriteSlot(13, "/4", 0, true);
                } else if(categoryRoundPending) {
                    loadSpriteSlot(4, "/3", 0, true);
                    loadSpriteSlot(14, "/11", 3, true);
                    categoryRoundPending = false;
                } else if(wordRoundPending) {
                    loadSpriteSlot(4, "/3", 0, true);
                    loadSpriteSlot(15, "/12", 0, true);
                    wordRoundPending = false;
                }
                if(sprites[4] == null) {
                    loadSpriteSlot(4, "/3", 0, true);
                }
                break;
            case 18:
                messageBoxAnim.reset();
                introAnim.reset();
                sprites[21] = null;
                sprites[13] = null;
                sprites[14] = null;
                sprites[15] = null;
                break;
            case 19:
                // randomLevel comes from randomInt(4), shifted down by 4 from level 4 on.
                if(curLevel < 4) {
                    randomLevel = randomInt(4);
                } else {
                    randomLevel = randomInt(4) - 4;
                }
                // Mode 1 without coins draws questions of five strings each from table 2: 90
                // groups, 450 strings in all. Thirty groups are drawn, or all 90 when cheatMode
                // and questionCheckMode are both set.
                if(mode == 1 && !categoryRoundPending) {
                    questionStrings = new String[450];
                    GameCanvas.loadStrings(languagePackPath, 2);
                    if(questionGroupUsed == null) {
                        questionGroupUsed = new byte[90];
                        modeOneQuestionCount = 0;
                    }
                    choiceFillIndex = 0;
                    int limit;
                    if(cheatMode && questionCheckMode) {
                        limit = 90;
                    } else {
                        limit = 30;
                    }
                    int countSet = 0;
                    int scan = 0;
                    // Keeps the first modeOneQuestionCount marks within the first limit positions and clears
                    // every position from where that count is reached up to limit - 1. With
                    // modeOneQuestionCount 0 and questionGroupUsed[0] equal to 0, the count already matches at
                    // position 0, so all of 0..limit - 1 is cleared.
                    for(scan = 0; scan < limit; scan++) {
                        if(questionGroupUsed[scan] == 1) {
                            countSet++;
                        }
                        if(countSet == modeOneQuestionCount) {
                            for(int n = scan; n < limit; n++) {
                                questionGroupUsed[n] = 0;
                            }

                            break;
                        }
                    }

                    // Each pick is redrawn while its group is marked; after 89 misses, the marks
                    // and modeOneQuestionCount are reset so the next draw succeeds. cheatMode replaces
                    // the pick with n, giving groups 0, 1, 2 in order. The five strings starting
                    // at questionIndexFor(pick) are appended, so draw n fills questionStrings[5n..5n+4].
                    for(int n = 0; n < limit; n++) {
                        int pick = randomInt(90);
                        int retries = 0;
                        while(questionGroupUsed[pick] == 1) {
                            pick = randomInt(90);
                            if(++retries == 89) {
                                questionGroupUsed = null;
                                questionGroupUsed = new byte[90];
                                modeOneQuestionCount = 0;
                            }
                        }
                        if(cheatMode) {
                            pick = n;
                        }
                        questionGroupUsed[pick] = 1;
                        int cellIndex = questionIndexFor(pick);
                        for(int k = 0; k <= 4; k++) {
                            questionStrings[choiceFillIndex++] = GameCanvas.getString(cellIndex++);
                        }

                    }

                    correctAnswerIndices = new int[90];
                    correctAnswerCount = 0;
                    // Visits the second string of every five-string group, at indices 1, 6, ...,
                    // 446, passing 4 as the count. Before this, correctAnswerCount restarts at 0 and
                    // correctAnswerIndices is sized at one entry per group.
                    for(int n = 1; n < 450; n += 5) {
                        if(!cheatMode) {
                            shuffleAnswers(n, 4);
                        }
                        extractCorrectAnswers(n, 4);
                    }

                    // The first question becomes active: its correct index comes from
                    // correctAnswerIndices[0], and no choice starts locked.
                    questionNumber = 0;
                    correctIndex = correctAnswerIndices[questionNumber];
                    questionOffset = questionIndexFor(questionNumber);
                    answerLocked = new boolean[4];
                } else if(mode != 2 && !categoryRoundPending || wordRoundPending) {
                    if(mode == 4 || wordRoundPending) {
                        firstPrompts = new String[30];
                        secondPrompts = new String[30];
                        questionTexts = new String[30];
                        answerWords = new String[30];
                        hintPairs = new String[30][2];
                        GameCanvas.loadStrings(languagePackPath, 6);
                        if(wordGroupUsed == null) {
                            wordGroupUsed = new byte[30];
                            questionsAsked = 0;
                        }
                        choiceFillIndex = 0;
                        int limit;
                        if(cheatMode && questionCheckMode) {
                            limit = 30;
                        } else {
                            limit = 10;
                        }
                        int countSet = 0;
                        int scan = 0;
                        for(scan = 0; scan < limit; scan++) {
                            if(wordGroupUsed[scan] == 1) {
                                countSet++;
                            }
                            if(countSet == questionsAsked) {
                                for(int n = scan; n < limit; n++) {
                                    wordGroupUsed[n] = 0;
                                }

                                break;
                            }
                        }

                        for(int n = 0; n < limit; n++) {
                            int pick = randomInt(30);
                            int retries = 0;
                            while(wordGroupUsed[pick] == 1) {
                                pick = randomInt(30);
                                if(++retries == 29) {
                                    wordGroupUsed = null;
                                    wordGroupUsed = new byte[30];
                                    questionsAsked = 0;
                                }
                            }
                            if(cheatMode) {
                                pick = n;
                            }
                            // Entry pick occupies strings pick * 6 to pick * 6 + 5: four single
                            // labels, then a pair of options. For example, pick 7 reads strings 42
                            // to 47.
                            firstPrompts[n] = GameCanvas.getString(pick * 6);
                            secondPrompts[n] = GameCanvas.getString(pick * 6 + 1);
                            questionTexts[n] = GameCanvas.getString(pick * 6 + 2);
                            answerWords[n] = GameCanvas.getString(pick * 6 + 3);
                            for(int k = 0; k < 2; k++) {
                                hintPairs[n][k] = GameCanvas.getString(pick * 6 + 4 + k);
                            }

                            wordGroupUsed[pick] = 1;
                        }
                    }
                } else {
                    // The remaining case, mode 2 or a coin round without keys, builds four key
                    // rows, each with twelve five-string groups.
                    categoryIds = new int[4];
                    categoryNames = new String[4];
                    chosenCategories = new int[3];
                    categoryTaken = new boolean[4];
                    byte[] taken = new byte[4];
                    // Gives a distinct random value in chosenCategories to each column before the one
                    // whose order entry equals localPlayerId. localPlayerId must appear in order
                    // for the loop to stop.
                    for(int col = 0; order[col] != localPlayerId; col++) {
                        int pick;
                        for(pick = randomInt(4); taken[pick] == 1; pick = randomInt(4)) {
                        }
                        chosenCategories[col] = pick;
                        taken[pick] = 1;
                    }

                    categoryQuestions = new String[4][60];
                    categoryCorrectIndices = new int[4][12];
                    GameCanvas.loadStrings(languagePackPath, 4);
                    categoryRow = 0;
                    for(int row = 0; row < 4; row++) {
                        // Recycles the key pool: the scan walks while entries are nonzero, and if
                        // it reaches the last entry with every entry set to 1, all marks are
                        // cleared before drawing.
                        for(int cell = 0; cell < categoryUsed.length && categoryUsed[cell] != 0; cell++) {
                            if(cell == categoryUsed.length - 1 && categoryUsed[cell] == 1) {
                                for(int k = 0; k < categoryUsed.length; k++) {
                                    categoryUsed[k] = 0;
                                }

                                break;
                            }
                        }

                        // Draws an unused key from 0..11 and marks it in categoryUsed, then records
                        // both its index and its string from table 4. categoryRow counts the keys
                        // filled so far.
                        int pick;
                        do {
                            pick = randomInt(12);
                        } while(categoryUsed[pick] == 1);
                        categoryUsed[pick] = 1;
                        categoryIds[categoryRow] = pick;
                        categoryNames[categoryRow++] = GameCanvas.getString(pick);
                    }

                    GameCanvas.loadStrings(languagePackPath, 5);
                    // For each key row, loads twelve groups of five strings from table 5 in
                    // shuffled order, or in order 0..11 with cheatMode. It then builds the
                    // row's twelve-entry correctAnswerIndices the same way as mode 1 and stores both arrays
                    // under that row. categoryRow is set to the row index before the draws.
                    for(int row = 0; row < 4; row++) {
                        questionStrings = new String[60];
                        categoryRow = row;
                        byte[] drawnGroups = new byte[12];
                        choiceFillIndex = 0;
                        for(int k = 0; k < 12; k++) {
                            int pick;
                            for(pick = randomInt(12); drawnGroups[pick] == 1; pick = randomInt(12)) {
                            }
                            if(cheatMode) {
                                pick = k;
                            }
                            int cellIndex = questionIndexFor(pick);
                            for(int j = 0; j <= 4; j++) {
                                questionStrings[choiceFillIndex++] = GameCanvas.getString(cellIndex++);
                            }
                            drawnGroups[pick] = 1;
                        }

                        correctAnswerIndices = new int[12];
                        correctAnswerCount = 0;
                        for(int k = 1; k < 60; k += 5) {
                            if(!cheatMode) {
                                shuffleAnswers(k, 4);
                            }
                            extractCorrectAnswers(k, 4);
                        }
                        categoryQuestions[row] = questionStrings;
                        categoryCorrectIndices[row] = correctAnswerIndices;
                    }
                    questionNumber = 0;
                    questionOffset = 0;
                }
                // All three branches finish by loading the patched strings for the page.
                GameCanvas.loadPatchedStrings(languagePackPath, 0, 3);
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
                    scoreFont = loadFont(3, true, false);
                    timerFont = loadFont(2, false, true);
                    break;
                }
                if(mode == 4) {
                    scoreFont = loadFont(3, true, true);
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
                if(introAnim == null) {
                    introAnim = new AnimationPlayer();
                }
                statusFrameHeight = sprites[6].getFrameHeight(7);
                questionBoxWidth = sprites[10].getFrameWidth(0) - 6;
                questionBoxHeight = sprites[10].getFrameHeight(0);
                answerRowWidth = sprites[10].getFrameWidth(1);
                answerRowHeight = sprites[10].getFrameHeight(1);
                pointsPerAnswer = 1;
                if(mode == 1) {
                    playerCount = 4;
                    (new StringBuffer()).append("------initNpcDifficult:").append(opponentDifficulty).append("------");
                    opponentLevels = new int[4];
                    int[] source;
                    // Column types come from one of three tables chosen by opponentDifficulty: 2 or more
                    // uses opponentSkillsHard, 1 uses opponentSkillsMedium, and anything lower uses
                    // opponentSkillsEasy.
                    if(opponentDifficulty >= 2) {
                        source = opponentSkillsHard;
                    } else if(opponentDifficulty >= 1) {
                        source = opponentSkillsMedium;
                    } else {
                        source = opponentSkillsEasy;
                    }
                    int[] taken = new int[source.length];
                    // gameRandom is reseeded from gameClockMs before drawing. Each table entry goes to
                    // a distinct column order[i + 1], so column order[0] keeps type 0 and the
                    // table may hold at most three entries.
                    gameRandom.setSeed(gameClockMs);
                    for(int i = 0; i < source.length; i++) {
                        int pick;
                        for(pick = randomInt(source.length); taken[pick] == 1; pick = randomInt(source.length)) {
                        }
                        opponentLevels[order[i + 1]] = source[pick];
                        taken[pick] = 1;
                    }
                    offeredLevel = -1;
                    boxRepaintFrames = 0;
                    questionBoxDirty = true;
                    columnBottomMargin = 30;
                    columnX = 15;
                    cursorMoveKind = -1;
                    activeColumn = -1;
                    cachedImage = null;
                    countdownStart = 0L;
                    qualifiedIds = new int[3];
                    qualifiedMarks = new int[playerCount];
                    // -1 marks an item as not locked to any column.
                    for(int i = 0; i < qualifiedMarks.length; i++) {
                        qualifiedMarks[i] = -1;
                    }

                    flags = new byte[playerCount];
                    setSoftKeys(1, -2);
                } else if(mode == 2) {
                    playerCount = 3;
                    qualifiedIds = new int[2];
                    currentColumn = 0;
                    bestScore = 0;
                    lastOpponentScore = -1;
                    setSoftKeys(1, -2);
                } else if(mode == 4) {
                    playerCount = 2;
                    previousMarkerRow = -1;
                    promptStep = 0;
                    cachedImage = null;
                    boxRepaintFrames = 0;
                    countdownStart = 0L;
                    cursorMoveKind = -1;
                    // Mode 4 layout comes from frame offsets of slot 22 and frame 6 of slot 10.
                    // portraitCenterY is the canvas height minus half of portraitBoxHeight; with height 160 and
                    // portraitBoxHeight 100, it is 110.
                    buttonWidth = sprites[22].getFrameWidth(7);
                    choiceButtonHeight = sprites[22].getFrameHeight(7);
                    questionBoxWidth = sprites[10].getFrameWidth(6) - 6;
                    questionBoxHeight = sprites[10].getFrameHeight(6);
                    itemWidth = sprites[22].getFrameWidth(2);
                    tileWidth = sprites[22].getFrameWidth(5);
                    tileRowHeight = sprites[22].getFrameHeight(5);
                    scoreCardHeight = sprites[22].getFrameHeight(3);
                    labelHeight = sprites[22].getFrameHeight(4);
                    labelPadding = (sprites[22].getFrameHeight(4) - labelHeight) / 5;
                    portraitCenterY = GameCanvas.height - (portraitBoxHeight >> 1);
                    qualifiedIds = new int[1];
                    currentColumn = 0;
                    wordRoundLoaded = true;
                    hintCount = 0;
                    questionNumber = 0;
                    setSoftKeys(1, -2);
                }
                // scores is sized by the playerCount just chosen, and qualifiedCount and lastMoveSecond start
                // each round at 0.
                scores = new int[playerCount];
                qualifiedCount = 0;
                lastMoveSecond = 0L;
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
     * counted transition: the current runState is saved in previousRunState, runState becomes 1,
     * loadStep restarts at 0, and runStateValue is kept in nextState instead of being applied.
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
            loadStep = 0;
            loadListIndex = count;
            previousRunState = GameCanvas.runState;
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
 * Runs a question-and-answer game as a state machine keyed on GameCanvas.runState, with
 * updateFrame called once per frame. Each call first adds frame time to gameClockMs and feeds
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
        // gameClockMs stands still in states 23, 25, 28 and 30 and on frames where
        // GameCanvas.justResumed is set.
        if (GameCanvas.runState != 28 && GameCanvas.runState != 23 && GameCanvas.runState != 25
                && GameCanvas.runState != 30) {
            gameClockMs += GameCanvas.justResumed ? 0L : GameCanvas.frameDelta;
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
                        showFrameRate = !showFrameRate;
                        cheatInput = 0;
                        break;
                    case 393939:
                        {
                            questionCheckMode = !questionCheckMode;
                            cheatInput = 0;
                            // The question-number overlay only appears after a redraw, so one is
                            // requested here.
                            needsRedraw = true;
                            new StringBuffer().append("-----------------CheatMode checkQuestionMode:")
                                    .append(questionCheckMode).append("!-----------------");
                            System.out.println(new StringBuffer()
                                    .append("-----------------CheatMode checkQuestionMode:").append(questionCheckMode)
                                    .append("!-----------------").toString());
                            break;
                        }
                    case 797979:
                        {
                            cheatMode = !cheatMode;
                            cheatInput = 0;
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
        // Each case handles one screen; most draw only when needsRedraw or justResumed is set, then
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
                    for (int entryIndex = 0; entryIndex < 6; entryIndex++) {
                        if (entryIndex >= 0) {
                            trackToLoad[entryIndex] = 1;
                        }
                        if (trackToLoad[entryIndex] != 0) {
                            try {
                                GameCanvas.loadResource("/13");
                                byte[] data = GameCanvas.readEntry(entryIndex);
                                midiTracks[entryIndex] = new ByteArrayInputStream(data);
                            } catch (Exception ignored) {}
                        }
                        if (entryIndex == 5) {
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
                    // this always selects frenchCode.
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
                    // Builds the pack path, keeps it in languagePackPath for the title screen's
                    // reload, and loads the texts from it.
                    GameCanvas.loadStrings(languagePackPath = buffer.append(langPack).toString(), 7);
                    // getString can only be called after loadStrings, so the four common strings are
                    // cached here and not earlier.
                    for (int stringId = 0; stringId < 4; stringId++) {
                        seatNames[stringId] = GameCanvas.getString(stringId);
                    }
                    // saved profile: name length, name, avatar, gold, records, level data, flags
                    byte[] record;
                    // The record is used only when present and exactly SaveLayout.recordSize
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
                        // categoryUsed.length is read here, so categoryUsed must already be allocated
                        // before this state runs.
                        GameCanvas.copyArray(record, 15, categoryUsed, 0, categoryUsed.length);
                        // Both flags are true only when stored as exactly 1.
                        gameInProgress = record[SaveLayout.playingOffset] == 1;
                        promoVisited = record[SaveLayout.igpVisitedOffset] == 1;
                        new StringBuffer().append("name:[").append(playerName).append("]");
                        new StringBuffer().append("selectAvatar:").append(selectedAvatar);
                        new StringBuffer().append("playerGold:").append(gold);
                        new StringBuffer().append("playerBestRecord:").append(bestRecord);
                        new StringBuffer().append("playerMaxLevel:").append(maxLevel);
                        new StringBuffer().append("playerStartLevel:").append(playerStartLevel);
                        new StringBuffer().append("playerCurLevel:").append(curLevel);
                        new StringBuffer().append("playerLoseNum:").append(loseCount);
                        new StringBuffer().append("playerIsPlaying:").append(gameInProgress);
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
                    for (int promoIndex = 0; promoIndex < 3; promoIndex++) {
                        MenuScreen.loadUrl(promoIndex, promoCodes[promoIndex], 7, "IGP-PROMOS", MenuScreen.urlTemplate);
                    }
                    String operatorUrl = null;
                    try {
                        // operatorUrl is taken only when isUsable accepts the property value.
                        if (MenuScreen.isUsable(operatorUrl = MenuScreen.midlet.getAppProperty("URL-OPERATOR"), 7)) {
                            MenuScreen.operatorUrl = operatorUrl;
                        }
                        String ptText;
                        // Rebuilds the text char by char, turning a backslash followed by n or N
                        // into a newline. Example: the characters A, backslash, n, B become "A",
                        // newline, "B". The charPos < length - 1 test keeps a trailing backslash as it
                        // is.
                        if ((ptText = MenuScreen.midlet.getAppProperty("URL-PT")) != null) {
                            MenuScreen.message = "";
                            int length = ptText.length();
                            for (int charPos = 0; charPos < length; charPos++) {
                                char textChar = ptText.charAt(charPos);
                                // "\n" or "\N" in the property stands for a line break
                                if (charPos < length - 1 && textChar == '\\'
                                        && (ptText.charAt(charPos + 1) == 'n' || ptText.charAt(charPos + 1) == 'N')) {
                                    MenuScreen.message = new StringBuffer().append(MenuScreen.message).append('\n').toString();
                                    // Skips the letter after the backslash, since the pair has
                                    // already produced one newline.
                                    charPos++;
                                } else {
                                    MenuScreen.message = new StringBuffer().append(MenuScreen.message).append(textChar).toString();
                                }
                            }
                            // The converted text is upper-cased, then dropped to null if
                            // isUsable rejects it.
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
                    // when the category URL built from IGP-CATEGORIES passes isUsable, and never
                    // in orangeMode. It joins itemIndices only if the operator URL itself is valid.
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
                    // URL-OPERATOR value passes isUsable with argument 2.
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
                    promoKeyActions = new int[20];
                    promoKeyActions[0] = 0;
                    promoKeyActions[1] = 21;
                    promoKeyActions[2] = 32;
                    promoKeyActions[3] = 23;
                    promoKeyActions[4] = 24;
                    promoKeyActions[5] = 25;
                    promoKeyActions[6] = 1;
                    promoKeyActions[7] = 2;
                    promoKeyActions[8] = 3;
                    promoKeyActions[9] = 4;
                    promoKeyActions[10] = 5;
                    promoKeyActions[11] = 6;
                    promoKeyActions[12] = 7;
                    promoKeyActions[13] = 8;
                    promoKeyActions[14] = 9;
                    promoKeyActions[15] = 10;
                    promoKeyActions[16] = 0;
                    promoKeyActions[17] = 11;
                    promoKeyActions[18] = 25;
                    promoKeyActions[19] = 26;
                    // Without promo entries the menu uses the list without id 30, which the
                    // cursor-to-item shift in state 8 relies on.
                    if (!MenuScreen.hasEntries) {
                        mainMenuIds = mainMenuIdsNoPromo;
                    }
                    break;
                }
            // Loader screen: one resource per frame from the current list, a progress bar, then a
            // jump to nextState.
            case 1:
                jinglePending = true;
                // At most one resource is loaded per frame so the bar is redrawn between steps;
                // past the end of the list nothing more loads.
                if (loadStep < loadLists[loadListIndex].length) {
                    currentOpcode = loadLists[loadListIndex][loadStep];
                    runLoaderStep(currentOpcode);
                    loadStep++;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The bar shows loadStep out of the list length, e.g. 3 of 12 steps done.
                drawProgressBar(GameCanvas.graphics, GameCanvas.height - 15, loadStep, loadLists[loadListIndex].length);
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
                        initContinueMenu();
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
                            startHostAnimation(1);
                            buildMessage();
                            break;
                        }
                        if (mode == 2) {
                            // Runs only for substate 21, since the first test is implied by the
                            // second.
                            if (state != 3 && state == 21) {
                                runTimeUp = false;
                                boxRepaintFrames = 0;
                                cursorMoveKind = -1;
                                // Rebuilds the mode 2 question layout from sprite frame sizes.
                                // Example with screen height 128, boardHeight 20, answerRowHeight 10,
                                // statusFrameHeight 16: questionBoxY ends as 33 + ((128 - 33 - 16)
                                // >> 1) + 8 = 80.
                                columnSpacing = 36;
                                categoryAreaHeight = 68;
                                cachedImage = null;
                                boardHeight = sprites[11].getFrameHeight(0);
                                boardWidth = sprites[11].getFrameWidth(2);
                                cellHeight = sprites[12].getFrameHeight(1);
                                timerBoxWidth = sprites[12].getFrameWidth(0);
                                timerBoxHeight = sprites[12].getFrameHeight(0);
                                bannerWidth = sprites[24].getFrameWidth(0);
                                questionBoxY = boardHeight + answerRowHeight
                                        + (GameCanvas.height - (3 + boardHeight + answerRowHeight) - statusFrameHeight >> 1) + 4;
                                answerListY = boardHeight;
                                questionBoxY = 3 + boardHeight + answerRowHeight
                                        + (GameCanvas.height - (3 + boardHeight + answerRowHeight) - statusFrameHeight >> 1) + 8;
                                // Reserves four answer rows of answerRowHeight * 5 / 4 and centres them
                                // in the answer area: with answerRowHeight 10, 128 - 68 + ((68 - 50) >>
                                // 1) - 8 = 61.
                                categoryListY = GameCanvas.height - categoryAreaHeight
                                        + (categoryAreaHeight - 4 * answerRowHeight * 5 / 4 >> 1) - 8;
                                // The inner assignment sets answerListY to 3 + boardHeight +
                                // 15, and runEndStatusY sits one font height below it, e.g. 38 and
                                // 48 for a 20-pixel frame.
                                runEndStatusY = (answerListY = 3 + boardHeight + 15) + answerRowHeight;
                                blinkOn = true;
                                blinkCount = 0;
                            }
                            break;
                        }
                        // In mode 4, substate 5 shows popup 126 and resumes the round instead
                        // of the substate 5 popup used by other modes.
                        if (mode == 4 && state == 5) {
                            setLabelText(126, true, 0);
                            prepareDuelQuestion();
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
                    nextAutoAdvanceTime = gameClockMs + 4000L;
                    currentOpcode = 0;
                    // List 0 loads from its start, also when a new start finds the last list's count.
                    loadStep = 0;
                } else if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    sprites[0].paint(GameCanvas.graphics, 0, GameCanvas.width / 2 - sprites[0].getFrameWidth(0) / 2,
                            GameCanvas.height / 2 - sprites[0].getFrameHeight(0) / 2, 0);
                    needsRedraw = false;
                }
                // The splash always loads from list 0, one step per frame, while the logo is
                // shown.
                loadListIndex = 0;
                if (loadStep < loadLists[loadListIndex].length) {
                    currentOpcode = loadLists[loadListIndex][loadStep];
                    runLoaderStep(currentOpcode);
                    loadStep++;
                }
                // Both must hold: step 28 loaded and 4000 ms passed, so a slow load keeps the logo
                // up longer.
                if (currentOpcode == 28 && gameClockMs > nextAutoAdvanceTime) {
                    setState(3, -1, -1);
                    nextAutoAdvanceTime = gameClockMs + 4000L;
                }
                // Progress is loadStep out of the length of list 0.
                drawProgressBar(GameCanvas.graphics, splashProgressY, loadStep, loadLists[loadListIndex].length);
                break;
            case 3:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // The second and third splash screens draw frames 2 and 1 centred and each
                    // stays 4000 ms of gameClockMs.
                    sprites[0].paint(GameCanvas.graphics, 2, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    needsRedraw = false;
                }
                if (gameClockMs > nextAutoAdvanceTime) {
                    setState(4, -1, -1);
                    nextAutoAdvanceTime = gameClockMs + 4000L;
                }
                break;
            case 4:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    sprites[0].paint(GameCanvas.graphics, 1, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                    needsRedraw = false;
                }
                if (gameClockMs > nextAutoAdvanceTime) {
                    setState(5, -1, -1);
                    nextAutoAdvanceTime = gameClockMs + 4000L;
                }
                break;
            case 5:
                if (needsRedraw || GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // Wraps string 26 to the screen width and draws it centred.
                    short[] lines = font.wrapText(GameCanvas.getString(26), GameCanvas.width);
                    font.drawWrappedLines(GameCanvas.graphics, GameCanvas.getString(26), lines,
                            GameCanvas.width >> 1, GameCanvas.height >> 1, 0, 10, Graphics.HCENTER | Graphics.VCENTER);
                    needsRedraw = false;
                }
                // Unlike the earlier splashes no new deadline is set here, and dropping sprites[0]
                // frees the splash sheet; states 2 to 4 draw from it, so they must not run again
                // after this.
                if (gameClockMs > nextAutoAdvanceTime) {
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
                    messageFont.setCurrentFont(0);
                    drawFontText(0, messageFont, GameCanvas.getString(12), GameCanvas.width >> 1, soundPromptY, Graphics.HCENTER | Graphics.VCENTER);
                    font.setCurrentFont(yesState == 0 ? 2 : 1);
                    font.drawText(GameCanvas.graphics, GameCanvas.getString(18), GameCanvas.width >> 1, upperOptionY, Graphics.HCENTER | Graphics.TOP);
                    font.setCurrentFont(noState == 3 ? 1 : 2);
                    font.drawText(GameCanvas.graphics, GameCanvas.getString(19), GameCanvas.width >> 1, lowerOptionY, Graphics.HCENTER | Graphics.TOP);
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
                previousRunState = 7;
                setSoftKeys(-1, -1);
                drawSoftKeys();
                if (GameCanvas.justResumed) {
                    playTrack(0);
                }
                // Unless a full redraw is due, drawing is clipped to the prompt strip at
                // screen height - promptBarHeight, one font line high, so only that strip is refreshed
                // each frame.
                if (!needsRedraw && !GameCanvas.justResumed) {
                    GameCanvas.setClipRect(0, GameCanvas.height - promptBarHeight, GameCanvas.width, font.getHeightOf(0));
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
                            GameCanvas.height - promptBarHeight, Graphics.HCENTER | Graphics.TOP);
                }
                // Uses the key read at the top of the frame; key 5 reloads a text range from the
                // language pack and goes to state 27.
                if (keyAction == 5) {
                    GameCanvas.loadPatchedStrings(languagePackPath, 0, 1);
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
                        if (previousRunState != 23 && previousRunState != 24 && previousRunState != 25 && previousRunState != 7) {
                            playTrack(0);
                        }
                        // all promos removed: drop the more-games entry from the main menu
                        if ("MBRC=DEL;11FR=DEL;CSIM=DEL;".equals(GloftQPUC.instance.getAppProperty("IGP-PROMOS"))
                                || "MBRC=del;11FR=del;CSIM=del;"
                                .equals(GloftQPUC.instance.getAppProperty("IGP-PROMOS"))) {
                            // Runs inside out: moreGamesItem takes soundItem's value, then
                            // help, about and exit follow it by one each, giving 2, 3, 4 and 5
                            // with the startup values.
                            exitItem = (aboutItem = (helpItem = (moreGamesItem = soundItem) + 1) + 1) + 1;
                            allPromosDeleted = true;
                            // Rewrites the first five entries without id 30; the sixth slot is
                            // left as it was, and the allPromosDeleted branches below stop the cursor
                            // before it.
                            mainMenuIds[0] = 28;
                            mainMenuIds[1] = 31;
                            mainMenuIds[2] = 32;
                            mainMenuIds[4] = 37;
                            mainMenuIds[3] = 34;
                        }
                    }
                    jinglePending = true;
                    drawMainMenu();
                    if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {
                        if (keyAction == 18 || keyAction == 5) {
                            // When the promo is not enabled the list lacks the more-games entry,
                            // so positions from moreGamesItem on are shifted up by one to match
                            // the index constants. Example: cursor 1 becomes item 2, soundItem.
                            int item = focusedItem;
                            if (!allPromosDeleted && !MenuScreen.hasEntries && focusedItem >= moreGamesItem) {
                                item++;
                            }
                            // Item 0 starts a new round at once in play mode 1; item -1 goes to
                            // the continue menu when a profile exists, otherwise to name entry
                            // with a fresh profile.
                            if (item == 0) {
                                stopMusic();
                                quickPlay = true;
                                setState(17, 0, 2);
                                mode = 1;
                                gameplayEnded = false;
                                initSeatOrder();
                                initOpponentDifficulty();
                            } else if (item == -1) {
                                stopMusic();
                                quickPlay = false;
                                if (hasName) {
                                    setState(11, -1, -1);
                                    initContinueMenu();
                                } else {
                                    setState(9, -1, -1);
                                    resetNameInput();
                                    resetPlayerData();
                                }
                                needsRedraw = true;
                            } else if (item == soundItem) {
                                // The assignment toggles musicEnabled and the test uses the new value,
                                // so the music starts or stops to match.
                                if (musicEnabled = !musicEnabled) {
                                    playTrack(0);
                                } else {
                                    stopMusic();
                                }
                                mainMenuDirty = true;
                            } else if (item == moreGamesItem) {
                                setState(20, -1, -1);
                            } else if (item == helpItem) {
                                setState(23, -1, -1);
                                // Help and about start from their first page.
                                resetTextPage();
                            } else if (item == aboutItem) {
                                setState(24, -1, -1);
                                resetTextPage();
                            } else if (item == exitItem) {
                                setState(25, -1, -1);
                            }
                        }
                        // Key 1 moves up, stopping at -1. The window scrolls back while
                        // firstVisibleItem is positive and the cursor is below length - visible +
                        // 2, one entry less when allPromosDeleted.
                        if (keyAction == 1) {
                            if (!allPromosDeleted) {
                                if (focusedItem < mainMenuIds.length - visibleItemCount + 2 && firstVisibleItem > 0) {
                                    firstVisibleItem--;
                                }
                            } else if (focusedItem < mainMenuIds.length - 1 - visibleItemCount + 2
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
                            if (!allPromosDeleted) {
                                if (focusedItem < mainMenuIds.length - 1) {
                                    canScrollDown = true;
                                }
                            } else if (focusedItem < mainMenuIds.length - 1 - 1) {
                                canScrollDown = true;
                            }
                        } else if (keyAction == 2) {
                            if (!allPromosDeleted) {
                                if (focusedItem == mainMenuIds.length - 1) {
                                    focusedItem = mainMenuIds.length - 1;
                                } else {
                                    focusedItem++;
                                }
                            } else if (focusedItem == mainMenuIds.length - 1 - 1) {
                                focusedItem = mainMenuIds.length - 1 - 1;
                            } else {
                                focusedItem++;
                            }
                            if (!allPromosDeleted) {
                                if (focusedItem > -1 && focusedItem < visibleItemCount - 1) {
                                    firstVisibleItem = 0;
                                } else if (firstVisibleItem + visibleItemCount != mainMenuIds.length) {
                                    firstVisibleItem++;
                                }
                                if (focusedItem == mainMenuIds.length - 1) {
                                    canScrollDown = false;
                                }
                            } else {
                                if (focusedItem > -1 && focusedItem < visibleItemCount - 1) {
                                    firstVisibleItem = 0;
                                } else if (firstVisibleItem + visibleItemCount != mainMenuIds.length - 1) {
                                    firstVisibleItem++;
                                }
                                if (focusedItem == mainMenuIds.length - 1 - 1) {
                                    canScrollDown = false;
                                }
                            }
                            if (focusedItem > -1) {
                                canScrollUp = true;
                            }
                        }
                        // Any key marks the menu for redraw and drops other queued key presses.
                        mainMenuDirty = true;
                        GameCanvas.clearKeyStates();
                    }
                    break;
                }
            case 9:
                {
                    Graphics g = GameCanvas.graphics;
                    // measureText sets SpriteSheet.lastTextWidth, so it must run before the cursor
                    // offset is read from it.
                    font.measureText(committedName);
                    int cursorOffset = SpriteSheet.lastTextWidth - 1;
                    int nameX = (GameCanvas.width >> 1) - nameBoxHalfWidth;
                    int nameY = (GameCanvas.height >> 1) + (nameBoxHeight >> 1);
                    if (needsRedraw || GameCanvas.justResumed) {
                        sprites[4].paint(g, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);
                        sprites[10].paint(g, 0, GameCanvas.width >> 1, 50, 0);
                        drawFontText(0, font, GameCanvas.getString(39), GameCanvas.width >> 1, 60, Graphics.HCENTER | Graphics.VCENTER);
                        sprites[10].paint(g, 9, GameCanvas.width >> 1,
                                (GameCanvas.height >> 1) + nameBoxHeight - 1 - 10, 0);
                        drawFontText(0, font, GameCanvas.getString(38), (GameCanvas.width >> 3) + 2, nameY - 10, Graphics.TOP | Graphics.LEFT);
                        short[] lines = font.wrapText(GameCanvas.getString(42), (GameCanvas.width << 1) / 3);
                        font.drawWrappedLines(g, GameCanvas.getString(42), lines, GameCanvas.width >> 1,
                                (GameCanvas.height >> 1) + 48 - 10, 0, 10, Graphics.HCENTER | Graphics.VCENTER);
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
                            (GameCanvas.height >> 1) + nameBoxHeight - 1 - 10, 0);
                    GameCanvas.setClipRect(savedClipX, savedClipY - 10, savedClipWidth, savedClipHeight);
                    drawFontText(0, font, playerName, nameX, nameY - 10, Graphics.TOP | Graphics.LEFT);
                    // blinking underline cursor
                    if (playerName.length() < 4 && GameCanvas.frameCount % 4 <= 1) {
                        g.drawLine(nameX + cursorOffset, nameY - 10 + font.getHeight(),
                                nameX + cursorOffset + 5, nameY - 10 + font.getHeight());
                        g.drawLine(nameX + cursorOffset, nameY - 10 + font.getHeight() + 1,
                                nameX + cursorOffset + 5, nameY - 10 + font.getHeight() + 1);
                    }
                    // a pending character is committed after one second without key presses
                    if (pendingChar != '\0' && gameClockMs - lastNameTapTime > 1000L && committedName.length() < 4) {
                        committedName = playerName = new StringBuffer().append(committedName).append(pendingChar).toString();
                        lastNameTapKey = -1;
                        pendingChar = '\0';
                        nameTapIndex = 0;
                    }
                    // Key 3 deletes the last character, but only when no character is pending.
                    if ((keyAction = GameCanvas.firstPressedKey()) == 3) {
                        if (playerName.length() > 0 && pendingChar == '\0') {
                            committedName = playerName = playerName.substring(0, playerName.length() - 1);
                            lastNameTapKey = -1;
                            pendingChar = '\0';
                            nameTapIndex = 0;
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Key 18 accepts a name of 3 or more characters, saves the profile and moves
                    // to avatar choice; shorter names are ignored.
                    if (keyAction == 18) {
                        if (playerName.length() >= 3) {
                            setState(15, -1, -1);
                            initLevelSelect();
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
                    if (lastNameTapKey != keyAction && pendingChar != '\0' && keyAction >= 6 && keyAction <= 15) {
                        committedName = playerName = new StringBuffer().append(committedName).append(pendingChar).toString();
                        nameTapIndex = 0;
                    }
                    // Names are capped at 4 committed characters; further digit presses are
                    // dropped.
                    if (committedName.length() >= 4) {
                        lastNameTapKey = -1;
                        pendingChar = '\0';
                        break;
                    }
                    // keypad text entry: repeated presses cycle through the key's characters
                    if (keyAction >= 6 && keyAction <= 15) {
                        lastNameTapKey = keyAction;
                        lastNameTapTime = gameClockMs;
                        int length = keypadLetters[keyAction - 6].length;
                        try {
                            pendingChar = keypadLetters[keyAction - 6][nameTapIndex];
                        } catch (Exception e1) {
                            pendingChar = keypadLetters[keyAction - 6][0];
                        }
                        playerName = new StringBuffer().append(committedName).append(pendingChar).toString();
                        if (++nameTapIndex >= length) {
                            nameTapIndex = 0;
                        }
                        needsRedraw = true;
                    }
                    break;
                }
            case 11:
                // Continue menu: entry 0 resets the game, saves and goes to level select; entry 1
                // shows statistics (state 12); entry 2 shows info page 3 (state 14).
                drawContinueMenu(GameCanvas.graphics);
                if ((keyAction = GameCanvas.firstPressedKey()) == 18 || keyAction == 5) {
                    switch (continueMenuCursor) {
                        case 0:
                            initSeatOrder();
                            setState(16, -1, -1);
                            initLevelSelect();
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
                    if (continueMenuCursor > 0) {
                        continueMenuCursor--;
                    } else {
                        continueMenuCursor = 0;
                    }
                    if (continueMenuCursor > 0 && continueMenuCursor < continueMenuTextIds.length - 1) {
                        continueCanScrollUp = true;
                        continueCanScrollDown = true;
                    } else {
                        continueCanScrollUp = false;
                    }
                    needsRedraw = true;
                    break;
                }
                // Key 2 moves down and stops at the last entry, turning the down arrow off there.
                if (keyAction == 2) {
                    if (continueMenuCursor == continueMenuTextIds.length - 1) {
                        continueCanScrollDown = false;
                        continueMenuCursor = continueMenuTextIds.length - 1;
                    } else {
                        continueCanScrollUp = true;
                        continueMenuCursor++;
                    }
                    if (continueMenuCursor > 0 && continueMenuCursor < continueMenuTextIds.length - 1) {
                        continueCanScrollUp = true;
                        continueCanScrollDown = true;
                    } else if (continueMenuCursor == continueMenuTextIds.length - 1) {
                        continueCanScrollDown = false;
                    }
                    needsRedraw = true;
                }
                break;
            case 12:
                // These screens share drawMessagePage and handleMessagePageKeys with different page
                // numbers; statistics uses drawStatistics instead.
                drawStatistics(GameCanvas.graphics);
                handleMessagePageKeys(4);
                break;
            case 14:
                drawMessagePage(GameCanvas.graphics, 3);
                handleMessagePageKeys(3);
                break;
            case 15:
                // Avatar choice: four avatars drawn at x = w/8 + i*w/4 (16, 48, 80 and 112 on a
                // 128-wide screen), a 31 by 31 frame around the chosen one and its large picture
                // below.
                if (needsRedraw) {
                    sprites[4].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
                    for (int avatarIndex = 0; avatarIndex < 4; avatarIndex++) {
                        sprites[2].paint(GameCanvas.graphics, 0, GameCanvas.width / 8 + avatarIndex * GameCanvas.width / 4,
                                GameCanvas.height / 4 + 6, 0);
                        sprites[16 + avatarIndex].paint(GameCanvas.graphics, 4, GameCanvas.width / 8 + avatarIndex * GameCanvas.width / 4,
                                GameCanvas.height / 4 + 4, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    GameCanvas.graphics.setColor(65280);
                    GameCanvas.graphics.drawRect(GameCanvas.width / 8 + selectedAvatar * GameCanvas.width / 4 - 16,
                            GameCanvas.height / 4 - 12, 31, 31);
                    sprites[16 + selectedAvatar].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, GameCanvas.height, 0);
                    drawFontText(0, font, GameCanvas.getString(40), GameCanvas.width >> 1, 10, Graphics.HCENTER | Graphics.VCENTER);
                    sprites[2].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, GameCanvas.height - 10, 0);
                    drawFontText(0, font, playerName, GameCanvas.width >> 1, GameCanvas.height - 10, Graphics.HCENTER | Graphics.VCENTER);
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
                        initLevelSelect();
                        initSeatOrder();
                        break;
                    // Key 19 goes back to the continue menu when a profile exists, otherwise back
                    // to name entry with a fresh profile.
                    case 19:
                        if (hasName) {
                            setState(11, -1, -1);
                            initContinueMenu();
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
                    drawLevelSelect();
                    // The level under the cursor is levelCursor itself when all levels are listed,
                    // otherwise levelCursor + 4.
                    int level = allLevelsListed ? levelCursor : levelCursor + 4;
                    keyAction = GameCanvas.firstPressedKey();
                    // in cheat mode the last code digit sets the highest unlocked level
                    if (cheatMode && keyAction == 16) {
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
                            initLevelSelect();
                        }
                        needsRedraw = true;
                        break;
                    }
                    // Starting needs key 18 or 5 and a cursor not above maxLevel; otherwise
                    // the keys handle back and movement.
                    if (keyAction != 18 && keyAction != 5 || levelCursor > maxLevel) {
                        if (keyAction == 19) {
                            // Back goes to the continue menu when a profile exists, else to avatar
                            // choice.
                            if (hasName) {
                                setState(11, -1, -1);
                                initContinueMenu();
                                break;
                            }
                            setState(15, -1, -1);
                            break;
                        }
                        if (keyAction == 1) {
                            if (levelCursor > 0) {
                                levelCursor--;
                                needsRedraw = true;
                            }
                            break;
                        }
                        // Down is bounded by 3 when all levels are listed and by -1 otherwise, so
                        // the cursor cannot move down in the second case.
                        if (keyAction == 2 && levelCursor < (allLevelsListed ? 4 : 0) - 1) {
                            levelCursor++;
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Start and current level both take the chosen level; the game is marked as in
                    // progress and saved before play begins.
                    playerStartLevel = curLevel = allLevelsListed ? levelCursor : levelCursor + 4;
                    gameInProgress = true;
                    mode = 1;
                    gameplayEnded = false;
                    initOpponentDifficulty();
                    setState(17, 0, 2);
                    saveData();
                    jinglePending = true;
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
                    // browser to page 0 of the first entry. MenuScreen.progress starts at -1 so
                    // loading begins with resource 0.
                    stopMusic();
                    promoVisited = true;
                    saveData();
                    setState(8, -1, -1);
                    MenuScreen.glyphSet = 0;
                    MenuScreen.statusText = GameCanvas.getString(20);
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
                    previousRunState = GameCanvas.runState;
                    Graphics g = GameCanvas.graphics;
                    if (needsRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                        // Help: title string 32 with small arrows drawn line by line on each side,
                        // then page string 79 + helpAboutPage wrapped to LayoutConstants.pageTextWidth.
                        drawFontText(0, font, GameCanvas.getString(32), 64, LayoutConstants.titleY, Graphics.HCENTER | Graphics.VCENTER);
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
                        String pageText = GameCanvas.getString(79 + helpAboutPage);
                        messageFont.measureText(pageText);
                        messageFont.lineSpacing = pageLineSpacing;
                        messageLineBreaks = messageFont.wrapText(pageText, LayoutConstants.pageTextWidth);
                        messageFont.setCurrentFont(0);
                        messageFont.drawWrappedLines(g, pageText, messageLineBreaks, 64, 64, 0, 20, Graphics.HCENTER | Graphics.VCENTER);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    // Key 3 goes back a page with wrap: from 0, (-1 + 3) % 3 = 2.
                    if (keyAction == 3) {
                        helpAboutPage = (--helpAboutPage + 3) % 3;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 4) {
                        // Key 4 goes forward with wrap: from 2, 3 % 3 = 0.
                        helpAboutPage = ++helpAboutPage % 3;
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
                    previousRunState = GameCanvas.runState;
                    Graphics g = GameCanvas.graphics;
                    if (needsRedraw) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                        drawFontText(0, font, GameCanvas.getString(34), 64, LayoutConstants.titleY, Graphics.HCENTER | Graphics.VCENTER);
                        String pageText;
                        // '#' in the page text is replaced by the application version
                        if ((pageText = GameCanvas.getString(82 + helpAboutPage)).indexOf(35) != -1) {
                            int hashIndex = pageText.indexOf("#");
                            if ((messageBuffer = new StringBuffer()).length() > 0) {
                                messageBuffer.delete(0, messageBuffer.length());
                            }
                            messageBuffer.append(pageText);
                            messageBuffer.delete(hashIndex, hashIndex + 1);
                            messageBuffer.insert(hashIndex, GloftQPUC.instance.getAppProperty("MIDlet-Version"));
                            pageText = messageBuffer.toString();
                            messageBuffer = null;
                        }
                        messageFont.measureText(pageText);
                        messageFont.lineSpacing = pageLineSpacing;
                        messageLineBreaks = messageFont.wrapText(pageText, LayoutConstants.pageTextWidth);
                        messageFont.setCurrentFont(0);
                        g.setColor(16777215);
                        int leftY = LayoutConstants.titleY - 2;
                        g.drawLine(44, leftY, 44, leftY + 4);
                        g.drawLine(43, leftY + 1, 43, leftY + 3);
                        g.drawLine(42, leftY + 2, 42, leftY + 2);
                        int rightY = LayoutConstants.titleY - 2;
                        g.drawLine(84, rightY, 84, rightY + 4);
                        g.drawLine(85, rightY + 1, 85, rightY + 3);
                        g.drawLine(86, rightY + 2, 86, rightY + 2);
                        messageFont.drawWrappedLines(g, pageText, messageLineBreaks, 64, 64, 0, 20, Graphics.HCENTER | Graphics.VCENTER);
                        setSoftKeys(-1, 2);
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    if (keyAction == 3) {
                        // About has 13 pages with the same wrapping as help: from 0, (-1 + 13) %
                        // 13 = 12.
                        helpAboutPage = (--helpAboutPage + 13) % 13;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 4) {
                        helpAboutPage = ++helpAboutPage % 13;
                        needsRedraw = true;
                        break;
                    }
                    if (keyAction == 19) {
                        setState(8, -1, -1);
                    }
                    break;
                }
            case 25:
                previousRunState = GameCanvas.runState;
                // Exit screen: stops the music and shows info page 2; leaving it is handled by
                // handleMessagePageKeys.
                stopMusic();
                drawMessagePage(GameCanvas.graphics, 2);
                handleMessagePageKeys(2);
                pauseCanScrollDown = true;
                break;
            case 27:
                if (GameCanvas.justResumed) {
                    playTrack(0);
                }
                // Loads the menu resources within one frame and goes straight to the main menu.
                initMenuArrows();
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
                        if (menuFocus < pauseMenuTextIds.length - visibleCount + 2 && firstVisible > 0) {
                            firstVisible--;
                        }
                        if (menuFocus > 0) {
                            menuFocus--;
                        } else {
                            menuFocus = 0;
                        }
                        if (menuFocus > 0) {
                            pauseCanScrollUp = true;
                        } else {
                            pauseCanScrollUp = false;
                            pauseCanScrollDown = true;
                        }
                        if (menuFocus < pauseMenuTextIds.length - 1) {
                            pauseCanScrollDown = true;
                        }
                    } else if (keyAction == 2) {
                        if (menuFocus == pauseMenuTextIds.length - 1) {
                            menuFocus = pauseMenuTextIds.length - 1;
                        } else {
                            menuFocus++;
                        }
                        if (menuFocus > 0 && menuFocus < visibleCount - 1) {
                            firstVisible = 0;
                        } else if (firstVisible + visibleCount != pauseMenuTextIds.length) {
                            firstVisible++;
                        }
                        if (menuFocus == pauseMenuTextIds.length - 1) {
                            pauseCanScrollDown = false;
                            pauseCanScrollUp = true;
                        } else {
                            canScrollDown = true;
                        }
                        if (menuFocus > 0) {
                            pauseCanScrollUp = true;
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
                drawMessagePage(GameCanvas.graphics, 0);
                handleMessagePageKeys(0);
                break;
            case 31:
                drawMessagePage(GameCanvas.graphics, 1);
                handleMessagePageKeys(1);
                break;
            case 32:
                {
                    int promoKey = 0;
                    // Every held key is read and released; a later key code overwrites an earlier
                    // one, so the highest held code sets the action.
                    for (int k = 0; k != promoKeyActions.length; k++) {
                        if (GameCanvas.isKeyHeld(k)) {
                            promoKey = promoKeyActions[k];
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
                                    // Loads one resource per frame. progress is compared before it
                                    // is raised: from -1 it loads 0 to 4 in turn, step 5 loads 5 +
                                    // itemType, step 6 loads resource 13, and when the old
                                    // value reaches progressMax (6) the browser moves to state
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
                                                // to itemCount - 1.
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
                                            // below advances the page because leftArrowActive is not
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
                // Confirmation for offeredLevel: key 18 starts a round at that level in play mode
                // 1, key 19 drops it and returns to the main menu.
                drawFontText(0, font, GameCanvas.getString(76), GameCanvas.width >> 1, GameCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                setSoftKeys(1, 2);
                drawSoftKeys();
                switch (GameCanvas.firstPressedKey()) {
                    case 18:
                        mode = 1;
                        gameplayEnded = false;
                        curLevel = offeredLevel;
                        offeredLevel = -1;
                        initSeatOrder();
                        setState(17, 0, 2);
                        jinglePending = true;
                        break;
                    case 19:
                        offeredLevel = -1;
                        setState(8, -1, -1);
                        jinglePending = true;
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
        if (showFrameRate) {
            saveClip();
            GameCanvas.graphics.setClip(0, 0, GameCanvas.width, 20);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, 20);
            if (font != null) {
                font.drawText(GameCanvas.graphics,
                        new StringBuffer().append(GameCanvas.fps / 100 - 1).append("").toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        if (cheatMode) {
            GameCanvas.graphics.setColor(16711680);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the marker sits in the top-left
            // corner.
            GameCanvas.graphics.drawString("C", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (questionCheckMode) {
            GameCanvas.graphics.setColor(16711680);
            // Shows level and question 1-based; anchor 24 is Graphics.TOP | Graphics.RIGHT,
            // placing the text against the right edge.
            GameCanvas.graphics.drawString(new StringBuffer().append("Level[").append(randomLevel + 1).append("]Q[")
                    .append(questionNumber + 1).append("]").toString(), GameCanvas.width, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

/*
 * Keeps player progress and audio state in static fields on a full-screen game canvas. saveData
 * packs the progress fields into one fixed-layout byte record and writes it to the "QPUC" record
 * store, overwriting record 1 when one exists. resetPlayerData zeroes the same fields and saves
 * them. Audio uses a single MIDI Player built from preloaded byte streams; stopMusic closes it
 * and sets currentTrack to -1, so the next playTrack rebuilds it, and pause relies on this.
 */

    GameController(Object context, Object displayInstance) {
        super(context, displayInstance);
        instance.setFullScreenMode(true);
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

    private static void saveData() throws Exception {
        byte[] record = new byte[SaveLayout.recordSize];

        // Byte 0 holds the name length and the name bytes start at offset 1, while the avatar byte
        // sits at offset 5.
        writeByte(record, 0, (byte) playerName.length());
        writeBytes(record, 1, playerName.getBytes());

        writeByte(record, 5, (byte) selectedAvatar);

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
        writeBytes(record, 15, categoryUsed);

        writeByte(record, SaveLayout.playingOffset,
                (byte) (gameInProgress ? 1 : 0));
        writeByte(record, SaveLayout.igpVisitedOffset,
                (byte) (promoVisited ? 1 : 0));

        String storeName = "QPUC";
        try {
            // Record ID 1 is the first ID a new store hands out, so overwriting it keeps the save
            // to a single record.
            openRecordStore(storeName);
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
        sb.append("playerIsPlaying:").append(gameInProgress);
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
        gameInProgress = false;

        saveData();

        hasName = false;
    }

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
