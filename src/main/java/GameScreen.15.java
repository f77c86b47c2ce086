import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] values;
    private static int counter;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageData = new byte[30063];
    private static int offset;
    private static int position = 0;
    private static VolumeControl volumeControl;
    private static int selection = -1;
    private static int status;
    private static int frameTime;
    private static int delay;
    private static Hashtable spriteCache = null;
    private static boolean active;
    private static boolean ready;
    private static boolean pending;
    private static boolean started;
    private static boolean finished;
    private static int[] slots = new int[10];
    private static String text;
    private static int[] params = new int[8];
    private static int stage;
    private static byte[] rawData;
    private static int objectCount;
    private static Body[] objects;
    private static int tileWidth;
    private static int tileHeight;
    private static int animPhase;
    private static int cameraX;
    private static int cameraY;
    private static Node[] nodes;
    private static short[] adjacencyCosts;
    private static int playerNode;
    private static int cursorSprite;
    private static int graphNodes;
    private static boolean[] blockedFlags;
    private static int foundObject;
    private static int bestNode;
    private static int[] bestPrev;
    private static int[] bestCost;
    private static int[] candidateBuf;
    private static int[] spriteBehaviorOrder;
    private static int activeSprite;
    private static boolean showHint;
    private static int hintStartTime;
    private static int[] pathLengths;
    private static int[] pathNodes;
    private static Sprite[] units;
    private static int unitTotal;
    private static int frameTick;
    private static int[] levelTimes;
    private static boolean[] bodyRemoved;

    // Picks the two frames of an animation for the given 16.16 progress and draws them blended.
    private static void drawOnRoute(int element, int x, int y,
            int node, int ticks, int flags) {

        int fromNode = findOffset(node);
        int curNode = findOffset(node);
        int lastNode = fromNode + (curNode == -1 ? -1 : levelTimes[curNode - 1]) - 1;
        int span = lastNode - fromNode;
        int tmpNode = span < 0 ? -span : span;

        boolean wrap = false;
        int step = ticks;
        if (flags == 2 && (step &= 0x1ffff) >= (1 << 16)) {
            step = (1 << 17) - step;
            wrap = true;
        }

        step *= tmpNode;

        if (flags == 0) {
            step %= (tmpNode + 1) << 16;
        } else if (flags == 2) {
            step %= tmpNode << 16;
        } else if (flags == 1) {
            step = step < 0 ? 0 : step;
            step = step > tmpNode << 16 ? tmpNode << 16 : step;
        }

        curNode = fromNode + (step >> 16);
        int nextNode = curNode + 1;
        step &= 0xffff;

        if (nextNode > lastNode) {
            nextNode -= span + 1;
        }

        int fromFrame = levelTimes[curNode];
        int toFrame = levelTimes[nextNode];

        if (element >= 0) {
            int tt = frameTime - units[element].startTime;
            if (tt < 100 && units[element].prevTime != -1) {
                if (!wrap) {
                    fromFrame = units[element].prevTime;
                } else {
                    toFrame = units[element].prevTime;
                }
                step = (tt << 16) / 100;
            }
            units[element].lastTime = toFrame;
        }

        activeSprite = element;

        step = step > 0xffff ? 0xffff : step;
        step = step < 0 ? 0 : step;

        if (x != -1 && y != -1) {
            boolean finetune = false;
            if (element != -1) {
                finetune = units[element].visible;
            }

            int screenX = (x + cameraX) * 18 / tileWidth + 120;
            int screenY = -(y + cameraY) * 18 / tileHeight + 160;
            int drawFlags = 0;

            if (element != -1) {
                if (finetune) {
                    if (units[element].kind != 22
                            && units[element].kind != 23
                            && units[element].kind != 24
                            && units[element].kind != 14) {
                        drawFlags = 4;
                    } else {
                        drawFlags = 0;
                    }
                } else {
                    drawFlags = 0;
                }
            }

            drawSprite(0, fromFrame, toFrame, step, screenX, screenY, 1024, drawFlags);
        } else {
            drawSprite(0, fromFrame, toFrame, step, 0, 0, 1024, 0);
        }

        activeSprite = -1;
    }

    private static int pickRandomDelay() {
        return 7 + nextRandomAbs() % 8;
    }

    // Chooses animation, progress and playback mode from the sprite's kind; finished one-shot
    // animations switch the sprite to a random kind and start over.
    private static void placeSprite(int element, int startx, int starty) {
        int y_offset = 0;
        int time = frameTime - units[element].startTime;
        if (showHint) {
            time -= frameTime - hintStartTime;
        }

        int cycles, mode;
        switch (units[element].kind) {
            case 0:
                cycles = 11;
                time = ((time * 3 << 13) / 400) & 0xffff;
                mode = 0;
                break;

            case 1:
                cycles = 9;
                time = (time << 16) / 400;
                mode = 1;
                break;

            case 2:
                cycles = 8;
                time = time << 7;
                mode = 0;
                break;

            case 3:
                cycles = 10;
                time = (time << 16) / 400;
                mode = 1;
                break;

            case 5:
                cycles = 12;
                time = time << 6;
                mode = 0;
                break;

            case 6:
                cycles = 7;
                time = time << 7;
                mode = 1;
                break;

            case 8:
                cycles = 1;
                time = time << 8;
                mode = 1;
                if (time > (1 << 16)) {
                    cycles = 13;
                    mode = 2;
                }
                if (time > (6 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 9:
                cycles = 2;
                time = time << 8;
                mode = 1;
                if (time > (1 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 10:
                cycles = 3;
                time = time << 8;
                mode = 2;
                if (time > (2 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 11:
                cycles = 4;
                time = time << 7;
                mode = 1;
                if (time > (1 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 12:
                cycles = 5;
                time = time << 8;
                mode = 2;
                if (time > (2 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 13:
                cycles = 6;
                time = time << 7;
                mode = 1;

                y_offset = 240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10));

                if (time > (1 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 14:
                cycles = 20;
                time = time << 6;
                mode = 1;

                if (time > (1 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 20:
                cycles = 14;
                time = (time << 16) / 400;
                mode = 1;
                break;

            case 21:
                cycles = 15;
                time = (time << 16) / 400;
                mode = 1;
                break;

            case 22:
                cycles = 16;
                time = time * 3 << 5;
                mode = 1;

                y_offset = 5 * (240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10))) / 4;

                if (time > (1 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;

            case 23:
                cycles = 18;
                time = time * 3 << 5;
                mode = 1;

                if (time > 98304) {
                    setSpriteState(element, 24);
                }
                break;

            case 24:
                cycles = 19;
                mode = 0;
                time = time << 5;
                break;

            case 25:
                cycles = 21;
                time = (time << 16) / 400;
                mode = 1;
                break;

            case 27:
                cycles = 23;
                time = time << 8;
                mode = 1;

                if (time > (1 << 16)) {
                    time = (time - (1 << 16)) << 1;
                    cycles = 24;
                    mode = 0;

                    if (time > (8 << 16)) {
                        setSpriteState(element, pickRandomDelay());
                        placeSprite(element, startx, starty);
                        return;
                    }
                }
                break;

            case 28:
                cycles = 25;
                time = time << 8;
                mode = 1;

                if (time > (1 << 16)) {
                    time = ((time - (1 << 16)) >> 1) * 7 / 10;
                    cycles = 26;
                    mode = 0;
                }
                break;

            default:
                cycles = 0;
                time = time << 6;
                mode = 0;
                if (time > (4 << 16)) {
                    setSpriteState(element, pickRandomDelay());
                    placeSprite(element, startx, starty);
                    return;
                }
                break;
        }

        drawOnRoute(element, startx, starty + y_offset, cycles, time, mode);
    }

    // Insertion-sorts the sprites into drawing order, then draws those whose idle flag differs from beSolid.
    private static void sortAndDrawSprites(boolean beSolid) {
        int i, j;
        for (i = 1; i < unitTotal; i++) {
            int a = spriteBehaviorOrder[i];

            for (j = i - 1; j >= 0; j--) {
                int a2 = spriteBehaviorOrder[j];
                int y2 = getTargetY(a2);
                int y1 = getTargetY(a);
                boolean comp;

                if (y2 - tileHeight / 20 < y1) {
                    comp = true;
                } else if (y2 > y1 + tileHeight / 20) {
                    comp = false;
                } else {
                    comp = getTargetX(a2) > getTargetX(a) + tileHeight / 20;
                }

                if (!comp) {
                    break;
                }

                spriteBehaviorOrder[j + 1] = spriteBehaviorOrder[j];
            }
            spriteBehaviorOrder[j + 1] = a;
        }

        Sprite c;
        for (int sprite = 0; sprite < unitTotal; sprite++) {
            if (((c = units[spriteBehaviorOrder[sprite]]).idle && beSolid)
                    || (!c.idle && !beSolid)) {
                continue;
            }
            int element = spriteBehaviorOrder[sprite];
            Sprite b = units[element];
            int node = b.index * 100 + b.pathStep;

            if (b.state != 6) {
                int x, y;
                int dt = frameTick - b.startTick;
                int phase = (animPhase << 10) / 33;

                int prog = dt * phase + (dt - 33) * (1024 - phase) >> 10;

                if (b.state != 0 && b.state != 4 && b.state != 3) {
                    if (b.state == 1 && b.pathStep < pathLengths[element] - 1) {
                        int farNode = pathNodes[b.index * 100 + b.pathStep + 1];
                        int progrc = (animPhase << 10) / 33;
                        int progc = b.fromTick * progrc + b.toTick * (1024 - progrc) >> 10;
                        x = b.prevX + (spriteX(element, farNode) - b.prevX >> 10) * progc;
                        if (isCrossingGap(element)) {
                            y = b.prevY + (spriteY(element, farNode) - b.prevY >> 10) * progc;
                        } else {
                            y = b.prevY + (spriteY(element, farNode) - b.prevY >> 10) * progc
                                    + 240 * (progc - (progc * progc >> 10));
                        }
                    } else if (b.state == 5) {
                        int progParam = (animPhase << 10) / 33;
                        int rest = 1024 - progParam;
                        x = b.curX * progParam + b.prevX * rest >> 10;
                        y = b.curY * progParam + b.prevY * rest >> 10;
                    } else if (b.state == 7) {
                        Node n = nodes[playerNode];
                        x = n.x;
                        int t = (prog << 10) / 500;
                        y = n.y + (60 * (t - (t * t >> 10)) << 3);
                    } else {
                        x = b.curX;
                        y = b.curY;
                    }
                } else if (b.pathStep != -1 && pathNodes[node] != -1) {
                    int curNode = pathNodes[node];
                    x = spriteX(element, curNode);
                    y = spriteY(element, curNode);
                } else {
                    x = b.curX;
                    y = b.curY;
                }
                placeSprite(element, x, y);
            }
        }
    }

    private static int spriteX(int behavior, int node) {
        return nodes[node].x + hash((behavior + 100) * 67) % tileWidth - (tileWidth >> 1);
    }

    private static int spriteY(int behavior, int node) {
        return nodes[node].y - hash((behavior + 200) * 67) % (tileWidth >> 2);
    }

    private static void resetSprites() {
        for (int i = 0; i < 5; i++) {
            bodyRemoved[i] = false;
        }

        for (int j = 0; j < 5; j++) {
            int a = j;

            units[a].pathStep = 0;
            units[a].index = a;
            units[a].fromTick = 0;
            units[a].toTick = 0;
            units[a].state = 7;
            units[a].speed = 200;
            units[a].maxDist = 3000;
            units[a].startTick = frameTick;
            units[a].goal = cursorSprite;
            units[a].avoid = -1;
            units[a].routeValid = false;
            units[a].prevTime = -1;
            units[a].lastTime = -1;
            units[a].startTime = frameTime;
            units[a].lastUpdate = frameTick;
            units[a].visible = true;
            units[a].locked = false;
            units[a].idle = true;
            units[a].lastBest = -1;
            units[a].retryCount = 0;

            pathNodes[units[a].index * 100] = playerNode;
            pathLengths[units[a].index] = 1;

            units[a].prevX = nodes[playerNode].homeX;
            units[a].prevY = nodes[playerNode].homeY;

            spriteBehaviorOrder[j] = j;
        }

        unitTotal = 0;
    }

    private static void updateSprite(int element) {
        Sprite cur = units[element];

        if (!cur.routeValid && cur.pathStep != -1
                && cur.goal != pathNodes[cur.index * 100 + cur.pathStep]) {
            int from = pathNodes[cur.index * 100 + cur.pathStep];

            if (cur.goal != -1) {
                int len = computeRoute(from, cur.goal, pathNodes, cur.index * 100,
                        null, 0);

                if (len > 0) {
                    pathLengths[cur.index] = len;
                    cur.pathStep = 0;
                } else {
                    assignTarget(element);
                }

            } else if (cur.avoid != -1) {
                int avoid = cur.avoid;
                int cIndex = cur.index * 100;

                for (int i = 0; i < objectCount; i++) {
                    if (i != avoid) {
                        blockedFlags[i] = true;
                    } else {
                        blockedFlags[i] = false;
                    }
                }

                int len = computeRoute(from, -1, pathNodes, cIndex,
                        null, 0);

                if (len > 0) {
                    pathLengths[cur.index] = len;
                    cur.pathStep = 0;
                } else {
                    assignTarget(element);
                }

            } else if (cur.pathStep != -1) {
                pathNodes[cur.index * 100] = pathNodes[cur.index * 100 + cur.pathStep];
                pathLengths[cur.index] = 1;
            } else {
                pathLengths[cur.index] = 0;
            }

            if (pathLengths[cur.index] == 0) {
                cur.routeValid = false;
            }
        }
        cur.routeValid = true;
    }

    private static int assignTarget(int element) {
        boolean needsReplan = true;
        boolean anotherSprites = false;
        boolean foundBlocked = false;
        int originalGoal = units[element].goal;
        int originalAvoid = units[element].avoid;

        if (units[element].pathStep != -1
                && pathNodes[units[element].index * 100 + units[element].pathStep] != -1) {

            int from = pathNodes[units[element].index * 100 + units[element].pathStep];
            boolean to = findRoute(from, cursorSprite);

            if (originalAvoid != -1) {
                for (int i = 0; i < objectCount; i++) {
                    if (i != originalAvoid) {
                        blockedFlags[i] = true;
                    } else {
                        blockedFlags[i] = false;
                    }
                }

                if (findRoute(from, -1)) {
                    units[element].goal = -1;
                    foundBlocked = true;
                    needsReplan = false;
                } else {
                    units[element].avoid = -1;
                    foundBlocked = false;
                }
            }

            if (!foundBlocked) {
                for (int i = 0; i < objectCount; i++) {
                    blockedFlags[i] = bodyRemoved[i] || objects[i].done;

                    if (!bodyRemoved[i] && !objects[i].done) {
                        anotherSprites = true;
                    }
                }

                if (anotherSprites && findRoute(from, -1)) {
                    computeRoute(from, -1, null, 0, null, 0);
                    if (foundObject >= 0) {
                        units[element].goal = -1;
                        units[element].avoid = foundObject;
                        bodyRemoved[units[element].avoid] = true;
                        needsReplan = false;
                    }
                }

                for (int i = 0; i < objectCount; i++) {
                    blockedFlags[i] = false;
                }
            }

            if (needsReplan) {
                if (to) {
                    units[element].goal = cursorSprite;
                    units[element].avoid = -1;
                } else {
                    boolean reachesGoal = findRoute(
                            pathNodes[units[element].index * 100 + units[element].pathStep],
                            units[element].goal);
                    findRoute(pathNodes[units[element].index * 100 + units[element].pathStep],
                            cursorSprite);
                    int c = bestNode;

                    if (!reachesGoal || c != units[element].lastBest || countEdgesTo(from) > 1) {
                        units[element].lastBest = c;

                        int tries = 15;
                        int b = c;
                        boolean reachable;
                        int ct;

                        // Try random nearby nodes until one is reachable and not already some sprite's goal.
                        do {
                            int nx = nodes[c].x;
                            int ny = nodes[c].y;
                            int sd = tries + c * 15 + element * 140 * 15;
                            int j = 0;

                            for (int n = 0; n < graphNodes; n++) {
                                if (!nodes[n].occupied) {
                                    int rx = nx - nodes[n].x >> 10;
                                    int ry = ny - nodes[n].y >> 10;

                                    if (rx * rx + ry * ry < 10000) {
                                        candidateBuf[j++] = n;
                                    }
                                }
                            }

                            int curnode = j == 0 ? -1 : candidateBuf[hash(sd) % j];

                            reachable = false;
                            if (curnode != -1 && (reachable = findRoute(c, curnode))) {
                                b = curnode;
                            }

                            if (--tries <= 0) {
                                break;
                            }

                            ct = 0;
                            for (int jj = 0; jj < unitTotal; jj++) {
                                if (units[jj].goal == b) {
                                    ct++;
                                }
                            }
                        } while (ct > 0 || !reachable);

                        units[element].goal = b;
                        units[element].avoid = -1;
                    }
                }
            }

            if (units[element].avoid != originalAvoid && originalAvoid != -1) {
                bodyRemoved[originalAvoid] = false;
            }

            if (units[element].goal != originalGoal
                    || units[element].avoid != originalAvoid) {
                units[element].routeValid = false;
            }

            return pathLengths[units[element].index];
        }

        int curNode = findNearestVisible(units[element].curX, units[element].curY);

        if (curNode != -1) {
            units[element].goal = curNode;
            units[element].avoid = -1;

            pathNodes[units[element].index * 100] = -1;
            pathNodes[units[element].index * 100 + 1] = curNode;
            pathLengths[units[element].index] = 2;
            units[element].pathStep = 0;
            units[element].fromTick = 0;

            units[element].routeValid = true;

            return 1;
        }

        curNode = findNearestNode(units[element].curX, units[element].curY, 150);

        if (curNode != -1) {
            units[element].goal = curNode;
            units[element].avoid = -1;

            pathNodes[units[element].index * 100] = -1;
            pathNodes[units[element].index * 100 + 1] = curNode;
            pathLengths[units[element].index] = 2;
            units[element].pathStep = 0;
            units[element].fromTick = 0;

            units[element].routeValid = true;

            setUnitState(element, 0);

            return 1;
        }

        setUnitState(element, 5);
        units[element].goal = -1;
        units[element].avoid = -1;

        return 0;
    }

    private static int countFinishedSprites() {
        int c = 0;

        for (int i = 0; i < 5; i++) {
            if (units[i].state == 6) {
                c++;
            }
        }

        return c;
    }
}
