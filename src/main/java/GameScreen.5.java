import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{

  private static int[] pixelBuffer;
  private static int frameCount;
  private static int frameCounter;
  private static boolean paused;
  private static byte[] trnsTag = "tRNS".getBytes();
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static int bitDepth;
  private static int angleStep;
  private static byte[] bufferB = new byte[30063];
  private static int randomSeed;
  private static int lastInputState = 0;
  private static int frameStep = 1;
  private static int cameraX3;
  private static VolumeControl volumeControl;
  private static int activeSound;
  private static int bgColor;
  private static int cachedFontIndex = -1;
  private static int lastKey = -1;
  private static Graphics screenGraphics = null;
  private static int cameraX4;
  private static int frameTime;
  private static boolean gameOver;
  private static int bannerX;
  private static int bannerY;
  private static int averageDelta;
  private static int bannerHeight;
  private static int[] pulseValues = new int[4];
  private static byte[] saveData;
  private static byte[] spriteMeta;
  private static int dotsPhase;
  private static boolean firstRun = true;
  private static String[] labels = new String[203];
  private static int[] keyQueue = new int[20];
  private static int keyCount = 0;
  private static boolean dirty3;
  private static Graphics graphics;
  private static boolean flagged = false;
  private static DataInputStream dataIn;
  private static boolean exitKeySent;
  private static int[] screenStack = new int[5];
  private static int cursor;
  private static int cursorCount;
  private static int listMode;
  private static int cursorY;
  private static int dragStart;
  private static int introTimer;
  private static String statusText;
  private static int dialogY;
  private static int baseY;
  private static int panelHeight;
  private static short[] sineTable;
  private static int boardIndex;
  private static int startTime;
  private static int phaseIndex;
  private static int reserved;
  private static int fadeLevel;
  private static int fadeTarget;
  private static int labelTop;
  private static boolean dirty;
  private static boolean needsReset;
  private static int lastFrameTick;
  private static boolean[] blockedTiles;
  private static int completedCount;
  private static int progressBar;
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
  private static int angle;
  private static int prevLimit;
  private static int lastStage;
  private static int savedTime;
  private static int sliceAngle;
  private static int remainingMoves;
  private static int sliceStartTime;
  private static int fadeValue;
  private static boolean isShowingAlert;
  private static boolean isLoadingAlert;
  private static boolean canMove;
  private static int[] levelScores;
  private static int activeRow;
  private static int screenMode;
  private static int modeStartTime;
  private static int pageStartTime;
  private static int animDuration;
  private static int cursorMoveTime;
  private static int lastPhaseTime;
  private static int gridY;
  private static boolean wasOnTop;
  private static int markedCount;
  private static int stepIndex;
  private static int hoverCol;
  private static int hoverRow;
  private static boolean hasHelp;
  private static boolean boardChanged;
  private static boolean hasAchievementB;
  private static int phase;
  private static int phaseStart;
  private static boolean hasNewUnlock;
  private static boolean hasBonusUnlock;
  private static boolean bannerHidden;
  private static Achievement[] cells;
  private static int animPhase;
  private static boolean closing;

  private static void drawHeader()
  {
    if (!exitKeySent && dirty)
      resetHeader();
    drawTiledBackground(0, 0, 240, 320);
    setPhase(3);
    drawSprite(132, 120, baseY + panelHeight + labelTop >> 1, 3, 0);
    dirty = exitKeySent;
  }

  private static void restartGame()
  {
    if (needsReset)
    {
      needsReset = false;
      closing = false;
      firstRun = true;
      int i = 14;
      cursorY = i;
      restartScene(false);
    }
  }

  private static void drawDialog()
  {
    if (!closing)
      drawScene();
    int i = frameTime - lastFrameTick;
    if (i > 150)
      restartGame();
    int j = 0;
    int k = 0;
    if (exitKeySent)
    {
      j = panelHeight;
      k = getBaseY() + (319 - getFontHeight(3)) >> 1;
    }
    else
    {
      if ((listMode == 0) || (listMode == 5))
      {
        int l = getFontHeight(3);
        if (listMode == 5)
          l = getFontHeight(3) + 8;
        j = cursorCount * l;
        if (j > 319 - getFontHeight(3) - getBaseY())
          j = 319 - getFontHeight(3) - getBaseY();
      }
      k = getBaseY() + (j >> 1);
    }
    int m = j + getFontHeight(3);
    int n = 200;
    int i1 = textWidth(32769, labels[52]);
    if (200 > i1)
      n = i1;
    if (exitKeySent)
      n = 200;
    int i2 = easeIn(0, n, i, 250, 1);
    int i3 = easeIn(0, m, i, 300, 1);
    int i4 = 120 - (i2 >> 1);
    int i5 = 120 + (i2 >> 1);
    int i6 = k - (i3 >> 1);
    int i7 = k + (i3 >> 1);
    setClipRect(i4, i6, i2, i3 + 6);
    for (int i8 = i6; i8 < i7 + 6; i8 += 64)
      for (int i9 = i4; i9 < i5; i9 += 64)
        drawSprite(133, i9, i8, 20, 0);
    setClipRect(0, 0, 240, 320);
    drawFrame(i4, i6, i4 + i2, i6 + i3 + 6);
  }

  private static int clampWidth(int paramInt1, int paramInt2)
  {
    int i = paramInt1 * 240 / 100 >> 2;
    if (i > 104)
      paramInt1 = 173;
    return paramInt1;
  }

  // Projects the five orbit slots to the screen; depth decides which layer draws each slot.
  private static void drawOrbit(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    for (int step = 0; step < 5; ++step)
    {
      int i1 = -(step << 9) / 5;
      int phaseIdx = i1 + paramInt2 & 511;
      int i3 = layerOffsetX + alphaFrom * sineTable[phaseIdx] / 100;
      int i4 = 32768 + (layerOffsetY + sineTable[(phaseIdx + 128 & 511)]);
      int i5 = layerScale * 320 / 1000;
      int i6 = 120 + i3 * 120 / i4;
      int i7 = 160 + i5 + 320 * (angleFrom * 6144) / (50 * (i4 - 2048));
      int i8 = 0;
      if (i4 > 18432)
        ++i8;
      if (i4 > 32768)
        ++i8;
      if (i8 == paramInt1)
      {
        if (step == 4)
          if (!blockedTiles[step])
            i8 += 3;
          else
            if ((screenMode == 4) || (screenMode == 5))
              i8 += 3;
        int i9 = 44 + step * 3;
        if ((step == 4) && (screenMode == 6))
        {
          int i10 = i6;
          int i11 = i7;
          int i12 = frameTime - modeStartTime;
          boolean bl = i12 < 1000;
          for (int i13 = 0; i13 < 200; ++i13)
          {
            int i14 = hash(715517 + i13 * 101) % 3500;
            int i15 = 4 * (hash(123 + i13 * 123) % 140 - 70) / 5;
            int i16 = -(hash(231 + i13 * 231) % 30);
            int i17 = 250 + hash(422 + i13 * 332) % 250;
            if ((i12 > i14) && (i12 < i14 + i17))
            {
              int i18 = 7 + (i12 - i14) * 4 / i17;
              drawSprite(i18, i10 + i15 + ((reserved > 0) ? (reserved * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), i11 + i16 + ((reserved > 0) ? (reserved * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 3, 0);
            }
          }
          if (bl)
          {
            drawSprite(59, i10, i11, 33, 0);
          }
          else
          {
            setClipRect(0, 0, 240, i11);
            int i13 = lerp(i11 + 82, i11, i12, 3000);
            drawSprite(56, i10 + ((reserved > 0) ? (reserved * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), i13 + ((reserved > 0) ? (reserved * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
            setClipRect(0, 0, 240, 320);
          }
          for (int i13 = 0; i13 < 300; ++i13)
          {
            int i14 = hash(715517 + i13 * 101) % 3500;
            int i15 = hash(123 + i13 * 123) % 140 - 70;
            int i16 = hash(231 + i13 * 231) % 7;
            int i17 = 250 + hash(422 + i13 * 332) % 250;
            if ((i12 > i14) && (i12 < i14 + i17))
            {
              int i18 = 7 + (i12 - i14) * 4 / i17;
              drawSprite(i18, i10 + i15 + ((reserved > 0) ? (reserved * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), i11 + i16 + ((reserved > 0) ? (reserved * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 3, 0);
            }
          }
        }
        else
        {
          drawSprite(i9 + i8, i6 + ((reserved > 0) ? (reserved * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), i7 + ((reserved > 0) ? (reserved * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
        }
        if ((paramBoolean) && (step != 4))
        {
          if ((!blockedTiles[step]) || ((screenMode != 0) && (step == activeRow)))
          {
            int lift = 0;
            if ((step == activeRow) && (screenMode == 2))
            {
              int i10 = frameTime - modeStartTime;
              if (i10 > 500)
                i10 = 500;
              int i11 = abs(sineTable[(i10 * 356 >> 8 & 511)]);
              lift = -85 * ((500 - i10) * i11) / 320 >> 14;
              i8 = 3;
            }
            drawSprite(i8 + 62, i6 + ((reserved > 0) ? (reserved * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), i7 - 16 + lift + ((reserved > 0) ? (reserved * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
          }
        }
      }
    }
  }

  private static void setScreen(int paramInt)
  {
    if (paramInt != screenMode)
    {
      if (paramInt == 4)
        stopMusic();
      if (paramInt == 5)
        playSound(48, 130, 1);
      if (paramInt == 6)
        savedTime = frameTime;
      if (paramInt == 0)
      {
        animDuration = 400;
        if (screenMode == 2)
          moveSpriteToScreen(2, getSpriteX(activeRow), getSpriteY(activeRow) - 16);
      }
      else
      {
        animDuration = 1000;
      }
      if (paramInt == 1)
      {
        stopSound(8);
        stopSound(19);
        clearEffects();
        addEffect(9, 2500, false, 131);
      }
      if (paramInt == 6)
        for (int i = 0; i < 25; ++i)
          spawnParticle(16, getSpriteX(4), getSpriteY(4) + 13, 100, 1, nextRandomAbs() % 4000);
      if (paramInt == 2)
      {
        saveData[(4 + activeRow - 1)] = 1;
        saveProgress();
        playSound(44, 130, 1);
      }
      screenMode = paramInt;
      modeStartTime = frameTime;
    }
  }

  private static void initLevelData()
  {
    animPhase = 0;
    resetCamera();
    screenMode = -1;
    setScreen(0);
    isShowingAlert = false;
    isLoadingAlert = false;
    canMove = false;
    completedCount = 0;
    for (int m = 0; m < 45; ++m)
      if (cells[m].unlocked)
        ++completedCount;
    levelScores = new int[5];
    blockedTiles[0] = true;
    activeRow = -1;
    for (int m = 0; m < 5; ++m)
    {
      levelScores[m] = 0;
      for (int row = 0; row < 9; ++row)
        if (cells[(m * 9 + row)].progress >= cells[(m * 9 + row)].goal)
          ++levelScores[m];
      if ((m > 0) && (m != 4))
      {
        int flag = (saveData[(m + 4 - 1)] == 0) ? 1 : 0;
        blockedTiles[m] = (levelScores[(m - 1)] >= 3);
        if ((blockedTiles[m]) && (flag != 0))
        {
          setScreen(3);
          activeRow = m;
        }
      }
    }
    if (completedCount < 36)
    {
      blockedTiles[4] = false;
    }
    else
    {
      blockedTiles[4] = true;
      if (saveData[7] == 0)
      {
        setScreen(4);
        saveData[7] = 1;
        saveProgress();
      }
    }
    lastStage = -1;
    setCurrentSlice(boardIndex % 5);
    remainingMoves = animDuration;
    sliceAngle = progressBar;
    sliceStartTime = 0;
    pageStartTime = frameTime;
    prevOffsetX = layerOffsetX;
    prevScale = layerScale;
    prevFocus = layerOffsetY;
    alphaTo = alphaFrom;
    angleTo = angleFrom;
    prevLimit = angle;
    fadeTarget = fadeLevel;
  }

  private static void drawTimerBar(int paramInt)
  {
    int i = easeIn(241, gridY - 22, paramInt - 100, 200, 0);
    int j = easeIn(0, 29, paramInt - 100, 300, 0);
    int k = 0;
    int m = 0;
    if (paramInt - 100 > 150)
    {
      m = -5;
      k = -3;
    }
    drawLevelSprites(m, boardIndex, 2048, i, j, k);
  }

  private static void drawLevelBanner(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = frameTime - startTime;
    if ((phaseIndex == 13) && (i < 350))
    {
      int j = 350 - i;
      drawTimerBar(j);
    }
    else if (((!blockedTiles[paramInt2]) && (blockedTiles[(paramInt2 - 1)])) || ((paramInt2 == 4) && (!blockedTiles[4])))
    {
      int j = paramInt2;
      int k = paramInt1;
      int m = 72;
      String str = new StringBuffer().append(3 - levelScores[(j - 1)]).toString();
      if (j == 4)
      {
        m = 79;
        str = new StringBuffer().append(36 - completedCount).toString();
      }
      str = replaceArgument(labels[78], str, 1);
      int i1 = textWidth(32769, str);
      int i2 = 67 + i1 + 5;
      int i3 = k + 120 - (i2 >> 1);
      setClipRect(i3, 238, i2, 36);
      drawTiledBackground(i3, 238, i2, 36);
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.drawRect(i3, 238, i2 - 1, 35);
      graphics.setColor(16628853);
      graphics.drawRect(i3 + 1, 239, i2 - 3, 33);
      graphics.setColor(6702635);
      graphics.drawRect(i3 + 2, 240, i2 - 5, 31);
      int i4 = i3;
      int i5 = 238 + (36 - getFontHeight(32769) >> 1);
      graphics.setColor(0);
      i4 -= 5;
      if ((k == 0) && (i4 < 0))
        i4 = 0;
      drawSparkles(m, i4 + 22, 256, 1);
      i4 += 56;
      if ((k == 0) && (i4 + i1 > 240))
        i4 = 240 - i1;
      drawText(32769, str, i4, i5, 20);
    }
    else if (blockedTiles[paramInt2])
    {
      drawLevelSprites(paramInt1, paramInt2, paramInt3, 241, 0, 0);
    }
  }

  private static void drawLevelSprites(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    for (int i = 0; i < 3; ++i)
    {
      int j = 87;
      for (int k = 0; k < 3; ++k)
      {
        int m = -easeIn(30, 0, abs(paramInt3) - i * 400, 1024, 2);
        if (paramInt3 < 0)
          m = -m;
        Achievement localAchievement = cells[(paramInt2 * 3 * 3 + i * 3 + k)];
        int n = 77;
        if (localAchievement.unlocked)
        {
          n = 76;
          if (localAchievement.progress >= localAchievement.goal)
            n = 75;
          if ((saveData[9] != 0) && (localAchievement.bonusProgress >= localAchievement.bonusGoal))
            n = 78;
        }
        if (n != -1)
          drawSprite(n + paramInt6, j + paramInt1 + m + 12 + (k - 1) * paramInt5, paramInt4 + (i - 1) * paramInt5, 3, 0);
        j += 22;
      }
      paramInt4 += 22;
    }
  }

  private static void updateSelection()
  {
    boardIndex = (lastStage < 0) ? lastStage - (lastStage / 5 - 1) * 5 : lastStage % 5;
    levelScores = null;
  }

  private static int getSpriteX(int paramInt)
  {
    int i = -(paramInt << 9) / 5;
    int phaseIdx = i + 256 + easeOut(sliceAngle, progressBar, remainingMoves, animDuration, 0) & 511;
    return 120 + 175 * sineTable[phaseIdx] / 100 * 120 / (32768 + sineTable[(phaseIdx + 128 & 511)]);
  }

  private static int getSpriteY(int paramInt)
  {
    int i = -(paramInt << 9) / 5;
    int phaseIdx = i + 256 + easeOut(sliceAngle, progressBar, remainingMoves, animDuration, 0) & 511;
    return 8 + 137625600 / (50 * (32768 + sineTable[(phaseIdx + 128 & 511)] - 2048));
  }

  private static void updateBackground(int paramInt)
  {
    int i = 256 + easeOut(sliceAngle, progressBar, remainingMoves, animDuration, 0);
    int j = frameTime - pageStartTime;
    layerScale = easeIn(prevScale, -475, j, 1000, 0);
    layerOffsetX = easeIn(prevOffsetX, 0, j, 1000, 0);
    layerOffsetY = easeIn(prevFocus, 0, j, 1000, 0);
    angleFrom = easeIn(angleTo, 70, j, 1000, 0);
    int k = clampWidth(175, 104);
    alphaFrom = easeIn(alphaTo, k, j, 1000, 0);
    drawOrbit(paramInt, true, i);
  }

  private static void drawGround(int paramInt)
  {
    int i = 32 + (5 * sineTable[600 * frameTime >> 10 & 511] >> 14);
    if (!canMove)
    {
      drawSprite(1, i - paramInt, 175, 3, 0);
    }
    else
    {
      if (fadeValue <= 0)
        return;
      if (progressBar < sliceAngle)
      {
        drawSprite(1, i - paramInt, 175, 3, 0);
        return;
      }
    }
    drawSprite(2, 240 - i + paramInt, 175, 3, 0);
  }

  private static void setCurrentSlice(int paramInt)
  {
    if (paramInt != lastStage)
    {
      sliceAngle = easeIn(sliceAngle, progressBar, remainingMoves, animDuration, 0);
      progressBar = (paramInt << 9) / 5;
      remainingMoves = 0;
      lastStage = paramInt;
      sliceStartTime = frameTime;
    }
  }

  private static void ensureSlice(int stage)
  {
    if (stage != lastStage)
      setCurrentSlice(stage);
  }

  private static void setPhase2(int paramInt)
  {
    if (paramInt != phase)
    {
      if (paramInt == 0)
      {
        drawTurnLabel();
        boolean bl = false;
        int i = 0;
        int j;
        if (saveData[9] != 0)
        {
          j = 0;
          for (int k = 0; k < 45; ++k)
            if (cells[k].bonusProgress >= cells[k].bonusGoal)
              ++j;
          i = j;
        }
        if ((i >= 45) && (saveData[22] == 0))
        {
          saveData[22] = 1;
          saveProgress();
          showMessage(labels[64]);
        }
        else if ((countFinishedMissions() >= 45) && ((saveData[9] == 0) || (saveData[21] == 0)))
        {
          saveData[21] = 1;
          saveData[9] = 1;
          saveProgress();
          for (int k = 0; k < 45; ++k)
            if (cells[k].bonusProgress >= cells[k].bonusGoal)
              cells[k].state = 2;
          showDialog(labels[63], 512);
          hasNewUnlock = true;
          if (saveData[20] == 0)
          {
            hasBonusUnlock = true;
            saveData[20] = 1;
            saveProgress();
          }
        }
        else if ((countActiveMissions() >= 45) && (saveData[20] == 0))
        {
          saveData[20] = 1;
          saveProgress();
          showDialog(labels[62], 512);
        }
        if (boardChanged)
          if ((saveData[17] == 0) && (countActiveMissions() == 9 * 4))
          {
            saveData[17] = 1;
            saveProgress();
            showDialog(labels[37], gridY * 1024 / 320);
            bl = true;
          }
          else if ((boardIndex < 4) && (markedCount == 9) && (!hasHelp))
          {
            if (stepIndex >= 3)
            {
              if (stepIndex < 9)
              {
                showDialog(labels[38], gridY * 1024 / 320);
                addEffect(47, 50, false, 130);
              }
            }
          }
        if (hasAchievementB)
        {
          if (saveData[11] == 0)
          {
            saveData[11] = 1;
            saveProgress();
            showDialog(labels[79], gridY * 1024 / 320);
          }
          if ((boardIndex < 3) && (stepIndex == 3) && (!bl))
            showDialog(replaceArgument(labels[35], labels[73 + boardIndex], 1), gridY * 1024 / 320);
          if ((stepIndex == 9) && (countFinishedMissions() < 9 * 5))
            showDialog(labels[39], gridY * 1024 / 320);
        }
        if ((hasAchievementB || boardChanged) && (!hasHelp) && (boardIndex < 3) && (markedCount == 9) && (stepIndex < 3))
          showDialog(labels[36], gridY * 1024 / 320);
        cursorMoveTime = frameTime;
      }
      if (paramInt == 3)
        lastPhaseTime = frameTime;
      phase = paramInt;
      phaseStart = frameTime;
      if (paramInt == 2)
      {
        moveSpriteToScreen(hasAchievementB ? 14 : 2, cellCenterX(hoverCol), cellCenterY(hoverRow));
        if (hasAchievementB)
          addEffect(52, 1, false, 130);
        else
          addEffect(51, 1, false, 130);
      }
    }
    wasOnTop = bannerHidden;
  }
}
