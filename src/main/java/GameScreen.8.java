import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

 public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int chunkLength;
    private static int chunkType;
    private static int chunkCrc;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[]  bufferA = new byte[30063];
    private static byte[]  bufferB = new byte[30063];
    private static int imageWidth;
    private static int imageHeight;
    private static int readPos = 0;
    private static int writePos = 0;
    private static int bitBuffer = 0;
    private static VolumeControl volumeControl;
    private static int viewWidth;
    private static int viewHeight;
    private static Graphics graphics = null;
    private static int frameTime;
    private static int frameDelta;
    private static byte[] saveData;
    private static boolean paused;
    private static String[] labels = new String[75+128];
    private static boolean running;
    private static int syncResults;
    private static int jitterType;
    private static int jitterPower;
    private static int worldY;
    private static int bgType;
    private static int jitterCount;
    private static String statusText;
    private static short[] itemOffsets = new short[150];
    private static short[][] edgeTable;
    private static int spriteCount;
    private static Sprite[] objects;
    private static QueuedEffect[] effects;
    private static int windForce;
    private static int gravity;
    private static Emitter[] emitters;
    private static Particle[] particles;
    private static int emitterCount;
    private static int particleCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileMap;
    private static int hitTileX;
    private static int hitTileY;
    private static int scrollX;
    private static int scrollY;
    private static int levelMode;
    private static boolean focusActive;
    private static int levelNumber;
    private static int focusX;
    private static int focusY;
    private static int focusMode;
    private static PointMass[] points;
    private static RopeLink[] links;
    private static int pointCount;
    private static int linkCount;
    private static int closestX;
    private static int closestY;
    private static int[] pointLookup;
    private static Load[] loads;
    private static int loadCount;

    private static void drawSprites() {
        for (int index = 0; index < spriteCount; index++) {
            int elapsed = frameTime - objects[index].stateTime;
            if ((!objects[index].removed || objects[index].leaving) && (!objects[index].leaving || elapsed <= 800)) {
                int x = objects[index].x;
                int y = objects[index].y;
                int frame = 366;
                int anchor = 3;
                if (!objects[index].leaving) {
                    if (objects[index].linkIndex < 0) {
                        // walking animation cycles through eight frames, mirrored for some sprites
                        int step = 10 * (frameTime + spritePhase(index)) >> 10 & 7;
                        if ((spritePhase(index) & 2) != 0) {
                            step = 7 - step;
                        }
                        frame = step + 371;
                    } else {
                        anchor = 17;
                        int progress = objects[index].climbProgress >> 10;
                        int clamped = 0;
                        if (progress >= 0) {
                            clamped = progress > 7 ? 7 : progress;
                        }
                        int climbFrame = clamped;
                        frame = climbFrame + 379;
                    }
                }
                if (objects[index].leaving) {
                    frame += elapsed * 15 / 1000 % 4;
                    x = interpolate(objects[index].x, exitPositionX(objects[index].exitTarget), elapsed, 800);
                    y = arcInterpolate(objects[index].y, objects[index].y + tileHeight / 4, elapsed, 800, 80);
                    if (levelMode == 5) {
                        y += tileHeight;
                    }
                }
                drawFrame(frame, (x + scrollX) * 18 / tileWidth + 120, -(y + scrollY) * 18 / tileHeight + 160, anchor, 0);
                int sinceGrab = frameTime - objects[index].stateTime;
                if (objects[index].linkIndex >= 0 && sinceGrab > 400 && sinceGrab - 400 < 350) {
                    sinceGrab -= 400;
                    drawFrame(14 + (sinceGrab << 2) / 350, (x + scrollX) * 18 / tileWidth + 120, -(y + scrollY) * 18 / tileHeight + 160 + 5, 3, 0);
                }
            }
        }
    }

    private static void updateEffects() {
        if (saveData[0] != 0) {
            for (int slot = 0; slot < 10; slot++) {
                if (effects[slot].id != -1 && frameTime - effects[slot].startTime >= effects[slot].delay) {
                    if (!effects[slot].looping) {
                        playEffect(effects[slot].id, effects[slot].volume, 1);
                    } else {
                        playEffect(effects[slot].id, effects[slot].volume, 0);
                    }
                    effects[slot].id = -1;
                }
            }
            return;
        }
    }

    private static void clearEffects() {
        for (int slot = 0; slot < 10; slot++) {
            effects[slot].id = -1;
        }
    }

    private static void addEffect(int id, int delay, boolean looping, int volume) {
        int freeSlot = -1;
        for (int slot = 0; slot < 10; slot++) {
            if (effects[slot].id == -1) {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot == -1) {
            return;
        }
        effects[freeSlot].id = id;
        effects[freeSlot].startTime = frameTime;
        effects[freeSlot].delay = delay;
        effects[freeSlot].looping = looping;
        effects[freeSlot].volume = volume;
    }

    private static void resetForces() {
        windForce = 0;
        gravity = -262144;
    }

    private static void stepPhysics() {
        resetForces();
        for (int index = 0; index < pointCount; index++) {
            PointMass point;
            if (!(point = points[index]).removed && (point.flags & 1) == 0) {
                point.forceX = point.prevX - point.x >> 9;
                point.forceY = point.prevY - point.y >> 9;
                point.forceY += gravity >> 10;
                point.forceX = point.forceX;
            }
        }
        for (int index = 0; index < loadCount; index++) {
            Load load;
            if ((load = loads[index]).slot != -1) {
                int key = load.group * 100 + load.slot;
                if (pointLookup[key] != -1) {
                    PointMass point = points[pointLookup[key]];
                    PointMass target = point;
                    point.forceY += load.weight * gravity >> 15;
                    int forceX = target.forceX;
                    int weight = load.weight;
                    target.forceX = forceX + (0 >> 15);
                }
            }
        }
        // Verlet integration with light damping
        for (int index = 0; index < pointCount; index++) {
            PointMass point;
            if (!(point = points[index]).removed) {
                if ((point.flags & 1) == 0) {
                    int oldX = point.x;
                    int oldY = point.y;
                    point.x += point.x - point.prevX + point.forceX - (point.x - point.prevX >> 7);
                    point.y += point.y - point.prevY + point.forceY - (point.y - point.prevY >> 7);
                    point.prevX = oldX;
                    point.prevY = oldY;
                    int dx = point.x - point.prevX >> 5;
                    int dy = point.y - point.prevY >> 5;
                    if (dx * dx + dy * dy > 25600) {
                        triggerWorldEvent(4, point.x, point.y);
                    }
                }
                point.contacts = 0;
            }
        }
        for (int pass = 0; pass < 3; pass++) {
            // pull linked points back towards their rest length
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].broken) {
                    PointMass start = points[links[linkIndex].startPoint];
                    PointMass end;
                    int dx = (end = points[links[linkIndex].endPoint]).x - start.x >> 5;
                    int dy = end.y - start.y >> 5;
                    int stretch;
                    if ((stretch = (dx * dx + dy * dy) * 3 + links[linkIndex].restLength) > links[linkIndex].restLength && stretch >> 5 > 0) {
                        int scale = 512 + ((links[linkIndex].restLength << 5) / (stretch >> 5) - 256);
                        int correctionX = (dx * scale >> 10) - (dx >> 1);
                        int correctionY = (dy * scale >> 10) - (dy >> 1);
                        int shiftX = (correctionX << 5) * 83 >> 8;
                        int shiftY = (correctionY << 5) * 83 >> 8;
                        int moveX = shiftX;
                        int moveY = shiftY;
                        start.x -= moveX;
                        start.y -= moveY;
                        end.x += moveX;
                        end.y += moveY;
                        links[linkIndex].tension += shiftX + shiftY;
                    }
                }
            }
            for (int index = 0; index < pointCount; index++) {
                PointMass point;
                if (!(point = points[index]).removed) {
                    if ((points[index].flags & 1) != 0) {
                        point.x = point.prevX;
                        point.y = point.prevY;
                    } else {
                        if (point.x < 0) {
                            point.y = point.prevY;
                            point.x = 0;
                            point.prevX = 0;
                        }
                        if (point.x >= mapWidth * tileWidth) {
                            point.y = point.prevY;
                            point.prevX = point.x = mapWidth * tileWidth - 1;
                        }
                        if (point.y < -10 * tileHeight) {
                            // fell out of the map: break every link on it and drop it
                            int dropped = 0;
                            int fallen = index;
                            for (int other = 0; other < linkCount; other++) {
                                if (!links[other].broken && (links[other].startPoint == fallen || links[other].endPoint == fallen)) {
                                    breakLink(other, false);
                                    for (int sprite = 0; sprite < spriteCount; sprite++) {
                                        if (!objects[sprite].removed && objects[sprite].linkIndex == other) {
                                            detachSprite(sprite, -1);
                                        }
                                    }
                                }
                            }
                            removePoint(fallen);
                            continue;
                        }
                        int current = index;
                        PointMass moved;
                        if ((moved = points[current]).x >= 0 && moved.y >= 0 && moved.x < tileWidth * mapWidth && moved.y < tileHeight * mapHeight
                                && tileMap.length != 0) {
                            int tileX = moved.x / tileWidth;
                            int tileY = moved.y / tileHeight;
                            int prevTileX = moved.prevX / tileWidth;
                            int prevTileY = moved.prevY / tileHeight;
                            int hit;
                            if ((hit = traceCollision(moved.prevX, moved.prevY, moved.x, moved.y, true)) == 3) {
                                if (prevTileX > tileX || prevTileY > tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 2) {
                                if (prevTileX < tileX || prevTileY > tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 4) {
                                if (prevTileX > tileX || prevTileY < tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 5 && (prevTileX < tileX || prevTileY < tileY)) {
                                hit = 1;
                            }
                            resolveCollision(current, hit, moved.x, moved.y, moved.prevX, moved.prevY, 256);
                        }
                    }
                }
            }
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].broken) {
                    PointMass start = points[links[linkIndex].startPoint];
                    PointMass end = points[links[linkIndex].endPoint];
                    int startTileX = start.x / tileWidth;
                    int startTileY = start.y / tileHeight;
                    int endTileX = end.x / tileWidth;
                    int endTileY = end.y / tileHeight;
                    if (startTileY >= 0 && startTileY < mapHeight && endTileY >= 0 && endTileY < mapHeight && startTileX >= 0 && startTileX < mapWidth && endTileX >= 0 && endTileX < mapWidth) {
                        // the upper bits of a tile tell which of the first five sprites can reach it
                        int startMask = tileMap[startTileY * mapWidth + startTileX] >> 16;
                        int endMask = tileMap[endTileY * mapWidth + endTileX] >> 16;
                        int sprite = 0;
                        while (sprite < 5) {
                            if (((startMask & 1) == 1 || (endMask & 1) == 1) && !objects[sprite].removed && objects[sprite].linkIndex == -1
                                    && linkDistance(linkIndex, objects[sprite].x, objects[sprite].y) <= 144) {
                                int grabX = closestX;
                                int grabY = closestY;
                                int hitX = grabX;
                                int grabbedLink = linkIndex;
                                int grabber = sprite;
                                if (objects[grabber].linkIndex != -2) {
                                    setSpriteActive(grabber, true);
                                    objects[grabber].linkIndex = grabbedLink;
                                    int offsetX = hitX - points[links[grabbedLink].startPoint].x >> 5;
                                    int offsetY = grabY - points[links[grabbedLink].startPoint].y >> 5;
                                    int offset = isqrt((offsetX * offsetX + offsetY * offsetY) / (links[grabbedLink].restLength >> 5) << 5);
                                    objects[grabber].linkOffset = offset;
                                    objects[grabber].stateTime = frameTime;
                                    objects[grabber].climbProgress = 0;
                                    triggerWorldEvent(12, hitX, grabY);
                                    if (levelNumber == 2 && saveData[16] == 0) {
                                        saveData[16] = 1;
                                        saveData[19] = 1;
                                        saveProgress();
                                        focusActive = true;
                                        focusX = objects[grabber].x;
                                        focusY = objects[grabber].y;
                                        int spriteY = objects[grabber].y;
                                        showHint(labels[50], 683);
                                        focusY += tileHeight;
                                        focusMode = 1;
                                        focusCamera(objects[grabber].x, spriteY - tileHeight * 3);
                                    }
                                }
                            }
                            sprite++;
                            startMask >>= 1;
                            endMask >>= 1;
                        }
                    }
                }
            }
        }
        // links under too much tension snap
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            if (!links[linkIndex].broken) {
                if ((links[linkIndex].flags & 1) == 0 && (links[linkIndex].tension > 7500 || links[linkIndex].tension < -7500)) {
                    breakLink(linkIndex, true);
                    triggerWorldEvent(1, points[links[linkIndex].startPoint].x + points[links[linkIndex].endPoint].x >> 1, points[links[linkIndex].startPoint].y + points[links[linkIndex].endPoint].y >> 1);
                    triggerVibration();
                }
                links[linkIndex].lastTension = links[linkIndex].tension;
                links[linkIndex].tension = 0;
            }
        }
    }

    private static void resolveCollision(int pointIndex, int hit, int x, int y, int prevX, int prevY, int stiffness) {
        PointMass point = points[pointIndex];
        int startX = x;
        int startY = y;
        if (hit == 1) {
            int halfDy = y - prevY >> 1;
            int halfDx = x - prevX >> 1;
            int centerX = hitTileX * tileWidth + (tileWidth >> 1);
            int centerY = hitTileY * tileHeight + (tileHeight >> 1);
            int relX = prevX - centerX;
            int relY = prevY - centerY;
            int top = 0;
            if (relY >= relX && relY >= -relX) {
                top = 1;
            }
            int hitTop = top;
            int bottom = 0;
            if (relY <= relX && relY <= -relX) {
                bottom = 1;
            }
            int hitBottom = bottom;
            int left = 0;
            if (relY >= relX && relY <= -relX) {
                left = 1;
            }
            int hitLeft = left;
            int right = 0;
            if (relY <= relX && relY >= -relX) {
                right = 1;
            }
            int hitRight = right;
            // a side hit between two solid tiles counts for both axes
            if (hitLeft != 0 && tileAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileAt(prevX / tileWidth - 1, prevY / tileHeight) == 1) {
                hitBottom = 1;
                hitTop = 1;
            }
            if (hitRight != 0 && tileAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileAt(prevX / tileWidth + 1, prevY / tileHeight) == 1) {
                hitBottom = 1;
                hitTop = 1;
            }
            if (hitTop != 0 && tileAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileAt(prevX / tileWidth, prevY / tileHeight + 1) == 1) {
                hitRight = 1;
                hitLeft = 1;
            }
            if (hitBottom != 0 && tileAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileAt(prevX / tileWidth, prevY / tileHeight - 1) == 1) {
                hitRight = 1;
                hitLeft = 1;
            }
            if (hitTop != 0 && halfDy <= 0 || hitBottom != 0 && halfDy >= 0) {
                y -= halfDy << 2;
            }
            if (hitLeft != 0 && halfDx >= 0 || hitRight != 0 && halfDx <= 0) {
                x -= halfDx << 2;
            }
            int blend = 384;
            int offsetX = x - prevX;
            int offsetY = y - prevY;
            if (offsetX * offsetX + offsetY * offsetY >> 10 < 144) {
                blend = 0;
            }
            x = blend * x + (1024 - blend) * prevX >> 10;
            y = blend * y + (1024 - blend) * prevY >> 10;
        } else if (hit >= 2 && hit <= 5) {
            // diagonal tiles reflect the movement along the slope
            int halfDx = x - prevX >> 1;
            int halfDy = y - prevY >> 1;
            if (hit == 5 && (x <= prevX || y <= prevY) || hit == 3 && (x >= prevX || y >= prevY)) {
                x -= halfDx + halfDy << 1;
                y -= halfDx + halfDy << 1;
            }
            if (hit == 4 && (x >= prevX || y <= prevY) || hit == 2 && (x <= prevX || y >= prevY)) {
                x -= halfDx - halfDy << 1;
                y += halfDx - halfDy << 1;
            }
            int blend = 384;
            int offsetX = x - prevX;
            int offsetY = y - prevY;
            if (offsetX * offsetX + offsetY * offsetY >> 10 < 144) {
                blend = 0;
            }
            x = blend * x + (1024 - blend) * prevX >> 10;
            y = blend * y + (1024 - blend) * prevY >> 10;
        } else if (hit == 10) {
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].broken && (links[linkIndex].startPoint == pointIndex || links[linkIndex].endPoint == pointIndex)) {
                    breakLink(linkIndex, false);
                    for (int sprite = 0; sprite < spriteCount; sprite++) {
                        if (!objects[sprite].removed && objects[sprite].linkIndex == linkIndex) {
                            detachSprite(sprite, -1);
                        }
                    }
                    int midX = points[links[linkIndex].startPoint].x + points[links[linkIndex].endPoint].x >> 1;
                    int midY = points[links[linkIndex].startPoint].y + points[links[linkIndex].endPoint].y >> 1;
                    int eventX = midX;
                    int eventType = 2;
                    triggerEvent(2, eventX, midY, false);
                }
            }
            addBurst(3, points[pointIndex].x, points[pointIndex].y, 200);
            removePoint(pointIndex);
        }
        point.x -= startX - x << 8 >> 8;
        point.y -= startY - y << 8 >> 8;
        point.prevX = point.prevX;
        point.prevY = point.prevY;
    }

    private static void clearParticles() {
        emitterCount = 0;
        particleCount = 0;
    }

    private static void removeEmitter(int index) {
        emitters[index].removed = true;
    }

    private static int addFloatingParticle(int type, int x, int y, int life, int style, int param) {
        return addParticle(type, x, y, 100, 1, param, true);
    }

    private static int addParticle(int type, int x, int y, int life, int style, int param, boolean floating) {
        int slot = particleCount;
        for (int index = 0; index < 30; index++) {
            if (particles[index].life <= 0) {
                slot = index;
                break;
            }
        }
        if (slot == 30) {
            return -1;
        }
        particles[slot].type = type;
        particles[slot].x = x;
        particles[slot].y = y;
        particles[slot].life = life;
        particles[slot].style = style;
        particles[slot].param = param;
        particles[slot].floating = floating;
        if (slot == particleCount) {
            particleCount++;
        }
        return slot;
    }

    private static int addBurst(int kind, int x, int y, int life) {
        return addParticle(3, x, y, life, 0, 0, false);
    }

    // converts screen coordinates into world coordinates
    private static void triggerScreenEvent(int type, int screenX, int screenY) {
        triggerEvent(type, (screenX - 120) * tileWidth / 18 - scrollX + scrollX, -(screenY - 160) * tileHeight / 18 - scrollY + scrollY, true);
    }

    private static void triggerWorldEvent(int type, int x, int y) {
        triggerEvent(type, x, y, false);
    }
}
