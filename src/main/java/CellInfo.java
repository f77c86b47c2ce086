// One world particle
final class CellInfo {
	boolean inactive;
	int kind;
	int childKind;
	int posX;
	int posZ;
	int prevX;
	int prevZ;
	int startX;
	int startZ;
	int velX;
	int velZ;
	int birth;
	int lifetime;
	boolean spawnsChild;
	boolean worldSpace;
}
