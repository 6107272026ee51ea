/*
 * Draws and handles the menu screens of a MIDP game: a message screen that can carry a two-option
 * confirm dialog, a scrolling pause menu with animated up and down arrows, a three-item menu, a
 * player info screen and a four-row slot list. The draw methods repaint everything only when
 * needInitDraw or GameCanvas.wasPaused is set; on other frames they repaint just the arrow strips
 * and step the two AnimationPlayers. Key handlers change the shared statics (dialogChoice,
 * pauseCursor, usePauseImage) and set needInitDraw so the next draw repaints fully. usePauseImage
 * marks the pause context, and the dialog handlers use it to pick where to go next. initPauseMenu
 * or initMenuItems2 must run before the matching draw method, because they place and start the
 * arrow players.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas {
    private static Image backBuf;
    /**
     * Each layout constant scales a value given on a 160-high (or 120-wide) reference to the
     * configured screen and halves it with rounding; for example, with defaultHeight 320,
     * ROW_HEIGHT is (30 * 320 / 160 + 1) / 2 = 61 / 2 = 30.
     */
    static final int SMALL_GAP = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
    private static int ROW_HEIGHT = (30 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int SMALL_OFFSET_X = (10 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int TITLE_OFF_Y = (-35 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int ROW_Y1 = (80 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int ROW_Y2 = (130 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int ROW_Y3 = (190 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int ROW_Y4 = (192 * GameConfig.defaultWidth / 120 + 1) / 2 - 8;
    private static int ICON_RADIUS = (48 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int HALF_BAR_H = (40 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int FOOTER_Y = (156 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int ICON_SIZE = (25 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int HALF_BUTTON_GAP = (50 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int FOOTER_GAP = (35 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int BODY_RIGHT_X = (160 * GameConfig.defaultWidth / 120 + 1) / 2;
    /**
     * Despite the X in the name, this is passed in the second coordinate slot of setClipRect and
     * setOffset, so it sets the vertical position of the pause menu's upper arrow strip;
     * SIDE_MARGIN_X does the same for the lower strip.
     */
    private static int ARROW_MARGIN_X = (GameConfig.defaultHeight >> 1) - 40;
    private static int SIDE_MARGIN_X = (GameConfig.defaultHeight >> 1) + 30;
    /**
     * String ids of the info screen labels; updateHelpItems switches on these exact ids to choose
     * each row's value, so a new id here also needs a case there.
     */
    private static int[] infoStringIDs = {44, 45, 46, 47, 48};
    private static int infoIdx = 0;
    /**
     * String ids for the three-item menu; initMenuItems2 rewrites entry 0 to 51 or 52 depending on
     * hasAchievements.
     */
    private static int[] menuIDs = {52, 43, 50};
    private static int cursorIdx;
    private static int[] weaponSpriteIdx = {0, 1, 2, 3};
    /**
     * Two animation players share gameSprites[7]: menuPlayer runs animation 0 (upper arrow) and
     * menuRightPlayer runs animation 1 (lower arrow).
     */
    private static AnimationPlayer menuPlayer;
    private static AnimationPlayer menuRightPlayer;
    private static long countDownStartTime;
    private static int repaintRate;
    private static int repaintState;
    private static int pendingState;
    private static StringBuffer textBuffer;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static short[] clipHeightTopLeft;
    /**
     * Full-redraw request; draw methods clear it after a complete repaint, and key handlers set it
     * after any key press.
     */
    private static boolean needInitDraw = false;
    /**
     * True while the pause menu is the active context; message screens and dialog handlers check
     * it to decide which title to show and where to return.
     */
    private static boolean usePauseImage = false;
    private static long timeNow;
    private static SpriteSheet[] gameSprites;
    static SpriteSheet spriteGap;
    static SpriteSheet spriteLevelRecord;
    private static int spriteNameSpacing = 1;
    private static int weaponInuse = 0;
    private static boolean useableWeaponData;
    private static String playerName;
    private static String editText;
    private static long lastKeyTime;
    private static int lastKeyCode;
    private static char inputChar;
    private static int keyPressCount;
    private static int inputLeft;
    private static int inputTop;
    /**
     * Five pause entries, shown MAX_ITEM_NUM (4) at a time from pauseScroll; the entry with id 31
     * is the music toggle, which selectPauseMenuItem reaches as cursor 1.
     */
    private static int[] pauseMenuIDs = {73, 31, 32, 27, 37};
    private static int pauseCursor = 0;
    private static int pauseScroll = 0;
    private static int MAX_ITEM_NUM = 4;
    private static boolean left_arrow_flag = false;
    private static boolean right_arrow_flag = true;
    private static boolean menu_arrow_up_flag = false;
    private static boolean menu_arrow_down_flag = true;
    private static int helpPage;
    /**
     * Body string ids indexed by messageType 0 to 4.
     */
    private static int[] messageIDs = {37, 78, 23, 25, -1};
    /**
     * Dialog selection: 0 is the upper option (string 6) and 1 the lower option (string 7); it
     * falls back to 1 after a pause and after every confirming key.
     */
    private static int dialogChoice = 1;
    /**
     * Soft keys in effect before the pause menu replaced them with (0, 2); selectPauseMenuItem
     * puts them back on resume.
     */
    private static int savedSoftKeyLeft;
    private static int savedSoftKeyRight;
    private static boolean textmode;
    private static int inuseWeaponIndex;
    private static int SLOT_X = (115 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int SLOT_HEIGHT = (155 * GameConfig.defaultHeight / 160 + 1) / 2 + 12;
    private static int SLOT_ALT_X = (125 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int SLOT_ALT_Y = (165 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int levelUpID;
    private static byte[] used;
    private static int currentGold;
    private static int bestScore;
    private static int maxLevel;
    private static boolean hasAchievements;
    private static boolean music_flag;
    private static int pressedKey;

    private static void updateRunMessage(Graphics graphics, int messageType) throws Exception {
        // The whole screen is cleared and rebuilt only on a redraw request, so the text is not
        // redrawn every frame.
        if (needInitDraw || GameCanvas.wasPaused) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            if (GameCanvas.wasPaused) {
                dialogChoice = 1;
            }
            // Type 2 and the pause context show a single centred title line instead of the wrapped
            // body; any other type lays out its body string.
            if (messageType == 2) {
                spriteGap.setCurrentFont(0);
                spriteGap.drawText(graphics, GameCanvas.getString(23), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2 - 50, 17);
            } else if (usePauseImage) {
                spriteGap.setCurrentFont(0);
                spriteGap.drawText(graphics, GameCanvas.getString(75), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2 - 50, 17);
            } else {
                String str;
                if (messageIDs[messageType] == 78) {
                    str = GameCanvas.getString(77);
                } else {
                    str = GameCanvas.getString(messageIDs[messageType]);
                }
                // wrapText returns the line breaks that drawWrappedLines needs; type 1 wraps to
                // 123 and the others to 128. Types 1 and 3 are centred vertically on the screen,
                // while the rest start at y 49.
                spriteLevelRecord.measureText(str);
                spriteLevelRecord.lineSpacing = spriteNameSpacing;
                if (messageType == 1) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                    clipHeightTopLeft = spriteLevelRecord.wrapText(str, 123);
                } else {
                    clipHeightTopLeft = spriteLevelRecord.wrapText(str, 128);
                }
                spriteLevelRecord.setCurrentFont(0);
                if (messageType != 3 && messageType != 1) {
                    spriteLevelRecord.drawWrappedLines(graphics, str, clipHeightTopLeft, 64, 49, 0, 20, 3);
                } else {
                    spriteLevelRecord.drawWrappedLines(graphics, str, clipHeightTopLeft, 64, GameCanvas.height >> 1, 0, 20, 3);
                }
            }

            // two-option dialog: the selected option is drawn with font 2 and marked by the cursor
            if (25 == GameCanvas.mainPauseStateTemp || GameCanvas.mainPauseStateTemp == 30) {
                if (dialogChoice == 1) {
                    spriteGap.setCurrentFont(1);
                } else if (dialogChoice == 0) {
                    spriteGap.setCurrentFont(2);
                }
                spriteGap.drawText(graphics, GameCanvas.getString(6), GameCanvas.width >> 1, (130 * GameConfig.defaultHeight / 160 + 1) / 2, 17);
                if (dialogChoice == 1) {
                    spriteGap.setCurrentFont(2);
                } else if (dialogChoice == 0) {
                    spriteGap.setCurrentFont(1);
                }
                spriteGap.drawText(graphics, GameCanvas.getString(7), GameCanvas.width >> 1, (190 * GameConfig.defaultHeight / 160 + 1) / 2, 17);
                if (dialogChoice == 0) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, (130 * GameConfig.defaultHeight / 160 + 1) / 2);
                } else if (dialogChoice == 1) {
                    drawCursor(graphics, (GameCanvas.width >> 1) - 15, (190 * GameConfig.defaultHeight / 160 + 1) / 2);
                }

                // Setting the flag here, rather than clearing it, means the dialog is rebuilt on
                // every frame while state 25 or 30 is active, so a dialogChoice change shows at
                // once.
                needInitDraw = true;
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
        if (GameCanvas.wasPaused) {
            dialogChoice = 1;
        }

        // Reads one pressed key per call and keeps it in the field. Keys 1 and 2 move the
        // selection up and down, and 5 or 18 confirms it.
        pressedKey = GameCanvas.firstPressedKey();
        if (25 == GameCanvas.mainPauseStateTemp || GameCanvas.mainPauseStateTemp == 30) {
            if (pressedKey == 1) {
                dialogChoice = 0;
            } else if (pressedKey == 2) {
                dialogChoice = 1;
            } else if (pressedKey != 5 && pressedKey != 18 || dialogChoice != 0) {
                if ((pressedKey == 5 || pressedKey == 18) && dialogChoice == 1) {
                    dialogChoice = 1;
                    if (usePauseImage && (messageType == 0 || messageType == 2) || usePauseImage) {
                        setState(28, -1, -1);
                        initPauseMenu();
                    } else {
                        setState(8, -1, -1);
                    }
                }
            } else {
                // Confirm on the upper option. For example, from state 25 with usePauseImage set
                // and messageType 0, pressing 1 then 5 restarts level 0. Type 2 in the pause
                // context, or any type outside it, goes to state -2.
                dialogChoice = 1;
                if (usePauseImage && messageType == 0) {
                    restartLevel(0);
                } else if (usePauseImage && messageType == 2) {
                    setState(-2, -1, -1);
                } else if (!usePauseImage) {
                    setState(-2, -1, -1);
                } else {
                    setState(8, -1, -1);
                }
            }
        }

        // Soft-key handling runs after the dialog block and does not depend on it, so in a dialog
        // state a press of 18 is handled by both blocks in the same call. For type 4, levelUpID
        // decides which soft key acts, matching the soft keys updateHelpItems shows.
        if (pressedKey == 18) {
            dialogChoice = 1;
            switch (messageType) {
                case 1:
                    setState(20, -1, -1);
                    break;
                case 3:
                    resetGameData();
                    setState(8, -1, -1);
                    break;
                case 4:
                    if (levelUpID != -1) {
                        setState(37, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        } else if (pressedKey == 19) {
            dialogChoice = 1;
            switch (messageType) {
                case 0:
                    setState(28, -1, -1);
                    initPauseMenu();
                    break;
                case 2:
                    if (usePauseImage) {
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
                    if (levelUpID == -1) {
                        setState(11, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        // Any real key press forces a full repaint of the message screen on the next draw.
        if (pressedKey > 0) needInitDraw = true;
    }

    private static void showVersion() {
        if (GameCanvas.mainPauseStateTemp != 24 && GameCanvas.mainPauseStateTemp == 19) {
            boolean paused = usePauseImage;
            String[] options = {GameCanvas.getString(2), GameCanvas.getString(13)};
            int[] optionIds = {0, 1};
        }
        // Starts the help pages from the first page and asks for a full repaint.
        helpPage = 0;
        needInitDraw = true;
    }

    /**
     * prepareMenu runs first, then both arrow players are placed at x 60 on the two arrow strips
     * and started. The flags show only the lower arrow, because the list starts scrolled to the
     * top.
     */
    private static void initPauseMenu() throws Exception {
        prepareMenu();
        menuRightPlayer.setOffset(60, SIDE_MARGIN_X);
        menuRightPlayer.play(1, -1);
        menuPlayer.setOffset(60, ARROW_MARGIN_X);
        menuPlayer.play(0, -1);
        left_arrow_flag = false;
        right_arrow_flag = true;
        pauseCursor = 0;
        pauseScroll = 0;
        usePauseImage = true;
    }

    private static void drawPauseMenu(Graphics graphics) throws Exception {
        if (needInitDraw || GameCanvas.wasPaused) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            // Rows are centred vertically: half the height, minus half of MAX_ITEM_NUM rows, plus
            // 3. With height 320 and ROW_HEIGHT 30 the first row starts at 160 - 60 + 3 = 103.
            // Frame 1 of gameSprites[7] marks the row under pauseCursor, and frame 0 is used for
            // the others.
            int startY = (GameCanvas.height >> 1) - (MAX_ITEM_NUM * ROW_HEIGHT >> 1) + 3;
            for (int i = pauseScroll; i < pauseScroll + MAX_ITEM_NUM; i++) {
                if (pauseCursor == i) {
                    gameSprites[7].paint(graphics, 1, GameCanvas.width >> 1, startY, 0);
                } else {
                    gameSprites[7].paint(graphics, 0, GameCanvas.width >> 1, startY, 0);
                }

                // the music entry shows its current on/off state
                loadSprite(0, spriteGap,
                        pauseMenuIDs[i] == 31
                        ? new StringBuffer().append(GameCanvas.getString(13)).append(" ").append(GameCanvas.getString(music_flag ? 18 : 19)).toString()
                        : GameCanvas.getString(pauseMenuIDs[i % pauseMenuIDs.length]), GameCanvas.width >> 1, startY + (gameSprites[7].getFrameOffsetY(1) >> 1), 3);

                startY += ROW_HEIGHT;
            }
            needInitDraw = false;
        }

        // On each frame the two arrow strips, sized from frame 2 of gameSprites[7], are filled
        // over so that the arrows animate without a full repaint. The clip is then opened again to
        // the whole screen.
        GameCanvas.setClipRect(60, ARROW_MARGIN_X - 3, gameSprites[7].getFrameOffsetX(2) + 1, gameSprites[7].getFrameOffsetY(2) + 4);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(60, SIDE_MARGIN_X, gameSprites[7].getFrameOffsetX(2) + 1, gameSprites[7].getFrameOffsetY(2) + 10);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);

        if (left_arrow_flag) {
            menuPlayer.setOffset(60, ARROW_MARGIN_X - 3);
            // When both arrows are visible, the upper one is moved to the lower one's frame so
            // they animate in step.
            if (right_arrow_flag) {
                menuPlayer.seekFrame(menuRightPlayer.frameIndex);
            }
            menuPlayer.draw();
            menuPlayer.update(1);
        }
        if (right_arrow_flag) {
            menuRightPlayer.draw();
            menuRightPlayer.update(1);
        }
        // Saves the previous soft keys only while they are not already the pause pair, so repeated
        // frames never overwrite the saved values with (0, 2).
        if (softKeyLeft != 0 && softKeyRight != 2) {
            savedSoftKeyLeft = softKeyLeft;
            savedSoftKeyRight = softKeyRight;
        }
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        setSoftKeys(0, 2);
        drawSoftKeys();
    }

    /**
     * Acts on the highlighted pause entry. 0 resumes: it restores the saved soft keys, enters
     * state 17, leaves the pause context and restarts the countdown from timeNow. 1 toggles music.
     * 2 opens state 23 through showVersion. 3 and 4 open states 30 and 25.
     */
    private static void selectPauseMenuItem() throws Exception {
        if (pauseCursor == 0) {
            setSoftKeys(savedSoftKeyLeft, savedSoftKeyRight);
            drawSoftKeys();
            setState(17, -1, -1);
            pauseCursor = 0;
            usePauseImage = false;
            countDownStartTime = timeNow;
            // When resuming into repaint state 30, the number-key mapping is also restored.
            if (repaintState == 30) {
                setCursorKeys();
                return;
            }
        } else {
            if (pauseCursor == 1) {
                // The assignment flips music_flag inside the test, so track 4 starts only when
                // music was just turned on. The redraw request updates the on/off text of the
                // music row.
                if (music_flag = !music_flag) {
                    playMusic(4);
                }
                needInitDraw = true;
                return;
            }
            if (pauseCursor == 2) {
                setState(23, -1, -1);
                showVersion();
                return;
            }
            if (pauseCursor == 3) {
                setState(30, -1, -1);
                return;
            }
            if (pauseCursor == 4) {
                setState(25, -1, -1);
            }
        }
    }

    /**
     * Clears the name editor. A value of -1 for the last key time and code marks that no key has
     * been seen yet, and the cursor key mapping is set up again.
     */
    private static void resetNameInput() throws Exception {
        inputLeft = 10;
        inputTop = 17;
        playerName = "";
        editText = "";
        lastKeyTime = -1L;
        lastKeyCode = -1;
        inputChar = '\0';
        keyPressCount = 0;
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
     * marked in used before fillUsedWeapon(1) runs, and the cursor starts on it.
     */
    private static void initSlots() {
        used = new byte[4];
        weaponSpriteIdx = new int[4];
        if (useableWeaponData) {
            fillUsedWeapon(0);
            cursorIdx = weaponSpriteIdx[0];
        } else {
            cursorIdx = weaponSpriteIdx[0] = weaponInuse;
            used[weaponInuse] = 1;
            fillUsedWeapon(1);
        }

    }

    /**
     * Switches both arrow players to gameSprites[7] and centres them horizontally by half the
     * width of frame 2. The upper one sits at mid-screen, and the lower one sits 36 pixels above
     * the bottom.
     */
    private static void initMenuItems2() throws Exception {
        menuIDs[0] = hasAchievements ? 51 : 52;
        infoIdx = 0;

        menuPlayer.setSheet(gameSprites[7]);
        menuPlayer.setOffset((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), (GameCanvas.height >> 1) - (gameSprites[7].getFrameOffsetY(2) >> 1) + 4);
        menuPlayer.play(0, -1);

        menuRightPlayer.setSheet(gameSprites[7]);
        menuRightPlayer.setOffset((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), GameCanvas.height - 36);
        menuRightPlayer.play(1, -1);
    }

    /**
     * Draws the three-item menu. A full repaint draws the background from gameSprites[4], then
     * each row, with the row at infoIdx highlighted by frame 1.
     */
    private static void updatePauseMenu(Graphics graphics) throws Exception {
        if (needInitDraw || GameCanvas.wasPaused) {
            gameSprites[4].paint(graphics, 0, GameCanvas.width / 2, GameCanvas.height / 2, 0);

            int startY = 0;
            for (int i = 0; i < menuIDs.length; i++) {

                int spaceNum = 0;
                if (infoIdx == i) spaceNum = 1;

                // Rows start SMALL_GAP + 8 below mid-screen and step by ROW_HEIGHT, and each label
                // is drawn 2 pixels lower than its frame.
                gameSprites[7].paint(graphics, spaceNum, GameCanvas.width >> 1, (GameCanvas.height >> 1) + SMALL_GAP + startY + 8, 0);

                loadSprite(0, spriteGap, GameCanvas.getString(menuIDs[i]), GameCanvas.width >> 1, (GameCanvas.height >> 1) + SMALL_GAP + startY + 10, 17);

                startY += ROW_HEIGHT;

            }

            setSoftKeys(0, 2);
            drawSoftKeys();
            needInitDraw = false;
        }

        // Repainting the background only inside the two arrow strips erases the last arrow frame.
        // The scaled offsets widen each strip slightly around frame 2's size.
        GameCanvas.setClipRect((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), (GameCanvas.height >> 1) - (gameSprites[7].getFrameOffsetY(2) >> 1) + (-4 * GameConfig.defaultHeight / 160 + 1) / 2, gameSprites[7].getFrameOffsetX(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2, gameSprites[7].getFrameOffsetY(2) + (8 * GameConfig.defaultHeight / 160 + 1) / 2);
        gameSprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

        GameCanvas.setClipRect((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), GameCanvas.height - (28 * GameConfig.defaultHeight / 160 + 1) / 2, gameSprites[7].getFrameOffsetX(2) + (1 * GameConfig.defaultWidth / 120 + 1) / 2, gameSprites[7].getFrameOffsetY(2) + (10 * GameConfig.defaultHeight / 160 + 1) / 2);
        gameSprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);

        if (menu_arrow_up_flag) {
            // The arrows are moved again on each frame because the offsets depend on the current
            // frame size. The upper arrow follows the lower one's frame index when both are shown.
            if (menu_arrow_down_flag) {
                menuPlayer.seekFrame(menuRightPlayer.frameIndex);
            }
            menuPlayer.setOffset((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), (GameCanvas.height >> 1) - (gameSprites[7].getFrameOffsetY(2) >> 1) + 4 - 8);
            menuPlayer.draw();
            menuPlayer.update(1);
        }
        if (menu_arrow_down_flag) {
            menuRightPlayer.setOffset((GameCanvas.width >> 1) - (gameSprites[7].getFrameOffsetX(2) >> 1), GameCanvas.height - (18 * GameConfig.defaultHeight / 160 + 1) / 2 - 4);
            menuRightPlayer.draw();
            menuRightPlayer.update(1);
        }
    }

    /**
     * Info screen, drawn only on a full repaint: a title, then one label and value per row, with
     * labels at FOOTER_GAP and values at BODY_RIGHT_X, 15 pixels apart.
     */
    private static void updateHelpItems(Graphics graphics) throws Exception {
        if (needInitDraw || GameCanvas.wasPaused) {
            gameSprites[4].paint(graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);

            int startY = 25 + HALF_BUTTON_GAP;
            loadSprite(0, spriteGap, GameCanvas.getString(43), GameCanvas.width >> 1, 25 + ICON_SIZE, 3);
            for (int i = 0; i < infoStringIDs.length; i++) {
                loadSprite(0, spriteGap, GameCanvas.getString(infoStringIDs[i]), FOOTER_GAP, startY, 6);
                String str = "";
                switch (infoStringIDs[i]) {
                case 44:
                    str = playerName;
                    break;
                case 45:
                    str = "" + currentGold;
                    break;
                case 46:
                    str = "" + bestScore;
                    break;
                case 47:
                    str = "" + maxLevel;
                    break;
                case 48:
                    // The energy value is getTotalEnergy() only when hasAchievements is set and
                    // 500 otherwise, followed by a literal "[" character.
                    str = "" + (hasAchievements ? getTotalEnergy() : 500) + "[";
                    break;
                default:
                    break;
                }

                loadSprite(0, spriteGap, str, BODY_RIGHT_X, startY, 6);
                startY += 15;

            }
            // With a pending level-up (levelUpID not -1) only soft key 1 is offered; otherwise
            // only soft key 2 is offered.
            if (levelUpID != -1) {
                setSoftKeys(1, -1);
            } else {
                setSoftKeys(-1, 2);
            }
            drawSoftKeys();
            needInitDraw = false;
        }
    }

    /**
     * Turns on the four-row slot list and highlights its first row; updateSlotDrawer draws rows
     * only while textmode is set.
     */
    private static void setGridDimension() {
        textmode = true;
        inuseWeaponIndex = 0;
    }

    private static void updateSlotDrawer() throws Exception {
        if (needInitDraw) {
            gameSprites[4].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameCanvas.height >> 1, 0);
            int itemSpaceOffset = 0;
            int tempItemNum = textmode ? 4 : 0;
            for (int i = 0; i < tempItemNum; i++) {
                int index = textmode ? i : i + 4;
                int x = textmode ? SLOT_X : SLOT_ALT_X;
                // Rows are spread around the base y: the first is ((4 - 1) >> 1) = 1 row above it.
                // With ROW_HEIGHT 30 the rows fall at base - 30, base, base + 30 and base + 60.
                // Each frame is drawn half its height above y so the centred text sits inside it.
                int y = (textmode ? SLOT_HEIGHT : SLOT_ALT_Y) + itemSpaceOffset - ((tempItemNum - 1) >> 1) * ROW_HEIGHT;
                if (inuseWeaponIndex == i) {
                    gameSprites[7].paint(GameCanvas.graphics, 1, x, y - (gameSprites[7].getFrameOffsetY(1) >> 1), 0);
                } else {
                    gameSprites[7].paint(GameCanvas.graphics, 0, x, y - (gameSprites[7].getFrameOffsetY(0) >> 1), 0);
                }

                String str = GameCanvas.getString(56 + index);
                loadSprite(0, spriteGap, str, x, y, 3);

                // Rows with an index above maxLevel draw their name a second time in font 1.
                if (i > maxLevel) {
                    loadSprite(1, spriteGap, str, x, y, 3);
                }
                itemSpaceOffset += ROW_HEIGHT;
            }
            // When the highlighted row is above maxLevel, string 60 is shown near the bottom with
            // "$" replaced by the name of the row above. For example, with row 2 highlighted and
            // maxLevel 1, string 57 is inserted.
            if (inuseWeaponIndex > maxLevel) {
                // replace the "$" placeholder with the name of the previous entry
                final String key = "$";
                String original = GameCanvas.getString(60);
                String source = original;
                String replacement = GameCanvas.getString(56 + inuseWeaponIndex - 1);
                String tmp;
                int index = original.indexOf(key);
                if (index == -1) {
                    tmp = source;
                } else {
                    // The shared buffer is created once and emptied before use so earlier text
                    // never leaks into the message.
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer();
                    }
                    if (textBuffer.length() > 0) {
                        textBuffer.delete(0, textBuffer.length());
                    }

                    textBuffer.append(source).delete(index, index + key.length()).insert(index, replacement);
                    tmp = textBuffer.toString();
                }
                // Wraps to the full screen width and draws the message centred 15 pixels above the
                // bottom in font 2.
                short[] lines = spriteGap.wrapText(tmp, GameCanvas.width);
                spriteGap.setCurrentFont(2);
                spriteGap.drawWrappedLines(GameCanvas.graphics, tmp, lines, GameCanvas.width >> 1, GameCanvas.height - 15, 0, 100, 3);
            }
            setSoftKeys(0, 2);
            drawSoftKeys();
            needInitDraw = false;
        }
    }

}
