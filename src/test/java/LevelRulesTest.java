/*
 * These tests drive one shared game through small helpers. load picks a level by slot and reloads
 * it, joint and stick add nodes and links given in tiles, and node, link, at and removed read
 * fields back from the game's node and link arrays. Class setup leaves the game stopped inside the
 * first level, so each test calls the rules itself and nothing moves between calls. Tests that
 * build start with load, which brings the node count back to the level's own joints, so building
 * from one test does not carry into the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under building and the run: the joint and stick graph, path search, stick strain, the saved building.
 * A level is chosen on the grid as a player does; then the game thread stops and each test loads its level
 * with the game's loadLevel and calls the rules directly. Positions are in tiles (a tile is 32768).
 */
public class LevelRulesTest {
	/**
	 * Positions are fixed point with TILE units to a tile, so the helpers multiply tile
	 * coordinates by it and truncate the result.
	 */
	private static final int TILE = Game.TILE;
	private static Game game;

	@BeforeClass
	public static void chooseALevel() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.stop();
	}

	@AfterClass
	public static void stopGame() throws Throwable {
		game.stop();
	}

	/**
	 * Island 1, level slot 0 "gap" (water between two banks, posts 1, 2 on them, anchors 4, 5 above the posts and 6, 7
	 * over the water), 1 "cliff" (post 3 on the cliff edge), 2 "wall" (post 3 on anchor 1).
	 */
	private static void load(int slot) throws Throwable {
		// Slots run three to a row: slot 2 gives row 0 and column 2, and slot 4 would give row 1
		// and column 1.
		game.set("levelRow", slot / 3);
		game.set("levelColumn", slot % 3);
		game.call("loadLevel");
	}

	private static int joint(double x, double y) throws Throwable {
		// Returns the index of the new node, which may be a slot freed by a removed joint.
		return (Integer) game.call("addNode", (int) (x * TILE), (int) (y * TILE));
	}

	private static int stick(int a, int b) throws Throwable {
		// Returns the new link's index, or -1 when the game refuses the stick.
		return (Integer) game.call("addLink", a, b);
	}

	/**
	 * Gives -1 when no link joins the two. The tests check that either order of a and b finds the
	 * same link.
	 */
	private static int find(int a, int b) throws Throwable {
		return (Integer) game.call("findLink", a, b);
	}

	private static Object node(int i) throws Throwable {
		return ((Object[]) game.get("nodes"))[i];
	}

	private static Object link(int i) throws Throwable {
		return ((Object[]) game.get("links"))[i];
	}

	private static int at(Object object, String field) throws Throwable {
		return (Integer) Game.of(object, field);
	}

	private static boolean removed(Object object) throws Throwable {
		return (Boolean) Game.of(object, "removed");
	}

	private static void moveTo(int joint, double x, double y) throws Throwable {
		// The prev copies are written along with the position, so the two agree right after the
		// move.
		for (String f : new String[] {"x", "prevX"}) {
			Game.put(node(joint), f, (int) (x * TILE));
		}
		for (String f : new String[] {"y", "prevY"}) {
			Game.put(node(joint), f, (int) (y * TILE));
		}
	}

	@Test
	public void aNewJointKeepsOffTheLineOfItsStickOnBothSidesOfAngleZero() throws Throwable {
		// A turn is 512 steps. Vectors just left and right of straight up fall either side of
		// zero, one near 511 and one near 0.
		int left = (Integer) game.call("vectorAngle", -12, -100), right = (Integer) game.call("vectorAngle", 12, -100);
		assertTrue(left + " " + right, left > 480 && right < 32);
		// The & 511 wraps past a full turn. If left were 500, the result would be (500 + 96) & 511
		// = 84.
		assertEquals("turned 96 steps past the stick", (left + 96) & 511, game.call("steerAngle", right, 96, -12, -100));
		// The mirror case wraps below zero. If right were 10, the result would be (10 - 96) & 511
		// = 426.
		assertEquals((right - 96) & 511, game.call("steerAngle", left, 96, 12, -100));
	}

	@Test
	public void sticksJoinJointsBothWaysAndBreakingOneKeepsTheOthers() throws Throwable {
		load(2);
		int anchor = 1, post = 3, hut = 0, ground = 4;
		assertEquals("the level links its post to the anchor", 0, find(anchor, post));
		assertEquals(0, find(post, anchor));
		assertEquals("pre-built: kept and never removed", 3, at(link(0), "flags"));
		assertEquals("two fixed nodes are not linked", -1, find(hut, anchor));

		int joint = joint(5.5, 5.5), top = joint(5.5, 8), side = joint(9, 9);
		int toAnchor = stick(joint, anchor), toPost = stick(post, joint), up = stick(joint, top);
		int anchorSide = stick(anchor, side);
		assertEquals(toAnchor, find(joint, anchor));
		assertEquals(toPost, find(joint, post));
		assertEquals(up, find(top, joint));
		// The three sticks toAnchor, toPost and up meet at this joint. anchorSide does not touch
		// it.
		assertEquals(3, at(node(joint), "degree"));
		assertEquals("the hut takes no stick", -1, stick(hut, joint));
		assertEquals("nor a ground anchor", -1, stick(joint, ground));

		game.call("breakLink", toAnchor, false);
		assertEquals(-1, find(anchor, joint));
		assertEquals(-1, find(joint, anchor));
		assertEquals("the other sticks of the joint stay", toPost, find(post, joint));
		assertEquals(up, find(joint, top));
		assertEquals(anchorSide, find(anchor, side));
		// Each pair that kept its stick must still be listed as neighbours once the broken stick
		// is gone from the middle of the lists.
		for (int[] pair : new int[][] {{joint, post}, {joint, top}, {anchor, side}, {anchor, post}}) {
			assertEquals("no gap in the neighbour list", true, game.call("isNeighbor", pair[0], pair[1]));
		}
		assertFalse(removed(node(joint)));
		assertFalse("a fixed anchor stays", removed(node(anchor)));

		// top had only the stick up, so breaking it leaves it with no sticks.
		game.call("breakLink", up, false);
		assertTrue("a joint without sticks goes", removed(node(top)));
		assertEquals("and takes no stick", -1, stick(joint, top));
		assertEquals("its slot is used again", top, joint(6, 8));
		assertEquals("a new joint in it has no flags of the removed one", 0, at(node(top), "flags"));
		// The link slot freed by breaking toAnchor is handed out again, so the same index comes
		// back.
		assertEquals("so is the stick's", toAnchor, stick(anchor, joint));
		assertTrue("and the joint in the reused slot takes sticks", stick(top, joint) >= 0);

		// Each new joint's place comes from the index of the last stick. spoke & 3 picks a column
		// 2 to 5 tiles across and spoke >> 2 picks a row upward from 6. The loop stops once the
		// joint holds 15 sticks.
		int spoke = 0;
		while (at(node(joint), "degree") < 15) {
			spoke = stick(joint, joint(2 + (spoke & 3), 6 + (spoke >> 2)));
		}
		assertEquals("15 sticks at most on a joint", -1, stick(joint, joint(8, 10)));
	}

	@Test
	public void pathsCrossTheWaterOnlyOverAStick() throws Throwable {
		load(0);
		int hut = (Integer) game.get("entryNode"), exit = (Integer) game.get("exitNode");
		int[] path = new int[100];
		// findPath returns the number of nodes it wrote into path, or 0 when the goal cannot be
		// reached.
		assertEquals("startLevel caps the search", 2000, game.num("maxVisits"));
		assertEquals("the anchors over the water are too far apart to walk", 0, game.call("findPath", hut, exit, path, 0, null, 0));
		// joints over the water, one from each bank (posts 1, 2 and anchors 4, 5): more than a walk apart
		int left = joint(7.8, 3.5), right = joint(12.7, 3.5);
		stick(1, left);
		stick(4, left);
		stick(2, right);
		stick(5, right);
		int bridge = stick(left, right);
		int length = (Integer) game.call("findPath", hut, exit, path, 0, null, 0);
		assertTrue(length > 2);
		assertEquals(hut, path[0]);
		assertEquals(exit, path[length - 1]);
		// Each node has 15 slots in this table, from a * 15 to a * 15 + 14. A step counts as a
		// walk when b sits in one of a's slots.
		short[] pairs = (short[]) game.get("adjacencyCosts");
		int crossings = 0;
		for (int i = 1; i < length; i++) {
			int a = path[i - 1], b = path[i];
			boolean walk = false;
			for (int k = a * 15; k < a * 15 + 15; k++) {
				walk |= pairs[k] == b;
			}
			assertTrue("step " + a + "-" + b + " is a stick or a walk", walk || find(a, b) >= 0);
			// The 10-tile line splits the two banks. A step whose ends lie on different sides of
			// it crosses the water.
			if (at(node(a), "x") < 10 * TILE != at(node(b), "x") < 10 * TILE) {
				crossings++;
				assertEquals("the step over the middle of the water is the bridge", bridge, find(a, b));
			}
		}
		assertEquals(1, crossings);

		game.call("breakLink", bridge, false);
		assertFalse(removed(node(left)) || removed(node(right)));
		assertEquals("no stick, no way", 0, game.call("findPath", hut, exit, path, 0, null, 0));
		// With -1 as the goal the search ends at a creature. Here the path is the hut alone, and
		// foundTarget names creature 0.
		assertEquals("a goal of -1: the hut is near a creature", 1, game.call("findPath", hut, -1, path, 0, null, 0));
		assertEquals("the first creature", 0, game.num("foundTarget"));
	}

	@Test
	public void sticksHoldTheirWeightButSnapWhenPulledTooFar() throws Throwable {
		load(1);
		int anchor = 3;
		int joint = joint(10.5, 9), stick = stick(anchor, joint);
		// The joint is put far below the map. One physics step must remove it together with its
		// only stick.
		moveTo(joint, 10.5, -10.5);
		game.call("stepPhysics");
		assertTrue("a joint that falls out of the map goes with its sticks", removed(node(joint)));
		assertTrue(removed(link(stick)));

		load(1);
		joint = joint(10.5, 7);
		stick = stick(anchor, joint);
		for (int i = 0; i < 40; i++) {
			game.call("stepPhysics");
		}
		// The joint starts at 7 tiles, so a y under 6 means it dropped, with y growing upward.
		assertTrue("the joint swings down", at(node(joint), "y") < 6 * TILE);
		assertFalse("the stick holds", removed(link(stick)));
		// Shifting by 10 gives units of TILE / 1024. At 32768 to a tile that is 32 per tile, so
		// the 2-tile stick measures 64, with 15% slack allowed.
		int dx = at(node(joint), "x") - at(node(anchor), "x") >> 10, dy = at(node(joint), "y") - at(node(anchor), "y") >> 10;
		assertEquals("and keeps its length", 64, Math.sqrt(dx * dx + dy * dy), 64 * 0.15);

		// The anchor sits 2 tiles left of the joint. Stretches of 1.3 and 1.4 put the joint 2.6
		// and 2.8 tiles away, at x 11.1 and 11.3.
		for (double stretch : new double[] {1.3, 1.4}) {
			load(1);
			joint = joint(10.5, 7);
			stick = stick(anchor, joint);
			moveTo(joint, 8.5 + 2 * stretch, 7);
			game.call("stepPhysics");
			int tension = at(link(stick), "strain");
			// The stick must be removed exactly when its strain has fallen below -7500.
			assertEquals(stretch + " times as long: tension " + tension, tension < -7500, removed(link(stick)));
			// The joint has no other stick, so it goes exactly when the stick snaps.
			assertEquals(removed(link(stick)), removed(node(joint)));
			assertTrue("a strain near the limit", tension < -5000 && tension > -10000);
		}
		assertTrue("1.4 times as long snaps", removed(link(stick)));
		load(1);
		// An offset of the square root of 2 on each axis makes a 2-tile stick on the diagonal.
		// Moving it out 1.4 times gives 2.8 tiles at the same angle.
		joint = joint(8.5 + Math.sqrt(2), 7 - Math.sqrt(2));
		stick = stick(anchor, joint);
		moveTo(joint, 8.5 + 1.4 * Math.sqrt(2), 7 - 1.4 * Math.sqrt(2));
		game.call("stepPhysics");
		assertTrue("so does a stick down to the right", removed(link(stick)));

		load(2);
		// Moving post 3 in the wall level strains link 0, which carries flags 3, yet it must stay.
		moveTo(3, 7.5, 11);
		game.call("stepPhysics");
		assertFalse("a pre-built stick never snaps", removed(link(0)));
		assertNotEquals(0, at(link(0), "strain"));
	}

	@Test
	public void theBuildingIsSavedAsATikBuildingRecordAndLoadsBack() throws Throwable {
		load(1);
		int anchor = 3, levelNodes = game.num("nodeCount");
		int a = joint(10.5, 7), b = joint(10.5, 5), c = joint(12, 7);
		stick(anchor, a);
		stick(a, b);
		stick(anchor, b);
		// The stick to c is made and then broken, so c goes away. Its node slot and link slot 3
		// stay in the counts, marked removed.
		game.call("breakLink", stick(a, c), false);
		assertTrue(removed(node(c)));
		// The flags are kept now so they can be compared after the building is loaded back into a
		// fresh level.
		int[] flags = new int[levelNodes + 3];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = at(node(i), "flags");
		}
		game.call("saveBuilding");
		byte[] record = (byte[]) game.call("getCachedData", "tik_building_001");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// Record layout: a version byte, the node count, the link count, and then one removed flag
		// per node followed by x, y and flags when present. After the nodes come one removed flag
		// per link followed by nodeA, nodeB and state when present.
		assertEquals("version", 1, in.readByte());
		assertEquals(levelNodes + 3, in.readInt());
		assertEquals(4, in.readInt());
		for (int i = 0; i < levelNodes + 3; i++) {
			assertEquals("node " + i, removed(node(i)), in.readBoolean());
			if (!removed(node(i))) {
				assertArrayEquals("node " + i, new int[] {at(node(i), "x"), at(node(i), "y"), at(node(i), "flags")},
						new int[] {in.readInt(), in.readInt(), in.readInt()});
			}
		}
		for (int i = 0; i < 4; i++) {
			// Only link 3, the broken stick to c, is saved as removed.
			assertEquals("link " + i, i == 3, in.readBoolean());
			if (i < 3) {
				assertArrayEquals("link " + i, new int[] {at(link(i), "nodeA"), at(link(i), "nodeB"), at(link(i), "state")},
						new int[] {in.readInt(), in.readInt(), in.readInt()});
			}
		}
		assertEquals(0, in.available());

		// Reloading the level keeps only its own nodes. loadBuilding must then bring the three
		// built joints back.
		load(1);
		assertEquals(levelNodes, game.num("nodeCount"));
		assertEquals(true, game.call("loadBuilding"));
		assertEquals(levelNodes + 3, game.num("nodeCount"));
		assertTrue(find(anchor, a) >= 0 && find(a, b) >= 0 && find(b, anchor) >= 0);
		assertTrue(removed(node(c)));
		for (int i = 0; i < flags.length; i++) {
			if (i != c) {
				assertEquals("the flags of node " + i + " come back", flags[i], at(node(i), "flags"));
			}
		}
		assertEquals(10 * TILE + TILE / 2, at(node(a), "x"));
		// Only the three sticks still standing count. The broken one does not.
		assertEquals("three pieces used", 3, game.num("linksUsed"));
	}
}
