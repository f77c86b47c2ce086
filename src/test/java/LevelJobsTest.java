/*
 * Plays the first level, gap, through Game and checks building, the run and the menus by reading
 * the level's arrays (nodes, links, units, creatures, levelRecords) by reflection. Small helpers
 * read a node, a link or a field, count broken sticks and units in a state, and look sticks up
 * through the game's own findLink. buildTheBridge and moveCursor drive the cursor, and
 * runToTheResultMenu lets a run play out with the fast clock. Each test starts a fresh player and
 * calls playFirstLevel then toBuilding in that order, since the hint and fly-over come first;
 * stopGame ends the thread after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The jobs of a running level, played on the first level "gap" through the keys: building, the run, the result
 * menus, pause, and what lasts across a restart. The building job moves the cursor with the arrows; the others put
 * the cursor straight on its point (Game.cursor) before fire. Positions are in tiles (Game.TILE). A run plays with
 * the fast clock (frames of 100 ms game time, the level's own 33 ms ticks unchanged): a minute of game time in
 * about ten seconds.
 */
public class LevelJobsTest {
	private static final int TILE = Game.TILE;
	/** Nodes of gap: the posts on the banks, the anchors above them, the left one of the two over the water. */
	private static final int POST_L = 1, POST_R = 2, ANCHOR_L = 4, ANCHOR_R = 5, HIGH_L = 6;
	/** Unit states (GameScreen ST_*) */
	private static final int AT_EXIT = 4, LOST = 6, DRAGGING = 8;

	/**
	 * exitAndResume replaces this with a new run, so stopGame always ends the latest one.
	 */
	private Game game;

	@After
	public void stopGame() throws Throwable {
		if (game != null) {
			game.stop();
		}
	}

	private Object node(int i) throws Exception {
		return ((Object[]) game.get("nodes"))[i];
	}

	private Object link(int i) throws Exception {
		return ((Object[]) game.get("links"))[i];
	}

	private int at(Object object, String field) throws Exception {
		return (Integer) Game.of(object, field);
	}

	/**
	 * findLink gives the stick's index between two joints, or -1 when there is none; the tests
	 * read >= 0 as built.
	 */
	private int find(int a, int b) throws Throwable {
		return (Integer) game.call("findLink", a, b);
	}

	/**
	 * Pieces taken from the budget: a new joint costs its two sticks, and a single stick costs
	 * one.
	 */
	private int used() throws Exception {
		return game.num("linksUsed");
	}

	/**
	 * Record 0 belongs to the first level, the one these tests play.
	 */
	private Object cell() throws Exception {
		return ((Object[]) game.get("levelRecords"))[0];
	}

	/**
	 * A broken stick is one marked removed; only the first linkCount entries of links are in use.
	 */
	private int snapped() throws Exception {
		int count = 0;
		for (int i = 0; i < game.num("linkCount"); i++) {
			count += (Boolean) Game.of(link(i), "removed") ? 1 : 0;
		}
		return count;
	}

	/**
	 * Counts the units among the first unitTotal entries whose state matches.
	 */
	private int unitsIn(int state) throws Exception {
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
		// 12 level nodes plus three new joints make 15. The pieces are 2 + 2 for the joints, 1 for
		// the deck and 2 for joint 14, so 7.
		assertEquals(15, game.num("nodeCount"));
		assertEquals(7, used());
	}

	/**
	 * The build cursor sits at the screen centre, so the negated camera target divided by TILE is
	 * its point in tiles.
	 */
	private double cursorX() throws Exception {
		return -game.num("cameraTargetX") / (double) TILE;
	}

	private double pendingScreen() throws Exception {
		return -game.num("cameraTargetY") / (double) TILE;
	}

	/**
	 * Moves the build cursor with the arrows as a player does: an arrow held while the point is far (the camera
	 * speeds up, and after the release it slides on: about speed * speed / 1500 units), then single presses.
	 */
	private void moveCursor(double x, double y) throws Throwable {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// X is settled first, then Y, each with up to 40 presses.
		for (int axis = 0; axis < 2; axis++) {
			String speed = axis == 0 ? "scrollSpeedX" : "scrollSpeedY";
			for (int press = 0; press < 40; press++) {
				double away = axis == 0 ? x - cursorX() : y - pendingScreen();
				// Within 0.1 tile counts as there, the same tolerance as the asserts after the
				// loop.
				if (Math.abs(away) < 0.1) {
					break;
				}
				int key = axis == 0 ? away > 0 ? Game.RIGHT : Game.LEFT : away > 0 ? Game.UP : Game.DOWN;
				double sign = Math.signum(away), from = axis == 0 ? cursorX() : pendingScreen();
				// Under 0.6 tile away a single press is used; farther away, the arrow is held
				// down.
				if (Math.abs(away) < 0.6) {
					game.key(key);
				} else {
					display.keyPressed(key);
					long end = System.currentTimeMillis() + 2000;
					// The arrow is released once the distance left is under the expected slide
					// (speed squared / 1500) plus a quarter tile. At speed 3000 the slide is 6000
					// units, so the release comes 6000 + 8192 units short. The 2 s cap ends a hold
					// that never gets there.
					while ((axis == 0 ? x - cursorX() : y - pendingScreen()) * sign * TILE > Math.pow(game.num(speed), 2) / 1500
							+ TILE / 4 && System.currentTimeMillis() < end) {
						Thread.sleep(2);
					}
					display.keyReleased(key);
					// The next press is measured from where the camera has come to rest.
					game.waitFor("the camera to stop", () -> game.num(speed) == 0);
				}
				// Each press must move toward the target; an overshoot flips the sign of away, and
				// the next press goes the other way.
				assertTrue("the arrow moves the cursor its way", ((axis == 0 ? cursorX() : pendingScreen()) - from) * sign > 0);
			}
		}
		assertEquals(x, cursorX(), 0.1);
		assertEquals(y, pendingScreen(), 0.1);
	}

	@Test
	public void theArrowsAndFireBuildJointsAndSticksWithinTheBudgetAndRemoveOne() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		assertEquals("the cursor starts at the entry", 1.5, cursorX(), 0.01);
		assertEquals("the budget", 8, game.num("linkBudget"));
		moveCursor(8.5, 3.6);
		// buildAction is the cursor's action at its point: 0 makes a joint, 1 a stick, 2 removes a
		// stick.
		assertEquals("by the two anchors of the left bank: a new joint", 0, game.num("buildAction"));
		game.key(Game.FIRE);
		assertEquals(13, game.num("nodeCount"));
		assertEquals("a joint and two sticks: two pieces", 2, used());
		assertTrue(find(POST_L, 12) >= 0 && find(ANCHOR_L, 12) >= 0);
		assertEquals("the joint at the cursor", 8.5, at(node(12), "x") / (double) TILE, 0.3);
		assertEquals(3.6, at(node(12), "y") / (double) TILE, 0.3);
		moveCursor(11.5, 3.6);
		game.key(Game.FIRE);
		assertTrue(find(POST_R, 13) >= 0 && find(ANCHOR_R, 13) >= 0);
		moveCursor(10, 3.6);
		assertEquals("between two joints: a stick", 1, game.num("buildAction"));
		game.key(Game.FIRE);
		assertTrue(find(12, 13) >= 0);
		assertEquals(5, used());
		moveCursor(10, 5.2);
		game.key(Game.FIRE);
		assertTrue(find(12, 14) >= 0 && find(13, 14) >= 0);
		assertEquals(7, used());

		moveCursor(5, 5);
		assertEquals(0, game.num("buildAction"));
		game.key(Game.FIRE);
		// With a budget of 8 and 7 used, a joint needs two sticks, so FIRE with one piece left
		// builds nothing.
		assertEquals("one piece left: no joint", 15, game.num("nodeCount"));
		assertEquals(7, used());
		moveCursor(9.6, 6);
		assertEquals(1, game.num("buildAction"));
		// A stick alone costs one piece, which brings the count to 8 of 8.
		game.key(Game.FIRE);
		int hanger = find(14, HIGH_L);
		assertTrue("but a stick", hanger >= 0);
		assertEquals(8, used());
		moveCursor(10.2, 6);
		assertEquals(1, game.num("buildAction"));
		game.key(Game.FIRE);
		// Node 7 would take the second stick; with the budget spent, findLink gives -1.
		assertEquals("no piece left: no stick", -1, find(14, HIGH_L + 1));

		moveCursor(9.8, 6.1);
		// Right on the hanger the action is remove, and its piece goes back to the budget.
		assertEquals("on a stick: remove it", 2, game.num("buildAction"));
		game.key(Game.FIRE);
		assertTrue((Boolean) Game.of(link(hanger), "removed"));
		assertEquals("its piece comes back", 7, used());
		assertFalse("the joint keeps its other sticks", (Boolean) Game.of(node(14), "removed"));
	}

	@Test
	public void aBridgeCarriesTheWalkersOverTheWaterAndWinsTheLevel() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		buildTheBridge();
		// The hanger from joint 14 up to the anchor over the water is the eighth piece.
		game.build(9.6, 6.0);
		assertTrue("joint 14 hangs from the anchor over the water", find(14, HIGH_L) >= 0);
		// Joint 12's built height, kept to measure how far the deck sinks under load.
		int builtY = at(node(12), "y");
		game.startRun();
		assertEquals("a run counted", 1, game.saveData()[8]);
		game.fastClock(true);
		int rescuesBeforeTheWater = -1, sag = 0;
		// Mode 2 is the run; the loop samples about every 10 ms until it ends.
		while (game.num("mode") == 2) {
			int ahead = 0, onTheBridge = 0;
			for (int i = 0; i < game.num("unitTotal"); i++) {
				int x = at(((Object[]) game.get("units"))[i], "x");
				ahead = Math.max(ahead, x);
				// A walker between 7 and 13 tiles across is on the span over the water.
				onTheBridge += x > 7 * TILE && x < 13 * TILE ? 1 : 0;
			}
			// The first time any walker passes 7 tiles, the rescues so far are remembered: those
			// made before the water.
			if (ahead > 7 * TILE && rescuesBeforeTheWater < 0) {
				rescuesBeforeTheWater = game.num("pickedUpCount");
			}
			if (onTheBridge > 0) {
				// World y points up, so built minus current y is the sag; the largest value seen
				// under load is kept.
				sag = Math.max(sag, builtY - at(node(12), "y"));
			}
			assertEquals("no stick snaps", 0, snapped());
			Thread.sleep(10);
		}
		assertEquals("the two creatures by the hut are taken first", 2, rescuesBeforeTheWater);
		// More than an eighth of a tile is 4096 units.
		assertTrue("the bridge sags under the walkers", sag > TILE / 8);
		assertEquals("won", 5, game.num("mode"));
		assertEquals("every creature taken", 5, game.num("pickedUpCount"));
		// Every unit ends either at the exit or dragging.
		assertEquals(5, unitsIn(AT_EXIT) + unitsIn(DRAGGING));
		assertEquals("the medal", true, Game.of(cell(), "completed"));
		assertEquals(5, Game.of(cell(), "progress"));
		assertEquals("no piece left for the bonus", 0, Game.of(cell(), "bonusProgress"));
		game.waitFor("the result screen", () -> game.bool("closing") && game.num("closeKind") == 8);
		game.waitFor("the medal message", () -> game.bool("messageShowing"));
		assertEquals(game.label(42), game.get("pendingText"));
		Thread.sleep(800);
		game.key(Game.FIRE);
		game.waitFor("the menu of a won level", () -> !game.bool("playingLevel") && game.screenId() == 8);
		assertEquals("Continue", 21, game.item());
		game.key(Game.DOWN);
		assertEquals("Try again", 18, game.item());
		// The list wraps, so after Try again choose finds Continue again further down.
		game.key(Game.DOWN);
		game.choose(21);
		game.waitFor("the level grid", () -> !game.bool("playingLevel") && game.screenId() == 13);
		// Save byte 25 is 1 while a level is in progress and 0 once the level is left.
		assertEquals("no level in progress", 0, game.saveData()[25]);
		assertEquals("the new medal is shown on the grid", 2, Game.of(cell(), "status"));
		game.waitFor("the message of the first rescue of all five", () -> game.bool("messageShowing"));
		Thread.sleep(800);
		game.key(Game.FIRE);
		game.waitFor("the message closed", () -> !game.bool("messageShowing"));
		assertEquals("the level's title again", game.label(104), game.get("pendingText"));

		// The medal, its grid status and the run count are read back after a restart.
		game.exit();
		game = Game.toMenu(Game.start());
		assertEquals("the medal lasts", true, Game.of(cell(), "completed"));
		assertEquals(5, Game.of(cell(), "progress"));
		assertEquals(2, Game.of(cell(), "status"));
		assertEquals(1, game.saveData()[8]);
	}

	/** Runs with the fast clock until the run has ended and its result menu is open. */
	private void runToTheResultMenu(int screen) throws Throwable {
		game.fastClock(true);
		// A won run first sets closing, a lost one leaves mode 2, so either one ends the first
		// wait.
		game.waitFor("the end of the run", () -> game.num("mode") != 2 || game.bool("closing"));
		game.waitFor("the result menu " + screen, () -> !game.bool("playingLevel") && game.screenId() == screen);
		// The clock goes back to real time once the menu is open, so later keys and waits run at
		// the normal pace.
		game.fastClock(false);
	}

	@Test
	public void aBridgeWithoutItsHangerSagsIntoTheWaterThatBreaksItTheRunFailsAndEditBringsItBack() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		buildTheBridge();
		// Joint 12's built position, kept to check that editing restores it exactly.
		int builtX = at(node(12), "x"), builtY = at(node(12), "y");
		game.startRun();
		game.fastClock(true);
		// Without the hanger the deck sags; the wait ends at the first broken stick or at the end
		// of the run.
		game.waitFor("a stick to break", () -> snapped() > 0 || game.num("mode") != 2);
		assertEquals("broken during the run", 2, game.num("mode"));
		// Below 3 tiles plus 1/32 of a tile, which is 98304 + 1024 = 99328 units.
		assertTrue("joint 12 sank to the water", at(node(12), "y") < 3 * TILE + TILE / 32);
		// the run goes on while this is read, so other joints may reach the water meanwhile
		for (int i = 0; i < game.num("linkCount"); i++) {
			if (at(link(i), "nodeA") == 12 || at(link(i), "nodeB") == 12) {
				assertEquals("the water breaks every stick of the joint: " + i, true, Game.of(link(i), "removed"));
			}
			// Every stick's strain stays under 7500, so the breaks come from the water and not
			// from overload.
			assertTrue("not the strain", Math.abs(at(link(i), "strain")) < 7500);
		}
		int onTheBridge = 0;
		for (int i = 0; i < game.num("unitTotal"); i++) {
			int x = at(((Object[]) game.get("units"))[i], "x");
			onTheBridge += x > 7 * TILE && x < 13 * TILE ? 1 : 0;
		}
		assertTrue("under the walkers on the bridge", onTheBridge > 1);
		game.waitFor("walkers lost in the water", () -> unitsIn(LOST) > 0 || game.num("mode") != 2);
		assertTrue("the joint goes with its sticks", (Boolean) Game.of(node(12), "removed"));
		// Screen 10 is the result menu of a lost run.
		runToTheResultMenu(10);
		assertEquals("a failed run counts", 1, Game.of(cell(), "losses"));
		assertEquals("no medal", false, Game.of(cell(), "completed"));
		assertEquals("Edit building", 17, game.item());
		game.key(Game.DOWN);
		assertEquals("Try again", 19, game.item());
		game.key(Game.DOWN);
		assertEquals("Quit", 22, game.item());
		// Edit building brings back the building as it was before the run, every stick whole and
		// no walkers out.
		game.choose(17);
		game.waitFor("building again", () -> game.bool("playingLevel") && game.num("mode") == 0);
		assertEquals("the bridge is back as built", 0, snapped());
		assertFalse((Boolean) Game.of(node(12), "removed"));
		assertArrayEquals(new int[] {builtX, builtY}, new int[] {at(node(12), "x"), at(node(12), "y")});
		assertEquals(7, used());
		assertEquals("no walkers out", 0, game.num("unitTotal"));
	}

	@Test
	public void tryAgainAfterAFailedRunGoesBackToBuildingWithTheWholeBudget() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		// The count of white pixels in the bottom right stands for the Pause label; the same count
		// later shows that it is drawn again.
		int pauseLabel = whiteUnderTheSoftKeys();
		assertTrue("the Pause label", pauseLabel > 0);
		// A single joint built near the second creature, which the failed run leaves hanging on
		// stick 0.
		game.build(4.6, 3.55);
		game.startRun();
		runToTheResultMenu(10);
		Object creature = ((Object[]) game.get("creatures"))[1];
		assertEquals("the second creature hangs on the stick built over it", 0, Game.of(creature, "linkIndex"));
		// Waits until the result menu's background has been painted over the frames of the run
		// before a key is pressed.
		game.waitFor("the menu's tiled background over the frames before", () -> game.pixel(180, 245) == 0x1AAEFE);
		game.choose(19);
		game.waitFor("building again", () -> game.bool("playingLevel") && game.num("mode") == 0);
		assertEquals("no walkers out", 0, game.num("unitTotal"));
		assertEquals("back home, it lets go of the stick", -1, Game.of(creature, "linkIndex"));
		game.waitFor("the Pause label again", () -> whiteUnderTheSoftKeys() == pauseLabel);
		// The earlier joint is still standing and keeps its 2 pieces; the new one adds 2, so 4.
		game.build(8.5, 3.6);
		assertEquals(4, used());
		game.startRun();
		game.waitFor("the first walker of the new run", () -> game.num("unitTotal") == 1);
	}

	/** The white of the soft key labels in the bottom right corner. */
	private int whiteUnderTheSoftKeys() throws Exception {
		int count = 0;
		// The bottom right of the 240 x 320 screen: x from 120 to 239, y from 290 to 319.
		for (int x = 120; x < 240; x++) {
			for (int y = 290; y < 320; y++) {
				count += game.pixel(x, y) == 0xFFFFFF ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void quitAfterAFailedRunLeavesForTheLevelGrid() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		game.startRun();
		// the walkers out with the fast clock, the rest of the run at the real one: no key for more than 10 s
		game.fastClock(true);
		game.waitFor("the walkers out", () -> game.num("unitTotal") == 5);
		game.fastClock(false);
		// At real time, up to 30 s for the run to end and result screen 10 to open.
		for (int i = 0; i < 100 && (game.bool("playingLevel") || game.screenId() != 10); i++) {
			Thread.sleep(300);
		}
		assertEquals("nobody got past the bank", "Stuck!", game.label(game.num("failCaptionId")));
		int frame = game.num("frameTime");
		// A second of game time after the menu appears lets it finish sliding in before choose
		// presses its keys.
		game.waitFor("the menu to go on sliding in", () -> game.num("frameTime") - frame > 1000);
		game.choose(22);
		// screenTop above 0 shows the level grid back on the menu stack.
		game.waitFor("the level left", () -> !game.bool("playingLevel") && game.num("screenTop") > 0);
		assertEquals("no level in progress", 0, game.saveData()[25]);
		assertEquals("back on the level grid", 13, game.screenId());
	}

	@Test
	public void theNextLevelChosenAfterLeavingALevelWithPiecesUsedHasItsWholeBudget() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		game.build(8.5, 3.6);
		assertEquals(2, used());
		// RSK opens the pause menu, and Quit, item 22, leaves for the grid with two pieces used.
		game.key(Game.RSK);
		game.choose(22);
		game.waitFor("the level grid", () -> !game.bool("playingLevel") && game.screenId() == 13 && game.num("phase") == 0);
		// RIGHT moves to column 1, the second level, whose budget is 12.
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		game.waitFor("the level", () -> game.bool("playingLevel"));
		assertEquals("the second level, cliff", 1, game.num("levelColumn"));
		game.toBuilding();
		assertEquals("no piece used", 0, used());
		assertEquals("of its budget", 12, game.num("linkBudget"));
		int nodes = game.num("nodeCount");
		game.build(10.5, 7.6);
		assertEquals("a joint from the post and the anchor on the cliff", nodes + 1, game.num("nodeCount"));
		assertEquals(2, used());
	}

	@Test
	public void pauseResumesRestartsAfterItsQuestionAndQuitKeepsTheBuilding() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		game.toBuilding();
		game.build(8.5, 3.6);
		// RSK while building opens pause screen 2, where Resume, item 8, goes back to the level.
		game.key(Game.RSK);
		assertFalse(game.bool("playingLevel"));
		assertEquals("the pause menu while building", 2, game.screenId());
		assertEquals("Resume", 8, game.item());
		game.key(Game.FIRE);
		game.waitFor("the level", () -> game.bool("playingLevel"));
		assertEquals(0, game.num("mode"));
		assertEquals("the joint is still there", 2, used());

		game.startRun();
		game.waitFor("a walker out", () -> game.num("unitTotal") > 0);
		// During a run the pause menu is screen 14.
		game.key(Game.RSK);
		game.waitFor("the pause menu of a run", () -> !game.bool("playingLevel") && game.screenId() == 14);
		// frameTick is the level's tick count; the same value after 300 ms shows that the run is
		// held.
		int tick = game.num("frameTick");
		Thread.sleep(300);
		assertEquals("the run stands still", tick, game.num("frameTick"));
		game.key(Game.FIRE);
		game.waitFor("the run goes on", () -> game.bool("playingLevel") && game.num("frameTick") > tick);
		assertEquals(2, game.num("mode"));

		// a call comes in: the phone shows another screen; the run stands still and is paused when the game is back
		Display display = Display.getDisplay(game.midlet);
		Displayable canvas = display.getCurrent();
		// Showing a Form hides the game canvas; while hidden, the game sets needsReset.
		display.setCurrent(new Form("call"));
		game.waitFor("the pause key of the hidden game", () -> game.bool("needsReset"));
		int hiddenTick = game.num("frameTick");
		Thread.sleep(500);
		assertEquals("the run stands still while hidden", hiddenTick, game.num("frameTick"));
		// Back on the canvas, the game opens the run's pause menu instead of going on with the
		// run.
		display.setCurrent(canvas);
		game.waitFor("the pause menu of a run", () -> !game.bool("playingLevel") && game.screenId() == 14);
		// Restart, item 15, asks first with label 24.
		game.choose(15);
		assertTrue("Restart asks first", game.bool("confirmShowing"));
		assertEquals(game.label(24), game.get("dialogText"));
		game.key(Game.RSK);
		assertFalse("No", game.bool("confirmShowing"));
		assertEquals(14, game.screenId());
		assertEquals(2, used());
		// FIRE reopens the question and LSK confirms; mode 3 is the level from its start, before
		// building.
		game.key(Game.FIRE);
		game.key(Game.LSK);
		game.waitFor("the level from the start", () -> game.bool("playingLevel") && game.num("mode") == 3);
		// 12 nodes are the level's own, without the joint built before.
		assertEquals("the building is gone", 12, game.num("nodeCount"));
		assertEquals(0, used());
		game.toBuilding();
		game.build(11.5, 3.6);
		game.key(Game.RSK);
		game.choose(22);
		game.waitFor("the level grid", () -> !game.bool("playingLevel") && game.screenId() == 13);
		assertEquals(0, game.saveData()[25]);
		// Quitting writes the building to the cache; byte 4 holds its node count, the 12 level
		// nodes plus the joint at 11.5, 3.6.
		byte[] building = (byte[]) game.call("getCachedData", "tik_building_000");
		assertEquals("the building saved on the way out: 13 nodes", 13, building[4]);
	}

	/** Leaves as the phone does (destroyApp) and starts again: the level in progress comes back without the menus. */
	private void exitAndResume() throws Throwable {
		game.exit();
		game = Game.start();
		// LSK answers the sound question and FIRE passes the intro; with a level in progress, the
		// game goes straight back into it.
		game.key(Game.LSK);
		game.waitFor("the levels loaded", () -> game.bool("gameDataLoaded"));
		game.key(Game.FIRE);
		game.waitFor("the level again, without the menus", () -> game.bool("playingLevel"));
	}

	@Test
	public void anUnfinishedLevelComesBackAtStartWithTheBuildingOfItsLastRun() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.playFirstLevel();
		// Save bytes 23, 24 and 25 hold the last island, the last level and the level in progress.
		assertArrayEquals("the level in progress", new byte[] {1, 1, 1}, new byte[] {game.saveData()[23],
				game.saveData()[24], game.saveData()[25]});
		game.toBuilding();
		game.build(8.5, 3.6);
		game.build(11.5, 3.6);
		game.startRun();
		// The run is under way when the game exits; on return, the level is back before building.
		exitAndResume();
		// Board, row and column are all 0, which is the first level again.
		assertArrayEquals(new int[] {0, 0, 0}, new int[] {game.num("boardIndex"), game.num("levelRow"), game.num("levelColumn")});
		game.toBuilding();
		// 12 level nodes plus the two joints built before the run make 14, and the joints' four
		// sticks make 4 pieces.
		assertEquals(14, game.num("nodeCount"));
		assertTrue(find(POST_L, 12) >= 0 && find(ANCHOR_L, 12) >= 0 && find(POST_R, 13) >= 0 && find(ANCHOR_R, 13) >= 0);
		assertEquals(4, used());
		assertEquals("the run was counted", 1, game.saveData()[8]);

		game.build(10, 3.6);
		// The deck stick makes 5 pieces, which must also come back after the second restart.
		int built = used();
		exitAndResume();
		game.toBuilding();
		assertEquals("with the pieces built after the run", built, used());
	}
}
