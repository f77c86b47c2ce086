import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.junit.Test;

/** One test a job, played through the keys as a player plays it. */
public class JobsTest {
	private Game game;

	@After
	public void stopGame() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void startLoadsTheDataAsksForSoundAndOpensTheMainMenu() throws Exception {
		game = Game.fresh();
		assertEquals("Loading", ((String[]) game.get("labels"))[18]);
		assertTrue("the sound question is open", game.bool("exitKeySent"));
		assertEquals(7, game.num("cursorIndex"));
		game.key(Game.LSK);
		assertEquals("sound on", 1, game.saveData()[0]);
		assertEquals("volume", 64, game.saveData()[1]);
		Game.toMenu(game);
		assertEquals(45, ((byte[][]) game.get("levelScripts")).length);
		assertNotNull(((short[][]) game.get("edgeTable"))[0]);
		assertFalse(game.bool("exitKeySent"));
	}

	@Test
	public void menusOpenASubmenuAndGoBackToTheSameRow() throws Exception {
		game = Game.toMenu(Game.fresh());
		assertEquals("Play is on the first row", 1, game.item());
		game.key(Game.UP);
		assertEquals("up from the first row goes round to Exit", 5, game.item());
		game.key(Game.DOWN);
		game.choose(0);
		assertEquals("Options opens screen 1", 1, game.screenId());
		assertEquals("the options list starts on Sound", 4, game.item());
		game.key(Game.RSK);
		assertEquals("Back returns to the main menu", 0, game.screenId());
		assertEquals("on the Options row", 0, game.item());
	}

	@Test
	public void optionsChangeSoundVolumeAndVibrationAndKeepThemAfterARestart() throws Exception {
		game = Game.toMenu(Game.fresh());
		game.choose(0);
		game.keys(Game.LEFT, Game.LEFT);
		assertEquals("two steps down from 64", 48, game.saveData()[1]);
		game.key(Game.FIRE);
		assertEquals("select mutes", 0, game.saveData()[1]);
		assertEquals("and turns the sound off", 0, game.saveData()[0]);
		game.key(Game.FIRE);
		assertEquals("select again gives full volume", 64, game.saveData()[1]);
		assertEquals(1, game.saveData()[0]);
		game.key(Game.RIGHT);
		assertEquals("up from full goes round to 0", 0, game.saveData()[1]);
		assertEquals(0, game.saveData()[0]);
		game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		assertEquals(24, game.saveData()[1]);
		assertEquals(1, game.saveData()[0]);
		game.choose(6);
		assertEquals("vibration on", 1, game.saveData()[2]);
		game.exit();
		game = Game.toMenu(Game.start());
		assertEquals("the volume is back after the sound question", 24, game.saveData()[1]);
		assertEquals(1, game.saveData()[2]);
	}

	@Test
	public void helpAndAboutPagesScrollDownAndUp() throws Exception {
		game = Game.toMenu(Game.fresh());
		game.choose(3);
		assertEquals(4, game.screenId());
		assertEquals(game.label(95), game.get("pendingText"));
		assertTrue("the help text is longer than its box", game.num("pageCount") > 2);
		short[] lines = (short[]) game.get("itemOffsets");
		game.key(Game.DOWN);
		game.waitFor("the text to scroll one step", () -> game.num("scrollPosition") == lines[1] << 10);
		game.key(Game.DOWN);
		game.waitFor("the text to scroll two steps", () -> game.num("scrollPosition") == lines[2] << 10);
		game.key(Game.UP);
		game.waitFor("the text to scroll back", () -> game.num("scrollPosition") == lines[1] << 10);
		game.key(Game.RSK);
		game.choose(2);
		assertEquals(3, game.screenId());
		String about = (String) game.get("pendingText");
		assertTrue(about.startsWith(game.label(96)));
		assertTrue("the version ends the about text", about.endsWith(game.label(197)));
		assertEquals("a new page starts at the top", 0, game.num("scrollPosition"));
	}

	@Test
	public void moreGamesAsksTheHostToOpenTheJadUrl() throws Exception {
		game = Game.toMenu(Game.fresh());
		List<String> requests = new ArrayList<>();
		boolean[] exitFirst = {false};
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return exitFirst[0];
					}
					return method.invoke(host, args);
				}));
		try {
			game.choose(13);
			assertEquals(Arrays.asList("http://localhost/moregames"), requests);
			assertNotNull("the host can open it now: the game goes on", game.get("gameThread"));
			assertEquals(0, game.screenId());
			exitFirst[0] = true;
			game.key(Game.FIRE);
			assertEquals(2, requests.size());
			assertNull("the host must close the game first: it ends", game.get("gameThread"));
		} finally {
			MIDletBridge.setMicroEmulator(host);
		}
	}
}
