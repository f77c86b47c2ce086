// A queued sound: played after delay ms from startTime; id -1 = free slot
final class QueuedSound {
	/**
	 * -1 marks a free slot.
	 */
	int id;
	int startTime;
	int delay;
	int volume;
	boolean looping;
}
