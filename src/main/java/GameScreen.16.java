import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int ST_IDLE = 0;

    private static final int ST_WALKING = 1;

    private static final int ST_ATTACK = 3;

    private static final int ST_ATTACK_LOOP = 4;

    private static final int ST_FALL = 5;

    private static final int ST_FALL_FLOOR = 6;

    private static final int ST_SKIDDING = 7;

    private static final int ST_DRAGGING = 8;

    private static final int ABMIN = 7;

    private static final int ABMAX = 14;

    private static int[] rgbData;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[30063];
    private static int pngBufferLength;
    private static byte[] pngScratch = new byte[30063];
    private static int pngScratchLength;
    private static int dataOffset = 0;
    private static VolumeControl volumeControl;
    private static int volume;
    private static int currentSound = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameDiff;
    private static int laneBoostOffset;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static boolean paused;
    private static Hashtable resourceCache = null;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean running;
    private static boolean initialized;
    private static boolean repaintNeeded;
    private static int scrollX;
    private static int scrollY;
    private static short[] effectData = new short[150];
    private static short[] particleData = new short[80];
    private static boolean[] levelUnlocked;
    private static int bodyTotal;
    private static Body[] bodies;
    private static int mapCols;
    private static int tileWidth;
    private static int tileHeight;
    private static int hitY;
    private static int actionCooldownTimer;
    private static boolean allUnitsAttacking;
    private static boolean allUnitsOnFloor;
    private static boolean allUnitsOnFloorOrAttacking;
    private static int killCount;
    private static int laneStartColumn;
    private static int laneEndColumn;
    private static Node[] nodes;
    private static short[] nodeLinks;
    private static short[] nodeLinkCounts;
    private static int baseNode;
    private static int playerNode;
    private static boolean[] nodeVisited;
    private static boolean actionCooldown;
    private static int[] unitOffsetX;
    private static int[] unitOffsetY;
    private static int[] pathLengths;
    // Each unit path holds up to 100 node indices, stored one after another.
    private static int[] pathNodes;
    private static Sprite[] units;
    private static int unitTotal;
    private static int frameTick;
    private static int[] colorTable;
    private static boolean[] bodyRemoved;

    private static void updateUnit(int n, int deltaMs) {
        Sprite u = units[n];
        if (actionCooldown) {
            u.pending = false;
        }
        if (units[n].waypointIndex == -1 || units[n].targetNode == pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex]) {
            units[n].idleTicks++;
        } else {
            units[n].idleTicks = 0;
        }

        u.prevProgress = u.moveProgress;

        if (u.state == ST_SKIDDING) {
            int skidTime = frameTick - u.stateStart;
            setSpriteState(n, 3);
            if (skidTime > 250) {
                u.alive = false;
            }
            if (skidTime > 500) {
                setUnitState2(n, ST_IDLE);
            }
        }

        if (u.state == ST_WALKING) {
            if (u.waypointIndex != -1
                    && pathNodes[units[n].pathIndex * 100
                            + units[n].waypointIndex] == units[n].targetNode) {
                setUnitState2(n, ST_IDLE);
            } else if (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].pending) {
                setUnitState2(n, ST_FALL);
                u.moveProgress = 0;
            } else {
                u.moveProgress += u.speed * deltaMs / 1000;
                boolean advancedNode = false;
                while (u.moveProgress > 1024) {
                    advancedNode = true;
                    u.moveProgress -= 1024;
                    u.waypointIndex++;
                }
                if (advancedNode) {
                    setUnitState2(n, ST_IDLE);
                    u.moveProgress = 0;
                } else {
                    boolean wasFacingLeft = u.facingLeft;
                    u.facingLeft = u.x - u.prevX > 0;
                    if (isCrossingGap(n)) {
                        setSpriteState(n, 2);
                    } else {
                        boolean wallLeft = false;
                        if (pathNodes[u.pathIndex * 100 + u.waypointIndex] == -1
                                || (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].flags & 0x10) != 0) {
                            wallLeft = true;
                        } else if (u.actionId >= 7 && u.actionId <= 13
                                || traceMove(nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorX,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorY,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorX,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorY - 3 * tileHeight,
                                        false) != 0) {
                            wallLeft = true;
                        }

                        boolean wallRight = false;
                        if ((nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].flags & 0x10) != 0) {
                            wallRight = true;
                        } else if (traceMove(nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].anchorX,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].anchorY,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].anchorX,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].anchorY - 3 * tileHeight,
                                false) != 0) {
                            wallRight = true;
                        }

                        boolean facingChanged = wasFacingLeft ^ u.facingLeft;
                        if (wallLeft && wallRight) {
                            setSpriteState(n, 3);
                        } else if (!wallLeft && !wallRight) {
                            if (!facingChanged) {
                                setSpriteState(n, 1);
                            } else {
                                setSpriteState(n, 25);
                                resetSprite(n);
                            }
                        } else if (wallLeft) {
                            setSpriteState(n, 20);
                        } else if (!facingChanged) {
                            setSpriteState(n, 21);
                        } else {
                            setSpriteState(n, 26);
                            resetSprite(n);
                        }
                    }
                }
            }
        } else if (u.state == ST_IDLE) {
            if (u.waypointIndex != -1) {
                u.prevX = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorX;
                u.prevY = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].anchorY;
                u.x = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].x;
                u.y = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].y;
            }
            if (u.waypointIndex != -1 && nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].pending) {
                setUnitState2(n, ST_FALL);
            } else if (isNearTarget(n)) {
                setUnitState2(n, ST_ATTACK);
            } else {
                int stateTime = frameTick - u.stateStart;
                boolean crossGap = isCrossingGap(n);
                boolean finishedPath = u.waypointIndex >= pathLengths[u.pathIndex] - 1;
                if (isBlocked(n) && units[n].idleTicks * 33 > 2100) {
                    setSpriteState(n, 23);
                } else if (isBlocked(n) || traceMove(u.prevX, u.prevY, u.prevX, u.prevY - 3 * tileHeight, false) != 0) {
                    if (crossGap) {
                        if (finishedPath || u.waypointIndex == -1 || pathNodes[u.pathIndex * 100 + u.waypointIndex] == -1) {
                            setSpriteState(n, 4);
                        } else {
                            setSpriteState(n, 2);
                        }
                    } else {
                        setSpriteState(n, 4);
                    }
                } else {
                    setSpriteState(n, 0);
                    // Sway the resting node along a circle taken from the lookup table.
                    int orbit = (3 * (frameTick - u.phaseStart) << 13) / 400;
                    if (orbit < 0) {
                        orbit -= orbit & 0xffff0000;
                    }
                    orbit &= 0xffff;
                    int angle = orbit / 256;
                    int cosVal = colorTable[angle << 1];
                    int sinVal = -colorTable[(angle << 1) + 1];
                    if (u.facingLeft) {
                        cosVal = -cosVal;
                    }
                    shiftNode(pathNodes[u.pathIndex * 100 + u.waypointIndex],
                            cosVal * 15, sinVal * 15);
                }

                int waitLimit = 400;
                int nodeAtTarget = getCurrentWaypoint(n);
                if (nodeAtTarget != -1 && (nodes[nodeAtTarget].flags & 0x10) != 0) {
                    waitLimit = 100;
                }
                if ((stateTime > waitLimit) || crossGap) {
                    if (u.waypointIndex != -1 && pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex] == playerNode) {
                        setUnitState2(n, ST_ATTACK_LOOP);
                    } else if (finishedPath) {
                        if (stateTime > 400) {
                            nextRandomAbs();
                            assignTarget(n);
                            units[n].pending = false;
                            updateSprite(n);
                            setUnitState2(n, ST_WALKING);
                        }
                    } else {
                        updateSprite(n);
                        setUnitState2(n, ST_WALKING);
                        if (crossGap) {
                            if (isStuckAtEdge(n)) {
                                setUnitState2(n, ST_FALL_FLOOR);
                            } else if (units[n].state == ST_WALKING) {
                                updateUnit(n, deltaMs);
                            }
                        }
                    }
                }
            }
        } else if (u.state == ST_ATTACK_LOOP) {
            int playerColumn = nodes[playerNode].x / tileWidth;
            int targetColumn = playerColumn - laneStartColumn > 3 ? playerColumn - 3 : laneStartColumn;
            targetColumn = targetColumn - playerColumn > 3 ? playerColumn + 3 : targetColumn;
            int laneTargetX = targetColumn * tileWidth + (laneEndColumn - targetColumn) * tileWidth * n
                    / 5;
            if (abs(laneTargetX - u.x) < 6600) {
                u.prevX = u.x;
                if (!isRangedType(units[n].actionId) && units[n].actionId != 27) {
                    setSpriteState(n, 27);
                }
            } else {
                if (laneTargetX < u.x) {
                    u.prevX = u.x;
                    u.x -= 6600;
                    u.facingLeft = false;
                } else {
                    u.prevX = u.x;
                    u.x += 6600;
                    u.facingLeft = true;
                }
                setSpriteState(n, 2);
            }
        } else if (u.state == ST_DRAGGING) {
            int attackTime = frameTick - u.stateStart;
            int rowIndex = laneBoostOffset - actionCooldownTimer;
            int selectedRow = 1915 + hash(n * 123 + 511) % 100;
            boolean playerOnLeft = nodes[playerNode].x < mapCols * tileWidth >> 1;
            if (rowIndex > selectedRow - 333 && rowIndex < selectedRow) {
                setSpriteState(n, 7);
                u.facingLeft = !playerOnLeft;
            }
            if (rowIndex > selectedRow) {
                if (playerOnLeft) {
                    u.prevX = u.x;
                    u.x -= 6600;
                    u.facingLeft = false;
                } else {
                    u.prevX = u.x;
                    u.x += 6600;
                    u.facingLeft = true;
                }
                setSpriteState(n, 28);
            } else if (attackTime <= 33) {
                setSpriteState(n, 22);
            }
        } else if (u.state == ST_ATTACK) {
            if (units[n].targetBody != -1) {
                activateUnit(units[n].targetBody, n);
                units[n].ready = true;
                bodyRemoved[units[n].targetBody] = false;
                units[n].targetBody = -1;
                killCount++;
                units[n].moveProgress = 0;
                units[n].prevProgress = 0;
                setSpriteState(n, 22);
            }
            int stateTime = frameTick - u.stateStart;
            if (stateTime > 800) {
                setUnitState2(n, ST_IDLE);
            }
        } else if (u.state == ST_FALL) {
            u.facingLeft = u.x - u.prevX > 0;
            setSpriteState(n, 6);
            applyGravity(n);

            int stateTime = frameTick - u.stateStart;
            if (stateTime > 200) {
                int nearest = findNearestNode(u.x, u.y, 40);
                if (nearest != -1) {
                    if (traceMove(u.x, u.y, nodes[nearest].x, nodes[nearest].y, false) == 0) {
                        pathNodes[u.pathIndex * 100] = nearest;
                        pathLengths[u.pathIndex] = 1;
                        u.waypointIndex = 0;
                        u.moveProgress = 0;
                        u.prevProgress = 0;
                        u.pending = false;
                        setUnitState2(n, ST_IDLE);
                    }
                }
            }
        }

        if ((u.state == ST_IDLE || u.state == ST_FALL) && u.y < 0) {
            setUnitState2(n, ST_FALL_FLOOR);
        }
    }

    private static boolean isNearTarget(int n) {
        Sprite u = units[n];
        int x = u.x;
        int y = u.y;
        if (u.waypointIndex != -1) {
            Node node = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]];
            x = node.x;
            y = node.y;
        }
        int bodyIdx = u.targetBody;
        if (bodyIdx != -1 && !bodies[bodyIdx].frozen) {
            int targetX = bodies[bodyIdx].targetX;
            int targetY = bodies[bodyIdx].targetY;
            int dx = x - targetX >> 5;
            int dy = y - targetY >> 5;
            int dist = dx * dx + dy * dy;
            // Squared reach, measured in 1/32 units.
            if (dist <= 12996 << 10) {
                boolean result = true;
                if (bodies[bodyIdx].floor < 0 && traceMove(x, y, targetX, targetY, true) != 0) {
                    result = false;
                }
                return result;
            }
        }
        return false;
    }

    private static int getCurrentWaypoint(int n) {
        if (units[n].waypointIndex != -1 && pathLengths[units[n].pathIndex] != 0) {
            return pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex];
        }
        return -1;
    }

    private static int getNextWaypoint(int n) {
        if (units[n].waypointIndex >= pathLengths[units[n].pathIndex] - 1) {
            return -1;
        }
        return pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex + 1];
    }

    private static int getTargetX(int n) {
        int targetNode = getCurrentWaypoint(n);
        if (targetNode == -1) {
            return units[n].x;
        }
        int targetX = spriteX(n, targetNode);
        if (units[n].state != ST_WALKING) {
            return targetX;
        }
        int nextNode = getNextWaypoint(n);
        return targetX + (spriteX(n, nextNode) - targetX >> 10) * units[n].moveProgress;
    }

    private static int getTargetY(int n) {
        int targetNode = getCurrentWaypoint(n);
        if (targetNode == -1) {
            return units[n].y;
        }
        int targetY = spriteY(n, targetNode);
        if (units[n].state != ST_WALKING) {
            return targetY;
        }
        int nextNode = getNextWaypoint(n);
        int nextY = spriteY(n, nextNode);
        if (isCrossingGap(n)) {
            return targetY + (nextY - targetY >> 10) * units[n].moveProgress;
        }
        return targetY + (nextY - targetY >> 10) * units[n].moveProgress + 240
                * (units[n].moveProgress - (units[n].moveProgress * units[n].moveProgress >> 10));
    }

    private static boolean isCrossingGap(int n) {
        if (!isBlocked(n)) {
            return false;
        }
        if (units[n].waypointIndex == -1 || units[n].waypointIndex >= pathLengths[units[n].pathIndex] - 1) {
            return true;
        }
        Node next = nodes[pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex + 1]];
        int node = pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex];
        if ((next.flags & 0x10) == 0) {
            return false;
        }
        if (node == -1 || nodes[node].y - next.y == 0) {
            int startX = node == -1 ? units[n].x : nodes[node].x;
            int startY = node == -1 ? units[n].y : nodes[node].y;
            int diffX = next.x - startX;
            int startCol = startX / tileWidth;
            int startRow = startY / tileHeight;
            boolean hasFloor = false;
            int columnCount = (diffX < 0 ? -diffX : diffX) / tileWidth;
            for (int i = 1; i < columnCount - 1; i++) {
                int col = diffX < 0 ? startCol - i : startCol + i;
                if (getTileType(col, startRow - 1) == 0) {
                    hasFloor = true;
                    break;
                }
            }
            if (!hasFloor) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isBlocked(int n) {
        Sprite u = units[n];
        if (u.waypointIndex != -1 && u.state != ST_FALL) {
            int node =
                    pathNodes[u.pathIndex * 100 + u.waypointIndex];
            if (node == -1) {
                return true;
            }
            if (node == playerNode) {
                return true;
            }
            if (node == baseNode
                    || (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].flags & 0x10) != 0) {
                return true;
            }
            return false;
        }
        int tile = getTileType(u.x / tileWidth, u.y / tileHeight - 1);
        if (tile == 0) {
            return false;
        }
        return true;
    }

    private static boolean isStuckAtEdge(int n) {
        Sprite u = units[n];
        if (u.waypointIndex == -1 || u.state == ST_FALL) {
            int col = u.x / tileWidth;
            int row = u.y / tileHeight;
            int aboveTile = getTileType(col, row - 1);
            int deltaY = u.y - u.prevY;
            if ((aboveTile == 10 || row <= 0) && deltaY == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void applyGravity(int n) {
        Sprite u = units[n];
        int oldX = u.x;
        int oldY = u.y;
        u.y += (u.y - u.prevY) - 4096 - (u.y - u.prevY >> 7);
        u.prevX = oldX;
        u.prevY = oldY;
        u.prevProgress = 0;
        u.moveProgress = 0;
        u.waypointIndex = -1;
        int tileType = traceMove(oldX, oldY, u.x, u.y, true);
        if (tileType != 0) {
            if (tileType == 10) {
                setUnitState2(n, ST_FALL_FLOOR);
                return;
            }
            u.x = u.prevX;
            if (isBlocked(n)) {
                u.y = hitY;
                u.prevY = hitY;
                setUnitState2(n, ST_IDLE);
            }
        }
    }

    private static boolean isRangedType(int actionId) {
        boolean result = false;
        if (actionId >= ABMIN && actionId <= ABMAX) {
            result = true;
        }
        return result;
    }

    private static void setUnitState2(int n, int newState) {
        Sprite u = units[n];
        int oldState = u.state;
        if (newState == oldState) {
            return;
        }

        if (newState == ST_WALKING && oldState != ST_WALKING) {
            assignTarget(n);
            if (units[n].targetNode == -1 && units[n].targetBody == -1) {
                if (units[n].state != ST_FALL) {
                    newState = ST_IDLE;
                    setUnitState2(n, newState);
                }
            } else if (u.waypointIndex < pathLengths[u.pathIndex] - 1
                    && !nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].pending) {
                u.moveProgress = 0;
                u.prevProgress = 0;
                int pathIdx = u.pathIndex * 100 + u.waypointIndex;
                if (u.waypointIndex == -1 || pathNodes[pathIdx] == -1) {
                    u.prevX = u.x;
                    u.prevY = u.y;
                    u.x = spriteX(n, pathNodes[pathIdx + 1]);
                    u.y = spriteY(n, pathNodes[pathIdx + 1]);
                } else {
                    u.prevX = spriteX(n, pathNodes[pathIdx]);
                    u.prevY = spriteY(n, pathNodes[pathIdx]);
                    u.x = spriteX(n, pathNodes[pathIdx + 1]);
                    u.y = spriteY(n, pathNodes[pathIdx + 1]);
                    shiftNode(pathNodes[pathIdx], u.x * 3 - u.prevX >> 7, u.y * 3 - u.prevY >> 7);
                }
            } else {
                newState = ST_IDLE;
                u.pending = false;
                setUnitState2(n, newState);
            }
        }

        if (newState == ST_FALL_FLOOR && oldState != ST_FALL_FLOOR) {
            if (u.y >= 0) {
                spawnFx(3, u.x, u.y, 400);
            }
            allUnitsOnFloor = true;
            if (unitTotal < 5) {
                allUnitsOnFloor = false;
            } else {
                for (int i = 0; allUnitsOnFloor && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_FALL_FLOOR) {
                        allUnitsOnFloor = false;
                    }
                }
            }
            playSound(22, 128, 1);
        }

        if (newState == ST_ATTACK && oldState != ST_ATTACK) {
            playSound(37, 128, 1);
            int bodyCount = 0;
            for (int i = 0; i < bodyTotal; i++) {
                if (bodies[i].active) {
                    bodyCount++;
                }
            }
            if (bodyCount >= 4) {
                addEffect(54, 5, false, 128);
            }
        }

        if (newState == ST_ATTACK_LOOP) {
            allUnitsAttacking = true;
            if (unitTotal < 5) {
                allUnitsAttacking = false;
            } else {
                for (int i = 0; allUnitsAttacking && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_ATTACK_LOOP) {
                        allUnitsAttacking = false;
                    }
                }
            }
            units[n].waypointIndex = -1;
            units[n].x = nodes[playerNode].x;
            units[n].y = nodes[playerNode].y;
            units[n].prevX = units[n].x;
            units[n].prevY = units[n].y;
        }

        if (newState == ST_ATTACK_LOOP || newState == ST_FALL_FLOOR) {
            allUnitsOnFloorOrAttacking = true;
            if (unitTotal < 5) {
                allUnitsOnFloorOrAttacking = false;
            } else {
                for (int i = 0; allUnitsOnFloorOrAttacking && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_FALL_FLOOR
                            && units[i].state != ST_ATTACK_LOOP) {
                        allUnitsOnFloorOrAttacking = false;
                    }
                }
            }
        }

        if (newState == ST_IDLE && oldState != ST_IDLE && u.waypointIndex != 1) {
            int pathIdx = u.pathIndex * 100 + u.waypointIndex;
            if (pathIdx != -1) {
                if (pathNodes[pathIdx] != -1 && oldState == ST_WALKING) {
                    shiftNode(pathNodes[pathIdx],
                            (3 * u.prevX - u.x) >> 7, (3 * u.prevY - u.y) >> 7);
                }
                int currentX = u.prevX;
                int nextX = u.x;
                if (pathNodes[pathIdx] != -1) {
                    currentX = spriteX(n, pathNodes[pathIdx]);
                }
                if (u.waypointIndex < pathLengths[u.pathIndex] - 1
                        && pathNodes[pathIdx + 1] != -1) {
                    nextX = spriteX(n, pathNodes[pathIdx + 1]);
                }
                u.facingLeft = false;
                if (nextX - currentX > 0) {
                    u.facingLeft = true;
                }
            }
        }

        if (newState == ST_FALL_FLOOR && oldState != ST_FALL_FLOOR) {
            spawnGroup(6, u.x, u.y, false);
        }

        if (newState == ST_FALL && oldState != ST_FALL) {
            int oldMoveProgress = u.moveProgress;
            int oldPrevProgress = u.prevProgress;
            int pathIdx = u.pathIndex * 100 + u.waypointIndex;
            u.waypointIndex = -1;
            if (oldState == ST_WALKING && u.waypointIndex < pathLengths[u.pathIndex] - 1) {
                Node nextNode = nodes[pathNodes[pathIdx + 1]];
                u.x = u.prevX + (((nextNode.x - u.prevX) >> 10) * oldMoveProgress);
                u.y = u.prevY + (((nextNode.y - u.prevY) >> 10) * oldMoveProgress)
                        + (240 * (oldMoveProgress - ((oldMoveProgress * oldMoveProgress) >> 10)));
                u.prevX += ((nextNode.x - u.prevX) >> 10) * oldPrevProgress;
                u.prevY = u.prevY + (((nextNode.y - u.prevY) >> 10) * oldPrevProgress)
                        + (240 * (oldPrevProgress - ((oldPrevProgress * oldPrevProgress) >> 10)));
            } else if (u.waypointIndex != -1 && pathNodes[pathIdx] != -1) {
                Node node = nodes[pathNodes[pathIdx]];
                u.x = node.x;
                u.y = node.y;
                u.prevX = node.anchorX;
                u.prevY = node.anchorY;
            }
            u.moveProgress = 0;
        }

        if (newState == ST_DRAGGING && oldState != ST_DRAGGING && u.ready) {
            int targetIdx = -1;
            for (int i = 0; i < bodyTotal; i++) {
                if (bodies[i].active && bodies[i].owner == n) {
                    targetIdx = i;
                    break;
                }
            }
            bodies[targetIdx].targetX = getTargetX(n);
            bodies[targetIdx].targetY = getTargetY(n);
            bodies[targetIdx].dropTime = frameDiff;
        }

        u.state = newState;
        u.stateStart = frameTick;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // Throws any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
