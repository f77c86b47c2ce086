// One world particle
final class Particle {
	boolean inactive;
	int kind;
	int childGroup;
	int posX;
	int posZ;
	int prevX;
	int prevZ;
	int startX;
	int startZ;
	int accX;
	int accZ;
	int age;
	int lifetime;
	boolean spawnsChild;
	boolean screenSpace;
}
