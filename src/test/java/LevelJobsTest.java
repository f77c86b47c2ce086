import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of a running level, played on the first level "gap" through the keys: building, the run, the result
 * menus, pause, and what lasts across a restart. Positions are in tiles (Game.TILE). A run plays with the fast
 * clock (frames of 100 ms game time, the level's own 33 ms ticks unchanged): a minute of game time in about ten
 * seconds.
 */
public class LevelJobsTest {
	private static final int TILE = Game.TILE;
	/** Nodes of gap: the huts, the posts on the banks, the anchors above them, the two anchors over the water. */
	private static final int HUT = 0, POST_L = 1, POST_R = 2, EXIT = 3, ANCHOR_L = 4, ANCHOR_R = 5, HIGH_L = 6;
	/** Unit states (GameScreen ST_*) */
	private static final int AT_EXIT = 4, LOST = 6, DRAGGING = 8;

	private Game game;

	@After
	public void stopGame() throws Throwable {
		if (game != null) {
			game.stop();
		}
	}

	private Object node(int i) throws Throwable {
		return ((Object[]) game.get("nodes"))[i];
	}

	private Object link(int i) throws Throwable {
		return ((Object[]) game.get("links"))[i];
	}

	private int at(Object object, String field) throws Throwable {
		return (Integer) Game.of(object, field);
	}

	private int find(int a, int b) throws Throwable {
		return (Integer) game.call("findLink", a, b);
	}

	private int used() throws Throwable {
		return game.num("brokenLinkCount");
	}

	private Object cell() throws Throwable {
		return ((Object[]) game.get("cells"))[0];
	}

	private int snapped() throws Throwable {
		int count = 0;
		for (int i = 0; i < game.num("linkCount"); i++) {
			count += (Boolean) Game.of(link(i), "removed") ? 1 : 0;
		}
		return count;
	}

	private int unitsIn(int state) throws Throwable {
		int count = 0;
		for (int i = 0; i < game.num("unitTotal"); i++) {
			count += at(((Object[]) game.get("units"))[i], "state") == state ? 1 : 0;
		}
		return count;
	}

	/** Joint 12 from the left post and its anchor, 13 from the right ones, the deck 12-13, joint 14 over it. */
	private void buildTheBridge() throws Throwable {
		game.build(8.5, 3.6);
		game.build(11.5, 3.6);
		game.build(10, 3.6);
		game.build(10, 5.2);
		assertEquals(15, game.num("nodeCount"));
		assertEquals(7, used());
	}

	@Test
	public void aBridgeCarriesTheWalkersOverTheWaterAndWinsTheLevel() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		buildTheBridge();
		game.build(9.6, 6.0);
		assertTrue("joint 14 hangs from the anchor over the water", find(14, HIGH_L) >= 0);
		int builtY = at(node(12), "y");
		game.startRun();
		assertEquals("a run counted", 1, game.saveData()[8]);
		game.fastClock(true);
		int rescuesBeforeTheWater = -1, sag = 0;
		while (game.num("mode") == 2) {
			int ahead = 0, onTheBridge = 0;
			for (int i = 0; i < game.num("unitTotal"); i++) {
				int x = at(((Object[]) game.get("units"))[i], "x");
				ahead = Math.max(ahead, x);
				onTheBridge += x > 7 * TILE && x < 13 * TILE ? 1 : 0;
			}
			if (ahead > 7 * TILE && rescuesBeforeTheWater < 0) {
				rescuesBeforeTheWater = game.num("killCount");
			}
			if (onTheBridge > 0) {
				sag = Math.max(sag, builtY - at(node(12), "y"));
			}
			assertEquals("no stick snaps", 0, snapped());
			Thread.sleep(10);
		}
		assertEquals("the two creatures by the hut are taken first", 2, rescuesBeforeTheWater);
		assertTrue("the bridge sags under the walkers", sag > TILE / 8);
		assertEquals("won", 5, game.num("mode"));
		assertEquals("every creature taken", 5, game.num("killCount"));
		assertEquals(5, unitsIn(AT_EXIT) + unitsIn(DRAGGING));
		assertEquals("the medal", true, Game.of(cell(), "completed"));
		assertEquals(5, Game.of(cell(), "progress"));
		assertEquals("no piece left for the bonus", 0, Game.of(cell(), "bonusProgress"));
		game.waitFor("the result screen", () -> game.bool("closing") && game.num("closeKind") == 8);
		game.waitFor("the medal message", () -> game.bool("bannerHidden"));
		assertEquals(game.label(42), game.get("pendingText"));
		Thread.sleep(800);
		game.key(Game.FIRE);
		game.waitFor("the menu of a won level", () -> !game.bool("animating2") && game.screenId() == 8);
		assertEquals("Continue", 21, game.item());
		game.key(Game.DOWN);
		assertEquals("Try again", 18, game.item());
		game.key(Game.DOWN);
		game.choose(21);
		game.waitFor("the level grid", () -> !game.bool("animating2") && game.screenId() == 13);
		assertEquals("no level in progress", 0, game.saveData()[25]);
		assertEquals("the new medal is shown on the grid", 2, Game.of(cell(), "status"));

		game.exit();
		game = Game.toMenu(Game.start());
		assertEquals("the medal lasts", true, Game.of(cell(), "completed"));
		assertEquals(5, Game.of(cell(), "progress"));
		assertEquals(2, Game.of(cell(), "status"));
		assertEquals(1, game.saveData()[8]);
	}
}
