import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] crcTable;
  private static int chunkStart;
  private static int chunkLength;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static int chunkOffset;
  private static byte[] resourceBuffer = new byte[30063];
  private static int state = 0;
  private static int nextState = 1;
  private static int volumeLevel;
  private static byte[][] resourceChunks;
  private static VolumeControl volumeControl;
  private static int soundId;
  private static Graphics offscreenGraphics = null;
  private static int pressedKeys;
  private static int releasedKeys;
  private static int frameTime;
  private static int gameTime;
  private static int[] imageOffsets;
  private static byte resourceId;
  private static DataInputStream resourceStream;
  private static String[] labels = new String[203];
  private static int[] timers = new int[20];
  private static boolean[] timerActive = new boolean[20];
  private static Graphics graphics;
  private static boolean paused;
  private static ByteArrayOutputStream byteBuffer;
  private static DataOutputStream dataOut;
  private static ByteArrayInputStream byteInput;
  private static DataInputStream dataIn;
  private static int[] scores = new int[5];
  private static int menuIndex;
  private static int menuCount;
  private static int menuOffset;
  private static int menuScroll;
  private static int scrollPosition;
  private static String statusText;
  private static short[] pathBuffer = new short[150];
  private static int pageCount;
  private static int dialogX2;
  private static int baseY;
  private static int avTimer;
  private static int panelHeight;
  private static int targetX;
  private static int targetY;
  private static int activeSlot;
  private static int pageIndex;
  private static short[] sineTable;
  private static int boardIndex;
  private static int buildingRow;
  private static int levelIndex;
  private static boolean bannerHidden;
  private static int dialogStartTime;
  private static PanelSlot[] panelSlots;
  private static Achievement[] achievements;
  private static boolean missionsLoaded;
  private static byte[] tileData;
  private static byte[] fileData;
  private static int cameraDist;
  private static int cameraTargetDist;
  private static int cameraAngle;
  private static int cameraPos;
  private static int cameraTimeStamp;
  private static int cameraMode;
  private static int unitCount;
  private static GameObject[] objects;
  private static int mapCols;
  private static int mapRows;
  private static int tileWidth;
  private static int tileHeight;
  private static int[] mapTiles;
  private static int cameraX2;
  private static int cameraY2;
  private static int mode;
  private static int phaseStartX;
  private static boolean alertActive;
  private static int boundA;
  private static int boundB;
  private static int prevStartNode;
  private static int prevEndNode;
  private static Node[] nodes;
  private static Link[] links;
  private static Unit[] units;
  private static int unitTotal;

  private static void showDialog(String message, int y) {
    if (!bannerHidden) {
      int top = y * 320 >> 10;
      bannerHidden = true;
      dialogStartTime = frameTime;
      int boxWidth = 160;
      int labelWidth = textWidth(32769, labels[52]);
      if (160 > labelWidth) {
        boxWidth = labelWidth;
      }
      int boxTop = 0;
      int boxBottom = 320;
      if (top < 160) {
        boxBottom = 320 - (top << 1);
      } else {
        boxTop = top - 160 << 1;
      }
      if (boxBottom - boxTop > 213) {
        // shrink the box evenly from both sides down to the maximum height
        int excess = boxBottom - boxTop - 213;
        boxBottom -= excess >> 1;
        boxTop += excess >> 1;
      }
      setupTextBox(32769, message, 120 - (boxWidth >> 1), boxTop, boxWidth, boxBottom - boxTop, 0, 1, 12, true);
      setSelection(-1, true);
      playSound(29, 129, 1);
    }
  }

  private static void updateDialogBox() {
    int elapsed = frameTime - dialogStartTime;
    int width = 213;
    int textW = textWidth(32769, new StringBuffer().append(labels[52]).append("   ").toString()) + 6;
    if (213 > textW) {
      width = textW;
    }
    drawInfoPanel(elapsed, width);
    boolean canPrev = false;
    if (pageIndex > 0 || scrollPosition > 0) {
      canPrev = true;
    }
    boolean canNext = false;
    if (pageIndex < pageCount - 1) {
      canNext = true;
    }
    drawScrollArrows(canPrev, canNext);
  }

  private static void handleSelect(int keyCode) {
    if (matchesKey(keyCode, 262168) && bannerHidden && frameTime - dialogStartTime > 750) {
      bannerHidden = false;
      alertActive = false;
      clearKeys();
      setSelection(0, true);
    }
  }

  private static void drawInfoPanel(int elapsed, int width) {
    int height = panelHeight + 20;
    int boxW = easeIn(0, width, elapsed, 250, 1);
    int boxH = easeIn(0, height, elapsed, 300, 1);
    int left = dialogX2 + (avTimer >> 1) - (boxW >> 1);
    int top = baseY - 10 + (height >> 1) - (boxH >> 1);
    int right = dialogX2 + (avTimer >> 1) + (boxW >> 1);
    int bottom = baseY + (height >> 1) + (boxH >> 1);
    setClipRect(left, top, boxW, boxH);
    for (int tileY = top; tileY < bottom; tileY += 64) {
      for (int tileX = left; tileX < right; tileX += 64) {
        drawSprite(133, tileX, tileY, 20, 0);
      }
    }
    graphics.setColor(16777215);
    drawText(activeSlot, targetX, targetY, scrollPosition >> 10);
    setClipRect(0, 0, 240, 320);
    drawFrame(left, top, left + boxW, top + boxH);
  }

  private static void setUnitState(int slot, int newState) {
    if (panelSlots[slot].state != newState) {
      if (mode == 2 && panelSlots[slot].state == 0 && slot == 0) {
        playSound(28, 128, 1);
      }
      panelSlots[slot].previousState = panelSlots[slot].state;
      panelSlots[slot].state = newState;
      panelSlots[slot].stateTime = frameTime;
      int slotY = 33 + slot * 35 + 17;
      if (newState == 5) {
        moveSpriteToScreen(2, slotY, 53);
      }
      if (newState == 6) {
        int lostCount = 0;
        for (int j = 0; j < unitTotal; j++) {
          if (units[j].status == 4) {
            lostCount++;
          }
        }
        if (lostCount == 1) {
          addEffect(28, 175, false, 128);
        }
        spawnParticle(14, slotY, 33, 100, 1, 175);
      }
    }
  }

  private static int mapKeyCode(int key) {
    int mappingKeyCode = key == 1 ? 104 : key == 3 ? 98 : key == 6 ? 103 : key == 4 ? 99 : key == 5 ? 102 : key == 2 ? 101 : key == 7 ? 100 : -1;
    return mappingKeyCode;
  }

  private static void updateUnits() {
    for (int i = 0; i < 5; i++) {
      int slotState = panelSlots[i].state;
      int status = units[i].status;
      int elapsed = frameTime - panelSlots[i].stateTime;
      if (unitTotal > i && slotState == 0) {
        setUnitState(i, 1);
      }
      if (i < unitTotal || mode != 2 && mode != 0 && mode != 4) {
        if (slotState == 4 && elapsed > 1000) {
          setUnitState(i, 5);
          return;
        }
        if (status != 4 && mode != 5) {
          if (status == 6 && slotState != 5) {
            setUnitState(i, 4);
          } else if (status != 6 && units[i].idleTicks * 33 > 2100) {
            setUnitState(i, 3);
          } else if (status != 6 && units[i].idleTicks * 33 > 500) {
            setUnitState(i, 7);
          } else if (status != 6) {
            if (!units[i].selected) {
              setUnitState(i, 1);
            } else {
              setUnitState(i, 2);
            }
          }
        } else {
          setUnitState(i, 6);
        }
        if (panelSlots[i].previousState == 0) {
          panelSlots[i].offsetY = easeIn(-34, 0, elapsed, 300, 2);
        } else if (slotState == 4) {
          panelSlots[i].offsetX = nextRandomAbs() % 7 - 3;
          panelSlots[i].offsetY = nextRandomAbs() % 7 - 3;
        } else {
          panelSlots[i].offsetY = 0;
          panelSlots[i].offsetX = 0;
        }
      }
    }
  }

  private static int countFinishedMissions() {
    int count = 0;
    for (int i = 0; i < 45; i++) {
      if (achievements[i].wins >= achievements[i].goal) {
        ++count;
      }
    }
    return count;
  }

  private static int countActiveMissions() {
    int count = 0;
    for (int i = 0; i < 45; i++) {
      if (achievements[i].completed) {
        ++count;
      }
    }
    return count;
  }

  private static void loadMissions() {
    if (!missionsLoaded) {
      fileData = getCachedData("missiondata");
      if (fileData == null) {
        fileData = new byte[360];
        for (int n = 0; n < fileData.length; n++) {
          fileData[n] = -1;
        }
      }
      missionsLoaded = true;
      achievements = new Achievement[45];
      for (int n = 0; n < 45; n++) {
        achievements[n] = new Achievement();
      }
      int index = 0;
      for (int group = 0; group < 5; group++) {
        for (int row = 0; row < 3; row++) {
          for (int column = 0; column < 3; column++) {
            loadMission(group, row, column, achievements[index++]);
          }
        }
      }
    }
  }

  private static boolean saveMission(int group, int row, int column, Achievement achievement, boolean x) {
    if (row >= 0 && column >= 0) {
      new StringBuffer("tik_missData_").append(group).append(row).append(column).toString();
      try {
        byteBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteBuffer);
        dataOut.writeByte((byte) ((achievement.completed ? 1 : 0) | (achievement.flagged ? 2 : 0)));
        dataOut.writeByte((byte) achievement.progress);
        dataOut.writeByte((byte) achievement.rating);
        dataOut.writeByte((byte) achievement.wins);
        dataOut.writeByte((byte) achievement.losses);
        dataOut.writeByte(achievement.bonusA);
        dataOut.writeByte(achievement.bonusB);
        dataOut.writeByte(achievement.bonusC);
        final byte[] byteArray = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        writeMissionBytes(group, row, column, byteArray, x);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean loadMission(final int group, final int row, final int column, final Achievement achievement) {
    if (row >= 0 && column >= 0) {
      new StringBuffer("tik_missData_").append(group).append(row).append(column).toString();
      achievement.completed = false;
      achievement.flagged = false;
      achievement.rating = 0;
      achievement.goal = 0;
      achievement.wins = 0;
      achievement.losses = 0;
      achievement.bonusA = 0;
      achievement.bonusB = 0;
      achievement.bonusC = 0;
      readSpriteData(group, row, column, achievement);
      byte[] missionBytes;
      if ((missionBytes = readMissionBytes(group, row, column)) == null) {
        // no stored record yet: build the default one from the level table and store it
        final Achievement defaults = new Achievement();
        defaults.completed = false;
        defaults.flagged = false;
        defaults.progress = 0;
        defaults.rating = 0;
        defaults.goal = 0;
        defaults.wins = 0;
        defaults.losses = 0;
        defaults.bonusA = 0;
        defaults.bonusB = 0;
        defaults.bonusC = 0;
        defaults.rating = tileData[(group * 9 + row * 3 + column) * 3];
        defaults.progress = tileData[(group * 9 + row * 3 + column) * 3 + 1];
        defaults.goal = tileData[(group * 9 + row * 3 + column) * 3 + 2];
        boolean persist = false;
        if (group == 4 && row == 2 && column == 2) {
          persist = true;
        }
        if (!saveMission(group, row, column, defaults, persist)) {
          return false;
        }
        if ((missionBytes = readMissionBytes(group, row, column)) == null) {
          return false;
        }
      }
      try {
        byteInput = new ByteArrayInputStream(missionBytes);
        dataIn = new DataInputStream(byteInput);
        final byte flags = dataIn.readByte();
        boolean completed = false;
        if ((flags & 0x1) != 0x0) {
          completed = true;
        }
        achievement.completed = completed;
        boolean flagged = false;
        if ((flags & 0x2) != 0x0) {
          flagged = true;
        }
        achievement.flagged = flagged;
        achievement.progress = dataIn.readByte();
        achievement.rating = dataIn.readByte();
        achievement.goal = 5;
        achievement.wins = dataIn.readByte();
        achievement.losses = dataIn.readByte();
        achievement.bonusA = dataIn.readByte();
        achievement.bonusB = dataIn.readByte();
        achievement.bonusC = dataIn.readByte();
        byteInput = null;
        dataIn = null;
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean saveBuilding() {
    if (buildingRow >= 0 && levelIndex >= 0) {
      final String key = new StringBuffer("tik_building_").append(boardIndex).append(buildingRow).append(levelIndex).toString();
      try {
        byteBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteBuffer);
        if (!saveProgress()) {
          return false;
        }
        final byte[] byteArray = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        putCachedData(key, byteArray);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean loadBuilding() {
    if (buildingRow >= 0 && levelIndex >= 0) {
      final byte[] cachedData;
      if ((cachedData = getCachedData(new StringBuffer("tik_building_").append(boardIndex).append(buildingRow).append(levelIndex).toString())) == null) {
        return false;
      }
      try {
        byteInput = new ByteArrayInputStream(cachedData);
        dataIn = new DataInputStream(byteInput);
        if (!loadProgress()) {
          return false;
        }
        byteInput = null;
        dataIn = null;
        countBrokenLinks();
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  // each mission owns an 8-byte record; a negative first byte marks an empty record
  private static byte[] readMissionBytes(final int group, final int row, final int column) {
    final int offset;
    if (fileData[offset = (group * 9 + row * 3 + column << 3)] < 0) {
      return null;
    }
    final byte[] array = new byte[8];
    for (int i = 0; i < 8; ++i) {
      array[i] = fileData[offset + i];
    }
    return array;
  }

  private static void writeMissionBytes(final int group, final int row, final int column, final byte[] array, final boolean persist) {
    int offset = group * 9 + row * 3 + column << 3;
    for (int i = 0; i < 8; ++i) {
      fileData[offset + i] = array[i];
    }
    if (persist) {
      putCachedData("missiondata", fileData);
    }
  }

  private static void setCameraMode(int newMode) {
    if (newMode != cameraMode) {
      cameraTimeStamp = frameTime;
      cameraTargetDist = cameraDist;
      cameraAngle = cameraPos;
      switch (newMode) {
        case 0: {
          cameraDist = tileWidth;
          break;
        }
        case 1: {
          cameraDist = (tileWidth << 2 >> 3) + 512;
          break;
        }
        case 2: {
          cameraDist = tileWidth * 3 >> 2;
          break;
        }
        default:
          break;
      }
      if (cameraMode == 4 || cameraMode == 3) {
        cameraTargetDist = cameraDist;
      }
      cameraMode = newMode;
    }
  }

  private static void drawWorld(int worldX, int worldY) {
    if ((prevStartNode != boundA && prevStartNode != boundB || prevEndNode != boundA && prevEndNode != boundB) && cameraMode != 2) {
      cameraTimeStamp = frameTime;
      if (cameraMode == 0) {
        cameraTargetDist = 28 * tileWidth / 16;
      }
      if (cameraMode == 1) {
        cameraTargetDist = 14 * tileWidth / 16;
      }
    }
    int elapsed = frameTime - cameraTimeStamp;
    int angle = cameraAngle;
    int dist = easeIn(cameraTargetDist, cameraDist, elapsed, 200, 4);
    if (cameraTargetDist > cameraDist) {
      dist = lerp(cameraDist, cameraTargetDist, 200 - elapsed, 200);
    }
    if (angle < 0) {
      angle -= 512 * (angle >> 9);
    }
    int phase = angle & 0x1FF;
    if (cameraMode == 4) {
      int cycle = elapsed % 500;
      cameraDist = lerp(-tileWidth, -2 * tileWidth, cycle, 500);
      dist = -tileWidth + (tileWidth * sineTable[4 * (elapsed >> 1) / 3 & 0x1FF] >> 16);
      phase = 0;
    }
    int sprite;
    switch (cameraMode) {
      case 1: {
        phase = cameraAngle - (elapsed >> 1);
        sprite = 620;
        break;
      }
      case 2: {
        phase = lerp(cameraAngle %= 511, cameraAngle + (127 - cameraAngle % 127) + 1, elapsed, 150);
        sprite = 603;
        break;
      }
      case 3: {
        return;
      }
      case 4: {
        sprite = 619;
        break;
      }
      default: {
        phase = cameraAngle + (elapsed >> 2);
        sprite = 587;
        break;
      }
    }
    cameraPos = phase;
    while (cameraPos < 0) {
      cameraPos += 511;
    }
    if (mode == 0) {
      dist += easeIn(245760, 0, gameTime - phaseStartX, 500, 0);
    }
    if (cameraMode != 4) {
      // four markers circling the point, each one a quarter turn apart
      int radius = dist >> 5;
      for (int marker = 0; marker < 4; marker++) {
        int markerAngle = phase + marker * 511 / 4 & 0x1FF;
        short sin = sineTable[markerAngle];
        short cos = sineTable[markerAngle + 128 & 0x1FF];
        drawSprite(sprite + ((markerAngle - 15 >> 5) + 1 & 0xF), (worldX + (sin * radius >> 9) + cameraX2) * 18 / tileWidth + 120,
            -(worldY + (cos * radius >> 9) + cameraY2) * 18 / tileHeight + 160, 3, 0);
      }
      return;
    }
    drawSprite(sprite, (worldX + dist + cameraX2) * 18 / tileWidth + 120, -(worldY + cameraY2) * 18 / tileHeight + 160, 3, 1);
    drawSprite(sprite, (worldX - dist + cameraX2) * 18 / tileWidth + 120, -(worldY + cameraY2) * 18 / tileHeight + 160, 3, 3);
    drawSprite(sprite, (worldX + cameraX2) * 18 / tileWidth + 120, -(worldY + dist + cameraY2) * 18 / tileHeight + 160, 3, 0);
    drawSprite(sprite, (worldX + cameraX2) * 18 / tileWidth + 120, -(worldY - dist + cameraY2) * 18 / tileHeight + 160, 3, 2);
  }

  private static void markOccupied(final int index, final boolean clear) {
    final int col = objects[index].posX / tileWidth;
    final int row = objects[index].posY / tileHeight;
    int minCol;
    if (col > 0) {
      minCol = col - 1;
    }
    else {
      minCol = 0;
    }
    int maxCol;
    if (col < mapCols - 1) {
      maxCol = col + 1;
    }
    else {
      maxCol = mapCols - 1;
    }
    int minRow;
    if (row > 0) {
      minRow = row - 1;
    }
    else {
      minRow = 0;
    }
    int maxRow;
    if (row < mapRows - 1) {
      maxRow = row + 1;
    }
    else {
      maxRow = mapRows - 1;
    }
    for (int i = minCol; i <= maxCol; ++i) {
      for (int j = minRow; j <= maxRow; ++j) {
        final int tile = j * mapCols + i;
        final int bit = 1 << index + 16;
        if (clear) {
          mapTiles[tile] &= ~bit;
        }
        else {
          mapTiles[tile] |= bit;
        }
      }
    }
  }

  private static void activateUnit(final int index, final int target) {
    if (objects[index].linkIndex == -1) {
      markOccupied(index, true);
    }
    objects[index].moving = true;
    objects[index].onLink = (target != -1);
    objects[index].target = target;
    if (target != -1) {
      objects[index].startTime = frameTime;
      spawnGroup(13, objects[index].posX, objects[index].posY, false);
    }
  }

  private static void moveUnits() {
    for (int i = 0; i < unitCount; ++i) {
      if (!objects[i].moving && objects[i].linkIndex >= 0) {
        final Link link;
        if ((link = links[objects[i].linkIndex]).arrived) {
          objects[i].linkIndex = -1;
          if (objects[i].linkProgress < 16) {
            objects[i].posX = nodes[link.startNode].x;
            objects[i].posY = nodes[link.startNode].y;
          }
          else {
            objects[i].posX = nodes[link.endNode].x;
            objects[i].posY = nodes[link.endNode].y;
          }
        }
        else {
          final Link link2 = links[objects[i].linkIndex];
          final int dx = nodes[link2.endNode].x - nodes[link2.startNode].x;
          final int dy = nodes[link2.endNode].y - nodes[link2.startNode].y;
          final int offsetX = dx * objects[i].linkProgress;
          final int offsetY = dy * objects[i].linkProgress;
          final int oldX = objects[i].posX;
          final int oldY = objects[i].posY;
          objects[i].posX = nodes[link2.startNode].x + (offsetX >> 5);
          objects[i].posY = nodes[link2.startNode].y + (offsetY >> 5);
          objects[i].prevX = oldX;
          objects[i].prevY = oldY;
          if (objects[i].linkIndex >= 0) {
            final int stepX = objects[i].posX - objects[i].prevX;
            final int stepY = objects[i].posY - objects[i].prevY;
            int direction = 0 + (stepX >> 4);
            if (stepY << 2 < 0) {
              if (direction > 256) {
                direction -= stepY >> 4;
              }
              else {
                direction += stepY >> 4;
              }
            }
            direction += 1024;
            int heading = direction << 2;
            int sinceStart;
            if ((sinceStart = frameTime - objects[i].startTime) < 1500) {
              // fading wobble right after the unit starts moving
              short wave = sineTable[sinceStart * 6 / 5 >> 1 & 0x1FF];
              heading += ((2500 - sinceStart) * (wave * abs(wave) >> 14) >> 2) / 2500;
            }
            objects[i].heading = lerp(objects[i].heading, heading, 30, 100);
          }
        }
      }
    }
  }
}
