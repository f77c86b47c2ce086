// A joint: a Verlet point mass
final class Node {
	int x;
	int y;
	int prevX;
	int prevY;
	int restX;
	int restY;
	int forceX;
	int forceY;
	int offsetX;
	int offsetY;
	boolean removed;
	int flags;
	int degree;
	int createdTime;
	int energy;
	int stress;
	int contacts;
}
