import javax.microedition.lcdui.Image;

public final class GameController
        extends GameCanvas {
    private static Image backgroundImage;
    static final int smallGap = (20 * GameConfig.defaultHeight / 160 + 1) / 2 - 2;
    private static int topMargin = (30 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int rowHeight = (156 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int rightX = (200 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int sideMargin = (20 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int headerHeight = (34 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int footerGap = (25 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int footerHeight = (50 * GameConfig.defaultHeight / 160 + 1) / 2;
    private static int boxInset = (35 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int boxWidth = (160 * GameConfig.defaultWidth / 120 + 1) / 2;
    private static int leftX = (GameConfig.defaultHeight >> 1) - 40;
    private static int centerRightX = (GameConfig.defaultHeight >> 1) + 30;
    private static int speed = 1;
    private static int animFrame;
    private static int animDelay;
    private static int animTimer;
    private static int timeLimit = 60;
    private static int targetColumn;
    private static int[] order = {0, 1, 2, 3};
    private static int roundCount;
    private static long roundStamp;
    private static int columnCount;
    private static int columnX;
    private static int cursorX;
    private static int cursorPosition;
    private static int bodyHeight;
    private static int textAreaWidth;
    private static int cursorIndex;
    private static int revealedChoices;
    private static int choiceLimit;
    private static int correctIndex = 0;
    private static int state;
    private static int mode = 1;
    private static int activeColumn;
    private static boolean awaitingInput;
    private static int[] scores;
    private static int activeIndex;
    private static boolean answerCorrect;
    private static String[] answerChoices;
    private static byte[] columnStates;
    private static boolean inputEnabled;
    private static int filledCount;
    private static boolean[] columnLocked;
    private static int columnSpacing;
    private static int gridHeight;
    private static int panelWidth;
    private static int cellHeight;
    private static int cancelWidth;
    private static int cellHeight2;
    private static int bannerY;
    private static int boxWidth2;
    private static int cellOffsetY;
    private static int listTopY;
    private static String[] keyNames;
    private static int[] choiceIds;
    private static boolean[] choiceFlags;
    private static int currentColumn;
    private static int progressLevel;
    private static boolean blinkOn = true;
    private static long elapsedSec;
    private static boolean hasExitPending = false;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static boolean needsRedraw = false;
    private static boolean footerVisible = false;
    private static boolean cursorMoved = false;
    private static long currentTime;
    private static SpriteSheet[] sprites;
    static SpriteSheet font;
    private static SpriteSheet timerFont;
    private static SpriteSheet scoreFont;
    private static short[] frameShorts;
    private static int blinkCount;
    private static boolean cursorBlink;
    private static int charDelay;
    private static int charsShown;
    private static int firstVisibleLine;
    private static boolean pagePending;
    private static long textTime;
    private static long pageWaitTime;
    private static long textStartTime;
    private static int lineCount;
    private static boolean firstFrame = true;
    private static byte delayFrames;
    private static boolean iconLocked = false;
    private static int hoverRow;
    private static boolean questionRedraw;
    private static boolean choicesRedraw;
    private static byte highlightMode;
    private static int bonusPoints;
    private static boolean bonusEnabled;
    private static boolean fastMode;

    /**
     * Returns the part of the text revealed so far and builds the line-break table
     * (pairs of end index and line width) in frameShorts.
     */
    private static String wrapText(String str, SpriteSheet font, int clipW, int maxLines, int chunkSize, int lineHeightOverride) {
        if ((charsShown = (int) textTime / charDelay) > str.length()) {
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
                int advance = font.getTileWidth(tile) + font.getCharGap();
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
        lineCount = breaks[0];
        // cut the table at the last character revealed so far
        for (int line = 1; line <= frameShorts[0]; line++) {
            short lineEnd = frameShorts[(line << 1) - 1];
            if (charsShown < lineEnd) {
                frameShorts[(line << 1) - 1] = (short) charsShown;
                frameShorts[0] = (short) line;
                break;
            }
        }
        if (!pagePending) {
            if (frameShorts[0] > firstVisibleLine + maxLines) {
                pagePending = true;
                pageWaitTime = 0L;
            }
        } else if (pageWaitTime > 1000L) {
            pagePending = false;
            delayFrames = 0;
            firstVisibleLine += maxLines;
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
        firstVisibleLine = 0;
        pagePending = false;
        textTime = 0L;
        pageWaitTime = 0L;
        textStartTime = currentTime;
        setFrameDelay(-1);
    }

    private static void drawQuestion()
            throws Exception {
        if (firstFrame || needsRedraw) {
            sprites[10].paint(GameCanvas.graphics, 6, GameCanvas.width >> 1, 25, 0);
        }
        if (delayFrames <= 0) {
            firstFrame = false;
        } else {
            delayFrames = (byte) (delayFrames - 1);
        }
        if (state == 6) {
            inputEnabled = false;
        }
        int visLines = (cursorPosition - 6) / font.getHeightOf(0);
        String displayText = wrapText(answerChoices[activeIndex], font, cursorX - 6, visLines, 0, 0);
        font.setCurrentFont(2);
        SpriteSheet.scrolling = true;
        font.drawWrappedLines(GameCanvas.graphics, displayText, frameShorts, 8, 28, firstVisibleLine, visLines, 20);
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
                if (highlightMode == 0) {
                    if (i == cursorIndex) {
                        GameCanvas.setClipRect(0, i * (bodyHeight + 4), GameCanvas.width, bodyHeight);
                    } else {
                        GameCanvas.setClipRect(0, 0, 0, 0);
                    }
                }
                sprites[10].paint(GameCanvas.graphics, col, GameCanvas.width / 2,
                                  i * (bodyHeight + 4), 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, cursorIndex * (bodyHeight + 4) + 4);
                String choiceText;
                String choiceText2 = choiceText = answerChoices[activeIndex + (i + 1)];
                if (choiceText == null) {
                    choiceText2 = "X";
                }
                font.measureText(choiceText2);
                int textY = bodyHeight - font.getHeightOf(0) >> 1;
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
                                      textY + i * (bodyHeight + 4), 17);
                    }
                } else {
                    font.drawText(GameCanvas.graphics, choiceText2, 3 + (GameCanvas.width >> 1),
                                  textY + i * (bodyHeight + 4), 17);
                    cursorMoved = false;
                    highlightMode = -1;
                    inputEnabled = false;
                }
                i++;
            }
            if (!(state == 32 && blinkCount >= 2) && !(revealedChoices == 4 && state != 32)) {
                return;
            }
            cursorMoved = false;
            highlightMode = -1;
            inputEnabled = false;
            return;
        }
        col = 25 + cursorPosition;
        col += 20;
        int extraColBoxSize = layoutRowIcons(col, 1, font, activeColumn, false);
        String choiceText = answerChoices[activeIndex + (cursorIndex + 1)];
        font.measureText(choiceText);
        loadSprite(0, font, choiceText, GameCanvas.width >> 1, col - extraColBoxSize, 3);
        inputEnabled = false;
        highlightMode = -1;
    }

    private static void drawColumns() {
        int i = 0;
        while (i < columnCount) {
            int iconFrame = 1;
            if (awaitingInput && activeColumn == i) {
                iconFrame = 2;
            }
            sprites[2].paint(GameCanvas.graphics, iconFrame, columnX + i * 33,
                             GameCanvas.height - 7, 3);
            scoreFont.setCurrentFont(2);
            if (columnStates[i] == 2) {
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
        while (i < columnStates.length) {
            if (columnStates[i] > 0) {
                filledColumns++;
                if (columnStates[i] == 2) {
                    lockedCount++;
                }
            }
            i++;
        }
        if (lockedCount >= 3) {
            return true;
        }
        if (mode == 1 && filledColumns == columnCount - filledCount) {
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
            if (bonusEnabled) {
                if (!fastMode) {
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
            onStep(1);
            blinkCount = 0;
        } else {
            new StringBuffer().append("drw ansr wrong").append(roundStamp);
            onStep(2);
            state = 11;
            columnStates[activeColumn] = 2;
            columnLocked[cursorIndex] = true;
            setLabelText(92 + randomInt(2), false, 2);
            blinkCount = 4;
        }
    }

    private static void drawNumbers()
            throws Exception {
        int y = !iconLocked && state != 21 ? 48 : GameCanvas.height >> 1;
        int columnGap = columnSpacing;
        int baseX = (GameCanvas.width - columnSpacing * columnCount >> 1) + (columnGap >> 1);
        int i = 0;
        while (i < columnCount) {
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

    private static void drawMenu()
            throws Exception {
        if (order[currentColumn] != targetColumn) {
            setSoftKeys(-1, -2);
        } else {
            setSoftKeys(0, -2);
        }
        int i = 0;
        while (i < 4) {
            int y2 = cellOffsetY + i * bodyHeight * 5 / 4;
            if (i == cursorIndex) {
                if (highlightMode == 0) {
                    GameCanvas.setClipRect(0, y2, GameCanvas.width, 14);
                }
                sprites[10].paint(GameCanvas.graphics, 1, GameCanvas.width >> 1, y2, 0);
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 60, y2 + 4);
            } else if (((highlightMode == 1 || highlightMode == 2) && i == hoverRow) || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, y2, 0);
            }
            String text = keyNames[i];
            font.measureText(text);
            int textY = bodyHeight - font.getHeightOf(0) >> 1;
            int type;
            if (hasExitPending) {
                if (i != cursorIndex || GameCanvas.frameCount % 4 <= 1) {
                    if (i == cursorIndex && GameCanvas.frameCount % 4 == 1) {
                        blinkCount += 1;
                    }
                    type = 0;
                    loadSprite(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
                    i++;
                    continue;
                }
                i++;
                continue;
            }
            if (((highlightMode != 1) && (highlightMode != 2)) || (i != hoverRow)) {
                if ((i != cursorIndex) && (!needsRedraw)) {
                    i++;
                    continue;
                }
            }
            if (choiceFlags[i]) {
                type = 1;
                loadSprite(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
            } else {
                type = 0;
                loadSprite(type, font, text, GameCanvas.width >> 1, textY + y2, 17);
            }
            i++;
        }
    }

    private static void drawTimer()
            throws Exception {
        sprites[12].paint(GameCanvas.graphics, 0, GameCanvas.width - (cancelWidth >> 1) - 3,
                          listTopY - (cellHeight2 >> 1), 0);
        String text;
        if (timeLimit - elapsedSec <= 9L) {
            text = new StringBuffer().append("0").append(timeLimit - elapsedSec).toString();
        } else {
            text = new StringBuffer().append("").append(timeLimit - elapsedSec).toString();
        }
        timerFont.measureText(text);
        int startY = listTopY - (cellHeight2 >> 1);
        timerFont.drawTextAt(text, GameCanvas.width - (cancelWidth >> 1) - 3,
                             startY - (timerFont.getHeightOf(0) >> 1), 17, false);
    }

    private static void drawCategoryIcon() {
        sprites[16 + order[currentColumn]]
                .paint(GameCanvas.graphics, 1, GameCanvas.width - (rowHeight >> 1) - 3, 3 + rightX, 0);
    }

    private static void drawResult()
            throws Exception {
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
        drawCategoryIcon();
        sprites[10].paint(GameCanvas.graphics, 2, GameCanvas.width >> 1, listTopY, 0);
        String text = keyNames[choiceIds[currentColumn]];
        font.measureText(text);
        int textY = bodyHeight - font.getHeightOf(0) >> 1;
        loadSprite(0, font, text, (textAreaWidth - (boxWidth2 - (GameCanvas.width - textAreaWidth >> 1)) >> 1) + boxWidth2 - 6,
                   textY + listTopY, 17);
        GameCanvas.setClipRect(0, listTopY, GameCanvas.width, 2 * bodyHeight);
        drawBanner();
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    private static void drawPanel() {
        int boardX = panelWidth / 2 + 3;
        int boardY = gridHeight / 2 + 3;
        int padding = gridHeight - cellHeight * 5 >> 1;
        sprites[11].paint(GameCanvas.graphics, 0, boardX, boardY, 0);
        int row = 0;
        while (row <= 4) {
            int rowY = boardY - gridHeight / 2 + padding + cellHeight * row + (cellHeight >> 1);
            sprites[12].paint(GameCanvas.graphics, 1, boardX, rowY, 0);
            if (progressLevel < 4 - row) {
                sprites[12].paint(GameCanvas.graphics, 3, boardX, rowY, 0);
            } else if (progressLevel == 4 - row) {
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
            drawOverlay();
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            sprites[10].paint(GameCanvas.graphics, 17, (GameCanvas.width >> 1) + 20, 1, 0);
            font.drawText(GameCanvas.graphics, GameCanvas.getString(100), (GameCanvas.width >> 1) + 20, 5, 17);
            GameCanvas.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    private static void paintFrame()
            throws Exception {
        int i;
        if (state == 6) {
            if (questionRedraw || needsRedraw) {
                sprites[10].paint(GameCanvas.graphics, 0, GameCanvas.width >> 1, bannerY, 0);
            }
            if (delayFrames <= 0) {
                questionRedraw = false;
            } else {
                delayFrames = (byte) (delayFrames - 1);
            }
            int lines = (cursorPosition - 6) / font.getHeightOf(0);
            String displayText = wrapText(answerChoices[activeIndex], font,
                                          cursorX - (boxWidth2 - (GameCanvas.width - cursorX >> 1)),
                                          lines, 0, 0);
            font.setCurrentFont(2);
            SpriteSheet.scrolling = true;
            GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
            font.drawWrappedLines(GameCanvas.graphics, displayText, frameShorts, boxWidth2, bannerY + 3,
                                  firstVisibleLine, lines, 20);
            SpriteSheet.scrolling = false;
            boolean complete = isDisplayComplete(answerChoices[activeIndex]);
            if (complete) {
                footerVisible = false;
            }
        } else if ((state >= 10) && (state <= 13)) {
            int localIconIndex;
            i = 0;
            while (i < revealedChoices) {
                if (i == cursorIndex) {
                    if (state != 13 && state != 11) {
                        localIconIndex = 2;
                    } else {
                        localIconIndex = answerCorrect ? 3 : 4;
                    }
                } else {
                    if (i != cursorIndex && i != hoverRow && !needsRedraw && revealedChoices == 4 && state != 11) {
                        i++;
                        continue;
                    }
                    localIconIndex = 1;
                }
                if ((revealedChoices <= 4 && i == revealedChoices - 1) || choicesRedraw) {
                    sprites[10].paint(GameCanvas.graphics, localIconIndex, GameCanvas.width >> 1,
                                      listTopY + i * bodyHeight, 0);
                }
                if (state == 11 && i == correctIndex) {
                    sprites[10].paint(GameCanvas.graphics, 3, GameCanvas.width >> 1, listTopY + i * bodyHeight, 0);
                }
                drawCursor(GameCanvas.graphics, GameCanvas.width / 2 - 40,
                           listTopY + cursorIndex * bodyHeight + 4);
                String choiceText;
                String choiceText2 = choiceText = answerChoices[activeIndex + (i + 1)];
                if (choiceText == null) {
                    choiceText2 = "X";
                }
                font.measureText(choiceText2);
                int textY = bodyHeight - font.getHeightOf(0) >> 1;
                if ((revealedChoices <= 4 && i == revealedChoices - 1) || choicesRedraw) {
                    loadSprite(0, font, choiceText2,
                               (textAreaWidth - (boxWidth2 - (GameCanvas.width - textAreaWidth >> 1)) >> 1) + boxWidth2,
                               textY + listTopY + i * bodyHeight + 1, 17);
                }
                if (i == revealedChoices - 1) {
                    choicesRedraw = false;
                }
                i++;
            }
            if (revealedChoices < 4) {
                footerVisible = true;
            } else {
                footerVisible = false;
            }
            if (choiceLimit <= 4 && revealedChoices < 4) {
                revealedChoices++;
                hoverRow = 3;
            }
            questionRedraw = false;
        }
        drawBanner();
        GameCanvas.setClipRect(0, 0, 17, 77);
        drawPanel();
        GameCanvas.setClipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    private static void drawBanner() {
        sprites[24].paint(GameCanvas.graphics, 0, 0, GameCanvas.height / 2, 0);
    }

}
