import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pixelBuffer;
	private static int imageWidth;
	private static int imageHeight;
	private static boolean pngFlag;

	private static byte[] plteTag = "PLTE".getBytes();
	private static byte[] trnsTag = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();

	private static boolean paused2 = false;

	private static byte[] readBuffer = new byte[4096];

	private static byte[] bufferA = new byte[30063];

	private static int bufferLength;

	private static byte[] bufferB = new byte[30063];

	private static Image[] frameImages = new Image[1236];

	private static int[] imageIds = new int[1236];

	private static int imageCount = 0;
	private static int imageCursor = 0;
	private static int imageOffset = 0;
	private static int imageStep = 1;

	private static boolean[] keyDown;
	private static int frameStep;
	private static byte[][] soundData;
	private static Player musicPlayer;
	private static Sound[] sfxClips;
	private static int activeSound;

	private static boolean paused3 = false;

	private static Font boldFont2 = Font.getFont(64, 1, 0);

	private static int bgColor;

	private static int cachedFontIndex = -1;

	private static int lastKey = -1;

	private static int hintIndex;

	private static int frameTime;

	private static int lastInputState;

	private static int frameDelta;

	private static int frameCounter2;

	private static boolean dirty;

	private static int cameraX;
	private static int boardLeft;
	private static int readPos;

	private static int[] clipRect = new int[4];

	private static byte[] saveData;

	private static byte[] spriteMeta;

	private static short[] charWidths;

	private static int[] intTable;

	private static boolean paused;

	private static boolean gameOver2;

	private static byte missionFlag;

	private static boolean soundOn;

	private static DataInputStream dataStream;

	private static Hashtable cachedSprites = null;

	private static String[] labels = new String[203];

	private static boolean[] flags = new boolean[20];

	private static boolean repaintPending;

	private static boolean firstRun;

	private static boolean fireHeld;

	private static boolean animating2;

	private static boolean inTransition;

	public static boolean exitRequested;

	private static boolean gcRequested;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int lastWakeTime;

	private static Object keyLock = new Object();
	private static boolean colDirty;

	private static boolean exitRequested2;

	private static boolean firstRun2;

	private static boolean exitKeySent;

	private static boolean canExit;

	private static boolean lowQualityOn;

	private static int cursorIndex;

	private static String dialogText;

	private static int[] screenStack = new int[5];

	private static int screenTop;

	private static int cursor;

	private static int firstVisible;

	private static int bossHealth;

	private static int cursorY;

	private static int coinCount;

	private static int lastSelected;

	private static int dialogTimer;

	private static int attackTimer;

	private static int scrollPosition;

	private static int dragStart;

	private static int scrollAmount;

	private static int frameCounter;

	private static int frameCount;

	private static int savedFrameCount;

	private static int dialogResult;

	private static String pendingText;

	private static int dragStartX;

	private static int anchorIndex;

	private static int pageCount;

	private static int bannerX;
	private static int bannerHeight;

	private static int animFrame;

	private static int dialogX;
	private static int dialogY;
	private static int alphaLevel;

	private static String statusText2;

	private static boolean centered;

	private static int pageIndex;

	private static short[] sineTable;

	private static int clipY;

	private static boolean hasPath;

	private static int lastTickTime;

	private static int loadingDots;

	private static int boardIndex;

	private static int buildingRow;

	private static int levelIndex;

	private static int lastStage;

	private static int currentScreenId;

	private static boolean redraw;

	private static boolean fadeOut;

	private static boolean cutsceneOn;

	private static boolean animating;

	private static int reserved;

	private static int startTick;

	private static int fadeLevel;

	private static boolean showHelp;

	private static boolean[] flags5;

	private static int progressBar;

	private static int layerOffsetX;
	private static int layerScale;
	private static int layerOffsetY;

	private static int alphaFrom;

	private static int angleFrom;

	private static int angle;

	private static int savedStage;

	private static boolean bannerHidden;
	private static boolean musicMuted;

	private static Achievement[] cells;

	private static boolean missionsLoaded;

	private static byte[] tileData;
	private static byte[] fileData;
	private static boolean levelsReady;

	private static Effect3[] effects;

	private static CellInfo[] cellTable;
	private static Effect2[] effects2;

	private static int cellCount;

	private static int effectCount;

	private static int[] cellIndices;

	private static int cursorCell;

	private static int cameraX2;
	private static int cameraY2;
	private static int cameraTargetX;
	private static int cameraTargetY;

	private static int scrollTargetX;
	private static int scrollTargetY;

	private static byte[][] levelScripts;

	private static int savedX;

	private static int savedY;

	private static int savedOffsetX;
	private static int savedOffsetY;

	private static int scrollStartTime;

	private static boolean draggingScroll;

	private static int lastMenu;

	private static int idleTicks;

	private static boolean hasSelection;

	private static boolean levelEnded;

	private static int[] keyStates;

	private static int dragOffset;

	private static int mode;

	private static boolean allFourStanding;
	private static boolean allSixStanding;
	private static boolean allSixOrFourStanding;

	private static int killCount;

	private static boolean hintShown;

	private static int[] levelTimes;

	public final void run() {
		paused = false;
		firstRun = true;
		frameCount = 0;
		setViewPosition(0, 0);
		scrollPosition = 0;
		frameCounter = 0;
		scrollAmount = 0;
		pendingText = null;
		try {
			openResource("i", 0L);
			spriteMeta = new byte[831];
			readFully(0, 831, spriteMeta);
			charWidths = new short[1466];
			for (int i = 0; i < 1466; i++) {
				charWidths[i] = dataStream.readShort();
			}
			intTable = new int[312];
			for (int i = 0; i < 312; i++) {
				intTable[i] = dataStream.readInt();
			}
			closeResource();
		} catch (IOException ioex) {
		}
		if (!paused) {
			readPos = (int) System.currentTimeMillis();
			frameTime = 0;
			cameraX = 0;
			boardLeft = 0;
			resetTimer();
			saveData = getCachedData("ropt");
			if (saveData == null || saveData.length != 26) {
				saveData = new byte[26];
				for (int i = 0; i < 26; i++)
					saveData[i] = 0;
				saveData[0] = 1;
				saveData[1] = 0;
			}
			saveData[0] = 0;
			missionFlag = saveData[1];
			saveData[1] = 0;
			if (!paused3) {
				musicPlayer = null;
				frameStep = -1;
				keyDown = new boolean[1];
				soundData = new byte[16][];
				sfxClips = new Sound[0];
				activeSound = -1;
				for (int i = 0; i < 1; i++) {
					keyDown[i] = false;
				}
				paused3 = true;
			}
			if (!keyDown[0]) {
				short start = charWidths[965];
				short OffSet = charWidths[964];
				int offsetSize = intTable[start + 3];
				try {
					this.openResource("s", (long) offsetSize);
					for (int i = start; i < (start + OffSet); i++) {
						this.pumpFrameTimer(3, i);
						int Type = spriteMeta[775 + i];
						int _len = intTable[115 + i];
						switch (Type) {
							case 2: {
								short idx = charWidths[i + 966];
								if (sfxClips[idx] == null) {
									byte[] data = new byte[_len];
									this.readFully(0, _len, data);
									sfxClips[idx] = new Sound(data, 1);
								}
								break;
							}
							case 1: {
								short idx = charWidths[i + 966];
								if (soundData[idx] == null) {
									soundData[idx] = new byte[_len];
									this.readFully(0, _len, soundData[idx]);
								}
								break;
							}
							default:
								skipBytes((long) _len);
								break;
						}
					}
					keyDown[0] = true;
				} catch (Exception ex) {
				}
			}
			setTextFlags(true, true);
			firstRun2 = true;
			bossHealth = -1;
			canExit = false;
			lowQualityOn = false;
			cursorY = -1;
			lastSelected = -1;
			exitKeySent = false;
			hasPath = false;
			hasSelection = false;
			levelsReady = false;
			missionsLoaded = false;
			animating = false;
			sineTable = buildSineTable(14, true);
			dragOffset = 0;
			bannerHidden = false;
			musicMuted = false;
			lastTickTime = 0;
			loadingDots = 1;
			scrollTargetX = 0;
			scrollTargetY = 0;
			showHelp = false;
			saveData[3] = 1;
			lastMenu = -1;
			loadStrings(0);
			paused = true;
			loadImage(0);
			gameOver2 = true;
		}

		fireHeld = false;
		animating2 = false;
		inTransition = false;
		gcRequested = false;
		soundOn = false;
		exitRequested = false;
		initScene();
		clearKeys();

		mainLoop: while (true) {
			if (gameThread == null) {
				return;
			}
			colDirty = false;
			do {
				if (!exitRequested) {
					updateTimer();
					processInput();
					if (gameThread == null) {
						return;
					}
					if (frameCount != 0 && (frameCount & 1) != 0) {
						if (isKeyPressed(131102) && !isScrolling() && (pageIndex > 0 || scrollPosition > 0)) {
							addMomentum(-frameDelta * 48);
						}
						if (isKeyPressed(131104) && !isScrolling() && pageIndex < pageCount - 1) {
							addMomentum(frameDelta * 48);
						}
					}
					if (animating2) {
						int stillRunning;
						if (levelEnded) {
							hasSelection = false;
							stillRunning = 0;
						} else {
							gcRequested = true;
							if (!bannerHidden && mode != 4) {
								updateScrolling();
							}
							updateGame();
							if (draggingScroll) {
								int k = frameTime - scrollStartTime;
								cameraX2 = easeIn(savedX, savedOffsetX, k, 600, 0);
								cameraY2 = easeIn(savedY, savedOffsetY, k, 600, 0);
								cameraTargetX = cameraX2;
								cameraTargetY = cameraY2;
								if (k > 600) {
									draggingScroll = false;
								}
							}
							clampCamera();
							stillRunning = 1;
						}
						if (stillRunning == 0) {
							if (gameThread == null) {
								return;
							}
							hasSelection = false;
							keyStates = null;
							releaseResources();
							releaseArrays();
							clearTables();
							resetTimer();
							fireHeld = false;
							animating2 = false;
							gcRequested = false;
							initScene();
							clearKeys();
						}
					} else if (!advanceFrame()) {
						if (gameThread == null) {
							return;
						}
						gcRequested = false;
						animating2 = true;
						if (!fireHeld) {
							dialogText = null;
							resetTimer();
							fireHeld = true;
							loadImage(7);
							initLevel();
							if (boardIndex != lastMenu) {
								if (lastMenu >= 0) {
									resetFx();
								}
								setScene(boardIndex);
							}
							startLevel();
							levelEnded = false;
							draggingScroll = false;
							scrollTargetY = 0;
							scrollTargetX = 0;
							hasSelection = true;
							idleTicks = 0;
						} else if (statusText2 != null) {
							layoutText(animFrame, dialogX, statusText2, dialogY, alphaLevel, false, centered);
							frameCount = dialogResult;
						}
						clearKeys();
					}
					if (gameThread == null) {
						return;
					}
					updateScroll2();

					if (gcRequested) {
						instance.requestRedraw();
						do {
							repaintPending = false;
							try {
								Thread.yield();
							} catch (Exception exception) {
							}
						} while (!firstRun || repaintPending);
						gcRequested = false;
					} else {
						if (gameThread == null) {
							return;
						}
						try {
							Thread.yield();
						} catch (Exception exception) {
						}
					}

					// when idle on the menu for more than 10 s, wait until woken
					boolean bool1 = !animating2 & colDirty;
					boolean bool2 = false;
					if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
						bool2 = true;
					}
					if (bool1 & bool2) {
						synchronized (keyLock) {
							try {
								keyLock.wait(10000L);
							} catch (Exception exception) {
								lastWakeTime = (int) System.currentTimeMillis();
							}
						}
					}
					continue mainLoop;
				}
				try {
					Thread.sleep(100L);
				} catch (Exception exception) {
				}
			} while (gameThread != null);
			return;
		}
	}

	public static void saveRecordStore() {

		gameThread = null;
		stopMusic();

		saveSettings();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			Enumeration enu = cachedSprites.keys();
			String name;
			byte[] data;
			while (enu.hasMoreElements()) {
				name = (String) enu.nextElement();
				data = (byte[]) cachedSprites.get(name);
				dos.writeInt(data.length);
				dos.write(data, 0, data.length);
				dos.writeUTF(name);
			}
			dos.writeInt(0);

			writeRecord("mrg_rms", baos.toByteArray());
		} catch (Exception ex) {
		}

	}

	private static void exitApp() {
		midlet.destroyApp(false);
	}

	private static void restartScene(boolean keepBoard) {
		if (keepBoard) {
			stopMusic();
		}

		animating2 = false;
		initScene();
	}

	private static void setPendingState(int i) {
		cursorY = i;
	}

	private static void initScene() {
		int slotD;
		if (firstRun2) {
			loadImage(1);
			loadStrings(1);
			saveData[0] = 0;
			showDialog(7);
		} else {
			exitRequested2 = false;
			screenTop = -1;
			if (fireHeld) {
				if (cursorY == -1)
					pushScreen(2);
				else {
					pushScreen(cursorY);
					cursorY = -1;
				}
			} else {
				loadStrings(2);

				if (!lowQualityOn) {
					int slotA = 3;

					int slotB = 13;
					int slotC = 0;

					// insert a fixed entry at a random position of a randomly chosen list
					int randomA = findItemIndex(0, slotA);
					int listStart = charWidths[1091];
					int deckSize = charWidths[1022 + (listStart + 4 + randomA)];

					slotD = 13;

					int randomB = findItemIndex(0, deckSize);

					int tmpValue = slotD;

					int pos = charWidths[0 + 1091];
					int width = charWidths[1022 + (pos + 2)];
					width--;
					int listPtr = width;
					int dstIndex = randomB;
					while (listPtr > dstIndex) {
						charWidths[1022 + (pos + listPtr + 3)] = charWidths[1022 + (pos + listPtr + 2)];
						listPtr--;
					}
					charWidths[1022 + (pos + randomB + 3)] = (short) tmpValue;

					if (!lowQualityOn) {
						fadeOut = false;
						currentScreenId = -1;
						lastStage = -1;
						animating = true;
						if (!levelsReady) {
							levelsReady = true;
							effects = new Effect3[10];
							for (int i = 0; i < 10; i++) {
								effects[i] = new Effect3();
								effects[i].target = -1;
								effects[i].state = 0;
								effects[i].delay = 0;
							}
						}
						hasPath = false;
						clipY = 0;
						reserved = 0;
						boardIndex = 0;
						redraw = false;

						loadMissions();
						resetSprites();
						cutsceneOn = true;
						initEffects();
						progressBar = 0;

						if (saveData[23] > 0) {
							int stage = saveData[23] - 1;
							progressBar = (stage << 9) / 5;
							savedStage = stage;
							boardIndex = stage;
						}

						if (saveData[25] != 0) {
							boardIndex = (saveData[23] - 1);
							buildingRow = (saveData[24] - 1) / 3;
							levelIndex = (saveData[24] - 1) % 3;
							layerScale = -713;
							layerOffsetX = 0;
							layerOffsetY = 0;
							angleFrom = 70;
							alphaFrom = clampWidth(175, 104);
							angle = -69;
							fadeLevel = -1536;
							exitRequested2 = true;
						}
						lowQualityOn = true;
					}
				}
				pushScreen(0);
				if (bossHealth != -1) {
					pushScreen(bossHealth);
					bossHealth = -1;
				}
			}
		}
	}

	private static boolean advanceFrame() {
		if (firstRun2) {
			if (!canExit && !exitKeySent) {
				levelScripts = new byte[45][];
				for (int i = 0; i < 45; i++) {
					levelScripts[i] = loadChunk(intTable[171 + (i + 2) * 3], intTable[171 + ((i + 2) * 3 + 1)],
							intTable[171 + ((i + 2) * 3 + 2)], (byte[]) null);
				}

				loadImageBlocks(0, 4267);
				byte[] arrayOfByte = null;

				int tableSize = 201 << 2;
				int count = 0;
				int num1 = 0;
				int[] arrayOfInt = new int[201];
				byte[] arrayOfByte2 = loadChunk(num1, count, tableSize, arrayOfByte);
				for (int i = 0; i < tableSize; i += 4) {
					arrayOfInt[i >> 2] = (((arrayOfByte2[i] & 0xff) << 24) + ((arrayOfByte2[i + 1] & 0xff) << 16)
							+ ((arrayOfByte2[i + 2] & 0xff) << 8) + (arrayOfByte2[i + 3] & 0xff));
				}
				levelTimes = arrayOfInt;

				num1 = intTable[174];
				count = intTable[175];
				tableSize = intTable[176];
				tileData = loadChunk(num1, count, tableSize, arrayOfByte);

				cellIndices = new int[80];

				cellTable = new CellInfo[250];
				for (int i = 0; i < 250; i++) {
					cellTable[i] = new CellInfo();
				}
				effects2 = new Effect2[30];
				for (int i = 0; i < 30; i++) {
					effects2[i] = new Effect2();
				}
				cellCount = 0;
				effectCount = 0;
				cursorCell = 0;

				loadMissions();

				resetSprites();
				startTick = frameTime;
				canExit = true;
			}
			gcRequested = true;
			return true;
		}
		if (exitRequested2)
			return false;
		while (firstVisible > cursor)
			firstVisible--;
		while (firstVisible + coinCount <= cursor)
			firstVisible++;
		updateHighlightY();

		updateEffects();

		if (redraw) {
			redraw = false;
		}

		if (screenStack[screenTop] == 7 && !bannerHidden) {
			popScreen();
			levelEnded = true;
			exitRequested2 = true;

		}
		gcRequested = true;
		return true;
	}

	private static boolean showDialog(int index) {
		short kind = charWidths[1106 + ((index << 2) + 1)];
		if (!exitKeySent && kind == 1) {
			exitKeySent = true;
			cursorIndex = index;
			savedFrameCount = frameCount;
			if (index == 15 && exitKeySent)
				dialogText = labels[24];
			else if (index == 23 && exitKeySent)
				dialogText = labels[25];
			else
				dialogText = null;
			if (dialogText == null) {
				dialogText = replaceArgument(labels[3], labels[charWidths[1106 + ((index << 2) + 3)]], 1);
			}

			layoutTextBox(3, new StringBuffer().append((char) (21 + 1)).append(dialogText).toString(), 25, getBaseY(),
					190, 319 - getFontHeight(3) - getBaseY(), 0, 0, 15, false);
			setSelection(-1, false);
			dialogTimer = 0;
			return false;
		}
		return true;
	}

	private static void onMenuCommand(int index, int action) {
		short kind = charWidths[1106 + (index << 2)];
		short value1 = charWidths[1106 + ((index << 2) + 1)];

		int act = action;
		int i = index;

		if (act == 1 && (i == 13 || i == 14))
			openLink();
		if (kind == 1 && action == 1) {
			pushScreen(value1);
		}

		if (kind == 4 && action == 1) {
			saveData[value1] = (byte) (1 - saveData[value1]);
			saveSettings();
			if (value1 == 0)
				stopMusic();
		}

		if (kind == 5) {
			if (action == 1) {
				adjustOption(value1, 100);
			}
			if (action == 2) {
				adjustOption(value1, 1);
			}
			if (action == 3) {
				adjustOption(value1, -1);
			}
			if (value1 == 0 && saveData[value1] == 0) {
				stopMusic();
			}
			saveSettings();
		}

		if (kind == 2 && action == 1) {
			if (showDialog(index)) {
				int cmd = index;
				if (index == 8)
					exitRequested2 = true;
				if (cmd == 5) {
					exitApp();
				}
				if (cmd == 10) {
					popScreen();
				}
				if (cmd == 11) {
					onMenuCommand(cursorIndex, 1);
					exitKeySent = false;
					setSelection(savedFrameCount, false);
				}
				if (cmd == 12) {
					exitKeySent = false;
					setSelection(savedFrameCount, false);
				}
				if (cmd == 7) {
					saveData[1] = missionFlag;
					if (saveData[1] == 0)
						saveData[1] = 64;

					saveData[0] = 1;
					setVolume(saveData[1]);
				}
			}
		}

		if (kind == 3) {
			if (action == 1) {

				if (showDialog(index)) {
					int cmd = index;
					clearKeys();
					if (fireHeld) {
						int stageIndex = 0;
						hintShown = false;
					}

					if (cmd == 24) {
						pushScreen(11);
					}
					if (cmd == 1) {
						pushScreen(12);
					}
					if (cmd == 20) {
						saveData[10]++;
						saveData[10] = (byte) (saveData[10] % 3);
						saveSettings();

					}
					if (cmd == 15) {
						clearEffects();
						releaseArrays();
						releaseResources();
						clearTables();
						initLevel();
						saveBuilding();
						startLevel();
						currentScreenId = -1;
						exitRequested2 = true;
					}
					if (cmd == 17) {
						setState(0);
						currentScreenId = -1;
						exitRequested2 = true;
					}
					if (cmd == 18 || cmd == 19) {
						if (screenStack[screenTop] == 8)
							flags5 = null;
						clearEffects();
						allFourStanding = false;
						allSixStanding = false;
						allSixOrFourStanding = false;
						killCount = 0;
						resetScores();
						setState(0);
						startLevel();
						currentScreenId = -1;
						exitRequested2 = true;
					}
					if (cmd == 22 || cmd == 21) {

						if (screenStack[screenTop] == 8) {
							flags5 = null;
						}
						clearEffects();
						if (mode == 0)
							saveBuilding();
						saveData[25] = 0;
						saveSettings();
						fadeOut = true;
						levelEnded = true;
						exitRequested2 = true;

					}
					if (cmd == 23) {
						if (missionsLoaded) {
							int cellInex = 0;
							int gx = 0;
							for (gx = 0; gx < 5; gx++) {
								for (int gy = 0; gy < 3; gy++) {
									for (int gz = 0; gz < 3; gz++) {
										int cx = gx;
										int cy = gy;
										int cz = gz;
										Achievement ma = cells[cellInex++];
										boolean hasto = false;
										if (gx == 4 && gy == 2 && gz == 2)
											hasto = true;

										saveMission(cx, cy, cz, ma, hasto);
									}
								}
							}
							missionsLoaded = false;
							for (gx = 0; gx < 45; gx++) {
								cells[gx] = null;
							}
							cells = null;
							fileData = null;
						}
						saveData[4] = 0;
						saveData[5] = 0;
						saveData[6] = 0;
						saveData[7] = 0;
						saveData[11] = 0;
						saveData[12] = 0;
						saveData[13] = 0;
						saveData[14] = 0;
						saveData[15] = 0;
						saveData[16] = 0;
						saveData[17] = 0;
						saveData[18] = 0;
						saveData[8] = 0;
						saveData[9] = 0;
						saveData[19] = 0;
						saveData[20] = 0;
						saveData[21] = 0;
						saveData[22] = 0;
						saveData[23] = 0;
						saveData[24] = 0;
						saveData[25] = 0;
						boardIndex = 0;
						buildingRow = 0;
						levelIndex = 0;
						progressBar = 0;
						saveSettings();

						removeCachedData("missiondata");
						for (int gx = 0; gx < 5; gx++) {
							for (int gy = 0; gy < 3; gy++) {
								for (int gz = 0; gz < 3; gz++) {
									try {
										removeCachedData(new StringBuffer("tik_building_").append(gx).append(gy)
												.append(gz).toString());
									} catch (Exception e) {
									}
								}
							}
						}
						loadMissions();
					}

				}
			}

		}

	}

}
