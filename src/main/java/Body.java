// A creature to rescue; linkIndex -1 = not hanging on a stick
final class Body {
	int x;
	int y;
	int homeX;
	int homeY;
	int prevX;
	int prevY;
	boolean removed;
	boolean captured;
	int owner;
	int startTime;
	/**
	 * Starts at -1, so a new creature hangs on no stick until one is built over it.
	 */
	int linkIndex = -1;
	int linkOffset;
	int swing;
}
