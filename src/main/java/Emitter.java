// A timed particle spawner; life <= 0 = free slot
final class Emitter {
	int group;
	int x;
	int y;
	/**
	 * Zero or below marks the slot free for the next spawn.
	 */
	int life;
	int repeats;
	int delay;
	boolean screenSpace;
}
