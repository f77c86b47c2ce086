import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[]  pixelBuffer;
    private static int    frameCount;
    private static int    frameCounter;
    private static byte[]  idatTag       = "IDAT".getBytes();
    private static byte[]  readBuffer    = new byte[4096];
    private static byte[] bufferA       = new byte[30063];
    private static byte[] bufferB       = new byte[30063];
    private static Font   boldFont2     = Font.getFont(64, 1, 0);
    private static Font   fontBold      = Font.getFont(64, 0, 16);
    private static int    cameraX4;
    private static int    cameraY3;
    private static int    animationPhase;
    private static int    animPhase2;
    private static short[] charWidths;
    private static boolean soundOn;
    private static DataInputStream dataStream;
    private static Graphics graphics;
    private static boolean fireHeld;
    private static boolean animating2;
    private static int    scrollPosition;
    private static String statusText;
    private static short[] gridCells     = new short[900];
    private static short[] itemOffsets   = new short[150];
    private static short[] boxData       = new short[80];
    private static short[] linkQueue = new short[150];
    private static int     cameraX;
    private static int     boxCount;
    private static int     pageCount;
    private static int     aiTimer;
    private static int     aiTimer2;
    private static int     altitude;
    private static int     anchorIndex;
    private static int     enemyCount;
    private static int     animFrame;
    private static int     animTimer;
    private static int     linesPerPage;
    private static int     maxPage;
    private static int     dialogX;
    private static int     dialogY;
    private static int     alphaLevel;
    private static String  statusText2;
    private static boolean centered;
    private static int     dialogX2;
    private static int     baseY;
    private static int     avTimer;
    private static int     panelHeight;
    private static int     targetX;
    private static int     targetY;
    private static int     maxLineWidth;
    private static int     activeSlot;
    private static int     pageIndex;
    private static boolean prepared;
    private static short[][] edgeTable;
    private static int[] pixelRegs        = new int[8];
    private static int activeSprite;
    private static Sprite[] units;
    private static int[] colorTable;
    private static int activeIndex;

    private static void layoutText(int startFrame, int fontId, String text,
                                   int width, int maxHeight,
                                   boolean saveParams, boolean centerText) {
        pageIndex = 0;
        aiTimer2 = 0;
        clearKeys();
        scrollPosition = 0;
        startDrag(0, 0);
        int startTime = (int) System.currentTimeMillis();
        prepared = false;
        if (saveParams) {
            animFrame   = startFrame;
            dialogX      = fontId;
            dialogY      = width;
            alphaLevel  = maxHeight;
            statusText2    = text;
            centered    = centerText;
        }
        enemyCount    = startFrame;
        statusText = null;
        statusText    = text;
        altitude    = maxHeight;
        cameraX       = 0;
        pageCount          = 0;
        maxLineWidth     = 0;
        int gridIndex   = 0;
        int pos         = 0;
        int cellX          = 0;
        int lineY         = 0;
        int lineHeight  = getFontHeight(fontId);
        int spaceWidth  = textWidth(fontId, " ");
        int rowHeight      = 0;
        int align = centerText ? 2 : 0;
        itemOffsets[0]  = 0;
        int lineCount         = 1;
        int curX        = 0;
        int availWidth  = width;
        int boxIndex       = 0;
        int spacer  = 0;
        int spacer2    = 0;
        int indentX  = 0;
        int indentWidth     = width;
        int lineBreakY   = -1;
        int boxAlignStart       = 0;
        int boxShiftStart      = 0;
        int lastWordWidth = 0;
        int gridAlignStart       = 0;
        int styleChanged        = 0;
        int gridShiftStart      = 0;
        int lineBaseX      = 0;
        int lineEndX   = 0;
        int nextAlign   = align;
        int length          = text.length();
        aiTimer       = 0;
        int linkOpen  = 0;
        short linkStartIndex  = 0;
        short linkStartY  = 0;
        while (pos < length) {
            if (!(fireHeld && (animating2 || !fireHeld))) {
                int elapsed = (int) System.currentTimeMillis() - startTime;
                if (elapsed > 250) {
                    forceRedraw();
                    startTime = (int) System.currentTimeMillis();
                }
            }
            char ch = text.charAt(pos++);
            int lineBreak = 0;
            int lineBreakHint = 0;
            switch (ch) {
                case '\n':
                    if (lineY < lineBreakY - rowHeight) {
                        lineY = lineBreakY - rowHeight;
                    }
                    lineBreakY  = -1;
                    lineBreak  = 1;
                    lineBreakHint  = 1;
                    break;

                case ' ':
                    if (curX > lineBaseX) {
                        curX += spaceWidth;
                    }
                    while (pos < length && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;

                case 19: // fall through
                case 25: // fall through
                case 28: // fall through
                case 27: {
                    // tag: control char, decimal value, ':'
                    int tagStart  = pos - 1;
                    int tagValue  = 0;
                    while (text.charAt(pos) != ':') {
                        tagValue  = tagValue * 10
                                   + (text.charAt(pos) - 48);
                        pos++;
                    }
                    pos++;
                    if (ch == 25 || ch == 28) {
                        int palIdx  = tagValue;
                        int packed  = getPaletteColor(palIdx);
                        int widthPx  = packed >> 16 & 0xFFFF;
                        int heightPx = packed & 0xFFFF;

                        if (ch == 25) {
                            cellX = curX;
                            curX        += widthPx;
                            if (curX > availWidth && width >= widthPx) {
                                pos      = tagStart;
                                lineBreak   = 1;
                                break;
                            }
                            boxData[boxIndex++]  = (short) palIdx;
                            boxData[boxIndex++]  = (short) cellX;
                            boxData[boxIndex++]  = (short) lineY;
                            boxData[boxIndex++]  = (short) heightPx;
                            if (rowHeight < heightPx) {
                                rowHeight = heightPx;
                            }
                            lineEndX = curX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                        } else if (curX == 0) {
                            switch (align) {
                                case 0:
                                    cellX  = 0;
                                    indentX  = widthPx;
                                    curX  = widthPx;
                                    break;
                                case 1:
                                    cellX    = width     - widthPx;
                                    indentWidth   = cellX;
                                    availWidth  = cellX;
                                    break;
                                case 2: 
                                    cellX  = (width - widthPx)  / 2;
                                    rowHeight   = heightPx;
                                    lineBreak        = 1;
                                    lineBreakHint        = 1;
                                    for (int offset = lineHeight; offset < heightPx; offset += lineHeight) {
                                        itemOffsets[lineCount++] = (short) (lineY + offset);
                                    }
                                    break;
                            }
                            lineBaseX       = curX;
                            lineBreakY       = lineY
                                                   + heightPx
                                                   + 2;
                            boxData[boxIndex++]      = (short) palIdx;
                            boxData[boxIndex++]      = (short) cellX;
                            boxData[boxIndex++]      = (short) lineY;
                            boxData[boxIndex++]      = (short) heightPx;
                            boxAlignStart = boxShiftStart = boxIndex;
                        } else {
                            lineBreak = 1;
                            lineBreakHint = 1;
                            pos       = tagStart;
                        }
                    } else {
                        if (ch == 27) {
                            gridCells[gridIndex++]
                                = (short) -(tagValue + 1 + 16383);
                        } else {
                            gridCells[gridIndex++]
                                = (short) -(tagValue + 1);
                            fontId    = getSoundType(tagValue);
                            spaceWidth = textWidth(fontId, " ");
                            lineHeight    = getFontHeight(fontId);
                            if (curX == lineBaseX) {
                                rowHeight = lineHeight;
                            }
                        }
                    }
                    break;
                }

                case 20: // fall through
                case 21: // fall through
                case 22: {
                    styleChanged   = 1;
                    nextAlign  = ch - 20;
                    if (centerText && align == 1
                            && nextAlign == 0
                            && curX > lineBaseX) {
                        lineBreak = 1;
                    }
                    if (align == 2
                            && nextAlign != 2
                            && curX > lineBaseX) {
                        lineBreak = 1;
                    }
                    break;
                }

                case 24: {
                    if (linkOpen != 0) {
                        linkQueue[aiTimer++] = (short) linkStartIndex;
                        linkQueue[aiTimer++]  = (short) linkStartY;
                        linkQueue[aiTimer++]
                            = (short) (lineY
                                                  - linkStartY
                                                  + rowHeight
                                                  + 2);
                        linkOpen = 0;
                    } else {
                        linkStartIndex    = (short) (lineCount   - 1);
                        linkStartY = (short) lineY;
                        linkOpen        = 1;
                    }
                    break;
                }

                default: {
                    pos--;
                    int wordStart  = pos;
                    int breakPos = -1;
                    int spaceLeft = availWidth - curX;
                    int wrapFlag = 0;
                    int indentLeft = indentWidth - indentX;
                    for (/* pos points to current char */; pos <= length; ++pos) {
                        int ch2 = pos == length ? -1 : text.charAt(pos);
                        if (ch2 == ' '
                                || ch2 == '\n'
                                || ch2 == '\t'
                                || (ch2 >= 19 && ch2 <= 28)
                                || ch2 == -1) {
                            int wordWidth = textWidth(fontId, text.substring
                                                            (wordStart, pos));
                            if (wordWidth > spaceLeft) {
                                if (breakPos >= 0) {
                                    pos = breakPos;
                                    if (ch2 == ' ' && wordWidth - lastWordWidth < indentLeft) {
                                        wrapFlag = 1;
                                    }
                                } else if (spaceLeft < indentLeft && wordWidth < indentLeft) {
                                    pos     = wordStart;
                                    lineBreak        = 1;
                                } else {
                                    // split a word longer than the line
                                    pos      = wordStart + 1;
                                    int partWidth;
                                    int lastFitWidth = partWidth = textWidth(fontId,
                                                                   text.substring(wordStart,
                                                                       pos));
                                    while (partWidth < spaceLeft) {
                                        ++pos;
                                        lastFitWidth = partWidth;
                                        partWidth  = textWidth(fontId, text.substring
                                                                    (wordStart,
                                                                        pos));
                                    }
                                    lastWordWidth = lastFitWidth;
                                    if (wordStart == --pos) {
                                        if (partWidth < indentLeft) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        ++pos;
                                        lastWordWidth = textWidth(fontId, text.substring
                                                                        (wordStart,
                                                                            pos));
                                    }
                                }
                                break;
                            }
                            breakPos = pos;
                            lastWordWidth   = wordWidth;
                            if (ch2 != 32) {
                                while (text.charAt(pos - 1)
                                       == ' ') {
                                    pos--;
                                }
                                int fitWidth = 0;
                                if (pos > wordStart) {
                                    fitWidth   = textWidth(fontId, text.substring
                                                            (wordStart,
                                                                pos));
                                }
                                lastWordWidth    = fitWidth;
                                break;
                            }
                        }
                    }
                    if (lineBreak == 0) {
                        cellX          = curX;
                        lineEndX   = (curX += lastWordWidth);
                        gridCells[gridIndex++]  = (short) wordStart;
                        gridCells[gridIndex++]   = (short) (pos
                                                     - wordStart);
                        gridCells[gridIndex++]         = (short) cellX;
                        gridCells[gridIndex++]         = (short) lineY;
                        gridCells[gridIndex++]   = (short) lastWordWidth;
                        gridCells[gridIndex++] = (short) lineHeight;
                        if (wrapFlag != 0) {
                            lineBreak = 1;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (styleChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }
                if (align != 0) {
                    int slack  = availWidth - lineEndX;
                    if (align == 2) {
                        slack = (slack + 1) / 2;
                    }
                    while (gridShiftStart < gridIndex) {
                        if (gridCells[gridShiftStart] >= 0) {
                            gridCells[gridShiftStart + 2]
                                += slack;
                            gridShiftStart += 6;
                        } else {
                            ++gridShiftStart;
                        }
                    }
                    for (/* boxShiftStart already set */; boxShiftStart < boxIndex;
                            boxShiftStart += 4) {
                        boxData[(3 - 2) + boxShiftStart]     += slack;
                    }
                    if (align == 1) {
                        maxLineWidth        = availWidth;
                        curX          = lineBaseX;
                        availWidth
                            = lineBaseX + slack;
                    } else if (nextAlign == 1) {
                        curX = lineEndX;
                    } else {
                        curX          = lineBaseX;
                        availWidth -= lineEndX;
                    }
                } else {
                    gridShiftStart  = gridIndex;
                    boxShiftStart = boxIndex;
                }
                lineBaseX = curX;
                styleChanged   = 0;
                align  = nextAlign;
            }

            if (lineBreak != 0) {
                // vertically center the finished line's entries within the row
                while (gridAlignStart < gridIndex) {
                    if (gridCells[gridAlignStart] >= 0) {
                        gridCells[(6 - 3)
                                         + gridAlignStart]
                            += (rowHeight
                                - gridCells[
                                (6 - 1)
                                    + gridAlignStart]) / 2;
                        gridAlignStart += 6;
                    } else {
                        ++gridAlignStart;
                    }
                }
                for (/* boxAlignStart already set */; boxAlignStart < boxIndex;
                        boxAlignStart += 4) {
                    boxData[(3 - 1) + boxAlignStart]
                        += (rowHeight
                                                     - boxData[3
                                     + boxAlignStart]) / 2;
                }
                lineY += rowHeight;
                rowHeight     = lineHeight;
                if (lineY > lineBreakY) {
                    curX = 0;
                    availWidth        = width;
                    indentX        = 0;
                    indentWidth       = width;
                } else {
                    curX        = indentX;
                    availWidth = indentWidth;
                }
                lineBaseX = curX;
                lineEndX       = curX;
                itemOffsets[lineCount++] = (short) lineY;
            }
        }
        while (lineY <= lineBreakY) {
            lineY += lineHeight;
            itemOffsets[lineCount++] = (short) lineY;
        }
        anchorIndex = lineY;
        cameraX = gridIndex;
        boxCount = boxIndex;
        aiTimer2 = lineCount;
        while (lineCount > 1) {
            --lineCount;
            if (itemOffsets[aiTimer2 - 1]
                    - itemOffsets[lineCount - 1]
                    > maxHeight) {
                ++lineCount;
                break;
            }
        }
        pageCount   = lineCount;
        prepared = true;
        soundOn  = false;
    }

    private static void drawText(int x, int y, int height, int width) {
        if (!prepared) {
            return;
        }
        int savedColor = graphics.getColor();
        int fontId        = x;
        int index        = 0;
        int spare        = 0;
        int clipX   = cameraX4;
        int clipY   = cameraY3;
        int clipW = animationPhase;
        int clipH = animPhase2;
        int clipRight  = clipX + clipW;
        int clipBottom = clipY  + clipH;
        int spare2        = 0;
        int yTop  = height - 1;
        int spare3    = 0;
        int clipMaxY  = yTop + panelHeight
                                  - ((targetY - baseY)
                                     << 1) + 2;
        int clipX0 = spare >  clipX
                                ?  spare  : clipX;
        int clipY0  = yTop  >  clipY
                                ?  yTop  : clipY;
        setClipRect(clipX0,
            clipY0,
            (clipRight  <  240
                              ?  clipRight  : 240)
                - clipX0,
            (clipMaxY < clipBottom
                              ?  clipMaxY    : clipBottom)
                - clipY0);
        while (index < cameraX) {
            if (gridCells[index] >= 0) {
                int lineOffset
                    = gridCells[3 + index] - width;
                if (lineOffset <= -gridCells[5 + index] || lineOffset > altitude) {
                    if (lineOffset >= 0) {
                        break;
                    }
                    index += 6;
                } else {
                    int textY
                        = height + (lineOffset);
                    int textX
                        = y
                                          + gridCells[2
                                         + index];
                    short strStart  = gridCells[(5 - 5) + index];
                    drawString(fontId, statusText.substring(strStart,
                        strStart
                                     + gridCells[(5 - 4)
                                     + index]),
                        textX, textY, 20);
                    index += 6;
                }
            } else {
                int lineOffset = -gridCells[index] - 1;
                if (lineOffset < 16383) {
                    fontId = lineOffset == 0
                                     ? x
                                     : getSoundType(lineOffset);
                } else {
                    lineOffset -= 16383;
                    graphics.setColor(
                        lineOffset == 0
                            ? savedColor
                            : 16777215);
                }
                ++index;
            }
        }

        for (int lineOffset = 0; lineOffset < boxCount;
                lineOffset += 4) {
            int boxOffsetY = boxData[2 + lineOffset] - width;
            if (boxOffsetY < -boxData[3 + lineOffset] || boxOffsetY >= altitude) {
                if (boxOffsetY >= 0) {
                    break;
                }
            } else {
                int boxX  = y
                                      + boxData[(3 - 2)          + lineOffset];
                short boxStart = boxData[        lineOffset];
                int boxY = boxOffsetY + height;
                int pixelX = boxX;
                short kind  = boxStart;
                graphics.setColor(0);
                if (kind == 1) {
                    drawImage(132, pixelX, boxY, 20, 0);
                } else if (kind == 2) {
                    drawImage(105, pixelX, boxY, 20, 0);
                } else {
                    drawImage(0, pixelX, boxY, 20, 0);
                }
            }
        }
        setClipRect(clipX, clipY, clipW, clipH);
        graphics.setColor(savedColor);
    }

    private static void setupTextBox(int fontId, String text,
                               int x, int y, int height, int width,
                               int padX, int padY, int flags,
                               boolean saveText) {
        boolean saveParams = saveText;
        int innerWidth  = width - (padY << 1);
        int innerHeight = height - (padX << 1);
        String textCopy = text;
        int fontCopy = fontId;
        layoutText(-1, fontCopy,  textCopy, innerHeight - 2, innerWidth,
            saveParams, true);
        animTimer = innerWidth
                                 /getFontHeight(fontCopy);
        if (animTimer < 1) {
            animTimer = 1;
        }
        linesPerPage = 1;
        for (int line = 1; line < aiTimer2; line++) {
            if (itemOffsets[line]
                - itemOffsets[pageIndex] >= altitude) {
                pageIndex  = line - 1;
                ++linesPerPage;
            }
        }
        maxPage   = pageCount - 1;
        dialogX2 = x + padX;
        baseY   = y + padY;
        avTimer = height - (padX << 1);
        panelHeight  = width  - (padY << 1);
        targetX  = dialogX2;
        targetY  = baseY;
        int anchor;
        if ((anchor = anchorIndex) < panelHeight) {
            targetY +=  panelHeight - anchor >> 1;
        }
        if (flags != 0) {
            if (linesPerPage == 1) {
                int slackY = width - (padY << 1) - anchor;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    baseY      += slackY >> 1;
                    panelHeight -= slackY;
                } else if ((flags & 4) != 0) {
                    baseY = targetY
                                   = baseY
                                         + panelHeight - anchor;
                    panelHeight = anchor;
                } else if ((flags & 8) != 0) {
                    targetY        = baseY;
                    panelHeight = anchor;
                }
            }
            int slackX = height - (padX << 1) - maxLineWidth;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                dialogX2 += slackX >> 1;
                avTimer -= slackX;
            } else if ((flags & 1) != 0) {
                dialogX2 += slackX >> 1;
                avTimer   -= slackX >> 1;
            } else if ((flags & 2) != 0) {
                avTimer -= slackX >> 1;
            }
        }
        dialogX2 -= padX;
        baseY  -= padY;
        avTimer += padX << 1;
        panelHeight  += padY << 1;
        activeSlot = fontId;
        pageIndex       = 0;
    }

    private static boolean handleScrollKey(int key) {

        if (key == 4 && (scrollPosition & 1023) != 0
                && !isSwipeComplete()) {
            startDrag(250,
                -(scrollPosition - (itemOffsets[pageIndex]
                                                   << 10)));
            return true;
        }

        if (key == 2) {
            if (++pageIndex > maxPage) {
                pageIndex = maxPage;
                return false;
            }
        }
        if (key == 4) {
            if (--pageIndex < 0) {
                pageIndex = 0;
                return false;
            }
        }

        startDrag(250,
            (itemOffsets[pageIndex] << 10)
             - scrollPosition);
        return true;
    }

    private static void shiftOrigin(int newX, int newY) {
        int dx   = newX - targetX;
        int dy   = newY - targetY;
        targetX   = newX;
        targetY   = newY;
        dialogX2 += dx;
        baseY  += dy;
    }

    private static void loadImageBlocks(int reserved1, int reserved2) {
        try {
            if (edgeTable == null) {
                edgeTable = new short[1][];
            }
            if (edgeTable[0] != null) {
                return;
            }
            edgeTable[0] = new short[4268];
            openResource(new StringBuffer("k").append(0).toString(), 0L);
            for (int i = 0; i < 4267; i++) {
                edgeTable[0][i] = dataStream.readShort();
            }
            closeResource();
        } catch (Exception ex) {
        }
    }

    private static void drawSprite(int layer, int dx1, int dx2, int blend,
                           int baseX, int baseY2, int unusedFlag, int mode) {
        if (blend > 32767) {
            int swapTmp = dx1;
            dx1 = dx2;
            dx2   = swapTmp;
            blend = 65536 - blend;
        }
        short[] ss  = edgeTable[0];
        int index     = 0;
        int pos      = ss[1];
        short stride   = ss[pos++];
        int originX  = baseX
                                 - (mode != 4
                                     ? ss[pos]
                                     : ss[pos + 2]
                                     - ss[pos]);
        int originY    = baseY2
                                 - ss[pos + 1];
        if (originX >= 240
            || originY  >= 320
            || originX
               + ss[pos + 2] <= 0
            || originY  + ss[pos + 3] <= 0) {
            return;
        } else {
            pos += 4;
            short code;
            while ((code = ss[pos++]) != 0) {
                short extraValue        = 0;
                if (stride > 1) {
                    extraValue = ss[pos++];
                }
                short extraBits  = extraValue;
                int count  = code & 255;
                int mask   = extraBits;
                int k        = 0;
                while (k < count) {
                    if ((mask & 1) == 0) {
                        int[] regA    = pixelRegs;
                        int[] regB     = pixelRegs;
                        short pixel = ss[pos++];
                        regB[k
                                           + 4]
                            = pixel;
                        regA[k]
                            = pixel;
                    } else {
                        pixelRegs[k]
                            = ss[pos + dx1];
                        pixelRegs[k
                                           + 4]
                            = ss[pos + dx2];
                        pos += stride;
                    }
                    ++k;
                    mask >>= 1;
                }
                int colA  = pixelRegs[2];
                int colB   = pixelRegs[6];
                // blend two RGB565 colors into RGB888
                graphics.setColor(
                    ((colA & 63488) * (65536 - blend) + (colB & 63488) * blend >>> 13) * 33 & 16711680
                     | ((colA & 2016) * (65536 - blend) + (colB & 2016) * blend >>> 17) * 65 & 65280
                     | ((colA & 31) * (65536 - blend) + (colB & 31) * blend) * 33 >>> 18 & 255);

                if ((code & 16384)
                    != 16384) {
                    int flipFlag = 0;
                    if ((code & 32768)
                        == 32768) {
                        flipFlag = 1;
                    }
                    int flip   = flipFlag;
                    int cmd      = code & 16383;
                    for (int i = 0; i
                                        < 4; i++) {
                        int delta
                            = pixelRegs[i
                                       + 4]
                                  - pixelRegs[i];
                        pixelRegs[i + 4]
                            = pixelRegs[i];
                        pixelRegs[i]
                            += (delta
                                * blend
                                + 32768)
                               >> 16;
                    }
                    if (flip != 0) {
                        int[] regA = pixelRegs;
                        int cmdVal    = cmd;
                        int zeroVal        = 0;

                        if (zeroVal == 0 && cmdVal >> 8 == 0) {
                            int packedState;
                            int stateId = (packedState = regA[6]) >> 3;
                            int stateBits    = packedState & 7;
                            if (activeSprite >= 0
                                && units[activeSprite]
                                    .paused) {
                                if (stateId
                                    >= 533
                                    && stateId
                                       <= 536) {
                                    stateId       += 8;
                                }
                                if (stateId
                                    >= 537
                                    && stateId
                                       <= 540) {
                                    stateId       += 4;
                                }
                            }
                            regA[6]
                                = stateId
                                          << 3
                                  | stateBits;

                        }
                    }
                    int sx       = pixelRegs[0];
                    int sy       = pixelRegs[1];
                    if (mode == 4) {
                        switch (cmd >> 8) {
                            case 0:
                                if (pixelRegs[6]
                                    != -1) {
                                    int size = getFrameWidth(pixelRegs[6]
                                                                      >> 3);
                                    if ((202 & (1
                                            << (pixelRegs[6]
                                                            & 7)))
                                        != 0) {
                                        size = getFrameHeight(pixelRegs[6]
                                                                       >> 3);
                                    }

                                    sx                        = -sx
                                                                         - (size
                                                                             & 1);
                                    pixelRegs[6]
                                        ^= (pixelRegs[6] - 1 & 2) == 0 ? 7 : 4;
                                    break;
                                } else continue;

                            case 1:
                                sx = -sx;
                                break;
                        }
                        int selector    = 0;
                        int bank = selector >>> 15;
                        sx += edgeTable[bank][3 + edgeTable
                                                                    [bank][(selector & 32767)
                                                                              + 1]];
                    }
                    int px     = sx + originX;
                    int py    = sy + originY;
                    switch (cmd >> 8) {
                        case 0:

                            if (pixelRegs[6]
                                != -1) {
                                drawImage(pixelRegs[6]
                                             >> 3,
                                    px,
                                    py, 3,
                                    pixelRegs[6]
                                                          & 7);
                            }
                            break;

                        case 1: {
                            int yPos
                                = py;
                            int xPos
                                = px;
                            if (activeIndex
                                != -1) {
                                colorTable[activeIndex
                                                    << 1]
                                    = xPos;
                                colorTable[(activeIndex
                                                        << 1)
                                               + 1]
                                    = yPos;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private static int charIndexWidth(int fontId, char ch) {
        for (int i = 0;
                i
                < charWidths[55
                                                + (fontId + 1
                                                   - 3)]
                     - charWidths[55
                                                      + (fontId
                                                         - 3)];
                i++) {
            if (charWidths[57
                                      + (charWidths[55
                                                              + (fontId
                                                                 - 3)]
                                             + i)]
                == ch) {
                return i;
            }
        }
        return 0;
    }
}
