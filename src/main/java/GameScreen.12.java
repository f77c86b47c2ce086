import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] intTable;

    private static int counter;

    /** Tag of the PNG image data chunk. */
    private static byte[] idatTag = "IDAT".getBytes();

    private static byte[] pngBuffer = new byte[30063];

    private static byte[] pngScratch = new byte[30063];

    private static int position = 0;

    private static int limit;

    private static VolumeControl volumeControl;

    private static boolean muted = false;

    private static int stage;

    private static int frameTime;

    private static int frameDelta;

    private static boolean active;

    private static int bonus;

    private static boolean firstRun = true;

    private static Graphics graphics;

    private static int timer;

    private static int textX;

	private static int avTimer;

    private static int textY;

    private static int textWidth;

    private static int textHeight;

    private static int textColor;

	private static int[] pixelRegs = new int[8];

	private static int boardIndex;
	private static int buildingRow;

    private static int levelIndex;

    private static int startTime;

	private static int currentScreenId;

	private static int phaseIndex;

    private static int hintLevel;

    private static int hintSpriteA;

    private static int hintSpriteB;

    private static int hoverIndex;

    private static boolean dirty;

    private static int previousScreen;

    private static boolean[] flags5;

	private static boolean needsReset;

    private static int lastFrameTick;

    private static int hitIndex;

    private static int pressedIndex;

    private static boolean leftFlag;

    private static boolean optionsOpen;

    private static Achievement[] cells;

    private static int tileWidth;

    private static int tileHeight;

    private static int animPhase;

    /**
     * The x-coordinate of the world space that the center of the screen
     * corresponds to.
     */
    private static int cameraX2;

    /**
     * The y-coordinate of the world space that the center of the screen
     * corresponds to.
     */
    private static int cameraY2;

    private static int cameraTargetX;

    private static int cameraTargetY;

    private static int mode;

    private static int destX;

    private static int destY;

    private static int boundA;

    private static int boundB;

    private static int anchorX2;

    private static int anchorY2;

    private static int dragMode;

	private static int brokenLinkCount;

    private static boolean closing;

	private static int closeKind;

    private static Node[] nodes;

    private static Link[] links;

    private static int nodeCount;

    private static int linkCount;

    private static Unit[] units;

	private static void drawCursor()
	{
		if (mode != 0)
			return;

		int pointX = (120 + (18 * (destX + cameraX2) / tileWidth));
		int pointY = (160 + (-(18 * (destY + cameraY2) / tileHeight)));
		if (dragMode == 3)
		{
			drawWorld(-cameraTargetX, -cameraTargetY);
			return;
		}
		if (dragMode == 0)
			drawSprite(586, pointX, pointY, 3, 0);
		drawWorld(destX, destY);
	}

	private static void countBrokenLinks()
	{
		brokenLinkCount = 0;
		for (int i = 0; i < linkCount; i++)
		{
			if (links[i].removed)
				continue;
            
			if (((nodes[links[i].nodeA].flags & 128) == 0) || ((nodes[links[i].nodeB].flags & 128) == 0))
				brokenLinkCount++;
        }
	}

	private static void playStrainSounds()
	{
		for (int i = 0; i < linkCount; i++)
		{
			if (links[i].removed)
				continue;

			Node w1 = nodes[links[i].nodeA];
			Node w2 = nodes[links[i].nodeB];

			if (nextRandomAbs() % 10 != 0)
				continue;
			
			// Check for cases that are not totally offscreen
			int x1 = 120 + (18 * (w1.x + cameraX2) / tileWidth);
            int y1 = 160 + (-(18 * (w1.y + cameraY2) / tileHeight));
            if ((x1 < 0) || (x1 >= 240) || (y1 < 0) || (y1 >= 320))
				continue;

			int x2 = 120 + (18 * (w2.x + cameraX2) / tileWidth);
            int y2 = 160 + (-(18 * (w2.y + cameraY2) / tileHeight));
            if ((x2 < 0) || (x2 >= 240) || (y2 < 0) || (y2 >= 320))
				continue;
			
			int strain = links[i].strain;
			int lightness;
            if ((strain > -7500) && (strain < 7500))
			{
				// Only strain beyond the quiet range makes a sound.
				if (strain > 4000)
					lightness = ((strain - 4000) << 8) / 3500;
				else if (strain < -4000)
					lightness = ((-strain - 4000) << 8) / 3500;
				else
					lightness = 0;
			}
			else
				lightness = 255;

            if (lightness <= 0)
				continue;

			int r = nextRandomAbs() % 3;
            if (r == 0)
				playSound(31, 128, 1);
            else if (r == 1)
				playSound(32, 128, 1);
            else
				playSound(33, 128, 1);
        }
	}


	private static void drawLinks2()
	{
		int t = (animPhase << 10) / 33;
        int odd = 1024 - t;
        for (int idx = 0; idx < linkCount; idx++)
		{
			if (links[idx].removed && (links[idx].fadeTime <= 0))
				continue;

			Node w1 = nodes[links[idx].nodeA];
			Node w2 = nodes[links[idx].nodeB];
			
			// Interpolate between the previous and the current positions
			int offset1 = ((w1.x * t) + (w1.prevX * odd)) >> 10;
			int offset2 = ((w1.y * t) + (w1.prevY * odd)) >> 10;
			int offset3 = ((w2.x * t) + (w2.prevX * odd)) >> 10;
			int offset4 = ((w2.y * t) + (w2.prevY * odd)) >> 10;
        	
			if (links[idx].fadeTime > 0)
				links[idx].fadeTime -= frameDelta;
			
			int x1 = offset1 + w1.offsetX;
			int y1 = offset2 + w1.offsetY;
			int x2 = offset3 + w2.offsetX;
			int y2 = offset4 + w2.offsetY;
			
			int pointX1 = (120 + (18 * (x1 + cameraX2) / tileWidth));
			int pointY1 = (160 + (-(18 * (y1 + cameraY2) / tileHeight)));
			int pointX2 = (120 + (18 * (x2 + cameraX2) / tileWidth));
			int pointY2 = (160 + (-(18 * (y2 + cameraY2) / tileHeight)));
			
			boolean cliff = ((((pointX1 >= 0) || (pointX2 >= 0)) && ((pointY1 >= 0) || (pointY2 >= 0)) && ((pointX1 <= 240) || (pointX2 <= 240)) && ((pointY1 <= 320) || (pointY2 <= 320))));
			if (!cliff)
				continue;

			if (links[idx].removed)
			{
				int color = (510 * links[idx].fadeTime / 150) & 255;
				graphics.setColor(color | (color << 8) | (color << 16));
				drawThickLine(pointX1, pointY1, pointX2, pointY2, 3, false);
				continue;
			}

			int strain = links[idx].strain;
			boolean disconnected = ((links[idx].flags & 1) != 0);
			
			// Figure out the color of the link
			int lightness;
            if ((strain > -7500) && (strain < 7500))
			{
                if (strain > 2000)
                {
                    // The link is stretched.
                    lightness = ((strain - 2000) << 8) / 5500;
                }
                else if (strain < -2000)
                {
                    // The link is compressed.
                    lightness = ((-strain - 2000) << 8) / 5500;
                }
                else
                {
                    // The link is at near rest
                    lightness = 0;
                }
            }
			else
				lightness = 255;
			
			int myX = pointX2 - pointX1;
			int myY = pointY2 - pointY1;
            int angle = angleBetween(myX, myY) & 511;
            int dist = approxDistance(myX, myY);
            if (dist < 1) dist = 1;
            
            int incrDX = 5 * myX / dist;
            int incrDY = 5 * myY / dist;
            
            dist -= 10;

			int curX = pointX1 + incrDX;
			int curY = pointY1 + incrDY;

			// Shorten the span by the trimmed ends
			myX = myX - (incrDX << 1);
			myY = myY - (incrDY << 1);
			
			int count = (dist / 15) + 1;
			int multX = 0;
            if (count != 0)
				multX = (myX << 8) / count;
			int multY = 0;
			if (count != 0)
				multY = (myY << 8) / count;
			
			int idxRotation = ((angle + 4) >> 3) & 31;
            boolean mirror = false;

            if (idxRotation >= 16)
            {
                idxRotation -= 16;
                mirror = true;
            }

			int sprite = idxRotation + 387;
			
			int subX = curX << 8;
			int subY = curY << 8;
			
			// Disconnected links use the alternate sprite set
			if (disconnected)
				sprite += 64;

            if ((!disconnected) && (lightness > 0))
            {
                // The link has strain. Change the sprite to the
                // appropriate brightness. Brighten it up a bit first.
                lightness <<= 1;
                if (lightness > 255)
                    lightness = 255;

                sprite += ((lightness >> 2) & ~15);
            }
            
            // Draw the link
            for (int q = 0; q <= count; q++)
            {
                drawSprite(sprite, (int)(subX >> 8), (int)(subY >> 8), 3, mirror ? 1 : 0);
                subX += multX;
                subY += multY;
            }
            
			// Draw the marker at the middle of the link
			if (!disconnected)
			{
                if (lightness > 255) lightness = 255;
                int arrowAngle = angleBetween(myX, myY) & 511;
                idxRotation = ((arrowAngle + 4) >> 3) & 31;
                mirror = false;

                if (idxRotation >= 16)
                {
                    idxRotation -= 16;
                    mirror = true;
                }

                // Pick the marker sprite with the proper brightness.
                sprite = (idxRotation + ((lightness >> 2) & ~15));
                multX = myX >> 1;
                multY = myY >> 1;
            
                for (int q = 0; q < 1; q++)
                {
                    curX += multX;
                    curY += multY;
                    drawSprite(sprite + 467, curX, curY, 3, mirror ? 1 : 0);
                }
            }
        }
	}

	/**
     * Draws the bodies.
     */
    private static void drawBodies()
	{
		// Highlight the bound bodies unless an anchor was set within the last 400 ticks.
        int minDistance = ((frameTime - anchorX2) < (frameTime - anchorY2)) ? (frameTime - anchorX2) : (frameTime - anchorY2);
        boolean interfering = ((dragMode == 0) || (dragMode == 1)) && (minDistance < 400);

        interfering |= (dragMode == 2) && (minDistance < 400);
        interfering = !interfering;

		int t = (animPhase << 10) / 33;
        int odd = 1024 - t;
        int offset1 = 0;
        int offset2 = 0;
        
        graphics.setColor(8973926);
        
        // Draw the bodies
        for (int idx = 0; idx < nodeCount; idx++)
		{
			if (nodes[idx].removed)
				continue;

			offset1 = ((nodes[idx].x * t) + (nodes[idx].prevX * odd)) >> 10;
			offset2 = ((nodes[idx].y * t) + (nodes[idx].prevY * odd)) >> 10;
			
			int x = offset1 + nodes[idx].offsetX;
			int y = offset2 + nodes[idx].offsetY;

			int pointX = (120 + (18 * (x + cameraX2) / tileWidth));
			int pointY = (160 + (-(18 * (y + cameraY2) / tileHeight)));
			
			// Make sure the body is relevant
			if ((pointX < -6) || (pointX > 245) || (pointY < -7) || (pointY > 326) ||
                ((nodes[idx].flags & 4) != 0))
				continue;

			int sprite = ((nodes[idx].flags & 1) != 0) ? 363 : 357;
			
			// Animate recently created bodies
			if (sprite == 357)
			{
				int popTime = (frameTime - nodes[idx].createdTime);
				if (popTime > 500)
					popTime = 500;
				sprite += 3 * (500 - popTime) / 500;
			}
			
			// Flagged bodies that are not static use the alternate sprite.
			if (((nodes[idx].flags & 128) != 0) && ((nodes[idx].flags & 1) == 0))
				sprite += 3;

			if (interfering)
			{
				if ((dragMode == 2) && ((idx == boundA) || (idx == boundB)) && ((nodes[idx].flags & 1) == 0))
					sprite = 364;
				else if (((dragMode == 1) || (dragMode == 0)) && ((idx == boundA) || (idx == boundB)) && ((nodes[idx].flags & 1) == 0))
					sprite = 365;
			}

			drawSprite(sprite, pointX, pointY, 3, 0);
        }
	}

	private static void drawSelection()
	{
		int pointX = (120 + (18 * (destX + cameraX2) / tileWidth));
        int pointY = (160 + (-(18 * (destY + cameraY2) / tileHeight)));

		// Nothing is drawn in mode 3
		if (dragMode == 3)
			return;

        // Draw lines from the destination to each bound body
		if (dragMode == 0)
		{
			int pointX2 = 0;
			int pointY2 = 0;
			if (boundA >= 0)
			{
				graphics.setColor(46335);

				pointX = (120 + (18 * (destX + cameraX2) / tileWidth));
                pointY = (160 + (-(18 * (destY + cameraY2) / tileHeight)));
				pointX2 = (120 + (18 * (nodes[boundA].x + cameraX2) / tileWidth));
                pointY2 = (160 + (-(18 * (nodes[boundA].y + cameraY2) / tileHeight)));
				
				drawThickLine(pointX, pointY, pointX2, pointY2, 2, true);
			}
			
			if (boundB >= 0) {
				graphics.setColor(46335);

				pointX = (120 + (18 * (destX + cameraX2) / tileWidth));
                pointY = (160 + (-(18 * (destY + cameraY2) / tileHeight)));
				pointX2 = (120 + (18 * (nodes[boundB].x + cameraX2) / tileWidth));
                pointY2 = (160 + (-(18 * (nodes[boundB].y + cameraY2) / tileHeight)));
				
				drawThickLine(pointX, pointY, pointX2, pointY2, 2, true);
			}
			
			return;
		}
		
		// Draw a line connecting the two bound bodies.
		if (dragMode == 1)
			graphics.setColor(46335);
		else
			graphics.setColor(16711936);

		if ((boundA >= 0) && (boundB >= 0))
		{
			int pointX1 = (120 + (18 * (nodes[boundA].x + cameraX2) / tileWidth));
			int pointY1 = (160 + (-(18 * (nodes[boundA].y + cameraY2) / tileHeight)));
			int pointX2 = (120 + (18 * (nodes[boundB].x + cameraX2) / tileWidth));
			int pointY2 = (160 + (-(18 * (nodes[boundB].y + cameraY2) / tileHeight)));
			
			drawThickLine(pointX1, pointY1, pointX2, pointY2, 2, true);
		}
		
		
	}

    /**
     * Switches to the given screen and prepares its state.
     */
    private static void setScreen2(int screenId)
	{
		// Handle any initial states
		firstRun = false;

		closing = true;
		closeKind = screenId;

		if (screenId == 10)
		{
            hintLevel = 3;
            hintSpriteA = -1;
            hintSpriteB = -1;
            int numFinished = countFinishedSprites();

            int p = 0;

            int numOnScreen = 0;

            // Count the units in state 4
            for (p = 0; p < 5; p++)
			{
				if (units[p].state == 4)
                    numOnScreen++;
            }

            if (numFinished == 5)
            {
                hintSpriteA = 93;
                hintSpriteB = 94;
            }
            else if ((numFinished > 1) && (numOnScreen < 4))
            {
                hintSpriteA = 87;
                hintSpriteB = 88;
            }
            else if (numOnScreen == 4)
            {
                hintSpriteA = 89;
                hintSpriteB = 90;
            }
            else if (numFinished <= 1)
            {
                hintSpriteA = 91;
                hintSpriteB = 92;
            }

            showDialog();
            clearEffects();

            stopMusic();
            previousScreen = screenId;
            dirty = false;
            hoverIndex = -1;
			setPhase(4);
            return;
        }
		
		if (screenId == 14)
        {
            lastFrameTick = frameTime;
            needsReset = true;
			return;
        }
		
		// Prepare the state of the current level
		if ((screenId == 8) || (screenId == 9))
		{
			pressedIndex = -1;
			setScreenState(0);

			int i = 0;
			Achievement c = null;

			animPhase = 0;
			flags5 = new boolean[5];
			for (i = 0; i < 5; i++)
				flags5[i] = false;

			c = cells[((boardIndex * 3 * 3) + (buildingRow * 3) + (levelIndex))];
			leftFlag = (c.leftFlag != 0);
			optionsOpen = (c.optionsFlag != 0);
			hitIndex = -1;
			phaseIndex = -1;
			currentScreenId = -1;
			startTime = frameTime;

			return;
		}
	}
}
