import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasAlpha;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] compressedData = new byte[30063];
    private static boolean inflateDone;
    private static int bitBuffer;
    private static byte[] imageData = new byte[30063];
    private static int readOffset = 0;
    private static int writeOffset = 0;
    private static int lastFrameTime;
    private static int frameCounter;
    private static int fpsTime;
    private static int pausedTime;
    private static int frameTime;
    private static int prevFrameTime;
    private static int frameDelta;
    private static byte[] saveData;
    private static String[] labels = new String[203];
    private static boolean labelsLoaded;
    private static boolean paused = false;
    private static DataInputStream resourceStream;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static int menuState;
    private static int menuTimer;
    private static int lastCloseKind;
    private static int scrollPosition;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static int hintIndex;
    private static String statusText;
    private static int pageCount;
    private static int dialogX2;
    private static int baseY;
    private static int avTimer;
    private static int pageIndex;
    private static short[] sineTable;
    private static int boardIndex;
    private static int buildingRow;
    private static int levelIndex;
    private static int startTime;
    private static int currentScreenId;
    private static boolean redraw;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int animStart;
    private static boolean[] starSoundPlayed;
    private static int layerOffsetX;
    private static int prevOffsetX;
    private static int layerScale;
    private static int prevScale;
    private static int layerOffsetY;
    private static int prevFocus;
    private static int alphaFrom;
    private static int alphaTo;
    private static int angleFrom;
    private static int angleTo;
    private static int limit;
    private static int prevLimit;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorMoveTime;
    private static int gridX;
    private static int gridY;
    private static int centerX;
    private static int centerY;
    private static int cursorAnimX;
    private static int cursorAnimY;
    private static int cursorAnimT;
    private static int markedCount;
    private static int stepIndex;
    private static int hoverCol;
    private static int hoverRow;
    private static boolean hasHelp;
    private static boolean boardChanged;
    private static boolean hasAchievementB;
    private static int phase;
    private static int phaseStart;
    private static int phaseEnd;
    private static boolean hasNewUnlock;
    private static boolean hasBonusUnlock;
    private static int lastLabelId;
    private static int hitIndex;
    private static int pressedIndex;
    private static int stateStart;
    private static boolean leftFlag;
    private static boolean optionsOpen;
    private static int prevMode;
    private static int lastOffset;
    private static int lastTouchTime;
    private static boolean modeLatched;
    private static boolean arrowShown;
    private static int scrollFrom;
    private static boolean bannerHidden;
    private static int dialogStartTime;
    private static Achievement[] cells;
    private static int unitCount;
    private static Body[] objects;
    private static int animPhase;
    private static int killCount;
    private static boolean bonusCollected;
    private static int closeKind;

    private static void resetBoard() {
        animPhase = 0;
        resetWorld();
        hasNewUnlock = false;
        hasBonusUnlock = false;
        if (currentScreenId == 12 && saveData[23] - 1 == boardIndex) {
            buildingRow = (levelIndex = saveData[24] - 1) / 3;
            levelIndex %= 3;
        }
        if (buildingRow < 0) {
            buildingRow = 0;
        }
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        cursorCol = levelIndex;
        cursorRow = buildingRow;
        cursorAnimX = cellCenterX(cursorCol);
        cursorAnimY = cellCenterX(cursorRow);
        cursorAnimT = 200;
        gridX = 120;
        gridY = 208;
        markedCount = 0;
        stepIndex = 0;
        hasHelp = false;
        boardChanged = false;
        hasAchievementB = false;
        phase = -1;
        int achIdx = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int idx = (boardIndex << 3) + boardIndex + achIdx;
                if (cells[idx].active) {
                    ++markedCount;
                    boolean completedA = false;
                    if (saveData[9] == 0 && cells[idx].progress >= cells[idx].goal) {
                        completedA = true;
                    }
                    boolean completedB = false;
                    if (saveData[9] == 1 && cells[idx].bonusProgress >= cells[idx].bonusGoal) {
                        completedB = true;
                    }
                    if (completedA) {
                        ++stepIndex;
                    }
                    if (cells[idx].status != 2 || cells[idx].statusA != 2 && completedA || cells[idx].statusB != 2 && completedB) {
                        hoverCol = c;
                        hoverRow = r;
                        setPhase2(1);
                        boardChanged = true;
                        if (completedA && !completedB) {
                            cells[idx].statusA = 2;
                            if (cells[idx].status == 2) {
                                hasHelp = true;
                            }
                            hasAchievementB = true;
                        } else if (completedB) {
                            cells[idx].statusB = 2;
                            hasHelp = true;
                            hasAchievementB = true;
                        }
                        cells[idx].status = 2;
                        saveMission(boardIndex, r, c, cells[idx], true);
                    }
                }
                ++achIdx;
            }
        }
        if (phase == -1) {
            setPhase2(3);
        }
        prevOffsetX = layerOffsetX;
        prevScale = layerScale;
        prevFocus = layerOffsetY;
        alphaTo = alphaFrom;
        angleTo = angleFrom;
        prevLimit = limit;
        animStart = frameTime;
        fadeTarget = fadeLevel;
        phaseStart = frameTime;
        phaseEnd = frameTime;
        playSound(36, 128, 1);
        clearKeys();
    }

    private static void drawHighlight() {
        if (phase == 0) {
            int canLeft = 0;
            if (cursorCol > 0) {
                canLeft = 1;
            }
            int canRight = 0;
            if (cursorCol < 2) {
                canRight = 1;
            }
            int canUp = 0;
            if (cursorRow > 0) {
                canUp = 1;
            }
            int canDown = 0;
            if (cursorRow < 2) {
                canDown = 1;
            }
            // arrows pulse and slide outward after a selection
            int offset = (320 * sineTable[cursorAnimT - 150 >> 1 & 511] >> 20) + easeIn(60, 0, frameTime - phaseStart, 300, 0);
            if (canLeft != 0) {
                drawSprite(43, centerX - 24 - 10 - offset, centerY, 10, 2);
            }
            if (canRight != 0) {
                drawSprite(43, centerX + 24 + 10 + offset, centerY, 6, 0);
            }
            if (canUp != 0) {
                drawSprite(43, centerX, centerY - 24 - 10 - offset, 33, 3);
            }
            if (canDown != 0) {
                drawSprite(43, centerX, centerY + 24 + 10 + offset, 17, 1);
            }
        }
    }

    private static void drawSplash() {
        playSound(37, 128, 1);
    }

    private static int cellCenterX(int i) {
        return gridX - 76 + i * 51 + 24;
    }

    private static int cellCenterY(int j) {
        return gridY - 76 + j * 51 + 24;
    }

    private static void selectCell(int col, int row) {
        int clamp;
        if (col < 0) {
            clamp = 0;
        } else {
            clamp = (col > 2) ? 2 : col;
        }
        int newCursorCol = clamp;
        int clamp2;
        if (row < 0) {
            clamp2 = 0;
        } else {
            clamp2 = (row > 2) ? 2 : row;
        }
        int newCursorRow = clamp2;
        if (cursorCol != newCursorCol || cursorRow != newCursorRow) {
            cursorAnimX = easeIn(cursorAnimX, cellCenterX(cursorCol), cursorAnimT, 200, 2);
            cursorAnimY = easeIn(cursorAnimY, cellCenterY(cursorRow), cursorAnimT, 200, 2);
            cursorCol = newCursorCol % 3;
            cursorRow = newCursorRow % 3;
            cursorAnimT = 0;
            cursorMoveTime = frameTime;
            drawTurnLabel();
            redraw = true;
        }
    }

    private static void drawCells(boolean showFrames, int skipIndex) {
        int x = gridX - 76;
        int y = gridY - 76;
        int cellIndex = 0;
        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                int cellX = x + i * 51;
                int cellY = y + j * 51;
                if (showFrames) {
                    drawSprite(74, cellX, cellY, 20, 0);
                }
                int drawn = 0;
                if ((showFrames && cellIndex != skipIndex) || (!showFrames && cellIndex == skipIndex)) {
                    drawn = 1;
                }
                if (drawn != 0) {
                    int lift = 0;
                    if (cursorAnimT > 150 && phase == 0 && i == cursorCol && j == cursorRow) {
                        lift = -320 * sineTable[cursorAnimT - 150 >> 1 & 511] >> 20;
                    }
                    if (!cells[(boardIndex << 3) + boardIndex + j * 3 + i].active || (!hasHelp && phase == 1 && i == hoverCol && j == hoverRow)) {
                        drawSprite(cellIndex + 80, cellCenterX(i), cellCenterY(j) + lift, 3, 0);
                    } else {
                        int iconX = cellX + 24;
                        int iconY = cellY + 24;
                        int bounce = 0;
                        if (phase == 2 && i == hoverCol && j == hoverRow) {
                            int amplitude = 0;
                            if (frameTime - phaseStart < 500) {
                                amplitude = (500 - (frameTime - phaseStart)) * abs(sineTable[300 * (frameTime - phaseStart) >> 8 & 0x1FF]);
                            }
                            bounce = -amplitude >> 17;
                        }
                        if (saveData[9] != 0 && cells[(boardIndex << 3) + boardIndex + j * 3 + i].bonusProgress >= cells[(boardIndex << 3) + boardIndex + j * 3 + i].bonusGoal) {
                            drawSprite(72, iconX, iconY + bounce + lift, 3, 0);
                            if ((phase == 0) || phase == 3 || phase == 2 || i != hoverCol || j != hoverRow) {
                                drawSprite(105, iconX, iconY + bounce + lift + 21, 3, 0);
                            }
                        } else if (cells[(boardIndex << 3) + boardIndex + j * 3 + i].progress >= cells[(boardIndex << 3) + boardIndex + j * 3 + i].goal && (!hasHelp || phase != 1 || i != hoverCol || j != hoverRow)) {
                            drawSprite(72, iconX, iconY + bounce + lift, 3, 0);
                        } else {
                            drawSprite(73, iconX, iconY + bounce + lift, 3, 0);
                        }
                    }
                }
                ++cellIndex;
            }
        }
    }

    private static void drawTurnLabel() {
        int top = gridY - 76;
        int labelIndex = (0x68 + (boardIndex * 9 + cursorRow * 3 + cursorCol << 1));
        int boxHeight = getFontHeight(0) << 1;
        setupTextBox(32769, labels[labelIndex], 8, top - boxHeight, 225, boxHeight, 0, 1, 12, true);
        lastLabelId = baseY;
    }

    private static void setScreenState(int pressedIndex) {
        if (pressedIndex != GameScreen.pressedIndex) {
            int cellIdx = boardIndex * 3 * 3 + buildingRow * 3 + levelIndex;
            boolean completedA = false;
            if (cells[cellIdx].progress >= cells[cellIdx].goal) {
                completedA = true;
            }
            boolean completedB = false;
            if (killCount >= cells[cellIdx].goal && saveData[9] != 0 && cells[cellIdx].bonusProgress >= cells[cellIdx].bonusGoal) {
                completedB = true;
            }
            if (pressedIndex == 5) {
                if (saveData[9] != 0 && cells[cellIdx].bonusProgress >= cells[cellIdx].bonusGoal && cells[cellIdx].statusB == 0) {
                    if (cells[cellIdx].bonusProgress == 1) {
                        showDialog(labels[45], 710);
                    } else {
                        showDialog(replaceArgument(labels[44], new StringBuffer().append(cells[cellIdx].bonusProgress).toString(), 1), 710);
                    }
                } else if (saveData[9] != 0 && cells[cellIdx].statusB == 0) {
                    if (killCount >= cells[cellIdx].goal) {
                        if (cells[cellIdx].bonusGoal > 1) {
                            showDialog(replaceArgument(labels[46], new StringBuffer().append(cells[cellIdx].bonusGoal).toString(), 1), 710);
                        } else {
                            showDialog(labels[47], 233);
                        }
                    } else {
                        showDialog(replaceArgument(labels[48], new StringBuffer().append(cells[cellIdx].bonusGoal).toString(), 1), 710);
                    }
                } else if (cells[cellIdx].progress < cells[cellIdx].goal) {
                    if (saveData[12] == 0) {
                        saveData[12] = 1;
                        saveProgress();
                        showDialog(labels[41], 710);
                    }
                } else if (saveData[13] == 0) {
                    saveData[13] = 1;
                    saveProgress();
                    showDialog(labels[42], 710);
                }
            }
            if (pressedIndex == 1) {
                lastCloseKind = closeKind;
                restartScene(false);
                bonusCollected = true;
                if (hitIndex == -1) {
                    hitIndex = frameTime;
                }
                if (cells[cellIdx].status == 0) {
                    cells[cellIdx].status = 1;
                }
                if (completedA && cells[cellIdx].statusA == 0) {
                    cells[cellIdx].statusA = 1;
                }
                if (completedB && cells[cellIdx].statusB == 0) {
                    cells[cellIdx].statusB = 1;
                }
            }
            if (pressedIndex == 1 || pressedIndex == 5) {
                if (completedA && cells[cellIdx].statusA == 0 && (GameScreen.pressedIndex == 0 || GameScreen.pressedIndex == 2 || GameScreen.pressedIndex == 4)) {
                    playSound(43, 130, 1);
                }
                if (!completedA && cells[cellIdx].status == 0 && GameScreen.pressedIndex == 0) {
                    playSound(42, 130, 1);
                }
            }
            if (pressedIndex == 2 && cells[cellIdx].status == 0) {
                playSound(42, 130, 1);
                moveSpriteToScreen(2, 120, 84);
            }
            if (pressedIndex == 3) {
                hitIndex = frameTime;
                if ((completedA && cells[cellIdx].statusA == 0) || (completedB && cells[cellIdx].statusB == 0)) {
                    playSound(43, 130, 1);
                    moveSpriteToScreen(14, 120, 84);
                }
            }
            if ((pressedIndex == 2 && !leftFlag) || (pressedIndex == 3 && !optionsOpen) || (pressedIndex == 3 && cells[cellIdx].statusB == 0)) {
                playSound(30, 128, 1);
            }
            if (pressedIndex == 4) {
                int aliveCount = 0;
                for (int i = 0; i < unitCount; i++) {
                    if (objects[i].alive) {
                        aliveCount++;
                    }
                }
                int startX = 120 - (29 * unitCount >> 1);
                int delay = 1;
                for (int i = 0; i < aliveCount; ++i) {
                    spawnParticle(14, startX, 115, 100, 1, delay);
                    startX += 29;
                    delay += 200;
                }
            }
            GameScreen.pressedIndex = pressedIndex;
            stateStart = frameTime;
        }
    }

    private static void updateFrame() {
        int elapsed = frameTime - stateStart;
        animPhase += frameDelta;
        while (animPhase >= 33) {
            updateParticles();
            animPhase -= 33;
        }
        Achievement achievement = cells[boardIndex * 3 * 3 + buildingRow * 3 + levelIndex];
        if (pressedIndex == 5 && !bannerHidden) {
            setScreenState(1);
        }
        if (pressedIndex == 3 && (elapsed > 3500 || (saveData[9] == 0 && achievement.statusA != 0))) {
            setScreenState(5);
        }
        if (pressedIndex == 4 && elapsed > 1000) {
            setScreenState(3);
        }
        if (pressedIndex == 2 && (elapsed > 500 || achievement.status != 0)) {
            setScreenState(4);
        }
        if (pressedIndex == 0 && elapsed > 500) {
            setScreenState(2);
        }
        drawTiledBackground(0, 0, 240, 320);
        updateTransition();
        Achievement achievement2 = cells[boardIndex * 3 * 3 + buildingRow * 3 + levelIndex];
        boolean completedA = false;
        if (achievement2.progress >= unitCount) {
            completedA = true;
        }
        boolean completedB = false;
        if (saveData[9] != 0 && killCount >= unitCount && achievement2.bonusProgress >= achievement2.bonusGoal) {
            completedB = true;
        }
        boolean bonusMode = false;
        int spriteIndex = 73;
        if (pressedIndex != 0) {
            if (pressedIndex != 2 && pressedIndex != 4 && completedA || achievement2.statusA != 0) {
                spriteIndex = 72;
            }
            if (pressedIndex != 2 && pressedIndex != 4 && completedB || achievement2.statusB != 0) {
                bonusMode = true;
            }
            int bounce = 0;
            if (spriteIndex == 73 && pressedIndex == 2 && achievement2.status == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            if (spriteIndex == 72 && pressedIndex == 3 && achievement2.statusA == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            if (bonusMode && pressedIndex == 3 && achievement2.statusB == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            drawSparkles(spriteIndex, 120, bounce + 84, 0);
            if (bonusMode) {
                drawSprite(105, 120, bounce + 84 + 21, 3, 0);
            }
        }
        int alive = 0;
        for (int i = 0; i < unitCount; i++) {
            if (objects[i].alive) {
                alive++;
            }
        }
        Achievement achievement3 = cells[boardIndex * 3 * 3 + buildingRow * 3 + levelIndex];
        boolean completedA3 = false;
        if (achievement3.progress >= unitCount) {
            completedA3 = true;
        }
        int stateTime = frameTime - stateStart;
        int lossDelay = 0;
        if (hitIndex != -1) {
            lossDelay = frameTime - hitIndex;
        }
        int startX2 = 120 - (29 * unitCount >> 1);
        int starsShown = stateTime / 200;
        for (int star = 0; star < unitCount; star++) {
            drawSprite(71, startX2, 115, 20, 0);
            if (pressedIndex != 0 && pressedIndex != 2 && alive > star && (starsShown >= star || pressedIndex != 4)) {
                int hop = 0;
                if (pressedIndex == 4) {
                    int sinceShown;
                    if ((sinceShown = stateTime - star * 200) > 0 && !starSoundPlayed[star]) {
                        starSoundPlayed[star] = true;
                        if (star < alive - 1) {
                            playSound(50, 128, 1);
                        } else {
                            playSound(54, 128, 1);
                        }
                    }
                    int amplitude = 0;
                    if (sinceShown < 300) {
                        amplitude = (300 - sinceShown) * sineTable[sinceShown * 512 >> 8 & 0x1FF];
                    }
                    hop = -amplitude >> 18;
                }
                if (lossDelay > 0 && completedA3) {
                    int waveTime = lossDelay - star * 100;
                    int clamped = 0;
                    if (waveTime >= 0) {
                        clamped = waveTime;
                    }
                    int amplitude = 0;
                    if (clamped < 300) {
                        amplitude = (300 - clamped) * sineTable[clamped * 512 >> 8 & 0x1FF];
                    }
                    hop = -amplitude >> 18;
                }
                drawSprite(70, startX2, 115 + hop, 20, 0);
            }
            startX2 += 29;
        }
        if (pressedIndex == 4 || pressedIndex == 2 || pressedIndex == 3 || pressedIndex == 1 || pressedIndex == 5) {
            String string = labels[alive + 81];
            int revealTime = lossDelay << 1;
            int length = string.length();
            int textX = 120 - (stringWidth(32769, string) >> 1);
            // letters slide in one after another until the whole label is shown
            if (revealTime < 1024 + (length << 7)) {
                for (int c = 0; c < length; c++) {
                    int charX = textX + stringWidth(32769, string.substring(0, c));
                    drawString(32769, string.substring(c, c + 1), easeIn(240, charX, revealTime - (c << 7), 1024, 1), 178, 36);
                }
            } else {
                drawString(32769, string, textX, 178, 36);
            }
        }
        if (0xDA + (getFontHeight(3) + 8 << 1) <= 319 - getFontHeight(3)) {
            drawSprite(132, 120, 190, 3, 0);
        }
        drawParticles();
        if (!bonusCollected) {
            updateResultMenu(closeKind);
        } else {
            startTime = 0;
        }
    }

    private static void setMode(int off) {
        if (off != lastOffset) {
            prevMode = lastOffset;
            lastOffset = off;
            lastTouchTime = frameTime;
            modeLatched = false;
            scrollFrom = dialogX2;
            setSelection(0, true);
        }
    }

    private static void drawModeScene() {
        updateAnimation();
        int deltaOff = frameTime - lastTouchTime;
        if (deltaOff > 150 && !modeLatched) {
            int targetWidth = 192;
            int rawWidth = stringWidth(32769, labels[52]);
            if (192 > rawWidth) {
                targetWidth = rawWidth;
            }
            // lastOffset modulo 3, kept non-negative
            int mode = (lastOffset >= 0) ? lastOffset % 3 : lastOffset - ((lastOffset + 1) / 3 - 1) * 3;
            int baseStrIdx = (saveData[mode + 20] == 0) ? 59 : 56;
            setupTextBox(32769, labels[baseStrIdx + mode], 120 - (targetWidth >> 1), 80, targetWidth, 186, 0, 1, 8, true);
            scrollFrom = dialogX2;
            modeLatched = true;
        }
        int direction = lastOffset < prevMode ? 240 : -240;
        int panelX;
        if (deltaOff <= 150) {
            panelX = easeIn(scrollFrom, scrollFrom + direction, deltaOff, 150, 0);
        } else {
            panelX = easeIn(scrollFrom - direction, scrollFrom, deltaOff - 150, 150, 0);
        }
        shiftOrigin(panelX, baseY + 1);
        if (deltaOff > 300 && hintIndex == 0) {
            setSelection(-1, true);
        }
        int scrollGoal = 210;
        int selWidth = stringWidth(32769, labels[52]) + 15;
        if (210 > selWidth) {
            scrollGoal = selWidth;
        }
        drawInfoPanel(250, scrollGoal);
        // the old mode stays visible during the first half of the slide
        int selected = deltaOff >= 150
                ? (lastOffset >= 0 ? lastOffset % 3 : lastOffset - ((lastOffset + 1) / 3 - 1) * 3)
                : (prevMode >= 0 ? prevMode % 3 : prevMode - ((prevMode + 1) / 3 - 1) * 3);
        boolean unlocked = false;
        if (saveData[selected + 20] != 0) {
            unlocked = true;
        }
        arrowShown = unlocked;
        if (unlocked) {
            int baseLy = baseY;
            int iconX = dialogX2 + (avTimer >> 1);
            switch (selected) {
                case 0:
                    drawSparkles(73, iconX, baseLy - 21, 1);
                    break;
                case 1:
                    drawSparkles(72, iconX, baseLy - 21, 1);
                    break;
                case 2:
                    drawSparkles(72, iconX, baseLy - 21 - 10, 1);
                    drawSprite(105, iconX, baseLy, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowY = baseY + 40;
        int sway = 240 * sineTable[frameTime >> 1 & 0x1FF] >> 19;
        int left;
        if (deltaOff < 150) {
            left = sway - easeIn(0, 44, deltaOff, 150, 0);
        } else {
            left = sway - easeIn(44, 0, deltaOff - 150, 150, 0);
        }
        drawSprite(1, left + 15, arrowY, 3, 0);
        drawSprite(2, 225 - left, arrowY, 3, 0);
        updateTransition();
        boolean showPrev = false;
        if (pageIndex > 0 || scrollPosition > 0) {
            showPrev = true;
        }
        boolean showNext = false;
        if (pageIndex < pageCount - 1) {
            showNext = true;
        }
        drawScrollArrows(showPrev, showNext);
        drawSoftKeyLabels(-1, 5);
    }

    private static void showMessage(String text) {
        if (!bannerHidden) {
            bannerHidden = true;
            dialogStartTime = frameTime;
            int width = 160;
            int labelWidth = stringWidth(32769, labels[52]);
            if (160 > labelWidth) {
                width = labelWidth;
            }
            setupTextBox(32769, text, 120 - (width >> 1), 54, width, 213, 0, 1, 12, true);
            setSelection(-1, true);
            clearKeys();
            playSound(29, 129, 1);
        }
    }
}
