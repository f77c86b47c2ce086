/*
 * Drives each menu job of the game from start to finish through Game. Every test starts a new
 * player with Game.fresh, or restarts with Game.start to check what was saved. It presses keys as
 * a player would, then checks the game's static fields, its save bytes, its level records or
 * painted pixels, all read back by reflection. The game field holds the current run, and stopGame
 * ends its thread after each test. Where a job needs progress that would take minutes to earn, the
 * test writes the level records or save bytes directly before pressing the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * One test a job of the menus, played through the keys as a player plays it; the jobs of a running level are in
 * LevelJobsTest. Winning a level takes about a minute of game time (some ten seconds with the fast clock), so where
 * a job needs many medals or played levels (three for an island, all 45 for an award, a medal to erase) they are
 * put into the game's level records (cells) before the job starts, each place saying so.
 */
public class JobsTest {
	/**
	 * Game.pixel keeps only the low 24 bits, so this is compared without alpha; the build cursor's
	 * 16 x 16 box is found by this colour at its four corners.
	 */
	private static final int GREY = 0x909090;
	/**
	 * Reassigned whenever a test restarts the game, so the After hook always stops the latest run;
	 * null until a test has started one.
	 */
	private Game game;

	@After
	public void stopGame() throws Throwable {
		// stop ends the thread without saving, so nothing of a test is written on the way out; the
		// next fresh() deletes the records anyway.
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void startLoadsTheDataAsksForSoundAndOpensTheMainMenu() throws Throwable {
		game = Game.fresh();
		// Label 18 can already be read while the sound question is open, before any key is
		// pressed.
		assertEquals("Loading", ((String[]) game.get("labels"))[18]);
		assertTrue("the sound question is open", game.bool("confirmShowing"));
		assertEquals(7, game.num("confirmCommand"));
		// The left soft key answers Yes: save byte 0 becomes 1 and byte 1 gets the starting volume
		// 64.
		game.key(Game.LSK);
		assertEquals("sound on", 1, game.saveData()[0]);
		assertEquals("volume", 64, game.saveData()[1]);
		Game.toMenu(game);
		// All 45 level scripts and the first edge table row are loaded by the time toMenu reaches
		// the main menu.
		assertEquals(45, ((byte[][]) game.get("levelScripts")).length);
		assertNotNull(((short[][]) game.get("edgeTable"))[0]);
		assertFalse(game.bool("confirmShowing"));
		// the phone's clock set back an hour: the game goes on
		for (int i = 0; i < 20; i++) {
			// Writing lastTimeMs an hour ahead of the host clock makes the game see its clock go
			// backwards. This is repeated 20 times over about 100 ms so several frames meet it.
			// The following key must still be taken, and key() times out if the main loop stalled.
			game.set("lastTimeMs", (int) System.currentTimeMillis() + 3600000);
			Thread.sleep(5);
		}
		game.key(Game.DOWN);
		// From Play, on the first row, one step down lands on Awards, item 24.
		assertEquals("Awards", 24, game.item());
	}

	@Test
	public void menusOpenASubmenuAndGoBackToTheSameRow() throws Throwable {
		game = Game.toMenu(Game.fresh());
		assertEquals("Play is on the first row", 1, game.item());
		game.key(Game.UP);
		assertEquals("up from the first row goes round to Exit", 5, game.item());
		// choose only walks down, so the cursor goes back to Play first, then down through the
		// rows until Options, item 0.
		game.key(Game.DOWN);
		game.choose(0);
		assertEquals("Options opens screen 1", 1, game.screenId());
		assertEquals("the options list starts on Sound", 4, game.item());
		// RSK is Back here: the screen stack pops from screen 1 to screen 0, and the cursor
		// returns to the row that opened the submenu.
		game.key(Game.RSK);
		assertEquals("Back returns to the main menu", 0, game.screenId());
		assertEquals("on the Options row", 0, game.item());
	}

	@Test
	public void optionsChangeSoundVolumeAndVibrationAndKeepThemAfterARestart() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(0);
		// Each LEFT lowers the volume by 8: 64 -> 56 -> 48.
		game.keys(Game.LEFT, Game.LEFT);
		assertEquals("two steps down from 64", 48, game.saveData()[1]);
		// FIRE on the volume row toggles mute. At 48 it goes to 0 with the sound off, and at 0 it
		// jumps to full 64 with the sound on.
		game.key(Game.FIRE);
		assertEquals("select mutes", 0, game.saveData()[1]);
		assertEquals("and turns the sound off", 0, game.saveData()[0]);
		game.key(Game.FIRE);
		assertEquals("select again gives full volume", 64, game.saveData()[1]);
		assertEquals(1, game.saveData()[0]);
		// RIGHT at 64 wraps to 0, which also turns the sound off. Three more steps of 8 give 24
		// and turn it back on.
		game.key(Game.RIGHT);
		assertEquals("up from full goes round to 0", 0, game.saveData()[1]);
		assertEquals(0, game.saveData()[0]);
		game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		assertEquals(24, game.saveData()[1]);
		assertEquals(1, game.saveData()[0]);
		// Item 6 toggles vibration, kept in save byte 2.
		game.choose(6);
		assertEquals("vibration on", 1, game.saveData()[2]);
		// exit goes through destroyApp, which writes the settings; start then reloads them from
		// the file record store under target/home.
		game.exit();
		game = Game.toMenu(Game.start());
		// toMenu answers Yes again, which gives 64 in a fresh game; here the saved 24 outlasts
		// that answer.
		assertEquals("the volume is back after the sound question", 24, game.saveData()[1]);
		assertEquals(1, game.saveData()[2]);
	}

	@Test
	public void mirrorCursorInOptionsTurnsTheBuildCursorAndLastsAfterARestart() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(0);
		// Item 20 is the cursor option, kept in save byte 10 and starting at 1; FIRE steps it to
		// 2.
		game.choose(20);
		assertEquals(1, game.saveData()[10]);
		game.key(Game.FIRE);
		assertEquals("the second choice mirrors", 2, game.saveData()[10]);
		game.exit();
		game = Game.toMenu(Game.start());
		assertEquals("kept after a restart", 2, game.saveData()[10]);
		game.playFirstLevel();
		game.toBuilding();
		// The cursor is placed at tile (10, 11); the check below finds its box on the painted
		// screen from the camera position.
		game.cursor(10, 11);
		// the cursor is a pointer from the top-left corner of its 16 x 16 box, mirrored from the top-right corner
		game.waitFor("the mirrored cursor", () -> {
			// The box's left edge is the camera offset in tiles times 18 pixels a tile, plus the
			// screen centre 120, minus half the 16-pixel box. With the camera already on its
			// target, x = 120 - 8 = 112.
			int x = (game.num("levelCameraX") - game.num("cameraTargetX")) * 18 / Game.TILE + 120 - 8;
			// World y points up, so the offset is negated for screen y, around the centre row 160.
			int y = -(game.num("levelCameraY") - game.num("cameraTargetY")) * 18 / Game.TILE + 160 - 8;
			// The box is looked for within 2 pixels either way of the computed corner, since the
			// computed spot and the painted frame need not agree exactly.
			for (int left = x - 2; left <= x + 2; left++) {
				for (int top = y - 2; top <= y + 2; top++) {
					if (game.pixel(left, top) == GREY && game.pixel(left + 15, top) == GREY && game.pixel(left, top + 15) == GREY
							&& game.pixel(left + 15, top + 15) == GREY) {
						// In a box with four grey corners, the mirrored pointer is grey near the
						// top-right (12, 3) and not near the top-left (3, 3). A false result keeps
						// waitFor polling.
						return game.pixel(left + 12, top + 3) == GREY && game.pixel(left + 3, top + 3) != GREY;
					}
				}
			}
			// No box was found in this frame, so waitFor tries again after 50 ms.
			return false;
		});
	}

	@Test
	public void helpAndAboutPagesScrollDownAndUp() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(3);
		assertEquals(4, game.screenId());
		// The help page's text is label 95, staged in pendingText.
		assertEquals(game.label(95), game.get("pendingText"));
		assertTrue("the help text is longer than its box", game.num("pageCount") > 2);
		short[] lines = (short[]) game.get("lineOffsets");
		game.key(Game.DOWN);
		// scrollPosition is fixed point with 10 fraction bits. Each DOWN aims at the next entry of
		// lineOffsets shifted left 10, so an offset of 12 gives 12288. The text eases there, so
		// the value is polled rather than asserted at once.
		game.waitFor("the text to scroll one step", () -> game.num("scrollPosition") == lines[1] << 10);
		game.key(Game.DOWN);
		game.waitFor("the text to scroll two steps", () -> game.num("scrollPosition") == lines[2] << 10);
		game.key(Game.UP);
		game.waitFor("the text to scroll back", () -> game.num("scrollPosition") == lines[1] << 10);
		game.key(Game.RSK);
		// Back on the main menu, choose walks down to About, item 2.
		game.choose(2);
		assertEquals(3, game.screenId());
		String about = (String) game.get("pendingText");
		assertTrue(about.startsWith(game.label(96)));
		assertTrue("the version ends the about text", about.endsWith(game.label(197)));
		assertEquals("a new page starts at the top", 0, game.num("scrollPosition"));
	}

	@Test
	public void moreGamesAsksTheHostToOpenTheJadUrl() throws Throwable {
		game = Game.toMenu(Game.fresh());
		List<String> requests = new ArrayList<>();
		boolean[] exitFirst = {false};
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The emulator is swapped for a proxy that records each platformRequest URL and answers
		// with exitFirst. Every other call is passed on to the real host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						// This is platformRequest's answer: true means the MIDlet must exit before
						// the host can open the URL.
						return exitFirst[0];
					}
					return method.invoke(host, args);
				}));
		try {
			// Item 13 asks the host for the URL given in the jad the emulator was started with.
			game.choose(13);
			assertEquals(Arrays.asList("http://localhost/moregames"), requests);
			assertNotNull("the host can open it now: the game goes on", game.get("gameThread"));
			assertEquals(0, game.screenId());
			// Now the host answers that the game must close first. FIRE on the same row asks
			// again, and this time the game thread ends.
			exitFirst[0] = true;
			game.key(Game.FIRE);
			assertEquals(2, requests.size());
			assertNull("the host must close the game first: it ends", game.get("gameThread"));
		} finally {
			// The real host is put back so that stopGame and later tests talk to the emulator, not
			// the proxy.
			MIDletBridge.setMicroEmulator(host);
		}
	}

	@Test
	public void islandsOpenByProgressAndALevelOfTheGridLoads() throws Throwable {
		game = Game.toMenu(Game.fresh());
		Object[] levelRecords = (Object[]) game.get("levelRecords");
		// three medals of island 1: three won levels would take half a minute more
		for (int level = 0; level < 3; level++) {
			// Each of the first three cells gets completed and progress 5, as a win that takes all
			// five creatures leaves it.
			Game.put(levelRecords[level], "completed", true);
			Game.put(levelRecords[level], "progress", 5);
		}
		game.choose(1);
		assertEquals(12, game.screenId());
		// Opening the islands with three medals plays island 2's opening scene, and save byte 4
		// records that it has been shown.
		game.waitFor("the island 2 opening scene", () -> game.num("screenMode") == 0 && game.saveData()[4] == 1);
		assertEquals("the scene turns to the new island", 1, game.num("carouselStage"));
		// RIGHT starts the carousel; keys are only checked once scrolling has stopped.
		game.key(Game.RIGHT);
		game.waitFor("the carousel to stop", () -> !game.bool("scrolling"));
		assertEquals(2, game.num("carouselStage"));
		game.key(Game.FIRE);
		// FIRE on a locked island leaves screen 12 in place.
		assertEquals("island 3 is locked", 12, game.screenId());
		game.key(Game.LEFT);
		game.waitFor("the carousel to stop", () -> !game.bool("scrolling"));
		game.key(Game.FIRE);
		assertEquals("island 2 is open", 13, game.screenId());
		assertEquals(1, game.num("boardIndex"));
		game.waitFor("the grid to take keys", () -> game.num("phase") == 0);
		// These keys reach row 2, column 1. With three cells a row that is 2 * 3 + 1 = 7 counted
		// from zero, which is level 8 in save byte 24.
		game.keys(Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.FIRE);
		game.waitFor("the level to load", () -> game.bool("playingLevel"));
		assertEquals(2, game.num("levelRow"));
		assertEquals(1, game.num("levelColumn"));
		assertEquals("the last island", 2, game.saveData()[23]);
		assertEquals("the last level", 8, game.saveData()[24]);
		// Island 2's scripts start at index 9, nine to an island, so level 8 is index 9 + 7. The
		// first byte of a script is its map's column count.
		byte[] level = ((byte[][]) game.get("levelScripts"))[9 + 7];
		assertEquals("the map of level 2-8", level[0], game.num("mapCols"));
		assertTrue(game.num("nodeCount") > 0);
	}

	@Test
	public void awardsShowTheirHintUntilEarnedOnTheLevelGrid() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(24);
		assertEquals(11, game.screenId());
		// The awards screen opens on the first award; while it is locked, it shows its hint, label
		// 59.
		game.waitFor("the first award", () -> game.label(59).equals(game.get("pendingText")));
		assertFalse("no medal on a locked award", game.bool("awardUnlocked"));
		// LEFT from the first page wraps round to the last, the third award.
		game.key(Game.LEFT);
		game.waitFor("the third award, round the pages", () -> game.label(61).equals(game.get("pendingText")));
		game.key(Game.RSK);
		// every level played: 45 levels cannot be played here
		for (Object cell : (Object[]) game.get("levelRecords")) {
			// Every record is marked completed, so every level counts as played.
			Game.put(cell, "completed", true);
		}
		game.saveData()[7] = 1; // the last island's opening scene was seen
		game.choose(1);
		game.waitFor("the islands", () -> game.num("screenMode") == 0);
		// Entering an island checks the records: Explorer is granted, flagged in save byte 20, and
		// its message opens.
		game.key(Game.FIRE);
		game.waitFor("the award message", () -> game.bool("messageShowing"));
		assertEquals("every level played: Explorer", 1, game.saveData()[20]);
		assertEquals(game.label(62), game.get("pendingText"));
		assertEquals("not Rescuer", 0, game.saveData()[21]);
		// The message is only closed after 800 ms, as Game.toBuilding also waits 750 ms after a
		// message opens before pressing FIRE.
		Thread.sleep(800);
		// FIRE closes the message, and two Backs leave the grid and the islands for the main menu.
		game.keys(Game.FIRE, Game.RSK, Game.RSK);
		game.choose(24);
		// Once earned, the first award shows label 56 in place of its hint, 59.
		game.waitFor("the first award, earned", () -> game.label(56).equals(game.get("pendingText")));
		assertTrue("its medal shows", game.bool("awardUnlocked"));
		game.key(Game.RIGHT);
		game.waitFor("the second award, not earned", () -> game.label(60).equals(game.get("pendingText")));
	}

	@Test
	public void resetProgressAsksFirstThenErasesMedalsAndBuildings() throws Throwable {
		game = Game.toMenu(Game.fresh());
		// a medal and a building of the first level, as a win would leave them (a win takes ten seconds more)
		Object first = ((Object[]) game.get("levelRecords"))[0];
		Game.put(first, "completed", true);
		Game.put(first, "progress", 5);
		// saveMission writes the first cell to the record store as a won level would store it.
		game.call("saveMission", 0, 0, 0, first, true);
		// Any cached entry under this name stands for the level's building; reset must remove it.
		game.call("putCachedData", "tik_building_000", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0});
		// Save bytes 23 and 24 hold the last island and level; saveSettings writes them with the
		// rest of saveData.
		game.saveData()[23] = 1;
		game.saveData()[24] = 1;
		game.call("saveSettings");
		// The medal is checked after a restart, so it really came from the record store.
		game.exit();
		game = Game.toMenu(Game.start());
		first = ((Object[]) game.get("levelRecords"))[0];
		assertEquals("the medal was kept", 5, Game.of(first, "progress"));
		game.choose(0);
		// Item 23 of the options asks before erasing, with label 25.
		game.choose(23);
		assertTrue(game.bool("confirmShowing"));
		assertEquals(game.label(25), game.get("dialogText"));
		game.key(Game.RSK);
		assertFalse("No closes the question", game.bool("confirmShowing"));
		assertEquals("and keeps the progress", 5, Game.of(((Object[]) game.get("levelRecords"))[0], "progress"));
		// FIRE reopens the question on the same row, and LSK answers Yes.
		game.keys(Game.FIRE, Game.LSK);
		assertFalse(game.bool("confirmShowing"));
		assertEquals("Yes erases the medal", 0, Game.of(((Object[]) game.get("levelRecords"))[0], "progress"));
		assertEquals("and the last level", 0, game.saveData()[23]);
		// getCachedData gives null once the entry is gone.
		assertNull("and the building", game.call("getCachedData", "tik_building_000"));
		game.exit();
		game = Game.toMenu(Game.start());
		Object cell = ((Object[]) game.get("levelRecords"))[0];
		assertEquals("still erased after a restart", 0, Game.of(cell, "progress"));
		assertFalse((Boolean) Game.of(cell, "completed"));
	}

	@Test
	public void exitAsksFirstAndSavesTheSettings() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(0);
		// One LEFT gives 56, then Back returns to the main menu.
		game.keys(Game.LEFT, Game.RSK);
		assertEquals(56, game.saveData()[1]);
		game.key(Game.RSK);
		assertTrue("Back on the main menu asks", game.bool("confirmShowing"));
		// The Back question shows label 14 with a question mark.
		assertEquals(game.label(14) + "?", game.get("dialogText"));
		game.key(Game.RSK);
		assertFalse(game.bool("confirmShowing"));
		assertNotNull("No keeps the game", game.get("gameThread"));
		game.key(Game.UP);
		game.choose(5);
		assertTrue("the Exit item asks too", game.bool("confirmShowing"));
		game.key(Game.LSK);
		assertNull("Yes ends the game", game.get("gameThread"));
		// The 56 chosen before the question comes back from the record store, so Yes saved the
		// settings before the thread ended.
		game = Game.toMenu(Game.start());
		assertEquals("the volume was saved", 56, game.saveData()[1]);
	}

	@Test
	public void musicOnTheLevelGridAndEffectsInALevelFollowTheSoundOption() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.choose(1);
		game.waitFor("the islands", () -> game.num("screenMode") == 0);
		assertNull("no music before the grid", game.get("musicPlayer"));
		game.key(Game.FIRE);
		// activeSound 19 is the grid's music, and the player must already be STARTED.
		game.waitFor("the music", () -> game.num("activeSound") == 19);
		Player music = (Player) game.get("musicPlayer");
		assertEquals(Player.STARTED, music.getState());
		game.waitFor("the level grid", () -> game.screenId() == 13 && game.num("phase") == 0);
		game.key(Game.FIRE);
		game.waitFor("the level", () -> game.bool("playingLevel"));
		// The same Player object is kept here, so its CLOSED state shows that the level closed it.
		assertEquals("the level stops the music", Player.CLOSED, music.getState());
		game.toBuilding();
		// the host tells the game that the hint's sound is over (no MIDI device plays it to its end here)
		((PlayerListener) game.get("playerListener")).playerUpdate((Player) game.get("musicPlayer"),
				PlayerListener.END_OF_MEDIA, null);
		game.startRun();
		game.waitFor("the run's start sound", () -> game.num("activeSound") == 23);
		assertEquals(Player.STARTED, ((Player) game.get("musicPlayer")).getState());
		// stop saves nothing, so after the restart the sound has to be turned off by hand through
		// the options.
		game.stop();
		game = Game.toMenu(Game.start());
		game.choose(0);
		// FIRE on the first options row, the volume, mutes it, which turns the sound off in save
		// byte 0.
		game.key(Game.FIRE);
		assertEquals("sound off", 0, game.saveData()[0]);
		game.key(Game.RSK);
		game.playFirstLevel();
		assertNull("no music on the grid with sound off", game.get("musicPlayer"));
		game.toBuilding();
		game.startRun();
		// After a second of the run, no Player may have been created at all.
		Thread.sleep(1000);
		assertNull("and no sound in the level", game.get("musicPlayer"));
	}
}
