import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int crc;
    private static int frameCount;
    private static int frameCounter;
    private static boolean paused;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] bufferA = new byte[30063];
    private static int angleStep;
    private static byte[] bufferB = new byte[30063];
    private static int frameCounter2 = 0;
    private static int frameStep = 1;
    private static int bgColor;
    private static int frameTime;
    private static int scrollOffset;
    private static int blinkTime;
    private static int cursorIndex;
    private static byte[] saveData;
    private static boolean gameOver2;
    private static boolean[] flags = new boolean[20];
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataIn;
    private static boolean inTransition;
    private static boolean gcRequested;
    private static int[] cursorStack = new int[5];
    private static String statusText;
    private static short[] linkQueue = new short[150];
    private static int aiTimer2;
    private static int animTimer;
    private static int avTimer;
    private static int activeSlot;
    private static int pageIndex;
    private static short[] sineTable;
    private static int anchorX;
    private static int clipY;
    private static int scrollVelocity;
    private static int scrollPosX;
    private static int scrollEndX;
    private static boolean timeRecorded;
    private static int levelStartTime;
    private static int boardIndex;
    private static int buildingRow;
    private static int levelIndex;
    private static Slot[] panelSlots;
    private static Achievement[] cells;
    private static byte[] fileData;
    private static int cameraMode;
    private static int unitCount;
    private static Body[] objects;
    private static int mapCols;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int animPhase;
    private static int cameraY2;
    private static int collectedCount;
    private static int[] keyStates;
    private static int curveLength;
    private static int curveIndex;
    private static int curveFrac;
    private static int curveBase;
    private static int extraAX;
    private static int extraAY;
    private static int exitTileX;
    private static int exitTileY;
    private static int bonusTileX;
    private static int bonusTileY;
    private static int dialogTimer;
    private static int cooldownStart;
    private static int mode;
    private static int prevState;
    private static int phaseStartX;
    private static int phaseStartT;
    private static boolean allFourStanding;
    private static boolean hintVisible;
    private static boolean boardActive;
    private static int destX;
    private static int destY;
    private static int boundA;
    private static int boundB;
    private static int cameraTargetX2;
    private static int cameraTargetY2;
    private static int anchorX2;
    private static int anchorY2;
    private static byte activeTiles;
    private static int dragMode;
    private static int spawnTimer;
    private static int cueTimer;
    private static int bossStartTime;
    private static int brokenLinkCount;
    private static int prevHitCount;
    private static int bestScore;
    private static NodeState[] enemies;
    private static Effect[] projectiles;
    private static int selectionTimer;
    private static int engineState;
    private static int engineStateTime;
    private static Node[] nodes;
    private static Link[] links;
    private static short[] adjacency;
    private static short[] adjacencyCosts;
    private static boolean collisionFound;
    private static int playerNode;
    private static int cursorSprite;
    private static int nodeCount;
    private static int linkCount;
    private static int goalTick;
    private static boolean[] blockedFlags;
    private static boolean dirty2;
    private static boolean[] nodeUsed;
    private static int[] bestCost;
    private static int[] bestPrev;
    private static int[] candidateBuf;
    private static NodeState[] particles;
    private static Effect[] effects3;
    private static int[] pathLengths;
    private static int[] pathNodes;
    private static Sprite[] units;
    private static int unitTotal;
    private static int frameTick;
    private static boolean[] bodyRemoved;

    private static void setState(int newMode) {
        if (mode == 6) {
            return;
        }
        if (mode != newMode) {
            clearKeys();
        }
        if (newMode == 8 && mode != 8) {
            saveView(nodes[playerNode].x, nodes[playerNode].y);
            selectionTimer = 0;
        }
        if (mode == 4 || mode == 3) {
            setSelection(0, true);
        }
        if ((mode == 4 || mode == 3) && newMode == 0) {
            for (int i = 0; i < goalTick - brokenLinkCount; i += 2) {
                spawnParticle(17, rowY(i), 30, 100, 1, 1100 + easeIn(450, 0, goalTick - i, goalTick, 0));
            }
        }
        if ((mode == 8 || mode == 4 || mode == 3) && newMode == 0) {
            addEffect(23, 100, false, 128);
        }
        if (newMode == 5 && mode != 5) {
            addEffect(15, 1500, false, 131);
        }
        if (newMode == 6 && mode != 6) {
            playSound(18, 131, 1);
        }
        if (newMode == 2 && mode != 2) {
            for (int i = 0; i < 500; i++) {
                pathNodes[i] = -1;
            }
            for (int i = 0; i < 5; i++) {
                pathLengths[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                bodyRemoved[i] = false;
            }
            bossStartTime = frameTime;
            frameTick = 0;
            spawnTimer = 2000 - getMaxDelay() - 1250;
            collectedCount = 0;
            animPhase = 0;
            for (int i = 0; i < 5; i++) {
                panelSlots[i].itemId = -1;
                panelSlots[i].amount = 0;
                panelSlots[i].startTime = frameTime;
            }
        }
        if (newMode == 1 || newMode == 2) {
            if (!boardActive) {
                saveData[8]++;
                saveSettings();
                levelStartTime = frameTime;
                scrollPosX = 245760;
                scrollEndX = 245775;
                scrollVelocity = scrollPosX;
                timeRecorded = false;
                boardActive = true;
                for (int i = 0; i < nodeCount; i++) {
                    if (!nodes[i].disabled) {
                        nodes[i].startX = nodes[i].x;
                        nodes[i].startY = nodes[i].y;
                        nodes[i].targetX = nodes[i].x;
                        nodes[i].targetY = nodes[i].y;
                        nodes[i].velX = 0;
                        nodes[i].velY = 0;
                    }
                }
                for (int i = 0; i < linkCount; i++) {
                    Link link = links[i];
                    links[i].strain = 0;
                    link.tension = 0;
                }
                animPhase = 0;
                collectedCount = 0;
                collisionFound = false;
                dirty2 = true;
                buildNodePairs();
                resetSprites();
                saveBuilding();
                allFourStanding = false;
                enemies = new NodeState[nodeCount];
                projectiles = new Effect[linkCount];
                for (int i = 0; i < nodeCount; i++) {
                    enemies[i] = new NodeState();
                }
                for (int i = 0; i < linkCount; i++) {
                    projectiles[i] = new Effect();
                }
                activeTiles = 0;
                for (int i = 0; i < linkCount; i++) {
                    if (!links[i].disabled) {
                        activeTiles++;
                    }
                }
                copyStateTo(enemies, projectiles);
                // Sort each node's adjacency row in descending order
                int base = 0;
                for (int i = 0; i < nodeCount; i++) {
                    for (int j = 1; j < 15; j++) {
                        short key = adjacency[base + j];
                        int k = j - 1;
                        while (k >= 0 && adjacency[base + k] < key) {
                            adjacency[base + k + 1] = adjacency[base + k];
                            k--;
                        }
                        adjacency[base + k + 1] = key;
                    }
                    base += 15;
                }
                dirty2 = true;
                collisionFound = false;
            }
            hintVisible = false;
        }
        if (newMode == 3 && mode != 3) {
            closeDialog();
        }
        if (newMode != 4 && mode == 4) {
            playSound(53, 128, 1);
        }
        if (newMode == 4 && mode != 4) {
            curveIndex = 0;
            curveFrac = 0;
            curveBase = frameTime;
            curveLength = 2;
            // Camera waypoints as x/y pairs, clamped to the map bounds below
            int i = 0;
            keyStates[0] = 0;
            keyStates[i++] = nodes[playerNode].x;
            keyStates[i++] = nodes[playerNode].y;
            if (extraAX != -1 && extraAY != -1) {
                keyStates[i++] = extraAX;
                keyStates[i++] = extraAY;
                curveLength++;
            }
            if (exitTileX != -1 && exitTileY != -1) {
                keyStates[i++] = exitTileX;
                keyStates[i++] = exitTileY;
                curveLength++;
            }
            if (bonusTileX != -1 && bonusTileY != -1) {
                keyStates[i++] = bonusTileX;
                keyStates[i++] = bonusTileY;
                curveLength++;
            }
            keyStates[i++] = nodes[cursorSprite].x;
            keyStates[i] = nodes[cursorSprite].y;
            int minX = abs(120 * tileWidth / 18) + tileWidth;
            int minY = abs(-160 * tileHeight / 18) + tileHeight;
            int loMinX = minX;
            int loMaxX = tileWidth * mapCols - minX;
            int loMinY = minY;
            int loMaxY = tileHeight * mapRows - minY;
            for (int j = 0; j < curveLength; j++) {
                if (keyStates[j << 1] < loMinX) {
                    keyStates[j << 1] = loMinX;
                }
                if (keyStates[j << 1] > loMaxX) {
                    keyStates[j << 1] = loMaxX;
                }
                if (keyStates[(j << 1) + 1] > loMaxY) {
                    keyStates[(j << 1) + 1] = loMaxY;
                }
                if (keyStates[(j << 1) + 1] < loMinY) {
                    keyStates[(j << 1) + 1] = loMinY;
                }
            }
            closeDialog();
        }
        if ((newMode == 1 || newMode == 2) && mode == 0) {
            addEffect(23, 600, false, 128);
        }
        if (newMode == 0 && mode == 2) {
            playSound(23, 128, 1);
        }
        if (newMode == 1 && mode != 1) {
            animPhase = 0;
            cueTimer = 0;
        }
        if (newMode == 6 && mode != 6) {
            recordGameTime(false);
            dialogTimer = 2;
            playSound(24, 130, 1);
        }
        if (newMode == 0 && (mode == 3 || mode == 4)) {
            saveView(cameraTargetX2, cameraTargetY2);
        }
        if (newMode == 5 && mode != 5) {
            dialogTimer = 1;
            int alive = 0;
            for (int i = 0; i < unitCount; i++) {
                if (objects[i].alive) {
                    alive++;
                }
            }
            int offsetY = -160 * tileHeight / 18 - cameraY2 + cameraY2;
            int viewX = nodes[cursorSprite].x;
            int viewY = nodes[cursorSprite].y - offsetY / 3;
            saveView(viewX, viewY);
            if (buildingRow == 0 && levelIndex == 0 && boardIndex == 0) {
                saveData[18] = 1;
                saveSettings();
            }
            if (buildingRow >= 0 && levelIndex >= 0) {
                Achievement achievement;
                (achievement = cells[boardIndex * 3 * 3 + buildingRow * 3 + levelIndex]).completed = true;
                if (alive > achievement.bestCount) {
                    achievement.bestCount = alive;
                }
                if (alive >= achievement.requiredCount && goalTick - brokenLinkCount > achievement.bestRemaining) {
                    achievement.bestRemaining = goalTick - brokenLinkCount;
                }
                saveMission(boardIndex, buildingRow, levelIndex, achievement, true);
            }
            recordGameTime(true);
            playSound(26, 130, 1);
        }
        if (newMode == 0 && mode != 0 || newMode == 4 && mode != 3) {
            if (boardActive) {
                boardActive = false;
                if (!timeRecorded) {
                    levelStartTime = frameTime;
                    timeRecorded = true;
                }
                restoreState(enemies, projectiles, enemies.length, projectiles.length);
                int enemiesLength = enemies.length;
                int projectilesLength = projectiles.length;
                for (int i = 0; i < enemiesLength; i++) {
                    enemies[i] = null;
                }
                for (int i = 0; i < projectilesLength; i++) {
                    projectiles[i] = null;
                }
                enemies = null;
                projectiles = null;
                enemies = null;
                projectiles = null;
                countBrokenLinks();
            }
            for (int i = 0; i < unitCount; i++) {
                objects[i].x = objects[i].homeX;
                objects[i].y = objects[i].homeY;
                objects[i].moving = false;
                objects[i].alive = false;
                objects[i].targetIndex = -1;
                markOccupied(i, false);
            }
        }
        if (mode == 2 && newMode == 0) {
            for (int i = 0; i < 5; i++) {
                bodyRemoved[i] = false;
            }
            unitTotal = 0;
        }
        if (newMode == 0) {
            hintVisible = true;
        }
        if (newMode == 0 || newMode == 3 || newMode == 4) {
            setEngineState(0);
        }
        phaseStartX = scrollOffset;
        phaseStartT = cooldownStart;
        prevState = mode;
        mode = newMode;
    }

    private static int rowY(int index) {
        return 59 + (index << 2) + 2;
    }

    private static void updateLinking() {
        updateNavigation();
        if (brokenLinkCount + 1 >= goalTick && dragMode == 0) {
            dragMode = 3;
        }
        if (engineState == 2) {
            setState(2);
            return;
        }
        if (dragMode == 0) {
            if (boundA >= 0 && boundB >= 0 && brokenLinkCount + 1 < goalTick) {
                prevHitCount = brokenLinkCount;
                bestScore = frameTime;
                brokenLinkCount += 2;
                int newNode = addNode(destX, destY);
                tryAddEdge(boundA, newNode);
                tryAddEdge(newNode, boundB);
                nodes[newNode].lastTime = frameTime;
                int ax = nodes[boundA].x + nodes[newNode].x >> 1;
                int ay = nodes[boundA].y + nodes[newNode].y >> 1;
                int spawnX = ax;
                int spawnSize = 2;
                spawnGroup(2, spawnX, ay, false);
                int bx = nodes[boundB].x + nodes[newNode].x >> 1;
                int by = nodes[boundB].y + nodes[newNode].y >> 1;
                int spawnX2 = bx;
                int spawnSize2 = 2;
                spawnGroup(2, spawnX2, by, false);
                anchorX2 = frameTime;
            }
            return;
        }

        if (dragMode == 1) {
            if (boundA >= 0 && boundB >= 0 && brokenLinkCount < goalTick) {
                prevHitCount = brokenLinkCount;
                bestScore = frameTime;
                brokenLinkCount++;
                tryAddEdge(boundA, boundB);
                nodes[boundA].lastTime = frameTime;
                nodes[boundB].lastTime = frameTime;
                int ax = nodes[boundA].x + nodes[boundB].x >> 1;
                int ay = nodes[boundA].y + nodes[boundB].y >> 1;
                int spawnX = ax;
                int spawnSize = 2;
                spawnGroup(2, spawnX, ay, false);
                anchorX2 = frameTime;
            }
            return;
        }

        if (dragMode == 2) {
            int edgeIndex;
            if ((edgeIndex = findEdge(boundA, boundB)) >= 0) {
                prevHitCount = brokenLinkCount;
                bestScore = frameTime;
                brokenLinkCount--;
                removeEdge(edgeIndex, true);
                spawnParticle(15, 33, 30, 100, 1, 750);
                spawnParticle(17, rowY(goalTick - brokenLinkCount - 1), 30, 100, 1, 750);
                int ax = nodes[boundA].x + nodes[boundB].x >> 1;
                int ay = nodes[boundA].y + nodes[boundB].y >> 1;
                int spawnX = ax;
                int spawnSize = 1;
                spawnGroup(1, spawnX, ay, false);
                anchorY2 = frameTime;
            }
            return;
        }

        if (dragMode == 3 && cameraMode == 2) {
            prevHitCount = -1;
            bestScore = frameTime;
        }
    }

    private static void setEngineState(int state) {
        if (state != engineState) {
            engineState = state;
            engineStateTime = frameTime;
            if (state == 1) {
                int startX = nodes[playerNode].x;
                int startY = nodes[playerNode].y;
                int spawnX = startX;
                int spawnSize = 7;
                spawnGroup(7, spawnX, startY, false);
            }
        }
    }

    private static int countEdgesTo(int target) {
        int count = 0;
        for (int i = 0; i < unitTotal; i++) {
            Sprite unit;
            if ((unit = units[i]).step != -1) {
                int nodeA;
                if ((nodeA = pathNodes[unit.path * 100 + unit.step]) == target) {
                    count++;
                }
                int nodeB;
                if (unit.step < pathLengths[unit.path] - 1 && (nodeB = pathNodes[unit.path * 100 + unit.step + 1]) == target) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void releaseArrays() {

        adjacency = null;
        candidateBuf = null;

        for (int i = 0; i < nodeCount; i++) {
            particles[i] = null;
        }
        for (int i = 0; i < linkCount; i++) {
            effects3[i] = null;
        }
        particles = null;
        effects3 = null;
        adjacencyCosts = null;
        blockedFlags = null;
        for (int i = 0; i < 140; i++) {
            nodes[i] = null;
        }
        nodes = null;
        for (int i = 0; i < 50; i++) {
            links[i] = null;
        }
        links = null;
        nodeUsed = null;
        bestCost = null;
        bestPrev = null;

    }

    // Pairs up nearby nodes that have a clear straight or L-shaped path between them
    private static void buildNodePairs() {
        if (collisionFound) {
            return;
        }
        for (int i = 0; i < nodeCount * 15; i++) {
            adjacencyCosts[i] = -1;
        }
        for (int i = 0; i < nodeCount; i++) {
            if (!nodes[i].disabled) {
                int ax = nodes[i].x;
                int ay = nodes[i].y;
                int cellX = ax >> 10;
                int cellY = ay >> 10;
                for (int j = i + 1; j < nodeCount; j++) {
                    if (!nodes[j].disabled) {
                        int bx = nodes[j].x;
                        int by = nodes[j].y;
                        int cellX2 = bx >> 10;
                        int cellY2 = by >> 10;
                        int deltaX = cellX2 - cellX;
                        int deltaY = cellY2 - cellY;
                        int distSq;
                        if (abs(deltaX) + abs(deltaY) <= 150 && (distSq = deltaX * deltaX + deltaY * deltaY) <= 22500) {
                            if (traceMove(ax, ay, bx, by, false) == 0
                                    || traceMove(ax, ay, ax, by, false) == 0 && traceMove(ax, by, bx, by, false) == 0
                                    || traceMove(ax, ay, bx, ay, false) == 0 && traceMove(bx, ay, bx, by, false) == 0) {
                                int found = 0;
                                int start;
                                for (int k = start = j * 15; k < start + 15; k++) {
                                    if (adjacency[k] == i) {
                                        found = 1;
                                        break;
                                    }
                                    if (adjacency[k] == -1) {
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    int start1;
                                    for (int k = start1 = i * 15; k < start1 + 15; k++) {
                                        if (adjacencyCosts[k] == -1) {
                                            adjacencyCosts[k] = (short) j;
                                            break;
                                        }
                                    }
                                    int start2;
                                    for (int k = start2 = j * 15; k < start2 + 15; k++) {
                                        if (adjacencyCosts[k] == -1) {
                                            adjacencyCosts[k] = (short) i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        collisionFound = true;
        dirty2 = true;
    }

    private static void copyStateTo(NodeState[] states, Effect[] effects) {
        for (int i = 0; i < nodeCount; i++) {
            states[i].x = nodes[i].x;
            states[i].y = nodes[i].y;
            states[i].tier = nodes[i].tier;
            states[i].disabled = nodes[i].disabled;
        }
        for (int i = 0; i < linkCount; i++) {
            effects[i].from = links[i].from;
            effects[i].to = links[i].to;
            effects[i].disabled = links[i].disabled;
            effects[i].state = links[i].state;
        }
    }

    private static boolean saveProgress() {
        copyStateTo(particles, effects3);
        try {
            dataOut.writeByte(1);
            dataOut.writeInt(nodeCount);
            dataOut.writeInt(linkCount);
            for (int i = 0; i < nodeCount; i++) {
                dataOut.writeBoolean(particles[i].disabled);
                if (!particles[i].disabled) {
                    dataOut.writeInt(particles[i].x);
                    dataOut.writeInt(particles[i].y);
                    dataOut.writeInt(particles[i].tier);
                }
            }
            for (int i = 0; i < linkCount; i++) {
                dataOut.writeBoolean(effects3[i].disabled);
                if (!effects3[i].disabled) {
                    dataOut.writeInt(effects3[i].from);
                    dataOut.writeInt(effects3[i].to);
                    dataOut.writeInt(effects3[i].state);
                }
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private static boolean loadProgress() {
        try {
            byte readByte;
            if ((readByte = dataIn.readByte()) != 1) {
                byteInput = null;
                dataIn = null;
                return false;
            }
            int nodeTotal = dataIn.readInt();
            int linkTotal = dataIn.readInt();
            for (int i = 0; i < nodeTotal; i++) {
                int x = -1;
                int y = -1;
                int tier = 0;
                boolean disabled;
                if (!(disabled = dataIn.readBoolean())) {
                    x = dataIn.readInt();
                    y = dataIn.readInt();
                    tier = dataIn.readInt();
                }
                particles[i].x = x;
                particles[i].y = y;
                particles[i].tier = tier;
                particles[i].disabled = disabled;
            }

            for (int i = 0; i < linkTotal; i++) {
                boolean disabled = dataIn.readBoolean();
                int from = -1;
                int to = -1;
                int state = 0;
                if (!disabled) {
                    from = dataIn.readInt();
                    to = dataIn.readInt();
                    state = dataIn.readInt();
                }
                effects3[i].from = from;
                effects3[i].to = to;
                effects3[i].state = state;
                effects3[i].disabled = disabled;
            }
            restoreState(particles, effects3, nodeTotal, linkTotal);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private static void restoreState(NodeState[] enemyStates, Effect[] projectileStates, int newNodeCount, int newLinkCount) {
        for (int i = 0; i < 2100; i++) {
            adjacency[i] = -1;
        }

        for (int i = 0; i < 2100; i++) {
            adjacencyCosts[i] = -1;
        }

        nodeCount = 0;
        linkCount = 0;

        for (int i = 0; i < newNodeCount; i++) {
            if (!enemyStates[i].disabled) {
                initNode(enemyStates[i].x, enemyStates[i].y, i);
            }
            nodes[i].tier = enemyStates[i].tier;
            nodes[i].disabled = enemyStates[i].disabled;
        }
        for (int i = 0; i < newLinkCount; i++) {
            if (!projectileStates[i].disabled) {
                addEdge(projectileStates[i].from, projectileStates[i].to, i);
            }
            links[i].disabled = projectileStates[i].disabled;
            links[i].state = projectileStates[i].state;
        }
        nodeCount = newNodeCount;
        linkCount = newLinkCount;
    }

    private static void initNode(int x, int y, int index) {
        Node node = nodes[index];
        Node node1 = nodes[index];
        nodes[index].targetX = x;
        node1.startX = x;
        node.x = x;
        Node node2 = nodes[index];
        Node node3 = nodes[index];
        nodes[index].targetY = y;
        node3.startY = y;
        node2.y = y;
        Node node4 = nodes[index];
        nodes[index].velY = 0;
        node4.velX = 0;
        nodes[index].tier = 0;
        nodes[index].energy = 0;
        nodes[index].disabled = false;
        nodes[index].stress = 0;
        nodes[index].lastTime = frameTime;
        int start;
        for (int i = start = index * 15; i < start + 15; i++) {
            adjacency[i] = -1;
        }
        for (int i = start; i < start + 15; i++) {
            adjacencyCosts[i] = -1;
        }
        collisionFound = false;
    }
}
