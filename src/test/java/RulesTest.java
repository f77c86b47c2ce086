/*
 * These tests check rules the menu relies on: how saved records are stored, what the menu tables
 * hold, and how text is laid out. The first test writes records, exits, and reads the single
 * record back straight from the record store. It then restarts and checks that the game reads the
 * same values again. The second test reads the table as stored in the resource file i and compares
 * it with the game's table after start. The third test lays out a text box and rebuilds the text
 * from the word runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** The rules the menu jobs rest on: menu tables, record formats, text layout. */
public class RulesTest {
	private Game game;

	@After
	public void stopGame() throws Throwable {
		// The field stays null when a test fails before it starts a game.
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void recordsGoIntoOneMrgRmsContainerThatComesBackAfterARestart() throws Throwable {
		game = Game.toMenu(Game.fresh());
		byte[] other = {7, -1, 0, 42};
		game.call("putCachedData", "x", other);
		// Cell 15 belongs to level 1-2-0, as (9 + 2 * 3 + 0) gives 15. That is also why its bytes
		// sit at 15 * 8 = 120 in missiondata.
		Object cell = ((Object[]) game.get("levelRecords"))[15];
		Game.put(cell, "completed", true);
		Game.put(cell, "bonusProgress", 2);
		Game.put(cell, "rating", 3);
		Game.put(cell, "progress", 4);
		Game.put(cell, "losses", 6);
		game.call("saveMission", 1, 2, 0, cell, true);
		// This writes the settings array directly, and settings byte 10 is checked in ropt after
		// the exit.
		game.saveData()[10] = 2;
		game.exit();

		Map<String, byte[]> records = new HashMap<>();
		// The false argument means the store is not created, so exit must already have written it.
		RecordStore store = RecordStore.openRecordStore("mrg_rms", false);
		assertEquals("one record", 1, store.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record is a chain of entries, each an int length, that many bytes and a UTF name. A
		// length of 0 ends the chain.
		for (int length = in.readInt(); length != 0; length = in.readInt()) {
			byte[] data = new byte[length];
			in.readFully(data);
			records.put(in.readUTF(), data);
		}
		assertEquals("nothing after the closing 0", 0, in.available());
		assertEquals(3, records.size());
		assertArrayEquals(other, records.get("x"));
		byte[] settings = records.get("ropt");
		assertEquals(26, settings.length);
		assertEquals("sound on", 1, settings[0]);
		assertEquals(64, settings[1]);
		assertEquals(2, settings[10]);
		byte[] missions = records.get("missiondata");
		assertEquals(45 * 8, missions.length);
		// The eight bytes hold completed, bonusProgress, rating, progress and losses in that
		// order, then three zeros.
		assertArrayEquals("level 1-2-0 at (9 + 2 * 3 + 0) * 8", new byte[] {1, 2, 3, 4, 6, 0, 0, 0},
				Arrays.copyOfRange(missions, 120, 128));
		byte[] levels = (byte[]) game.get("levelDefaults");
		// An unplayed level takes levelDefaults[1] as its second byte and levelDefaults[0] as its
		// third, with both swapped relative to the source.
		assertArrayEquals("an unplayed level gets its defaults", new byte[] {0, levels[1], levels[0], 0, 0, 0, 0, 0},
				Arrays.copyOfRange(missions, 0, 8));

		// Game.start, unlike Game.fresh, reads the saved container, so the values written before
		// the exit come back.
		game = Game.toMenu(Game.start());
		assertArrayEquals(other, (byte[]) game.call("getCachedData", "x"));
		assertEquals(2, game.saveData()[10]);
		cell = ((Object[]) game.get("levelRecords"))[15];
		assertEquals(true, Game.of(cell, "completed"));
		assertEquals(2, Game.of(cell, "bonusProgress"));
		assertEquals(3, Game.of(cell, "rating"));
		assertEquals(4, Game.of(cell, "progress"));
		assertEquals(6, Game.of(cell, "losses"));
		assertEquals("the goal is always 5", 5, Game.of(cell, "goal"));

		// A five-byte ropt replaces the 26-byte settings. After the restart the game starts them
		// anew instead of using them.
		game.call("putCachedData", "ropt", new byte[] {1, 40, 0, 1, 1});
		game.exit();
		game = Game.start();
		assertEquals("settings of another length start anew", 26, game.saveData().length);
		game.key(Game.LSK);
		assertEquals("with full volume", 64, game.saveData()[1]);
	}

	@Test
	public void menuTablesFitTheirListsAndEveryItemResolves() throws Throwable {
		// The resource holds 1466 shorts starting 831 bytes in. The copy gives the main menu as
		// stored, before the game changes its table.
		short[] raw = new short[1466];
		try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/i"))) {
			in.skipBytes(831);
			for (int i = 0; i < raw.length; i++) {
				raw[i] = in.readShort();
			}
		}
		game = Game.toMenu(Game.fresh());
		short[] table = (short[]) game.get("shortTable");
		for (int screen = 0; screen < 15; screen++) {
			// Each screen's block starts at 1022 plus its entry at 1091 + screen. The block holds
			// the mode first, the item count two shorts in, and the items after that. A mode 1
			// block holds a text label there instead.
			int block = 1022 + table[1091 + screen];
			int mode = table[block];
			assertTrue("screen " + screen + " mode " + mode, mode == 0 || mode == 1 || mode == 2 || mode == 5);
			if (mode == 1) {
				assertFalse("text of screen " + screen, game.label(table[block + 3]).isEmpty());
				continue;
			}
			int count = table[block + 2];
			assertTrue("screen " + screen + " has " + count + " items", count <= 10);
			for (int i = 0; i < count; i++) {
				int item = table[block + 3 + i];
				if (item == -1) {
					continue;
				}
				assertTrue("item " + item, item >= 0 && item < 25);
				// Items take four shorts each from 1106: kind, value, state and label.
				int kind = table[1106 + item * 4], value = table[1107 + item * 4], state = table[1108 + item * 4];
				String where = "screen " + screen + " item " + item;
				assertTrue(where + " kind " + kind, kind >= 1 && kind <= 5);
				assertTrue(where + " state " + state, state >= 0 && state <= 2);
				assertFalse(where + " label", game.label(table[1109 + item * 4]).isEmpty());
				if (kind == 1) {
					// Kind 1 opens another screen by index, which must not be the main menu and
					// must not be a mode 2 screen.
					assertTrue(where + " opens screen " + value, value > 0 && value < 15
							&& table[1022 + table[1091 + value]] != 2);
				} else if (kind == 4 || kind == 5) {
					// Kinds 4 and 5 point at a settings byte, and there are 26 of those.
					assertTrue(where + " option " + value, value >= 0 && value < 26);
				} else {
					assertTrue(where + " asks first or not", value == 0 || value == 1);
				}
			}
		}
		// Item 7 sits at 1106 + 7 * 4. Packing kind and value gives 2 << 16 | 1 = 131073.
		assertEquals("the sound question is item 7, kind 2, value 1", 2 << 16 | 1, table[1106 + 28] << 16 | table[1107 + 28]);
		int menu = 1022 + table[1091];
		// The copy runs from the count through the last item, so it holds count + 1 shorts.
		short[] before = Arrays.copyOfRange(raw, menu + 2, menu + 3 + raw[menu + 2]);
		short[] after = Arrays.copyOfRange(table, menu + 2, menu + 3 + table[menu + 2]);
		assertEquals("the main menu ends in a free slot", -1, before[before.length - 1]);
		// For a stored list {5, 0, 3, 6, 9, -1}, at is 3 and expected becomes {5, 0, 3, 13, 6, 9}.
		// Item 13 is inserted after 3, the rest shifts right, and the trailing -1 falls off.
		int at = 1 + Arrays.asList(box(before)).indexOf((short) 3);
		assertTrue("Help is on the main menu", at > 0);
		short[] expected = before.clone();
		System.arraycopy(before, at, expected, at + 1, expected.length - at - 1);
		expected[at] = 13;
		assertArrayEquals("More games goes in after Help, the free slot drops off", expected, after);
	}

	@Test
	public void textBoxesWrapAtSpacesBreakAtNewlinesSplitLongWordsAndCountScrollStops() throws Throwable {
		game = Game.toMenu(Game.fresh());
		game.stop();
		String longWord = "Supercalifragilisticexpialidociousandevenlongerthanthat";
		String text = "The creatures walk over your sticks to the hut. \nBuild strong: a stick snaps when it is pulled"
				+ " too far. " + longWord + " word.";
		int lineHeight = (Integer) game.call("getFontHeight", 3);
		// The box is four lines tall in font 3, and the checks below treat 188 as the usable line
		// width.
		game.call("setupTextBox", 3, text, 25, 40, 190, 4 * lineHeight, 0, 0, 15, false);
		// Runs take six shorts each: text start, length, x, y and width, with the sixth not read
		// here. gridCellsUsed counts the shorts in use.
		short[] levelRecords = (short[]) game.get("textRuns");
		StringBuilder joined = new StringBuilder();
		int lines = 0, lineY = -1, lineStart = 0, lineEnd = 0;
		for (int i = 0; i < game.num("gridCellsUsed"); i += 6) {
			assertTrue("plain text has no tags", levelRecords[i] >= 0);
			String word = text.substring(levelRecords[i], levelRecords[i] + levelRecords[i + 1]);
			int x = levelRecords[i + 2], y = levelRecords[i + 3], width = levelRecords[i + 4];
			assertEquals(word, (int) game.call("textWidth", 3, word), width);
			if (y != lineY) {
				if (lines > 0) {
					assertEquals("centred", (188 - (lineEnd - lineStart) + 1) / 2, lineStart);
				}
				assertTrue("lines go down", y > lineY);
				lines++;
				lineY = y;
				lineStart = x;
				// A line that begins after whitespace or at the start of the text is marked |. A
				// line that begins inside a word is marked ~.
				joined.append(levelRecords[i] == 0 || text.charAt(levelRecords[i] - 1) <= ' ' ? "|" : "~");
			} else {
				assertTrue("words go right", x >= lineEnd);
				joined.append(text.charAt(levelRecords[i] - 1) == ' ' ? " " : "");
			}
			lineEnd = x + width;
			assertTrue(word + " fits the line", lineEnd <= 188);
			joined.append(word);
		}
		String layout = joined.toString();
		assertTrue(layout, layout.contains("to the hut.|Build strong"));
		// Removing the marks and spaces must leave the text with its spaces gone, so every
		// character appears once and in order.
		assertEquals(layout, text.replace(" \n", " ").replace(" ", ""), layout.replaceAll("[|~ ]", ""));
		String cut = layout.substring(layout.indexOf("Super"), layout.indexOf(" word."));
		assertEquals("the long word is cut only at line ends", longWord, cut.replace("~", ""));
		// The long word must split into more pieces than its width divided by 188. For a width of
		// 400 that means at least three pieces.
		assertTrue(layout, cut.split("~").length > (int) game.call("textWidth", 3, longWord) / 188);
		assertFalse("no other word is cut", layout.replace(cut, "").contains("~"));
		short[] stops = (short[]) game.get("lineOffsets");
		// The count is expected to be one more than the number of laid-out lines. Page stops run
		// up to pageCount, and scrolling to the last one must show the end within four lines.
		int count = game.num("textLineCount"), pages = game.num("pageCount");
		assertEquals(lines + 1, count);
		assertTrue("the last stop shows the end", stops[count - 1] - stops[pages - 1] <= 4 * lineHeight);
		assertTrue("one stop earlier does not", stops[count - 1] - stops[pages - 2] > 4 * lineHeight);
	}

	/**
	 * Arrays.asList on a short[] would give a list holding one array, so the values are boxed one
	 * by one so that indexOf can find a single short.
	 */
	private static Short[] box(short[] values) {
		Short[] boxed = new Short[values.length];
		for (int i = 0; i < values.length; i++) {
			boxed[i] = values[i];
		}
		return boxed;
	}
}
