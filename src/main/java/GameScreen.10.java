import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {

    private static int[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] compressedData = new byte[30063];
    private static int compressedLength;
    private static byte[] decodedData = new byte[30063];
    private static int readPosition = 0;
    private static int bitBuffer = 1;
    private static boolean[] keysHeld;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCount;
    private static int currentTime;
    private static int frameTime;
    private static int menuIndex;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean paused;
    private static int score;
    private static int highScore;
    private static int lives;
    private static int bonus;
    private static int combo;
    private static int loadStep;
    private static int worldIndex;
    private static int areaRow;
    private static int areaColumn;
    private static TimedSlot[] timers;
    private static LevelRecord[] levelRecords;
    private static int actorCount;
    private static Actor[] actors;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileMap;
    private static int[] tileTypes;
    private static int tileTypeCount;
    private static int hitX;
    private static int hitY;
    private static int hitTileX;
    private static int hitTileY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static byte[][] levelData;
    private static int panFromX;
    private static int panFromY;
    private static int panToX;
    private static int panToY;
    private static int panStartTime;
    private static boolean panning;
    private static int scrollTimeAccum;
    private static int levelElapsed;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean redrawRequested;
    private static int[] pendingEvents;
    private static int spotAX;
    private static int spotAY;
    private static int spotBX;
    private static int spotBY;
    private static int spotCX;
    private static int spotCY;
    private static int gameState;
    private static boolean cameraShake;
    private static int ambience;
    private static boolean firstUpdate;
    private static boolean cameraLocked;
    private static int spawnX;
    private static int spawnY;
    private static int stateTimer;
    private static int activeMode;
    private static boolean modeChanged;
    private static int bestDistance;
    private static Node[] nodes;
    private static Link[] links;
    private static short[] nodeGrid;
    private static short[] linkGrid;
    private static boolean pathReady;
    private static int entryNode;
    private static int exitNode;
    private static int nodeCount;
    private static int linkCount;
    private static int levelTimeLimit;
    private static boolean[] slotBusy;
    private static boolean graphDirty;
    private static boolean[] nodeVisited;
    private static int[] nodeCost;
    private static int[] nodeParent;
    private static int[] pathQueue;
    private static NodeState[] nodeStates;
    private static LinkState[] linkStates;
    private static int[] currentPath;
    private static int[] drawOrder;
    private static boolean tableReady;
    private static int[] drawDepth;
    private static int[] trailPoints;
    private static Tracker[] trackers;
    private static int trackerCount;
    private static int[] effectTable;
    private static int effectTableIndex;
    private static boolean[] trackerActive;

    // Resets the level state and builds the tile map, actors and node graph from the level bytes.
    private static void loadLevel() {
        byte[] data = levelData[worldIndex * 3 * 3 + areaRow * 3 + areaColumn];
        pathQueue = new int[100];
        nodeGrid = new short[2100];
        for (int k = 0; k < 2100; k++) {
            nodeGrid[k] = -1;
        }
        linkGrid = new short[2100];
        for (int k = 0; k < 2100; k++) {
            linkGrid[k] = -1;
        }
        bestDistance = 150000;
        nodeStates = new NodeState[140];
        linkStates = new LinkState[50];
        for (int k = 0; k < 140; k++) {
            nodeStates[k] = new NodeState();
        }
        for (int k = 0; k < 50; k++) {
            linkStates[k] = new LinkState();
        }
        slotBusy = new boolean[5];
        for (int k = 0; k < 5; k++) {
            slotBusy[k] = false;
        }
        nodes = new Node[140];
        for (int k = 0; k < 140; k++) {
            nodes[k] = new Node();
        }
        links = new Link[50];
        for (int k = 0; k < 50; k++) {
            links[k] = new Link();
        }
        graphDirty = true;
        linkCount = 0;
        nodeCount = 0;
        pathReady = false;
        currentPath = null;
        nodeVisited = new boolean[140];
        nodeCost = new int[140];
        nodeParent = new int[140];
        cameraLocked = false;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        cameraShake = false;
        pendingEvents = new int[10];
        actors = new Actor[5];
        for (int k = 0; k < 5; k++) {
            actors[k] = new Actor();
        }
        actorCount = 0;
        trailPoints = new int[500];
        drawDepth = new int[5];
        drawOrder = new int[5];
        for (int k = 0; k < 5; k++) {
            drawOrder[k] = k;
        }
        trackerCount = 0;
        trackers = new Tracker[5];
        for (int k = 0; k < 5; k++) {
            trackers[k] = new Tracker();
        }
        trackerActive = new boolean[5];
        for (int k = 0; k < 5; k++) {
            trackerActive[k] = false;
        }
        effectTable = new int[512];
        tableReady = false;
        for (int k = 0; k < 256; k++) {
            effectTableIndex = k;
            spawnEffect(0, -1, -1, 11, (k << 16) / 256, 1);
        }
        effectTableIndex = -1;
        activeMode = -1;
        selectMode(0);
        modeChanged = false;
        timers = new TimedSlot[5];
        for (int k = 0; k < 5; k++) {
            timers[k] = new TimedSlot();
            timers[k].kind = -1;
            timers[k].count = 0;
            timers[k].startTime = currentTime;
        }
        entryNode = -1;
        exitNode = -1;
        firstUpdate = true;
        levelTimeLimit = 50;
        levelElapsed = 0;
        ambience = 0;
        LevelRecord record;
        if (areaRow >= 0 && areaColumn >= 0
                && !(record = levelRecords[worldIndex * 3 * 3 + areaRow * 3 + areaColumn]).visited) {
            record.visited = true;
            record.progress = 0;
            saveLevelRecord(worldIndex, areaRow, areaColumn, record, true);
        }
        gameState = -1;
        stateTimer = 0;
        resetView();

        // Header: width, height, time limit, tile type count, ambience, one skipped byte.
        int pos = 0;
        mapWidth = data[pos++];
        mapHeight = data[pos++];
        levelTimeLimit = data[pos++];
        tileTypeCount = data[pos++];
        if ((ambience = data[pos++]) > 200 || ambience < 0) {
            ambience = 0;
        }
        pos++;
        tileTypes = new int[tileTypeCount];
        for (int k = 0; k < tileTypeCount; k++) {
            tileTypes[k] = data[pos++];
        }
        tileMap = new int[mapWidth * mapHeight];
        spotAX = -1;
        spotAY = -1;
        spotBX = -1;
        spotBY = -1;
        spotCX = -1;
        spotCY = -1;
        for (int k = 0; k < actorCount; k++) {
            if (!actors[k].removed) {
                despawnActor(k, -1);
            }
        }
        actorCount = 0;
        boolean startPlaced = false;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                byte tile = data[pos++];
                int type;
                switch (type = tileTypes[tile]) {
                    case 12: {
                        int actorX = col * tileWidth + tileWidth / 2;
                        int actorY = row * tileHeight + tileHeight / 2;
                        int slot = actorCount;
                        for (int k = 0; k < actorCount; k++) {
                            if (actors[k].removed) {
                                slot = k;
                                break;
                            }
                        }
                        actors[slot].homeX = actorX;
                        actors[slot].homeY = actorY;
                        actors[slot].x = actorX;
                        actors[slot].y = actorY;
                        actors[slot].target = -1;
                        actors[slot].removed = false;
                        actors[slot].alerted = false;
                        resetActor(slot, false);
                        if (slot == actorCount) {
                            actorCount++;
                        }
                        tile = 0;
                        break;
                    }
                    case 20:
                    case 21:
                    case 22:
                    case 23: {
                        int node = addNode(col * tileWidth + tileWidth / 2, row * tileHeight + 32);
                        nodes[node].flags = 128;
                        if (type == 21) {
                            nodes[node].flags |= 1;
                        }
                        if (type == 23) {
                            nodes[node].flags |= 0x1d;
                            exitNode = node;
                        }
                        if (type == 20) {
                            nodes[node].flags |= 0x1d;
                            entryNode = node;
                            if (!startPlaced) {
                                cameraTargetX = cameraX = -(col * tileWidth + tileWidth / 2);
                                cameraTargetY = cameraY = -(row * tileHeight + tileHeight / 2);
                                spawnX = -cameraTargetX;
                                spawnY = -cameraTargetY;
                            }
                        }
                        break;
                    }
                    case 24:
                        startPlaced = true;
                        cameraTargetX = cameraX = -(col * tileWidth + tileWidth / 2);
                        cameraTargetY = cameraY = -(row * tileHeight + tileHeight / 2);
                        spawnX = -cameraTargetX;
                        spawnY = -cameraTargetY;
                        break;
                    case 25:
                        spotAX = col * tileWidth + tileWidth / 2;
                        spotAY = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        spotBX = col * tileWidth + tileWidth / 2;
                        spotBY = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        spotCX = col * tileWidth + tileWidth / 2;
                        spotCY = row * tileHeight + tileHeight / 2;
                        break;
                    default:
                        break;
                }
                tileMap[row * mapWidth + col] = tileMap[row * mapWidth + col] & ~0xffff | tile;
            }
        }
        for (int first = 0; first < nodeCount; first++) {
            for (int second = first + 1; second < nodeCount; second++) {
                nodes[first].flags |= 0x40;
                nodes[second].flags |= 0x40;
                int link;
                if (((nodes[first].flags & 1) == 0 || (nodes[second].flags & 1) == 0)
                        && nodeDistanceSquared(first, second) < 10240000
                        && (link = connectNodes(first, second)) >= 0) {
                    links[link].flags |= 3;
                }
            }
        }
        buildPaths();
    }

    // Walks the tiles between two points; returns the type of the tile that stops the line
    // and, when clip is set, stores the stopping point in hitX/hitY.
    private static int traceLine(int fromX, int fromY, int toX, int toY, boolean clip) {
        if (tileMap.length == 0) {
            return 0;
        }
        int tileX = fromX / tileWidth;
        int tileY = fromY / tileHeight;
        int endTileX = toX / tileWidth;
        int endTileY = toY / tileHeight;
        hitTileX = tileX;
        hitTileY = tileY;
        if (tileX == endTileX && tileY == endTileY) {
            if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY > mapHeight) {
                return 0;
            }
            int type;
            if ((type = tileTypeAt(tileX, tileY)) == 1 || type == 10) {
                hitX = fromX;
                hitY = fromY;
                return 1;
            }
            if (type == 0) {
                return 0;
            }
        }
        int cellH = tileHeight >> 5;
        int cellW = tileWidth >> 5;
        int dy = toY - fromY >> 5;
        int dx = toX - fromX >> 5;
        boolean straight = dy == 0 || dx == 0;
        int startX = !straight ? (fromX - tileX * tileWidth) * dy >> 10 : fromX - tileX * tileWidth >> 5;
        int startY = !straight ? (fromY - tileY * tileHeight) * dx >> 10 : fromY - tileY * tileWidth >> 5;
        int endX = !straight ? (toX - endTileX * tileWidth) * dy >> 10 : toX - endTileX * tileWidth >> 5;
        int endY = !straight ? (toY - endTileY * tileHeight) * dx >> 10 : toY - endTileY * tileWidth >> 5;
        int spanX = !straight ? cellW * dy >> 5 : cellW;
        int spanY = !straight ? cellH * dx >> 5 : cellH;
        int steps = 0;
        boolean reached = false;
        int type;
        while (true) {
            if (reached) {
                return 0;
            }
            steps++;
            hitTileX = tileX;
            hitTileY = tileY;
            if (steps > 100) {
                hitX = fromX;
                hitY = fromY;
            }
            reached = tileX == endTileX && tileY == endTileY;
            if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY > mapHeight) {
                return 0;
            }
            if ((type = tileTypeAt(tileX, tileY)) == 1 || type == 10) {
                break;
            }
            int exitX = endX;
            int exitY = endY;
            int diff = startY - startX;
            if (!reached) {
                if (dx != 0) {
                    if (dy > 0) {
                        exitX = spanY - diff;
                        exitY = spanY;
                    } else if (dy < 0) {
                        exitX = -diff;
                        exitY = 0;
                    } else {
                        exitX = dx > 0 ? cellW : 0;
                        exitY = startY;
                    }
                }
                if (dy != 0) {
                    if (dx == 0) {
                        exitY = dy > 0 ? cellH : 0;
                        exitX = startX;
                    } else if ((dy <= 0 || exitX >= spanX || exitX <= 0) && (dy >= 0 || exitX <= spanX || exitX >= 0)) {
                        if (dx < 0) {
                            exitY = diff;
                            exitX = 0;
                        } else if (dx > 0) {
                            exitY = spanX + diff;
                            exitX = spanX;
                        }
                    }
                }
            }
            // Tile types 2 to 5 are diagonal half tiles.
            boolean slopeA = type == 5;
            boolean slopeB = type == 3;
            boolean slopeC = type == 4;
            boolean slopeD = type == 2;
            boolean rising = slopeA || slopeB;
            boolean falling = slopeC || slopeD;
            if (rising || falling) {
                boolean startInside;
                boolean exitInside;
                if (!straight) {
                    startInside = rising ? dy * startY > dx * (spanX - startX) : dy * startY > dx * startX;
                    exitInside = rising ? dy * exitY > dx * (spanX - exitX) : dy * exitY > dx * exitX;
                } else {
                    startInside = rising ? startY > cellW - startX : startY > startX;
                    exitInside = rising ? exitY > cellW - exitX : exitY > exitX;
                }
                boolean flip = (dy < 0) ^ (dx > 0);
                if (flip != (slopeB || slopeD)) {
                    startInside = !startInside;
                    exitInside = !exitInside;
                }
                if (!clip && (exitInside || startInside)) {
                    return type;
                }
                if (exitInside) {
                    if (rising) {
                        startX = dy + dx == 0 ? straight ? startX : (startX << 5) / dy : (dx * cellW - (diff << 5)) / (dy + dx);
                        startY = cellW - startX;
                    } else {
                        startY = startX = dx - dy == 0 ? straight ? startX : (startX << 5) / dy : (diff << 5) / (dx - dy);
                    }
                } else if (startInside) {
                    startX = !straight ? (startX << 5) / dy : startX;
                    startY = !straight ? (startY << 5) / dx : startY;
                }
                if (exitInside || startInside) {
                    hitX = tileX * tileWidth + (startX << 5);
                    hitY = tileY * tileHeight + (startY << 5);
                    return type;
                }
            }
            if (!reached) {
                if (dy != 0) {
                    if (exitX == 0) {
                        tileX--;
                        exitX = spanX;
                        startX = spanX;
                        startY = exitY;
                    } else if (exitX == spanX) {
                        tileX++;
                        startX = exitX -= spanX;
                        startY = exitY;
                    }
                } else if (dx < 0) {
                    tileX--;
                    exitX = spanX;
                    startX = spanX;
                } else {
                    tileX++;
                    exitX = 0;
                    startX = 0;
                }
                if (dx != 0) {
                    if (exitY == 0) {
                        tileY--;
                        startY = spanY;
                        startX = exitX;
                    } else if (exitY == spanY) {
                        tileY++;
                        startY = exitY - spanY;
                        startX = exitX;
                    }
                } else if (dy < 0) {
                    tileY--;
                    startY = spanY;
                } else {
                    tileY++;
                    startY = 0;
                }
            }
            if (!reached && (dx < 0 && tileX < endTileX || dx > 0 && tileX > endTileX || dy < 0 && tileY < endTileY || dy > 0 && tileY > endTileY)) {
                int passedType = tileTypeAt(tileX, tileY);
                if (clip) {
                    hitX = !straight ? tileX * tileWidth + (startX << 10) / dy : startX << 5;
                    hitY = !straight ? tileY * tileHeight + (startY << 10) / dx : startY << 5;
                }
                return passedType;
            }
        }
        if (clip) {
            hitX = tileX * tileWidth + (!straight ? (startX << 10) / dy : startX << 5);
            hitY = tileY * tileHeight + (!straight ? (startY << 10) / dx : startY << 5);
        }
        return type;
    }

    private static int tileTypeAt(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
            return tileTypes[tileMap[tileY * mapWidth + tileX] & 0xffff];
        }
        return 0;
    }

    private static void requestRedraw() {
        redrawRequested = true;
    }

    // Keeps the camera and its target inside the map bounds.
    private static void clampCamera() {
        int leftEdge = 120 * tileWidth / 18 - cameraX + cameraX;
        int topEdge = -160 * tileHeight / 18 - cameraY + cameraY;
        int rightEdge = tileWidth * mapWidth - leftEdge;
        int topLimit = -topEdge;
        int bottomEdge = tileHeight * mapHeight + topEdge;
        if (-cameraX <= leftEdge) {
            cameraX = -leftEdge - 1;
        }
        if (-cameraY <= topLimit) {
            cameraY = topEdge - 1;
        }
        if (-cameraX > rightEdge) {
            cameraX = -rightEdge;
        }
        if (-cameraY > bottomEdge) {
            cameraY = -bottomEdge;
        }
        if (-cameraX <= leftEdge && -cameraX >= rightEdge) {
            cameraX = -leftEdge - rightEdge >> 1;
        }
        if (-cameraY <= topLimit && -cameraY >= bottomEdge) {
            cameraY = -bottomEdge - topLimit >> 1;
        }
        if (gameState != 0) {
            if (-cameraTargetX < leftEdge) {
                cameraTargetX = -leftEdge;
            }
            if (-cameraTargetX > rightEdge) {
                cameraTargetX = -rightEdge;
            }
            if (-cameraTargetY < topLimit) {
                cameraTargetY = topEdge;
            }
            if (-cameraTargetY > bottomEdge) {
                cameraTargetY = -bottomEdge;
            }
            return;
        }
        if (-cameraTargetX < 0) {
            cameraTargetX = 0;
        }
        if (-cameraTargetX > mapWidth * tileWidth) {
            cameraTargetX = -mapWidth * tileWidth;
        }
        if (-cameraTargetY < 0) {
            cameraTargetY = 0;
        }
        if (-cameraTargetY > mapHeight * tileHeight) {
            cameraTargetY = -mapHeight * tileHeight;
        }
    }

    private static void startCameraPan(int targetX, int targetY) {
        panFromX = cameraX;
        panFromY = cameraY;
        panToX = -targetX;
        panToY = -targetY;
        panStartTime = currentTime;
        panning = true;
    }

    // Scrolls the camera with the direction keys in fixed 15 ms steps.
    private static void scrollCamera() {
        int moveX = 0;
        int moveY = 0;
        scrollTimeAccum += frameTime;
        while (scrollTimeAccum > 15) {
            boolean steerX = false;
            boolean steerY = false;
            if (scrollSpeedY > 9600) {
                scrollSpeedY = 9600;
            }
            if (scrollSpeedY < -9600) {
                scrollSpeedY = -9600;
            }
            if (scrollSpeedX > 9600) {
                scrollSpeedX = 9600;
            }
            if (scrollSpeedX < -9600) {
                scrollSpeedX = -9600;
            }
            if (scrollSpeedY > 0 && scrollSpeedY < 0) {
                scrollSpeedY = 0;
            }
            if (scrollSpeedX > 0 && scrollSpeedX < 0) {
                scrollSpeedX = 0;
            }
            if (scrollSpeedY < 0 && scrollSpeedY > 0) {
                scrollSpeedY = 0;
            }
            if (scrollSpeedX < 0 && scrollSpeedX > 0) {
                scrollSpeedX = 0;
            }
            if (isKeyHeld(262152)) {
                scrollSpeedY = -magnitude(scrollSpeedY -= 225);
                steerY = true;
            }
            if (isKeyHeld(262156)) {
                scrollSpeedY = magnitude(scrollSpeedY += 225);
                steerY = true;
            }
            if (isKeyHeld(262160)) {
                scrollSpeedX = magnitude(scrollSpeedX += 225);
                steerX = true;
            }
            if (isKeyHeld(262164)) {
                scrollSpeedX = -magnitude(scrollSpeedX -= 225);
                steerX = true;
            }
            if (scrollSpeedX > 0) {
                if (!steerX) {
                    scrollSpeedX -= 750;
                }
                if (scrollSpeedX < 0) {
                    scrollSpeedX = 0;
                }
            } else if (scrollSpeedX < 0) {
                if (!steerX) {
                    scrollSpeedX += 750;
                }
                if (scrollSpeedX > 0) {
                    scrollSpeedX = 0;
                }
            }
            if (scrollSpeedY > 0) {
                if (!steerY) {
                    scrollSpeedY -= 750;
                }
                if (scrollSpeedY < 0) {
                    scrollSpeedY = 0;
                }
            } else if (scrollSpeedY < 0) {
                if (!steerY) {
                    scrollSpeedY += 750;
                }
                if (scrollSpeedY > 0) {
                    scrollSpeedY = 0;
                }
            }
            moveX += scrollSpeedX;
            moveY += scrollSpeedY;
            scrollTimeAccum -= 15;
        }
        if (moveX > 32768) {
            moveX = 32768;
        }
        if (moveX < -32768) {
            moveX = -32768;
        }
        if (moveY > 32768) {
            moveY = 32768;
        }
        if (moveY < -32768) {
            moveY = -32768;
        }
        if (gameState == 8) {
            moveX = 0;
            moveY = 0;
        }
        cameraTargetY += moveY;
        cameraX = cameraTargetX += moveX;
        cameraY = cameraTargetY;
        clampCamera();
    }
}
