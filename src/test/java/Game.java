import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One run of the game as the host starts it: GameMidlet in headless MicroEmulator, loaded by the emulator's own
 * class loader (fresh static state each start), with a file record store under target/ that lasts from one
 * start to the next. Keys go in through the emulator; state is read back by reflection, pixels from paint.
 */
final class Game {
	/**
	 * Negative key codes, as the emulated device sends them for the arrows, the centre key and the
	 * two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static final File HOME = new File("target/home");
	/** A tile of the level map in world units; y points up. */
	static final int TILE = 32768;

	final MIDlet midlet;
	final Class<?> screen;

	private Game(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		// Loaded through the MIDlet's own class loader, because a copy from the test's loader
		// would have different static fields.
		screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
	}

	/** A new player: no saved records. */
	static Game fresh() throws Exception {
		// Removing the emulator's folder deletes every record store, so the game starts as if
		// never played.
		delete(new File(HOME, ".microemulator"));
		return start();
	}

	/** Starts the game again with what the last run saved. */
	static Game start() throws Exception {
		// This must be set before the emulator starts, so that the file record store is created
		// under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "--propertiesjad",
				"src/main/jad/towers.jad", "GameMidlet"});
		// Polls for at most 100 x 100 ms = 10 s.
		for (int i = 0; i < 100; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m.getClass().getName().equals("GameMidlet")) {
				Game game = new Game(m);
				// the question is open and the main loop runs (run() clears the keys just before it starts)
				game.waitFor("the sound question", () -> game.bool("confirmShowing") && game.num("frameTime") > 0);
				return game;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("GameMidlet did not start");
	}

	/** Answers the sound question (Yes), waits for the levels to load, skips the intro: the main menu. */
	static Game toMenu(Game game) throws Exception {
		if (game.bool("confirmShowing")) {
			// The left soft key answers Yes.
			game.key(LSK);
		}
		game.waitFor("the levels loaded", () -> game.bool("gameDataLoaded"));
		// Fire is sent only while the intro shows, because on the main menu it would select the
		// highlighted row.
		if (game.bool("introShowing")) {
			game.key(FIRE);
		}
		game.waitFor("the main menu", () -> !game.bool("introShowing") && game.screenId() == 0);
		return game;
	}

	private static void delete(File f) {
		File[] list = f.listFiles();
		// listFiles gives null for a plain or missing file, and that ends the recursion.
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}

	/** Presses and releases a key, then waits until a frame has taken it and the next frame has begun. */
	void key(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		// The key is held down briefly so that the press and the release do not arrive together.
		Thread.sleep(60);
		display.keyReleased(code);
		// A null gameThread means the key ended the game, so no frame will come to take the key.
		waitFor("the key to be taken", () -> num("keyCount") == 0 || get("gameThread") == null);
		int frame = num("frameTime");
		// A further frame has to begin so that the key's effects can be read.
		waitFor("the next frame", () -> num("frameTime") != frame || get("gameThread") == null);
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, Check check) throws Exception {
		// Gives up after 300 x 50 ms = 15 s.
		for (int i = 0; i < 300; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " introShowing=" + get("introShowing") + " gameDataLoaded=" + get("gameDataLoaded") + " screen=" + screenId() + " confirmShowing=" + get("confirmShowing"));
	}

	Object get(String name) throws Exception {
		Field f = screen.getDeclaredField(name);
		f.setAccessible(true);
		// The fields are static, so no object is passed.
		return f.get(null);
	}

	void set(String name, Object value) throws Exception {
		Field f = screen.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean bool(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	/**
	 * Calls a static method of GameScreen; an overload is chosen by the number and kinds of the arguments. Through a
	 * method handle: a reflective call made often is turned into a class that the emulator's class loader refuses.
	 */
	Object call(String name, Object... args) throws Throwable {
		search: for (Method m : screen.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != args.length) {
				continue;
			}
			for (int i = 0; i < args.length; i++) {
				// A primitive parameter is matched by its boxed name: Integer gives int, Character
				// gives char, and Boolean already matches boolean. A null argument fits only a
				// reference parameter. The first fitting overload wins.
				if (types[i].isPrimitive() ? args[i] == null || !types[i].getSimpleName().equalsIgnoreCase(
						args[i].getClass().getSimpleName().replace("Integer", "int").replace("Character", "char"))
						: args[i] != null && !types[i].isInstance(args[i])) {
					continue search;
				}
			}
			m.setAccessible(true);
			return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
		}
		throw new NoSuchMethodException(name);
	}

	/** A field of one of the game's objects (a Node, Link, LevelRecord ...). */
	static Object of(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	static void put(Object object, String name, Object value) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(object, value);
	}

	String label(int id) throws Exception {
		return ((String[]) get("labels"))[id];
	}

	/** The item id on the highlighted row of the current list. */
	int item() throws Exception {
		return ((int[]) get("menuItems"))[num("cursor")];
	}

	/** Moves down the current list to the row of an item and selects it, as a player does. */
	void choose(int item) throws Exception {
		// At most ten Down presses; the list wraps round, so rows above the cursor are reached as
		// well.
		for (int i = 0; i < 10 && item() != item; i++) {
			key(DOWN);
		}
		if (item() != item) {
			throw new AssertionError("item " + item + " is not in the list of screen " + screenId());
		}
		key(FIRE);
	}

	/** The screen on top of the menu stack. */
	int screenId() throws Exception {
		int top = num("screenTop");
		// A screenTop of -1 means the stack is empty.
		return top < 0 ? -1 : ((int[]) get("screenStack"))[top];
	}

	byte[] saveData() throws Exception {
		return (byte[]) get("saveData");
	}

	/** The colour of a pixel of the emulator's screen, as the game last painted it. */
	int pixel(int x, int y) throws Exception {
		NoUiDisplayComponent display = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** Plays the first level ("gap") from the main menu: Play, the first island, the first cell of the grid. */
	void playFirstLevel() throws Exception {
		choose(1);
		waitFor("the islands", () -> num("screenMode") == 0);
		key(FIRE);
		waitFor("the level grid", () -> screenId() == 13 && num("phase") == 0);
		key(FIRE);
		waitFor("the level", () -> bool("playingLevel"));
	}

	/** Closes the level's hint, skips the fly-over and waits until the camera is back at the entry: building. */
	void toBuilding() throws Exception {
		waitFor("the hint", () -> bool("messageShowing") && num("frameTime") - num("dialogStartTime") > 750);
		key(FIRE);
		waitFor("the fly-over", () -> num("mode") == 4);
		key(FIRE);
		waitFor("building", () -> num("mode") == 0 && !bool("panning"));
	}

	/**
	 * Puts the build cursor (the screen centre) on a point of the map, in tiles, as the arrows would, and waits
	 * until two frames have chosen the action there (chooseCursorAction).
	 */
	void cursor(double x, double y) throws Exception {
		set("cameraTargetX", -(int) (x * TILE));
		set("cameraTargetY", -(int) (y * TILE));
		// The first frame may have started before the write, so two frames are awaited.
		for (int i = 0; i < 2; i++) {
			int frame = num("frameTime");
			waitFor("a frame", () -> num("frameTime") != frame);
		}
	}

	/** Fire at a point: the action that the cursor shows there. */
	void build(double x, double y) throws Exception {
		cursor(x, y);
		key(FIRE);
	}

	/** The cursor over the entry hut, where fire starts the run. */
	void startRun() throws Exception {
		Object hut = ((Object[]) get("nodes"))[num("entryNode")];
		// Puts the cursor 30720 units (just under a tile) above the hut's joint.
		cursor((Integer) of(hut, "x") / (double) TILE, ((Integer) of(hut, "y") + 30720) / (double) TILE);
		key(FIRE);
		waitFor("the run", () -> num("mode") == 2);
	}

	/**
	 * Runs the game's clock at its fastest: every frame counts the 100 ms that updateTimer allows at most (a phone
	 * at 10 frames a second), however fast the host draws it. The level's ticks stay 33 ms, so the run plays the same.
	 * The clock is set back as each frame is painted: the game thread waits in serviceRepaints until the host has
	 * painted, so the write never falls between updateTimer's check and its sleep.
	 */
	void fastClock(boolean on) throws Exception {
		NoUiDisplayComponent display = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
		// A null listener removes the clock hook.
		display.addDisplayRepaintListener(!on ? null : image -> {
			try {
				set("lastTimeMs", (int) System.currentTimeMillis() - 100);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Leaves as the Exit command does: GameMidlet.destroyApp saves the records. */
	void exit() throws Exception {
		fastClock(false);
		midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, Boolean.FALSE);
	}

	/** Stops the game thread without saving and waits until it has ended. */
	void stop() throws Exception {
		fastClock(false);
		Thread thread = (Thread) get("gameThread");
		set("gameThread", null);
		if (thread != null) {
			thread.interrupt();
			thread.join(3000);
		}
	}
}
