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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameController extends GameScreen {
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
	static final int smallGap = (20 * ScreenMetrics.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Vertical step between menu rows in drawChoiceList. It is 15 at a height of 160 and 30 at
	 * 320.
	 */
	private static int rowHeight = (30 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	/**
	 * Negative design values round toward zero because Java integer division truncates. At height
	 * 160: (-4 + 1) / 2 = -1, minus 2 gives -3, which lifts the row sprite 3 pixels above the text
	 * row.
	 */
	private static int itemOffsetY = (-4 * ScreenMetrics.defaultHeight / 160 + 1) / 2 - 2;
	/**
	 * Horizontal shift applied to the text of the row matching difficulty, so it clears the image
	 * drawn beside it. At width 120: (10 + 1) / 2 = 5.
	 */
	private static int fillOrder = (10 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	/**
	 * Scaled by width rather than height. At width 120: (-35 + 1) / 2 truncates to -17.
	 */
	private static int titleOffsetY = (-35 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int buttonY1 = (80 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int buttonY2 = (130 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int bottomY = (190 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int buttonY3 = (192 * ScreenMetrics.defaultWidth / 120 + 1) / 2 - 8;
	private static int cursorOffsetY = (48 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int barHeight = (40 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int footerY2 = (156 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int boxWidth2 = (200 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int borderInset = (6 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int barWidth = (116 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int barHeight2 = (4 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int panelWidth = (300 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int iconY2 = (20 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int buttonHeight = (34 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int iconSize = (25 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int halfButtonGap = (50 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	private static int footerGap = (35 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int bodyHeight = (160 * ScreenMetrics.defaultWidth / 120 + 1) / 2;

	/**
	 * Depends on defaultHeight, not width, despite being an x value. At a height of 160 these give
	 * 40 and 110.
	 */
	private static int leftX = (ScreenMetrics.defaultHeight >> 1) - 40;
	private static int rightX = (ScreenMetrics.defaultHeight >> 1) + 30;

	/**
	 * Row index that drawChoiceList styles differently: font 2, text shifted by fillOrder and
	 * backgroundImage beside it.
	 */
	private static int difficulty = 1;
	private static int questionIndex;
	private static int frameCounter;
	private static int scrollOffset;
	// chained assignment: questionIndex = 2, frameCounter = 3, scrollOffset = 4, cycleLength = 5
	private static int cycleLength = (scrollOffset = (frameCounter = (questionIndex = 1 + 1) + 1) + 1) + 1;
	private static int timeLimit = 60;
	
	private static int[] menuTextIds = new int[]
	{
		32,
		57,
		76,
		88 };
	
	private static int[] helpTextIds = new int[]
	{
		44,
		45,
		46,
		47,
		48 };
	
	private static int helpIndex = 0;
	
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
	private static int focusedItem = -1;
	/**
	 * Number of rows drawChoiceList draws, not an index. It must keep firstVisibleItem +
	 * focusIndex within menuIds.length.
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
	private static boolean drawHud = false;
	
	private static int selectedIndex;
	
	private static int[] order = new int[]
	{
		0,
		1,
		2,
		3 };
	
	private static int[] grid;

	private static int hideTimer;
	private static int animStep;
	
	private static AnimationPlayer backButton;
	private static AnimationPlayer leftMenu;
	private static AnimationPlayer levelFont;
	private static AnimationPlayer rightMenu;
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
	
	private static int correctIndex = 0;
	private static int state;
	private static int mode = 1;
	private static int activeColumn;
	
	private static boolean awaitingInput;
	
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
	private static byte[] flags;
	
	private static boolean inputEnabled;
	private static int filledCount;
	private static int[] answerSlots;

	private static int[] itemLocked;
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
	private static boolean[] choiceFlags;
	private static String[][] choiceLabels;
	private static int[][] choiceValues;
	
	private static int currentColumn;
	private static int bestScore;
	
	private static boolean pendingRoll;
	private static boolean blinkOn = true;
	
	private static long lastSoundTime;
	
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

	private static int clipX;
	private static int clipY2;
	private static int clipW;

	private static int channelIndex;
	private static int[] anchorPos = { 0, 0 };
	private static int channelVolume;
	private static int boxHeight;
	private static int boxWidth;
	
	private static boolean[] channelEnabled = new boolean[4];
	private static boolean introDone;
	private static boolean isFirstOption;
	private static boolean exitRequested;
	private static boolean backRequested;
	
	private static boolean active;
	private static int clickX;
	private static int clickY;
	private static int buttonIndex;
	private static int[] clickRegions;
	private static int hitCount;
	private static int[] hitRegions;
	
	private static String correctWord;
	private static String helpBody;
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
	private static int charStart;
	private static int charCount;
	private static short[] charWidths;
	private static short[] charWidths2;
	
	private static boolean needsRedraw = false;
	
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
	private static String pageTitle = null;
	
	private static byte[] localeIndex;
	
	private static long nextAutoAdvanceTime;
	
	private static long endClock;
	private static long idleClock;
	private static long answerStartMs;
	private static long hurryMs;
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
	private byte[] frameBytes;
	
	private static int[] frameOffsets;
	private static short[] frameShorts;
	
	private static int currentOpcode;
	private static int blinkCount;
	
	private static int frameStep = 1;
	private static int defaultPadding = 1;
	
	private static int[] frameTable = null;
	
	private static long frameTimer;
	private static int selectedAvatar = 0;
	private static long frameElapsed;
	
	private static boolean frameReady;
	
	private static String[] choiceLabels2 = new String[4];
	private static boolean frameLoaded;
	private static String playerName;

	private static String frameSubtitle;

	private static long frameDuration;

	private static int cursorPos2;

	private static char charSeparator;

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
	
	private static char[][] accentChars = new char[][]
	{
		{ 192, 194 },
		{ 200, 201, 202, 203 }
	};
	
	private static char[] vowelChars = new char[]
	{
		'A', 'E'
	};
	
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
	private static int buttonFocus;
	
	private static int[] menuKeys = new int[]
	{ 37, 78, 23, 25, -1 };
	/**
	 * Text ids indexed by row number in drawChoiceList. Id 30 draws no text, and id 31 is replaced
	 * by string 13 followed by string 18 or 19 depending on musicEnabled.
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
	private static boolean cheatMenuEnabled = false;
	
	/**
	 * Chooses the y positions of the blinking cursor. drawChoiceList rewrites it for every row, so
	 * the value left by the last row drawn is what the next call reads.
	 */
	private static boolean cursorVisible = true;
	
	private static int selectedOption = 1;
	
	private static int savedX;
	private static int savedY;
	
	private static boolean inSettings;
	
	private static int gridSelection;
	
	private static int slotX1 = (115 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int slotY1 = (155 * ScreenMetrics.defaultHeight / 160 + 1) / 2 + 12;
	private static int buttonY = (125 * ScreenMetrics.defaultWidth / 120 + 1) / 2;
	private static int footerY = (165 * ScreenMetrics.defaultHeight / 160 + 1) / 2;
	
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
	
	private static long elapsedTime;
	
	private static boolean exitPending;
	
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
	private static int[] iconFrameX = { 3, 8, 12 };
	private static int[] iconFrameY = { 8, 12, 17 };
	private static int[] iconFrameW = { 26, 42, 45 };
	private static int[] iconFrameH = { 35, 50, 60 };
	private static int[] iconFrameOffX = { 30, 30, 40 };
	private static int[] iconFrameOffY = { 40, 50, 50 };
	private static int[] iconFrameDelay = { 45, 65, 75 };
	private static int[] iconFrameHold = { 50, 80, 90 };
	private static int[] iconFrameEase = { 15, 10, 5 };
	private static int[] iconFrameAlpha = { 60, 35, 15 };
	private static int[] iconFrameScale = { 85, 80, 30 };
	private static int[] iconFrameTint = { 95, 90, 65 };
	private static int[] iconFrameMax = { 100, 100, 100 };
	
	private static int bonusPoints;
	
	private static Random random2 = new Random();
	private static byte[] randomBytes;
	private static int randomIndex;
	private static int randomRange;
	private static byte[] shuffleBytes;
	static byte[] checksum = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private static byte[] packedBytes;
	
	static boolean bonusEnabled;
	private static boolean fastMode;
	private static boolean packedLocked;
	private static boolean packedReady;
	private static int cheatInput;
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
	private static int packedOffset;
	private static int packedSize;
	private static int packedCount;
	
	private static int nextState;
	private static boolean hasName;
	private static int gold;
	private static int bestRecord;
	private static int maxLevel;
	private static int playerStartLevel;
	private static int curLevel;
	private static int loseCount;
	private static boolean hasSave;
	private static byte[] resourceLoaded = new byte[6];
	private static boolean musicEnabled;
	private static Player midiPlayer;
	private static int currentTrack;
	private static ByteArrayInputStream[] midiTracks = new ByteArrayInputStream[6];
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
		leftMenu.setOffset((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
				(GameScreen.height >> 1) - (sprites[7].getFrameOffsetY(2) >> 1) + 18);
		leftMenu.play(0, -1);
		levelFont = new AnimationPlayer();
		levelFont.setSheet(sprites[7]);
		levelFont.setOffset((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
				GameScreen.height - (18 * ScreenMetrics.defaultHeight / 160 + 1) / 2);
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
		if(!cheatMenuEnabled && GameSettings.drawEnabled
				&& selectionOpen && !drawHud)
		{
			// frameCount % 10 is 6 to 9 on four of every ten frames, so the cursor sprite (frame
			// 12) shows for those and is hidden for the other six.
			if(GameScreen.frameCount % 10 > 5)
			{
				// The cursor's y depends on cursorVisible and focusedItem. A combination not
				// listed here, such as cursorVisible with focusedItem 2, draws nothing.
				if(cursorVisible)
				{
					if(focusedItem == 1)
						sprites[7].paint(GameScreen.graphics, 12, GameScreen.width >> 1, 109, 0);
					else if(focusedItem == 0 || focusedItem == -1)
						sprites[7].paint(GameScreen.graphics, 12, GameScreen.width >> 1, 125, 0);
				} else
				{
					if(focusedItem == 1)
						sprites[7].paint(GameScreen.graphics, 12, GameScreen.width >> 1, 126, 0);
					else if(focusedItem == 2)
						sprites[7].paint(GameScreen.graphics, 12, GameScreen.width >> 1, 109, 0);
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
		if(needsRedraw || GameScreen.justResumed)
		{
			sprites[4].paint(GameScreen.graphics, 0, GameScreen.width >> 1, GameScreen.height >> 1, 0);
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
			sprites[7].paint(GameScreen.graphics, labelFrame, GameScreen.width >> 1,
					(GameScreen.height >> 1) + smallGap - 6 - 5, 0);
			loadSprite(0, font, GameScreen.getString(29), GameScreen.width >> 1,
					(GameScreen.height >> 1) + smallGap - 6 + (10 * ScreenMetrics.defaultHeight / 160 + 1) / 2 - 5,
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
					if(!GameSettings.drawEnabled && item >= difficulty)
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
				int rowY = (GameScreen.height >> 1) + smallGap + rowOffset + 25;
				// The row sprite uses frame 1 for the focused row and frame 0 for the others.
				int highlight = focusedItem == item ? 1 : 0;
				sprites[7].paint(GameScreen.graphics, highlight, GameScreen.width >> 1, rowY + itemOffsetY, 0);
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
					font.drawText(GameScreen.graphics, menuIds[item] == 31 ? new StringBuffer().append(GameScreen.getString(13))
							.append(" ").append(GameScreen.getString(musicEnabled ? 18
									: 19)).toString() : GameScreen.getString(menuIds[item % menuIds.length]),
							(GameScreen.width >> 1) + leftPad, rowY + 1 - 2, Graphics.HCENTER | Graphics.TOP);
				}
				if(!cheatMenuEnabled && itemIndex == difficulty)
				{
					GameScreen.graphics.drawImage(backgroundImage, (GameScreen.width >> 1) - 19, rowY + itemOffsetY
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
		GameScreen.setClipRect((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
				(GameScreen.height >> 1) - (sprites[7].getFrameOffsetY(2) >> 1) + (-4 * ScreenMetrics.defaultHeight / 160 + 1) / 2 + 25 - 4 + 1,
				sprites[7].getFrameOffsetX(2) + (1 * ScreenMetrics.defaultWidth / 120 + 1) / 2,
				sprites[7].getFrameOffsetY(2) + (8 * ScreenMetrics.defaultHeight / 160 + 1) / 2 - 1);
		sprites[4].paint(GameScreen.graphics, 0, GameScreen.width >> 1, GameScreen.height >> 1, 0);
		// A second strip near the bottom covers the lower levelFont position, scaled 20 units up
		// from the bottom edge minus a further 12 pixels.
		GameScreen.setClipRect((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
				GameScreen.height
				- (20 * ScreenMetrics.defaultHeight / 160 + 1) / 2
						- 2
						- 3
						- 7,
				sprites[7].getFrameOffsetX(2) + (1 * ScreenMetrics.defaultWidth / 120 + 1) / 2,
				sprites[7].getFrameOffsetY(2) + (10 * ScreenMetrics.defaultHeight / 160 + 1) / 2);
		sprites[4].paint(GameScreen.graphics, 0, GameScreen.width >> 1, GameScreen.height >> 1, 0);
		// The clip must be reset to the full screen, or later drawing this frame would be limited
		// to the bottom strip.
		GameScreen.setClipRect(0, 0, GameScreen.width, GameScreen.height);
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
			leftMenu.setOffset((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
					(GameScreen.height >> 1)
							- (sprites[7].getFrameOffsetY(2) >> 1) + 4 - 8 + 25);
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
				levelFont.setOffset((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
						(GameScreen.height >> 1) - (sprites[7].getFrameOffsetY(2) >> 1) + (-4 * ScreenMetrics.defaultHeight / 160 + 1) / 2 + 25 - 4);
			} else
			{
				levelFont.setOffset((GameScreen.width >> 1) - (sprites[7].getFrameOffsetX(2) >> 1),
						GameScreen.height
								- (18 * ScreenMetrics.defaultHeight / 160 + 1) / 2
								- 2
								- 2
								- 7);
			}
			levelFont.draw();
			levelFont.update(1);
		}
	}

}
