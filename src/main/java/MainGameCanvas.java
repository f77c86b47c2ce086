import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainGameCanvas extends GameCanvas
  implements Runnable
{
  private static int[] palette;
  private static int imageWidth;
  private static int imageHeight;
  private static byte[] trnsChunk = "tRNS".getBytes();
  private static byte[] iendChunk = "IEND".getBytes();
  private static byte[] idatChunk = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] bufferA = new byte[30063];
  private static boolean bufferFlag;
  private static byte[] bufferB = new byte[30063];
  private static int runState = 1;
  private static PlayerListener playerListener = new PlayerEventHandler();
  private static int pendingAction;
  private static Font font = Font.getFont(64, 1, 0);
  private static int textOutlineColor;
  private static int savedIndex = -1;
  private static int savedValue = -1;
  private static Graphics offscreenGraphics = null;
  private static int startTimeMs;
  private static int lastTimeMs;
  private static int tickCount;
  private static int frameTime;
  private static int frameDelta;
  private static boolean blinkState;
  private static int[] lightColors = new int[4];
  private static byte[] saveData;
  private static short[] charWidths;
  private static boolean soundOn;
  private static int tickCounter;
  private static String[] labels = new String[203];
  private static Graphics graphics;
  private static DataInputStream dataIn;
  private static boolean fireHeld;
  private static boolean animating2;
  private static GameMidlet midlet;
  private static MainGameCanvas instance;
  private static int hudState;
  private static boolean colDirty;
  private static boolean firstRun2;
  private static boolean exitKeySent;
  private static int[] screenStack = new int[5];
  private static int[] cursorStack = new int[5];
  private static int[] delayBuffer = new int[10];
  private static int cellSize;
  private static int cursor;
  private static int cursorCount;
  private static int listMode;
  private static int firstVisible;
  private static int coinCount;
  private static int highlightY;
  private static int HIGHLIGHT_BG_COLOR;
  private static int scrollPosition;
  private static int cameraY;
  private static int dragDistance;
  private static int dragStartX;
  private static int flingSpeed;
  private static int introTimer;
  private static int attackTimer;
  private static int hintIndex;
  private static int dialogResult;
  private static String statusText;
  private static short[] itemOffsets = new short[150];
  private static int pageCount;
  private static int baseY;
  private static int panelHeight;
  private static int targetX;
  private static int targetY;
  private static int pageIndex;
  private static short[] sineTable;
  private static int startTime;
  private static int lastSelected;
  private static int scrollAnchor;
  private static int currentScreenId;
  private static int previousScreenId;
  private static boolean screenChanged;
  private static boolean firstRun;
  private static boolean musicStarted;
  private static int anchorTick;
  private static int startTick;
  private static int viewFade;
  private static int viewFadeFrom;
  private static int viewAnimStart;
  private static int viewX;
  private static int viewXFrom;
  private static int viewY;
  private static int viewYFrom;
  private static int viewScale;
  private static int viewScaleFrom;
  private static int viewAngle;
  private static int viewAngleFrom;
  private static int viewAlpha;
  private static int viewAlphaFrom;
  private static int viewFocus;
  private static int viewFocusFrom;
  private static boolean introSkipped;
  private static boolean introPlayed;
  private static int targetSlot;
  private static int slotOffset;
  private static boolean arrowShown;
  private static boolean bannerHidden;
  private static int screenTicks;

  // Builds the item list of the screen on top of the stack and runs its enter actions.
  private static void setupScreen()
  {
    int screenId = screenStack[cellSize];
    short menuOffset = charWidths[screenId + 1091];
    listMode = charWidths[menuOffset + 1022];
    cursorCount = 0;
    firstVisible = 0;
    setSoftKeyMask(true, true);
    setSelection(0, false);
    int rowHeight = getFontHeight(3);
    if (listMode == 5)
    {
      rowHeight = getFontHeight(3) + 8;
    }
    coinCount = (319 - getFontHeight(3) - getBaseY()) / rowHeight;
    while (firstVisible > cursor)
    {
      firstVisible--;
    }
    while (firstVisible + coinCount <= cursor)
    {
      firstVisible++;
    }
    if (listMode == 5)
    {
      coinCount = (319 - getFontHeight(3) - getBaseY()) / (getFontHeight(3) + 8);
    } else
    {
      coinCount = (319 - getFontHeight(3) - getBaseY()) / getFontHeight(3);
    }
    if (listMode == 0 || listMode == 5)
    {
      int firstEnabled = -1;
      for (int slot = 3; slot < charWidths[1022 + (menuOffset + 2)] + 3; slot++)
      {
        short item;
        if ((item = charWidths[1022 + (menuOffset + slot)]) != -1 && charWidths[1106 + ((item << 2) + 2)] != 2)
        {
          delayBuffer[cursorCount] = item;
          if (firstEnabled == -1 && charWidths[1106 + ((item << 2) + 2)] == 0)
          {
            firstEnabled = cursorCount;
          }
          cursorCount++;
        }
      }
      if (charWidths[1106 + ((delayBuffer[cursor] << 2) + 2)] != 0 && firstEnabled > -1)
      {
        cursor = firstEnabled;
      }
    } else if (listMode == 1)
    {
      String text = "";
      short textKind = charWidths[1022 + (menuOffset + 2)];
      short textId = charWidths[1022 + (menuOffset + 3)];
      if (textKind == 1)
      {
        text = labels[textId];
        if (screenId == 3)
        {
          text = new StringBuffer().append(text).append("\n\n").append(labels[197]).toString();
        }
      }
      wrapText(3, text, 25, getBaseY(), 190, 319 - getFontHeight(3) - getBaseY(), 0, 0, 15, false);
      setSelection(-1, false);
      cursorCount++;
    }
    int id = screenId;
    if (screenId == 0 && firstRun)
    {
      pushScreen(12);
      pushScreen(13);
      firstRun = false;
    } else
    {
      if (id == 13 || id == 10)
      {
        stopMusic();
      }
      clearKeys();
      screenTicks = 0;
      int noSound = 0;
      if (id == 14 || id == 8 || id == 9 || id == 10)
      {
        noSound = 1;
      }
      int silent = noSound;
      if (id == 8 || id == 9 || id == 10)
      {
        setSoftKeyMask(true, false);
      }
      if (currentScreenId != 2 && currentScreenId != 9 && currentScreenId != 8 || id != 12)
      {
        if (id != 0 && id != 12 && id != 13)
        {
          showBackdrop(true);
        } else
        {
          showBackdrop(false);
        }
        if ((saveData[25] != 0 || currentScreenId != -1 || id != 0) && (currentScreenId != 0 || id != 12)
            && currentScreenId != -1 && currentScreenId != 12 && id != 13 && silent == 0)
        {
          playEffect(49, 128, 1);
        }
        if (id == 7)
        {
          showMessage(labels[67]);
        }
        scrollAnchor = startTime = frameTime;
        lastSelected = -1;
        if (id == 0 || id == 7)
        {
          viewXFrom = viewX;
          viewYFrom = viewY;
          viewScaleFrom = viewScale;
          viewAngleFrom = viewAngle;
          viewAlphaFrom = viewAlpha;
          viewFocusFrom = viewFocus;
          viewAnimStart = frameTime;
          viewFadeFrom = viewFade;
          charWidths[1200] = 0;
        }
        if (id == 2)
        {
          charWidths[1200] = 2;
        }
        switch (id)
        {
        case 11:
          targetSlot = -1;
          setTargetSlot(0);
          slotOffset -= 150;
          // falls through
        case 1:
        case 3:
        case 4:
          viewXFrom = viewX;
          viewYFrom = viewY;
          viewScaleFrom = viewScale;
          viewAngleFrom = viewAngle;
          viewAlphaFrom = viewAlpha;
          viewFocusFrom = viewFocus;
          viewAnimStart = frameTime;
          viewFadeFrom = viewFade;
          break;
        case 12:
          enterIntroScreen();
          break;
        case 13:
          enterGameScreen();
          break;
        default:
          break;
        }
        if (!musicStarted && id == 13)
        {
          musicStarted = true;
          if (introPlayed && !introSkipped)
          {
            playMusic(19, 3500, true, 131);
          } else
          {
            playMusic(19, 1, true, 131);
          }
        }
        screenChanged = true;
        previousScreenId = currentScreenId;
        currentScreenId = id;
      }
    }
    updateHighlightY();
  }

  private static void pushScreen(int screenId)
  {
    if (cellSize >= 0)
    {
      cursorStack[cellSize] = cursor;
    }
    cellSize++;
    screenStack[cellSize] = screenId;
    cursor = 0;
    setupScreen();
  }

  private static void popScreen()
  {
    cellSize--;
    cursor = cursorStack[cellSize];
    setupScreen();
  }

  private static int findItemIndex(int screenId, int itemId)
  {
    short menuOffset = charWidths[screenId + 1091];
    for (int i = 0; i < charWidths[1022 + (menuOffset + 2)]; i++)
    {
      if (charWidths[1022 + (menuOffset + 3 + i)] == itemId)
      {
        return i;
      }
    }
    return -1;
  }

  private static void openMoreGames()
  {
    int index = 0;
    boolean opened;
    if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
    {
      exitGame();
    }
  }

  private static void updateHighlightY()
  {
    if (listMode != 0 && listMode != 5)
    {
      highlightY = -1;
    } else
    {
      int rowHeight = getFontHeight(3);
      if (listMode == 5)
      {
        rowHeight = getFontHeight(3) + 8;
      }
      highlightY = getBaseY() + (cursor - firstVisible) * rowHeight;
    }
    if (exitKeySent)
    {
      highlightY = -1;
    }
  }

  private static void setSoftKeyMask(boolean showLeft, boolean showRight)
  {
    HIGHLIGHT_BG_COLOR = 1 | (showRight ? 2 : 0);
  }

  private static void drawScrollArrows(boolean up, boolean down)
  {
    if (soundOn)
    {
      return;
    }
    boolean showDown = down;
    boolean showUp = up;
    int topY = fireHeld && (animating2 || !fireHeld) || bannerHidden ? baseY - 10
        : screenStack[cellSize] == 11 ? baseY - 23 - (arrowShown ? 28 : 0) : getBaseY() - 23;
    int bottomY = fireHeld && (animating2 || !fireHeld) || bannerHidden ? baseY + panelHeight + 10
        : screenStack[cellSize] == 11 ? baseY + panelHeight + 23 : 320 - getFontHeight(3) + 23;
    int bounce = sineTable[frameTime >> 2 & 0x1ff] * 320 >> 20;
    if (showUp)
    {
      drawSprite(4, 120, topY - bounce, 3, 0);
    }
    if (showDown)
    {
      drawSprite(3, 120, bottomY + bounce, 3, 0);
    }
  }

  private static void drawSoftKeyLabels(int left, int right)
  {
    if (soundOn)
    {
      return;
    }
    if (!exitKeySent)
    {
      if ((HIGHLIGHT_BG_COLOR & 1) == 0)
      {
        left = -1;
      }
      if ((HIGHLIGHT_BG_COLOR & 2) == 0)
      {
        right = -1;
      }
    }
    textOutlineColor = 0;
    graphics.setColor(16777215);
    if (left != -1)
    {
      drawText(3, labels[left], 3, 319 - getFontHeight(3), 20);
    }
    if (right != -1)
    {
      drawText(3, labels[right], 237, 319 - getFontHeight(3), 24);
    }
  }

  private static void drawScreen()
  {
    setClipRect(0, 0, 240, 320);
    if (exitKeySent)
    {
      updateState();
      int y = targetY;
      graphics.setColor(11184810);
      drawTextPage(3, targetX, y, scrollPosition >> 10);
      boolean canScrollUp = false;
      if (pageIndex > 0 || scrollPosition > 0)
      {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (pageIndex < pageCount - 1)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(1, 2);
      updateHud();
      return;
    }
    if (firstRun2)
    {
      graphics.setColor(4181759);
      graphics.fillRect(0, 0, 240, 320);
      int elapsed = frameTime - startTick;
      elapsed += 10000;
      if (elapsed > 19000)
      {
        int logoY = easeIn(389, 160, elapsed - 19000, 2500, 0);
        if (elapsed > 25000)
        {
          logoY = easeIn(-69, 160, 2500 - (elapsed - 25000), 2500, 0);
        }
        drawSprite(334, 120, logoY + (sineTable[frameTime >> 2 & 0x1ff] >> 11), 3, 0);
      }
      if (elapsed > 10000 && elapsed < 15000)
      {
        drawSprite(335, 120, lerp(342, -22, elapsed - 10000, 4000), 3, 0);
      }
      if (elapsed > 14000 && elapsed < 19000)
      {
        drawSprite(336, 120, lerp(391, -71, elapsed - 14000, 4000), 3, 0);
      }
      if (elapsed > 28000)
      {
        instance.keyPressed(charWidths[34] - 20);
      }
      drawSoftKeyLabels(195, -1);
      return;
    }
    colDirty = true;
    updateState();
    int rowY = getBaseY();
    int leftKey = -1;
    int column = 0;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    if (cellSize > 0)
    {
      rightKey = 5;
    } else if (fireHeld)
    {
      rightKey = 8;
    } else
    {
      rightKey = 7;
    }
    switch (listMode)
    {
    case 0:
      for (int row = firstVisible; row < cursorCount && row - firstVisible < coinCount; row++)
      {
        int entry = delayBuffer[row] << 2;
        short type = charWidths[entry + 1106];
        short value = charWidths[1106 + (entry + 1)];
        short state = charWidths[1106 + (entry + 2)];
        short labelId = charWidths[1106 + (entry + 3)];
        String text = labels[labelId];
        int color = 16777215;
        if (type == 4)
        {
          String prefix = new StringBuffer().append(text).append(" : ").toString();
          if (saveData[value] == 1)
          {
            text = new StringBuffer().append(prefix).append(labels[9]).toString();
          } else
          {
            text = new StringBuffer().append(prefix).append(labels[10]).toString();
          }
        }
        int textX = 120;
        if (type == 5)
        {
          text = new StringBuffer().append(text).append(" : ").toString();
          int width;
          int barX;
          textX = (barX = 120 - ((width = textWidth(3, text)) + 56 >> 1) + width) - (width >> 1);
          if (value == 0)
          {
            getFontHeight(3);
            drawBar(barX, rowY, saveData[1]);
          } else
          {
            getFontHeight(3);
            drawBar(barX, rowY, saveData[value]);
          }
        }
        if (state == 1)
        {
          color = 5592405;
        } else if (row == cursor)
        {
          color = 16777215;
          if (type == 4)
          {
            leftKey = 6;
          } else if (type == 5)
          {
            if (value == 0)
            {
              int on = 0;
              if (saveData[1] != 0)
              {
                on = 1;
              }
              leftKey = on + 9;
            } else
            {
              int on = 0;
              if (saveData[value] != 0)
              {
                on = 1;
              }
              leftKey = on + 9;
            }
          } else
          {
            leftKey = 4;
          }
        }
        textOutlineColor = 0;
        graphics.setColor(color);
        drawText(3, text, textX, rowY, 17);
        if ((type == 5 || type == 6) && row == cursor)
        {
          int width = textWidth(3,
              new StringBuffer().append(labels[charWidths[1106 + ((entry >> 2 << 2) + 3)]])
              .append(type == 5 ? " : " : "").toString());
          int extra = 1;
          if (type == 5)
          {
            extra = 56;
          }
          int top = rowY;
          int span = width + extra + 2 + 3;
          int drawLeft = 1;
          int drawRight = 1;
          if (!soundOn)
          {
            int centerY = top + (getFontHeight(3) >> 1);
            int halfHeight = getFontHeight(3) >> 1;
            int halfSpan = span >> 1;
            int leftX = 120 - halfSpan;
            int rightX = halfSpan + 120;
            int tipWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
            int clamped = 0;
            if (leftX - tipWidth < 0)
            {
              leftX = tipWidth;
              clamped = 1;
            }
            if (rightX + tipWidth >= 240)
            {
              rightX = 240 - tipWidth;
              clamped = 1;
            }
            // arrows pushed against the screen edge blink
            if (clamped == 0 || blinkState)
            {
              graphics.setColor(16777215);
              DirectUtils.getDirectGraphics(graphics)
                  .fillTriangle(leftX - 1, centerY - halfHeight, leftX - tipWidth, centerY, leftX - 1, centerY + halfHeight,
                  graphics.getColor() & 0xffffff | 0xff000000);
              DirectUtils.getDirectGraphics(graphics)
                  .fillTriangle(rightX + 1, centerY - halfHeight, rightX + tipWidth, centerY, rightX + 1, centerY + halfHeight,
                  graphics.getColor() & 0xffffff | 0xff000000);
            }
          }
        }
        rowY += getFontHeight(3);
      }
      if (firstVisible > 0)
      {
        canScrollUp = true;
      }
      if (firstVisible < cursorCount - coinCount)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(leftKey, rightKey);
      break;
    case 1:
    {
      graphics.setColor(16777215);
      drawTextPage(3, 25, baseY, scrollPosition >> 10);
      boolean pageUp = false;
      if (pageIndex > 0 || scrollPosition > 0)
      {
        pageUp = true;
      }
      boolean pageDown = false;
      if (pageIndex < pageCount - 1)
      {
        pageDown = true;
      }
      drawScrollArrows(pageUp, pageDown);
      drawSoftKeyLabels(-1, rightKey);
      break;
    }
    case 2:
      renderState(screenStack[cellSize]);
      break;
    case 5:
      for (int row = firstVisible; row < cursorCount && row - firstVisible < coinCount; row++)
      {
        int entry = delayBuffer[row] << 2;
        short type = charWidths[entry + 1106];
        short state;
        if ((state = charWidths[1106 + (entry + 2)]) != 1 && row == cursor)
        {
          if (type != 4 && type != 5)
          {
            leftKey = 4;
          } else
          {
            leftKey = 6;
          }
        }
        int item = entry >> 2;
        int itemY = rowY;
        itemY += 4;
        boolean held = fireHeld;
        graphics.setColor(0);
        if (charWidths[1106 + (item << 2)] != 5)
        {
          int order = findItemIndex(screenStack[cellSize], item);
          int elapsed = frameTime - startTime;
          String text = labels[charWidths[1106 + ((item << 2) + 3)]];
          int textX = easeIn(300, 120, elapsed - order * 75, 350, 1);
          if (charWidths[1106 + (item << 2)] == 4)
          {
            String prefix = new StringBuffer().append(text).append(" : ").toString();
            if (saveData[charWidths[1106 + ((item << 2) + 1)]] == 1)
            {
              text = new StringBuffer().append(prefix).append(labels[9]).toString();
            } else
            {
              text = new StringBuffer().append(prefix).append(labels[10]).toString();
            }
          }
          textOutlineColor = 16777215;
          drawText(3, text, textX, itemY, 17);
          textOutlineColor = 0;
        } else
        {
          short valueSlot;
          if ((valueSlot = charWidths[1106 + ((item << 2) + 1)]) == 0)
          {
            valueSlot = 1;
          }
          String text = new StringBuffer().append(labels[charWidths[1106 + ((item << 2) + 3)]]).append(" : ")
              .toString();
          int width = textWidth(3, text);
          drawText(3, text, 120 - (width + 56 >> 1), itemY, 20);
          getFontHeight(3);
          drawBar(120 - (width + 56 >> 1) + width, itemY, saveData[valueSlot]);
          int arrowY = itemY;
          int itemCopy = item;
          int drawLeft = 1;
          int drawRight = 1;
          int arrowItem = itemCopy;
          int labelWidth = textWidth(3,
              new StringBuffer().append(labels[charWidths[1106 + ((arrowItem << 2) + 3)]]).append(" : ").toString());
          int spread;
          if (delayBuffer[cursor] == arrowItem)
          {
            int sinceSelect = frameTime - scrollAnchor;
            spread = easeIn(60, 11, sinceSelect, 350, 0) + (sineTable[sinceSelect + 256 >> 1 & 0x1ff] >> 12);
            anchorTick = frameTime;
          } else
          {
            int sinceLeave = frameTime - anchorTick;
            spread = easeIn(11, 60, sinceLeave, 350, 0) + (sineTable[sinceLeave >> 1 & 0x1ff] >> 12);
          }
          int arrowOffset = (labelWidth + 56 >> 1) + spread;
          drawSprite(1, 120 - arrowOffset, arrowY, 24, 0);
          drawSprite(2, arrowOffset + 120, arrowY, 20, 0);
        }
        rowY += randomDelay();
      }
      if (firstVisible > 0)
      {
        canScrollUp = true;
      }
      if (firstVisible < cursorCount - coinCount)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(leftKey, rightKey);
      break;
    default:
      break;
    }
    updateHud();
  }

  private static void setSelectionOption(int index, int offset)
  {
    if (index == 0)
    {
      // offset 100 toggles the volume, other values step it by 8 and wrap
      if (offset == 100)
      {
        if (saveData[1] > 0)
        {
          saveData[1] = 0;
        } else
        {
          saveData[1] = 64;
        }
      } else if (offset > 0)
      {
        if ((saveData[1] += 8) > 64)
        {
          saveData[1] = 0;
        }
      } else if ((saveData[1] -= 8) < 0)
      {
        saveData[1] = 64;
      }
      if (saveData[1] == 0)
      {
        saveData[0] = 0;
      } else
      {
        saveData[0] = 1;
      }
      setVolume(saveData[1]);
      return;
    }
  }

  private static boolean isSwipeComplete()
  {
    boolean flag = false;
    if (dragStartX + dragDistance > frameTime)
    {
      flag = true;
    }
    return flag;
  }

  private static void startDrag(int duration, int distance)
  {
    cameraY = scrollPosition;
    dragStartX = frameTime;
    flingSpeed = distance;
    dragDistance = duration;
    introTimer = 0;
  }

  private static void addMomentum(int add)
  {
    introTimer += add;
    flingSpeed = 0;
  }

  private static void clampScroll()
  {
    if (scrollPosition < 0)
    {
      scrollPosition = 0;
      return;
    }
    if (scrollPosition > itemOffsets[pageCount - 1] << 10)
    {
      scrollPosition = itemOffsets[pageCount - 1] << 10;
    }
  }

  private static void updateScroll2()
  {
    if (statusText == null)
    {
      return;
    }
    if (dragStartX + dragDistance > frameTime && dragDistance != 0)
    {
      int elapsed;
      int fromMiddle;
      int distance = (fromMiddle = (elapsed = frameTime - dragStartX) - (dragDistance >> 1)) < 0 ? -fromMiddle : fromMiddle;
      int remaining;
      int curve = (remaining = (dragDistance >> 1) - distance) * remaining / (dragDistance >> 1);
      int eased = (dragDistance >> 1) - curve;
      if (fromMiddle < 0)
      {
        eased = -eased;
      }
      int progress = eased + (dragDistance >> 1);
      scrollPosition = cameraY + progress * flingSpeed / dragDistance;
      return;
    }
    if (introTimer != 0)
    {
      attackTimer += frameDelta;
      // momentum decays in fixed 10 ms steps
      while (attackTimer > 10)
      {
        cameraY = scrollPosition += introTimer;
        if ((introTimer = introTimer * 920 >> 10) > -10 && introTimer < 10)
        {
          introTimer = 0;
        }
        clampScroll();
        attackTimer -= 10;
      }
    } else
    {
      scrollPosition = cameraY + flingSpeed;
    }
    clampScroll();
    for (int i = 0; i < pageCount; i++)
    {
      if (itemOffsets[i] <= scrollPosition >> 10 && itemOffsets[i + 1] > scrollPosition >> 10)
      {
        pageIndex = i;
        return;
      }
    }
  }

  private static void setSelection(int selection, boolean remember)
  {
    if (remember)
    {
      dialogResult = selection;
    }
    hintIndex = selection;
  }
}
