// A stick between two joints
final class Link {
	int nodeA;
	int nodeB;
	/**
	 * Set both when a stick breaks and when the player removes it.
	 */
	boolean removed;
	int flags;
	int restLengthSq;
	int tension;
	int strain;
	int fadeTime;
	int createdTime;
	int age;
	int state;
}
