import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int frameCount;
    private static int frameCounter;

    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];

    private static int angleStep;
    private static int randomSeed;
    private static int decodeHeight;

    private static int frameCounter2 = 0;

    private static VolumeControl volumeControl;
    private static Sound[] sfxClips;
    private static boolean paused3 = false;
    private static Font boldFont = Font.getFont(64, 1, 8);

    private static int bgColor;
    private static Graphics screenGraphics = null;

    private static int animPhase2;
    private static int cursorX;
    private static int frameTime;
    private static int scrollOffset;
    private static boolean blinkState;
    private static int cursorIndex;

    private static byte[] spriteMeta;
    private static short[] charWidths;
    private static boolean gameOver2;

    private static String[] labels  = new String[203];
    private static boolean[] flagTable = new boolean[80];

    private static Graphics graphics;
    private static boolean fireHeld;
    private static boolean exitKeySent;

    private static int[] screenStack = new int[5];

    private static int cellSize;
    private static int scrollPosition;
    private static int baseY;
    private static int panelHeight;
    private static int targetX;
    private static int targetY;
    private static int activeSlot;
    private static Random random;
    private static int anchorX;
    private static int anchorY;
    private static int clipY;
    private static boolean hasPath;
    private static int loadingDots;
    private static boolean animating;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int animStart;

    private static int hintSpriteA;
    private static int labelTop;
    private static int labelX;
    private static int labelBaseY;
    private static int labelWidth;
    private static int labelOffsetY;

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

    private static void drawString(int fontIndex, String text, int px, int py) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int row = charIndexWidth(fontIndex, ch);

            short c = charWidths[1208 + (charWidths[1206 + (fontIndex - 3)] + row)];
            if (c > 0) {
                drawSprite(c - 1,
                        px + spriteMeta[258 + (charWidths[51 + (fontIndex - 3)] + row)],
                        py + spriteMeta[516 + (charWidths[53 + (fontIndex - 3)] + row)],
                        20,
                        0);
            }

            px += spriteMeta[charWidths[49 + (fontIndex - 3)] + row];
        }
    }

    private static int abs(int v) {
        if (v < 0) return -v;
        return v;
    }

    private static int nextRandomAbs() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // 512-entry fixed-point sine table built with a cosine recurrence
    private static short[] buildSineTable(int mode, boolean trimEnd) {
        short[] table = new short[512];
        long first = 1073741824L;
        long second = 1073660973L;
        table[128] = 16384;
        table[129] = 16382;

        for (int i = 2; i < 128; i++) {
            long third = (second * 2147321946L >> 30) - first;
            table[(i + 128) & 511] = (short) (third >> 16);
            first = second;
            second = third;
        }

        for (int i = 127; i >= 0; i--) {
            table[(384 - i) & 511] = (short) (-table[(i + 128) & 511]);
        }

        for (int i = 255; i > 0; i--) {
            table[(i + 384) & 511] = (short) (-table[(i + 128) & 511]);
        }

        return table;
    }

    private static int hash(int x) {
        return x * 16807
                & 0x7fffffff
                ^ (x % 31 * 16807 & 0x7fffffff) >> 8
                ^ (x % 19 * 16807 & 0x7fffffff) >> 16
                ^ (x % 7 * 16807 & 0x7fffffff) >> 24;
    }

    private static int cubicInterpolate(int t, int p0, int p1, int p2, int p3) {
        int tt = t * t >> 10;
        int ttt = tt * t >> 10;
        return p1
                + (((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * tt
                        + (p2 - p0) * t
                        + (p1 * 3 - p0 - p2 * 3 + p3) * ttt
                        >> 11);
    }

    // Octagonal approximation of sqrt(dx*dx + dy*dy)
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }

        int r = small * 441 + large * 1007;
        if (large < (small << 4)) {
            r -= (large << 5) + (large << 3);
        }

        return r >> 10;
    }

    private static int lerp(int a, int b, int t, int duration) {
        if (t < 0) return a;
        if (t > duration) return b;
        return (a * (duration - t) + b * t) / duration;
    }

    private static int easeIn(int a, int b, int t, int duration, int shape) {
        if (t < 0) return a;
        if (t > duration) return b;

        int k = -shape << 16;
        int slope = (k - 65536) / duration;
        int intercept = 131072 - k;
        int alpha = t * (slope * t + intercept) >> 16;

        return (a * (duration - alpha) + b * alpha) / duration;
    }

    private static int easeOut(int a, int b, int t, int duration, int shape) {
        if (t < 0) return a;
        if (t > duration) return b;

        int slope = (0 - 65536) / duration;
        int intercept = 131072;
        int alpha = t * (slope * t + intercept) >> 16;

        return (a * (duration - alpha) + b * alpha) / duration;
    }

    private static int sqrt(int n) {
        int x1 = n + 1 >> 1;
        int x2 = 1;

        while (x1 - x2 > 1 || x2 - x1 > 1) {
            x2 = x1;
            x1 = x1 + n / x1 >> 1;
        }

        for (; x1 * x1 > n; x1--) {
        }

        return x1;
    }

    private static int sqrtBits(int f) {
        int rs = 0;
        int result = 0;

        while (f >= 32768) {
            f >>= 2;
            result++;
        }

        for (int bit = 15; bit >= 0; bit--) {
            int guess = rs | 1 << bit;
            if (guess * guess <= f) {
                rs |= guess;
            }
        }

        return rs << result;
    }

    // Squared distance from a point to a segment; the nearest point is left in anchorX/anchorY
    private static int projectToSegment(
            int pointX,
            int pointY,
            int startX,
            int startY,
            int endX,
            int endY) {
        int sx = startX >> 5;
        int sy = startY >> 5;
        int ex = endX >> 5;
        int ey = endY >> 5;
        int abx = ex - sx;
        int aby = ey - sy;
        int px = pointX >> 5;
        int py = pointY >> 5;
        int apx = px - sx;
        int apy = py - sy;

        int ab = abx * apx + aby * apy;
        if (ab < 0) {
            anchorX = sx << 5;
            anchorY = sy << 5;
            return apx * apx + apy * apy >> 10;
        }

        int ab2 = abx * abx + aby * aby;
        if (ab > ab2 || ab2 == 0) {
            int dx = px - ex;
            int dy = py - ey;
            anchorX = ex << 5;
            anchorY = ey << 5;
            return dx * dx + dy * dy >> 10;
        }

        ab = (ab << 5) / ab2;
        apx -= ab * abx >> 5;
        apy -= ab * aby >> 5;
        anchorX = px - apx << 5;
        anchorY = py - apy << 5;
        return apx * apx + apy * apy >> 10;
    }

    // Angle of a vector in 512 steps per turn
    private static int angleBetween(int dx, int dy) {
        if (dx == 0) {
            return dy > 0 ? 256 : 0;
        }

        int roughAngle;
        if (dx < 0) {
            roughAngle = dy < 0
                    ? (dx << 7) / (dx + dy)
                    : (dx - dy - dy << 7) / (dx - dy);
            roughAngle = 511 - roughAngle;
        } else if (dy < 0) {
            roughAngle = (dx << 7) / (dx - dy);
        } else {
            roughAngle = (dx + dy + dy << 7) / (dx + dy);
        }

        int micro = roughAngle & 127;
        int octant = micro >> 2;
        int interpolated;
        switch (octant >> 3) {
            case 0:
                interpolated = roughAngle - octant;
                break;
            case 1:
                interpolated = roughAngle + (octant - 16);
                break;
            case 2:
                interpolated = roughAngle + (octant - 16);
                break;
            default:
                interpolated = roughAngle - (octant - 32);
                break;
        }

        return interpolated & 511;
    }

    private static int steerAngle(int currentAngle, int unused, int dx, int dy) {
        int targetAngle = angleBetween(dx, dy);

        int dHalf = currentAngle - targetAngle;
        int dHalfAbs = dHalf < 0 ? -dHalf : dHalf;

        int d256 = dHalf - 512;
        int d256Abs = d256 < 0 ? -d256 : d256;

        int best = dHalfAbs < d256Abs ? dHalf : d256;
        int bestAbs = dHalfAbs < d256Abs ? dHalfAbs : d256Abs;

        if (bestAbs < 96) {
            currentAngle = best > 0
                    ? (targetAngle + 96) & 511
                    : (targetAngle - 96 + 512) & 511;
        }

        return currentAngle;
    }

    private static void drawSparkles(int spriteId, int px, int py, int slot) {
        drawSprite(spriteId, px, py, 3, 0);

        int w = getFrameWidth(spriteId);
        int h = getFrameHeight(spriteId);

        for (int i = 0; i < 20; i++) {
            int period = (12000 + hash(101 + i * 715517 + slot * 2008) % 8000);
            int offset = hash(715517 + i * 101 + slot * 2008) % 20000;
            int rx = hash(123 + i * 123 + slot * 2008) % w - (w >> 1);
            int ry = hash(231 + i * 231 + slot * 2008) % h - (h >> 1);
            int t = (frameTime + offset) % period;

            if (t < 500) {
                int frame = t * 5 / 500;
                if (frame > 1) {
                    frame = 2 - (frame - 2);
                }

                drawSprite(
                        (spriteId == 72 ? 115 : 112) + frame,
                        px + rx,
                        py + ry,
                        3,
                        0);
            }
        }
    }

    private static void fillGradient(int c0, int c1, int x, int y0, int width, int y1) {
        if (y0 == y1) {
            return;
        }

        int r0 = c0 & 0xff0000;
        int g0 = (c0 & 0xff00) << 8;
        int b0 = (c0 & 0xff) << 16;
        int r1 = c1 & 0xff0000;
        int g1 = (c1 & 0xff00) << 8;
        int b1 = (c1 & 0xff) << 16;

        int span = y1 - y0;
        int dr = (r1 - r0) / span;
        int dg = (g1 - g0) / span;
        int db = (b1 - b0) / span;

        for (int y = y0; y < y1; y++) {
            if (y >= 0 && y < 320) {
                graphics.setColor(r0 & 0xff0000 | g0 >> 8 & 0xff00 | b0 >> 16);

                int fillStart = 0;
                int fillEnd = 240;
                int tmp;
                if (fillEnd < fillStart) {
                    tmp = fillStart;
                    fillStart = fillEnd;
                    fillEnd = tmp;
                }

                graphics.fillRect(fillStart, y, fillEnd - fillStart, 1);
            }

            r0 += dr;
            g0 += dg;
            b0 += db;
        }
    }

    private static void drawTextAligned(
            int pad,
            int centerX,
            int centerY,
            int leftX,
            int rightX,
            String text,
            int time,
            int flags) {
        int start = time;
        int end = text.length();

        if ((flags & 4) == 0) {
            int w = textWidth(3, text);
            if ((flags & 1) != 0) {
                centerX -= w >> 1;
                leftX -= w >> 1;
            } else if ((flags & 8) != 0) {
                centerX -= w;
                leftX -= w;
            }
        }

        if ((flags & 2) != 0) {
            int h = getFontHeight(3);
            centerY += h >> 1;
            rightX += h >> 1;
            flags &= ~2;
            flags |= 32;
        }

        flags &= 48;
        flags |= 4;

        int fromX = centerX;
        int toX = leftX;
        if (start >= 1024 + (end << 7)) {
            drawText(3, text, leftX, rightX, flags);
            return;
        }

        // Each character slides in 128 ms after the previous one
        for (int i = 0; i < end; i++) {
            int width = textWidth(3, text.substring(0, i));
            int tx = easeIn(fromX + width, toX + width, start - (i << 7), 1024, 1);
            int ty = easeIn(centerY, rightX, start - (i << 7), 1024, 1);
            drawText(3, text.substring(i, i + 1), tx, ty, flags);
        }
    }

    private static void drawFrame(int left, int top, int right, int bottom) {
        setClipRect(left + 18, top, right - left - 36, bottom - top);
        for (int x = left + 18; x < right - 18; x += 36) {
            drawSprite(128, x, top, 20, 0);
            drawSprite(128, x, bottom, 36, 0);
        }

        setClipRect(left, top + 18, right - left, bottom - top - 36);
        for (int y = top + 18; y < bottom - 18; y += 36) {
            drawSprite(129, left, y, 20, 0);
            drawSprite(129, right, y, 24, 0);
        }

        setClipRect(left, top, right - left, bottom - top);
        drawSprite(126, left, top, 20, 0);
        drawSprite(127, right, top, 24, 0);
        drawSprite(124, left, bottom, 36, 0);
        drawSprite(125, right, bottom, 40, 0);
        setClipRect(0, 0, 240, 320);
    }

    private static void drawBorder(int a, int b, int c, int d) {
        if (a > c) {
            int tmp = a;
            a = c;
            c = tmp;
        }

        if (b > d) {
            int tmp = b;
            b = d;
            d = tmp;
        }

        a -= 4;
        b -= 4;
        c += 4;
        d += 4;

        for (int x = a + 15; x < c - 15; x += 13) {
            drawSprite(68, x, b, 20, 2);
            drawSprite(68, x, d, 36, 0);
        }

        for (int y = b + 15; y < d - 15; y += 13) {
            drawSprite(68, a, y, 20, 1);
            drawSprite(68, c, y, 24, 3);
        }

        int ex = (c - a >> 1) - 15;
        int ey = (d - b >> 1) - 15;

        if (ex > 0) {
            drawSprite(69, c + a >> 1, b, 17, 2);
            drawSprite(69, c + a >> 1, d, 33, 0);
            int centerX = c + a >> 1;

            for (int x = 26; x < ex; x += 26) {
                drawSprite(69, centerX + x, b, 20, 2);
                drawSprite(69, centerX + x, d, 36, 0);
                drawSprite(69, centerX - x, b, 24, 2);
                drawSprite(69, centerX - x, d, 40, 0);
            }
        }

        if (ey > 0) {
            drawSprite(69, a, b + d >> 1, 6, 1);
            drawSprite(69, c, b + d >> 1, 10, 3);
            int centerY = d + b >> 1;

            for (int y = 26; y < ey; y += 26) {
                drawSprite(69, a, centerY + y, 20, 1);
                drawSprite(69, a, centerY - y, 36, 1);
                drawSprite(69, c, centerY + y, 24, 3);
                drawSprite(69, c, centerY - y, 40, 3);
            }
        }

        drawSprite(67, c, d, 40, 0);
        drawSprite(67, c, b, 24, 3);
        drawSprite(67, a, b, 20, 2);
        drawSprite(67, a, d, 36, 1);
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness, boolean outline) {
        int outlineColor = 16777215;
        boolean drawOutline = outline;
        int half = thickness;

        if (abs(y1 - y2) > abs(x1 - x2)) {
            for (int i = 0; i < half; i++) {
                graphics.drawLine(x1 + i, y1, x2 + i, y2);
                graphics.drawLine(x1 - i, y1, x2 - i, y2);
            }
            graphics.drawLine(x1, y1, x2, y2);

            if (drawOutline) {
                graphics.setColor(outlineColor);
                graphics.drawLine(x1 + half, y1, x2 + half, y2);
                graphics.drawLine(x1 - half, y1, x2 - half, y2);
            }
        } else {
            for (int i = 0; i < half; i++) {
                graphics.drawLine(x1, y1 + i, x2, y2 + i);
                graphics.drawLine(x1, y1 - i, x2, y2 - i);
            }
            graphics.drawLine(x1, y1, x2, y2);

            if (drawOutline) {
                graphics.setColor(outlineColor);
                graphics.drawLine(x1, y1 + half, x2, y2 + half);
                graphics.drawLine(x1, y1 - half, x2, y2 - half);
            }
        }
    }

    private static void setTransition(boolean dir) {
        if (hasPath != dir) {
            hasPath = dir;
            clipY = frameTime;
        }
    }

    private static void updateTransition() {
        int dt = frameTime - clipY;
        if (!gameOver2) {
            return;
        }

        int amount;
        if (hasPath) {
            amount = easeIn(-46, 0, dt, 600, 0);
        } else {
            if (dt > 600) {
                return;
            }
            amount = easeIn(0, -46, dt, 600, 0);
        }

        setClipRect(0, 0, 120, 320);
        for (int y = 97; y < 120; y += 44) {
            drawSprite(134, 97, amount, 20, 0);
            drawSprite(134, 97, 320 - amount, 36, 5);
        }

        setClipRect(120, 0, 120, 320);
        for (int y = 97; y < 120; y += 44) {
            drawSprite(134, 143, amount, 24, 4);
            drawSprite(134, 143, 320 - amount, 40, 2);
        }

        setClipRect(0, 0, 240, 320);
        drawSprite(135, 0, amount, 20, 0);
        drawSprite(135, 240, amount, 24, 4);
        drawSprite(135, 0, 320 - amount, 36, 5);
        drawSprite(135, 240, 320 - amount, 40, 2);
        drawSprite(136, 0, amount, 20, 0);
        drawSprite(136, 240, amount, 24, 4);
    }

    private static void drawLoading() {
        if (!fireHeld) {
            fillGradient(0x1AAEFE, 0xC7FBFF, 0, 0, 240, 320);
            int snapshot = fadeLevel;
            fadeLevel = 1536;
            fadeLevel = snapshot;
        } else {
            drawTiledBackground(0, 0, 240, 320);
        }

        String text = "";
        int selectedFont = 1024;
        int x;

        if (gameOver2) {
            text = labels[18];
            selectedFont = 3;
            x = 120 - textWidth(3, text) / 2;
        } else {
            x = 120 - textWidth(1024, "...") / 2;
        }

        for (int i = 0; i < loadingDots; i++) {
            text = new StringBuffer().append(text).append('.').toString();
        }

        graphics.setColor(16777215);
        bgColor = 0;
        drawText(selectedFont, text, x, 160, 36);
    }

    private static void drawTiledBackground(int x, int y, int width, int height) {
        int offsetX = -(64 - (width % 64) / 2);
        if ((width / 64 & 1) == 0) {
            offsetX += 32;
        }

        int offsetY = -(64 - (height % 64) / 2);
        if ((height / 64 & 1) == 0) {
            offsetY += 32;
        }

        for (int py = offsetY; py < y + height; py += 64) {
            for (int px = offsetX; px < x + width; px += 64) {
                drawSprite(66, px, py, 20, 0);
            }
        }
    }

    private static void drawBar(int x, int y, int currentValue) {
        int maxLen = 8;
        int fill = currentValue / 8;

        for (int i = 0; i < fill; i++) {
            drawSprite(6, x + i * 7, y, 20, 0);
        }

        for (int i = fill; i < maxLen; i++) {
            drawSprite(5, x + i * 7, y, 20, 0);
        }
    }

    private static int randomDelay() {
        return getFontHeight(3) + 8;
    }

    private static void updateHud() {
        refreshScreen();

        if (screenStack[cellSize] == 10) {
            int maxY = labelBaseY + (labelOffsetY >> 4);
            if (!exitKeySent) {
                if (baseY + panelHeight < labelTop + 13) {
                    drawMarker(activeSlot, targetX, targetY, scrollPosition >> 10);
                }
                drawText(3, labels[hintSpriteA], labelX + (labelWidth >> 1), maxY, 17);
            }
        }
    }

    private static void updateAnimation() {
        int duration = 1000;
        int dt = frameTime - animStart;
        drawSky(281, dt);

        if (!animating) {
            return;
        }

        layerScale = easeIn(prevScale, 593, dt, duration, 0);
        layerOffsetX = easeIn(prevOffsetX, 0, dt, duration, 0);
        layerOffsetY = easeIn(prevFocus, 0, dt, duration, 0);
        angleFrom = easeIn(angleTo, 38, dt, duration, 0);
        alphaFrom = easeIn(alphaTo, 107, dt, duration, 0);
        fadeLevel = easeIn(fadeTarget, 1536, dt, duration, 0);

        int orbitAngle = 256 + progressBar;
        drawOrbit(2, false, orbitAngle);
        drawOrbit(1, false, orbitAngle);
        drawOrbit(0, false, orbitAngle);
    }

}
