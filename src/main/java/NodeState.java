// A saved joint of the building
final class NodeState {
	/**
	 * World units: a tile is 32768 and y points up.
	 */
	int x;
	int y;
	int flags;
	boolean removed;
}
