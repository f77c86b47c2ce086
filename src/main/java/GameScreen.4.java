import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateWindow = new byte[4096];
    private static byte[] compressedData = new byte[30063];
    private static boolean dataLoaded;
    private static byte[] decompressedData = new byte[30063];
    private static int dataLength;
    private static int readPos = 0;
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static int decodeState = 1;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textStyle;
    private static int pendingKey = -1;
    private static Graphics bufferGraphics = null;
    private static int keyStates;
    private static int keysPressed;
    private static int frameTime;
    private static int lastTickTime;
    private static int frameDelta;
    private static int frameCount;
    private static boolean paused;
    private static int soundId;
    private static int soundVolume;
    private static int musicId;
    private static int musicVolume;
    private static int[] softKeyCodes = new int[4];
    private static byte[] settings;
    private static short[] gameData;
    private static String[] labels = new String[203];
    private static boolean soundEnabled;
    private static Graphics graphics;
    private static boolean vibrationEnabled = false;
    private static boolean tiledBackground;
    private static boolean repaintPending;
    private static boolean hideTitles;
    private static int itemCount;
    private static int[] screenStack = new int[5];
    private static int[] menuItems = new int[10];
    private static int screenDepth;
    private static int menuCursor;
    private static int menuLength;
    private static int gameMode;
    private static int menuScroll;
    private static int targetScreen;
    private static int highlightY;
    private static int panelScale;
    private static int pointerX;
    private static int pointerY;
    private static int panelX;
    private static int panelY;
    private static int panelHeight;
    private static int panelTextX;
    private static int panelTextY;
    private static int panelTextId;
    private static short[] sineTable;
    private static int boardIndex;
    private static int screenStartTime;
    private static int highlightItem;
    private static int highlightStartTime;
    private static int lastScreenId;
    private static boolean highlightMoved;
    private static int topFrom;
    private static int topTo;
    private static int bottomFrom;
    private static int bottomTo;
    private static int widthFrom;
    private static int widthTo;
    private static boolean highlightReset;
    private static boolean skyAnimated;
    private static int shakeAmount;
    private static int fadeLevel;
    private static int fadeLevelStart;
    private static boolean unlocksComputed;
    private static int transitionStartTime;
    private static int dialogLines;
    private static int dialogTextId;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textBoxX;
    private static int textBoxTop;
    private static int textBoxWidth;
    private static int textBoxOffset;
    private static int pauseState;
    private static int pausedScreen;
    private static boolean[] boardUnlocked;
    private static int completedLevels;
    private static int prevScrollPos;
    private static int scrollTarget;
    private static int layerOffsetX;
    private static int layerOffsetXStart;
    private static int layerOffsetY;
    private static int layerOffsetYStart;
    private static int layerDepth;
    private static int layerDepthStart;
    private static int layerAlpha;
    private static int layerAlphaStart;
    private static int layerAngle;
    private static int layerAngleStart;
    private static int skyOffset;
    private static int skyOffsetStart;
    private static int stageIndex;
    private static int blinkTime;
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollTime;
    private static int arrowStartTime;
    private static int repeatDelay;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean wasHeld;
    private static boolean scrolling;
    private static int targetStage;
    private static int screenMode;
    private static int modeStartTime;
    private static int pageStartTime;
    private static int scrollDuration;
    private static int cursorCol;
    private static int cursorRow;
    private static int panelShowTime;
    private static int cursorMoveTime;
    private static int panelLimit;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStartX;
    private static int cursorStartY;
    private static int cursorAnimTime;
    private static boolean overlayWasVisible;
    private static int cursorPhase;
    private static int cursorPhaseStart;
    private static int levelSelectStartTime;
    private static boolean hasNewUnlock;
    private static boolean hasBonusUnlock;
    private static int panelTargetY;
    private static boolean overlayVisible;
    private static Achievement[] levels;
    private static int tickAccumulator;
    private static boolean sceneRestarted;

    private static void drawMenuScreen() {
        int screen = screenStack[screenDepth];
        repaintPending = false;
        if (gameMode == 2 && screen != 7) {
            if (overlayVisible) {
                drawOverlay();
            }
            return;
        }
        if (screen == 10) {
            drawInfoScreen();
        } else if (screen == 14) {
            drawSubMenu();
        } else if (screen != 0 && screen != 7) {
            if (screen != 8 && screen != 9) {
                if (!tiledBackground) {
                    drawBackground();
                } else {
                    drawTiledBackground(0, 0, 240, 320);
                }
            } else {
                drawEndScreen();
            }
        } else {
            int elapsed = frameTime - transitionStartTime;
            if (!skyAnimated) {
                fillGradient(1748734, 13106175, 0, 0, 240, 320);
            } else {
                drawSky(140, elapsed);
                layerOffsetY = easeIn(layerOffsetYStart, -60, elapsed, 1000, 0);
                layerOffsetX = easeIn(layerOffsetXStart, 0, elapsed, 1000, 0);
                layerDepth = easeIn(layerDepthStart, 0, elapsed, 1000, 0);
                layerAngle = easeIn(layerAngleStart, 77, elapsed, 1000, 0);
                int alphaTarget = targetOffset(140, 104);
                layerAlpha = easeIn(layerAlphaStart, alphaTarget, elapsed, 1000, 0);
                fadeLevel = easeIn(fadeLevelStart, 1024, elapsed, 1000, 0);
                int layerBase = 256 + scrollTarget;
                drawLayer(2, false, layerBase);
                drawLayer(1, false, layerBase);
                drawLayer(0, false, layerBase);
                if (lastScreenId == 12 && elapsed < 500) {
                    drawGround(easeIn(0, 92, elapsed, 500, 0));
                }
            }
        }
        if (!hideTitles && (gameMode == 0 || gameMode == 5)) {
            if (highlightReset) {
                topTo = highlightY - 4;
                bottomTo = highlightY + (getFontHeight(3) + 8) + 4;
                bottomFrom = topFrom = topTo + bottomTo >> 1;
                highlightStartTime = frameTime;
                highlightItem = menuItems[menuCursor];
                highlightReset = false;
                widthTo = measureItemWidth() >> 1;
                widthFrom = 0;
            }
            int top = easeIn(topFrom, topTo, frameTime - highlightStartTime, 150, 1);
            int bottom = easeIn(bottomFrom, bottomTo, frameTime - highlightStartTime, 150, 1);
            int halfWidth = easeIn(widthFrom, widthTo, frameTime - highlightStartTime, 150, 3);
            int item;
            // The selected item changed: restart the highlight animation from its current shape
            if ((item = menuItems[menuCursor]) != highlightItem) {
                highlightStartTime = frameTime;
                highlightItem = item;
                topFrom = top;
                bottomFrom = bottom;
                topTo = highlightY - 4;
                bottomTo = highlightY + (getFontHeight(3) + 8) + 4;
                widthFrom = halfWidth;
                widthTo = measureItemWidth() >> 1;
                highlightMoved = true;
            }
            graphics.setColor(4663322);
            graphics.fillRect(120 - halfWidth, top, halfWidth << 1, bottom - top + 1);
            drawBorder(120 - halfWidth, top, halfWidth + 120, bottom);
        }
        if (overlayVisible && screenStack[screenDepth] != 2) {
            drawOverlay();
        }
        if (screen != 8 && screen != 9) {
            drawTransition();
        }
    }

    private static int getBaseY() {
        int screen = screenStack[screenDepth];
        if (hideTitles) {
            return 10;
        }
        switch (screen) {
            case 0:
            case 7:
                return 79;
            case 2:
                {
                    int top;
                    if ((top = 160 - ((getFontHeight(3) + 8) * 5 >> 1)) > 31) {
                        return top;
                    }
                    return 31;
                }
            case 8:
            case 9:
                {
                    int top = 218;
                    if (218 + (getFontHeight(3) + 8 << 1) > 319 - getFontHeight(3)) {
                        top -= 30;
                    }
                    return top;
                }
            case 10:
                if (panelY + panelHeight < dialogY + 13) {
                    return dialogY;
                }
                return panelY;
            case 14:
                return 160 - (getFontHeight(3) + 8 << 2 >> 1) + (getFontHeight(3) + 8 >> 2);
            default:
                return 24 + getFontHeight(3);
        }
    }

    private static void renderGameScreen(int screen) {
        switch (screen) {
            case 11:
                drawIntroScene();
                break;
            case 12:
                {
                    if (screenMode == 2 && frameTime - modeStartTime > 1250) {
                        setScreenMode(0);
                    }
                    if (screenMode == 1) {
                        selectStage(targetStage);
                        if (frameTime - modeStartTime > 1000) {
                            setScreenMode(2);
                        }
                    }
                    if (screenMode == 6) {
                        int elapsed;
                        if ((elapsed = frameTime - modeStartTime) < 1500) {
                            shakeAmount = lerp(0, 1024, elapsed, 1500);
                        } else {
                            shakeAmount = lerp(1024, 0, elapsed - 3500, 1500);
                        }
                        if (elapsed > 5000) {
                            setScreenMode(0);
                        }
                    } else {
                        shakeAmount = 0;
                    }
                    if (screenMode == 5) {
                        selectStage(4);
                        if (frameTime - modeStartTime > 1000) {
                            setScreenMode(6);
                        }
                    }
                    if (screenMode == 3 && frameTime - modeStartTime > 500) {
                        setScreenMode(1);
                    }
                    if (screenMode == 4 && frameTime - modeStartTime > 500) {
                        setScreenMode(5);
                    }
                    // Particles advance in fixed 33 ms steps
                    tickAccumulator += frameDelta;
                    while (tickAccumulator >= 33) {
                        updateParticles();
                        tickAccumulator -= 33;
                    }
                    drawSky(15, frameTime - pageStartTime);
                    if ((scrollTarget = (stageIndex << 9) / 5) < 0 && (scrollTarget & 0x1ff) != 0) {
                        scrollTarget--;
                    }
                    scrollTime += frameDelta;
                    int pos;
                    scrollPos = pos = easeOut(scrollStart, scrollTarget, scrollTime, scrollDuration, 0);
                    boolean stillScrolling = false;
                    if (scrollTime < scrollDuration) {
                        stillScrolling = true;
                    }
                    scrolling = stillScrolling;
                    repeatDelay -= frameDelta;
                    if (leftHeld && !scrolling) {
                        if (!wasHeld) {
                            repeatDelay = 100;
                        }
                        selectStage(stageIndex - 1);
                    }
                    if (rightHeld && !scrolling) {
                        if (!wasHeld) {
                            repeatDelay = 100;
                        }
                        selectStage(stageIndex + 1);
                    }
                    boolean moving = false;
                    if (scrolling || leftHeld || rightHeld) {
                        moving = true;
                    }
                    scrolling = moving;
                    int elapsed = frameTime - pageStartTime;
                    fadeLevel = easeIn(fadeLevelStart, 0, elapsed, 1000, 0);
                    updateLayer(2);
                    updateLayer(1);
                    updateLayer(0);
                    drawParticles();
                    if (screenMode == 6 && frameTime - blinkTime > 600) {
                        blinkTime = frameTime;
                    }
                    if (screenMode == 0) {
                        drawGround(easeIn(92, 0, elapsed, 500, 0));
                    }
                    int offset = pos * 5 << 1;
                    int stage;
                    if ((stage = stageIndex) < 0) {
                        stage -= (-1 + stage / 5) * 5;
                    }
                    int stageSlot = stage % 5;
                    if (offset < 0) {
                        offset -= (offset / 5120 - 1) * 5120;
                    }
                    int card = stageSlot % 5120;
                    if (screenMode == 0) {
                        graphics.setColor(0);
                        int fraction = offset & 0x3ff;
                        int arrowTime = frameTime - arrowStartTime << 2;
                        int arrowShift = 0;
                        if (arrowTime > 500) {
                            arrowShift = arrowTime - 500;
                        }
                        int cardShift = arrowShift;
                        if (scrollStart < scrollTarget) {
                            cardShift = -cardShift;
                        }
                        if (scrollTime >= scrollDuration) {
                            drawStageCard(0, card, cardShift);
                            int titleTime = frameTime - screenStartTime;
                            graphics.setColor(0);
                            if (lastScreenId == 0) {
                                drawTextAligned(3, 120, 320 + getFontHeight(3), 120, 228, labels[card + 72], titleTime << 1, 33);
                            } else if (lastScreenId == 13) {
                                int titleY = easeIn(228, -27, 600 - titleTime, 600, 0);
                                drawText(3, labels[card + 72], 120, titleY, 33);
                            } else {
                                drawText(3, labels[card + 72], 120, 228, 33);
                            }
                        } else {
                            // While scrolling, two neighbouring cards are visible side by side
                            int first;
                            int second = (first = offset >> 10) + 1;
                            int firstWrapped = first < 0 ? first - (first / 5 - 1) * 5 : first;
                            int secondWrapped = second < 0 ? second - (second / 5 - 1) * 5 : second;
                            int firstCard = firstWrapped % 5;
                            int secondCard = secondWrapped % 5;
                            int firstX;
                            drawStageCard(firstX = 0 - (fraction * 4 * 240 >> 12), firstCard, cardShift);
                            drawText(3, labels[firstCard + 72], firstX + 120, 228, 33);
                            int secondX;
                            drawStageCard(secondX = 0 - (fraction * 4 * 240 >> 12) + 240, secondCard, cardShift);
                            drawText(3, labels[secondCard + 72], secondX + 120, 228, 33);
                        }
                    }
                    drawTransition();
                    graphics.setColor(2058111);
                    drawSoftKeys(4, 5);
                    boolean held = false;
                    if (leftHeld || rightHeld) {
                        held = true;
                    }
                    wasHeld = held;
                    drawCurrentTitle();
                    prevScrollPos = pos;
                    break;
                }
            case 13:
                {
                    int elapsed = frameTime - levelSelectStartTime;
                    Achievement selected = levels[boardIndex * 3 * 3 + cursorRow * 3 + cursorCol];
                    tickAccumulator += frameDelta;
                    while (tickAccumulator >= 33) {
                        updateParticles();
                        tickAccumulator -= 33;
                    }
                    if (hasBonusUnlock && !overlayVisible) {
                        showDialog(labels[62], 512);
                        hasBonusUnlock = false;
                    }
                    if (!hasBonusUnlock && hasNewUnlock && !overlayVisible) {
                        showDialog(labels[43], 512);
                        hasNewUnlock = false;
                    }
                    cursorAnimTime += frameDelta;
                    drawSky(-69, elapsed);
                    layerOffsetY = easeIn(layerOffsetYStart, -713, elapsed, 1000, 0);
                    layerAngle = easeIn(layerAngleStart, 42, elapsed, 1000, 0);
                    layerDepth = easeIn(layerDepthStart, -4096, elapsed, 1000, 0);
                    layerAlpha = easeIn(layerAlphaStart, 525, elapsed, 1000, 0);
                    fadeLevel = easeIn(fadeLevelStart, -1536, elapsed, 1000, 0);
                    int layerBase = 256 + scrollTarget;
                    drawLayer(2, false, layerBase);
                    drawLayer(1, false, layerBase);
                    drawLayer(0, false, layerBase);
                    int titleTime = frameTime - screenStartTime;
                    if (lastScreenId == 12 && elapsed < 600) {
                        int titleY = easeIn(223, -27, elapsed, 600, 0);
                        drawText(3, labels[72 + boardIndex], 120, titleY, 33);
                    }
                    int intro = 0;
                    if (lastScreenId == 12 && titleTime < 350) {
                        intro = 1;
                    }
                    int showIntro = intro;
                    if (!overlayVisible && overlayWasVisible) {
                        clearKeys();
                    }
                    overlayWasVisible = overlayVisible;
                    if (showIntro != 0) {
                        drawLevelIntro(titleTime);
                    } else {
                        drawCells(true, cursorRow * 3 + cursorCol);
                    }
                    if (cursorPhase == 0 || cursorPhase == 3) {
                        int x = easeIn(cursorStartX, cellCenterX(cursorCol), cursorAnimTime, 200, 1);
                        int y = easeIn(cursorStartY, cellCenterY(cursorRow), cursorAnimTime, 200, 1);
                        cursorX = x;
                        cursorY = y;
                        int grow = easeIn(-49, 0, frameTime - cursorMoveTime, 300, 2);
                        int height = grow + 57;
                        int width = grow + 57;
                        int centerY = y;
                        int centerX = x;
                        int halfWidth = width >> 1;
                        int halfHeight = height >> 1;
                        drawBorder(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
                    }
                    if (showIntro == 0) {
                        drawCells(false, cursorRow * 3 + cursorCol);
                    }
                    drawHighlight();
                    if (!overlayVisible && showIntro == 0 && cursorPhase == 0) {
                        int showTime = frameTime - panelShowTime;
                        int top;
                        if ((top = panelTargetY) > 40) {
                            if (top + panelHeight > panelLimit - 76) {
                                top = panelLimit - 76 - panelHeight;
                            }
                            int shownY = top;
                            // Short decaying bounce when the panel appears
                            int bounce = 0;
                            if (showTime < 400) {
                                bounce = (400 - showTime) * sineTable[showTime * 512 >> 8 & 0x1ff];
                            }
                            drawHintPanel(panelX, shownY - (bounce >> 19));
                            drawHintText(panelTextId, panelTextX, panelTextY, panelScale >> 10);
                        }
                    }
                    if (!selected.available) {
                        graphics.setColor(0);
                    }
                    if (cursorPhase == 1 && frameTime - cursorPhaseStart > 500) {
                        setCursorPhase(2);
                    }
                    if (cursorPhase == 3 && frameTime - cursorPhaseStart > 400) {
                        setCursorPhase(0);
                    }
                    if (cursorPhase == 2 && frameTime - cursorPhaseStart > 550) {
                        setCursorPhase(3);
                    }
                    if (lastScreenId == 12 && titleTime < 500) {
                        drawGround(easeIn(0, 92, titleTime, 500, 0));
                    }
                    drawParticles();
                    drawTransition();
                    drawCurrentTitle();
                    drawSoftKeys(4, 5);
                    break;
                }
            case 14:
                drawInfoScreen();
                break;
            default:
                break;
        }
        if (overlayVisible) {
            drawOverlay();
        }
    }

    private static int measureItemWidth() {
        int itemBase = menuItems[menuCursor] << 2;
        short settingIndex = gameData[1106 + (itemBase + 1)];
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(labels[gameData[1106 + (itemBase + 3)]]);
        int width;
        if (gameData[itemBase + 1106] == 4) {
            // On/off option
            buffer.append(" : ");
            buffer.append(settings[settingIndex] != 0 ? labels[9] : labels[10]);
            width = textWidth(3, buffer.toString());
        } else if (gameData[itemBase + 1106] == 5) {
            // Slider option
            buffer.append(" : ");
            int barEnd = textWidth(3, buffer.toString()) + 56 + 2 + 3;
            int knob;
            if (((knob = getFontHeight(3) >> 1) & 1) == 0) {
                knob++;
            }
            width = barEnd + knob * 2;
        } else {
            width = textWidth(3, buffer.toString());
        }
        return width + 30;
    }

    private static void updateUnlocks() {
        if (unlocksComputed) {
            return;
        }
        unlocksComputed = true;
        boardUnlocked = new boolean[5];
        completedLevels = 0;
        for (int level = 0; level < 45; level++) {
            if (levels[level].unlocked) {
                completedLevels++;
            }
        }
        boardUnlocked[0] = true;
        for (int board = 1; board < 5; board++) {
            int reached = 0;
            for (int slot = 0; slot < 9; slot++) {
                if (levels[board * 9 + slot].progress >= levels[board * 9 + slot].goal) {
                    reached++;
                }
            }
            boolean[] unlocked = boardUnlocked;
            int index = board;
            boolean open = false;
            if (reached >= 3) {
                open = true;
            }
            unlocked[index] = open;
        }
        if (completedLevels < 36) {
            boardUnlocked[4] = false;
            return;
        }
        boardUnlocked[4] = true;
    }

    private static void drawScreenTitle(int screen, int time, boolean leaving) {
        if (screen == 0 && skyAnimated) {
            drawSprite(0, 120, easeIn(-79, 1, leaving ? 1024 - time : time, 1024, 1), 17, 0);
            return;
        }
        if (screen == 12) {
            int progress = time * 3 >> 1;
            if (!leaving) {
                drawTextAligned(3, 120, -5, 120, 40, labels[68], progress, 33);
                return;
            }
            drawText(3, labels[68], 120, easeIn(-5, 40, 1024 - progress, 1024, 1), 33);
        } else {
            String title = "";
            int titleY = 40;
            if (screen == 13) {
                title = labels[69];
            } else if (screen == 2) {
                titleY = 31;
                title = labels[16];
            } else if (screen != 8 && screen != 9) {
                if (screen == 1) {
                    titleY = 31;
                    title = labels[11];
                } else if (screen == 3) {
                    titleY = 31;
                    title = labels[200];
                } else if (screen == 4) {
                    titleY = 31;
                    title = labels[103];
                } else if (screen == 14) {
                    titleY = 31;
                    title = labels[16];
                } else if (screen == 11) {
                    titleY = 31;
                    title = labels[71];
                }
            } else {
                titleY += 12;
                title = labels[80];
            }
            int progress = time * 3 >> 1;
            graphics.setColor(16777215);
            textStyle = 0;
            if (titleY - 40 < 0) {
                titleY = 40;
            }
            if (leaving) {
                drawText(3, title, 120, easeIn(-5, titleY, 1024 - progress, 1024, 1), 33);
                return;
            }
            drawTextAligned(3, 120, -5, 120, titleY, title, progress, 33);
        }
    }

    private static void drawTitles(int screen) {
        if (hideTitles) {
            return;
        }
        int elapsed = frameTime - screenStartTime;
        if (lastScreenId != screen && (!tiledBackground || screen == 12 || lastScreenId != 0 && lastScreenId != 13)) {
            drawScreenTitle(lastScreenId, elapsed * 3, true);
        }
        drawScreenTitle(screen, elapsed * 3 - 750, false);
    }

    private static void drawCurrentTitle() {
        drawTitles(screenStack[screenDepth]);
    }

    private static void drawSky(int targetOffset, int elapsed) {
        int offset = easeIn(skyOffsetStart, targetOffset, elapsed, 1000, 0);
        skyOffset = offset;
        int shake = 0;
        if (shakeAmount > 0) {
            shake = shakeAmount * (320 * sineTable[frameTime << 3 & 0x1ff] >> 14) >> 17;
        }
        int horizon = offset + shake + 24;
        fillGradient(4181759, 30426, 0, horizon + 12, 240, 320);
        int row = 0;
        for (int y = horizon + 6; y < 320; y += 20) {
            row++;
            int count;
            if ((count = 50 + row * 5) > 100) {
                count = 100;
            }
            for (int sparkle = 0; sparkle < count; sparkle++) {
                int period = 12000 + hash(101 + sparkle * 715517 + row * 2221) % 8000;
                int phase = hash(715517 + sparkle * 101 + row * 2221) % 20000;
                int baseX = hash(123 + sparkle * 123 + row * 2221) % 240;
                int jitter = 20 * (hash(231 + sparkle * 231 + row * 2221) & 0x3ff) >> 10;
                int depth = horizon + 12 + 60 - 4 - (y + jitter);
                int parallax;
                if (depth > 0) {
                    parallax = (depth * 5 >> 1) * 3 / 4;
                } else {
                    parallax = depth * 13 / 10;
                }
                int x = baseX + scrollPos * parallax / 100;
                int wrappedX;
                if (x < 0) {
                    wrappedX = x - (x / 240 - 1) * 240;
                } else {
                    wrappedX = x % 240;
                }
                int variant = 0;
                if (row >= 10) {
                    variant = hash(sparkle * 100 + row * 8000) & 1;
                }
                int twoFrame = variant;
                int t;
                if ((t = (frameTime + phase) % period) < 500) {
                    int frame;
                    if ((frame = t * 5 / 500) > 1) {
                        frame = 2 - (frame - 2);
                    }
                    if (twoFrame == 0 && (frame = t * 3 / 500) == 2) {
                        frame = 0;
                    }
                    drawSprite(frame + 118, wrappedX, y + jitter, 3, 0);
                }
            }
        }
        int skyTop;
        if ((skyTop = horizon - 240) > 0) {
            graphics.setColor(1748734);
            graphics.fillRect(0, 0, 240, skyTop);
        }
        fillGradient(1748734, 13106175, 0, skyTop, 240, horizon);
        fillGradient(13106175, 4181759, 0, horizon, 240, horizon + 12);
    }

    private static void setPauseState(int state) {
        if (state != pauseState) {
            pauseState = state;
            if (state == 3) {
                targetScreen = pausedScreen;
                restartScene(false);
                sceneRestarted = true;
                if (pausedScreen == 10) {
                    addEffect(27, 1000, false, 130);
                }
            }
        }
    }

    private static void layoutHintDialog() {
        dialogWidth = 180;
        dialogHeight = 30 * dialogLines + 5;
        dialogX = 120 - (dialogWidth >> 1);
        dialogY = 160 - (dialogHeight >> 1);
        textBoxOffset = 0;
        textBoxOffset += 47;
        textBoxOffset += 54;
        textBoxWidth = dialogWidth;
        textBoxX = dialogX;
        dialogY += textBoxOffset >> 1;
        if (dialogY + 3 * (getFontHeight(3) + 8) > 319 - getFontHeight(3)) {
            dialogY -= 15;
        }
        textBoxTop = dialogY - textBoxOffset - 27;
        if (textBoxTop < 0) {
            textBoxTop = 0;
        }
        int textTop = textBoxTop + 27;
        setupTextBox(32769, labels[dialogTextId], textBoxX, textTop, textBoxWidth, textBoxTop + textBoxOffset - textTop, 1, 1, 12, true);
    }
}
