// A timed particle spawner; life <= 0 = free slot
final class Effect2 {
	int group;
	int arg1;
	int arg2;
	int life;
	int repeats;
	int timer;
	boolean grouped;
}
