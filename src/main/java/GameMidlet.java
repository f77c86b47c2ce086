/*
 * Ties the MIDP lifecycle to GameScreen. The first start builds the screen, shows it and starts
 * its static game thread, and later starts only show it again. Destroying saves the record store,
 * then exits.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			// This runs only on the first start, since a Thread may be started only once.
			GameScreen.gameThread.start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.saveRecordStore();
		notifyDestroyed();
	}

	// true: the platform wants the MIDlet to exit before it opens the URL
	boolean openUrl(String url) {
		try {
			return platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			// Any URL the platform cannot handle reports no exit request.
			return false;
		}
	}
}
