// A saved stick of the building
final class LinkState {
	/**
	 * Indices of the two saved joints it joins.
	 */
	int nodeA;
	int nodeB;
	int state;
	boolean removed;
}
