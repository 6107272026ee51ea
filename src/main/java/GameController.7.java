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
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas
{
    private static Image cachedImage;
    /**
     * Scaled from a 160-pixel reference height with integer division; with defaultHeight 160 this
     * is (20 + 1) / 2 - 2 = 8.
     */
    static final int BOLDGAPBFROREFOR100BY100 = (20 * DeviceProfile.defaultHeight / 160 + 1) / 2 - 2;
    private static int YGAPBETWTWOTXTLINES = (30 * DeviceProfile.defaultHeight / 160 + 1) / 2;
    private static int YDIFFINTHEDRAWTEXT = (-4 * DeviceProfile.defaultHeight / 160 + 1) / 2 - 2;
    /**
     * Integer division truncates toward zero, so with defaultWidth 120 this gives (-35 + 1) / 2 =
     * -17.
     */
    private static int FONTHEIGHT = (-35 * DeviceProfile.defaultWidth / 120 + 1) / 2;
    private static int OFFSETFRMNDYWRDINIMG1FGRPH = (192 * DeviceProfile.defaultWidth / 120 + 1) / 2 - 8;
    private static int OFFSETFRMLOCATIONPKABCYWOSK = (4 * DeviceProfile.defaultHeight / 160 + 1) / 2;
    private static int WIDTHOFBOTMBOLDREK = (300 * DeviceProfile.defaultHeight / 160 + 1) / 2;
    private static int ATTAC_ICONTXTF = (20 * DeviceProfile.defaultWidth / 120 + 1) / 2;

    // reveal thresholds for the four options, compared against revealProgress
    private static int[] PANEL_MINTIME = {32, 57, 76, 88};
    /**
     * Seat index of the local player: it selects the default name in playerNames and is checked
     * against the two top-ranked seats in prepareTurn.
     */
    private static int playerSeat;
    /**
     * Seat indices kept parallel to trivia; prepareTurn swaps both arrays together, so afterwards
     * entry 0 holds the seat with the highest score.
     */
    private static int[] levelIndexReference = {0, 1, 2, 3};
    private static int previousMaxLevel;
    private static int difficulty;
    private static AnimationPlayer introAnimationRenderer;

    private static long currentTime;
    private static long lastTimestamp;
    private static long mainClockMillis;
    private static long quizClockMillis;
    private static long elapsedQuizTimeInSec;

    private static int totalQuestionCnt;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudOffset;
    private static int thisTestCurrentCursorX;
    private static int thsTestNewTime;
    private static int thisTestCurrentTime;
    private static int correctAnswer = 0;
    /**
     * Numeric screen state shared across methods: 6 means a question is running and is the only
     * state updateChoice acts on; 10 freezes the quiz time; 1 and 20 enable the '#' and '$'
     * placeholders.
     */
    private static int state;
    /**
     * Game mode; the shown code branches on the values 1, 2 and 4.
     */
    private static int gameOrSomething = 1;
    private static int selectedAnswer;
    private static int[] trivia;
    private static int questionOffset;
    private static int questionNumber;
    private static int modeOneQuestionCount;
    private static int modeFourQuestionCount;
    private static String statusMessage;
    private static String[] answers;
    private static int[] correctAnswers;
    private static int correctAnswerCount;
    private static byte[] answerMarks;
    private static boolean clockPaused;
    private static int lifelinesUsed;
    private static int[] headerAnimSelectionOrder;
    private static boolean[] optionHidden;
    private static int hostAnimationY;
    private static int[] categoryOffsets;
    private static String[] contestantNames;
    /**
     * One flag per seat (four entries); prepareTurn skips seats whose flag is true.
     */
    private static boolean[] myQuestionPool;
    private static int currentQuestionIndex;
    private static boolean firstTurnAnnounced;
    /**
     * One flag per option, set once updateChoice has revealed that option.
     */
    private static boolean[] userInput = new boolean[4];
    private static boolean revealPaused;
    private static boolean multiplayer;
    private static boolean UserScreenSelection;
    private static boolean showScorePanel;
    private static boolean introDone;
    private static int revealedOption;
    private static int previousRevealedOption;
    private static int UserMenuSelection;
    private static String typedText;
    private static String answerText;
    private static int cursorPos;
    private static int charCycleIndex;
    private static int revealTicks;
    private static int nextDialogueLineIndex;
    private static int maxNoLines;
    private static short[] dialogLineBreaks;
    private static boolean questionChanged = false;
    private static boolean needsUpdation = false;
    private static boolean timerRestarted = false;
    private static boolean isScreenDrawnOrNot = false;
    private static int screenOne;
    private static long mainClockSeconds;
    private static long questionClockSeconds;
    private static long frozenQuizTime;
    private static long frameTime;
    private static SpriteSheet[] iSprites;
    static SpriteSheet dialogFont;
    private static int dialogFontStyle = 1;
    private static String[] playerNames = new String[4];
    private static boolean framesSwitched;
    private static String customPlayerName;
    /**
     * Row i holds the accented forms accepted for the base letter VOWELBASES[i], so both arrays
     * must keep the same row order.
     */
    private static char[][] INPUTVOWELS = {{'\u00c0', '\u00c2'}, {'\u00c8', '\u00c9', '\u00ca', '\u00cb'}};
    private static char[] VOWELBASES = {'A', 'E'};
    private static long lastUpdateTime;
    private static int timerUpdate;
    private static boolean dialogUpdated;
    private static int revealProgress;
    private static boolean askingSomething;
    private static int iconSelected;
    private static boolean categoryQuiz;
    private static boolean ignoreCategories;
    private static boolean finalRevealStarted;

    // chance (in percent) that the opponent answers within each time bucket
    private static int[] answerChance1;
    private static int[] answerChance2;
    private static int[] answerChance3;
    private static int[] answerChance4;
    // chance (in percent) that such an answer is result 1 rather than 2
    private static int[] firstChoiceChance1;
    private static int[] firstChoiceChance2;
    private static int[] firstChoiceChance3;
    private static int[] firstChoiceChance4;
    // cumulative thresholds used in mode 2
    private static int[] pickThreshold0;
    private static int[] pickThreshold1;
    private static int[] pickThreshold2;
    private static int[] pickThreshold3;
    private static int[] pickThreshold4;

    /**
     * Rises by one per mode-1 question until it reaches 3, then is reset from the number of
     * questions remaining.
     */
    private static int difficultyTier;
    private static Random r;
    private static int categoryIndex;
    private static byte[] shuffleBytes;
    static byte[] checksum;
    private static byte[] packedBytes;
    private static boolean fullVersion;
    private static boolean extraPackInstalled;
    private static int gold;
    private static int bestRecord;
    private static int maxLevel;
    private static int playerStartLevel;
    private static int curLevel;
    private static int loseCount;
    private static boolean hasSave;
    /**
     * Used as lastKeyPressed - 6 to pick a row of INPUTKEYS, so it must be at least 6 whenever
     * currentInputChar runs.
     */
    private static int lastKeyPressed;

    /**
     * pos selects the outcome, but framesSwitched overrides it with outcome 1 after wiping
     * checksum and the packed buffers. 0 and 1 go to state 8; 2 records a loss; 3 and 4 advance a
     * level; 5 finishes the last level. Key maps are reinitialised and the screen refreshed after
     * every outcome, including unknown values.
     */
    private static void updatePhase(int pos) throws Exception
    {

         if(framesSwitched)
         {
             screenOne = 1;
             for(byte x=0;x<checksum.length;x++)
             {
                 checksum[x]=0;
             }
             packedBytes = null;
             shuffleBytes=null;

         }
         else
         {
             screenOne = pos;

         }

        switch (screenOne) {
            case 0:
            case 1:

                setState(8,-1 , 1);
                isScreenDrawnOrNot = true;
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
                isScreenDrawnOrNot = true;
                break;

            case 3:
                hasSave = false;
                // addTimeBonus must run before curLevel++ because it counts levels from
                // playerStartLevel to the current one; for example, with curLevel 2 and start 0 it
                // sees 3 levels and, since screenOne is 3, adds 1500.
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
				isScreenDrawnOrNot = true;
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
                gameOrSomething = 1;
                resetScene();
                initSlots();
                askingSomething = true;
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
                // framesSwitched.
                for(byte x=0;x<checksum.length;x++)
                {
                    checksum[x]=0;
                }
                packedBytes = null;
                shuffleBytes=null;
                saveData();
                setState(31, -1,
                        1);
                isScreenDrawnOrNot = true;
                break;

            default:
                break;

        }

        GameCanvas.initKeyMaps();
        refreshScreen();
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
        if (screenOne == 3 || screenOne == 5) {
            gold += levelBonus();
        }
    }


    private static void showHint()
    {
        // Soft keys are set for every mode; only modes 1, 2 and 4 also switch to state 17.
        setSoftKeys(1, -2);
        if(gameOrSomething==1)
        {
            setState(17, 3, -1
                    );
        }
        else if (gameOrSomething == 2)
        {
            setState(17, 3, -1);
        }
        else if (gameOrSomething == 4) {
            setState(17, 3, -1);
        }
    }

    private static void prepareTurn()
    {

        if(currentQuestionIndex<totalQuestionCnt)
        {
            thisTestCurrentTime = 1;
            thsTestNewTime = 0;
            // The search starts at seat 0, and the loop step walks 0, 1, 2, 3 and then wraps to 0,
            // stopping at the first seat whose myQuestionPool entry is false; with all four true
            // the loop never exits.
            thisTestCurrentCursorX = 0;
            timerUpdate = 3;
            // skip contestants that are already done
            for(;myQuestionPool[thisTestCurrentCursorX]; thisTestCurrentCursorX = thisTestCurrentCursorX<3?++thisTestCurrentCursorX:0)
            {
                ;
            }
            introAnimationRenderer.setSheet(iSprites[10]);
            introAnimationRenderer.setOffset(GameCanvas.width/2,hostAnimationY);
            introAnimationRenderer.play(2 , 1);
            // The clock is unpaused and only the main clock is zeroed, so the new turn's time
            // starts from this frame.
            clockPaused = false;
            resetClocks(1);
            state = 22;



            // Only the very first turn gets label 103; later turns get 104.
            if(currentQuestionIndex==0)
            {
                setLabelText(103, true, 0);
                firstTurnAnnounced = true;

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
            int triviaNo2[] = new int[levelIndexReference.length];
            int triviaIndexRef[] = new int[levelIndexReference.length];
            for(int x=0;x< levelIndexReference.length;x++)
            {
                triviaNo2[x] = trivia[x];
                triviaIndexRef[x] = levelIndexReference[x];
            }
            // sort players by score, highest first
            for(int x=0;x< levelIndexReference.length-1;x++)
            {
                for(int y=x+1;y< levelIndexReference.length;y++)
                {
                    if(trivia[x] < trivia[y])
                    {
                        int a = trivia[x];
                        trivia[x] = trivia[y];
                        trivia[y] = a;
                        int b = levelIndexReference[x];
                        levelIndexReference[x] = levelIndexReference[y];
                        levelIndexReference[y] = b;
                    }
                }
            }
            headerAnimSelectionOrder[0] = levelIndexReference[0];
            headerAnimSelectionOrder[1] = levelIndexReference[1];
            // If the player is in the top two, the unsorted arrays are put back and state 16
            // follows; otherwise the game ends in state 17 with host message 96 or 97 and a menu.
            if(headerAnimSelectionOrder[0] == playerSeat || headerAnimSelectionOrder[1] == playerSeat)
            {
                trivia = triviaNo2;
                levelIndexReference = triviaIndexRef;
                setLabelText(116, true, 0);
                state = 16;
            }
            else
            {
                setState(17, 18, -1);
                statusMessage = GameCanvas.getString(96 + GameController.randomInt(2));
                buildMessage();
                openMenuAt(1);
                setSoftKeys(1, -1);

            }

        }
    }




    /**
     * Runs each tick but acts only in state 6. Option i is revealed once revealProgress reaches
     * PANEL_MINTIME[3 - i], so option 3 appears first (threshold 32) and option 0 last (threshold
     * 88). For example, revealProgress 60 reveals options 3 and 2 only. Revealing option 0 starts
     * the final reveal: state 12, label 100 and track 2.
     */
    private static void updateChoice() {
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
                if(userInput[3 - i])
                    continue;
                revealPaused = false;
                UserScreenSelection = !UserScreenSelection;
                UserMenuSelection = previousRevealedOption;
                needsUpdation = true;

                break;
            }
            if(!introDone)
            {
                introDone = true;
                needsUpdation = true;

            }


            if(revealProgress >= PANEL_MINTIME[3 - i] && !userInput[i])
            {

                userInput[i] = true;
                // A menu choice of -1 means nothing was selected, so the cursor defaults to option
                // 3; otherwise it goes to the option revealed before this one.
                if(UserMenuSelection != -1)
                {
                    UserMenuSelection = previousRevealedOption;

                }
                else
                {
                    UserMenuSelection = 3;

                }

                revealedOption = i;
                // Option 0 gives -1 here.
                previousRevealedOption = i - 1;
                if(i == 0)
                {
                    introDone = false;
                    setLabelText(100, true, 0);
                    state = 12;
                    playTrack(2);
                    finalRevealStarted = true;
                    questionChanged = true;
                }
                else if(!showScorePanel)
                {

                    // The selection side alternates with the parity of the revealed option and is
                    // inverted in multiplayer; in single play option 2 gives false and option 3
                    // gives true.
                    if(i % 2 == 0)
                    {
                        if(!multiplayer){
                            UserScreenSelection = false;}
                        else{
                            UserScreenSelection = true;}
                    }
                    else
                    if(multiplayer){
                        UserScreenSelection = false;}
                    else{
                        UserScreenSelection = true;
                    }
                    needsUpdation = true;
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
        for(int i = 0; i < INPUTKEYS.length; i++)
        {
            for(int cnt = 0; cnt < INPUTKEYS[i].length; cnt++)
            {
                if(c == INPUTKEYS[i][cnt])
                {
                    return false;
                }
            }
        }

        for(int i = 0; i < INPUTVOWELS.length; i++)
        {
            for(int cnt = 0; cnt < INPUTVOWELS[i].length; cnt++)
            {
                if(c == INPUTVOWELS[i][cnt])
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
        char c = INPUTKEYS[lastKeyPressed - 6][charCycleIndex];
        for(int i = 0; i < VOWELBASES.length; i++)
        {
            if(c == VOWELBASES[i])
            {
                char typed = typedText.charAt(cursorPos);
                for(int cnt = 0; cnt < INPUTVOWELS[i].length; cnt++)
                {
                    if(INPUTVOWELS[i][cnt] == typed)
                    {
                        return INPUTVOWELS[i][cnt];
                    }
                }
            }
        }
        return c;
    }

    /**
     * Scans from the position after the cursor toward the end of answerText; the pre-increment
     * keeps the current position from matching itself. If no stop position follows, the cursor
     * stays where it was.
     */
    private static void moveCursorToNextInput()
    {
        boolean found = false;
        int pos = cursorPos;
        while(pos < answerText.length() - 1)
        {
            if(!isPlainChar(answerText.charAt(++pos)))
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
            if(!isPlainChar(answerText.charAt(--pos)))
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
     * The level comes from a roll of 0 to 3 when framesSwitched is set, otherwise from curLevel,
     * and is capped at 2, so curLevel 4 and a roll of 3 both give 2.
     */
    private static void initSlots()
    {
        if(framesSwitched)
        {
            difficulty = randomInt(4);
        }
        else
        {
            difficulty = curLevel;
        }
        if(difficulty > 2)
        {
            difficulty = 2;
        }
    }

    // fills the placeholders (*, @, ~, #, $) of the host message and wraps it into lines
    private static void buildMessage()
    {
        // Dialog paging restarts from the first line for every new message.
        nextDialogueLineIndex = 0;
        new StringBuffer().append("currentHostMsg::").append(statusMessage);
        // An empty custom name falls back to the default name of the player's seat; with
        // framesSwitched, the seat ranked first is named instead.
        String playerName = customPlayerName.length() == 0 ? playerNames[playerSeat] : customPlayerName;
        String shownName = framesSwitched ? playerNames[levelIndexReference[0]] : playerName;
        if(statusMessage.indexOf(42) != -1)
        {
            replaceToken("*", new StringBuffer().append("").append(shownName).toString());
        }
        // '@' is first replaced with an empty string when framesSwitched is set, the top level has
        // risen or is 4; only a token still present afterwards, in the branch below, is replaced
        // with string 133.
        if(statusMessage.indexOf(64) != -1 && (framesSwitched || previousMaxLevel < maxLevel || maxLevel == 4))
        {
            replaceToken("@", "");
        }
        if(!framesSwitched || previousMaxLevel >= maxLevel)
        {
            if(statusMessage.indexOf(64) != -1)
            {
                replaceToken("@", new StringBuffer().append(" ").append(GameCanvas.getString(133)).toString());
            }
            if(statusMessage.indexOf(126) != -1)
            {
                // The level-name string is chosen as 56 + curLevel, so curLevel must map to an
                // existing string.
                replaceToken("~", new StringBuffer().append("").append(GameCanvas.getString(56 + curLevel)).toString());
            }
        }
        if(state == 1 && statusMessage.indexOf(35) != -1)
        {
            replaceToken("#", new StringBuffer().append("").append(contestantNames[thisTestCurrentCursorX]).toString());
        }
        if(state == 20 && statusMessage.indexOf(36) != -1)
        {
            replaceToken("$", new StringBuffer().append("").append(levelBonus()).toString());
        }
        dialogFont.style = dialogFontStyle;
        dialogFont.setText(statusMessage);
        // wrapText is called with width 110, and the first element of its result is kept as the
        // line count for paging.
        maxNoLines = (dialogLineBreaks = dialogFont.wrapText(statusMessage, 110))[0];
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(maxNoLines).append(":nextDialogueLineIndex")
                .append(nextDialogueLineIndex).append("MaxNoOfDialogLines::").append(3);
        dialogUpdated = true;
    }

    // returns true when the last page of the dialog is already shown
    private static boolean advanceDialogPage()
    {
        if(maxNoLines > nextDialogueLineIndex + 3)
        {
            nextDialogueLineIndex += 3;
            new StringBuffer().append("update dialog text calledmaxNoLines::").append(maxNoLines)
                    .append(":nextDialogueLineIndex").append(nextDialogueLineIndex).append("MaxNoOfDialogLines::").append(3);
            return false;
        }
        new StringBuffer().append("update dialog text calledmaxNoLines::").append(maxNoLines).append(":nextDialogueLineIndex")
                .append(nextDialogueLineIndex).append("MaxNoOfDialogLines::").append(3);
        return true;
    }

    /**
     * Adds the time since the last frame to either the quiz or the main accumulator, which are
     * never both advanced by one call. While paused, nothing is added but lastTimestamp still
     * moves, so a paused stretch is dropped rather than counted on resume.
     */
    private static void updateClocks(boolean quizClock)
    {
        currentTime = frameTime;
        if(!clockPaused)
        {
            if(quizClock)
            {
                // The millisecond total is updated first and then truncated to seconds, with a
                // negative total shown as 0; for example, 2500 plus a 700 ms frame gives 3200 ms,
                // shown as 3 s.
                elapsedQuizTimeInSec = (quizClockMillis += currentTime - lastTimestamp) / 1000L < 0L ? 0L : quizClockMillis / 1000L;
            }
            else
            {
                mainClockSeconds = (mainClockMillis += currentTime - lastTimestamp) / 1000L < 0L ? 0L : mainClockMillis / 1000L;
                onClockTick();
            }
        }
        lastTimestamp = currentTime;
        lastUpdateTime = currentTime;
        // In state 10 the quiz time is copied each update, keeping a snapshot of the latest value.
        if(state == 10)
        {
            frozenQuizTime = elapsedQuizTimeInSec;
        }
    }

    // 1 resets the main clock, 2 the quiz clock, 3 both
    private static void resetClocks(int clock)
    {
        if(clock == 1 || clock == 3)
        {
            mainClockMillis = 0L;
            mainClockSeconds = 0L;
        }
        if(clock == 2 || clock == 3)
        {
            quizClockMillis = 0L;
            elapsedQuizTimeInSec = 0L;
        }
        // Moving lastTimestamp to the current frame keeps the next update from counting time from
        // before the reset.
        lastTimestamp = frameTime;
    }

    private static void nextQuestion()
    {
        loadQuestion(questionNumber + 1);
    }

    /**
     * Clamps negative numbers to 0, counts questions per mode, then bounds the number. With the
     * full version and extra pack, mode 1 turns 91 into 89, while 90 passes the first cap and then
     * wraps to 0; without both flags, any number above 29 becomes 1. correctAnswers must already
     * hold an entry at the final index.
     */
    private static void loadQuestion(int number)
    {
        if(number < 0)
        {
            number = 0;
        }
        questionNumber = number;
        switch(gameOrSomething)
        {
            case 1:
                modeOneQuestionCount++;
                break;
            case 4:
                modeFourQuestionCount++;
                break;
            default:
                break;
        }
        if(fullVersion && extraPackInstalled)
        {
            switch(gameOrSomething)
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
        questionChanged = true;
        questionClockSeconds = 0L;
        thisTestCurrentCursorX = 0;
        selectedAnswer = -1;
        if(extraPackInstalled && fullVersion)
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
        correctAnswer = correctAnswers[questionNumber];
        if(gameOrSomething == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                optionHidden[i] = false;
            }
            questionOffset = questionIndexFor(questionNumber);
            int remaining = totalQuestionCnt - lifelinesUsed;
            // Example: tier 3, 6 questions and 2 lifelines used leave 4 remaining, so the tier
            // drops to 1, then the lifeline floor raises it to 3.
            if(difficultyTier < 3)
            {
                difficultyTier++;
            }
            else if(4 == remaining)
            {
                difficultyTier = 1;
            }
            else if(3 == remaining)
            {
                difficultyTier = 2;
            }
            else if(2 == remaining)
            {
                difficultyTier = 3;
            }
            if(lifelinesUsed == 1 && difficultyTier < 2)
            {
                difficultyTier = 2;
            }
            else if(lifelinesUsed == 2 && difficultyTier < 3)
            {
                difficultyTier = 3;
            }
        }
        else if(gameOrSomething == 2)
        {
            questionOffset = questionNumber * 5;
        }
        // A random intro, label 87 or 88.
        int labelId = 87 + randomInt(2);
        setLabelText(labelId, true, 0);
        resetClocks(1);
        for(int i = 0; i < answerMarks.length; i++)
        {
            answerMarks[i] = 0;
        }
        // State 6 lets updateChoice start revealing options; the clock is left paused at the end
        // until something unpauses it.
        state = 6;
        resetQuestionPanel();
        timerRestarted = true;
        startQuestionTimer();
        clockPaused = true;
    }

    /**
     * Returns a value from 0 to bound - 1 for ordinary rolls; a bound of 0 throws
     * ArithmeticException.
     */
    private static int randomInt(int bound)
    {
        return Math.abs(r.nextInt()) % bound;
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
            // so if pickThreshold0 were 10 and pickThreshold1 30, a roll of 25 would return 1.
            if(mode == 2)
            {
                int roll;
                if((roll = randomInt(100)) < pickThreshold0[level])
                {
                    return 0;
                }
                if(roll < pickThreshold1[level])
                {
                    return 1;
                }
                if(roll < pickThreshold2[level])
                {
                    return 2;
                }
                if(roll < pickThreshold3[level])
                {
                    return 3;
                }
                if(roll < pickThreshold4[level])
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
            if(randomInt(100) <= answerChance1[level])
            {
                if(randomInt(100) <= firstChoiceChance1[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket2)
        {
            new StringBuffer().append("2 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChance2[level])
            {
                if(randomInt(100) <= firstChoiceChance2[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket3)
        {
            new StringBuffer().append("3 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChance3[level])
            {
                if(randomInt(100) <= firstChoiceChance3[level])
                {
                    return 1;
                }
                return 2;
            }
        }
        else if(seconds <= bucket4)
        {
            new StringBuffer().append("4 ").append(seconds).append(" seconds");
            if(randomInt(100) <= answerChance4[level])
            {
                if(randomInt(100) <= firstChoiceChance4[level])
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
     * ignoreCategories is false and either mode is 2 or categoryQuiz is set; for example, question
     * 3 with a category offset of 2 gives 15 + 120 = 135.
     */
    private static int questionIndexFor(int number)
    {
        if(gameOrSomething == 1 && !categoryQuiz)
        {
            return number * 5;
        }
        if(gameOrSomething != 2 && !categoryQuiz || ignoreCategories)
        {
            return number * 5;
        }
        return number * 5 + categoryOffsets[categoryIndex] * 12 * 5;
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
            String s = answers[i];
            answers[i] = answers[other];
            answers[other] = s;
        }
    }

    // the correct answer is marked with a leading '*'; strip it and remember its position
    private static void extractCorrectAnswers(int first, int unused)
    {
        // Each marked answer appends one entry, so a group needs exactly one marker for
        // correctAnswers to stay aligned with question numbers. Null entries are skipped, and
        // anything before the '*' is dropped too. The stored position is where the answer sits at
        // the time of the call.
        for(int i = first; i < first + 4; i++)
        {
            if(answers[i] != null && answers[i].indexOf(42) != -1)
            {
                answers[i] = answers[i].substring(answers[i].indexOf(42) + 1);
                correctAnswers[correctAnswerCount++] = i - first;
            }
        }
    }

 }
