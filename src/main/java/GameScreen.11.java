import javax.microedition.lcdui.game.GameCanvas;

/*
 * Route-finding and navigation logic of the game screen: picks a target node or link near the
 * ship, plans where the next link goes and draws the status icon. It uses these members
 * declared elsewhere in the class:
 *   private static int sqrt(int n)
 *   private static int sqrtBits(int n)
 *   private static int abs(int n)
 *   private static int angleBetween(int dx, int dy)
 *   private static int steerAngle(int a, int b, int c, int d)
 *   private static boolean isLinked(int a, int b)
 *   private static int squaredDistance(int a, int b)
 *   private static int findEdge(int a, int b)
 *   private static int edgeDistance(int edge, int x, int y)
 *   private static int findNearestEdge(int x, int y)
 *   private static boolean findRoute(int a, int b)
 *   private static int projectToSegment(int x, int y, int x1, int y1, int x2, int y2)
 *   private static int traceMove(int x1, int y1, int x2, int y2, boolean flag)
 *   private static void drawSprite(int id, int x, int y, int a, int b)
 *   private static void setCameraMode(int mode)
 *   private static void setEngineState(int state)
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intData;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] byteBuffer = new byte[30063];
    private static int scratchValue;
    private static int scratchCount;
    private static int startIndex = 0;
    private static int cachedFontIndex = -1;
    private static int animTimer;
    private static int frameTime;
    private static boolean dirty;
    private static int dialogX;
    private static byte[] saveData;
    private static boolean ready;
    private static boolean[] switches = new boolean[80];
    private static short[] shortTable = new short[900];
    private static int firstSetting;
    private static int secondSetting;
    private static int thirdSetting;
    private static int fourthSetting;
    private static String statusText2;
    private static short[][] shortTables;
    private static short[] sineTable;
    private static int anchorX;
    private static int anchorY;
    private static byte[] fileData;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] lookupTable;
    private static int hitX;
    private static int hitY;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mode;
    private static boolean boardActive;
    private static int shipX;
    private static int shipY;
    private static int destX;
    private static int destY;
    private static int boundA;
    private static int boundB;
    private static int edgeIndex;
    private static int prevStartNode;
    private static int prevEndNode;
    private static int dragMode;
    private static int brokenLinkCount;
    private static int prevHitCount;
    private static int bestScore;
    private static Node[] nodes;
    private static Link[] links;
    private static short[] adjacency;
    private static int playerNode;
    private static int nodeCount;
    private static int linkCount;
    private static int goalTick;
    private static int hitX2;
    private static int hitY2;

    private static void pickTarget(final int targetX, final int targetY) {
        int bestScore = Integer.MAX_VALUE;
        int bestDist = Integer.MAX_VALUE;
        int nearest = -1;
        int nearestDist = 2147483646;
        int second = -1;
        int secondDist = Integer.MAX_VALUE;
        // the two free nodes closest to the ship
        for (int n = 0; n < nodeCount; ++n) {
            if ((nodes[n].flags & 0xC) == 0x0 && !nodes[n].blocked) {
                final int dx = nodes[n].x - shipX >> 10;
                final int dy = nodes[n].y - shipY >> 10;
                final int distSq = dx * dx + dy * dy;
                if (distSq < secondDist) {
                    if (distSq < nearestDist) {
                        second = nearest;
                        secondDist = nearestDist;
                        nearest = n;
                        nearestDist = distSq;
                    }
                    else {
                        second = n;
                        secondDist = distSq;
                    }
                }
            }
        }
        boundA = nearest;
        boundB = second;
        if (boundA >= 0 && boundB >= 0 && !isLinked(boundA, boundB)) {
            final Node node = nodes[boundA];
            final Node node2 = nodes[boundB];
            final int score = projectToSegment(targetX, targetY, node.x, node.y, node2.x, node2.y) & 0xFFFFFFC0;
            final int originX = anchorX;
            final int originY = anchorY;
            final int dirX = targetX - originX >> 5;
            final int dirY = targetY - originY >> 5;
            final int segX = node.x - node2.x >> 5;
            final int segY = node.y - node2.y >> 5;
            final int segLenSq = segX * segX + segY * segY >> 10;
            if (segLenSq < 12800) {
                int alignment = 0;
                if (segLenSq != 0) {
                    final int dot = segX * dirX + segY * dirY >> 10;
                    alignment = dot * dot / segLenSq;
                }
                bestDist = alignment;
                bestScore = score;
                edgeIndex = -1;
            }
        }
        for (int link = 0; link < linkCount; ++link) {
            if (!links[link].blocked) {
                final int score = edgeDistance(link, targetX, targetY) & 0xFFFFFFC0;
                if (score <= bestScore) {
                    final int originX = hitX2;
                    final int originY = hitY2;
                    final int offX = targetX - originX >> 5;
                    final int offY = targetY - originY >> 5;
                    final int length = sqrt(offX * offX + offY * offY);
                    int dirX = 0;
                    if (length != 0) {
                        dirX = (targetX - originX << 5) / length;
                    }
                    int dirY = 0;
                    if (length != 0) {
                        dirY = (targetY - originY << 5) / length;
                    }
                    final Node node3 = nodes[links[link].from];
                    final Node node4 = nodes[links[link].to];
                    final int segX = node3.x - node4.x >> 5;
                    final int segY = node3.y - node4.y >> 5;
                    final int cost = links[link].cost >> 10;
                    int alignment = 0;
                    if (cost != 0) {
                        final int dot = segX * dirX + segY * dirY >> 10;
                        alignment = dot * dot / cost;
                    }
                    if (score < bestScore || (score == bestScore && alignment < bestDist)) {
                        bestDist = alignment;
                        bestScore = score;
                        edgeIndex = link;
                        boundA = links[edgeIndex].from;
                        boundB = links[edgeIndex].to;
                    }
                }
            }
        }
        if (edgeIndex < 0) {
            return;
        }
        // try the neighbours of both ends of the chosen link
        for (int i = 0; i < 2; ++i) {
            int center;
            int other;
            if (i == 0) {
                center = boundA;
                other = boundB;
            }
            else {
                center = boundB;
                other = boundA;
            }
            for (int start = center * 15, k = start; k < start + 15 && adjacency[k] != -1; ++k) {
                final short neighbor = adjacency[k];
                if (!nodes[neighbor].blocked) {
                    final Node node5 = nodes[other];
                    final Node node6 = nodes[neighbor];
                    if (other != neighbor && !isLinked(other, neighbor)) {
                        final int score = projectToSegment(targetX, targetY, node5.x, node5.y, node6.x, node6.y) & 0xFFFFFFC0;
                        if (score <= bestScore) {
                            final int originX = anchorX;
                            final int originY = anchorY;
                            final int offX = targetX - originX >> 5;
                            final int offY = targetY - originY >> 5;
                            final int length = sqrt(offX * offX + offY * offY);
                            int dirX = 0;
                            if (length != 0) {
                                dirX = (targetX - originX << 5) / length;
                            }
                            int dirY = 0;
                            if (length != 0) {
                                dirY = (targetY - originY << 5) / length;
                            }
                            final int segX = node5.x - node6.x >> 5;
                            final int segY = node5.y - node6.y >> 5;
                            final int segLenSq = segX * segX + segY * segY >> 10;
                            if (segLenSq < 12800) {
                                int alignment = 0;
                                if (segLenSq != 0) {
                                    final int dot = segX * dirX + segY * dirY >> 10;
                                    if (abs(dot) > 45000) {
                                        // scale down first to avoid overflow
                                        final int reduced = dot >> 5;
                                        if (segLenSq >> 5 != 0) {
                                            alignment = reduced * reduced / (segLenSq >> 5);
                                        }
                                        else {
                                            alignment = reduced * reduced / segLenSq << 5;
                                        }
                                    }
                                    else {
                                        alignment = dot * dot / segLenSq;
                                    }
                                }
                                if (score < bestScore || (score == bestScore && alignment < bestDist)) {
                                    bestDist = alignment;
                                    bestScore = score;
                                    edgeIndex = findEdge(other, neighbor);
                                    boundA = other;
                                    boundB = neighbor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateNavigation() {
        final int startX = shipX;
        final int startY = shipY;
        prevStartNode = boundA;
        prevEndNode = boundB;
        destX = startX;
        destY = startY;
        pickTarget(startX, startY);
        if (boundA >= 0 && boundB >= 0) {
            final int edge = findEdge(boundA, boundB);
            int hasEdge = 0;
            if (boundA >= 0 && boundB >= 0 && edge >= 0) {
                hasEdge = 1;
            }
            dragMode = 1 - hasEdge;
            if (edgeIndex >= 0 && edgeDistance(edgeIndex, startX, startY) < 400 && dragMode != 1) {
                boundA = links[edgeIndex].from;
                boundB = links[edgeIndex].to;
                dragMode = 2;
            }
            int crossed = 0;
            if (dragMode == 0) {
                final int nodeA = boundA;
                final int nodeB = boundB;
                final int edgeAB = findEdge(nodeA, nodeB);
                int bestDist = Integer.MAX_VALUE;
                for (int side = 0; side < 2; ++side) {
                    int center;
                    if (side == 0) {
                        center = nodeA;
                    }
                    else {
                        center = nodeB;
                    }
                    for (int start = center * 15, k = start; k < start + 15 && adjacency[k] != -1; ++k) {
                        final short neighbor = adjacency[k];
                        if (!nodes[neighbor].blocked) {
                            final int px = destX;
                            final int py = destY;
                            // is the destination inside the triangle nodeA, nodeB, neighbor?
                            final int e1x = nodes[nodeB].y - nodes[nodeA].y >> 5;
                            final int e1y = nodes[nodeA].x - nodes[nodeB].x >> 5;
                            final int e2x = nodes[nodeA].y - nodes[neighbor].y >> 5;
                            final int e2y = nodes[neighbor].x - nodes[nodeA].x >> 5;
                            final int e3x = nodes[neighbor].y - nodes[nodeB].y >> 5;
                            final int e3y = nodes[nodeB].x - nodes[neighbor].x >> 5;
                            final int rx = px - nodes[nodeA].x >> 5;
                            final int ry = py - nodes[nodeA].y >> 5;
                            final int side1 = e1x * rx + e1y * ry;
                            final int side2 = e2x * rx + e2y * ry;
                            boolean inside;
                            if (side1 > 0 && side2 > 0 || side1 < 0 && side2 < 0) {
                                final int side3 = e3x * (px - nodes[nodeB].x >> 5) + e3y * (py - nodes[nodeB].y >> 5);
                                inside = side1 > 0 && side2 > 0 && side3 > 0 || side1 < 0 && side2 < 0 && side3 < 0;
                            }
                            else {
                                inside = false;
                            }
                            if (inside) {
                                final int edgeBN = findEdge(nodeB, neighbor);
                                final int edgeAN = findEdge(nodeA, neighbor);
                                crossed = 1;
                                dragMode = 3;
                                int dist;
                                if (edgeAB < 0 && (dist = squaredDistance(nodeA, nodeB)) < bestDist) {
                                    boundA = nodeA;
                                    boundB = nodeB;
                                    dragMode = 1;
                                    bestDist = dist;
                                }
                                if (edgeBN < 0 && (dist = squaredDistance(nodeB, neighbor)) < bestDist) {
                                    boundA = nodeB;
                                    boundB = neighbor;
                                    dragMode = 1;
                                    bestDist = dist;
                                }
                                if (edgeAN < 0 && (dist = squaredDistance(nodeA, neighbor)) < bestDist) {
                                    boundA = nodeA;
                                    boundB = neighbor;
                                    dragMode = 1;
                                    bestDist = dist;
                                }
                            }
                        }
                    }
                }
            }
            if (boundA >= 0 && boundB >= 0) {
                if (dragMode == 1) {
                    final int dx = nodes[boundA].x - nodes[boundB].x >> 10;
                    final int dy = nodes[boundA].y - nodes[boundB].y >> 10;
                    final int trace = traceMove(nodes[boundA].x, nodes[boundA].y, nodes[boundB].x, nodes[boundB].y, false);
                    if (dx * dx + dy * dy > 19200 || trace == 1 || trace == 10) {
                        edgeIndex = findNearestEdge(startX, startY);
                        if (edgeIndex < 0) {
                            int best = Integer.MAX_VALUE;
                            int first = -1;
                            int last = -1;
                            for (int j = 0; j < nodeCount; ++j) {
                                if (!nodes[j].blocked && (nodes[j].flags & 0x8) == 0x0) {
                                    for (int k = j + 1; k < nodeCount; ++k) {
                                        if (!nodes[k].blocked && (nodes[k].flags & 0x8) == 0x0) {
                                            final int ddx = nodes[j].x - nodes[k].x >> 10;
                                            final int ddy = nodes[j].y - nodes[k].y >> 10;
                                            if (ddx * ddx + ddy * ddy < 19200
                                                    && traceMove(nodes[j].x, nodes[j].y, nodes[k].x, nodes[k].y, false) == 0) {
                                                final int dist = projectToSegment(-cameraTargetX, -cameraTargetY, nodes[j].x, nodes[j].y, nodes[k].x, nodes[k].y);
                                                if (dist < best) {
                                                    best = dist;
                                                    first = j;
                                                    last = k;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (first != -1 && last != -1) {
                                boundA = first;
                                boundB = last;
                                dragMode = 0;
                            }
                            else {
                                boundB = -1;
                                boundA = -1;
                                dragMode = 3;
                            }
                        }
                        else {
                            boundA = links[edgeIndex].from;
                            boundB = links[edgeIndex].to;
                            dragMode = 0;
                        }
                    }
                }
                if (crossed != 0 && dragMode == 0) {
                    dragMode = 2;
                }
                if (dragMode == 1 && boundA >= 0 && boundB >= 0 && (nodes[boundA].flags & 0x1) != 0x0 && (nodes[boundB].flags & 0x1) != 0x0) {
                    dragMode = 0;
                }
                if (dragMode == 0) {
                    projectDestination();
                    clampDestination();
                    if (boundA >= 0 && boundB >= 0) {
                        final Node node = nodes[boundA];
                        final Node node2 = nodes[boundB];
                        final int midX = node.x + node2.x >> 1;
                        final int midY = node.y + node2.y >> 1;
                        final int trace = traceMove(midX, midY, destX, destY, true);
                        if (trace == 1 || trace == 10 || trace == 5 || trace == 3 || trace == 2 || trace == 4) {
                            // stop just short of the hit point, towards the midpoint
                            destX = hitX;
                            destY = hitY;
                            final int dx = destX - midX;
                            final int dy = destY - midY;
                            if (dx > 0) {
                                destX--;
                            }
                            if (dy > 0) {
                                destY--;
                            }
                            if (dx < 0) {
                                destX++;
                            }
                            if (dy < 0) {
                                destY++;
                            }
                        }
                    }
                    clampDestination();
                    edgeIndex = findNearestEdge(destX, destY);
                    if (edgeIndex > -1 && edgeDistance(edgeIndex, destX, destY) <= 4) {
                        dragMode = 3;
                    }
                    if (boundA >= 0 && boundB >= 0) {
                        final int dxA = nodes[boundA].x - destX >> 5;
                        final int dyA = nodes[boundA].y - destY >> 5;
                        int cross = dxA * (nodes[boundB].y - destY >> 5) + dyA * (destX - nodes[boundB].x >> 5);
                        if (cross < 0) {
                            cross = -cross;
                        }
                        if (cross < 4500) {
                            if ((nodes[boundA].flags & 0x1) != 0x0 && (nodes[boundB].flags & 0x1) != 0x0) {
                                dragMode = 3;
                            }
                            else if (!findRoute(boundA, boundB)) {
                                dragMode = 1;
                            }
                            else {
                                dragMode = 2;
                            }
                        }
                    }
                }
                if (dragMode == 2 && (links[findEdge(boundA, boundB)].flags & 0x2) != 0x0) {
                    dragMode = 3;
                }
                if (dragMode == 1 && isLinked(boundA, boundB)) {
                    dragMode = 3;
                }
            }
        }
        else {
            boundB = -1;
            boundA = -1;
        }
        final int dx = -cameraTargetX - nodes[playerNode].x >> 10;
        final int dy = -cameraTargetY - (nodes[playerNode].y + 30720) >> 10;
        if (dx * dx + dy * dy < 2500 && !boardActive) {
            setCameraMode(4);
            setEngineState(2);
            edgeIndex = -1;
            boundB = -1;
            boundA = -1;
            destX = -cameraTargetX;
            destY = -cameraTargetY;
            dragMode = 3;
        }
        else {
            setEngineState(0);
            if ((brokenLinkCount >= goalTick && dragMode == 1) || (brokenLinkCount + 1 >= goalTick && dragMode == 0)) {
                setCameraMode(2);
            }
            else if (dragMode == 0 || dragMode == 1) {
                setCameraMode(0);
            }
            else if (dragMode == 2) {
                setCameraMode(1);
            }
            else {
                setCameraMode(3);
            }
        }
    }

    private static void clampDestination() {
        final int midX = nodes[boundA].x + nodes[boundB].x >> 1;
        final int midY = nodes[boundA].y + nodes[boundB].y >> 1;
        final int dx = destX - midX >> 10;
        final int dy = destY - midY >> 10;
        final int distSq = dx * dx + dy * dy;
        if (distSq > 6400) {
            int length = sqrtBits(distSq);
            if (length == 0) {
                length = 1;
            }
            final int scale = 81920 / length;
            destX = midX + dx * scale;
            destY = midY + dy * scale;
        }
    }

    private static void projectDestination() {
        final int segX = nodes[boundA].x - nodes[boundB].x;
        final int segY = nodes[boundA].y - nodes[boundB].y;
        final int dx = destX - nodes[boundA].x >> 10;
        final int dy = destY - nodes[boundA].y >> 10;
        final int distSq = dx * dx + dy * dy;
        final int angle = angleBetween(dx, dy);
        final int steered = steerAngle(angle, 96, segX, segY);
        int adjusted = 0;
        if (steered != angle) {
            adjusted = 1;
        }
        final short sin = sineTable[steered];
        final short cos = sineTable[steered + 128 & 0x1FF];
        final int length = sqrtBits(distSq);
        destX = nodes[boundA].x + (sin * length >> 4);
        destY = nodes[boundA].y - (cos * length >> 4);
        if (adjusted == 0) {
            final int dx2 = destX - nodes[boundB].x >> 10;
            final int dy2 = destY - nodes[boundB].y >> 10;
            final int distSq2 = dx2 * dx2 + dy2 * dy2;
            final int steered2 = steerAngle(angleBetween(dx2, dy2), 96, -segX, -segY);
            final short sin2 = sineTable[steered2];
            final short cos2 = sineTable[steered2 + 128 & 0x1FF];
            final int length2 = sqrtBits(distSq2);
            destX = nodes[boundB].x + (sin2 * length2 >> 4);
            destY = nodes[boundB].y - (cos2 * length2 >> 4);
        }
    }

    private static void drawStatusIcon() {
        if (mode != 0) {
            return;
        }
        final int elapsed = frameTime - bestScore;
        int increased = 0;
        if (prevHitCount > brokenLinkCount && elapsed < 200) {
            increased = 1;
        }
        int decreased = 0;
        if (prevHitCount < brokenLinkCount && elapsed < 200) {
            decreased = 1;
        }
        int sprite = 582;
        if (increased != 0) {
            sprite = 585;
        }
        else if (decreased != 0) {
            sprite = 583;
        }
        else if (dragMode == 2) {
            sprite = 584;
        }
        drawSprite(sprite, (-cameraTargetX + cameraX2) * 18 / tileWidth + 120, -(-cameraTargetY + cameraY2) * 18 / tileHeight + 160, 3, (saveData[10] == 2) ? 4 : 0);
    }
}
