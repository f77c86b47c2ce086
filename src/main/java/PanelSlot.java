// The HUD slot of a unit
final class PanelSlot {
	int state;
	int previousState;
	int stateTime;
	int offsetX;
	int offsetY;
}
