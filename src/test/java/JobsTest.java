import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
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
}
