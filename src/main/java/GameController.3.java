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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas {
    private static Image image;

    /**
     * Rounded half of a value scaled from a 160-pixel reference height, minus 2: with a default
     * height of 160 this is (20 + 1) / 2 - 2 = 8, and with 320 it is (40 + 1) / 2 - 2 = 18.
     */
    static final int smallGap = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;

    /**
     * Each size below scales a reference number by the default width over 120 or the default
     * height over 160, then halves it with rounding through the +1 before the integer division.
     * For example, with width 240, buttonY3 = (384 + 1) / 2 - 8 = 184.
     */
    private static int titleOffsetY   = (-35  * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int buttonY3       = (192  * GameConfig.defaultWidth  / 120 + 1) / 2 - 8;
    private static int cursorOffsetY  = (48   * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int barHeight      = (40   * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int boxWidth2      = (200  * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int borderInset    = (6    * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int progressBarWidth = (116  * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int barHeight2     = (4    * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int panelWidth     = (300  * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int iconY2         = (20   * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int buttonHeight   = (34   * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int iconSize       = (25   * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int halfButtonGap  = (50   * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int footerGap      = (35   * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int bodyHeight     = (160  * GameConfig.defaultWidth  / 120 + 1) / 2;
    private static int     leftX = (GameConfig.defaultHeight >> 1) - 40;
    private static int     rightX = (GameConfig.defaultHeight >> 1) + 30;
    private static int     stepSize = 1;
    private static int     menuTop;
    private static int     menuLeft;
    private static int     menuSelection;
    private static int     delayTicks = 60;
    private static int     scrollX = 0;
    private static int     scrollY = 0;
    private static int     pendingAction = -1;
    private static int     lineCount = 2;
    private static int     answerIndex;
    /**
     * Maps a column position to a choice index. drawPrompt and setLabelText read it through
     * activeColumn, and drawMenu is given its length.
     */
    private static int[] order = {0, 1, 2, 3};
    private static int     questionIndex;
    private static int     difficulty;
    /**
     * Played once from frame 0 of sheet 10 by initMenuLayout, and drawn by drawFrame in state 1 of
     * mode 1 until its sequence finishes.
     */
    private static AnimationPlayer backButton;
    /**
     * Created on demand by openMenuAt. setLabelText, drawStatusLine and drawFrame use it without a
     * null check, so openMenuAt has to run before any of them.
     */
    private static AnimationPlayer closeButton;
    private static int clipX;
    private static int clipY;
    private static int cursorPosition;
    private static int     correctIndex = 0;
    private static int     state;
    private static int     mode = 1;
    private static int     activeColumn;
    private static int[]   scores;
    private static int     activeIndex;
    private static int     turnNumber;
    /**
     * Text shown by drawStatusLine and the message box; setLabelText and the countdown branches
     * overwrite it.
     */
    private static String  statusText;
    private static String[] answerChoices;
    private static int    gridHeight;
    private static int    gridColumns;
    private static int    bannerY;
    private static int     iconY;
    private static int     messageY;
    private static int    bestScore;
    private static boolean playerReady;
    private static int     charWidth2;
    private static boolean hasExitPending = false;
    private static int headerOffset;
    private static int contentHeight;
    private static boolean exitRequested;
    private static int     startingPlayer;
    /**
     * charStart and charCount bound the window of wrapped status lines: the message box shows at
     * most three lines from charStart, and a continuation marker appears while more than three
     * remain.
     */
    private static int     charStart;
    private static int     charCount;
    private static short[] charWidths;
    /**
     * Result of wrapText. Its first element is copied into charWidth2 and passed as the line count
     * to drawWrappedLines.
     */
    private static short[] charWidths2;
    /**
     * When set, the next drawFrame repaints the current screen in full rather than only the
     * regions that change; drawFrame clears it at the end.
     */
    private static boolean needsRedraw = false;
    private static boolean confirmPending = false;
    private static boolean choiceChanged = false;
    private static boolean animating = false;
    private static boolean footerVisible = false;
    private static boolean columnChanged = false;
    private static boolean cursorMoved = false;
    private static boolean pendingSubmenu = false;
    private static boolean pendingList = false;
    private static boolean pendingPanel = false;
    private static long startTime;
    private static SpriteSheet[] sprites;
    static SpriteSheet font;
    static SpriteSheet backSprite;
    private static int     defaultPadding = 1;
    private static String[] choiceLabels2 = new String[4];
    private static boolean frameLoaded;
    private static String  playerName;
    /**
     * Guards track 3 so that drawFrame and drawPrompt start it only once, at the first full
     * repaint; each of them clears the flag after playing it.
     */
    private static boolean firstFail = true;
    private static int     frameDelay;
    private static boolean activePhase;
    private static long    iconStart;
    private static long    activeTotal;
    private static long    iconTime;
    private static boolean overlayMode = false;
    private static boolean iconVisible;
    private static boolean iconFlipped;
    private static boolean panelDirty;
    private static byte    dialogType;
    private static byte    iconMode;
    /**
     * Zero disables the countdown branches. They compare it with startTime to get the seconds left
     * and set it to -1 once more than three seconds have passed.
     */
    private static long   elapsedTime;
    private static boolean[] enabledItems;
    private static int     bonusPoints;
    private static int     curLevel;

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
                loadSprite(0, GameController.font, GameCanvas.getString(22), GameCanvas.width >> 1, GameCanvas.height - barHeight - 15, 17);
            }
            // Until frameLoaded is set, the title also shows a badge with the level name, taken
            // from string 56 plus curLevel.
            if (!GameController.frameLoaded) {
                GameController.sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, GameCanvas.height - 20, 0);
                loadSprite(0, GameController.font, "-- " + GameCanvas.getString(56 + GameController.curLevel) + " --", GameCanvas.width >> 1, GameCanvas.height - 16 - 1, 17);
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
                if (GameController.columnChanged) {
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
                    drawHint();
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
                    GameController.iconVisible = true;
                    GameController.iconFlipped = true;
                    drawOffscreen();
                    drawResult();
                    drawPanel();
                    drawScore();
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
                        if (GameController.iconVisible) {
                            drawOffscreen();
                        }
                        drawScore();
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
                GameController.overlayMode = true;
                drawNumbers();
                GameController.overlayMode = false;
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
                    // is 2, or dialogType is 1 and the parity of turnNumber differs from
                    // startingPlayer.
                    if (GameController.elapsedTime != 0L && (GameController.dialogType == 2 || (GameController.dialogType == 1 && GameController.turnNumber % 2 != GameController.startingPlayer))) {
                        if (GameController.needsRedraw) {
                            drawOffscreen();
                            drawScene();
                            drawButtons();
                        }
                        else {
                            // Partial repaints cover a band from clipY that is twice contentHeight
                            // tall.
                            GameCanvas.setClipRect(0, GameController.clipY, GameCanvas.width, GameController.contentHeight + GameController.contentHeight);
                            drawOffscreen();
                            drawScene();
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
                        drawScene();
                        drawButtons();
                    }
                    else if (GameController.pendingSubmenu) {
                        GameController.pendingSubmenu = false;
                        drawButtons();
                    }
                    drawStatusLine();
                }
                else if (GameController.state == 6) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawScene();
                        drawMessage();
                    }
                    else {
                        // Chooses a footer clip: animating repaints a full-width strip of
                        // headerOffset plus borderInset; otherwise exitRequested picks the left
                        // half and its absence the right half, each headerOffset tall.
                        if (GameController.pendingPanel || GameController.animating) {
                            GameController.panelDirty = true;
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
                        drawLines();
                        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
                        drawMessage();
                        GameController.footerVisible = false;
                    }
                    setSoftKeys(-1, -2);
                }
                else if (GameController.state == 30) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawScene();
                        drawList();
                        setSoftKeys(1, -2);
                    }
                    else if (GameController.pendingList) {
                        GameController.pendingList = false;
                        drawList();
                    }
                    drawHint();
                }
                else if (GameController.state == 5 || GameController.state == 12) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawScene();
                    }
                    drawStatusLine();
                }
                else if (GameController.state == 13 || GameController.state == 11 || GameController.state == 31) {
                    if (GameController.needsRedraw) {
                        drawOffscreen();
                        drawScene();
                        drawList();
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
        // The first prompt also starts track 3 once, after ensureCurrent.
        if (firstFail) {
            ensureCurrent();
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
            if (order[GameController.activeColumn] == answerIndex || GameController.mode == 2) {
                final String firstLabel = GameController.choiceLabels2[order[0]];
                final String typedName = playerName;
                final String shownName = (typedName.length() == 0) ? GameController.choiceLabels2[answerIndex] : typedName;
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
        // In state 23 the animation is placed at messageY, otherwise at the top edge;
        // drawStatusLine uses the same rule for the text.
        closeButton.setSheet(sprites[6]);
        if (GameController.state == 23) {
            closeButton.setOffset(GameCanvas.width / 2, GameController.messageY);
        }
        else {
            closeButton.setOffset(GameCanvas.width / 2, 0);
        }
        font.measureText(statusText);
        font.lineSpacing = GameController.defaultPadding;
        // Wrapping happens here and again on every drawStatusLine call, so charWidth2 always
        // matches the current statusText.
        charWidths2 = font.wrapText(statusText, GameController.buttonY3);
        charWidth2 = GameController.charWidths2[0];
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
        if (GameController.charWidth2 > 1) {
            ++sequence;
        }
        closeButton.play(sequence, 1);
    }

    /**
     * Advances the closeButton animation, replaying its sequence when it finishes, and draws the
     * wrapped statusText over it. In state 23 it skips the animation frame and draws at messageY.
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
            final int top = (GameController.state == 23) ? GameController.messageY : 0;
            GameController.font.measureText(GameController.statusText);
            GameController.font.lineSpacing = GameController.defaultPadding;
            GameController.charWidths2 = GameController.font.wrapText(GameController.statusText, GameController.buttonY3);
            GameController.charWidth2 = GameController.charWidths2[0];
            if (GameController.state == 23 && GameController.mode == 2) {
                GameController.sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, GameController.bannerY, 0);
                GameController.sprites[6].paint(GameCanvas.graphics, 7, GameCanvas.width >> 1, GameController.messageY, 0);
            }
            GameController.font.setCurrentFont(0);
            // The x position is the middle of a box buttonY3 wide that starts at cursorOffsetY,
            // and lines are drawn 4 pixels below the top.
            GameController.font.drawWrappedLines(GameCanvas.graphics, GameController.statusText, GameController.charWidths2, GameController.cursorOffsetY + (GameController.buttonY3 >> 1), top + 4, 0, GameController.charWidth2, 17);
        }
        setSoftKeys(-1, -2);
    }

    /**
     * Draws a centred loading bar at y that is progressBarWidth wide and barHeight2 tall. total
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
        graphics.fillRect((GameCanvas.width - GameController.progressBarWidth) / 2 - 1, y - 1, GameController.progressBarWidth + 2, GameController.barHeight2 + 2);
        graphics.setColor(-12550000);
        // MIDP drawRect covers width plus one pixel, so width + 3 from x - 2 rings the filled
        // background with a one-pixel border.
        graphics.drawRect((GameCanvas.width - GameController.progressBarWidth) / 2 - 2, y - 2, GameController.progressBarWidth + 3, GameController.barHeight2 + 3);
        // Example: a 58-pixel bar with progress 3 of 4 fills 174 / 4 = 43 pixels; progress above
        // total is clamped to the full width.
        int filled = GameController.progressBarWidth * progress / total;
        if (filled > GameController.progressBarWidth) {
            filled = GameController.progressBarWidth;
        }
        graphics.setColor(-1);
        graphics.fillRect((GameCanvas.width - GameController.progressBarWidth) / 2, y, filled, GameController.barHeight2);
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
     * -1 selects the value 60, which equals the initial value of delayTicks.
     */
    private static void setFrameDelay(final int delay) {
        GameController.frameDelay = ((delay == -1) ? 60 : delay);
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
        if (!GameController.activePhase) {
            GameController.iconStart += now - iconTime;
        }
        else {
            GameController.activeTotal += now - iconTime;
        }
        GameController.iconTime = now;
    }
}
