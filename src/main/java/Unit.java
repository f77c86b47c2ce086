// A walking unit
final class Unit {
	int pathIndex;
	int waypointIndex;
	/**
	 * Matches the GameScreen ST_* values, such as 4 at the exit, 6 lost and 8 dragging.
	 */
	int state;
	int stateStart;
	int moveProgress;
	int prevProgress;
	int x;
	int y;
	int prevX;
	int prevY;
	int speed;
	int targetNode;
	int targetBody;
	boolean routeValid;
	boolean mirrored;
	boolean spawning;
	boolean carrying;
	int idleTicks;
	int weight;
	int lastBest;
	int anim;
	int animStart;
	int animTickStart;
	int fromFrame;
	int lastFrame;
}
