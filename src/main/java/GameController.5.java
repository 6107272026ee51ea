/*
 * Sets up and paints one quiz round on a canvas, keeping all of its state in static fields that
 * its methods share. resetGame takes the current question's answer, strips its spaces and splits
 * its word lengths into screen lines; drawPhase1LightScreen reads those arrays to lay out the
 * letter tiles. The other draw methods paint the question text, prompts, score cards, turn
 * markers, fill bar, menu, soft keys and countdowns. drawOffscreen builds a full-screen buffer
 * once and copies it back under a clip to erase areas. drawTimer and drawAudienceLit compare
 * graphics with iconGraphics to tell a buffer pass from a screen pass. resetTimers must run before
 * updateTimers so the first frame delta starts from iNow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas {

    private static Image backgroundImage;

    /**
     * Scales 20 by defaultHeight/160, then halves with rounding; with defaultHeight 160 this gives
     * (20+1)/2 - 2 = 8.
     */
    static final int smallGap = (20*GameConfig.defaultHeight/160+1)/2 - 2;

    /**
     * Same scaling as smallGap; with defaultHeight 160 these give 20, 100 and 150.
     */
    private static int menuBarPadding = ((40*GameConfig.defaultHeight/160+1)/2);
    private static int modalWidth = ((200*GameConfig.defaultHeight/160+1)/2);
    private static int textBoxWidth = ((300*GameConfig.defaultHeight/160+1)/2);

    // chained ids: indexTwo..indexFive become 2, 3, 4 and 5
    private static int indexFive = (indexFour = (indexThree = (indexTwo = 1 + 1) + 1) + 1) + 1;
    private static int maxCount = 60;

    // vertical offsets of the rows below the first one
    private static int[] LEVEL_MENU = { 32, 57, 76, 88 };
    private static int scroll = 0;
    private static int interCount = 0;
    private static int selectedIndex = -1;
    private static int playerCount = 2;
    private static int playerSlot;
    /**
     * Maps each slot position to a portrait and name: slot j uses sprites[16 + selectMenu[j]] and
     * optionString[selectMenu[j]].
     */
    private static int selectMenu[] = { 0, 1, 2, 3 };
    private static int roundIndex;
    private static int roundCount;
    private static long frameTime;
    private static long lastFrameTime;
    private static int panelX;
    private static int optionsY;
    private static int slotStartX;
    private static int instructionWrap;
    private static int procedureY;
    private static int slotBottomMargin;
    private static int cursorIndex;
    private static int gameState;
    private static int levelMenu = 1;
    /**
     * score[0] is drawn on the left card and score[1] on the right card by drawTimer.
     */
    private static int[] score;
    private static int questionId;
    private static int[] slotFlags;
    private static int scoreCardWidth;
    private static int scoreOffsetY;
    private static int scoreBoxHeight;
    private static int scoreLabelGap;
    private static int buttonWidth;
    private static int optionsHeight;
    private static int flashCenterY;
    private static int charSpace;
    private static int lineSpace;
    private static int outCanvasX;
    private static int outCanvasY;
    private static int outCanvasWidth;
    private static int outCanvasHeight;
    /**
     * Centre of the fill bar, set by resetGame to (width/2, height - lineGap/2).
     */
    private static int foldPlace[] = { 0, 0 };
    private static int charIndent;
    private static int lineGap;
    private static int fillWidth;
    private static boolean TmbB[] = new boolean[4];
    private static boolean exitRequested;
    private static boolean playerTurn;
    private static boolean caught;
    private static boolean born;
    /**
     * punchY is the marker row 0..3; drawTimer draws a marker only while it is in that range.
     */
    private static int punchX;
    private static int punchY;
    private static int lastRandNumber;
    /**
     * After resetGame, hurry_marginPos holds the letter count of each word, hurry_spaceSec holds
     * the cell count of each display line (gaps included), and hurry_optionsPos holds the word
     * count.
     */
    private static int[] hurry_spaceSec;
    private static int hurry_optionsPos;
    private static int[] hurry_marginPos;
    /**
     * After resetGame this is the upper-case answer with its spaces removed, indexed in step with
     * helpMessage when the tiles are drawn.
     */
    private static String answer;
    private static String helpMessage;
    /**
     * Letter index of the tile that gets the extra highlight frame.
     */
    private static int star;
    private static int helpScroll;
    private static String[] optA;
    private static String[] optB;
    private static String[] questionStrs;
    private static String[] rightAnswer;
    private static int statement;
    private static int instruction;
    private static boolean fullRedraw = false;
    private static boolean textScrolling = false;
    private static boolean alphaCheck = false;
    private static long distance;
    private static long levelCount;
    private static long fillTime;
    private static long phase2StartTime;
    private static long iNow;
    private static SpriteSheet[] sprites;
    static SpriteSheet font;
    private static SpriteSheet s_score;
    private static SpriteSheet digitFont;
    private static short framePal[];
    private static long phaseTime;
    private static long totalTime;
    private static String[] optionString = new String[4];
    private static boolean bornflag;
    private static String loginName;
    private static Image iconBuffer;
    private static Graphics iconGraphics;
    private static int iconSize;
    private static long lastIdleTime;
    private static int iconIndex;
    /**
     * Counts down once per drawPhase1Stand call; redrawPanel is cleared when it reaches zero.
     */
    private static byte quetionDialyTime;
    private static String originalAnswer;
    private static boolean viceSlideFlag;
    private static boolean redrawPanel;
    private static byte promptType;
    private static int barHeight;
    private static int prevBarHeight;
    /**
     * While non-zero, drawStart draws nothing.
     */
    private static long promptDelay;
    /**
     * Both flags must be set for the question pool to be 30 long; otherwise resetGame wraps
     * questionId at 10.
     */
    private static boolean extraQuestionsUnlocked;
    private static boolean extraQuestionsEnabled;


    /**
     * Prepares a round. It wraps questionId into the active pool, clears the round flags, places
     * the fill bar, then lays out the answer. Worked example, "GOOD DAY" with 10 cells per line:
     * the space at 4 gives marginPos[0]=4 and innerSpan 5; the last word gives marginPos[1]=3;
     * quGame=5+3=8, so hurry_spaceSec becomes {8}, answer becomes "GOODDAY", and the tiles show 4
     * letters, a gap cell and 3 letters.
     */
    private static void resetGame(){  

        int i;


        if(extraQuestionsEnabled && extraQuestionsUnlocked)
        {
            if(questionId >= 30)questionId = 0;
        }
        else
        {
            if(questionId >= 10)questionId = 0;
        }

        exitRequested = false;
        caught = false;
        born = false;
        fillTime = 0;
        punchX = 4;
        punchY = 3;
        distance=0;
        helpScroll = 0;
        charIndent  = 2;
        // Bar frame size is read from sprite frame charIndent; lineGap also positions the bar's
        // centre.
        lineGap     = sprites[22].getFrameOffsetY(charIndent);
        fillWidth   = sprites[22].getFrameOffsetX(charIndent);
        foldPlace  [0] = width/2;
        foldPlace  [1] = height - lineGap/2;

        for(i=0; i < 4; ++i)TmbB[i] = false;


        answer = rightAnswer[questionId].trim().toUpperCase(); 
        int optionNumber = answer.length();
        originalAnswer = answer;

        // one word more than there are spaces
        hurry_optionsPos = 1;
        // The answer was trimmed, so it cannot begin with a space and the search can start at
        // index 1; each space found adds one word.
        for(i = 0; (i = answer.indexOf(' ',(i+1))) != -1; ++hurry_optionsPos);
        hurry_marginPos = new int[hurry_optionsPos];
        hurry_spaceSec  = new int[hurry_optionsPos];
        // Number of tile cells that fit across the screen.
        int hurry_inner = width/charSpace;
        int marginSpan = 0;
        int innerSpan = 0;
        int quGame = 0;
        int oneLiner   = 0;
        int j = 0;
        int space=0;
        // The inner while loop reuses a variable named space; its index is searched from space+1.
        String tempAns = "";
        // drop the spaces and split the words into lines that fit the screen
        while((space=answer.indexOf(' ',(space+1))) != -1)
        {
            tempAns = tempAns + answer.substring(marginSpan,space);
            hurry_marginPos[oneLiner] = answer.substring(marginSpan,space).length();
            marginSpan = space + 1;
            // Adding this word plus its gap would overflow the line, so the finished line length
            // is stored and the word starts a new line without a leading gap.
            if(((innerSpan) + hurry_marginPos[oneLiner] + 1) > hurry_inner )
            {
                hurry_spaceSec[j++] = innerSpan;
                innerSpan = hurry_marginPos[oneLiner];
            }
            else
            {
                innerSpan = innerSpan + hurry_marginPos[oneLiner] + 1;
            }
            oneLiner ++;
        }
        // The last word has no following space, so the loop never records it; its length is taken
        // here.
        hurry_marginPos[hurry_optionsPos-1] = answer.substring(marginSpan,answer.length()).length();
        answer = tempAns + answer.substring(marginSpan,answer.length());

        quGame = innerSpan + hurry_marginPos[hurry_optionsPos-1];
        hurry_spaceSec[j] = quGame;

        // optionNumber is the length before spaces were removed. If the whole answer is longer
        // than one row, every word gets its own line and both fields then refer to the same array.
        if(optionNumber > hurry_inner)
        {
            hurry_spaceSec = hurry_marginPos;
            j=hurry_optionsPos-1;
        }

        // j is the index of the last filled line, so the array is cut to j+1 entries when fewer
        // lines were used than there are words.
        if(j+1 != hurry_optionsPos)
        {
            int [] trimmed=new int[j+1];
            for(i = 0; i <trimmed.length; ++i)trimmed[i] = hurry_spaceSec[i]; 
            hurry_spaceSec = trimmed;
        }
    }

    /**
     * Paints the question panel when needed, then wraps the current question into as many lines as
     * fit above procedureY and draws them scrolled inside a clip. The scroll speed is 26000
     * divided by the question length: a 130-character question gives 200. textScrolling is cleared
     * once the scroll position has reached the end of the visible area.
     */
    private static void drawPhase1Stand() throws Exception
    {
        
        if(redrawPanel || fullRedraw)
        {
            sprites[10].paint(graphics, 6, width >> 1, 0, 0);
        }
        if(quetionDialyTime <= 0)
        {
            redrawPanel = false;
        }
        else
        {
            --quetionDialyTime;
        }

        // Number of text lines that fit in the band from y=3 to procedureY-3.
        int i = (procedureY - 6)/font.getHeightOf(0);

        setScrollSpeed(26000/questionStrs[questionId].length());
        String quStrs = wrapText(questionStrs[questionId], font, instructionWrap - 6,i,0,0);

        font.setCurrentFont(2);
        setClipRect(0, 3, width, procedureY - 6);

        // The static flag is raised only for this one draw call and lowered right after, so no
        // other text drawing sees it.
        SpriteSheet.scrolling = true;

        font.drawWrappedLines(graphics, quStrs, framePal, 3, 3, iconSize,i,20);
        SpriteSheet.scrolling = false;
        setClipRect(0, 0, width, height);

        // the text has scrolled to its end
        if((procedureY - i*font.getHeightOf(0)>>1) + font.getHeightOf(0)*iconIndex <= (procedureY + i*font.getHeightOf(0)>>1))
        {
            textScrolling = false;
        }
    }

    /**
     * Shows one of two things. When it is not the player's turn and gameState is not 31, the
     * wrapped help text is centred below procedureY. Otherwise it draws one tile per cell, taking
     * the letters from helpMessage and comparing each with the same index of answer.
     */
    private static void drawPhase1LightScreen() throws Exception
    {
        if(!playerTurn && gameState != 31)
        {
            int y = procedureY+20;    

            short lines[] = font.wrapText(helpMessage, sprites[10].getFrameOffsetX(12) - 6);

            int h=0;
            // Offset that centres the wrapped block vertically around y.
            h = verticalOffset(y, lines[0], font, 2, false);

            font.setCurrentFont(0);
            font.drawWrappedLines(graphics, helpMessage, lines, width >> 1,  y-h, 0,lines[0],3);
        }
        else
        {
            int col = 0;
            int start = 0;
            int total = 0;
            int y = procedureY;

            for(int i=0; i < hurry_spaceSec.length; ++i)
            {
                    // Centres each line: with width 176, charSpace 16 and 8 cells, x = (176 -
                    // 128)/2 = 24.
                    int x = (width - charSpace*hurry_spaceSec[i])>> 1;
                    for(int j=0; j < hurry_spaceSec[i]; ++j)
                    {
                         // A word ended inside the line, so this cell stays empty as the gap
                         // between words and no letter is consumed.
                         if(hurry_marginPos[col] == total && j > 0 && j < hurry_spaceSec[i] - 1)
                         {
                             total = 0;
                             col++;
                             continue;
                         }
                         else if(hurry_marginPos[col] == total)
                         {
                             total = 0;
                             col++;
                         }

                        // start counts letters across all lines, so helpMessage and answer must
                        // have at least as many characters as there are tiles.
                        String temp = helpMessage.substring(start,start+1);

                        // An apostrophe gets no tile background.
                        if(!temp.equals("'"))
                        {
                            sprites[22].paint(graphics, 5, x+ j* charSpace , y + i*lineSpace, 0);
                        }

                        if(start == star)
                        {
                            sprites[22].paint(graphics, 6, x + j* charSpace, y + i*lineSpace, 0);
                        }

                        // letters that match the answer use font 0, the others font 1
                        temp = helpMessage.substring(start,start+1);
                        if(temp.equals(answer.substring(start,start+1)))
                        {
                            font.setCurrentFont(0);
                        }
                        else
                        {
                            font.setCurrentFont(1);
                        }
                        font.measureText(temp);
                        font.drawTextAt(temp, x + j* charSpace+(charSpace >>1), y + i*lineSpace+ ((lineSpace- font.getHeightOf(0))>>1), (Graphics.HCENTER | Graphics.TOP), false);
                        start ++;
                        total ++;
                    }
            }
            
            // Restores font 0 for later text.
            font.setCurrentFont(0);
        }
    }
    
    /**
     * Draws the prompt chosen by promptType under the options area. Types 0 and 1 show optA or
     * optB for the current question on panel frame 18. Type 2 shows two buttons labelled with
     * strings 6 and 7, and the button matching cursorIndex uses frame 7 instead of 8.
     */
    private static void drawStart() throws Exception
    {
        if(promptDelay != 0)
        {
            return;
        }

        switch(promptType)
        {
        case 0:
            sprites[10].paint(graphics, 18, width >> 1, optionsY + optionsHeight - 2, 0);
            loadSprite(0, font, optA[questionId], width >> 1,optionsY + optionsHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            sprites[10].paint(graphics, 18, width >> 1, optionsY + optionsHeight - 2, 0);
            loadSprite(0, font, optB[questionId], width >> 1,optionsY + optionsHeight - 6, Graphics.HCENTER | Graphics.TOP);
            break;
        case 2:
            {
            // Shift binds looser than minus, so x is ((width/2) - buttonWidth)/2, the left button
            // centred in the left half.
            sprites[22].paint(graphics, (cursorIndex == 0)?7:8, (width >>1) - buttonWidth >> 1, optionsY + optionsHeight , 0);

            String labelText =GameCanvas.getString(6);
            font.measureText(labelText);
            // Offset that centres the label vertically within optionsHeight.
            int TextY = (optionsHeight - font.getHeightOf(0))>>1;
            loadSprite(cursorIndex, font, labelText, 32,optionsY + optionsHeight+TextY, Graphics.HCENTER | Graphics.TOP);

            sprites[22].paint(graphics, (cursorIndex == 1)?7:8, ((width >>1) + ((width>> 1) - buttonWidth >> 1)), optionsY + optionsHeight , 0);
            labelText = GameCanvas.getString(7);

            // The right label gets the opposite first argument of the left one, so the two labels
            // are always drawn differently.
            loadSprite(cursorIndex == 0?1:0, font, labelText, ((width >>1) + ((width>> 1) - buttonWidth >> 1))+ (buttonWidth>> 1),optionsY + optionsHeight + TextY, Graphics.HCENTER | Graphics.TOP);

            font.setCurrentFont(0);
            }

                break;
        default:
                break;
        }
    }

    /**
     * Draws both score cards at (width - scoreCardWidth)/4 from each edge, each with its score.
     * The left card is highlighted on the player's turn in state 30 and the right card on the
     * other turn in state 13. On screen passes it also moves the turn markers between rows.
     */
    private static void drawTimer()
    { 
         sprites[22].paint(graphics,3, width - scoreCardWidth >>2 , height, 0);

        if(playerTurn && born && gameState == 30)
            sprites[22].paint(graphics,4, width - scoreCardWidth >>2 , height,0);
        String SCORE_STR1 = new StringBuffer().append(score[0]).append("").toString();
        digitFont.measureText(SCORE_STR1);
        digitFont.drawTextAt(SCORE_STR1, width - scoreCardWidth >>2 , height - scoreOffsetY + (scoreBoxHeight - s_score.getHeightOf(0)>>1) + scoreLabelGap+1, Graphics.HCENTER | Graphics.TOP, false);


        sprites[22].paint(graphics, 3,width - (width - scoreCardWidth >>2), height, 0);

        if(!playerTurn && born && gameState == 13)
            sprites[22].paint(graphics,4, width - (width - scoreCardWidth >>2) , height,0);
        if( graphics != iconGraphics && punchY < 4 && punchY > -1)
        {
                 // Clamps the old row to 0..3 before both rows are mirrored with 3 - value for the
                 // lookup.
                 if(lastRandNumber < 0) lastRandNumber = 0;
                 if(lastRandNumber> 3) lastRandNumber = 3;
                 lastRandNumber = 3 - lastRandNumber;
                 punchY = 3 - punchY;
                 // Saves the clip so it can be restored at the end of this block.
                 saveClip();
                 // restore the old marker areas from the offscreen buffer
                 setClipRect(width/2+15,lastRandNumber == 0?height - 85 - 2:height - 85 - 9+LEVEL_MENU[lastRandNumber -1],13,14);
                 drawOffscreen();
                 setClipRect(width/2 - 25,lastRandNumber == 0?height - 85 - 2:height - 85 - 9+LEVEL_MENU[lastRandNumber -1],13,14);
                 drawOffscreen();

                 // The player's marker sits left of centre and the opponent's right; for punchY 1
                 // (mirrored to 2) the y is height - 86 + 57.
                 if(playerTurn)
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 9, width/2 - 20, punchY == 0?height - 85 +3:height - 85 - 1+LEVEL_MENU[punchY -1], 0);
                 }
                 else
                 {
                    setClipRect(0, 0, width, height);
                    sprites[22].paint(graphics, 10, width/2 + 20, punchY == 0?height - 85 +3:height - 85 - 1+LEVEL_MENU[punchY -1], 0);
                 }

                setClipRect(outCanvasX, outCanvasY, outCanvasWidth, outCanvasHeight);

                // Undoes the mirroring so both fields keep their stored values.
                lastRandNumber = 3 - lastRandNumber;
                punchY = 3 - punchY;
        }

        String SCORE_STR2 = new StringBuffer().append(score[1]).append("").toString();
        digitFont.measureText(SCORE_STR2);
        digitFont.drawTextAt(SCORE_STR2, width - (width - scoreCardWidth >>2) , height - scoreOffsetY + (scoreBoxHeight - s_score.getHeightOf(0)>>1) + scoreLabelGap+1, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * In a screen pass it only repaints the score cards and bar when a full redraw or
     * viceSlideFlag asks for it. In the buffer pass started by drawOffscreen it paints both
     * portraits, each clipped to its half of a band modalWidth tall, then the scores, the centre
     * frame and the whole bar, and sets redrawPanel.
     */
    private static void drawPhase1StartStand() throws Exception 
    {
        if (graphics != iconGraphics)
        {
            if(fullRedraw || viceSlideFlag)
            {
                drawTimer();
                drawAudienceLit();
            }
            return;
        }

            int mainIntegratePic = width;
            int mainAttackPic = height;
            int shrinkOuter = mainIntegratePic;
            // Top of the portrait band: with flashCenterY 80 and modalWidth 100 it is 30.
            int wKnock = flashCenterY - (modalWidth>>1);

            if(mainAttackPic != height)setClipRect(0,0,shrinkOuter,mainAttackPic);
            else setClipRect(0,wKnock,width>>1,modalWidth);

            sprites[16 + selectMenu[0]].paint(graphics, 1, width - scoreCardWidth >> 2, height, 0);


            if (mainAttackPic == height)setClipRect(width>>1,wKnock,width,modalWidth);
            sprites[16 + selectMenu[1]].paint(graphics, 1, width - (width - scoreCardWidth >> 2), height, 0); 
            setClipRect(0, 0, width, height);

            drawTimer();
            sprites[22].paint(graphics, 0, width/2, height/2, 0);

            // Makes drawAudienceLit paint the bar background and the whole bar rather than only
            // the new strip.
            viceSlideFlag = true;
            drawAudienceLit();
            redrawPanel = true;

    }


    /**
     * Only one rectangle is kept, so a saveClip made inside an already saved region replaces the
     * outer one.
     */
    private static void saveClip() 
    {
        outCanvasX = graphics.getClipX();
        outCanvasY = graphics.getClipY();
        outCanvasWidth = graphics.getClipWidth();
        outCanvasHeight = graphics.getClipHeight();
    }

    /**
     * The bar height grows linearly with fillTime: 88 * fillTime / 30000, so 15000 ms gives 44 px
     * and 30 s gives the full 88.
     */
    private static void drawAudienceLit() {
        saveClip();
       
        // The bar background frame is painted only into the buffer.
        if (viceSlideFlag && graphics == iconGraphics) 
        {
            sprites[22].paint(graphics, charIndent, foldPlace[0], foldPlace[1], 0);
        }
        
        prevBarHeight = barHeight;
        barHeight = (int)(LEVEL_MENU[3] * fillTime / 30000L);
        
        // only the newly grown part unless everything is redrawn
        if (!viceSlideFlag && !fullRedraw)
        {
            // Only the strip grown since the last call is painted, between prevBarHeight and
            // barHeight.
            setClipRect(foldPlace[0] - fillWidth /2 , foldPlace[1] - lineGap/ 2 + 4 + prevBarHeight, fillWidth, barHeight - prevBarHeight);
        }
        else
        {
            setClipRect(foldPlace[0] - fillWidth /2 , foldPlace[1] - lineGap/ 2 + 4, fillWidth, barHeight);
        }
        // The whole bar frame is painted, and the clip decides how much of it shows.
        sprites[22].paint(graphics, 11, foldPlace[0], foldPlace[1], 0);
        
        setClipRect(outCanvasX, outCanvasY, outCanvasWidth, outCanvasHeight);
        // Cleared so the next call paints only the new strip.
        viceSlideFlag = false;
    }


    /**
     * Builds the full-screen buffer the first time only: a background, then either four name slots
     * (levelMenu 1) or the phase-1 stand (levelMenu 4). Every call copies the whole buffer, so
     * callers limit it with a clip.
     */
    private static void drawOffscreen() 
    {
        if (iconBuffer == null)
        {
            iconBuffer       = Image.createImage(width, height);
            iconGraphics     = iconBuffer.getGraphics();

            sprites[20].paint(iconGraphics, 0, width/2, height/2, 0);
            slotBottomMargin = 30;
            slotStartX = 15;

            if (levelMenu == 1)
            {
                for (int j=0; j<4; ++j)
                {
                    sprites[2].paint(iconGraphics, 0, slotStartX + j*33, height-slotBottomMargin-8, 0); 
                    if(slotFlags[j] == -1)sprites[16 + selectMenu[j]].paint(iconGraphics, 4, slotStartX + j*33, height-slotBottomMargin-11, 3);
                    // With bornflag set every slot shows its option name; otherwise the slot
                    // matching playerSlot shows loginName.
                    String TEXT_LS = bornflag?optionString[selectMenu[j]]:(selectMenu[j] == playerSlot ? loginName : optionString[selectMenu[j]]);
                    sprites[2].paint(iconGraphics, 3, slotStartX + j*33, height-25+5, 17);
               
                    font.setCurrentFont(0);
                    font.measureText(TEXT_LS);
                    font.drawText(iconGraphics, TEXT_LS, slotStartX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    if(j != 0)
                    { 
                        font.setCurrentFont(1);
                        font.drawText(iconGraphics, TEXT_LS, slotStartX + j*33, height-25+2, Graphics.HCENTER | Graphics.TOP);
                    } 
                }
            }
            else if (levelMenu == 4)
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
        graphics.drawImage(iconBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Repaints only the bottom bar unless a full redraw is asked for. It draws a title chosen by
     * levelMenu and menuCount evenly spaced slots: with width 176 and 4 slots their centres are
     * 22, 66, 110 and 154. The prompt shows when cycle%10 is 6 to 9.
     */
    private static void drawMenu(int menuCount) throws Exception
    {
        if (!fullRedraw && !fullRepaint)
            graphics.setClip(0, height - menuBarPadding, width, menuBarPadding);
        else
            graphics.setClip(0, 0, width, height);
        sprites[4].paint(graphics, 6, width >> 1, height >> 1, 0);
         
        SpriteSheet modeName = sprites[13];
        if (levelMenu == 2)
            modeName = sprites[14];
        else if (levelMenu == 4)
            modeName = sprites[15];

        modeName.paint(graphics, 0, width/2, 50, 0);

            for (int i = 0; i < menuCount; ++i)
            {
                    sprites[2].paint(graphics, 0, width/menuCount/2 + i*width/menuCount, (height<<1)/3+2, 0);

                    sprites[16 + selectMenu[i]].paint(graphics, 4, width/menuCount/2 + i*width/menuCount, (height<<1)/3, 3);

                    sprites[2].paint(graphics, 3, width/menuCount/2 + i*width/menuCount, (height<<1)/3+22, 17);
                    String TEXT_LS = bornflag?optionString[selectMenu[i]]:(selectMenu[i] == playerSlot ? loginName : optionString[selectMenu[i]]);
                    font.setCurrentFont(0);
                    font.drawText(graphics, TEXT_LS, width/menuCount/2 + i*width/menuCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);
                    // Slots other than the player's name get a second pass in font 1.
                    if(selectMenu[i] != playerSlot)
                    {
                        font.setCurrentFont(1);
                        font.drawText(graphics, TEXT_LS, width/menuCount/2 + i*width/menuCount, (height<<1)/3+19, Graphics.HCENTER | Graphics.TOP);    
                    }
                    
            }
   
            // blinking prompt
            if(cycle%10 > 5)
            loadSprite(0,font,GameCanvas.getString(22),width >>1,height - menuBarPadding + 2, Graphics.HCENTER | Graphics.TOP);
        // No left label and an arrow on the right.
        setSoftKeys(-1,-2);
        
    }

    /**
     * Draws the soft key labels from string ids, or, for id -2, a white arrow with a blue inner
     * arrow pointing down in that corner.
     */
    private static void drawSoftKeys() throws Exception 
    {
        if(alphaCheck)
        {
            graphics.setColor(0);
            // Blanks the bottom strip first so old labels do not show through.
            fillRect(0, height - font.getBaseHeight(), width, height);
        }

        if (statement > -1)
        {
            loadSprite(0, font, GameCanvas.getString(statement), 0, height, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (instruction > -1)
        {
            loadSprite(0, font, GameCanvas.getString(instruction), width, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        // -2 draws an arrow instead of a label
        if (statement == -2)
        {
            graphics.setColor(0xFFFFFF);
            drawTriangle(0, height-10+1,   10, height-10+1, 5, height-1);
            graphics.setColor(0x0000FF);
            drawTriangle(2, height-10+3,   8, height-10+3,  5, height-3);
        }
        
        if (instruction == -2)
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
        statement = left;
        instruction = right;
    }

    /**
     * Draws a two-digit countdown box. levelMenu 1 shows 15 - levelCount at (15,65). levelMenu 4
     * shows 60 minus the whole seconds of phase2StartTime at the top centre, clamped at 0. Other
     * modes draw "00" at the origin.
     */
    private static void drawTimer2() throws Exception 
    {
        int x=0;
        int y=0;
        long counter=0;
        if(levelMenu ==1)
        {
            x=15;
            y=65;
            counter = 15 - levelCount;
            
        }
        else if(levelMenu ==4)
        {
            x = width >> 1;
            y = 15;    
            counter = 60 - phase2StartTime /1000;
            if(counter <0)counter=0;
        }

        // Pads to two digits: 7 becomes "07".
        String countStr = counter<=9? "0" + counter : "" + counter;
        
        sprites[8].paint(graphics, 0, x, y+10, 0);

        s_score.measureText(countStr);
        // Centres the digits vertically in box frame 0.
        s_score.drawTextAt(countStr, x, y+10+ (sprites[8].getFrameOffsetY(0) - s_score.getHeightOf(0) >> 1), Graphics.HCENTER | Graphics.TOP, false);
    }
    
    /**
     * Adds the time since the last frame to the running counters: with lastFrameTime 1000 and iNow
     * 1050, each adds 50 ms. fillTime advances only in state 6 once born is set and no exit is
     * pending; otherwise lastIdleTime is stamped. State 30 advances the phase counters.
     */
    private static void updateTimers() {
        frameTime    = iNow;
        totalTime += frameTime - lastFrameTime;
        if(!exitRequested && born && gameState == 6)
        {
            fillTime += frameTime - lastFrameTime;
            accumulateTime();
        }
        else
        {
            lastIdleTime = frameTime;
        }
        if(gameState == 30)
        {
            phase2StartTime += frameTime - lastFrameTime;
            phaseTime += frameTime - lastFrameTime;
        }
        // Stored last so every counter above used the same delta.
        lastFrameTime = frameTime;
    }

    /**
     * Starts timing from iNow; fillTime and phase2StartTime are not cleared here.
     */
    private static void resetTimers() {
        lastFrameTime = iNow;
        totalTime = 0;
        phaseTime = 0;
    }
    
}
