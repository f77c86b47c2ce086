import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int colorCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageData = new byte[30063];
    private static byte[] imageDataCopy = new byte[30063];
    private static int stepSize = 1;
    private static boolean initialized = false;
    private static int pendingIndex = -1;
    private static int tick;
    private static int viewX;
    private static int viewY;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Hashtable resourceCache = null;
    private static String[] texts = new String[203];
    private static boolean menuActive;
    private static boolean dialogActive;
    private static int[] highScores = new int[10];
    private static short[] tileBuffer = new short[900];
    private static String statusText;
    private static short[][] levelData;
    private static int projX;
    private static int projY;
    private static byte[] saveData;
    private static byte[] levelBytes;
    private static int targetCount;
    private static Target[] targets;
    private static int mapColumns;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileMap;
    private static int[] tileTypes;
    private static int[] tileFlags;
    private static boolean protectMarkedNodes;
    private static int maxVisits;
    private static Node[] nodes;
    private static Link[] links;
    // 15 neighbour slots per node, -1 marks the end of the list
    private static short[] nodeNeighbors;
    private static short[] nodeExtraNeighbors;
    private static boolean routeValid;
    private static int nodeCount;
    private static int linkCount;
    private static boolean[] targetSkipped;
    private static int foundTarget;
    private static int nearestNode;
    private static int nearestNodeDistSq;
    private static int nearestTarget;
    private static boolean graphChanged;
    private static boolean[] visited;
    private static int[] bestCost;
    private static int[] pathNodes;
    private static int linkPointX;
    private static int linkPointY;
    private static int edgesVisited;
    private static int nodesVisited;
    private static int searchDepth;
    private static int nextCostLimit;
    private static int pathLength;
    private static Actor[] actors;
    private static int animTick;
    // length-prefixed records
    private static int[] recordTable;

    private static boolean isNeighbor(int node, int other) {
        int start = node * 15;
        int end = start + 15;
        for (int k = start; k < end && nodeNeighbors[k] != -1; k++) {
            if (nodeNeighbors[k] == other) {
                return true;
            }
        }
        return false;
    }

    private static int addNode(int x, int y) {
        int index = nodeCount;
        for (int k = 0; k < nodeCount; k++) {
            if (nodes[k].removed) {
                index = k;
                break;
            }
        }
        initNode(x, y, index);
        if (index == nodeCount) {
            nodeCount++;
        }
        if (nodeCount == 140) {
            nodeCount--;
        }
        graphChanged = true;
        routeValid = false;
        return index;
    }

    private static void removeNode(int index) {
        if ((nodes[index].flags & 1) == 0 && (!protectMarkedNodes || (nodes[index].flags & 0x80) == 0)) {
            nodes[index].removed = true;
            nodes[index].flags = 13;
            graphChanged = true;
            routeValid = false;
            return;
        }
    }

    private static int nodeDistanceSq(int from, int to) {
        int dx = nodes[to].x - nodes[from].x >> 5;
        int dy = nodes[to].y - nodes[from].y >> 5;
        return dx * dx + dy * dy;
    }

    private static int findNearestNode(int x, int y, int maxDist) {
        int best = -1;
        int bestDistSq = maxDist * maxDist;
        for (int k = 0; k < nodeCount; k++) {
            if (!nodes[k].removed && (nodes[k].flags & 8) == 0) {
                int dx = x - nodes[k].x >> 10;
                int dy = y - nodes[k].y >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                    best = k;
                    bestDistSq = distSq;
                }
            }
        }
        return best;
    }

    // nearest node reachable by a straight line or an axis-aligned corner path
    private static int findVisibleNode(int x, int y) {
        int best = -1;
        int bestDistSq = 22500;
        for (int k = 0; k < nodeCount; k++) {
            if (!nodes[k].removed) {
                int nx = nodes[k].x;
                int ny = nodes[k].y;
                int dx = x - nx >> 10;
                int dy = y - ny >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq && (traceLine(x, y, nx, ny, false) == 0
                        || traceLine(x, y, x, ny, false) == 0 && traceLine(x, ny, nx, ny, false) == 0
                        || traceLine(x, y, nx, y, false) == 0 && traceLine(nx, y, nx, ny, false) == 0)) {
                    best = k;
                    bestDistSq = distSq;
                }
            }
        }
        return best;
    }

    private static int findLink(int first, int second) {
        if (first >= 0 && second >= 0) {
            boolean linked = false;
            for (int k = first * 15; k < (first + 1) * 15; k++) {
                if (nodeNeighbors[k] == second) {
                    linked = true;
                }
            }
            if (!linked) {
                return -1;
            }
            for (int k = 0; k < linkCount; k++) {
                if (!links[k].removed && (first == links[k].nodeA && second == links[k].nodeB
                        || second == links[k].nodeA && first == links[k].nodeB)) {
                    return k;
                }
            }
            return -1;
        }
        return -1;
    }

    private static int distanceToLink(int linkIndex, int x, int y) {
        Link link = links[linkIndex];
        Node from = nodes[link.nodeA];
        Node to = nodes[link.nodeB];
        int distance = pointSegmentDistance(x, y, from.x, from.y, to.x, to.y);
        linkPointX = projX;
        linkPointY = projY;
        return distance;
    }

    private static int findNearestLink(int x, int y) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int k = 0; k < linkCount; k++) {
            int distance;
            if (!links[k].removed && (distance = distanceToLink(k, x, y)) < bestDistance) {
                bestDistance = distance;
                best = k;
            }
        }
        return best;
    }

    private static void initLink(int first, int second, int index) {
        links[index].removed = true;
        if (first != -1 && second != -1) {
            links[index].nodeA = first;
            links[index].nodeB = second;
            links[index].restLengthSq = first != -1 && second != -1 ? nodeDistanceSq(first, second) : -1;
            links[index].tension = 0;
            links[index].damage = 0;
            links[index].removed = false;
            links[index].createdTick = tick;
            links[index].age = 0;
            int startA = first * 15;
            int endA = startA + 15;
            int slotA;
            for (slotA = startA; slotA < endA && nodeNeighbors[slotA] != -1 && !nodes[nodeNeighbors[slotA]].removed; slotA++) {}
            nodeNeighbors[slotA] = (short) second;
            int startB = second * 15;
            int endB = startB + 15;
            int slotB;
            for (slotB = startB; slotB < endB && nodeNeighbors[slotB] != -1 && !nodes[nodeNeighbors[slotB]].removed; slotB++) {}
            nodeNeighbors[slotB] = (short) first;
            nodes[first].degree++;
            nodes[second].degree++;
            graphChanged = true;
            return;
        }
    }

    private static int addLink(int first, int second) {
        if (nodes[first].degree < 15 && nodes[second].degree < 15) {
            if ((nodes[first].flags & 8) == 0 && (nodes[second].flags & 8) == 0) {
                int index = linkCount;
                for (int k = 0; k < linkCount; k++) {
                    if (links[k].removed) {
                        index = k;
                        break;
                    }
                }
                initLink(first, second, index);
                if (index == linkCount && ++linkCount == 50) {
                    linkCount--;
                }
                return index;
            }
            return -1;
        }
        return -1;
    }

    private static void breakLink(int index, boolean withEffect) {
        Node first = nodes[links[index].nodeA];
        if (--first.degree <= 0) {
            if (withEffect && (first.flags & 1) == 0 && (!protectMarkedNodes || (first.flags & 0x80) == 0)) {
                spawnEffect(5, first.x, first.y, false);
            }
            removeNode(links[index].nodeA);
        }
        Node second = nodes[links[index].nodeB];
        if (--second.degree <= 0) {
            if (withEffect && (second.flags & 1) == 0 && (!protectMarkedNodes || (second.flags & 0x80) == 0)) {
                spawnEffect(5, second.x, second.y, false);
            }
            removeNode(links[index].nodeB);
        }
        int nodeA = links[index].nodeA;
        int nodeB = links[index].nodeB;
        links[index].breakTimer = 150;
        links[index].removed = true;
        int startA = nodeA * 15;
        int startB = nodeB * 15;
        int lastA = startA + nodes[nodeA].degree;
        int lastB = startB + nodes[nodeB].degree;
        // move the last neighbour into the freed slot
        for (int k = startA; k < lastA; k++) {
            if (nodeNeighbors[k] == nodeB) {
                nodeNeighbors[k] = nodeNeighbors[lastA];
                break;
            }
        }
        nodeNeighbors[lastA] = -1;
        for (int k = startB; k < lastB; k++) {
            if (nodeNeighbors[k] == nodeA) {
                nodeNeighbors[k] = nodeNeighbors[lastB];
                break;
            }
        }
        nodeNeighbors[lastB] = -1;
        graphChanged = true;
    }

    // places fixed nodes along the undersides of solid tiles
    private static void createGroundAnchors() {
        int tile = 0;
        for (int row = 0; row < mapRows; row++) {
            int gap = 0;
            for (int col = 0; col < mapColumns; col++) {
                int type = tileTypes[tileMap[tile] & 0xFFFF];
                boolean solid = type == 1 || type == 2 || type == 3 || type == 5 || type == 4;
                if (solid && row < mapRows - 1 && type != 10) {
                    int below = tileTypes[tileMap[tile + mapColumns] & 0xFFFF];
                    boolean belowBlocked = below == 1 || below == 2 || below == 3 || below == 5 || below == 4 || below == 10;
                    if (!belowBlocked) {
                        int right = 1;
                        if (col < mapColumns - 1) {
                            right = tileTypes[tileMap[tile + 1] & 0xFFFF];
                        }
                        int belowRight = 1;
                        if (row < mapRows - 2 || col < mapColumns - 1) {
                            belowRight = tileTypes[tileMap[tile + 1 + mapColumns] & 0xFFFF];
                        }
                        boolean belowRightSolid = belowRight == 1 || belowRight == 2 || belowRight == 3
                                || belowRight == 5 || belowRight == 4;
                        boolean edge = belowRightSolid || right != 1;
                        if (gap % 3 == 0 || edge) {
                            int x = col * tileWidth + (tileWidth >> 1);
                            int y = (row + 1) * tileHeight + 1024;
                            int near = findVisibleNode(x, y);
                            int dx = near != -1 ? x - nodes[near].x >> 5 : -1;
                            int dy = near != -1 ? y - nodes[near].y >> 5 : -1;
                            if (near == -1 || (nodes[near].flags & 0x10) != 0 || (nodes[near].flags & 1) == 0
                                    || dx * dx + dy * dy >= 2250000) {
                                int added = addNode(x, y);
                                nodes[added].flags |= 0x1d;
                            }
                        }
                        gap++;
                        if (edge) {
                            gap = 0;
                        }
                    }
                }
                tile++;
            }
        }
    }

    private static int findNearestTarget(int node, int maxDistSq, boolean checkAll) {
        int nx = nodes[node].x;
        int ny = nodes[node].y;
        int bestDistSq = maxDistSq;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        int best = -1;
        for (int k = 0; k < targetCount; k++) {
            if (!targetSkipped[k] && !targets[k].inactive) {
                int tx = targets[k].x;
                int ty = targets[k].y;
                if (tx != -1 || ty != -1) {
                    int dx = tx - nx >> 5;
                    int dy = ty - ny >> 5;
                    int absDx = dx < 0 ? -dx : dx;
                    int absDy = dy < 0 ? -dy : dy;
                    int distSq;
                    if ((absDx <= bestDx || absDy <= bestDy) && (distSq = absDx * absDx + absDy * absDy) <= bestDistSq
                            && (targets[k].mode >= 0 || traceLine(nx, ny, tx, ty, false) == 0)) {
                        bestDistSq = distSq;
                        bestDx = absDx;
                        bestDy = absDy;
                        best = k;
                    }
                }
            }
        }
        nearestTarget = best;
        return bestDistSq;
    }

    // depth-first check; a goal of -1 means any target
    private static boolean canReach(int from, int goal, boolean[] seen, int depth) {
        if (from == -1) {
            return false;
        }
        if (!seen[from] && !nodes[from].removed) {
            if (goal != -1) {
                Node current = nodes[from];
                Node target = nodes[goal];
                int dx = current.x - target.x >> 10;
                int dy = current.y - target.y >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < nearestNodeDistSq) {
                    nearestNodeDistSq = distSq;
                    nearestNode = from;
                }
            }
            boolean reached;
            if (goal != -1) {
                reached = from == goal;
            } else {
                int limit = 10240000;
                reached = findNearestTarget(from, limit, true) < limit;
            }
            if (reached) {
                return true;
            }
            seen[from] = true;
            nodesVisited++;
            int start = from * 15;
            for (int k = start; k < start + 15 && nodeNeighbors[k] != -1; k++) {
                edgesVisited++;
                if (canReach(nodeNeighbors[k], goal, seen, depth + 1)) {
                    return true;
                }
            }
            for (int k = start; k < start + 15 && nodeExtraNeighbors[k] != -1; k++) {
                edgesVisited++;
                if (canReach(nodeExtraNeighbors[k], goal, seen, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // cost-limited depth-first search; a goal of -1 means any target
    private static boolean searchPath(int node, int goal, int weightedCost, int cost, int depth, int limit, boolean found,
            int[] costs, int[] path, int[] out, int outOffset, int[] costLog, int logOffset) {
        nodesVisited++;
        searchDepth++;
        if (node == -1) {
            searchDepth--;
            return found;
        }
        if (nodesVisited > maxVisits) {
            searchDepth--;
            return true;
        }
        if (depth < 100 && depth < nodeCount) {
            if (nodes[node].removed) {
                searchDepth--;
                return found;
            }
            int estimate;
            if (goal >= 0) {
                estimate = approxDistance(nodes[goal].x - nodes[node].x >> 10, nodes[goal].y - nodes[node].y >> 10);
            } else {
                estimate = 0;
            }
            int total = cost + estimate;
            if (costs[node] < total) {
                searchDepth--;
                return found;
            }
            costs[node] = total;
            path[depth] = node;
            if (costLog != null) {
                costLog[node + logOffset] = cost;
            }
            boolean reached;
            if (goal >= 0) {
                reached = node == goal;
            } else {
                int targetLimit = 10240000;
                reached = findNearestTarget(node, targetLimit, true) < targetLimit;
            }
            if (reached) {
                if (out != null) {
                    System.arraycopy(path, 0, out, outOffset, depth + 1);
                }
                if (goal == -1) {
                    foundTarget = nearestTarget;
                }
                pathLength = depth + 1;
                searchDepth--;
                return true;
            }
            if (total > limit) {
                if (total < nextCostLimit) {
                    nextCostLimit = total;
                }
                searchDepth--;
                return found;
            }
            Node current = nodes[node];
            int start = node * 15;
            for (int k = start; k < start + 15 && nodeNeighbors[k] != -1; k++) {
                edgesVisited++;
                Node next = nodes[nodeNeighbors[k]];
                int step = approxDistance(next.x - current.x >> 10, next.y - current.y >> 10);
                int weighted = (step << 3) + linkPenalty(nodeExtraNeighbors[k]) * 10000;
                if (weighted > 0) {
                    found = searchPath(nodeNeighbors[k], goal, cost + weighted, cost + step, depth + 1, limit, found,
                            costs, path, out, outOffset, costLog, logOffset);
                }
            }
            for (int k = start; k < start + 15 && nodeExtraNeighbors[k] != -1; k++) {
                edgesVisited++;
                Node next = nodes[nodeExtraNeighbors[k]];
                int dx = next.x - current.x >> 10;
                int dy = next.y - current.y >> 10;
                int step = approxDistance(dx, dy);
                int base;
                if ((current.flags & 0x10) != 0 && (next.flags & 0x10) != 0) {
                    base = cost + step;
                } else {
                    base = cost + (step << 2);
                }
                int weighted = base + linkPenalty(nodeExtraNeighbors[k]) * 10000;
                if (weighted > 0) {
                    found = searchPath(nodeExtraNeighbors[k], goal, cost + weighted, cost + step, depth + 1, limit, found,
                            costs, path, out, outOffset, costLog, logOffset);
                }
            }
            searchDepth--;
            return found;
        }
        searchDepth--;
        return found;
    }

    private static boolean isReachable(int from, int goal) {
        resetSearchState();
        for (int k = 0; k < nodeCount; k++) {
            visited[k] = false;
        }
        nearestNode = -2;
        nearestNodeDistSq = Integer.MAX_VALUE;
        if (!canReach(from, goal, visited, 0)) {
            return false;
        }
        return true;
    }

    // returns the number of nodes written to out, 0 when there is no path
    private static int findPath(int from, int goal, int[] out, int outOffset, int[] costOut, int costOffset) {
        edgesVisited = 0;
        nodesVisited = 0;
        searchDepth = 0;
        pathLength = -1;
        if (goal == -1) {
            foundTarget = -1;
        }
        if (from >= 0 && goal >= -1) {
            resetSearchState();
            if (!isReachable(from, goal)) {
                return 0;
            }
            edgesVisited = 0;
            nodesVisited = 0;
            int limit = 80;
            for (int k = 0; k < nodeCount; k++) {
                bestCost[k] = Integer.MAX_VALUE;
            }
            boolean found;
            // deepen the cost limit until a path is found
            do {
                nextCostLimit = Integer.MAX_VALUE;
                found = searchPath(from, goal, 0, 0, 0, limit, false, bestCost, pathNodes, out, outOffset, null, 0);
                limit = nextCostLimit << 1;
            } while (!found);
            return pathLength;
        }
        return 0;
    }

    private static void applyForce(int node, int dx, int dy) {
        if (node != -1 && (nodes[node].flags & 1) == 0) {
            nodes[node].forceX -= dx;
            nodes[node].forceY -= dy;
            return;
        }
    }

    private static void resetActorAnimation(int index) {
        actors[index].stateTick = tick;
        actors[index].frame = -1;
    }

    private static void setActorState(int index, int state) {
        if (actors[index].state != state) {
            if (state == 4 && actors[index].state <= 14 && actors[index].state >= 7) {
                return;
            }
            if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25)
                    && (actors[index].state == 1 || actors[index].state == 3 || actors[index].state == 21
                            || actors[index].state == 20 || actors[index].state == 25)) {
                return;
            }
            if (state == 23 && actors[index].state == 24) {
                return;
            }
            actors[index].state = state;
            actors[index].stateTick = tick;
            actors[index].stateAnimTick = animTick;
            actors[index].frame = actors[index].currentFrame;
            if (state == 4) {
                actors[index].state = randomIdleState();
            }
        }
    }

    private static int recordOffset(int index) {
        int offset = 0;
        int k = 0;
        for (; k < index && offset < recordTable.length; offset += recordTable[offset] + 1, k++) {}
        if (offset >= recordTable.length) {
            return -1;
        }
        return offset + 1;
    }
}
