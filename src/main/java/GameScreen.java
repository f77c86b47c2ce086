import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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

	private static byte[] pngBuffer = new byte[30063];

	private static int bufferLength;

	private static byte[] bufferB = new byte[30063];

	private static Image[] frameImages = new Image[1236];

	private static int[] frameGroups = new int[1236];

	private static int imageCount = 0;
	private static int imageCursor = 0;
	private static int imageOffset = 0;
	private static int imageStep = 1;

	private static boolean[] soundsLoaded;
	private static int soundPriority;
	private static byte[][] soundData;
	private static Player musicPlayer;
	private static Sound[] sfxClips;
	private static int activeSound;

	private static boolean soundTablesCreated = false;

	private static Font mediumBoldFont = Font.getFont(64, 1, 0);

	private static int textOutlineColor;

	private static int cachedFontIndex = -1;

	private static int lastKey = -1;

	private static int hintIndex;

	private static int frameTime;

	private static int levelTime;

	private static int frameDelta;

	private static int frameCounter2;

	private static boolean blinkOn;

	private static int clipLeft;
	private static int clipTop;
	private static int clipWidth;

	private static int[] clipRect = new int[4];

	private static byte[] saveData;

	private static byte[] byteTable;

	private static short[] shortTable;

	private static int[] intTable;

	private static boolean initialized;

	private static boolean startupLoaded;

	private static byte savedVolume;

	private static boolean soundOn;

	private static DataInputStream dataStream;

	private static Hashtable savedRecords = null;

	private static String[] labels = new String[203];

	private static boolean[] flags = new boolean[20];

	private static boolean repaintPending;

	private static boolean firstRun;

	private static boolean levelLoaded;

	private static boolean playingLevel;

	private static boolean inTransition;

	public static boolean exitRequested;

	private static boolean needsRepaint;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int lastWakeTime;

	private static Object keyLock = new Object();
	private static boolean menuPainted;

	private static boolean leavingMenus;

	private static boolean introShowing;

	private static boolean confirmShowing;

	private static boolean gameDataLoaded;

	private static boolean mainMenuReady;

	private static int confirmCommand;

	private static String dialogText;

	private static int[] screenStack = new int[5];

	private static int screenTop;

	private static int cursor;

	private static int firstVisible;

	private static int screenAfterRoot;

	private static int pendingScreen;

	private static int visibleRows;

	private static int highlightY;

	private static int softKeyMask;

	private static int attackTimer;

	private static int scrollPosition;

	private static int dragStart;

	private static int scrollMomentum;

	private static int momentumTime;

	private static int currentSelection;

	private static int selectionBeforeConfirm;

	private static int rememberedSelection;

	private static String pendingText;

	private static int gridCellsUsed;

	private static int boxDataUsed;

	private static int pageCount;

	private static int linkQueueUsed;
	private static int textLineCount;

	private static int savedLayoutStart;

	private static int savedLayoutFont;
	private static int savedLayoutWidth;
	private static int savedLayoutHeight;

	private static String savedLayoutText;

	private static boolean savedLayoutCentered;

	private static int pageIndex;

	private static short[] sineTable;

	private static int transitionStart;

	private static boolean transitionIn;

	private static int lastTickTime;

	private static int loadingDots;

	private static int boardIndex;

	private static int levelRow;

	private static int levelColumn;

	private static int lastStage;

	private static int currentScreenId;

	private static boolean redraw;

	private static boolean reopenLevelGrid;

	private static boolean cutsceneOn;

	private static boolean skyAnimated;

	private static int shakeAmount;

	private static int startTick;

	private static int fadeLevel;

	private static boolean hintNeedsLayout;

	private static boolean[] starSoundPlayed;

	private static int carouselTarget;

	private static int orbitOffsetX;
	private static int orbitOffsetY;
	private static int orbitDepth;

	private static int orbitRadius;

	private static int orbitHeight;

	private static int horizonOffset;

	private static int carouselStage;

	private static boolean messageShowing;
	private static boolean musicMuted;

	private static LevelRecord[] levelRecords;

	private static boolean missionsLoaded;

	private static byte[] levelDefaults;
	private static byte[] missionData;
	private static boolean soundQueueCreated;

	private static QueuedSound[] soundQueue;

	private static Particle[] particleTable;
	private static Emitter[] emitters;

	private static int particleCount;

	private static int emitterCount;

	private static int[] cellIndices;

	private static int particleTime;

	private static int levelCameraX;
	private static int levelCameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;

	private static int scrollTargetX;
	private static int scrollTargetY;

	private static byte[][] levelScripts;

	private static int panFromX;

	private static int panFromY;

	private static int panToX;
	private static int panToY;

	private static int panStartTime;

	private static boolean panning;

	private static int sceneBoard;

	private static int idleTicks;

	private static boolean hasSelection;

	private static boolean levelEnded;

	private static int[] flyoverWaypoints;

	private static int dragOffset;

	private static int mode;

	private static boolean allAtExit;
	private static boolean allLost;
	private static boolean allAtExitOrLost;

	private static int pickedUpCount;

	private static boolean hintShown;

	private static int[] animFrameTable;

    private static int[] cursorStack = new int[5];

    private static int[] menuItems = new int[10];

    private static int menuItemCount;

    private static int listMode;

    private static int scrollAnimDuration;

    private static int scrollAnimStart;

  private static int scrollAnimDistance;

    private static short[] textRuns     = new short[900];

    private static short[] lineOffsets   = new short[150];

    private static short[] textIcons       = new short[80];

    private static short[] textSpans = new short[150];

    private static int     textViewHeight;

    private static int     textHeight;

    private static int     layoutStartFrame;

    private static int     visibleLineCount;

  private static int bitDepth;

    private static int     textPageCount;

    private static int     maxPage;

    private static int     textPanelX;

    private static int     textPanelY;

    private static int     textPanelWidth;

    private static int     textPanelHeight;

    private static int     textOriginX;

    private static int     textOriginY;

    private static int     maxLineWidth;

    private static int     textPanelFont;

    private static boolean prepared;

    private static short[][] edgeTable;

    private static int[] pixelRegs        = new int[8];

    private static Random random;

    private static boolean bufferFlag;

    private static int nearestPointX;

    private static int nearestPointY;

    private static int scrollVelocity;

    private static int scrollPosX;

    private static int scrollEndX;

    private static boolean timeRecorded;

    private static int levelStartTime;

    private static int startTime;

    private static int lastSelectedItem;

    private static int highlightStartTime;

    private static int previousScreenId;

    private static int topFrom;

    private static int topTo;

    private static int bottomFrom;

    private static int bottomTo;

    private static int widthFrom;

    private static int widthTo;

    private static int pngScratchLength;

    private static boolean screenChanged;

  private static boolean musicStarted;

  private static int arrowLeaveTime;

    private static int viewFadeFrom;

    private static boolean unlocksComputed;

    private static int decodeHeight;

    private static int viewAnimStart;

    private static int dialogLines;

    private static int failCaptionId;

    private static int failHintId;

    private static int hintDialogX;

    private static int hintDialogY;

    private static int dialogWidth;

    private static int dialogHeight;

    private static int textBoxX;

    private static int textBoxTop;

    private static int textBoxWidth;

    private static int textBoxOffset;

    private static int pauseState;

    private static int pausedScreen;

  private static boolean needsReset;

  private static int lastFrameTick;

    private static boolean[] boardUnlocked;

    private static int completedLevels;

    private static int prevScrollPos;

    private static int orbitOffsetXFrom;

    private static int orbitOffsetYFrom;

    private static int orbitDepthFrom;

    private static int orbitRadiusFrom;

    private static int orbitHeightFrom;

    private static int horizonOffsetFrom;

    private static int blinkTime;

    private static int scrollPos;

    private static int scrollStart;

    private static int scrollTime;

    private static int arrowStartTime;

    private static int repeatDelay;

    private static boolean leftHeld;

    private static boolean rightHeld;

    private static boolean wasHeld;

    private static boolean scrolling;

  private static int[] goalsMetPerBoard;

    private static int newlyUnlockedBoard;

    private static int screenMode;

    private static int modeStartTime;

    private static int pageStartTime;

    private static int scrollDuration;

    private static int cursorCol;

    private static int cursorRow;

    private static int panelShowTime;

    private static int cursorMoveTime;

  private static int gridX;

  private static int lastPhaseTime;

    private static int gridY;

    private static int gridCursorX;

    private static int gridCursorY;

    private static int cursorAnimX;

    private static int cursorAnimY;

    private static int cursorAnimT;

    private static boolean wasOnTop;

  private static int boardCompletedCount;

  private static int boardGoalsMet;

  private static int hoverCol;

  private static int hoverRow;

  private static boolean hasHelp;

  private static boolean boardChanged;

  private static boolean goalNewlyMet;

    private static int phase;

    private static int phaseStart;

    private static int phaseEnd;

    private static boolean hasNewUnlock;

    private static boolean hasBonusUnlock;

    private static int turnLabelTop;

    private static int hitIndex;

    private static int pressedIndex;

    private static int stateStart;

    private static boolean levelWasCompleted;

    private static boolean goalWasReached;

  private static boolean introSkipped;

  private static boolean introPlayed;

    private static int prevAwardPage;

    private static int awardPage;

    private static int awardSlideStart;

    private static boolean awardTextReady;

    private static boolean awardUnlocked;

    private static int awardSlideFromX;

  private static int screenTicks;

    private static int dialogStartTime;

  private static PanelSlot[] panelSlots;

    private static int tickAccumulator;

    private static boolean sceneRestarted;

  private static int cursorRingRadius;

  private static int cursorRingRadiusFrom;

  private static int cursorRingAngle;

  private static int cursorRingPhase;

  private static int cursorRingTime;

  private static int cursorRingMode;

    private static int creatureCount;

  private static PlayerListener playerListener = new PlayerEventHandler();

    private static Body[] creatures;

    private static int windForce;

    private static int gravity;

    private static VolumeControl volumeControl;

  private static int mapCols;

  private static int mapRows;

  private static int tileWidth;

  private static int tileHeight;

  private static int[] mapTiles;

  private static int[] tileTypes;

  private static int animPhase;

    private static int[] tileFlags;

    private static int tileTypeCount;

    private static int hitX;

    private static int hitY;

    private static int hitTileX;

    private static int hitTileY;

    private static int scrollTimeAccum;

    private static int scrollSpeedX;

    private static int scrollSpeedY;

    private static boolean redrawRequested;

    private static int collectedCount;

    private static boolean focusActive;

    private static int levelNumber;

    private static int focusX;

    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int focusY;

    private static int focusMode;

  private static int minTempo;

    private static boolean protectMarkedNodes;

    private static int maxVisits;

    private static int curveLength;

    private static int curveIndex;

    private static int curveFrac;

    private static int curveBase;

    private static Font boldFont = Font.getFont(64, 1, 8);

    private static int extraAX;

    private static int extraAY;

    private static int exitTileX;

    private static int exitTileY;

    private static int bonusTileX;

    private static int bonusTileY;

    private static int pendingResult;

    private static int cooldownStart;

    private static int prevState;

  private static int modeStartClock;

    private static int phaseStartT;

  private static boolean alertActive;

    private static boolean cameraShake;

    private static int ambience;

    private static boolean firstUpdate;

    private static boolean cameraLocked;

    private static int initialViewX;

    private static int initialViewY;

    private static int stateTimer;

    private static Font   largeFont      = Font.getFont(64, 0, 16);

    private static boolean modeChanged;

    private static int bestDistance;

    private static int laneStartColumn;

    private static int laneEndColumn;

    private static boolean boardActive;

    private static int pointerX;

    private static int pointerY;

    private static int destX;

    private static int destY;

  private static int buildNodeA;

  private static int buildNodeB;

    private static int pointedLink;

    private static int buildViewX;

    private static int buildViewY;

    private static int linkAddedTime;

    private static int linkRemovedTime;

    private static byte activeTiles;

  private static int prevBuildNodeA;

  private static int prevBuildNodeB;

    private static int buildAction;

    private static int spawnTimer;

    private static int cueTimer;

    private static int lastUnitProgressTime;

    private static int linksUsed;

  private static boolean closing;

    private static int closeKind;

    private static int prevLinksUsed;

    private static int linksUsedChangeTime;

    private static NodeState[] runStartNodes;

    private static LinkState[] runStartLinks;

    private static int selectionTimer;

    private static int engineState;

    private static int engineStateTime;

  private static Node[] nodes;

    private static Graphics offscreenGraphics = null;

  private static Link[] links;

    private static short[] adjacency;

    private static short[] adjacencyCosts;

    private static boolean nodePairsBuilt;

    private static int entryNode;

    private static int exitNode;

    private static int nodeCount;

    private static int linkCount;

    private static int linkBudget;

    private static boolean[] blockedFlags;

    private static int foundTarget;

    private static int nearestNode;

    private static int nearestNodeDistSq;

    private static int nearestTarget;

    private static boolean graphChanged;

    private static boolean[] nodeUsed;

    private static boolean actionCooldown;

    private static int[] bestCost;

    private static int[] bestPrev;

    private static int lastTimeMs;

    private static int linkPointX;

    private static int linkPointY;

    private static int edgesVisited;

    private static int nodesVisited;

    private static int searchDepth;

    private static int nextCostLimit;

    private static int pathLength;

    private static int[] candidateBuf;

    private static NodeState[] storedNodes;

    private static LinkState[] storedLinks;

  private static int tickCount;

    private static int[] currentPath;

    private static int[] unitDrawOrder;

    private static boolean tableReady;

    private static int drawingUnit;

    private static boolean showHint;

    private static int hintStartTime;

    private static int[] unitOffsetX;

    private static int[] unitOffsetY;

    private static int[] pathLengths;

    private static int[] pathNodes;

    private static Unit[] units;

  private static int unitTotal;

    private static int frameTick;

    private static int[] swayTable;

    private static int swaySampleIndex;

    private static boolean[] bodyRemoved;

  private static final int SPRITE_W = 120; 

  private static final int SPRITE_H = 160; 

  private static final int MAX_PARTICLES = 250; 

  private static final int TICK = 33; 

    private static final int ST_IDLE = 0;

    private static final int ST_WALKING = 1;

    private static final int ST_PICK_UP = 3;

    private static final int ST_AT_EXIT = 4;

    private static final int ST_FALL = 5;

    private static final int ST_LOST = 6;

    private static final int ST_ENTERING = 7;

    private static final int ST_LEAVING = 8;

    private static final int ABMIN = 7;

    private static final int ABMAX = 14;

    private static int chunkCrc;

    private static int    clipHeight;

  private static int tickCounter;

  private static boolean firstRunPending = true;

  private static int[] keyQueue = new int[20];

    private static byte[] chunkIhdr = "IHDR".getBytes();

  private static int keyCount = 0;

    private static boolean[] flagTable = new boolean[80];

    private static boolean labelsLoaded;

    private static Graphics graphics;

    private static boolean vibrationEnabled = false;

  private static ByteArrayOutputStream byteBuffer;

  private static DataOutputStream dataOut;

  private static ByteArrayInputStream byteInput;

  private static DataInputStream dataIn;

    private static boolean tiledBackground;

	public final void run() {
		initialized = false;
		firstRun = true;
		currentSelection = 0;
		startScrollAnimation(0, 0);
		scrollPosition = 0;
		momentumTime = 0;
		scrollMomentum = 0;
		pendingText = null;
		try {
			openResource("i", 0L);
			byteTable = new byte[831];
			readFully(0, 831, byteTable);
			shortTable = new short[1466];
			for (int i = 0; i < 1466; i++) {
				shortTable[i] = dataStream.readShort();
			}
			intTable = new int[312];
			for (int i = 0; i < 312; i++) {
				intTable[i] = dataStream.readInt();
			}
			closeResource();
		} catch (IOException ioex) {
		}
		if (!initialized) {
			clipWidth = (int) System.currentTimeMillis();
			frameTime = 0;
			clipLeft = 0;
			clipTop = 0;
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
			savedVolume = saveData[1];
			saveData[1] = 0;
			if (!soundTablesCreated) {
				musicPlayer = null;
				soundPriority = -1;
				soundsLoaded = new boolean[1];
				soundData = new byte[16][];
				sfxClips = new Sound[0];
				activeSound = -1;
				for (int i = 0; i < 1; i++) {
					soundsLoaded[i] = false;
				}
				soundTablesCreated = true;
			}
			if (!soundsLoaded[0]) {
				short start = shortTable[965];
				short soundCount = shortTable[964];
				int offsetSize = intTable[start + 3];
				try {
					this.openResource("s", offsetSize);
					for (int i = start; i < (start + soundCount); i++) {
						this.updateLoadingDots(3, i);
						int soundKind = byteTable[775 + i];
						int length = intTable[115 + i];
						switch (soundKind) {
							case 2: {
								short idx = shortTable[i + 966];
								if (sfxClips[idx] == null) {
									byte[] data = new byte[length];
									this.readFully(0, length, data);
									sfxClips[idx] = new Sound(data, 1);
								}
								break;
							}
							case 1: {
								short idx = shortTable[i + 966];
								if (soundData[idx] == null) {
									soundData[idx] = new byte[length];
									this.readFully(0, length, soundData[idx]);
								}
								break;
							}
							default:
								skipBytes(length);
								break;
						}
					}
					soundsLoaded[0] = true;
				} catch (Exception ex) {
				}
			}
			setSoftKeyMask(true, true);
			introShowing = true;
			screenAfterRoot = -1;
			gameDataLoaded = false;
			mainMenuReady = false;
			pendingScreen = -1;
			highlightY = -1;
			confirmShowing = false;
			transitionIn = false;
			hasSelection = false;
			soundQueueCreated = false;
			missionsLoaded = false;
			skyAnimated = false;
			sineTable = buildSineTable(14, true);
			dragOffset = 0;
			messageShowing = false;
			musicMuted = false;
			lastTickTime = 0;
			loadingDots = 1;
			scrollTargetX = 0;
			scrollTargetY = 0;
			hintNeedsLayout = false;
			saveData[3] = 1;
			sceneBoard = -1;
			loadStrings(0);
			initialized = true;
			loadImage(0);
			startupLoaded = true;
		}

		levelLoaded = false;
		playingLevel = false;
		inTransition = false;
		needsRepaint = false;
		soundOn = false;
		exitRequested = false;
		initScene();
		clearKeys();

		mainLoop: while (true) {
			if (gameThread == null) {
				return;
			}
			menuPainted = false;
			do {
				if (!exitRequested) {
					updateTimer();
					processInput();
					if (gameThread == null) {
						return;
					}
					if (currentSelection != 0 && (currentSelection & 1) != 0) {
						if (isKeyPressed(131102) && !isScrollAnimating() && (pageIndex > 0 || scrollPosition > 0)) {
							addMomentum(-frameDelta * 48);
						}
						if (isKeyPressed(131104) && !isScrollAnimating() && pageIndex < pageCount - 1) {
							addMomentum(frameDelta * 48);
						}
					}
					if (playingLevel) {
						int stillRunning;
						if (levelEnded) {
							hasSelection = false;
							stillRunning = 0;
						} else {
							needsRepaint = true;
							if (!messageShowing && mode != 4) {
								scrollCamera();
							}
							updateGame();
							if (panning) {
								int k = frameTime - panStartTime;
								levelCameraX = ease(panFromX, panToX, k, 600, 0);
								levelCameraY = ease(panFromY, panToY, k, 600, 0);
								cameraTargetX = levelCameraX;
								cameraTargetY = levelCameraY;
								if (k > 600) {
									panning = false;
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
							flyoverWaypoints = null;
							releaseResources();
							releaseArrays();
							releaseMap();
							resetTimer();
							levelLoaded = false;
							playingLevel = false;
							needsRepaint = false;
							initScene();
							clearKeys();
						}
					} else if (!advanceFrame()) {
						if (gameThread == null) {
							return;
						}
						needsRepaint = false;
						playingLevel = true;
						if (!levelLoaded) {
							dialogText = null;
							resetTimer();
							levelLoaded = true;
							mode = -1; // no building to save until the level has loaded
							loadImage(7);
							loadLevel();
							if (boardIndex != sceneBoard) {
								if (sceneBoard >= 0) {
									resetFx();
								}
								setScene(boardIndex);
							}
							startLevel();
							levelEnded = false;
							panning = false;
							scrollTargetY = 0;
							scrollTargetX = 0;
							hasSelection = true;
							idleTicks = 0;
						} else if (savedLayoutText != null) {
							layoutText(savedLayoutStart, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
							currentSelection = rememberedSelection;
						}
						clearKeys();
					}
					if (gameThread == null) {
						return;
					}
					updateTextScroll();

					if (needsRepaint) {
						instance.requestRedraw();
						do {
							repaintPending = false;
							try {
								Thread.yield();
							} catch (Exception exception) {
							}
						} while (!firstRun || repaintPending);
						needsRepaint = false;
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
					boolean onMenu = !playingLevel & menuPainted;
					boolean idleTooLong = false;
					if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
						idleTooLong = true;
					}
					if (onMenu & idleTooLong) {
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

		Thread thread = gameThread;
		gameThread = null;
		// the game thread ends its frame before the building is read
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
			}
		}
		stopMusic();
		if (levelLoaded && mode == 0)
			saveBuilding();

		saveSettings();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			Enumeration enu = savedRecords.keys();
			String name;
			byte[] data;
			while (enu.hasMoreElements()) {
				name = (String) enu.nextElement();
				data = (byte[]) savedRecords.get(name);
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

		playingLevel = false;
		initScene();
	}

	private static void setPendingState(int screen) {
		pendingScreen = screen;
	}

	private static void initScene() {
		int slotD;
		if (introShowing) {
			loadImage(1);
			loadStrings(1);
			saveData[0] = 0;
			showDialog(7);
		} else {
			leavingMenus = false;
			screenTop = -1;
			if (levelLoaded) {
				if (pendingScreen == -1)
					pushScreen(2);
				else {
					pushScreen(pendingScreen);
					pendingScreen = -1;
				}
			} else {
				loadStrings(2);

				if (!mainMenuReady) {
					int slotA = 3;

					int slotB = 13;
					int slotC = 0;

					// insert a fixed entry at a random position of a randomly chosen list
					int randomA = findItemIndex(0, slotA);
					int listStart = shortTable[1091];
					int deckSize = shortTable[1022 + (listStart + 4 + randomA)];

					slotD = 13;

					int randomB = findItemIndex(0, deckSize);

					int tmpValue = slotD;

					int pos = shortTable[0 + 1091];
					int width = shortTable[1022 + (pos + 2)];
					width--;
					int listPtr = width;
					int dstIndex = randomB;
					while (listPtr > dstIndex) {
						shortTable[1022 + (pos + listPtr + 3)] = shortTable[1022 + (pos + listPtr + 2)];
						listPtr--;
					}
					shortTable[1022 + (pos + randomB + 3)] = (short) tmpValue;

					if (!mainMenuReady) {
						reopenLevelGrid = false;
						currentScreenId = -1;
						lastStage = -1;
						skyAnimated = true;
						if (!soundQueueCreated) {
							soundQueueCreated = true;
							soundQueue = new QueuedSound[10];
							for (int i = 0; i < 10; i++) {
								soundQueue[i] = new QueuedSound();
								soundQueue[i].id = -1;
								soundQueue[i].startTime = 0;
								soundQueue[i].delay = 0;
							}
						}
						transitionIn = false;
						transitionStart = 0;
						shakeAmount = 0;
						boardIndex = 0;
						redraw = false;

						loadMissions();
						clearParticles();
						cutsceneOn = true;
						updateUnlocks();
						carouselTarget = 0;

						if (saveData[23] > 0) {
							int stage = saveData[23] - 1;
							carouselTarget = (stage << 9) / 5;
							carouselStage = stage;
							boardIndex = stage;
						}

						if (saveData[25] != 0) {
							boardIndex = (saveData[23] - 1);
							levelRow = (saveData[24] - 1) / 3;
							levelColumn = (saveData[24] - 1) % 3;
							orbitOffsetY = -713;
							orbitOffsetX = 0;
							orbitDepth = 0;
							orbitHeight = 70;
							orbitRadius = fitOrbitRadius(175, 104);
							horizonOffset = -69;
							fadeLevel = -1536;
							leavingMenus = true;
						}
						mainMenuReady = true;
					}
				}
				pushScreen(0);
				if (screenAfterRoot != -1) {
					pushScreen(screenAfterRoot);
					screenAfterRoot = -1;
				}
			}
		}
	}

	private static boolean advanceFrame() {
		if (introShowing) {
			if (!gameDataLoaded && !confirmShowing) {
				levelScripts = new byte[45][];
				for (int i = 0; i < 45; i++) {
					levelScripts[i] = loadChunk(intTable[171 + (i + 2) * 3], intTable[171 + ((i + 2) * 3 + 1)],
							intTable[171 + ((i + 2) * 3 + 2)], (byte[]) null);
				}

				loadImageBlocks(0, 4267);
				byte[] buffer = null;

				int tableSize = 201 << 2;
				int count = 0;
				int offset = 0;
				int[] table = new int[201];
				byte[] tableBytes = loadChunk(offset, count, tableSize, buffer);
				for (int i = 0; i < tableSize; i += 4) {
					table[i >> 2] = (((tableBytes[i] & 0xff) << 24) + ((tableBytes[i + 1] & 0xff) << 16)
							+ ((tableBytes[i + 2] & 0xff) << 8) + (tableBytes[i + 3] & 0xff));
				}
				animFrameTable = table;

				offset = intTable[174];
				count = intTable[175];
				tableSize = intTable[176];
				levelDefaults = loadChunk(offset, count, tableSize, buffer);

				cellIndices = new int[80];

				particleTable = new Particle[250];
				for (int i = 0; i < 250; i++) {
					particleTable[i] = new Particle();
				}
				emitters = new Emitter[30];
				for (int i = 0; i < 30; i++) {
					emitters[i] = new Emitter();
				}
				particleCount = 0;
				emitterCount = 0;
				particleTime = 0;

				loadMissions();

				clearParticles();
				startTick = frameTime;
				gameDataLoaded = true;
			}
			needsRepaint = true;
			return true;
		}
		if (leavingMenus)
			return false;
		// the island carousel keeps turning while its key stays down
		leftHeld = leftHeld && isKeyPressed(262160);
		rightHeld = rightHeld && isKeyPressed(262164);
		while (firstVisible > cursor)
			firstVisible--;
		while (firstVisible + visibleRows <= cursor)
			firstVisible++;
		updateHighlightY();

		playDueSounds();

		if (redraw) {
			redraw = false;
		}

		if (screenStack[screenTop] == 7 && !messageShowing) {
			popScreen();
			levelEnded = true;
			leavingMenus = true;

		}
		needsRepaint = true;
		return true;
	}

	private static boolean showDialog(int index) {
		short kind = shortTable[1106 + ((index << 2) + 1)];
		if (!confirmShowing && kind == 1) {
			confirmShowing = true;
			confirmCommand = index;
			selectionBeforeConfirm = currentSelection;
			if (index == 15 && confirmShowing)
				dialogText = labels[24];
			else if (index == 23 && confirmShowing)
				dialogText = labels[25];
			else
				dialogText = null;
			if (dialogText == null) {
				dialogText = replaceArgument(labels[3], labels[shortTable[1106 + ((index << 2) + 3)]], 1);
			}

			setupTextBox(3, new StringBuffer().append((char) (21 + 1)).append(dialogText).toString(), 25, getBaseY(),
					190, 319 - getFontHeight(3) - getBaseY(), 0, 0, 15, false);
			setSelection(-1, false);
			attackTimer = 0;
			return false;
		}
		return true;
	}

	private static void onMenuCommand(int index, int action) {
		short kind = shortTable[1106 + (index << 2)];
		short value1 = shortTable[1106 + ((index << 2) + 1)];

		int act = action;
		int i = index;

		if (act == 1 && (i == 13 || i == 14))
			openMoreGames();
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
					leavingMenus = true;
				if (cmd == 5) {
					exitApp();
				}
				if (cmd == 10) {
					popScreen();
				}
				if (cmd == 11) {
					onMenuCommand(confirmCommand, 1);
					confirmShowing = false;
					setSelection(selectionBeforeConfirm, false);
				}
				if (cmd == 12) {
					confirmShowing = false;
					setSelection(selectionBeforeConfirm, false);
				}
				if (cmd == 7) {
					saveData[1] = savedVolume;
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
					if (levelLoaded) {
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
						clearSoundQueue();
						releaseArrays();
						releaseResources();
						releaseMap();
						loadLevel();
						saveBuilding();
						startLevel();
						currentScreenId = -1;
						leavingMenus = true;
					}
					if (cmd == 17) {
						setState(0);
						currentScreenId = -1;
						leavingMenus = true;
					}
					if (cmd == 18 || cmd == 19) {
						if (screenStack[screenTop] == 8)
							starSoundPlayed = null;
						clearSoundQueue();
						allAtExit = false;
						allLost = false;
						allAtExitOrLost = false;
						pickedUpCount = 0;
						resetScores();
						setState(0);
						startLevel();
						currentScreenId = -1;
						leavingMenus = true;
					}
					if (cmd == 22 || cmd == 21) {

						if (screenStack[screenTop] == 8) {
							starSoundPlayed = null;
						}
						clearSoundQueue();
						if (mode == 0)
							saveBuilding();
						saveData[25] = 0;
						saveSettings();
						reopenLevelGrid = true;
						levelEnded = true;
						leavingMenus = true;

					}
					if (cmd == 23) {
						if (missionsLoaded) {
							int cellIndex = 0;
							int gx = 0;
							for (gx = 0; gx < 5; gx++) {
								for (int gy = 0; gy < 3; gy++) {
									for (int gz = 0; gz < 3; gz++) {
										int cx = gx;
										int cy = gy;
										int cz = gz;
										LevelRecord record = levelRecords[cellIndex++];
										boolean persist = false;
										if (gx == 4 && gy == 2 && gz == 2)
											persist = true;

										saveMission(cx, cy, cz, record, persist);
									}
								}
							}
							missionsLoaded = false;
							for (gx = 0; gx < 45; gx++) {
								levelRecords[gx] = null;
							}
							levelRecords = null;
							missionData = null;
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
						levelRow = 0;
						levelColumn = 0;
						carouselTarget = 0;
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
						unlocksComputed = false;
						updateUnlocks();
					}

				}
			}

		}

	}



    private static void layoutText(int startFrame, int fontId, String text,
                                   int width, int maxHeight,
                                   boolean saveParams, boolean centerText) {
        pageIndex = 0;
        textLineCount = 0;
        clearKeys();
        scrollPosition = 0;
        startScrollAnimation(0, 0);
        int startTime = (int) System.currentTimeMillis();
        prepared = false;
        if (saveParams) {
            savedLayoutStart   = startFrame;
            savedLayoutFont      = fontId;
            savedLayoutWidth      = width;
            savedLayoutHeight  = maxHeight;
            savedLayoutText    = text;
            savedLayoutCentered    = centerText;
        }
        layoutStartFrame    = startFrame;
        pendingText = null;
        pendingText    = text;
        textViewHeight    = maxHeight;
        gridCellsUsed       = 0;
        pageCount          = 0;
        maxLineWidth     = 0;
        int gridIndex   = 0;
        int pos         = 0;
        int cellX          = 0;
        int lineY         = 0;
        int lineHeight  = getFontHeight(fontId);
        int spaceWidth  = textWidth(fontId, " ");
        int rowHeight      = 0;
        int align = centerText ? 2 : 0;
        lineOffsets[0]  = 0;
        int lineCount         = 1;
        int curX        = 0;
        int availWidth  = width;
        int boxIndex       = 0;
        int spacer  = 0;
        int spacer2    = 0;
        int indentX  = 0;
        int indentWidth     = width;
        int lineBreakY   = -1;
        int boxAlignStart       = 0;
        int boxShiftStart      = 0;
        int lastWordWidth = 0;
        int gridAlignStart       = 0;
        int styleChanged        = 0;
        int gridShiftStart      = 0;
        int lineBaseX      = 0;
        int lineEndX   = 0;
        int nextAlign   = align;
        int length          = text.length();
        linkQueueUsed       = 0;
        int linkOpen  = 0;
        short linkStartIndex  = 0;
        short linkStartY  = 0;
        while (pos < length) {
            if (!(levelLoaded && (playingLevel || !levelLoaded))) {
                int elapsed = (int) System.currentTimeMillis() - startTime;
                if (elapsed > 250) {
                    requestRedraw();
                    startTime = (int) System.currentTimeMillis();
                }
            }
            char ch = text.charAt(pos++);
            int lineBreak = 0;
            int lineBreakHint = 0;
            switch (ch) {
                case '\n':
                    if (lineY < lineBreakY - rowHeight) {
                        lineY = lineBreakY - rowHeight;
                    }
                    lineBreakY  = -1;
                    lineBreak  = 1;
                    lineBreakHint  = 1;
                    break;

                case ' ':
                    if (curX > lineBaseX) {
                        curX += spaceWidth;
                    }
                    while (pos < length && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;

                case 19: // fall through
                case 25: // fall through
                case 28: // fall through
                case 27: {
                    // tag: control char, decimal value, ':'
                    int tagStart  = pos - 1;
                    int tagValue  = 0;
                    while (text.charAt(pos) != ':') {
                        tagValue  = tagValue * 10
                                   + (text.charAt(pos) - 48);
                        pos++;
                    }
                    pos++;
                    if (ch == 25 || ch == 28) {
                        int palIdx  = tagValue;
                        int packed  = getTagImageSize(palIdx);
                        int widthPx  = packed >> 16 & 0xFFFF;
                        int heightPx = packed & 0xFFFF;

                        if (ch == 25) {
                            cellX = curX;
                            curX        += widthPx;
                            if (curX > availWidth && width >= widthPx) {
                                pos      = tagStart;
                                lineBreak   = 1;
                                break;
                            }
                            textIcons[boxIndex++]  = (short) palIdx;
                            textIcons[boxIndex++]  = (short) cellX;
                            textIcons[boxIndex++]  = (short) lineY;
                            textIcons[boxIndex++]  = (short) heightPx;
                            if (rowHeight < heightPx) {
                                rowHeight = heightPx;
                            }
                            lineEndX = curX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                        } else if (curX == 0) {
                            switch (align) {
                                case 0:
                                    cellX  = 0;
                                    indentX  = widthPx;
                                    curX  = widthPx;
                                    break;
                                case 1:
                                    cellX    = width     - widthPx;
                                    indentWidth   = cellX;
                                    availWidth  = cellX;
                                    break;
                                case 2: 
                                    cellX  = (width - widthPx)  / 2;
                                    rowHeight   = heightPx;
                                    lineBreak        = 1;
                                    lineBreakHint        = 1;
                                    for (int offset = lineHeight; offset < heightPx; offset += lineHeight) {
                                        lineOffsets[lineCount++] = (short) (lineY + offset);
                                    }
                                    break;
                            }
                            lineBaseX       = curX;
                            lineBreakY       = lineY
                                                   + heightPx
                                                   + 2;
                            textIcons[boxIndex++]      = (short) palIdx;
                            textIcons[boxIndex++]      = (short) cellX;
                            textIcons[boxIndex++]      = (short) lineY;
                            textIcons[boxIndex++]      = (short) heightPx;
                            boxAlignStart = boxShiftStart = boxIndex;
                        } else {
                            lineBreak = 1;
                            lineBreakHint = 1;
                            pos       = tagStart;
                        }
                    } else {
                        if (ch == 27) {
                            textRuns[gridIndex++]
                                = (short) -(tagValue + 1 + 16383);
                        } else {
                            textRuns[gridIndex++]
                                = (short) -(tagValue + 1);
                            fontId    = getTagFont(tagValue);
                            spaceWidth = textWidth(fontId, " ");
                            lineHeight    = getFontHeight(fontId);
                            if (curX == lineBaseX) {
                                rowHeight = lineHeight;
                            }
                        }
                    }
                    break;
                }

                case 20: // fall through
                case 21: // fall through
                case 22: {
                    styleChanged   = 1;
                    nextAlign  = ch - 20;
                    if (centerText && align == 1
                            && nextAlign == 0
                            && curX > lineBaseX) {
                        lineBreak = 1;
                    }
                    if (align == 2
                            && nextAlign != 2
                            && curX > lineBaseX) {
                        lineBreak = 1;
                    }
                    break;
                }

                case 24: {
                    if (linkOpen != 0) {
                        textSpans[linkQueueUsed++] = linkStartIndex;
                        textSpans[linkQueueUsed++]  = linkStartY;
                        textSpans[linkQueueUsed++]
                            = (short) (lineY
                                                  - linkStartY
                                                  + rowHeight
                                                  + 2);
                        linkOpen = 0;
                    } else {
                        linkStartIndex    = (short) (lineCount   - 1);
                        linkStartY = (short) lineY;
                        linkOpen        = 1;
                    }
                    break;
                }

                default: {
                    pos--;
                    int wordStart  = pos;
                    int breakPos = -1;
                    int spaceLeft = availWidth - curX;
                    int wrapFlag = 0;
                    int indentLeft = indentWidth - indentX;
                    for (/* pos points to current char */; pos <= length; ++pos) {
                        int ch2 = pos == length ? -1 : text.charAt(pos);
                        if (ch2 == ' '
                                || ch2 == '\n'
                                || ch2 == '\t'
                                || (ch2 >= 19 && ch2 <= 28)
                                || ch2 == -1) {
                            int wordWidth = textWidth(fontId, text.substring
                                                            (wordStart, pos));
                            if (wordWidth > spaceLeft) {
                                if (breakPos >= 0) {
                                    pos = breakPos;
                                    if (ch2 == ' ' && wordWidth - lastWordWidth < indentLeft) {
                                        wrapFlag = 1;
                                    }
                                } else if (spaceLeft < indentLeft && wordWidth < indentLeft) {
                                    pos     = wordStart;
                                    lineBreak        = 1;
                                } else {
                                    // split a word longer than the line
                                    pos      = wordStart + 1;
                                    int partWidth;
                                    int lastFitWidth = partWidth = textWidth(fontId,
                                                                   text.substring(wordStart,
                                                                       pos));
                                    while (partWidth < spaceLeft) {
                                        ++pos;
                                        lastFitWidth = partWidth;
                                        partWidth  = textWidth(fontId, text.substring
                                                                    (wordStart,
                                                                        pos));
                                    }
                                    lastWordWidth = lastFitWidth;
                                    if (wordStart == --pos) {
                                        if (partWidth < indentLeft) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        ++pos;
                                        lastWordWidth = textWidth(fontId, text.substring
                                                                        (wordStart,
                                                                            pos));
                                    }
                                }
                                break;
                            }
                            breakPos = pos;
                            lastWordWidth   = wordWidth;
                            if (ch2 != 32) {
                                while (text.charAt(pos - 1)
                                       == ' ') {
                                    pos--;
                                }
                                int fitWidth = 0;
                                if (pos > wordStart) {
                                    fitWidth   = textWidth(fontId, text.substring
                                                            (wordStart,
                                                                pos));
                                }
                                lastWordWidth    = fitWidth;
                                break;
                            }
                        }
                    }
                    if (lineBreak == 0) {
                        cellX          = curX;
                        lineEndX   = (curX += lastWordWidth);
                        textRuns[gridIndex++]  = (short) wordStart;
                        textRuns[gridIndex++]   = (short) (pos
                                                     - wordStart);
                        textRuns[gridIndex++]         = (short) cellX;
                        textRuns[gridIndex++]         = (short) lineY;
                        textRuns[gridIndex++]   = (short) lastWordWidth;
                        textRuns[gridIndex++] = (short) lineHeight;
                        if (wrapFlag != 0) {
                            lineBreak = 1;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (styleChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }
                if (align != 0) {
                    int slack  = availWidth - lineEndX;
                    if (align == 2) {
                        slack = (slack + 1) / 2;
                    }
                    while (gridShiftStart < gridIndex) {
                        if (textRuns[gridShiftStart] >= 0) {
                            textRuns[gridShiftStart + 2]
                                += slack;
                            gridShiftStart += 6;
                        } else {
                            ++gridShiftStart;
                        }
                    }
                    for (/* boxShiftStart already set */; boxShiftStart < boxIndex;
                            boxShiftStart += 4) {
                        textIcons[(3 - 2) + boxShiftStart]     += slack;
                    }
                    if (align == 1) {
                        maxLineWidth        = availWidth;
                        curX          = lineBaseX;
                        availWidth
                            = lineBaseX + slack;
                    } else if (nextAlign == 1) {
                        curX = lineEndX;
                    } else {
                        curX          = lineBaseX;
                        availWidth -= lineEndX;
                    }
                } else {
                    gridShiftStart  = gridIndex;
                    boxShiftStart = boxIndex;
                }
                lineBaseX = curX;
                styleChanged   = 0;
                align  = nextAlign;
            }

            if (lineBreak != 0) {
                // vertically center the finished line's entries within the row
                while (gridAlignStart < gridIndex) {
                    if (textRuns[gridAlignStart] >= 0) {
                        textRuns[(6 - 3)
                                         + gridAlignStart]
                            += (rowHeight
                                - textRuns[
                                (6 - 1)
                                    + gridAlignStart]) / 2;
                        gridAlignStart += 6;
                    } else {
                        ++gridAlignStart;
                    }
                }
                for (/* boxAlignStart already set */; boxAlignStart < boxIndex;
                        boxAlignStart += 4) {
                    textIcons[(3 - 1) + boxAlignStart]
                        += (rowHeight
                                                     - textIcons[3
                                     + boxAlignStart]) / 2;
                }
                lineY += rowHeight;
                rowHeight     = lineHeight;
                if (lineY > lineBreakY) {
                    curX = 0;
                    availWidth        = width;
                    indentX        = 0;
                    indentWidth       = width;
                } else {
                    curX        = indentX;
                    availWidth = indentWidth;
                }
                lineBaseX = curX;
                lineEndX       = curX;
                lineOffsets[lineCount++] = (short) lineY;
            }
        }
        while (lineY <= lineBreakY) {
            lineY += lineHeight;
            lineOffsets[lineCount++] = (short) lineY;
        }
        textHeight = lineY;
        gridCellsUsed = gridIndex;
        boxDataUsed = boxIndex;
        textLineCount = lineCount;
        while (lineCount > 1) {
            --lineCount;
            if (lineOffsets[textLineCount - 1]
                    - lineOffsets[lineCount - 1]
                    > maxHeight) {
                ++lineCount;
                break;
            }
        }
        pageCount   = lineCount;
        prepared = true;
        soundOn  = false;
    }

    private static void drawText(int baseFont, int originX, int originY, int scrollY) {
        if (!prepared) {
            return;
        }
        int savedColor = graphics.getColor();
        int fontId        = baseFont;
        int index        = 0;
        int spare        = 0;
        int clipX   = clipLeft;
        int clipY   = clipTop;
        int clipW = clipWidth;
        int clipH = clipHeight;
        int clipRight  = clipX + clipW;
        int clipBottom = clipY  + clipH;
        int spare2        = 0;
        int yTop  = originY - 1;
        int spare3    = 0;
        int clipMaxY  = yTop + textPanelHeight
                                  - ((textOriginY - textPanelY)
                                     << 1) + 2;
        int clipX0 = spare >  clipX
                                ?  spare  : clipX;
        int clipY0  = yTop  >  clipY
                                ?  yTop  : clipY;
        setClipRect(clipX0,
            clipY0,
            (clipRight  <  240
                              ?  clipRight  : 240)
                - clipX0,
            (clipMaxY < clipBottom
                              ?  clipMaxY    : clipBottom)
                - clipY0);
        while (index < gridCellsUsed) {
            if (textRuns[index] >= 0) {
                int lineOffset
                    = textRuns[3 + index] - scrollY;
                if (lineOffset <= -textRuns[5 + index] || lineOffset > textViewHeight) {
                    if (lineOffset >= 0) {
                        break;
                    }
                    index += 6;
                } else {
                    int textY
                        = originY + (lineOffset);
                    int textX
                        = originX
                                          + textRuns[2
                                         + index];
                    short strStart  = textRuns[(5 - 5) + index];
                    drawText(fontId, pendingText.substring(strStart,
                        strStart
                                     + textRuns[(5 - 4)
                                     + index]),
                        textX, textY, 20);
                    index += 6;
                }
            } else {
                int lineOffset = -textRuns[index] - 1;
                if (lineOffset < 16383) {
                    fontId = lineOffset == 0
                                     ? baseFont
                                     : getTagFont(lineOffset);
                } else {
                    lineOffset -= 16383;
                    graphics.setColor(
                        lineOffset == 0
                            ? savedColor
                            : 16777215);
                }
                ++index;
            }
        }

        for (int lineOffset = 0; lineOffset < boxDataUsed;
                lineOffset += 4) {
            int boxOffsetY = textIcons[2 + lineOffset] - scrollY;
            if (boxOffsetY < -textIcons[3 + lineOffset] || boxOffsetY >= textViewHeight) {
                if (boxOffsetY >= 0) {
                    break;
                }
            } else {
                int boxX  = originX
                                      + textIcons[(3 - 2)          + lineOffset];
                short boxStart = textIcons[        lineOffset];
                int boxY = boxOffsetY + originY;
                int pixelX = boxX;
                short kind  = boxStart;
                graphics.setColor(0);
                if (kind == 1) {
                    drawSprite(132, pixelX, boxY, 20, 0);
                } else if (kind == 2) {
                    drawSprite(105, pixelX, boxY, 20, 0);
                } else {
                    drawSprite(0, pixelX, boxY, 20, 0);
                }
            }
        }
        setClipRect(clipX, clipY, clipW, clipH);
        graphics.setColor(savedColor);
    }

    private static void setupTextBox(int fontId, String text,
                               int x, int y, int boxWidth, int boxHeight,
                               int padX, int padY, int flags,
                               boolean saveText) {
        boolean saveParams = saveText;
        int contentHeight  = boxHeight - (padY << 1);
        int contentWidth = boxWidth - (padX << 1);
        String textCopy = text;
        int fontCopy = fontId;
        layoutText(-1, fontCopy,  textCopy, contentWidth - 2, contentHeight,
            saveParams, true);
        visibleLineCount = contentHeight
                                 /getFontHeight(fontCopy);
        if (visibleLineCount < 1) {
            visibleLineCount = 1;
        }
        textPageCount = 1;
        for (int line = 1; line < textLineCount; line++) {
            if (lineOffsets[line]
                - lineOffsets[pageIndex] >= textViewHeight) {
                pageIndex  = line - 1;
                ++textPageCount;
            }
        }
        maxPage   = pageCount - 1;
        textPanelX = x + padX;
        textPanelY   = y + padY;
        textPanelWidth = boxWidth - (padX << 1);
        textPanelHeight  = boxHeight  - (padY << 1);
        textOriginX  = textPanelX;
        textOriginY  = textPanelY;
        int anchor;
        if ((anchor = textHeight) < textPanelHeight) {
            textOriginY +=  textPanelHeight - anchor >> 1;
        }
        if (flags != 0) {
            if (textPageCount == 1) {
                int slackY = boxHeight - (padY << 1) - anchor;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    textPanelY      += slackY >> 1;
                    textPanelHeight -= slackY;
                } else if ((flags & 4) != 0) {
                    textPanelY = textOriginY
                                   = textPanelY
                                         + textPanelHeight - anchor;
                    textPanelHeight = anchor;
                } else if ((flags & 8) != 0) {
                    textOriginY        = textPanelY;
                    textPanelHeight = anchor;
                }
            }
            int slackX = boxWidth - (padX << 1) - maxLineWidth;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                textPanelX += slackX >> 1;
                textPanelWidth -= slackX;
            } else if ((flags & 1) != 0) {
                textPanelX += slackX >> 1;
                textPanelWidth   -= slackX >> 1;
            } else if ((flags & 2) != 0) {
                textPanelWidth -= slackX >> 1;
            }
        }
        textPanelX -= padX;
        textPanelY  -= padY;
        textPanelWidth += padX << 1;
        textPanelHeight  += padY << 1;
        textPanelFont = fontId;
        pageIndex       = 0;
    }

    private static boolean handleScrollKey(int key) {

        if (key == 4 && (scrollPosition & 1023) != 0
                && !isScrollAnimating()) {
            startScrollAnimation(250,
                -(scrollPosition - (lineOffsets[pageIndex]
                                                   << 10)));
            return true;
        }

        if (key == 2) {
            if (++pageIndex > maxPage) {
                pageIndex = maxPage;
                return false;
            }
        }
        if (key == 4) {
            if (--pageIndex < 0) {
                pageIndex = 0;
                return false;
            }
        }

        startScrollAnimation(250,
            (lineOffsets[pageIndex] << 10)
             - scrollPosition);
        return true;
    }

    private static void shiftOrigin(int newX, int newY) {
        int dx   = newX - textOriginX;
        int dy   = newY - textOriginY;
        textOriginX   = newX;
        textOriginY   = newY;
        textPanelX += dx;
        textPanelY  += dy;
    }

    private static void loadImageBlocks(int reserved1, int reserved2) {
        try {
            if (edgeTable == null) {
                edgeTable = new short[1][];
            }
            if (edgeTable[0] != null) {
                return;
            }
            edgeTable[0] = new short[4268];
            openResource(new StringBuffer("k").append(0).toString(), 0L);
            for (int i = 0; i < 4267; i++) {
                edgeTable[0][i] = dataStream.readShort();
            }
            closeResource();
        } catch (Exception ex) {
        }
    }

    private static void drawSprite(int layer, int fromFrame, int toFrame, int blend,
                           int baseX, int baseY2, int unusedFlag, int mode) {
        if (blend > 32767) {
            int swapTmp = fromFrame;
            fromFrame = toFrame;
            toFrame   = swapTmp;
            blend = 65536 - blend;
        }
        short[] ss  = edgeTable[0];
        int index     = 0;
        int pos      = ss[1];
        short stride   = ss[pos++];
        int originX  = baseX
                                 - (mode != 4
                                     ? ss[pos]
                                     : ss[pos + 2]
                                     - ss[pos]);
        int originY    = baseY2
                                 - ss[pos + 1];
        if (originX >= 240
            || originY  >= 320
            || originX
               + ss[pos + 2] <= 0
            || originY  + ss[pos + 3] <= 0) {
            return;
        } else {
            pos += 4;
            short code;
            while ((code = ss[pos++]) != 0) {
                short extraValue        = 0;
                if (stride > 1) {
                    extraValue = ss[pos++];
                }
                short extraBits  = extraValue;
                int count  = code & 255;
                int mask   = extraBits;
                int k        = 0;
                while (k < count) {
                    if ((mask & 1) == 0) {
                        int[] regA    = pixelRegs;
                        int[] regB     = pixelRegs;
                        short pixel = ss[pos++];
                        regB[k
                                           + 4]
                            = pixel;
                        regA[k]
                            = pixel;
                    } else {
                        pixelRegs[k]
                            = ss[pos + fromFrame];
                        pixelRegs[k
                                           + 4]
                            = ss[pos + toFrame];
                        pos += stride;
                    }
                    ++k;
                    mask >>= 1;
                }
                int colA  = pixelRegs[2];
                int colB   = pixelRegs[6];
                // blend two RGB565 colors into RGB888
                graphics.setColor(
                    ((colA & 63488) * (65536 - blend) + (colB & 63488) * blend >>> 13) * 33 & 16711680
                     | ((colA & 2016) * (65536 - blend) + (colB & 2016) * blend >>> 17) * 65 & 65280
                     | ((colA & 31) * (65536 - blend) + (colB & 31) * blend) * 33 >>> 18 & 255);

                if ((code & 16384)
                    != 16384) {
                    int flipFlag = 0;
                    if ((code & 32768)
                        == 32768) {
                        flipFlag = 1;
                    }
                    int flip   = flipFlag;
                    int cmd      = code & 16383;
                    for (int i = 0; i
                                        < 4; i++) {
                        int delta
                            = pixelRegs[i
                                       + 4]
                                  - pixelRegs[i];
                        pixelRegs[i + 4]
                            = pixelRegs[i];
                        pixelRegs[i]
                            += (delta
                                * blend
                                + 32768)
                               >> 16;
                    }
                    if (flip != 0) {
                        int[] regA = pixelRegs;
                        int cmdVal    = cmd;
                        int zeroVal        = 0;

                        if (zeroVal == 0 && cmdVal >> 8 == 0) {
                            int packedState;
                            int stateId = (packedState = regA[6]) >> 3;
                            int stateBits    = packedState & 7;
                            if (drawingUnit >= 0
                                && units[drawingUnit]
                                    .carrying) {
                                if (stateId
                                    >= 533
                                    && stateId
                                       <= 536) {
                                    stateId       += 8;
                                }
                                if (stateId
                                    >= 537
                                    && stateId
                                       <= 540) {
                                    stateId       += 4;
                                }
                            }
                            regA[6]
                                = stateId
                                          << 3
                                  | stateBits;

                        }
                    }
                    int sx       = pixelRegs[0];
                    int sy       = pixelRegs[1];
                    if (mode == 4) {
                        switch (cmd >> 8) {
                            case 0:
                                if (pixelRegs[6]
                                    != -1) {
                                    int size = getFrameWidth(pixelRegs[6]
                                                                      >> 3);
                                    if ((202 & (1
                                            << (pixelRegs[6]
                                                            & 7)))
                                        != 0) {
                                        size = getFrameHeight(pixelRegs[6]
                                                                       >> 3);
                                    }

                                    sx                        = -sx
                                                                         - (size
                                                                             & 1);
                                    pixelRegs[6]
                                        ^= (pixelRegs[6] - 1 & 2) == 0 ? 7 : 4;
                                    break;
                                } else continue;

                            case 1:
                                sx = -sx;
                                break;
                        }
                        int selector    = 0;
                        int bank = selector >>> 15;
                        sx += edgeTable[bank][3 + edgeTable
                                                                    [bank][(selector & 32767)
                                                                              + 1]];
                    }
                    int px     = sx + originX;
                    int py    = sy + originY;
                    switch (cmd >> 8) {
                        case 0:

                            if (pixelRegs[6]
                                != -1) {
                                drawSprite(pixelRegs[6]
                                             >> 3,
                                    px,
                                    py, 3,
                                    pixelRegs[6]
                                                          & 7);
                            }
                            break;

                        case 1: {
                            int yPos
                                = py;
                            int xPos
                                = px;
                            if (swaySampleIndex
                                != -1) {
                                swayTable[swaySampleIndex
                                                    << 1]
                                    = xPos;
                                swayTable[(swaySampleIndex
                                                        << 1)
                                               + 1]
                                    = yPos;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private static int glyphIndex(int fontId, char ch) {
        for (int i = 0;
                i
                < shortTable[55
                                                + (fontId + 1
                                                   - 3)]
                     - shortTable[55
                                                      + (fontId
                                                         - 3)];
                i++) {
            if (shortTable[57
                                      + (shortTable[55
                                                              + (fontId
                                                                 - 3)]
                                             + i)]
                == ch) {
                return i;
            }
        }
        return 0;
    }


    private static void drawString(int fontIndex, String text, int px, int py) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int row = glyphIndex(fontIndex, ch);

            short c = shortTable[1208 + (shortTable[1206 + (fontIndex - 3)] + row)];
            if (c > 0) {
                drawSprite(c - 1,
                        px + byteTable[258 + (shortTable[51 + (fontIndex - 3)] + row)],
                        py + byteTable[516 + (shortTable[53 + (fontIndex - 3)] + row)],
                        20,
                        0);
            }

            px += byteTable[shortTable[49 + (fontIndex - 3)] + row];
        }
    }

    private static int abs(int v) {
        if (v < 0) return -v;
        return v;
    }

    private static int nextRandomAbs() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // 512-entry fixed-point sine table built with a cosine recurrence
    private static short[] buildSineTable(int mode, boolean trimEnd) {
        short[] table = new short[512];
        long first = 1073741824L;
        long second = 1073660973L;
        table[128] = 16384;
        table[129] = 16382;

        for (int i = 2; i < 128; i++) {
            long third = (second * 2147321946L >> 30) - first;
            table[(i + 128) & 511] = (short) (third >> 16);
            first = second;
            second = third;
        }

        for (int i = 127; i >= 0; i--) {
            table[(384 - i) & 511] = (short) (-table[(i + 128) & 511]);
        }

        for (int i = 255; i > 0; i--) {
            table[(i + 384) & 511] = (short) (-table[(i + 128) & 511]);
        }

        return table;
    }

    private static int hash(int x) {
        return x * 16807
                & 0x7fffffff
                ^ (x % 31 * 16807 & 0x7fffffff) >> 8
                ^ (x % 19 * 16807 & 0x7fffffff) >> 16
                ^ (x % 7 * 16807 & 0x7fffffff) >> 24;
    }

    private static int cubicInterpolate(int t, int p0, int p1, int p2, int p3) {
        int tt = t * t >> 10;
        int ttt = tt * t >> 10;
        return p1
                + (((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * tt
                        + (p2 - p0) * t
                        + (p1 * 3 - p0 - p2 * 3 + p3) * ttt
                        >> 11);
    }

    // Octagonal approximation of sqrt(dx*dx + dy*dy)
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }

        int r = small * 441 + large * 1007;
        if (large < (small << 4)) {
            r -= (large << 5) + (large << 3);
        }

        return r >> 10;
    }

    private static int lerp(int a, int b, int t, int duration) {
        if (t < 0) return a;
        if (t > duration) return b;
        return (a * (duration - t) + b * t) / duration;
    }

    private static int ease(int a, int b, int t, int duration, int overshoot) {
        if (t < 0) return a;
        if (t > duration) return b;

        int k = -overshoot << 16;
        int slope = (k - 65536) / duration;
        int intercept = 131072 - k;
        int alpha = t * (slope * t + intercept) >> 16;

        return (a * (duration - alpha) + b * alpha) / duration;
    }

    private static int easeOut(int a, int b, int t, int duration, int unused) {
        if (t < 0) return a;
        if (t > duration) return b;

        int slope = (0 - 65536) / duration;
        int intercept = 131072;
        int alpha = t * (slope * t + intercept) >> 16;

        return (a * (duration - alpha) + b * alpha) / duration;
    }

    private static int sqrt(int n) {
        int x1 = n + 1 >> 1;
        int x2 = 1;

        while (x1 - x2 > 1 || x2 - x1 > 1) {
            x2 = x1;
            x1 = x1 + n / x1 >> 1;
        }

        for (; x1 * x1 > n; x1--) {
        }

        return x1;
    }

    private static int sqrtBits(int f) {
        int rs = 0;
        int result = 0;

        while (f >= 32768) {
            f >>= 2;
            result++;
        }

        for (int bit = 15; bit >= 0; bit--) {
            int guess = rs | 1 << bit;
            if (guess * guess <= f) {
                rs |= guess;
            }
        }

        return rs << result;
    }

    // Squared distance from a point to a segment; the nearest point is left in nearestPointX/nearestPointY
    private static int projectToSegment(
            int pointX,
            int pointY,
            int startX,
            int startY,
            int endX,
            int endY) {
        int sx = startX >> 5;
        int sy = startY >> 5;
        int ex = endX >> 5;
        int ey = endY >> 5;
        int abx = ex - sx;
        int aby = ey - sy;
        int px = pointX >> 5;
        int py = pointY >> 5;
        int apx = px - sx;
        int apy = py - sy;

        int ab = abx * apx + aby * apy;
        if (ab < 0) {
            nearestPointX = sx << 5;
            nearestPointY = sy << 5;
            return apx * apx + apy * apy >> 10;
        }

        int ab2 = abx * abx + aby * aby;
        if (ab > ab2 || ab2 == 0) {
            int dx = px - ex;
            int dy = py - ey;
            nearestPointX = ex << 5;
            nearestPointY = ey << 5;
            return dx * dx + dy * dy >> 10;
        }

        ab = (ab << 5) / ab2;
        apx -= ab * abx >> 5;
        apy -= ab * aby >> 5;
        nearestPointX = px - apx << 5;
        nearestPointY = py - apy << 5;
        return apx * apx + apy * apy >> 10;
    }

    // Angle of a vector in 512 steps per turn
    private static int vectorAngle(int dx, int dy) {
        if (dx == 0) {
            return dy > 0 ? 256 : 0;
        }

        int roughAngle;
        if (dx < 0) {
            roughAngle = dy < 0
                    ? (dx << 7) / (dx + dy)
                    : (dx - dy - dy << 7) / (dx - dy);
            roughAngle = 511 - roughAngle;
        } else if (dy < 0) {
            roughAngle = (dx << 7) / (dx - dy);
        } else {
            roughAngle = (dx + dy + dy << 7) / (dx + dy);
        }

        int micro = roughAngle & 127;
        int octant = micro >> 2;
        int interpolated;
        switch (octant >> 3) {
            case 0:
                interpolated = roughAngle - octant;
                break;
            case 1:
                interpolated = roughAngle + (octant - 16);
                break;
            case 2:
                interpolated = roughAngle + (octant - 16);
                break;
            default:
                interpolated = roughAngle - (octant - 32);
                break;
        }

        return interpolated & 511;
    }

    private static int steerAngle(int currentAngle, int unused, int dx, int dy) {
        int targetAngle = vectorAngle(dx, dy);

        int dHalf = currentAngle - targetAngle;
        int dHalfAbs = dHalf < 0 ? -dHalf : dHalf;

        int d256 = dHalf < 0 ? dHalf + 512 : dHalf - 512;
        int d256Abs = d256 < 0 ? -d256 : d256;

        int best = dHalfAbs < d256Abs ? dHalf : d256;
        int bestAbs = dHalfAbs < d256Abs ? dHalfAbs : d256Abs;

        if (bestAbs < 96) {
            currentAngle = best > 0
                    ? (targetAngle + 96) & 511
                    : (targetAngle - 96 + 512) & 511;
        }

        return currentAngle;
    }

    private static void drawSparkles(int spriteId, int px, int py, int slot) {
        drawSprite(spriteId, px, py, 3, 0);

        int w = getFrameWidth(spriteId);
        int h = getFrameHeight(spriteId);

        for (int i = 0; i < 20; i++) {
            int period = (12000 + hash(101 + i * 715517 + slot * 2008) % 8000);
            int offset = hash(715517 + i * 101 + slot * 2008) % 20000;
            int rx = hash(123 + i * 123 + slot * 2008) % w - (w >> 1);
            int ry = hash(231 + i * 231 + slot * 2008) % h - (h >> 1);
            int t = (frameTime + offset) % period;

            if (t < 500) {
                int frame = t * 5 / 500;
                if (frame > 1) {
                    frame = 2 - (frame - 2);
                }

                drawSprite(
                        (spriteId == 72 ? 115 : 112) + frame,
                        px + rx,
                        py + ry,
                        3,
                        0);
            }
        }
    }

    private static void fillGradient(int c0, int c1, int x, int y0, int width, int y1) {
        if (y0 == y1) {
            return;
        }

        int r0 = c0 & 0xff0000;
        int g0 = (c0 & 0xff00) << 8;
        int b0 = (c0 & 0xff) << 16;
        int r1 = c1 & 0xff0000;
        int g1 = (c1 & 0xff00) << 8;
        int b1 = (c1 & 0xff) << 16;

        int span = y1 - y0;
        int dr = (r1 - r0) / span;
        int dg = (g1 - g0) / span;
        int db = (b1 - b0) / span;

        for (int y = y0; y < y1; y++) {
            if (y >= 0 && y < 320) {
                graphics.setColor(r0 & 0xff0000 | g0 >> 8 & 0xff00 | b0 >> 16);

                int fillStart = 0;
                int fillEnd = 240;
                int tmp;
                if (fillEnd < fillStart) {
                    tmp = fillStart;
                    fillStart = fillEnd;
                    fillEnd = tmp;
                }

                graphics.fillRect(fillStart, y, fillEnd - fillStart, 1);
            }

            r0 += dr;
            g0 += dg;
            b0 += db;
        }
    }

    private static void drawSlidingText(
            int unusedFont,
            int startX,
            int startY,
            int endX,
            int endY,
            String text,
            int time,
            int flags) {
        int start = time;
        int end = text.length();

        if ((flags & 4) == 0) {
            int w = textWidth(3, text);
            if ((flags & 1) != 0) {
                startX -= w >> 1;
                endX -= w >> 1;
            } else if ((flags & 8) != 0) {
                startX -= w;
                endX -= w;
            }
        }

        if ((flags & 2) != 0) {
            int h = getFontHeight(3);
            startY += h >> 1;
            endY += h >> 1;
            flags &= ~2;
            flags |= 32;
        }

        flags &= 48;
        flags |= 4;

        int fromX = startX;
        int toX = endX;
        if (start >= 1024 + (end << 7)) {
            drawText(3, text, endX, endY, flags);
            return;
        }

        // Each character slides in 128 ms after the previous one
        for (int i = 0; i < end; i++) {
            int width = textWidth(3, text.substring(0, i));
            int tx = ease(fromX + width, toX + width, start - (i << 7), 1024, 1);
            int ty = ease(startY, endY, start - (i << 7), 1024, 1);
            drawText(3, text.substring(i, i + 1), tx, ty, flags);
        }
    }

    private static void drawFrame(int left, int top, int right, int bottom) {
        setClipRect(left + 18, top, right - left - 36, bottom - top);
        for (int x = left + 18; x < right - 18; x += 36) {
            drawSprite(128, x, top, 20, 0);
            drawSprite(128, x, bottom, 36, 0);
        }

        setClipRect(left, top + 18, right - left, bottom - top - 36);
        for (int y = top + 18; y < bottom - 18; y += 36) {
            drawSprite(129, left, y, 20, 0);
            drawSprite(129, right, y, 24, 0);
        }

        setClipRect(left, top, right - left, bottom - top);
        drawSprite(126, left, top, 20, 0);
        drawSprite(127, right, top, 24, 0);
        drawSprite(124, left, bottom, 36, 0);
        drawSprite(125, right, bottom, 40, 0);
        setClipRect(0, 0, 240, 320);
    }

    private static void drawBorder(int left, int top, int right, int bottom) {
        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        if (top > bottom) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }

        left -= 4;
        top -= 4;
        right += 4;
        bottom += 4;

        for (int x = left + 15; x < right - 15; x += 13) {
            drawSprite(68, x, top, 20, 2);
            drawSprite(68, x, bottom, 36, 0);
        }

        for (int y = top + 15; y < bottom - 15; y += 13) {
            drawSprite(68, left, y, 20, 1);
            drawSprite(68, right, y, 24, 3);
        }

        int ex = (right - left >> 1) - 15;
        int ey = (bottom - top >> 1) - 15;

        if (ex > 0) {
            drawSprite(69, right + left >> 1, top, 17, 2);
            drawSprite(69, right + left >> 1, bottom, 33, 0);
            int centerX = right + left >> 1;

            for (int x = 26; x < ex; x += 26) {
                drawSprite(69, centerX + x, top, 20, 2);
                drawSprite(69, centerX + x, bottom, 36, 0);
                drawSprite(69, centerX - x, top, 24, 2);
                drawSprite(69, centerX - x, bottom, 40, 0);
            }
        }

        if (ey > 0) {
            drawSprite(69, left, top + bottom >> 1, 6, 1);
            drawSprite(69, right, top + bottom >> 1, 10, 3);
            int centerY = bottom + top >> 1;

            for (int y = 26; y < ey; y += 26) {
                drawSprite(69, left, centerY + y, 20, 1);
                drawSprite(69, left, centerY - y, 36, 1);
                drawSprite(69, right, centerY + y, 24, 3);
                drawSprite(69, right, centerY - y, 40, 3);
            }
        }

        drawSprite(67, right, bottom, 40, 0);
        drawSprite(67, right, top, 24, 3);
        drawSprite(67, left, top, 20, 2);
        drawSprite(67, left, bottom, 36, 1);
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness, boolean outline) {
        int outlineColor = 16777215;
        boolean drawOutline = outline;
        int half = thickness;

        if (abs(y1 - y2) > abs(x1 - x2)) {
            for (int i = 0; i < half; i++) {
                graphics.drawLine(x1 + i, y1, x2 + i, y2);
                graphics.drawLine(x1 - i, y1, x2 - i, y2);
            }
            graphics.drawLine(x1, y1, x2, y2);

            if (drawOutline) {
                graphics.setColor(outlineColor);
                graphics.drawLine(x1 + half, y1, x2 + half, y2);
                graphics.drawLine(x1 - half, y1, x2 - half, y2);
            }
        } else {
            for (int i = 0; i < half; i++) {
                graphics.drawLine(x1, y1 + i, x2, y2 + i);
                graphics.drawLine(x1, y1 - i, x2, y2 - i);
            }
            graphics.drawLine(x1, y1, x2, y2);

            if (drawOutline) {
                graphics.setColor(outlineColor);
                graphics.drawLine(x1, y1 + half, x2, y2 + half);
                graphics.drawLine(x1, y1 - half, x2, y2 - half);
            }
        }
    }

    private static void setTransition(boolean dir) {
        if (transitionIn != dir) {
            transitionIn = dir;
            transitionStart = frameTime;
        }
    }

    private static void updateTransition() {
        int dt = frameTime - transitionStart;
        if (!startupLoaded) {
            return;
        }

        int amount;
        if (transitionIn) {
            amount = ease(-46, 0, dt, 600, 0);
        } else {
            if (dt > 600) {
                return;
            }
            amount = ease(0, -46, dt, 600, 0);
        }

        setClipRect(0, 0, 120, 320);
        for (int y = 97; y < 120; y += 44) {
            drawSprite(134, 97, amount, 20, 0);
            drawSprite(134, 97, 320 - amount, 36, 5);
        }

        setClipRect(120, 0, 120, 320);
        for (int y = 97; y < 120; y += 44) {
            drawSprite(134, 143, amount, 24, 4);
            drawSprite(134, 143, 320 - amount, 40, 2);
        }

        setClipRect(0, 0, 240, 320);
        drawSprite(135, 0, amount, 20, 0);
        drawSprite(135, 240, amount, 24, 4);
        drawSprite(135, 0, 320 - amount, 36, 5);
        drawSprite(135, 240, 320 - amount, 40, 2);
        drawSprite(136, 0, amount, 20, 0);
        drawSprite(136, 240, amount, 24, 4);
    }

    private static void drawLoading() {
        if (!levelLoaded) {
            fillGradient(0x1AAEFE, 0xC7FBFF, 0, 0, 240, 320);
            int snapshot = fadeLevel;
            fadeLevel = 1536;
            fadeLevel = snapshot;
        } else {
            drawTiledBackground(0, 0, 240, 320);
        }

        String text = "";
        int selectedFont = 1024;
        int x;

        if (startupLoaded) {
            text = labels[18];
            selectedFont = 3;
            x = 120 - textWidth(3, text) / 2;
        } else {
            x = 120 - textWidth(1024, "...") / 2;
        }

        for (int i = 0; i < loadingDots; i++) {
            text = new StringBuffer().append(text).append('.').toString();
        }

        graphics.setColor(16777215);
        textOutlineColor = 0;
        drawText(selectedFont, text, x, 160, 36);
    }

    private static void drawTiledBackground(int x, int y, int width, int height) {
        int offsetX = -(64 - (width % 64) / 2);
        if ((width / 64 & 1) == 0) {
            offsetX += 32;
        }

        int offsetY = -(64 - (height % 64) / 2);
        if ((height / 64 & 1) == 0) {
            offsetY += 32;
        }

        for (int py = offsetY; py < y + height; py += 64) {
            for (int px = offsetX; px < x + width; px += 64) {
                drawSprite(66, px, py, 20, 0);
            }
        }
    }

    private static void drawBar(int x, int y, int currentValue) {
        int maxLen = 8;
        int fill = currentValue / 8;

        for (int i = 0; i < fill; i++) {
            drawSprite(6, x + i * 7, y, 20, 0);
        }

        for (int i = fill; i < maxLen; i++) {
            drawSprite(5, x + i * 7, y, 20, 0);
        }
    }

    private static int menuRowHeight() {
        return getFontHeight(3) + 8;
    }

    private static void updateHud() {
        drawCurrentTitle();

        if (screenStack[screenTop] == 10) {
            int maxY = textBoxTop + (textBoxOffset >> 4);
            if (!confirmShowing) {
                if (textPanelY + textPanelHeight < hintDialogY + 13) {
                    drawText(textPanelFont, textOriginX, textOriginY, scrollPosition >> 10);
                }
                drawText(3, labels[failCaptionId], textBoxX + (textBoxWidth >> 1), maxY, 17);
            }
        }
    }

    private static void drawMenuBackdrop() {
        int duration = 1000;
        int dt = frameTime - viewAnimStart;
        drawSky(281, dt);

        if (!skyAnimated) {
            return;
        }

        orbitOffsetY = ease(orbitOffsetYFrom, 593, dt, duration, 0);
        orbitOffsetX = ease(orbitOffsetXFrom, 0, dt, duration, 0);
        orbitDepth = ease(orbitDepthFrom, 0, dt, duration, 0);
        orbitHeight = ease(orbitHeightFrom, 38, dt, duration, 0);
        orbitRadius = ease(orbitRadiusFrom, 107, dt, duration, 0);
        fadeLevel = ease(viewFadeFrom, 1536, dt, duration, 0);

        int orbitAngle = 256 + carouselTarget;
        drawIslands(2, false, orbitAngle);
        drawIslands(1, false, orbitAngle);
        drawIslands(0, false, orbitAngle);
    }



    private static void drawMenuScreen() {
        int screen = screenStack[screenTop];
        repaintPending = false;
        if (listMode == 2 && screen != 7) {
            if (messageShowing) {
                updateDialogBox();
            }
            return;
        }
        if (screen == 10) {
            drawHeader();
        } else if (screen == 14) {
            drawDialog();
        } else if (screen != 0 && screen != 7) {
            if (screen != 8 && screen != 9) {
                if (!tiledBackground) {
                    drawMenuBackdrop();
                } else {
                    drawTiledBackground(0, 0, 240, 320);
                }
            } else {
                drawResultScreen();
            }
        } else {
            int elapsed = frameTime - viewAnimStart;
            if (!skyAnimated) {
                fillGradient(1748734, 13106175, 0, 0, 240, 320);
            } else {
                drawSky(140, elapsed);
                orbitOffsetY = ease(orbitOffsetYFrom, -60, elapsed, 1000, 0);
                orbitOffsetX = ease(orbitOffsetXFrom, 0, elapsed, 1000, 0);
                orbitDepth = ease(orbitDepthFrom, 0, elapsed, 1000, 0);
                orbitHeight = ease(orbitHeightFrom, 77, elapsed, 1000, 0);
                int alphaTarget = fitOrbitRadius(140, 104);
                orbitRadius = ease(orbitRadiusFrom, alphaTarget, elapsed, 1000, 0);
                fadeLevel = ease(viewFadeFrom, 1024, elapsed, 1000, 0);
                int layerBase = 256 + carouselTarget;
                drawIslands(2, false, layerBase);
                drawIslands(1, false, layerBase);
                drawIslands(0, false, layerBase);
                if (previousScreenId == 12 && elapsed < 500) {
                    drawCarouselArrows(ease(0, 92, elapsed, 500, 0));
                }
            }
        }
        if (!confirmShowing && (listMode == 0 || listMode == 5)) {
            if (screenChanged) {
                topTo = highlightY - 4;
                bottomTo = highlightY + (getFontHeight(3) + 8) + 4;
                bottomFrom = topFrom = topTo + bottomTo >> 1;
                highlightStartTime = frameTime;
                lastSelectedItem = menuItems[cursor];
                screenChanged = false;
                widthTo = measureItemWidth() >> 1;
                widthFrom = 0;
            }
            int top = ease(topFrom, topTo, frameTime - highlightStartTime, 150, 1);
            int bottom = ease(bottomFrom, bottomTo, frameTime - highlightStartTime, 150, 1);
            int halfWidth = ease(widthFrom, widthTo, frameTime - highlightStartTime, 150, 3);
            int item;
            // The selected item changed: restart the highlight animation from its current shape
            if ((item = menuItems[cursor]) != lastSelectedItem) {
                highlightStartTime = frameTime;
                lastSelectedItem = item;
                topFrom = top;
                bottomFrom = bottom;
                topTo = highlightY - 4;
                bottomTo = highlightY + (getFontHeight(3) + 8) + 4;
                widthFrom = halfWidth;
                widthTo = measureItemWidth() >> 1;
                redraw = true;
            }
            graphics.setColor(4663322);
            graphics.fillRect(120 - halfWidth, top, halfWidth << 1, bottom - top + 1);
            drawBorder(120 - halfWidth, top, halfWidth + 120, bottom);
        }
        if (messageShowing && screenStack[screenTop] != 2) {
            updateDialogBox();
        }
        if (screen != 8 && screen != 9) {
            updateTransition();
        }
    }

    private static int getBaseY() {
        int screen = screenStack[screenTop];
        if (confirmShowing) {
            return 10;
        }
        switch (screen) {
            case 0:
            case 7:
                return 79;
            case 2:
                {
                    int top;
                    if ((top = 160 - ((getFontHeight(3) + 8) * 5 >> 1)) > 31) {
                        return top;
                    }
                    return 31;
                }
            case 8:
            case 9:
                {
                    int top = 218;
                    if (218 + (getFontHeight(3) + 8 << 1) > 319 - getFontHeight(3)) {
                        top -= 30;
                    }
                    return top;
                }
            case 10:
                if (textPanelY + textPanelHeight < hintDialogY + 13) {
                    return hintDialogY;
                }
                return textPanelY;
            case 14:
                return 160 - (getFontHeight(3) + 8 << 2 >> 1) + (getFontHeight(3) + 8 >> 2);
            default:
                return 24 + getFontHeight(3);
        }
    }

    private static void renderGameScreen(int screen) {
        switch (screen) {
            case 11:
                drawAwardsScreen();
                break;
            case 12:
                {
                    if (screenMode == 2 && frameTime - modeStartTime > 1250) {
                        setIslandMode(0);
                    }
                    if (screenMode == 1) {
                        ensureSlice(newlyUnlockedBoard);
                        if (frameTime - modeStartTime > 1000) {
                            setIslandMode(2);
                        }
                    }
                    if (screenMode == 6) {
                        int elapsed;
                        if ((elapsed = frameTime - modeStartTime) < 1500) {
                            shakeAmount = lerp(0, 1024, elapsed, 1500);
                        } else {
                            shakeAmount = lerp(1024, 0, elapsed - 3500, 1500);
                        }
                        if (elapsed > 5000) {
                            setIslandMode(0);
                        }
                    } else {
                        shakeAmount = 0;
                    }
                    if (screenMode == 5) {
                        ensureSlice(4);
                        if (frameTime - modeStartTime > 1000) {
                            setIslandMode(6);
                        }
                    }
                    if (screenMode == 3 && frameTime - modeStartTime > 500) {
                        setIslandMode(1);
                    }
                    if (screenMode == 4 && frameTime - modeStartTime > 500) {
                        setIslandMode(5);
                    }
                    // Particles advance in fixed 33 ms steps
                    tickAccumulator += frameDelta;
                    while (tickAccumulator >= 33) {
                        updateParticles();
                        tickAccumulator -= 33;
                    }
                    drawSky(15, frameTime - pageStartTime);
                    if ((carouselTarget = (carouselStage << 9) / 5) < 0 && (carouselTarget & 0x1ff) != 0) {
                        carouselTarget--;
                    }
                    scrollTime += frameDelta;
                    int pos;
                    scrollPos = pos = easeOut(scrollStart, carouselTarget, scrollTime, scrollDuration, 0);
                    boolean stillScrolling = false;
                    if (scrollTime < scrollDuration) {
                        stillScrolling = true;
                    }
                    scrolling = stillScrolling;
                    repeatDelay -= frameDelta;
                    if (leftHeld && !scrolling) {
                        if (!wasHeld) {
                            repeatDelay = 100;
                        }
                        ensureSlice(carouselStage - 1);
                    }
                    if (rightHeld && !scrolling) {
                        if (!wasHeld) {
                            repeatDelay = 100;
                        }
                        ensureSlice(carouselStage + 1);
                    }
                    boolean moving = false;
                    if (scrolling || leftHeld || rightHeld) {
                        moving = true;
                    }
                    scrolling = moving;
                    int elapsed = frameTime - pageStartTime;
                    fadeLevel = ease(viewFadeFrom, 0, elapsed, 1000, 0);
                    drawIslandLayer(2);
                    drawIslandLayer(1);
                    drawIslandLayer(0);
                    drawParticles();
                    if (screenMode == 6 && frameTime - blinkTime > 600) {
                        blinkTime = frameTime;
                    }
                    if (screenMode == 0) {
                        drawCarouselArrows(ease(92, 0, elapsed, 500, 0));
                    }
                    int offset = pos * 5 << 1;
                    int stage;
                    if ((stage = carouselStage) < 0) {
                        stage -= (-1 + stage / 5) * 5;
                    }
                    int stageSlot = stage % 5;
                    if (offset < 0) {
                        offset -= (offset / 5120 - 1) * 5120;
                    }
                    int card = stageSlot % 5120;
                    if (screenMode == 0) {
                        graphics.setColor(0);
                        int fraction = offset & 0x3ff;
                        int arrowTime = frameTime - arrowStartTime << 2;
                        int arrowShift = 0;
                        if (arrowTime > 500) {
                            arrowShift = arrowTime - 500;
                        }
                        int cardShift = arrowShift;
                        if (scrollStart < carouselTarget) {
                            cardShift = -cardShift;
                        }
                        if (scrollTime >= scrollDuration) {
                            drawIslandCard(0, card, cardShift);
                            int titleTime = frameTime - startTime;
                            graphics.setColor(0);
                            if (previousScreenId == 0) {
                                drawSlidingText(3, 120, 320 + getFontHeight(3), 120, 228, labels[card + 72], titleTime << 1, 33);
                            } else if (previousScreenId == 13) {
                                int titleY = ease(228, -27, 600 - titleTime, 600, 0);
                                drawText(3, labels[card + 72], 120, titleY, 33);
                            } else {
                                drawText(3, labels[card + 72], 120, 228, 33);
                            }
                        } else {
                            // While scrolling, two neighbouring cards are visible side by side
                            int first;
                            int second = (first = offset >> 10) + 1;
                            int firstWrapped = first < 0 ? first - (first / 5 - 1) * 5 : first;
                            int secondWrapped = second < 0 ? second - (second / 5 - 1) * 5 : second;
                            int firstCard = firstWrapped % 5;
                            int secondCard = secondWrapped % 5;
                            int firstX;
                            drawIslandCard(firstX = 0 - (fraction * 4 * 240 >> 12), firstCard, cardShift);
                            drawText(3, labels[firstCard + 72], firstX + 120, 228, 33);
                            int secondX;
                            drawIslandCard(secondX = 0 - (fraction * 4 * 240 >> 12) + 240, secondCard, cardShift);
                            drawText(3, labels[secondCard + 72], secondX + 120, 228, 33);
                        }
                    }
                    updateTransition();
                    graphics.setColor(2058111);
                    drawSoftKeyLabels(4, 5);
                    boolean held = false;
                    if (leftHeld || rightHeld) {
                        held = true;
                    }
                    wasHeld = held;
                    drawCurrentTitle();
                    prevScrollPos = pos;
                    break;
                }
            case 13:
                {
                    int elapsed = frameTime - phaseEnd;
                    LevelRecord selected = levelRecords[boardIndex * 3 * 3 + cursorRow * 3 + cursorCol];
                    tickAccumulator += frameDelta;
                    while (tickAccumulator >= 33) {
                        updateParticles();
                        tickAccumulator -= 33;
                    }
                    if (hasBonusUnlock && !messageShowing) {
                        showDialog(labels[62], 512);
                        hasBonusUnlock = false;
                    }
                    if (!hasBonusUnlock && hasNewUnlock && !messageShowing) {
                        showDialog(labels[43], 512);
                        hasNewUnlock = false;
                    }
                    cursorAnimT += frameDelta;
                    drawSky(-69, elapsed);
                    orbitOffsetY = ease(orbitOffsetYFrom, -713, elapsed, 1000, 0);
                    orbitHeight = ease(orbitHeightFrom, 42, elapsed, 1000, 0);
                    orbitDepth = ease(orbitDepthFrom, -4096, elapsed, 1000, 0);
                    orbitRadius = ease(orbitRadiusFrom, 525, elapsed, 1000, 0);
                    fadeLevel = ease(viewFadeFrom, -1536, elapsed, 1000, 0);
                    int layerBase = 256 + carouselTarget;
                    drawIslands(2, false, layerBase);
                    drawIslands(1, false, layerBase);
                    drawIslands(0, false, layerBase);
                    int titleTime = frameTime - startTime;
                    if (previousScreenId == 12 && elapsed < 600) {
                        int titleY = ease(223, -27, elapsed, 600, 0);
                        drawText(3, labels[72 + boardIndex], 120, titleY, 33);
                    }
                    int intro = 0;
                    if (previousScreenId == 12 && titleTime < 350) {
                        intro = 1;
                    }
                    int showIntro = intro;
                    if (!messageShowing && wasOnTop) {
                        clearKeys();
                        layoutLevelTitle();
                    }
                    wasOnTop = messageShowing;
                    if (showIntro != 0) {
                        drawGridIntro(titleTime);
                    } else {
                        drawCells(true, cursorRow * 3 + cursorCol);
                    }
                    if (phase == 0 || phase == 3) {
                        int x = ease(cursorAnimX, cellCenterX(cursorCol), cursorAnimT, 200, 1);
                        int y = ease(cursorAnimY, cellCenterY(cursorRow), cursorAnimT, 200, 1);
                        gridCursorX = x;
                        gridCursorY = y;
                        int grow = ease(-49, 0, frameTime - cursorMoveTime, 300, 2);
                        int height = grow + 57;
                        int width = grow + 57;
                        int centerY = y;
                        int centerX = x;
                        int halfWidth = width >> 1;
                        int halfHeight = height >> 1;
                        drawBorder(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
                    }
                    if (showIntro == 0) {
                        drawCells(false, cursorRow * 3 + cursorCol);
                    }
                    drawCursorArrows();
                    if (!messageShowing && showIntro == 0 && phase == 0) {
                        int showTime = frameTime - panelShowTime;
                        int top;
                        if ((top = turnLabelTop) > 40) {
                            if (top + textPanelHeight > gridY - 76) {
                                top = gridY - 76 - textPanelHeight;
                            }
                            int shownY = top;
                            // Short decaying bounce when the panel appears
                            int bounce = 0;
                            if (showTime < 400) {
                                bounce = (400 - showTime) * sineTable[showTime * 512 >> 8 & 0x1ff];
                            }
                            drawHintPanel(textPanelX, shownY - (bounce >> 19));
                            drawText(textPanelFont, textOriginX, textOriginY, scrollPosition >> 10);
                        }
                    }
                    if (!selected.visited) {
                        graphics.setColor(0);
                    }
                    if (phase == 1 && frameTime - phaseStart > 500) {
                        setGridPhase(2);
                    }
                    if (phase == 3 && frameTime - phaseStart > 400) {
                        setGridPhase(0);
                    }
                    if (phase == 2 && frameTime - phaseStart > 550) {
                        setGridPhase(3);
                    }
                    if (previousScreenId == 12 && titleTime < 500) {
                        drawCarouselArrows(ease(0, 92, titleTime, 500, 0));
                    }
                    drawParticles();
                    updateTransition();
                    drawCurrentTitle();
                    drawSoftKeyLabels(4, 5);
                    break;
                }
            case 14:
                drawHeader();
                break;
            default:
                break;
        }
        if (messageShowing) {
            updateDialogBox();
        }
    }

    private static int measureItemWidth() {
        int itemBase = menuItems[cursor] << 2;
        short settingIndex = shortTable[1106 + (itemBase + 1)];
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(labels[shortTable[1106 + (itemBase + 3)]]);
        int width;
        if (shortTable[itemBase + 1106] == 4) {
            // On/off option
            buffer.append(" : ");
            buffer.append(saveData[settingIndex] != 0 ? labels[9] : labels[10]);
            width = textWidth(3, buffer.toString());
        } else if (shortTable[itemBase + 1106] == 5) {
            // Slider option
            buffer.append(" : ");
            int barEnd = textWidth(3, buffer.toString()) + 56 + 2 + 3;
            int knob;
            if (((knob = getFontHeight(3) >> 1) & 1) == 0) {
                knob++;
            }
            width = barEnd + knob * 2;
        } else {
            width = textWidth(3, buffer.toString());
        }
        return width + 30;
    }

    private static void updateUnlocks() {
        if (unlocksComputed) {
            return;
        }
        unlocksComputed = true;
        boardUnlocked = new boolean[5];
        completedLevels = 0;
        for (int level = 0; level < 45; level++) {
            if (levelRecords[level].completed) {
                completedLevels++;
            }
        }
        boardUnlocked[0] = true;
        for (int board = 1; board < 5; board++) {
            int reached = 0;
            for (int slot = 0; slot < 9; slot++) {
                if (levelRecords[board * 9 + slot].progress >= levelRecords[board * 9 + slot].goal) {
                    reached++;
                }
            }
            boolean[] unlocked = boardUnlocked;
            int index = board;
            boolean open = false;
            if (reached >= 3) {
                open = true;
            }
            unlocked[index] = open;
        }
        if (completedLevels < 36) {
            boardUnlocked[4] = false;
            return;
        }
        boardUnlocked[4] = true;
    }

    private static void drawScreenTitle(int screen, int time, boolean leaving) {
        if (screen == 0 && skyAnimated) {
            drawSprite(0, 120, ease(-79, 1, leaving ? 1024 - time : time, 1024, 1), 17, 0);
            return;
        }
        if (screen == 12) {
            int progress = time * 3 >> 1;
            if (!leaving) {
                drawSlidingText(3, 120, -5, 120, 40, labels[68], progress, 33);
                return;
            }
            drawText(3, labels[68], 120, ease(-5, 40, 1024 - progress, 1024, 1), 33);
        } else {
            String title = "";
            int titleY = 40;
            if (screen == 13) {
                title = labels[69];
            } else if (screen == 2) {
                titleY = 31;
                title = labels[16];
            } else if (screen != 8 && screen != 9) {
                if (screen == 1) {
                    titleY = 31;
                    title = labels[11];
                } else if (screen == 3) {
                    titleY = 31;
                    title = labels[200];
                } else if (screen == 4) {
                    titleY = 31;
                    title = labels[103];
                } else if (screen == 14) {
                    titleY = 31;
                    title = labels[16];
                } else if (screen == 11) {
                    titleY = 31;
                    title = labels[71];
                }
            } else {
                titleY += 12;
                title = labels[80];
            }
            int progress = time * 3 >> 1;
            graphics.setColor(16777215);
            textOutlineColor = 0;
            if (titleY - 40 < 0) {
                titleY = 40;
            }
            if (leaving) {
                drawText(3, title, 120, ease(-5, titleY, 1024 - progress, 1024, 1), 33);
                return;
            }
            drawSlidingText(3, 120, -5, 120, titleY, title, progress, 33);
        }
    }

    private static void drawTitles(int screen) {
        if (confirmShowing) {
            return;
        }
        int elapsed = frameTime - startTime;
        if (previousScreenId != screen && (!tiledBackground || screen == 12 || previousScreenId != 0 && previousScreenId != 13)) {
            drawScreenTitle(previousScreenId, elapsed * 3, true);
        }
        drawScreenTitle(screen, elapsed * 3 - 750, false);
    }

    private static void drawCurrentTitle() {
        drawTitles(screenStack[screenTop]);
    }

    private static void drawSky(int targetOffset, int elapsed) {
        int offset = ease(horizonOffsetFrom, targetOffset, elapsed, 1000, 0);
        horizonOffset = offset;
        int shake = 0;
        if (shakeAmount > 0) {
            shake = shakeAmount * (320 * sineTable[frameTime << 3 & 0x1ff] >> 14) >> 17;
        }
        int horizon = offset + shake + 24;
        fillGradient(4181759, 30426, 0, horizon + 12, 240, 320);
        int row = 0;
        for (int y = horizon + 6; y < 320; y += 20) {
            row++;
            int count;
            if ((count = 50 + row * 5) > 100) {
                count = 100;
            }
            for (int sparkle = 0; sparkle < count; sparkle++) {
                int period = 12000 + hash(101 + sparkle * 715517 + row * 2221) % 8000;
                int phase = hash(715517 + sparkle * 101 + row * 2221) % 20000;
                int baseX = hash(123 + sparkle * 123 + row * 2221) % 240;
                int jitter = 20 * (hash(231 + sparkle * 231 + row * 2221) & 0x3ff) >> 10;
                int depth = horizon + 12 + 60 - 4 - (y + jitter);
                int parallax;
                if (depth > 0) {
                    parallax = (depth * 5 >> 1) * 3 / 4;
                } else {
                    parallax = depth * 13 / 10;
                }
                int x = baseX + scrollPos * parallax / 100;
                int wrappedX;
                if (x < 0) {
                    wrappedX = x - (x / 240 - 1) * 240;
                } else {
                    wrappedX = x % 240;
                }
                int variant = 0;
                if (row >= 10) {
                    variant = hash(sparkle * 100 + row * 8000) & 1;
                }
                int twoFrame = variant;
                int t;
                if ((t = (frameTime + phase) % period) < 500) {
                    int frame;
                    if ((frame = t * 5 / 500) > 1) {
                        frame = 2 - (frame - 2);
                    }
                    if (twoFrame == 0 && (frame = t * 3 / 500) == 2) {
                        frame = 0;
                    }
                    drawSprite(frame + 118, wrappedX, y + jitter, 3, 0);
                }
            }
        }
        int skyTop;
        if ((skyTop = horizon - 240) > 0) {
            graphics.setColor(1748734);
            graphics.fillRect(0, 0, 240, skyTop);
        }
        fillGradient(1748734, 13106175, 0, skyTop, 240, horizon);
        fillGradient(13106175, 4181759, 0, horizon, 240, horizon + 12);
    }

    private static void setPauseState(int state) {
        if (state != pauseState) {
            pauseState = state;
            if (state == 3) {
                pendingScreen = pausedScreen;
                restartScene(false);
                sceneRestarted = true;
                if (pausedScreen == 10) {
                    queueSound(27, 1000, false, 130);
                }
            }
        }
    }

    private static void layoutHintDialog() {
        dialogWidth = 180;
        dialogHeight = 30 * dialogLines + 5;
        hintDialogX = 120 - (dialogWidth >> 1);
        hintDialogY = 160 - (dialogHeight >> 1);
        textBoxOffset = 0;
        textBoxOffset += 47;
        textBoxOffset += 54;
        textBoxWidth = dialogWidth;
        textBoxX = hintDialogX;
        hintDialogY += textBoxOffset >> 1;
        if (hintDialogY + 3 * (getFontHeight(3) + 8) > 319 - getFontHeight(3)) {
            hintDialogY -= 15;
        }
        textBoxTop = hintDialogY - textBoxOffset - 27;
        if (textBoxTop < 0) {
            textBoxTop = 0;
        }
        int textTop = textBoxTop + 27;
        setupTextBox(32769, labels[failHintId], textBoxX, textTop, textBoxWidth, textBoxTop + textBoxOffset - textTop, 1, 1, 12, true);
    }


  private static void drawHeader()
  {
    if (!confirmShowing && hintNeedsLayout)
      layoutHintDialog();
    drawTiledBackground(0, 0, 240, 320);
    setPauseState(3);
    drawSprite(132, 120, textPanelY + textPanelHeight + hintDialogY >> 1, 3, 0);
    hintNeedsLayout = confirmShowing;
  }

  private static void restartGame()
  {
    if (needsReset)
    {
      needsReset = false;
      closing = false;
      firstRunPending = true;
      int i = 14;
      pendingScreen = i;
      restartScene(false);
    }
  }

  private static void drawDialog()
  {
    if (!closing)
      drawScene();
    int elapsed = frameTime - lastFrameTick;
    if (elapsed > 150)
      restartGame();
    int contentHeight = 0;
    int boxCenterY = 0;
    if (confirmShowing)
    {
      contentHeight = textPanelHeight;
      boxCenterY = getBaseY() + (319 - getFontHeight(3)) >> 1;
    }
    else
    {
      if ((listMode == 0) || (listMode == 5))
      {
        int l = getFontHeight(3);
        if (listMode == 5)
          l = getFontHeight(3) + 8;
        contentHeight = menuItemCount * l;
        if (contentHeight > 319 - getFontHeight(3) - getBaseY())
          contentHeight = 319 - getFontHeight(3) - getBaseY();
      }
      boxCenterY = getBaseY() + (contentHeight >> 1);
    }
    int fullHeight = contentHeight + getFontHeight(3);
    int fullWidth = 200;
    int labelWidth = textWidth(32769, labels[52]);
    if (200 > labelWidth)
      fullWidth = labelWidth;
    if (confirmShowing)
      fullWidth = 200;
    int boxWidth = ease(0, fullWidth, elapsed, 250, 1);
    int boxHeight = ease(0, fullHeight, elapsed, 300, 1);
    int left = 120 - (boxWidth >> 1);
    int right = 120 + (boxWidth >> 1);
    int top = boxCenterY - (boxHeight >> 1);
    int bottom = boxCenterY + (boxHeight >> 1);
    setClipRect(left, top, boxWidth, boxHeight + 6);
    for (int tileY = top; tileY < bottom + 6; tileY += 64)
      for (int tileX = left; tileX < right; tileX += 64)
        drawSprite(133, tileX, tileY, 20, 0);
    setClipRect(0, 0, 240, 320);
    drawFrame(left, top, left + boxWidth, top + boxHeight + 6);
  }

  private static int fitOrbitRadius(int radius, int maxScreenRadius)
  {
    int screenRadius = radius * 240 / 100 >> 2;
    if (screenRadius > 104)
      radius = 173;
    return radius;
  }

  // Projects the five orbit slots to the screen; depth decides which layer draws each slot.
  private static void drawIslands(int depthLayer, boolean showLocks, int rotation)
  {
    for (int step = 0; step < 5; ++step)
    {
      int slotAngle = -(step << 9) / 5;
      int phaseIdx = slotAngle + rotation & 511;
      int orbitX = orbitOffsetX + orbitRadius * sineTable[phaseIdx] / 100;
      int depth = 32768 + (orbitDepth + sineTable[(phaseIdx + 128 & 511)]);
      int orbitY = orbitOffsetY * 320 / 1000;
      int screenX = 120 + orbitX * 120 / depth;
      int screenY = 160 + orbitY + 320 * (orbitHeight * 6144) / (50 * (depth - 2048));
      int frame = 0;
      if (depth > 18432)
        ++frame;
      if (depth > 32768)
        ++frame;
      if (frame == depthLayer)
      {
        if (step == 4)
          if (!boardUnlocked[step])
            frame += 3;
          else
            if ((screenMode == 4) || (screenMode == 5))
              frame += 3;
        int islandSprite = 44 + step * 3;
        if ((step == 4) && (screenMode == 6))
        {
          int revealTime = frameTime - modeStartTime;
          boolean beforeRise = revealTime < 1000;
          for (int spark = 0; spark < 200; ++spark)
          {
            int sparkStart = hash(715517 + spark * 101) % 3500;
            int sparkX = 4 * (hash(123 + spark * 123) % 140 - 70) / 5;
            int sparkY = -(hash(231 + spark * 231) % 30);
            int sparkLife = 250 + hash(422 + spark * 332) % 250;
            if ((revealTime > sparkStart) && (revealTime < sparkStart + sparkLife))
            {
              int sparkSprite = 7 + (revealTime - sparkStart) * 4 / sparkLife;
              drawSprite(sparkSprite, screenX + sparkX + ((shakeAmount > 0) ? (shakeAmount * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), screenY + sparkY + ((shakeAmount > 0) ? (shakeAmount * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 3, 0);
            }
          }
          if (beforeRise)
          {
            drawSprite(59, screenX, screenY, 33, 0);
          }
          else
          {
            setClipRect(0, 0, 240, screenY);
            int riseY = lerp(screenY + 82, screenY, revealTime, 3000);
            drawSprite(56, screenX + ((shakeAmount > 0) ? (shakeAmount * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), riseY + ((shakeAmount > 0) ? (shakeAmount * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
            setClipRect(0, 0, 240, 320);
          }
          for (int spark = 0; spark < 300; ++spark)
          {
            int sparkStart = hash(715517 + spark * 101) % 3500;
            int sparkX = hash(123 + spark * 123) % 140 - 70;
            int sparkY = hash(231 + spark * 231) % 7;
            int sparkLife = 250 + hash(422 + spark * 332) % 250;
            if ((revealTime > sparkStart) && (revealTime < sparkStart + sparkLife))
            {
              int sparkSprite = 7 + (revealTime - sparkStart) * 4 / sparkLife;
              drawSprite(sparkSprite, screenX + sparkX + ((shakeAmount > 0) ? (shakeAmount * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), screenY + sparkY + ((shakeAmount > 0) ? (shakeAmount * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 3, 0);
            }
          }
        }
        else
        {
          drawSprite(islandSprite + frame, screenX + ((shakeAmount > 0) ? (shakeAmount * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), screenY + ((shakeAmount > 0) ? (shakeAmount * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
        }
        if ((showLocks) && (step != 4))
        {
          if ((!boardUnlocked[step]) || ((screenMode != 0) && (step == newlyUnlockedBoard)))
          {
            int lift = 0;
            if ((step == newlyUnlockedBoard) && (screenMode == 2))
            {
              int elapsed = frameTime - modeStartTime;
              if (elapsed > 500)
                elapsed = 500;
              int bounce = abs(sineTable[(elapsed * 356 >> 8 & 511)]);
              lift = -85 * ((500 - elapsed) * bounce) / 320 >> 14;
              frame = 3;
            }
            drawSprite(frame + 62, screenX + ((shakeAmount > 0) ? (shakeAmount * (240 * sineTable[(frameTime << 2 & 511)] >> 14) >> 17) : 0), screenY - 16 + lift + ((shakeAmount > 0) ? (shakeAmount * (320 * sineTable[(frameTime << 3 & 511)] >> 14) >> 17) : 0), 33, 0);
          }
        }
      }
    }
  }

  private static void setIslandMode(int newMode)
  {
    if (newMode != screenMode)
    {
      if (newMode == 4)
        stopMusic();
      if (newMode == 5)
        playSound(48, 130, 1);
      if (newMode == 6)
        blinkTime = frameTime;
      if (newMode == 0)
      {
        scrollDuration = 400;
        if (screenMode == 2)
          spawnScreenParticles(2, islandX(newlyUnlockedBoard), islandY(newlyUnlockedBoard) - 16);
      }
      else
      {
        scrollDuration = 1000;
      }
      if (newMode == 1)
      {
        stopSound(8);
        stopSound(19);
        clearSoundQueue();
        queueSound(9, 2500, false, 131);
      }
      if (newMode == 6)
        for (int i = 0; i < 25; ++i)
          addScreenEmitter(16, islandX(4), islandY(4) + 13, 100, 1, nextRandomAbs() % 4000);
      if (newMode == 2)
      {
        saveData[(4 + newlyUnlockedBoard - 1)] = 1;
        saveSettings();
        playSound(44, 130, 1);
      }
      screenMode = newMode;
      modeStartTime = frameTime;
    }
  }

  private static void initIslandScreen()
  {
    animPhase = 0;
    resetMapSize();
    screenMode = -1;
    setIslandMode(0);
    leftHeld = false;
    rightHeld = false;
    wasHeld = false;
    completedLevels = 0;
    for (int m = 0; m < 45; ++m)
      if (levelRecords[m].completed)
        ++completedLevels;
    goalsMetPerBoard = new int[5];
    boardUnlocked[0] = true;
    newlyUnlockedBoard = -1;
    for (int m = 0; m < 5; ++m)
    {
      goalsMetPerBoard[m] = 0;
      for (int row = 0; row < 9; ++row)
        if (levelRecords[(m * 9 + row)].progress >= levelRecords[(m * 9 + row)].goal)
          ++goalsMetPerBoard[m];
      if ((m > 0) && (m != 4))
      {
        int flag = (saveData[(m + 4 - 1)] == 0) ? 1 : 0;
        boardUnlocked[m] = (goalsMetPerBoard[(m - 1)] >= 3);
        if ((boardUnlocked[m]) && (flag != 0))
        {
          setIslandMode(3);
          newlyUnlockedBoard = m;
        }
      }
    }
    if (completedLevels < 36)
    {
      boardUnlocked[4] = false;
    }
    else
    {
      boardUnlocked[4] = true;
      if (saveData[7] == 0)
      {
        setIslandMode(4);
        saveData[7] = 1;
        saveSettings();
      }
    }
    carouselStage = -1;
    setCurrentSlice(boardIndex % 5);
    scrollTime = scrollDuration;
    scrollStart = carouselTarget;
    arrowStartTime = 0;
    pageStartTime = frameTime;
    orbitOffsetXFrom = orbitOffsetX;
    orbitOffsetYFrom = orbitOffsetY;
    orbitDepthFrom = orbitDepth;
    orbitRadiusFrom = orbitRadius;
    orbitHeightFrom = orbitHeight;
    horizonOffsetFrom = horizonOffset;
    viewFadeFrom = fadeLevel;
  }

  private static void drawGridIntro(int elapsed)
  {
    int top = ease(241, gridY - 22, elapsed - 100, 200, 0);
    int spread = ease(0, 29, elapsed - 100, 300, 0);
    int spriteOffset = 0;
    int offsetX = 0;
    if (elapsed - 100 > 150)
    {
      offsetX = -5;
      spriteOffset = -3;
    }
    drawLevelIcons(offsetX, boardIndex, 2048, top, spread, spriteOffset);
  }

  private static void drawIslandCard(int offsetX, int island, int slideTime)
  {
    int elapsed = frameTime - startTime;
    if ((previousScreenId == 13) && (elapsed < 350))
    {
      drawGridIntro(350 - elapsed);
    }
    else if (((!boardUnlocked[island]) && (boardUnlocked[(island - 1)])) || ((island == 4) && (!boardUnlocked[4])))
    {
      int iconSprite = 72;
      String text = new StringBuffer().append(3 - goalsMetPerBoard[(island - 1)]).toString();
      if (island == 4)
      {
        iconSprite = 79;
        text = new StringBuffer().append(36 - completedLevels).toString();
      }
      text = replaceArgument(labels[78], text, 1);
      int labelWidth = textWidth(32769, text);
      int boxWidth = 67 + labelWidth + 5;
      int boxX = offsetX + 120 - (boxWidth >> 1);
      setClipRect(boxX, 238, boxWidth, 36);
      drawTiledBackground(boxX, 238, boxWidth, 36);
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.drawRect(boxX, 238, boxWidth - 1, 35);
      graphics.setColor(16628853);
      graphics.drawRect(boxX + 1, 239, boxWidth - 3, 33);
      graphics.setColor(6702635);
      graphics.drawRect(boxX + 2, 240, boxWidth - 5, 31);
      int x = boxX;
      int textY = 238 + (36 - getFontHeight(32769) >> 1);
      graphics.setColor(0);
      x -= 5;
      if ((offsetX == 0) && (x < 0))
        x = 0;
      drawSparkles(iconSprite, x + 22, 256, 1);
      x += 56;
      if ((offsetX == 0) && (x + labelWidth > 240))
        x = 240 - labelWidth;
      drawText(32769, text, x, textY, 20);
    }
    else if (boardUnlocked[island])
    {
      drawLevelIcons(offsetX, island, slideTime, 241, 0, 0);
    }
  }

  private static void drawLevelIcons(int offsetX, int island, int slideTime, int rowY, int spread, int spriteOffset)
  {
    for (int row = 0; row < 3; ++row)
    {
      int iconX = 87;
      for (int col = 0; col < 3; ++col)
      {
        int slide = -ease(30, 0, abs(slideTime) - row * 400, 1024, 2);
        if (slideTime < 0)
          slide = -slide;
        LevelRecord record = levelRecords[(island * 3 * 3 + row * 3 + col)];
        int icon = 77;
        if (record.completed)
        {
          icon = 76;
          if (record.progress >= record.goal)
            icon = 75;
          if ((saveData[9] != 0) && (record.bonusProgress >= record.bonusGoal))
            icon = 78;
        }
        if (icon != -1)
          drawSprite(icon + spriteOffset, iconX + offsetX + slide + 12 + (col - 1) * spread, rowY + (row - 1) * spread, 3, 0);
        iconX += 22;
      }
      rowY += 22;
    }
  }

  private static void selectCurrentIsland()
  {
    boardIndex = ((carouselStage < 0) ? carouselStage - (carouselStage / 5 - 1) * 5 : carouselStage) % 5;
    goalsMetPerBoard = null;
  }

  private static int islandX(int island)
  {
    int slotAngle = -(island << 9) / 5;
    int phaseIdx = slotAngle + 256 + easeOut(scrollStart, carouselTarget, scrollTime, scrollDuration, 0) & 511;
    return 120 + 175 * sineTable[phaseIdx] / 100 * 120 / (32768 + sineTable[(phaseIdx + 128 & 511)]);
  }

  private static int islandY(int island)
  {
    int slotAngle = -(island << 9) / 5;
    int phaseIdx = slotAngle + 256 + easeOut(scrollStart, carouselTarget, scrollTime, scrollDuration, 0) & 511;
    return 8 + 137625600 / (50 * (32768 + sineTable[(phaseIdx + 128 & 511)] - 2048));
  }

  private static void drawIslandLayer(int depthLayer)
  {
    int rotation = 256 + easeOut(scrollStart, carouselTarget, scrollTime, scrollDuration, 0);
    int elapsed = frameTime - pageStartTime;
    orbitOffsetY = ease(orbitOffsetYFrom, -475, elapsed, 1000, 0);
    orbitOffsetX = ease(orbitOffsetXFrom, 0, elapsed, 1000, 0);
    orbitDepth = ease(orbitDepthFrom, 0, elapsed, 1000, 0);
    orbitHeight = ease(orbitHeightFrom, 70, elapsed, 1000, 0);
    int radius = fitOrbitRadius(175, 104);
    orbitRadius = ease(orbitRadiusFrom, radius, elapsed, 1000, 0);
    drawIslands(depthLayer, true, rotation);
  }

  private static void drawCarouselArrows(int slideOut)
  {
    int inset = 32 + (5 * sineTable[600 * frameTime >> 10 & 511] >> 14);
    if (!wasHeld)
    {
      drawSprite(1, inset - slideOut, 175, 3, 0);
    }
    else
    {
      if (repeatDelay <= 0)
        return;
      if (carouselTarget < scrollStart)
      {
        drawSprite(1, inset - slideOut, 175, 3, 0);
        return;
      }
    }
    drawSprite(2, 240 - inset + slideOut, 175, 3, 0);
  }

  private static void setCurrentSlice(int stage)
  {
    if (stage != carouselStage)
    {
      scrollStart = ease(scrollStart, carouselTarget, scrollTime, scrollDuration, 0);
      carouselTarget = (stage << 9) / 5;
      scrollTime = 0;
      carouselStage = stage;
      arrowStartTime = frameTime;
    }
  }

  private static void ensureSlice(int stage)
  {
    if (stage != carouselStage)
      setCurrentSlice(stage);
  }

  private static void setGridPhase(int newPhase)
  {
    if (newPhase != phase)
    {
      if (newPhase == 0)
      {
        layoutLevelTitle();
        boolean dialogShown = false;
        int bonusDone = 0;
        int j;
        if (saveData[9] != 0)
        {
          j = 0;
          for (int k = 0; k < 45; ++k)
            if (levelRecords[k].bonusProgress >= levelRecords[k].bonusGoal)
              ++j;
          bonusDone = j;
        }
        if ((bonusDone >= 45) && (saveData[22] == 0))
        {
          saveData[22] = 1;
          saveSettings();
          showMessage(labels[64]);
        }
        else if ((countAllRescuedMissions() >= 45) && ((saveData[9] == 0) || (saveData[21] == 0)))
        {
          saveData[21] = 1;
          saveData[9] = 1;
          saveSettings();
          for (int k = 0; k < 45; ++k)
            if (levelRecords[k].bonusProgress >= levelRecords[k].bonusGoal)
            {
              levelRecords[k].statusB = 2;
              saveMission(k / 9, k % 9 / 3, k % 3, levelRecords[k], true);
            }
          showDialog(labels[63], 512);
          hasNewUnlock = true;
          if (saveData[20] == 0)
          {
            hasBonusUnlock = true;
            saveData[20] = 1;
            saveSettings();
          }
        }
        else if ((countCompletedMissions() >= 45) && (saveData[20] == 0))
        {
          saveData[20] = 1;
          saveSettings();
          showDialog(labels[62], 512);
        }
        if (boardChanged)
          if ((saveData[17] == 0) && (countCompletedMissions() == 9 * 4))
          {
            saveData[17] = 1;
            saveSettings();
            showDialog(labels[37], gridY * 1024 / 320);
            dialogShown = true;
          }
          else if ((boardIndex < 4) && (boardCompletedCount == 9) && (!hasHelp))
          {
            if (boardGoalsMet >= 3)
            {
              if (boardGoalsMet < 9)
              {
                showDialog(labels[38], gridY * 1024 / 320);
                queueSound(47, 50, false, 130);
              }
            }
          }
        if (goalNewlyMet)
        {
          if (saveData[11] == 0)
          {
            saveData[11] = 1;
            saveSettings();
            showDialog(labels[79], gridY * 1024 / 320);
          }
          if ((boardIndex < 3) && (boardGoalsMet == 3) && (!dialogShown))
            showDialog(replaceArgument(labels[35], labels[73 + boardIndex], 1), gridY * 1024 / 320);
          if ((boardGoalsMet == 9) && (countAllRescuedMissions() < 9 * 5))
            showDialog(labels[39], gridY * 1024 / 320);
        }
        if ((goalNewlyMet || boardChanged) && (!hasHelp) && (boardIndex < 3) && (boardCompletedCount == 9) && (boardGoalsMet < 3))
          showDialog(labels[36], gridY * 1024 / 320);
        cursorMoveTime = frameTime;
      }
      if (newPhase == 3)
        lastPhaseTime = frameTime;
      phase = newPhase;
      phaseStart = frameTime;
      if (newPhase == 2)
      {
        spawnScreenParticles(goalNewlyMet ? 14 : 2, cellCenterX(hoverCol), cellCenterY(hoverRow));
        if (goalNewlyMet)
          queueSound(52, 1, false, 130);
        else
          queueSound(51, 1, false, 130);
      }
    }
    wasOnTop = messageShowing;
  }


    private static void resetBoard() {
        animPhase = 0;
        resetMapSize();
        hasNewUnlock = false;
        hasBonusUnlock = false;
        if (currentScreenId == 12 && saveData[23] - 1 == boardIndex) {
            levelRow = (levelColumn = saveData[24] - 1) / 3;
            levelColumn %= 3;
        }
        if (levelRow < 0) {
            levelRow = 0;
        }
        if (levelColumn < 0) {
            levelColumn = 0;
        }
        cursorCol = levelColumn;
        cursorRow = levelRow;
        cursorAnimX = cellCenterX(cursorCol);
        cursorAnimY = cellCenterX(cursorRow);
        cursorAnimT = 200;
        gridX = 120;
        gridY = 208;
        boardCompletedCount = 0;
        boardGoalsMet = 0;
        hasHelp = false;
        boardChanged = false;
        goalNewlyMet = false;
        phase = -1;
        int achIdx = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int idx = (boardIndex << 3) + boardIndex + achIdx;
                if (levelRecords[idx].completed) {
                    ++boardCompletedCount;
                    boolean completedA = false;
                    if (saveData[9] == 0 && levelRecords[idx].progress >= levelRecords[idx].goal) {
                        completedA = true;
                    }
                    boolean completedB = false;
                    if (saveData[9] == 1 && levelRecords[idx].bonusProgress >= levelRecords[idx].bonusGoal) {
                        completedB = true;
                    }
                    if (completedA) {
                        ++boardGoalsMet;
                    }
                    if (levelRecords[idx].status != 2 || levelRecords[idx].statusA != 2 && completedA || levelRecords[idx].statusB != 2 && completedB) {
                        hoverCol = c;
                        hoverRow = r;
                        setGridPhase(1);
                        boardChanged = true;
                        if (completedA && !completedB) {
                            levelRecords[idx].statusA = 2;
                            if (levelRecords[idx].status == 2) {
                                hasHelp = true;
                            }
                            goalNewlyMet = true;
                        } else if (completedB) {
                            levelRecords[idx].statusB = 2;
                            hasHelp = true;
                            goalNewlyMet = true;
                        }
                        levelRecords[idx].status = 2;
                        saveMission(boardIndex, r, c, levelRecords[idx], true);
                    }
                }
                ++achIdx;
            }
        }
        if (phase == -1) {
            setGridPhase(3);
        }
        orbitOffsetXFrom = orbitOffsetX;
        orbitOffsetYFrom = orbitOffsetY;
        orbitDepthFrom = orbitDepth;
        orbitRadiusFrom = orbitRadius;
        orbitHeightFrom = orbitHeight;
        horizonOffsetFrom = horizonOffset;
        viewAnimStart = frameTime;
        viewFadeFrom = fadeLevel;
        phaseStart = frameTime;
        phaseEnd = frameTime;
        playSound(36, 128, 1);
        clearKeys();
    }

    private static void drawCursorArrows() {
        if (phase == 0) {
            int canLeft = 0;
            if (cursorCol > 0) {
                canLeft = 1;
            }
            int canRight = 0;
            if (cursorCol < 2) {
                canRight = 1;
            }
            int canUp = 0;
            if (cursorRow > 0) {
                canUp = 1;
            }
            int canDown = 0;
            if (cursorRow < 2) {
                canDown = 1;
            }
            // arrows pulse and slide outward after a selection
            int offset = (320 * sineTable[cursorAnimT - 150 >> 1 & 511] >> 20) + ease(60, 0, frameTime - phaseStart, 300, 0);
            if (canLeft != 0) {
                drawSprite(43, gridCursorX - 24 - 10 - offset, gridCursorY, 10, 2);
            }
            if (canRight != 0) {
                drawSprite(43, gridCursorX + 24 + 10 + offset, gridCursorY, 6, 0);
            }
            if (canUp != 0) {
                drawSprite(43, gridCursorX, gridCursorY - 24 - 10 - offset, 33, 3);
            }
            if (canDown != 0) {
                drawSprite(43, gridCursorX, gridCursorY + 24 + 10 + offset, 17, 1);
            }
        }
    }

    private static void playLevelStartSound() {
        playSound(37, 128, 1);
    }

    private static int cellCenterX(int i) {
        return gridX - 76 + i * 51 + 24;
    }

    private static int cellCenterY(int j) {
        return gridY - 76 + j * 51 + 24;
    }

    private static void selectCell(int col, int row) {
        int clamp;
        if (col < 0) {
            clamp = 0;
        } else {
            clamp = (col > 2) ? 2 : col;
        }
        int newCursorCol = clamp;
        int clamp2;
        if (row < 0) {
            clamp2 = 0;
        } else {
            clamp2 = (row > 2) ? 2 : row;
        }
        int newCursorRow = clamp2;
        if (cursorCol != newCursorCol || cursorRow != newCursorRow) {
            cursorAnimX = ease(cursorAnimX, cellCenterX(cursorCol), cursorAnimT, 200, 1);
            cursorAnimY = ease(cursorAnimY, cellCenterY(cursorRow), cursorAnimT, 200, 1);
            cursorCol = newCursorCol % 3;
            cursorRow = newCursorRow % 3;
            cursorAnimT = 0;
            cursorMoveTime = frameTime;
            layoutLevelTitle();
            redraw = true;
        }
    }

    private static void drawCells(boolean showFrames, int skipIndex) {
        int x = gridX - 76;
        int y = gridY - 76;
        int cellIndex = 0;
        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                int cellX = x + i * 51;
                int cellY = y + j * 51;
                if (showFrames) {
                    drawSprite(74, cellX, cellY, 20, 0);
                }
                int drawn = 0;
                if ((showFrames && cellIndex != skipIndex) || (!showFrames && cellIndex == skipIndex)) {
                    drawn = 1;
                }
                if (drawn != 0) {
                    int lift = 0;
                    if (cursorAnimT > 150 && phase == 0 && i == cursorCol && j == cursorRow) {
                        lift = -320 * sineTable[cursorAnimT - 150 >> 1 & 511] >> 20;
                    }
                    if (!levelRecords[(boardIndex << 3) + boardIndex + j * 3 + i].completed || (!hasHelp && phase == 1 && i == hoverCol && j == hoverRow)) {
                        drawSprite(cellIndex + 80, cellCenterX(i), cellCenterY(j) + lift, 3, 0);
                    } else {
                        int iconX = cellX + 24;
                        int iconY = cellY + 24;
                        int bounce = 0;
                        if (phase == 2 && i == hoverCol && j == hoverRow) {
                            int amplitude = 0;
                            if (frameTime - phaseStart < 500) {
                                amplitude = (500 - (frameTime - phaseStart)) * abs(sineTable[300 * (frameTime - phaseStart) >> 8 & 0x1FF]);
                            }
                            bounce = -amplitude >> 17;
                        }
                        if (saveData[9] != 0 && levelRecords[(boardIndex << 3) + boardIndex + j * 3 + i].bonusProgress >= levelRecords[(boardIndex << 3) + boardIndex + j * 3 + i].bonusGoal) {
                            drawSprite(72, iconX, iconY + bounce + lift, 3, 0);
                            if ((phase == 0) || phase == 3 || phase == 2 || i != hoverCol || j != hoverRow) {
                                drawSprite(105, iconX, iconY + bounce + lift + 21, 3, 0);
                            }
                        } else if (levelRecords[(boardIndex << 3) + boardIndex + j * 3 + i].progress >= levelRecords[(boardIndex << 3) + boardIndex + j * 3 + i].goal && (!hasHelp || phase != 1 || i != hoverCol || j != hoverRow)) {
                            drawSprite(72, iconX, iconY + bounce + lift, 3, 0);
                        } else {
                            drawSprite(73, iconX, iconY + bounce + lift, 3, 0);
                        }
                    }
                }
                ++cellIndex;
            }
        }
    }

    private static void layoutLevelTitle() {
        int top = gridY - 76;
        int labelIndex = (0x68 + (boardIndex * 9 + cursorRow * 3 + cursorCol << 1));
        int boxHeight = getFontHeight(0) << 1;
        setupTextBox(32769, labels[labelIndex], 8, top - boxHeight, 225, boxHeight, 0, 1, 12, true);
        turnLabelTop = textPanelY;
    }

    private static void setResultPhase(int newPhase) {
        if (newPhase != GameScreen.pressedIndex) {
            int cellIdx = boardIndex * 3 * 3 + levelRow * 3 + levelColumn;
            boolean completedA = false;
            if (levelRecords[cellIdx].progress >= levelRecords[cellIdx].goal) {
                completedA = true;
            }
            boolean completedB = false;
            if (pickedUpCount >= levelRecords[cellIdx].goal && saveData[9] != 0 && levelRecords[cellIdx].bonusProgress >= levelRecords[cellIdx].bonusGoal) {
                completedB = true;
            }
            if (newPhase == 5) {
                if (saveData[9] != 0 && levelRecords[cellIdx].bonusProgress >= levelRecords[cellIdx].bonusGoal && levelRecords[cellIdx].statusB == 0) {
                    if (levelRecords[cellIdx].bonusProgress == 1) {
                        showDialog(labels[45], 710);
                    } else {
                        showDialog(replaceArgument(labels[44], new StringBuffer().append(levelRecords[cellIdx].bonusProgress).toString(), 1), 710);
                    }
                } else if (saveData[9] != 0 && levelRecords[cellIdx].statusB == 0) {
                    if (pickedUpCount >= levelRecords[cellIdx].goal) {
                        if (levelRecords[cellIdx].bonusGoal > 1) {
                            showDialog(replaceArgument(labels[46], new StringBuffer().append(levelRecords[cellIdx].bonusGoal).toString(), 1), 710);
                        } else {
                            showDialog(labels[47], 233);
                        }
                    } else {
                        showDialog(replaceArgument(labels[48], new StringBuffer().append(levelRecords[cellIdx].bonusGoal).toString(), 1), 710);
                    }
                } else if (levelRecords[cellIdx].progress < levelRecords[cellIdx].goal) {
                    if (saveData[12] == 0) {
                        saveData[12] = 1;
                        saveSettings();
                        showDialog(labels[41], 710);
                    }
                } else if (saveData[13] == 0) {
                    saveData[13] = 1;
                    saveSettings();
                    showDialog(labels[42], 710);
                }
            }
            if (newPhase == 1) {
                pendingScreen = closeKind;
                restartScene(false);
                hintShown = true;
                if (hitIndex == -1) {
                    hitIndex = frameTime;
                }
                if (levelRecords[cellIdx].status == 0) {
                    levelRecords[cellIdx].status = 1;
                }
                if (completedA && levelRecords[cellIdx].statusA == 0) {
                    levelRecords[cellIdx].statusA = 1;
                }
                if (completedB && levelRecords[cellIdx].statusB == 0) {
                    levelRecords[cellIdx].statusB = 1;
                }
            }
            if (newPhase == 1 || newPhase == 5) {
                if (completedA && levelRecords[cellIdx].statusA == 0 && (GameScreen.pressedIndex == 0 || GameScreen.pressedIndex == 2 || GameScreen.pressedIndex == 4)) {
                    playSound(43, 130, 1);
                }
                if (!completedA && levelRecords[cellIdx].status == 0 && GameScreen.pressedIndex == 0) {
                    playSound(42, 130, 1);
                }
            }
            if (newPhase == 2 && levelRecords[cellIdx].status == 0) {
                playSound(42, 130, 1);
                spawnScreenParticles(2, 120, 84);
            }
            if (newPhase == 3) {
                hitIndex = frameTime;
                if ((completedA && levelRecords[cellIdx].statusA == 0) || (completedB && levelRecords[cellIdx].statusB == 0)) {
                    playSound(43, 130, 1);
                    spawnScreenParticles(14, 120, 84);
                }
            }
            if ((newPhase == 2 && !levelWasCompleted) || (newPhase == 3 && !goalWasReached) || (newPhase == 3 && levelRecords[cellIdx].statusB == 0)) {
                playSound(30, 128, 1);
            }
            if (newPhase == 4) {
                int aliveCount = 0;
                for (int i = 0; i < creatureCount; i++) {
                    if (creatures[i].captured) {
                        aliveCount++;
                    }
                }
                int startX = 120 - (29 * creatureCount >> 1);
                int delay = 1;
                for (int i = 0; i < aliveCount; ++i) {
                    addScreenEmitter(14, startX, 115, 100, 1, delay);
                    startX += 29;
                    delay += 200;
                }
            }
            GameScreen.pressedIndex = newPhase;
            stateStart = frameTime;
        }
    }

    private static void drawResultScreen() {
        int elapsed = frameTime - stateStart;
        animPhase += frameDelta;
        while (animPhase >= 33) {
            updateParticles();
            animPhase -= 33;
        }
        LevelRecord record = levelRecords[boardIndex * 3 * 3 + levelRow * 3 + levelColumn];
        if (pressedIndex == 5 && !messageShowing) {
            setResultPhase(1);
        }
        if (pressedIndex == 3 && (elapsed > 3500 || (saveData[9] == 0 && record.statusA != 0))) {
            setResultPhase(5);
        }
        if (pressedIndex == 4 && elapsed > 1000) {
            setResultPhase(3);
        }
        if (pressedIndex == 2 && (elapsed > 500 || record.status != 0)) {
            setResultPhase(4);
        }
        if (pressedIndex == 0 && elapsed > 500) {
            setResultPhase(2);
        }
        drawTiledBackground(0, 0, 240, 320);
        updateTransition();
        LevelRecord achievement2 = levelRecords[boardIndex * 3 * 3 + levelRow * 3 + levelColumn];
        boolean completedA = false;
        if (achievement2.progress >= creatureCount) {
            completedA = true;
        }
        boolean completedB = false;
        if (saveData[9] != 0 && pickedUpCount >= creatureCount && achievement2.bonusProgress >= achievement2.bonusGoal) {
            completedB = true;
        }
        boolean bonusMode = false;
        int spriteIndex = 73;
        if (pressedIndex != 0) {
            if (pressedIndex != 2 && pressedIndex != 4 && completedA || achievement2.statusA != 0) {
                spriteIndex = 72;
            }
            if (pressedIndex != 2 && pressedIndex != 4 && completedB || achievement2.statusB != 0) {
                bonusMode = true;
            }
            int bounce = 0;
            if (spriteIndex == 73 && pressedIndex == 2 && achievement2.status == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            if (spriteIndex == 72 && pressedIndex == 3 && achievement2.statusA == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            if (bonusMode && pressedIndex == 3 && achievement2.statusB == 0) {
                int amplitude = 0;
                if (frameTime - stateStart < 512) {
                    amplitude = (512 - (frameTime - stateStart)) * abs(sineTable[256 * (frameTime - stateStart) >> 8 & 0x1FF]);
                }
                bounce = -amplitude >> 17;
            }
            drawSparkles(spriteIndex, 120, bounce + 84, 0);
            if (bonusMode) {
                drawSprite(105, 120, bounce + 84 + 21, 3, 0);
            }
        }
        int alive = 0;
        for (int i = 0; i < creatureCount; i++) {
            if (creatures[i].captured) {
                alive++;
            }
        }
        LevelRecord achievement3 = levelRecords[boardIndex * 3 * 3 + levelRow * 3 + levelColumn];
        boolean completedA3 = false;
        if (achievement3.progress >= creatureCount) {
            completedA3 = true;
        }
        int stateTime = frameTime - stateStart;
        int lossDelay = 0;
        if (hitIndex != -1) {
            lossDelay = frameTime - hitIndex;
        }
        int startX2 = 120 - (29 * creatureCount >> 1);
        int starsShown = stateTime / 200;
        for (int star = 0; star < creatureCount; star++) {
            drawSprite(71, startX2, 115, 20, 0);
            if (pressedIndex != 0 && pressedIndex != 2 && alive > star && (starsShown >= star || pressedIndex != 4)) {
                int hop = 0;
                if (pressedIndex == 4) {
                    int sinceShown;
                    if ((sinceShown = stateTime - star * 200) > 0 && !starSoundPlayed[star]) {
                        starSoundPlayed[star] = true;
                        if (star < alive - 1) {
                            playSound(50, 128, 1);
                        } else {
                            playSound(54, 128, 1);
                        }
                    }
                    int amplitude = 0;
                    if (sinceShown < 300) {
                        amplitude = (300 - sinceShown) * sineTable[sinceShown * 512 >> 8 & 0x1FF];
                    }
                    hop = -amplitude >> 18;
                }
                if (lossDelay > 0 && completedA3) {
                    int waveTime = lossDelay - star * 100;
                    int clamped = 0;
                    if (waveTime >= 0) {
                        clamped = waveTime;
                    }
                    int amplitude = 0;
                    if (clamped < 300) {
                        amplitude = (300 - clamped) * sineTable[clamped * 512 >> 8 & 0x1FF];
                    }
                    hop = -amplitude >> 18;
                }
                drawSprite(70, startX2, 115 + hop, 20, 0);
            }
            startX2 += 29;
        }
        if (pressedIndex == 4 || pressedIndex == 2 || pressedIndex == 3 || pressedIndex == 1 || pressedIndex == 5) {
            String string = labels[alive + 81];
            int revealTime = lossDelay << 1;
            int length = string.length();
            int textX = 120 - (textWidth(32769, string) >> 1);
            // letters slide in one after another until the whole label is shown
            if (revealTime < 1024 + (length << 7)) {
                for (int c = 0; c < length; c++) {
                    int charX = textX + textWidth(32769, string.substring(0, c));
                    drawText(32769, string.substring(c, c + 1), ease(240, charX, revealTime - (c << 7), 1024, 1), 178, 36);
                }
            } else {
                drawText(32769, string, textX, 178, 36);
            }
        }
        if (0xDA + (getFontHeight(3) + 8 << 1) <= 319 - getFontHeight(3)) {
            drawSprite(132, 120, 190, 3, 0);
        }
        drawParticles();
        if (!hintShown) {
            drawTitles(closeKind);
        } else {
            startTime = 0;
        }
    }

    private static void setAwardPage(int page) {
        if (page != awardPage) {
            prevAwardPage = awardPage;
            awardPage = page;
            awardSlideStart = frameTime;
            awardTextReady = false;
            awardSlideFromX = textPanelX;
            setSelection(0, true);
        }
    }

    private static void drawAwardsScreen() {
        drawMenuBackdrop();
        int deltaOff = frameTime - awardSlideStart;
        if (deltaOff > 150 && !awardTextReady) {
            int targetWidth = 192;
            int rawWidth = textWidth(32769, labels[52]);
            if (192 > rawWidth) {
                targetWidth = rawWidth;
            }
            // lastOffset modulo 3, kept non-negative
            int mode = (awardPage >= 0) ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3;
            int baseStrIdx = (saveData[mode + 20] == 0) ? 59 : 56;
            setupTextBox(32769, labels[baseStrIdx + mode], 120 - (targetWidth >> 1), 80, targetWidth, 186, 0, 1, 8, true);
            awardSlideFromX = textPanelX;
            awardTextReady = true;
        }
        int direction = awardPage < prevAwardPage ? 240 : -240;
        int panelX;
        if (deltaOff <= 150) {
            panelX = ease(awardSlideFromX, awardSlideFromX + direction, deltaOff, 150, 0);
        } else {
            panelX = ease(awardSlideFromX - direction, awardSlideFromX, deltaOff - 150, 150, 0);
        }
        shiftOrigin(panelX, textPanelY + 1);
        if (deltaOff > 300 && currentSelection == 0) {
            setSelection(-1, true);
        }
        int scrollGoal = 210;
        int selWidth = textWidth(32769, labels[52]) + 15;
        if (210 > selWidth) {
            scrollGoal = selWidth;
        }
        drawInfoPanel(250, scrollGoal);
        // the old mode stays visible during the first half of the slide
        int selected = deltaOff >= 150
                ? (awardPage >= 0 ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3)
                : (prevAwardPage >= 0 ? prevAwardPage % 3 : prevAwardPage - ((prevAwardPage + 1) / 3 - 1) * 3);
        boolean unlocked = false;
        if (saveData[selected + 20] != 0) {
            unlocked = true;
        }
        awardUnlocked = unlocked;
        if (unlocked) {
            int baseLy = textPanelY;
            int iconX = textPanelX + (textPanelWidth >> 1);
            switch (selected) {
                case 0:
                    drawSparkles(73, iconX, baseLy - 21, 1);
                    break;
                case 1:
                    drawSparkles(72, iconX, baseLy - 21, 1);
                    break;
                case 2:
                    drawSparkles(72, iconX, baseLy - 21 - 10, 1);
                    drawSprite(105, iconX, baseLy, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowY = textPanelY + 40;
        int sway = 240 * sineTable[frameTime >> 1 & 0x1FF] >> 19;
        int left;
        if (deltaOff < 150) {
            left = sway - ease(0, 44, deltaOff, 150, 0);
        } else {
            left = sway - ease(44, 0, deltaOff - 150, 150, 0);
        }
        drawSprite(1, left + 15, arrowY, 3, 0);
        drawSprite(2, 225 - left, arrowY, 3, 0);
        updateTransition();
        boolean showPrev = false;
        if (pageIndex > 0 || scrollPosition > 0) {
            showPrev = true;
        }
        boolean showNext = false;
        if (pageIndex < pageCount - 1) {
            showNext = true;
        }
        drawScrollArrows(showPrev, showNext);
        drawSoftKeyLabels(-1, 5);
    }

    private static void showMessage(String text) {
        if (!messageShowing) {
            messageShowing = true;
            dialogStartTime = frameTime;
            int width = 160;
            int labelWidth = textWidth(32769, labels[52]);
            if (160 > labelWidth) {
                width = labelWidth;
            }
            setupTextBox(32769, text, 120 - (width >> 1), 54, width, 213, 0, 1, 12, true);
            setSelection(-1, true);
            clearKeys();
            playSound(29, 129, 1);
        }
    }


  private static void showDialog(String message, int y) {
    if (!messageShowing) {
      int top = y * 320 >> 10;
      messageShowing = true;
      dialogStartTime = frameTime;
      int boxWidth = 160;
      int labelWidth = textWidth(32769, labels[52]);
      if (160 > labelWidth) {
        boxWidth = labelWidth;
      }
      int boxTop = 0;
      int boxBottom = 320;
      if (top < 160) {
        boxBottom = 320 - (top << 1);
      } else {
        boxTop = top - 160 << 1;
      }
      if (boxBottom - boxTop > 213) {
        // shrink the box evenly from both sides down to the maximum height
        int excess = boxBottom - boxTop - 213;
        boxBottom -= excess >> 1;
        boxTop += excess >> 1;
      }
      setupTextBox(32769, message, 120 - (boxWidth >> 1), boxTop, boxWidth, boxBottom - boxTop, 0, 1, 12, true);
      setSelection(-1, true);
      playSound(29, 129, 1);
    }
  }

  private static void updateDialogBox() {
    int elapsed = frameTime - dialogStartTime;
    int width = 213;
    int textW = textWidth(32769, new StringBuffer().append(labels[52]).append("   ").toString()) + 6;
    if (213 > textW) {
      width = textW;
    }
    drawInfoPanel(elapsed, width);
    boolean canPrev = false;
    if (pageIndex > 0 || scrollPosition > 0) {
      canPrev = true;
    }
    boolean canNext = false;
    if (pageIndex < pageCount - 1) {
      canNext = true;
    }
    drawScrollArrows(canPrev, canNext);
  }

  private static void handleMessageKey(int keyCode) {
    if (matchesKey(keyCode, 262168) && messageShowing && frameTime - dialogStartTime > 750) {
      messageShowing = false;
      alertActive = false;
      clearKeys();
      setSelection(0, true);
    }
  }

  private static void drawInfoPanel(int elapsed, int width) {
    int height = textPanelHeight + 20;
    int boxW = ease(0, width, elapsed, 250, 1);
    int boxH = ease(0, height, elapsed, 300, 1);
    int left = textPanelX + (textPanelWidth >> 1) - (boxW >> 1);
    int top = textPanelY - 10 + (height >> 1) - (boxH >> 1);
    int right = textPanelX + (textPanelWidth >> 1) + (boxW >> 1);
    int bottom = textPanelY + (height >> 1) + (boxH >> 1);
    setClipRect(left, top, boxW, boxH);
    for (int tileY = top; tileY < bottom; tileY += 64) {
      for (int tileX = left; tileX < right; tileX += 64) {
        drawSprite(133, tileX, tileY, 20, 0);
      }
    }
    graphics.setColor(16777215);
    drawText(textPanelFont, textOriginX, textOriginY, scrollPosition >> 10);
    setClipRect(0, 0, 240, 320);
    drawFrame(left, top, left + boxW, top + boxH);
  }

  private static void setPanelSlotState(int slot, int newState) {
    if (panelSlots[slot].state != newState) {
      if (mode == 2 && panelSlots[slot].state == 0 && slot == 0) {
        playSound(28, 128, 1);
      }
      panelSlots[slot].previousState = panelSlots[slot].state;
      panelSlots[slot].state = newState;
      panelSlots[slot].stateTime = frameTime;
      int slotY = 33 + slot * 35 + 17;
      if (newState == 5) {
        spawnScreenParticles(2, slotY, 53);
      }
      if (newState == 6) {
        int arrivedCount = 0;
        for (int j = 0; j < unitTotal; j++) {
          if (units[j].state == ST_AT_EXIT) {
            arrivedCount++;
          }
        }
        if (arrivedCount == 1) {
          queueSound(28, 175, false, 128);
        }
        addScreenEmitter(14, slotY, 33, 100, 1, 175);
      }
    }
  }

  private static int mapKeyCode(int key) {
    int mappingKeyCode = key == 1 ? 104 : key == 3 ? 98 : key == 6 ? 103 : key == 4 ? 99 : key == 5 ? 102 : key == 2 ? 101 : key == 7 ? 100 : -1;
    return mappingKeyCode;
  }

  private static void updatePanelSlots() {
    for (int i = 0; i < 5; i++) {
      int slotState = panelSlots[i].state;
      int status = units[i].state;
      int elapsed = frameTime - panelSlots[i].stateTime;
      if (unitTotal > i && slotState == 0) {
        setPanelSlotState(i, 1);
      }
      if (i < unitTotal || mode != 2 && mode != 0 && mode != 4) {
        if (slotState == 4 && elapsed > 1000) {
          setPanelSlotState(i, 5);
          return;
        }
        if (status != 4 && mode != 5) {
          if (status == 6 && slotState != 5) {
            setPanelSlotState(i, 4);
          } else if (status != 6 && units[i].idleTicks * 33 > 2100) {
            setPanelSlotState(i, 3);
          } else if (status != 6 && units[i].idleTicks * 33 > 500) {
            setPanelSlotState(i, 7);
          } else if (status != 6) {
            if (!units[i].carrying) {
              setPanelSlotState(i, 1);
            } else {
              setPanelSlotState(i, 2);
            }
          }
        } else {
          setPanelSlotState(i, 6);
        }
        if (panelSlots[i].previousState == 0) {
          panelSlots[i].offsetY = ease(-34, 0, elapsed, 300, 2);
        } else if (slotState == 4) {
          panelSlots[i].offsetX = nextRandomAbs() % 7 - 3;
          panelSlots[i].offsetY = nextRandomAbs() % 7 - 3;
        } else {
          panelSlots[i].offsetY = 0;
          panelSlots[i].offsetX = 0;
        }
      }
    }
  }

  private static int countAllRescuedMissions() {
    int count = 0;
    for (int i = 0; i < 45; i++) {
      if (levelRecords[i].progress >= levelRecords[i].goal) {
        ++count;
      }
    }
    return count;
  }

  private static int countCompletedMissions() {
    int count = 0;
    for (int i = 0; i < 45; i++) {
      if (levelRecords[i].completed) {
        ++count;
      }
    }
    return count;
  }

  private static void loadMissions() {
    if (!missionsLoaded) {
      missionData = getCachedData("missiondata");
      if (missionData == null) {
        missionData = new byte[360];
        for (int n = 0; n < missionData.length; n++) {
          missionData[n] = -1;
        }
      }
      missionsLoaded = true;
      levelRecords = new LevelRecord[45];
      for (int n = 0; n < 45; n++) {
        levelRecords[n] = new LevelRecord();
      }
      int index = 0;
      for (int group = 0; group < 5; group++) {
        for (int row = 0; row < 3; row++) {
          for (int column = 0; column < 3; column++) {
            loadMission(group, row, column, levelRecords[index++]);
          }
        }
      }
    }
  }

  private static boolean saveMission(int group, int row, int column, LevelRecord record, boolean persist) {
    if (row >= 0 && column >= 0) {
      new StringBuffer("tik_missData_").append(group).append(row).append(column).toString();
      try {
        byteBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteBuffer);
        dataOut.writeByte((byte) ((record.completed ? 1 : 0) | (record.visited ? 2 : 0)));
        dataOut.writeByte((byte) record.bonusProgress);
        dataOut.writeByte((byte) record.rating);
        dataOut.writeByte((byte) record.progress);
        dataOut.writeByte((byte) record.losses);
        dataOut.writeByte(record.status);
        dataOut.writeByte(record.statusA);
        dataOut.writeByte(record.statusB);
        final byte[] byteArray = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        writeMissionBytes(group, row, column, byteArray, persist);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean loadMission(final int group, final int row, final int column, final LevelRecord record) {
    if (row >= 0 && column >= 0) {
      new StringBuffer("tik_missData_").append(group).append(row).append(column).toString();
      record.completed = false;
      record.visited = false;
      record.rating = 0;
      record.goal = 0;
      record.progress = 0;
      record.losses = 0;
      record.status = 0;
      record.statusA = 0;
      record.statusB = 0;
      readLevelSummary(group, row, column, record);
      byte[] missionBytes;
      if ((missionBytes = readMissionBytes(group, row, column)) == null) {
        // no stored record yet: build the default one from the level table and store it
        final LevelRecord defaults = new LevelRecord();
        defaults.completed = false;
        defaults.visited = false;
        defaults.bonusProgress = 0;
        defaults.rating = 0;
        defaults.goal = 0;
        defaults.progress = 0;
        defaults.losses = 0;
        defaults.status = 0;
        defaults.statusA = 0;
        defaults.statusB = 0;
        defaults.rating = levelDefaults[(group * 9 + row * 3 + column) * 3];
        defaults.bonusProgress = levelDefaults[(group * 9 + row * 3 + column) * 3 + 1];
        defaults.goal = levelDefaults[(group * 9 + row * 3 + column) * 3 + 2];
        boolean persist = false;
        if (group == 4 && row == 2 && column == 2) {
          persist = true;
        }
        if (!saveMission(group, row, column, defaults, persist)) {
          return false;
        }
        if ((missionBytes = readMissionBytes(group, row, column)) == null) {
          return false;
        }
      }
      try {
        byteInput = new ByteArrayInputStream(missionBytes);
        dataIn = new DataInputStream(byteInput);
        final byte flags = dataIn.readByte();
        boolean completed = false;
        if ((flags & 0x1) != 0x0) {
          completed = true;
        }
        record.completed = completed;
        boolean flagged = false;
        if ((flags & 0x2) != 0x0) {
          flagged = true;
        }
        record.visited = flagged;
        record.bonusProgress = dataIn.readByte();
        record.rating = dataIn.readByte();
        record.goal = 5;
        record.progress = dataIn.readByte();
        record.losses = dataIn.readByte();
        record.status = dataIn.readByte();
        record.statusA = dataIn.readByte();
        record.statusB = dataIn.readByte();
        byteInput = null;
        dataIn = null;
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean saveBuilding() {
    if (levelRow >= 0 && levelColumn >= 0) {
      final String key = new StringBuffer("tik_building_").append(boardIndex).append(levelRow).append(levelColumn).toString();
      try {
        byteBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteBuffer);
        if (!writeBuilding()) {
          return false;
        }
        final byte[] byteArray = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        putCachedData(key, byteArray);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  private static boolean loadBuilding() {
    if (levelRow >= 0 && levelColumn >= 0) {
      final byte[] cachedData;
      if ((cachedData = getCachedData(new StringBuffer("tik_building_").append(boardIndex).append(levelRow).append(levelColumn).toString())) == null) {
        return false;
      }
      try {
        byteInput = new ByteArrayInputStream(cachedData);
        dataIn = new DataInputStream(byteInput);
        if (!readBuilding()) {
          return false;
        }
        byteInput = null;
        dataIn = null;
        countBuiltLinks();
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  // each mission owns an 8-byte record; a negative first byte marks an empty record
  private static byte[] readMissionBytes(final int group, final int row, final int column) {
    final int offset;
    if (missionData[offset = (group * 9 + row * 3 + column << 3)] < 0) {
      return null;
    }
    final byte[] array = new byte[8];
    for (int i = 0; i < 8; ++i) {
      array[i] = missionData[offset + i];
    }
    return array;
  }

  private static void writeMissionBytes(final int group, final int row, final int column, final byte[] array, final boolean persist) {
    int offset = group * 9 + row * 3 + column << 3;
    for (int i = 0; i < 8; ++i) {
      missionData[offset + i] = array[i];
    }
    if (persist) {
      putCachedData("missiondata", missionData);
    }
  }

  private static void setCursorRingMode(int newMode) {
    if (newMode != cursorRingMode) {
      cursorRingTime = frameTime;
      cursorRingRadiusFrom = cursorRingRadius;
      cursorRingAngle = cursorRingPhase;
      switch (newMode) {
        case 0: {
          cursorRingRadius = tileWidth;
          break;
        }
        case 1: {
          cursorRingRadius = (tileWidth << 2 >> 3) + 512;
          break;
        }
        case 2: {
          cursorRingRadius = tileWidth * 3 >> 2;
          break;
        }
        default:
          break;
      }
      if (cursorRingMode == 4 || cursorRingMode == 3) {
        cursorRingRadiusFrom = cursorRingRadius;
      }
      cursorRingMode = newMode;
    }
  }

  private static void drawCursorRing(int worldX, int worldY) {
    if ((prevBuildNodeA != buildNodeA && prevBuildNodeA != buildNodeB || prevBuildNodeB != buildNodeA && prevBuildNodeB != buildNodeB) && cursorRingMode != 2) {
      cursorRingTime = frameTime;
      if (cursorRingMode == 0) {
        cursorRingRadiusFrom = 28 * tileWidth / 16;
      }
      if (cursorRingMode == 1) {
        cursorRingRadiusFrom = 14 * tileWidth / 16;
      }
    }
    int elapsed = frameTime - cursorRingTime;
    int angle = cursorRingAngle;
    int dist = ease(cursorRingRadiusFrom, cursorRingRadius, elapsed, 200, 4);
    if (cursorRingRadiusFrom > cursorRingRadius) {
      dist = lerp(cursorRingRadius, cursorRingRadiusFrom, 200 - elapsed, 200);
    }
    if (angle < 0) {
      angle -= 512 * (angle >> 9);
    }
    int phase = angle & 0x1FF;
    if (cursorRingMode == 4) {
      int cycle = elapsed % 500;
      cursorRingRadius = lerp(-tileWidth, -2 * tileWidth, cycle, 500);
      dist = -tileWidth + (tileWidth * sineTable[4 * (elapsed >> 1) / 3 & 0x1FF] >> 16);
      phase = 0;
    }
    int sprite;
    switch (cursorRingMode) {
      case 1: {
        phase = cursorRingAngle - (elapsed >> 1);
        sprite = 620;
        break;
      }
      case 2: {
        phase = lerp(cursorRingAngle %= 511, cursorRingAngle + (127 - cursorRingAngle % 127) + 1, elapsed, 150);
        sprite = 603;
        break;
      }
      case 3: {
        return;
      }
      case 4: {
        sprite = 619;
        break;
      }
      default: {
        phase = cursorRingAngle + (elapsed >> 2);
        sprite = 587;
        break;
      }
    }
    cursorRingPhase = phase;
    while (cursorRingPhase < 0) {
      cursorRingPhase += 511;
    }
    if (mode == 0) {
      dist += ease(245760, 0, levelTime - modeStartClock, 500, 0);
    }
    if (cursorRingMode != 4) {
      // four markers circling the point, each one a quarter turn apart
      int radius = dist >> 5;
      for (int marker = 0; marker < 4; marker++) {
        int markerAngle = phase + marker * 511 / 4 & 0x1FF;
        short sin = sineTable[markerAngle];
        short cos = sineTable[markerAngle + 128 & 0x1FF];
        drawSprite(sprite + ((markerAngle - 15 >> 5) + 1 & 0xF), (worldX + (sin * radius >> 9) + levelCameraX) * 18 / tileWidth + 120,
            -(worldY + (cos * radius >> 9) + levelCameraY) * 18 / tileHeight + 160, 3, 0);
      }
      return;
    }
    drawSprite(sprite, (worldX + dist + levelCameraX) * 18 / tileWidth + 120, -(worldY + levelCameraY) * 18 / tileHeight + 160, 3, 1);
    drawSprite(sprite, (worldX - dist + levelCameraX) * 18 / tileWidth + 120, -(worldY + levelCameraY) * 18 / tileHeight + 160, 3, 3);
    drawSprite(sprite, (worldX + levelCameraX) * 18 / tileWidth + 120, -(worldY + dist + levelCameraY) * 18 / tileHeight + 160, 3, 0);
    drawSprite(sprite, (worldX + levelCameraX) * 18 / tileWidth + 120, -(worldY - dist + levelCameraY) * 18 / tileHeight + 160, 3, 2);
  }

  private static void markOccupied(final int index, final boolean clear) {
    final int col = creatures[index].x / tileWidth;
    final int row = creatures[index].y / tileHeight;
    int minCol;
    if (col > 0) {
      minCol = col - 1;
    }
    else {
      minCol = 0;
    }
    int maxCol;
    if (col < mapCols - 1) {
      maxCol = col + 1;
    }
    else {
      maxCol = mapCols - 1;
    }
    int minRow;
    if (row > 0) {
      minRow = row - 1;
    }
    else {
      minRow = 0;
    }
    int maxRow;
    if (row < mapRows - 1) {
      maxRow = row + 1;
    }
    else {
      maxRow = mapRows - 1;
    }
    for (int i = minCol; i <= maxCol; ++i) {
      for (int j = minRow; j <= maxRow; ++j) {
        final int tile = j * mapCols + i;
        final int bit = 1 << index + 16;
        if (clear) {
          mapTiles[tile] &= ~bit;
        }
        else {
          mapTiles[tile] |= bit;
        }
      }
    }
  }

  private static void removeCreature(final int creature, final int carrier) {
    if (creatures[creature].linkIndex == -1) {
      markOccupied(creature, true);
    }
    creatures[creature].removed = true;
    creatures[creature].captured = (carrier != -1);
    creatures[creature].owner = carrier;
    if (carrier != -1) {
      creatures[creature].startTime = frameTime;
      spawnParticleGroup(13, creatures[creature].x, creatures[creature].y, false);
    }
  }

  private static void moveCreatures() {
    for (int i = 0; i < creatureCount; ++i) {
      if (!creatures[i].removed && creatures[i].linkIndex >= 0) {
        final Link link;
        if ((link = links[creatures[i].linkIndex]).removed) {
          creatures[i].linkIndex = -1;
          if (creatures[i].linkOffset < 16) {
            creatures[i].x = nodes[link.nodeA].x;
            creatures[i].y = nodes[link.nodeA].y;
          }
          else {
            creatures[i].x = nodes[link.nodeB].x;
            creatures[i].y = nodes[link.nodeB].y;
          }
        }
        else {
          final Link link2 = links[creatures[i].linkIndex];
          final int dx = nodes[link2.nodeB].x - nodes[link2.nodeA].x;
          final int dy = nodes[link2.nodeB].y - nodes[link2.nodeA].y;
          final int offsetX = dx * creatures[i].linkOffset;
          final int offsetY = dy * creatures[i].linkOffset;
          final int oldX = creatures[i].x;
          final int oldY = creatures[i].y;
          creatures[i].x = nodes[link2.nodeA].x + (offsetX >> 5);
          creatures[i].y = nodes[link2.nodeA].y + (offsetY >> 5);
          creatures[i].prevX = oldX;
          creatures[i].prevY = oldY;
          if (creatures[i].linkIndex >= 0) {
            final int stepX = creatures[i].x - creatures[i].prevX;
            final int stepY = creatures[i].y - creatures[i].prevY;
            int direction = 0 + (stepX >> 4);
            if (stepY << 2 < 0) {
              if (direction > 256) {
                direction -= stepY >> 4;
              }
              else {
                direction += stepY >> 4;
              }
            }
            direction += 1024;
            int heading = direction << 2;
            int sinceStart;
            if ((sinceStart = frameTime - creatures[i].startTime) < 1500) {
              // fading wobble right after the unit starts moving
              short wave = sineTable[sinceStart * 6 / 5 >> 1 & 0x1FF];
              heading += ((2500 - sinceStart) * (wave * abs(wave) >> 14) >> 2) / 2500;
            }
            creatures[i].swing = lerp(creatures[i].swing, heading, 30, 100);
          }
        }
      }
    }
  }


    private static void drawCreatures() {
        for (int index = 0; index < creatureCount; index++) {
            int elapsed = frameTime - creatures[index].startTime;
            if ((!creatures[index].removed || creatures[index].captured) && (!creatures[index].captured || elapsed <= 800)) {
                int x = creatures[index].x;
                int y = creatures[index].y;
                int frame = 366;
                int anchor = 3;
                if (!creatures[index].captured) {
                    if (creatures[index].linkIndex < 0) {
                        // walking animation cycles through eight frames, mirrored for some sprites
                        int step = 10 * (frameTime + hash(index)) >> 10 & 7;
                        if ((hash(index) & 2) != 0) {
                            step = 7 - step;
                        }
                        frame = step + 371;
                    } else {
                        anchor = 17;
                        int progress = creatures[index].swing >> 10;
                        int clamped = 0;
                        if (progress >= 0) {
                            clamped = progress > 7 ? 7 : progress;
                        }
                        int climbFrame = clamped;
                        frame = climbFrame + 379;
                    }
                }
                if (creatures[index].captured) {
                    frame += elapsed * 15 / 1000 % 4;
                    x = lerp(creatures[index].x, getUnitX(creatures[index].owner), elapsed, 800);
                    y = arcInterpolate(creatures[index].y, creatures[index].y + tileHeight / 4, elapsed, 800, 80);
                    if (mode == 5) {
                        y += tileHeight;
                    }
                }
                drawSprite(frame, (x + levelCameraX) * 18 / tileWidth + 120, -(y + levelCameraY) * 18 / tileHeight + 160, anchor, 0);
                int sinceGrab = frameTime - creatures[index].startTime;
                if (creatures[index].linkIndex >= 0 && sinceGrab > 400 && sinceGrab - 400 < 350) {
                    sinceGrab -= 400;
                    drawSprite(14 + (sinceGrab << 2) / 350, (x + levelCameraX) * 18 / tileWidth + 120, -(y + levelCameraY) * 18 / tileHeight + 160 + 5, 3, 0);
                }
            }
        }
    }

    private static void playDueSounds() {
        if (saveData[0] != 0) {
            for (int slot = 0; slot < 10; slot++) {
                if (soundQueue[slot].id != -1 && frameTime - soundQueue[slot].startTime >= soundQueue[slot].delay) {
                    if (!soundQueue[slot].looping) {
                        playSound(soundQueue[slot].id, soundQueue[slot].volume, 1);
                    } else {
                        playSound(soundQueue[slot].id, soundQueue[slot].volume, 0);
                    }
                    soundQueue[slot].id = -1;
                }
            }
            return;
        }
    }

    private static void clearSoundQueue() {
        for (int slot = 0; slot < 10; slot++) {
            soundQueue[slot].id = -1;
        }
    }

    private static void queueSound(int id, int delay, boolean looping, int volume) {
        int freeSlot = -1;
        for (int slot = 0; slot < 10; slot++) {
            if (soundQueue[slot].id == -1) {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot == -1) {
            return;
        }
        soundQueue[freeSlot].id = id;
        soundQueue[freeSlot].startTime = frameTime;
        soundQueue[freeSlot].delay = delay;
        soundQueue[freeSlot].looping = looping;
        soundQueue[freeSlot].volume = volume;
    }

    private static void resetForces() {
        windForce = 0;
        gravity = -262144;
    }

    private static void stepPhysics() {
        resetForces();
        for (int index = 0; index < nodeCount; index++) {
            Node point;
            if (!(point = nodes[index]).removed && (point.flags & 1) == 0) {
                point.forceX = point.prevX - point.x >> 9;
                point.forceY = point.prevY - point.y >> 9;
                point.forceY += gravity >> 10;
                point.forceX = point.forceX;
            }
        }
        for (int index = 0; index < unitTotal; index++) {
            Unit load;
            if ((load = units[index]).waypointIndex != -1) {
                int key = load.pathIndex * 100 + load.waypointIndex;
                if (pathNodes[key] != -1) {
                    Node point = nodes[pathNodes[key]];
                    Node target = point;
                    point.forceY += load.weight * gravity >> 20;
                    int forceX = target.forceX;
                    int weight = load.weight;
                    target.forceX = forceX + (0 >> 15);
                }
            }
        }
        // Verlet integration with light damping
        for (int index = 0; index < nodeCount; index++) {
            Node point;
            if (!(point = nodes[index]).removed) {
                if ((point.flags & 1) == 0) {
                    int oldX = point.x;
                    int oldY = point.y;
                    point.x += point.x - point.prevX + point.forceX - (point.x - point.prevX >> 7);
                    point.y += point.y - point.prevY + point.forceY - (point.y - point.prevY >> 7);
                    point.prevX = oldX;
                    point.prevY = oldY;
                    int dx = point.x - point.prevX >> 5;
                    int dy = point.y - point.prevY >> 5;
                    if (dx * dx + dy * dy > 25600) {
                        spawnWorldParticles(4, point.x, point.y);
                    }
                }
                point.contacts = 0;
            }
        }
        for (int pass = 0; pass < 3; pass++) {
            // pull linked points back towards their rest length
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].removed) {
                    Node start = nodes[links[linkIndex].nodeA];
                    Node end;
                    int dx = (end = nodes[links[linkIndex].nodeB]).x - start.x >> 5;
                    int dy = end.y - start.y >> 5;
                    int stretch;
                    if ((stretch = (dx * dx + dy * dy) * 3 + links[linkIndex].restLengthSq) > links[linkIndex].restLengthSq && stretch >> 5 > 0) {
                        int scale = 512 + ((links[linkIndex].restLengthSq << 5) / (stretch >> 5) - 256);
                        int correctionX = (dx * scale >> 10) - (dx >> 1);
                        int correctionY = (dy * scale >> 10) - (dy >> 1);
                        int shiftX = (correctionX << 5) * 83 >> 8;
                        int shiftY = (correctionY << 5) * 83 >> 8;
                        int moveX = shiftX;
                        int moveY = shiftY;
                        start.x -= moveX;
                        start.y -= moveY;
                        end.x += moveX;
                        end.y += moveY;
                        links[linkIndex].tension += shiftX * dx + shiftY * dy < 0 ? -(abs(shiftX) + abs(shiftY)) : abs(shiftX) + abs(shiftY);
                    }
                }
            }
            for (int index = 0; index < nodeCount; index++) {
                Node point;
                if (!(point = nodes[index]).removed) {
                    if ((nodes[index].flags & 1) != 0) {
                        point.x = point.prevX;
                        point.y = point.prevY;
                    } else {
                        if (point.x < 0) {
                            point.y = point.prevY;
                            point.x = 0;
                            point.prevX = 0;
                        }
                        if (point.x >= mapCols * tileWidth) {
                            point.y = point.prevY;
                            point.prevX = point.x = mapCols * tileWidth - 1;
                        }
                        if (point.y < -10 * tileHeight) {
                            // fell out of the map: break every link on it and drop it
                            int dropped = 0;
                            int fallen = index;
                            for (int other = 0; other < linkCount; other++) {
                                if (!links[other].removed && (links[other].nodeA == fallen || links[other].nodeB == fallen)) {
                                    breakLink(other, false);
                                    for (int sprite = 0; sprite < creatureCount; sprite++) {
                                        if (!creatures[sprite].removed && creatures[sprite].linkIndex == other) {
                                            removeCreature(sprite, -1);
                                        }
                                    }
                                }
                            }
                            removeNode(fallen);
                            continue;
                        }
                        int current = index;
                        Node moved;
                        if ((moved = nodes[current]).x >= 0 && moved.y >= 0 && moved.x < tileWidth * mapCols && moved.y < tileHeight * mapRows
                                && mapTiles.length != 0) {
                            int tileX = moved.x / tileWidth;
                            int tileY = moved.y / tileHeight;
                            int prevTileX = moved.prevX / tileWidth;
                            int prevTileY = moved.prevY / tileHeight;
                            int hit;
                            if ((hit = traceLine(moved.prevX, moved.prevY, moved.x, moved.y, true)) == 3) {
                                if (prevTileX > tileX || prevTileY > tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 2) {
                                if (prevTileX < tileX || prevTileY > tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 4) {
                                if (prevTileX > tileX || prevTileY < tileY) {
                                    hit = 1;
                                }
                            } else if (hit == 5 && (prevTileX < tileX || prevTileY < tileY)) {
                                hit = 1;
                            }
                            resolveCollision(current, hit, moved.x, moved.y, moved.prevX, moved.prevY, 256);
                        }
                    }
                }
            }
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].removed) {
                    Node start = nodes[links[linkIndex].nodeA];
                    Node end = nodes[links[linkIndex].nodeB];
                    int startTileX = start.x / tileWidth;
                    int startTileY = start.y / tileHeight;
                    int endTileX = end.x / tileWidth;
                    int endTileY = end.y / tileHeight;
                    if (startTileY >= 0 && startTileY < mapRows && endTileY >= 0 && endTileY < mapRows && startTileX >= 0 && startTileX < mapCols && endTileX >= 0 && endTileX < mapCols) {
                        // the upper bits of a tile tell which of the first five sprites can reach it
                        int startMask = mapTiles[startTileY * mapCols + startTileX] >> 16;
                        int endMask = mapTiles[endTileY * mapCols + endTileX] >> 16;
                        int sprite = 0;
                        while (sprite < 5) {
                            if (((startMask & 1) == 1 || (endMask & 1) == 1) && !creatures[sprite].removed && creatures[sprite].linkIndex == -1
                                    && distanceToLink(linkIndex, creatures[sprite].x, creatures[sprite].y) <= 144) {
                                int grabX = linkPointX;
                                int grabY = linkPointY;
                                int hitX = grabX;
                                int grabbedLink = linkIndex;
                                int grabber = sprite;
                                if (creatures[grabber].linkIndex != -2) {
                                    markOccupied(grabber, true);
                                    creatures[grabber].linkIndex = grabbedLink;
                                    int offsetX = hitX - nodes[links[grabbedLink].nodeA].x >> 5;
                                    int offsetY = grabY - nodes[links[grabbedLink].nodeA].y >> 5;
                                    int offset = sqrt((offsetX * offsetX + offsetY * offsetY) / (links[grabbedLink].restLengthSq >> 5) << 5);
                                    creatures[grabber].linkOffset = offset;
                                    creatures[grabber].startTime = frameTime;
                                    creatures[grabber].swing = 0;
                                    spawnWorldParticles(12, hitX, grabY);
                                    if (levelNumber == 2 && saveData[16] == 0) {
                                        saveData[16] = 1;
                                        saveData[19] = 1;
                                        saveSettings();
                                        focusActive = true;
                                        focusX = creatures[grabber].x;
                                        focusY = creatures[grabber].y;
                                        int spriteY = creatures[grabber].y;
                                        showDialog(labels[50], 683);
                                        focusY += tileHeight;
                                        focusMode = 1;
                                        startCameraPan(creatures[grabber].x, spriteY - tileHeight * 3);
                                    }
                                }
                            }
                            sprite++;
                            startMask >>= 1;
                            endMask >>= 1;
                        }
                    }
                }
            }
        }
        // links under too much tension snap
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            if (!links[linkIndex].removed) {
                if ((links[linkIndex].flags & 1) == 0 && (links[linkIndex].tension > 7500 || links[linkIndex].tension < -7500)) {
                    breakLink(linkIndex, true);
                    spawnWorldParticles(1, nodes[links[linkIndex].nodeA].x + nodes[links[linkIndex].nodeB].x >> 1, nodes[links[linkIndex].nodeA].y + nodes[links[linkIndex].nodeB].y >> 1);
                    triggerVibration();
                }
                links[linkIndex].strain = links[linkIndex].tension;
                links[linkIndex].tension = 0;
            }
        }
    }

    private static void resolveCollision(int pointIndex, int hit, int x, int y, int prevX, int prevY, int stiffness) {
        Node point = nodes[pointIndex];
        int startX = x;
        int startY = y;
        if (hit == 1) {
            int halfDy = y - prevY >> 1;
            int halfDx = x - prevX >> 1;
            int centerX = hitTileX * tileWidth + (tileWidth >> 1);
            int centerY = hitTileY * tileHeight + (tileHeight >> 1);
            int relX = prevX - centerX;
            int relY = prevY - centerY;
            int top = 0;
            if (relY >= relX && relY >= -relX) {
                top = 1;
            }
            int hitTop = top;
            int bottom = 0;
            if (relY <= relX && relY <= -relX) {
                bottom = 1;
            }
            int hitBottom = bottom;
            int left = 0;
            if (relY >= relX && relY <= -relX) {
                left = 1;
            }
            int hitLeft = left;
            int right = 0;
            if (relY <= relX && relY >= -relX) {
                right = 1;
            }
            int hitRight = right;
            // a side hit between two solid tiles counts for both axes
            if (hitLeft != 0 && tileTypeAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileTypeAt(prevX / tileWidth - 1, prevY / tileHeight) == 1) {
                hitBottom = 1;
                hitTop = 1;
            }
            if (hitRight != 0 && tileTypeAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileTypeAt(prevX / tileWidth + 1, prevY / tileHeight) == 1) {
                hitBottom = 1;
                hitTop = 1;
            }
            if (hitTop != 0 && tileTypeAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileTypeAt(prevX / tileWidth, prevY / tileHeight + 1) == 1) {
                hitRight = 1;
                hitLeft = 1;
            }
            if (hitBottom != 0 && tileTypeAt(prevX / tileWidth, prevY / tileHeight) == 1 && tileTypeAt(prevX / tileWidth, prevY / tileHeight - 1) == 1) {
                hitRight = 1;
                hitLeft = 1;
            }
            if (hitTop != 0 && halfDy <= 0 || hitBottom != 0 && halfDy >= 0) {
                y -= halfDy << 2;
            }
            if (hitLeft != 0 && halfDx >= 0 || hitRight != 0 && halfDx <= 0) {
                x -= halfDx << 2;
            }
            int blend = 384;
            int offsetX = x - prevX;
            int offsetY = y - prevY;
            if (offsetX * offsetX + offsetY * offsetY >> 10 < 144) {
                blend = 0;
            }
            x = blend * x + (1024 - blend) * prevX >> 10;
            y = blend * y + (1024 - blend) * prevY >> 10;
        } else if (hit >= 2 && hit <= 5) {
            // diagonal tiles reflect the movement along the slope
            int halfDx = x - prevX >> 1;
            int halfDy = y - prevY >> 1;
            if (hit == 5 && (x <= prevX || y <= prevY) || hit == 3 && (x >= prevX || y >= prevY)) {
                x -= halfDx + halfDy << 1;
                y -= halfDx + halfDy << 1;
            }
            if (hit == 4 && (x >= prevX || y <= prevY) || hit == 2 && (x <= prevX || y >= prevY)) {
                x -= halfDx - halfDy << 1;
                y += halfDx - halfDy << 1;
            }
            int blend = 384;
            int offsetX = x - prevX;
            int offsetY = y - prevY;
            if (offsetX * offsetX + offsetY * offsetY >> 10 < 144) {
                blend = 0;
            }
            x = blend * x + (1024 - blend) * prevX >> 10;
            y = blend * y + (1024 - blend) * prevY >> 10;
        } else if (hit == 10) {
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                if (!links[linkIndex].removed && (links[linkIndex].nodeA == pointIndex || links[linkIndex].nodeB == pointIndex)) {
                    breakLink(linkIndex, false);
                    for (int sprite = 0; sprite < creatureCount; sprite++) {
                        if (!creatures[sprite].removed && creatures[sprite].linkIndex == linkIndex) {
                            removeCreature(sprite, -1);
                        }
                    }
                    int midX = nodes[links[linkIndex].nodeA].x + nodes[links[linkIndex].nodeB].x >> 1;
                    int midY = nodes[links[linkIndex].nodeA].y + nodes[links[linkIndex].nodeB].y >> 1;
                    int eventX = midX;
                    int eventType = 2;
                    spawnParticleGroup(2, eventX, midY, false);
                }
            }
            addBurst(3, nodes[pointIndex].x, nodes[pointIndex].y, 200);
            removeNode(pointIndex);
        }
        point.x -= startX - x << 8 >> 8;
        point.y -= startY - y << 8 >> 8;
        point.prevX = point.prevX;
        point.prevY = point.prevY;
    }

    private static void clearParticles() {
        particleCount = 0;
        emitterCount = 0;
    }

    private static void removeParticle(int index) {
        particleTable[index].inactive = true;
    }

    private static int addScreenEmitter(int group, int x, int y, int life, int style, int delay) {
        return addEmitter(group, x, y, 100, 1, delay, true);
    }

    private static int addEmitter(int group, int x, int y, int life, int repeats, int delay, boolean screenSpace) {
        int slot = emitterCount;
        for (int index = 0; index < 30; index++) {
            if (emitters[index].life <= 0) {
                slot = index;
                break;
            }
        }
        if (slot == 30) {
            return -1;
        }
        emitters[slot].group = group;
        emitters[slot].x = x;
        emitters[slot].y = y;
        emitters[slot].life = life;
        emitters[slot].repeats = repeats;
        emitters[slot].delay = delay;
        emitters[slot].screenSpace = screenSpace;
        if (slot == emitterCount) {
            emitterCount++;
        }
        return slot;
    }

    private static int addBurst(int kind, int x, int y, int life) {
        return addEmitter(3, x, y, life, 0, 0, false);
    }

    // converts screen coordinates into world coordinates
    private static void spawnScreenParticles(int type, int screenX, int screenY) {
        spawnParticleGroup(type, (screenX - 120) * tileWidth / 18 - levelCameraX + levelCameraX, -(screenY - 160) * tileHeight / 18 - levelCameraY + levelCameraY, true);
    }

    private static void spawnWorldParticles(int type, int x, int y) {
        spawnParticleGroup(type, x, y, false);
    }


  // sine table, 512 steps per turn; +128 gives the cosine

  private static void spawnParticleGroup(int groupID, int x, int z, boolean screenSpace) {
    int drift = 0;
    boolean chained = false;
    int chainKind = -1;
    switch (groupID) {
      case 0: 
        if (nextRandomAbs() % 10 == 0) {
          int velX = nextRandomAbs() % 1000 - 500;
          int life = 375 + nextRandomAbs() % 375;
          addEmitter(0, x + (nextRandomAbs() % tileWidth - (tileWidth >> 1)), z + (nextRandomAbs() % tileWidth - (tileWidth >> 1)), velX, 3000, 0, -50, life, false, -1, screenSpace);
        }
        if (nextRandomAbs() % 5 == 0) {
          addEmitter(1, x, z, nextRandomAbs() % 12000 - 6000, 10000, 0, -1000, 1000 + nextRandomAbs() % 1000, false, -1, screenSpace);
        }
        return;
      case 1: 
        for (int i = 0; i < 4; i++) {
          int life;
          if (minTempo == 0) life = 1000 + nextRandomAbs() % 500 >> 1;
          else life = 3000;
          int spread = nextRandomAbs() % (2 * tileWidth) - tileWidth;
          int spd = nextRandomAbs() % tileHeight;
          if (minTempo == 0) {
            spread >>= 1;
            spd = -spd >> 1;
          }
          chained = true;
          chainKind = 4;
          addEmitter(2, x + spread, z + spd, spread >> 1, spd >> 1, 0, -1000, life, true, 4, screenSpace);
        }
        break;
      case 2: 
        break;
      case 3: 
        {
          int spread = nextRandomAbs() % (tileWidth >> 1) - (tileWidth >> 2);
          int height = tileHeight >> 1;
          if (nextRandomAbs() % 24 == 0) {
            addEmitter(0, x + spread, z + height, nextRandomAbs() % 1000 - 500, 3000, 0, -50, 250 + nextRandomAbs() % 150, false, -1, screenSpace);
          }
          if (nextRandomAbs() % 3 == 0) {
            int spd = 6000 + nextRandomAbs() % 2000;
            int l = nextRandomAbs() % 5000 - 2500;
            drift = nextRandomAbs() % 100 - 50;
            addEmitter(3, x + spread, z + height, l, spd, drift, -200, 250 + nextRandomAbs() % 350, false, -1, screenSpace);
          }
          for (int i = 0; i < 2; i++) {
            int spd = nextRandomAbs() % 10000 + 6000;
            int l = nextRandomAbs() % 5000 - 2500;
            int tries = 500 + nextRandomAbs() % 500;
            addEmitter(4, x, z + nextRandomAbs() % (tileHeight << 1), l, spd, drift, -1000, tries, false, -1, screenSpace);
          }
          return;
        }
      case 4: 
        if (nextRandomAbs() % 2 == 0) {
          addEmitter(5, x, z, nextRandomAbs() % 100 - 50, 1000, 0, -100, 500 + nextRandomAbs() % 250, false, -1, screenSpace);
        }
        return;
      case 5: 
        {
          int l = 2000 + nextRandomAbs() % 1000;
          int spd = 7500 + nextRandomAbs() % 2500;
          addEmitter(6, x, z, nextRandomAbs() % 20000 - 10000, spd, 0, -1000, l, true, 4, screenSpace);
          return;
        }
      case 6: 
        {
          int l = nextRandomAbs() % 5000 + 5000;
          if ((nextRandomAbs() & 1) == 0) l = -l;
          addEmitter(7, x, z, l, 20000, 0, -1500, 3500, false, -1, screenSpace);
          return;
        }
      case 7: 
        for (int i = 0; i < 7; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spread = nextRandomAbs() % (tileWidth << 2) - (tileWidth << 1);
          addEmitter(0, x + spread, z + (nextRandomAbs() % (tileHeight << 1) + tileHeight * 3), spread / 30, 3000, 0, -150, tries, false, -1, screenSpace);
        }
        return;
      case 8: 
        for (int i = 0; i < 3; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spread = nextRandomAbs() % (tileWidth << 2) - (tileWidth << 1);
          addEmitter(0, x + spread, z + nextRandomAbs() % (tileHeight << 1), spread / 30, 3000, 0, -150, tries, false, -1, screenSpace);
        }
        return;
      case 9: 
        for (int i = 0; i < 5 + nextRandomAbs() % 16; i++) {
          int spd = nextRandomAbs() % 10000 + 15000;
          int tries = 500 + nextRandomAbs() % 500;
          int height = 40960;
          int spread = nextRandomAbs() % 60 - 30 << 10;
          int l = spread / 5;
          addEmitter(8, x + spread, z + height, l, spd, 0, -1300, tries, false, -1, screenSpace);
        }
        return;
      case 10: 
        for (int i = 0; i < 4; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          addEmitter(9, x + (nextRandomAbs() % tileWidth - (tileWidth >> 1)), z + (nextRandomAbs() % tileHeight - (tileHeight >> 1)), 1000, 0, -150, 0, tries, false, -1, screenSpace);
        }
        return;
      case 11: 
        if (nextRandomAbs() % 7 == 0) {
          for (int i = 0; i < 13; i++) {
            int l = 300 + nextRandomAbs() % 250;
            addEmitter(10, x + (nextRandomAbs() % (tileWidth >> 1) - (tileWidth >> 2)), z + (nextRandomAbs() % (tileHeight >> 1) - (tileHeight >> 2)), 1000, 0, -150, 0, l, false, -1, screenSpace);
          }
          return;
        }
        return;
      case 12: 
        // ring of ten particles pulled towards the centre
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          short sin = sineTable[(i << 9) / 10];
          short cos = sineTable[(i << 9) / 10 + 128 & 0x1ff];
          int spread = sin << 3;
          int spd = cos << 3;
          int l = -spread >> 3;
          int lz = -spd >> 3;
          addEmitter(11, x + spread, z + (spd - (tileHeight >> 1)), l, lz, -l >> 6, -lz >> 6, tries, false, -1, screenSpace);
        }
        return;
      case 13: 
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          short sin = sineTable[(i << 9) / 10];
          short cos = sineTable[(i << 9) / 10 + 128 & 0x1ff];
          int spread = -sin >> 1;
          int spd = -cos >> 1;
          addEmitter(11, x, z, spd, spread, -spd >> 4, -350 - (spread >> 4), tries, false, -1, screenSpace);
        }
        return;
      case 14:
      case 15: 
        for (int i = 0; i < 10; i++) {
          int tries;
          if (groupID == 15) tries = 250 + nextRandomAbs() % 75;
          else tries = 350 + nextRandomAbs() % 250;
          short sin = sineTable[(i << 9) / 10];
          short cos = sineTable[(i << 9) / 10 + 128 & 0x1ff];
          int spread = -sin >> 1;
          int spd = -cos >> 1;
          addEmitter(11, x, z, spd, spread, -spd >> 5, -350 - (spread >> 4), tries, false, -1, screenSpace);
        }
        return;
      case 16: 
        {
          int spread = ((nextRandomAbs() % 140 >> 1) - 35 + 120 - 120) * tileWidth / 18 - levelCameraX;
          int spd = -(-nextRandomAbs() % 5 + 160 - 160) * tileHeight / 18 - levelCameraY;
          for (int i = 0; i < 30; i++) {
            int l = 9000 + nextRandomAbs() % 9000;
            addEmitter(13, x + spread, z + spd, nextRandomAbs() % 10000 - 5000, l, nextRandomAbs() % 100 - 50, -600, 250 + nextRandomAbs() % 350, false, -1, screenSpace);
          }
          return;
        }
      default:
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spd = nextRandomAbs() % tileHeight - (tileHeight >> 1);
          int l = 4000 - nextRandomAbs() % 8000;
          addEmitter(11, x, z + spd, 4000 - nextRandomAbs() % 8000, l, 0, 0, tries, false, -1, screenSpace);
        }
        return;
    }

    for (int i = 0; i < 3; i++) {
      int spread = nextRandomAbs() % 1000 - 500;
      int spd = 250 + nextRandomAbs() % 250;
      addEmitter(0, x + (nextRandomAbs() % tileWidth - (tileWidth >> 1)), z + (nextRandomAbs() % tileHeight - (tileHeight >> 1)), spread, 3000, 0, -100, spd, chained, chainKind, screenSpace);
    }
  }

  private static void drawParticles() {
    // interpolation factor between the previous and current position, in 1/1024
    int a = (animPhase << 10) / TICK; 
    int na = 1024 - a; 
    for (int i = 0; i < particleCount; i++) {
      if (!particleTable[i].inactive) {
        Particle p;
        int x = (p = particleTable[i]).posX * a + p.prevX * na >> 10;
        int z = p.posZ * a + p.prevZ * na >> 10;
        if (p.screenSpace) {
          x -= levelCameraX;
          z -= levelCameraY;
        }
        int progress = (p.age << 10) / p.lifetime;
        switch (p.kind) {
          case 0:
            drawSprite(28 + (progress * 3 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 1:
            graphics.setColor(0);
            graphics.fillRect((x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 2, 2);
            break;
          case 2:
            {
              int o = (p.age & 0x1ff) + (hash(i) & 0x1ff) + 4 >> 3 & 0x1f;
              int flip = 0;
              if (o >= 16) {
                flip = 1;
                o -= 16;
              }
              drawSprite(o + 387, (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, flip);
              break;
            }
          case 3:
            drawSprite(35 + (progress * 5 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 4:
            drawSprite(31 + (progress << 2 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 5:
            drawSprite(40 + (progress * 3 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 6:
            {
              int k = 3 * (p.age << 10) / 500 >> 10;
              drawSprite((k > 2 ? 2 : k) + 357, (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
              break;
            }
          case 7:
            drawAnimation(-1, x, z, 17, 13 * (progress << 10) / 10, 0);
            break;
          case 8:
            graphics.setColor(0xf7f6e2);
            graphics.fillRect((x + levelCameraX) * 18 / tileWidth + SPRITE_W - 3, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H - 3, 3, 3);
            break;
          case 9:
            drawSprite(22 + (progress * 6 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 11:
            drawSprite(18 + (progress << 2 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 12:
            drawSprite(7 + (progress << 2 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          case 13:
            drawSprite(11 + (progress * 3 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
          default:
            drawSprite(40 + ((1024 - progress) * 3 >> 10), (x + levelCameraX) * 18 / tileWidth + SPRITE_W, -(z + levelCameraY) * 18 / tileHeight + SPRITE_H, 3, 0);
            break;
        }
      }
    }
  }

  private static int addEmitter(int kind, int x, int z,
                                 int velX, int velZ, int accX, int accZ,
                                 int life, boolean spawnsChild,
                                 int childGroup, boolean screenSpace) {
    // reuse the first free slot, else append
    int idx = particleCount;
    for (int i = 0; i < particleCount; i++) {
      if (particleTable[i].inactive) {
        idx = i;
        break;
      }
    }
    if (idx == MAX_PARTICLES) return -1;
    particleTable[idx].kind = kind;
    particleTable[idx].startX = particleTable[idx].posX = x;
    particleTable[idx].startZ = particleTable[idx].posZ = z;
    particleTable[idx].prevX = x - velX;
    particleTable[idx].prevZ = z - velZ;
    particleTable[idx].inactive = false;
    particleTable[idx].age = 0;
    particleTable[idx].accX = accX;
    particleTable[idx].accZ = accZ;
    particleTable[idx].lifetime = life;
    particleTable[idx].screenSpace = screenSpace;
    particleTable[idx].spawnsChild = spawnsChild;
    particleTable[idx].childGroup = childGroup;
    if (idx == particleCount) particleCount++;
    return idx;
  }

  private static void updateParticles() {
    for (int i = 0; i < emitterCount; i++) {
      if (emitters[i].delay > 0) emitters[i].delay -= TICK;
      else if (emitters[i].life > 0) {
        if (emitters[i].screenSpace) spawnScreenParticles(emitters[i].group, emitters[i].x, emitters[i].y);
        else spawnParticleGroup(emitters[i].group, emitters[i].x, emitters[i].y, false);
        emitters[i].life -= TICK;
        if (emitters[i].repeats > 0) {
          emitters[i].repeats--;
          if (emitters[i].repeats == 0) emitters[i].life = 0;
        }
      }
    }

    for (int a = 0; a < particleCount; a++) {
      if (!particleTable[a].inactive) {
        Particle p;
        (p = particleTable[a]).age += TICK;
        if (p.age >= p.lifetime) {
          removeParticle(a);
          continue;
        }
        if (!p.screenSpace) {
          // drop world particles that left the visible area
          int l = -220 * tileWidth / 18 - levelCameraX;
          int r = 260 * tileHeight / 18 - levelCameraY;
          int t = 220 * tileWidth / 18 - levelCameraX;
          int bo = -260 * tileHeight / 18 - levelCameraY;
          if (p.posX < l || p.posX > t || p.posZ > r || p.posZ < bo) {
            removeParticle(a);
            continue;
          }
        }
        if (p.kind == 2 && minTempo == 0) {
          int l = -87 * tileWidth / 18 - levelCameraX;
          int bo = 117 * tileHeight / 18 - levelCameraY;
          p.accX = 0;
          p.accZ = 0;
          p.posX = ease(l, p.startX, p.lifetime - p.age, p.lifetime, -1)
              + (tileWidth * sineTable[(p.age >> 1) + (hash(a) & 0x1ff) & 0x1ff] >> 14);
          p.posZ = ease(bo, p.startZ, p.lifetime - p.age, p.lifetime, -1);
        }
        int prevX = p.posX;
        int prevZ = p.posZ;
        p.posX += p.posX - p.prevX + p.accX - (p.posX - p.prevX >> 7);
        p.posZ += p.posZ - p.prevZ + p.accZ - (p.posZ - p.prevZ >> 7);
        p.prevX = prevX;
        p.prevZ = prevZ;
        if (p.spawnsChild) spawnParticleGroup(p.childGroup, p.posX, p.posZ, false);
      }
    }
    particleTime += TICK;
  }

  private static void resetMapSize()

  {
    mapCols = 0;
    mapRows = 0;
    tileWidth = 1 << 15 + 10 - 10;
    tileHeight = 1 << 15 + 10 - 10;
  }
 
  private static void releaseMap() {
    mapTiles = null;
    tileTypes = null;
  }

  private static void readLevelSummary(int group, int row, int column, LevelRecord record) {
    byte[] levelData = levelScripts[group * 3 * 3 + row * 3 + column];
    int offs = 0;
    int width = levelData[offs++];
    int height = levelData[offs++];
    record.linkLimit = levelData[offs++];
    int typeCount = levelData[offs++];
    byte bonusGoal = levelData[offs++];
    if (bonusGoal > 200 || bonusGoal < 0) bonusGoal = 0;
    record.bonusGoal = bonusGoal;
    // two unused header bytes
    offs += 2;
    int[] palette = new int[typeCount];
    for (int i = 0; i < typeCount; i++) palette[i] = levelData[offs++];
    record.creatureTiles = 0;
    for (int i = 0; i < height; i++) {
      for (int col = 0; col < width; col++) {
        if (palette[levelData[offs++]] == 12) record.creatureTiles++;
      }
    }
  }



    // Resets the level state and builds the tile map, actors and node graph from the level bytes.
    private static void loadLevel() {
        byte[] data = levelScripts[boardIndex * 3 * 3 + levelRow * 3 + levelColumn];
        candidateBuf = new int[100];
        adjacency = new short[2100];
        for (int k = 0; k < 2100; k++) {
            adjacency[k] = -1;
        }
        adjacencyCosts = new short[2100];
        for (int k = 0; k < 2100; k++) {
            adjacencyCosts[k] = -1;
        }
        bestDistance = 150000;
        storedNodes = new NodeState[140];
        storedLinks = new LinkState[50];
        for (int k = 0; k < 140; k++) {
            storedNodes[k] = new NodeState();
        }
        for (int k = 0; k < 50; k++) {
            storedLinks[k] = new LinkState();
        }
        blockedFlags = new boolean[5];
        for (int k = 0; k < 5; k++) {
            blockedFlags[k] = false;
        }
        nodes = new Node[140];
        for (int k = 0; k < 140; k++) {
            nodes[k] = new Node();
        }
        links = new Link[50];
        for (int k = 0; k < 50; k++) {
            links[k] = new Link();
        }
        graphChanged = true;
        linkCount = 0;
        nodeCount = 0;
        nodePairsBuilt = false;
        currentPath = null;
        nodeUsed = new boolean[140];
        bestCost = new int[140];
        bestPrev = new int[140];
        cameraLocked = false;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        cameraShake = false;
        flyoverWaypoints = new int[10];
        creatures = new Body[5];
        for (int k = 0; k < 5; k++) {
            creatures[k] = new Body();
        }
        creatureCount = 0;
        pathNodes = new int[500];
        pathLengths = new int[5];
        unitDrawOrder = new int[5];
        for (int k = 0; k < 5; k++) {
            unitDrawOrder[k] = k;
        }
        unitTotal = 0;
        units = new Unit[5];
        for (int k = 0; k < 5; k++) {
            units[k] = new Unit();
        }
        bodyRemoved = new boolean[5];
        for (int k = 0; k < 5; k++) {
            bodyRemoved[k] = false;
        }
        swayTable = new int[512];
        tableReady = false;
        for (int k = 0; k < 256; k++) {
            swaySampleIndex = k;
            drawAnimation(0, -1, -1, 11, (k << 16) / 256, 1);
        }
        swaySampleIndex = -1;
        cursorRingMode = -1;
        setCursorRingMode(0);
        modeChanged = false;
        panelSlots = new PanelSlot[5];
        for (int k = 0; k < 5; k++) {
            panelSlots[k] = new PanelSlot();
            panelSlots[k].previousState = -1;
            panelSlots[k].state = 0;
            panelSlots[k].stateTime = frameTime;
        }
        entryNode = -1;
        exitNode = -1;
        firstUpdate = true;
        linkBudget = 50;
        idleTicks = 0;
        ambience = 0;
        LevelRecord record;
        if (levelRow >= 0 && levelColumn >= 0
                && !(record = levelRecords[boardIndex * 3 * 3 + levelRow * 3 + levelColumn]).visited) {
            record.visited = true;
            record.bonusProgress = 0;
            saveMission(boardIndex, levelRow, levelColumn, record, true);
        }
        mode = -1;
        stateTimer = 0;
        resetMapSize();

        // Header: width, height, time limit, tile type count, ambience, one skipped byte.
        int pos = 0;
        mapCols = data[pos++];
        mapRows = data[pos++];
        linkBudget = data[pos++];
        tileTypeCount = data[pos++];
        if ((ambience = data[pos++]) > 200 || ambience < 0) {
            ambience = 0;
        }
        pos++;
        tileTypes = new int[tileTypeCount];
        for (int k = 0; k < tileTypeCount; k++) {
            tileTypes[k] = data[pos++];
        }
        mapTiles = new int[mapCols * mapRows];
        extraAX = -1;
        extraAY = -1;
        exitTileX = -1;
        exitTileY = -1;
        bonusTileX = -1;
        bonusTileY = -1;
        for (int k = 0; k < creatureCount; k++) {
            if (!creatures[k].removed) {
                removeCreature(k, -1);
            }
        }
        creatureCount = 0;
        boolean startPlaced = false;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                byte tile = data[pos++];
                int type;
                switch (type = tileTypes[tile]) {
                    case 12: {
                        int actorX = col * tileWidth + tileWidth / 2;
                        int actorY = row * tileHeight + tileHeight / 2;
                        int slot = creatureCount;
                        for (int k = 0; k < creatureCount; k++) {
                            if (creatures[k].removed) {
                                slot = k;
                                break;
                            }
                        }
                        creatures[slot].homeX = actorX;
                        creatures[slot].homeY = actorY;
                        creatures[slot].x = actorX;
                        creatures[slot].y = actorY;
                        creatures[slot].owner = -1;
                        creatures[slot].removed = false;
                        creatures[slot].captured = false;
                        markOccupied(slot, false);
                        if (slot == creatureCount) {
                            creatureCount++;
                        }
                        tile = 0;
                        break;
                    }
                    case 20:
                    case 21:
                    case 22:
                    case 23: {
                        int node = addNode(col * tileWidth + tileWidth / 2, row * tileHeight + 32);
                        nodes[node].flags = 128;
                        if (type == 21) {
                            nodes[node].flags |= 1;
                        }
                        if (type == 23) {
                            nodes[node].flags |= 0x1d;
                            exitNode = node;
                        }
                        if (type == 20) {
                            nodes[node].flags |= 0x1d;
                            entryNode = node;
                            if (!startPlaced) {
                                cameraTargetX = levelCameraX = -(col * tileWidth + tileWidth / 2);
                                cameraTargetY = levelCameraY = -(row * tileHeight + tileHeight / 2);
                                initialViewX = -cameraTargetX;
                                initialViewY = -cameraTargetY;
                            }
                        }
                        break;
                    }
                    case 24:
                        startPlaced = true;
                        cameraTargetX = levelCameraX = -(col * tileWidth + tileWidth / 2);
                        cameraTargetY = levelCameraY = -(row * tileHeight + tileHeight / 2);
                        initialViewX = -cameraTargetX;
                        initialViewY = -cameraTargetY;
                        break;
                    case 25:
                        extraAX = col * tileWidth + tileWidth / 2;
                        extraAY = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        exitTileX = col * tileWidth + tileWidth / 2;
                        exitTileY = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        bonusTileX = col * tileWidth + tileWidth / 2;
                        bonusTileY = row * tileHeight + tileHeight / 2;
                        break;
                    default:
                        break;
                }
                mapTiles[row * mapCols + col] = mapTiles[row * mapCols + col] & ~0xffff | tile;
            }
        }
        for (int first = 0; first < nodeCount; first++) {
            for (int second = first + 1; second < nodeCount; second++) {
                nodes[first].flags |= 0x40;
                nodes[second].flags |= 0x40;
                int link;
                if (((nodes[first].flags & 1) == 0 || (nodes[second].flags & 1) == 0)
                        && nodeDistanceSq(first, second) < 10240000
                        && (link = addLink(first, second)) >= 0) {
                    links[link].flags |= 3;
                }
            }
        }
        createGroundAnchors();
    }

    // Walks the tiles between two points; returns the type of the tile that stops the line
    // and, when clip is set, stores the stopping point in hitX/hitY.
    private static int traceLine(int fromX, int fromY, int toX, int toY, boolean clip) {
        if (mapTiles.length == 0) {
            return 0;
        }
        int tileX = fromX / tileWidth;
        int tileY = fromY / tileHeight;
        int endTileX = toX / tileWidth;
        int endTileY = toY / tileHeight;
        hitTileX = tileX;
        hitTileY = tileY;
        if (tileX == endTileX && tileY == endTileY) {
            if (tileX < 0 || tileY < 0 || tileX >= mapCols || tileY > mapRows) {
                return 0;
            }
            int type;
            if ((type = tileTypeAt(tileX, tileY)) == 1 || type == 10) {
                hitX = fromX;
                hitY = fromY;
                return 1;
            }
            if (type == 0) {
                return 0;
            }
        }
        int cellH = tileHeight >> 5;
        int cellW = tileWidth >> 5;
        int dy = (toY >> 5) - (fromY >> 5);
        int dx = (toX >> 5) - (fromX >> 5);
        boolean straight = dy == 0 || dx == 0;
        int startX = !straight ? (fromX - tileX * tileWidth) * dy >> 10 : fromX - tileX * tileWidth >> 5;
        int startY = !straight ? (fromY - tileY * tileHeight) * dx >> 10 : fromY - tileY * tileWidth >> 5;
        int endX = !straight ? (toX - endTileX * tileWidth) * dy >> 10 : toX - endTileX * tileWidth >> 5;
        int endY = !straight ? (toY - endTileY * tileHeight) * dx >> 10 : toY - endTileY * tileWidth >> 5;
        int spanX = !straight ? cellW * dy >> 5 : cellW;
        int spanY = !straight ? cellH * dx >> 5 : cellH;
        int steps = 0;
        boolean reached = false;
        int type;
        while (true) {
            if (reached) {
                return 0;
            }
            steps++;
            hitTileX = tileX;
            hitTileY = tileY;
            if (steps > 100) {
                hitX = fromX;
                hitY = fromY;
            }
            reached = tileX == endTileX && tileY == endTileY;
            if (tileX < 0 || tileY < 0 || tileX >= mapCols || tileY > mapRows) {
                return 0;
            }
            if ((type = tileTypeAt(tileX, tileY)) == 1 || type == 10) {
                break;
            }
            int exitX = endX;
            int exitY = endY;
            int diff = startY - startX;
            if (!reached) {
                if (dx != 0) {
                    if (dy > 0) {
                        exitX = spanY - diff;
                        exitY = spanY;
                    } else if (dy < 0) {
                        exitX = -diff;
                        exitY = 0;
                    } else {
                        exitX = dx > 0 ? cellW : 0;
                        exitY = startY;
                    }
                }
                if (dy != 0) {
                    if (dx == 0) {
                        exitY = dy > 0 ? cellH : 0;
                        exitX = startX;
                    } else if ((dy <= 0 || exitX >= spanX || exitX <= 0) && (dy >= 0 || exitX <= spanX || exitX >= 0)) {
                        if (dx < 0) {
                            exitY = diff;
                            exitX = 0;
                        } else if (dx > 0) {
                            exitY = spanX + diff;
                            exitX = spanX;
                        }
                    }
                }
            }
            // Tile types 2 to 5 are diagonal half tiles.
            boolean slopeA = type == 5;
            boolean slopeB = type == 3;
            boolean slopeC = type == 4;
            boolean slopeD = type == 2;
            boolean rising = slopeA || slopeB;
            boolean falling = slopeC || slopeD;
            if (rising || falling) {
                boolean startInside;
                boolean exitInside;
                if (!straight) {
                    startInside = rising ? dy * startY > dx * (spanX - startX) : dy * startY > dx * startX;
                    exitInside = rising ? dy * exitY > dx * (spanX - exitX) : dy * exitY > dx * exitX;
                } else {
                    startInside = rising ? startY > cellW - startX : startY > startX;
                    exitInside = rising ? exitY > cellW - exitX : exitY > exitX;
                }
                boolean flip = (dy < 0) ^ (dx > 0);
                if (flip != (slopeB || slopeD)) {
                    startInside = !startInside;
                    exitInside = !exitInside;
                }
                if (!clip && (exitInside || startInside)) {
                    return type;
                }
                if (exitInside) {
                    if (rising) {
                        startX = dy + dx == 0 ? straight ? startX : (startX << 5) / dy : (dx * cellW - (diff << 5)) / (dy + dx);
                        startY = cellW - startX;
                    } else {
                        startY = startX = dx - dy == 0 ? straight ? startX : (startX << 5) / dy : (diff << 5) / (dx - dy);
                    }
                } else if (startInside) {
                    startX = !straight ? (startX << 5) / dy : startX;
                    startY = !straight ? (startY << 5) / dx : startY;
                }
                if (exitInside || startInside) {
                    hitX = tileX * tileWidth + (startX << 5);
                    hitY = tileY * tileHeight + (startY << 5);
                    return type;
                }
            }
            if (!reached) {
                if (dy != 0) {
                    if (exitX == 0) {
                        tileX--;
                        exitX = spanX;
                        startX = spanX;
                        startY = exitY;
                    } else if (exitX == spanX) {
                        tileX++;
                        startX = exitX -= spanX;
                        startY = exitY;
                    }
                } else if (dx < 0) {
                    tileX--;
                    exitX = spanX;
                    startX = spanX;
                } else {
                    tileX++;
                    exitX = 0;
                    startX = 0;
                }
                if (dx != 0) {
                    if (exitY == 0) {
                        tileY--;
                        startY = spanY;
                        startX = exitX;
                    } else if (exitY == spanY) {
                        tileY++;
                        startY = exitY - spanY;
                        startX = exitX;
                    }
                } else if (dy < 0) {
                    tileY--;
                    startY = spanY;
                } else {
                    tileY++;
                    startY = 0;
                }
            }
            if (!reached && (dx < 0 && tileX < endTileX || dx > 0 && tileX > endTileX || dy < 0 && tileY < endTileY || dy > 0 && tileY > endTileY)) {
                int passedType = tileTypeAt(tileX, tileY);
                if (clip) {
                    hitX = !straight ? tileX * tileWidth + (startX << 10) / dy : startX << 5;
                    hitY = !straight ? tileY * tileHeight + (startY << 10) / dx : startY << 5;
                }
                return passedType;
            }
        }
        if (clip) {
            hitX = tileX * tileWidth + (!straight ? (startX << 10) / dy : startX << 5);
            hitY = tileY * tileHeight + (!straight ? (startY << 10) / dx : startY << 5);
        }
        return type;
    }

    private static int tileTypeAt(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows) {
            return tileTypes[mapTiles[tileY * mapCols + tileX] & 0xffff];
        }
        return 0;
    }

    private static void requestRedraw() {
        redrawRequested = true;
        instance.repaint();
        instance.serviceRepaints();
    }

    // Keeps the camera and its target inside the map bounds.
    private static void clampCamera() {
        int leftEdge = 120 * tileWidth / 18 - levelCameraX + levelCameraX;
        int topEdge = -160 * tileHeight / 18 - levelCameraY + levelCameraY;
        int rightEdge = tileWidth * mapCols - leftEdge;
        int topLimit = -topEdge;
        int bottomEdge = tileHeight * mapRows + topEdge;
        if (-levelCameraX <= leftEdge) {
            levelCameraX = -leftEdge - 1;
        }
        if (-levelCameraY <= topLimit) {
            levelCameraY = topEdge - 1;
        }
        if (-levelCameraX > rightEdge) {
            levelCameraX = -rightEdge;
        }
        if (-levelCameraY > bottomEdge) {
            levelCameraY = -bottomEdge;
        }
        if (-levelCameraX <= leftEdge && -levelCameraX >= rightEdge) {
            levelCameraX = -leftEdge - rightEdge >> 1;
        }
        if (-levelCameraY <= topLimit && -levelCameraY >= bottomEdge) {
            levelCameraY = -bottomEdge - topLimit >> 1;
        }
        if (mode != 0) {
            if (-cameraTargetX < leftEdge) {
                cameraTargetX = -leftEdge;
            }
            if (-cameraTargetX > rightEdge) {
                cameraTargetX = -rightEdge;
            }
            if (-cameraTargetY < topLimit) {
                cameraTargetY = topEdge;
            }
            if (-cameraTargetY > bottomEdge) {
                cameraTargetY = -bottomEdge;
            }
            return;
        }
        if (-cameraTargetX < 0) {
            cameraTargetX = 0;
        }
        if (-cameraTargetX > mapCols * tileWidth) {
            cameraTargetX = -mapCols * tileWidth;
        }
        if (-cameraTargetY < 0) {
            cameraTargetY = 0;
        }
        if (-cameraTargetY > mapRows * tileHeight) {
            cameraTargetY = -mapRows * tileHeight;
        }
    }

    private static void startCameraPan(int targetX, int targetY) {
        panFromX = levelCameraX;
        panFromY = levelCameraY;
        panToX = -targetX;
        panToY = -targetY;
        panStartTime = frameTime;
        panning = true;
    }

    // Scrolls the camera with the direction keys in fixed 15 ms steps.
    private static void scrollCamera() {
        int moveX = 0;
        int moveY = 0;
        scrollTimeAccum += frameDelta;
        while (scrollTimeAccum > 15) {
            boolean steerX = false;
            boolean steerY = false;
            if (scrollSpeedY > 9600) {
                scrollSpeedY = 9600;
            }
            if (scrollSpeedY < -9600) {
                scrollSpeedY = -9600;
            }
            if (scrollSpeedX > 9600) {
                scrollSpeedX = 9600;
            }
            if (scrollSpeedX < -9600) {
                scrollSpeedX = -9600;
            }
            if (scrollSpeedY > 0 && scrollSpeedY < 0) {
                scrollSpeedY = 0;
            }
            if (scrollSpeedX > 0 && scrollSpeedX < 0) {
                scrollSpeedX = 0;
            }
            if (scrollSpeedY < 0 && scrollSpeedY > 0) {
                scrollSpeedY = 0;
            }
            if (scrollSpeedX < 0 && scrollSpeedX > 0) {
                scrollSpeedX = 0;
            }
            if (isKeyHeld(262152)) {
                scrollSpeedY = -abs(scrollSpeedY -= 225);
                steerY = true;
            }
            if (isKeyHeld(262156)) {
                scrollSpeedY = abs(scrollSpeedY += 225);
                steerY = true;
            }
            if (isKeyHeld(262160)) {
                scrollSpeedX = abs(scrollSpeedX += 225);
                steerX = true;
            }
            if (isKeyHeld(262164)) {
                scrollSpeedX = -abs(scrollSpeedX -= 225);
                steerX = true;
            }
            if (scrollSpeedX > 0) {
                if (!steerX) {
                    scrollSpeedX -= 750;
                }
                if (scrollSpeedX < 0) {
                    scrollSpeedX = 0;
                }
            } else if (scrollSpeedX < 0) {
                if (!steerX) {
                    scrollSpeedX += 750;
                }
                if (scrollSpeedX > 0) {
                    scrollSpeedX = 0;
                }
            }
            if (scrollSpeedY > 0) {
                if (!steerY) {
                    scrollSpeedY -= 750;
                }
                if (scrollSpeedY < 0) {
                    scrollSpeedY = 0;
                }
            } else if (scrollSpeedY < 0) {
                if (!steerY) {
                    scrollSpeedY += 750;
                }
                if (scrollSpeedY > 0) {
                    scrollSpeedY = 0;
                }
            }
            moveX += scrollSpeedX;
            moveY += scrollSpeedY;
            scrollTimeAccum -= 15;
        }
        if (moveX > 32768) {
            moveX = 32768;
        }
        if (moveX < -32768) {
            moveX = -32768;
        }
        if (moveY > 32768) {
            moveY = 32768;
        }
        if (moveY < -32768) {
            moveY = -32768;
        }
        if (mode == 8) {
            moveX = 0;
            moveY = 0;
        }
        cameraTargetY += moveY;
        levelCameraX = cameraTargetX += moveX;
        levelCameraY = cameraTargetY;
        clampCamera();
    }


    private static void pickTarget(final int targetX, final int targetY) {
        int bestScore = Integer.MAX_VALUE;
        int bestDist = Integer.MAX_VALUE;
        int nearest = -1;
        int nearestDist = 2147483646;
        int second = -1;
        int secondDist = Integer.MAX_VALUE;
        // the two free nodes closest to the ship
        for (int n = 0; n < nodeCount; ++n) {
            if ((nodes[n].flags & 0xC) == 0x0 && !nodes[n].removed) {
                final int dx = nodes[n].x - pointerX >> 10;
                final int dy = nodes[n].y - pointerY >> 10;
                final int distSq = dx * dx + dy * dy;
                if (distSq < secondDist) {
                    if (distSq < nearestDist) {
                        second = nearest;
                        secondDist = nearestDist;
                        nearest = n;
                        nearestDist = distSq;
                    }
                    else {
                        second = n;
                        secondDist = distSq;
                    }
                }
            }
        }
        buildNodeA = nearest;
        buildNodeB = second;
        if (buildNodeA >= 0 && buildNodeB >= 0 && !isNeighbor(buildNodeA, buildNodeB)) {
            final Node node = nodes[buildNodeA];
            final Node node2 = nodes[buildNodeB];
            final int score = projectToSegment(targetX, targetY, node.x, node.y, node2.x, node2.y) & 0xFFFFFFC0;
            final int originX = nearestPointX;
            final int originY = nearestPointY;
            final int dirX = targetX - originX >> 5;
            final int dirY = targetY - originY >> 5;
            final int segX = node.x - node2.x >> 5;
            final int segY = node.y - node2.y >> 5;
            final int segLenSq = segX * segX + segY * segY >> 10;
            if (segLenSq < 12800) {
                int alignment = 0;
                if (segLenSq != 0) {
                    final int dot = segX * dirX + segY * dirY >> 10;
                    alignment = dot * dot / segLenSq;
                }
                bestDist = alignment;
                bestScore = score;
                pointedLink = -1;
            }
        }
        for (int link = 0; link < linkCount; ++link) {
            if (!links[link].removed) {
                final int score = distanceToLink(link, targetX, targetY) & 0xFFFFFFC0;
                if (score <= bestScore) {
                    final int originX = linkPointX;
                    final int originY = linkPointY;
                    final int offX = targetX - originX >> 5;
                    final int offY = targetY - originY >> 5;
                    final int length = sqrt(offX * offX + offY * offY);
                    int dirX = 0;
                    if (length != 0) {
                        dirX = (targetX - originX << 5) / length;
                    }
                    int dirY = 0;
                    if (length != 0) {
                        dirY = (targetY - originY << 5) / length;
                    }
                    final Node node3 = nodes[links[link].nodeA];
                    final Node node4 = nodes[links[link].nodeB];
                    final int segX = node3.x - node4.x >> 5;
                    final int segY = node3.y - node4.y >> 5;
                    final int cost = links[link].restLengthSq >> 10;
                    int alignment = 0;
                    if (cost != 0) {
                        final int dot = segX * dirX + segY * dirY >> 10;
                        alignment = dot * dot / cost;
                    }
                    if (score < bestScore || (score == bestScore && alignment < bestDist)) {
                        bestDist = alignment;
                        bestScore = score;
                        pointedLink = link;
                        buildNodeA = links[pointedLink].nodeA;
                        buildNodeB = links[pointedLink].nodeB;
                    }
                }
            }
        }
        if (pointedLink < 0) {
            return;
        }
        // try the neighbours of both ends of the chosen link
        final int endA = buildNodeA, endB = buildNodeB;
        for (int i = 0; i < 2; ++i) {
            int center;
            int other;
            if (i == 0) {
                center = endA;
                other = endB;
            }
            else {
                center = endB;
                other = endA;
            }
            for (int start = center * 15, k = start; k < start + 15 && adjacency[k] != -1; ++k) {
                final short neighbor = adjacency[k];
                if (!nodes[neighbor].removed) {
                    final Node node5 = nodes[other];
                    final Node node6 = nodes[neighbor];
                    if (other != neighbor && !isNeighbor(other, neighbor)) {
                        final int score = projectToSegment(targetX, targetY, node5.x, node5.y, node6.x, node6.y) & 0xFFFFFFC0;
                        if (score <= bestScore) {
                            final int originX = nearestPointX;
                            final int originY = nearestPointY;
                            final int offX = targetX - originX >> 5;
                            final int offY = targetY - originY >> 5;
                            final int length = sqrt(offX * offX + offY * offY);
                            int dirX = 0;
                            if (length != 0) {
                                dirX = (targetX - originX << 5) / length;
                            }
                            int dirY = 0;
                            if (length != 0) {
                                dirY = (targetY - originY << 5) / length;
                            }
                            final int segX = node5.x - node6.x >> 5;
                            final int segY = node5.y - node6.y >> 5;
                            final int segLenSq = segX * segX + segY * segY >> 10;
                            if (segLenSq < 12800) {
                                int alignment = 0;
                                if (segLenSq != 0) {
                                    final int dot = segX * dirX + segY * dirY >> 10;
                                    if (abs(dot) > 45000) {
                                        // scale down first to avoid overflow
                                        final int reduced = dot >> 5;
                                        if (segLenSq >> 5 != 0) {
                                            alignment = reduced * reduced / (segLenSq >> 5);
                                        }
                                        else {
                                            alignment = reduced * reduced / segLenSq << 5;
                                        }
                                    }
                                    else {
                                        alignment = dot * dot / segLenSq;
                                    }
                                }
                                if (score < bestScore || (score == bestScore && alignment < bestDist)) {
                                    bestDist = alignment;
                                    bestScore = score;
                                    pointedLink = findLink(other, neighbor);
                                    buildNodeA = other;
                                    buildNodeB = neighbor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void chooseCursorAction() {
        final int startX = pointerX;
        final int startY = pointerY;
        prevBuildNodeA = buildNodeA;
        prevBuildNodeB = buildNodeB;
        destX = startX;
        destY = startY;
        pickTarget(startX, startY);
        if (buildNodeA >= 0 && buildNodeB >= 0) {
            final int edge = findLink(buildNodeA, buildNodeB);
            int hasEdge = 0;
            if (buildNodeA >= 0 && buildNodeB >= 0 && edge >= 0) {
                hasEdge = 1;
            }
            buildAction = 1 - hasEdge;
            if (pointedLink >= 0 && distanceToLink(pointedLink, startX, startY) < 400 && buildAction != 1) {
                buildNodeA = links[pointedLink].nodeA;
                buildNodeB = links[pointedLink].nodeB;
                buildAction = 2;
            }
            int crossed = 0;
            if (buildAction == 0) {
                final int nodeA = buildNodeA;
                final int nodeB = buildNodeB;
                final int edgeAB = findLink(nodeA, nodeB);
                int bestDist = Integer.MAX_VALUE;
                for (int side = 0; side < 2; ++side) {
                    int center;
                    if (side == 0) {
                        center = nodeA;
                    }
                    else {
                        center = nodeB;
                    }
                    for (int start = center * 15, k = start; k < start + 15 && adjacency[k] != -1; ++k) {
                        final short neighbor = adjacency[k];
                        if (!nodes[neighbor].removed) {
                            final int px = destX;
                            final int py = destY;
                            // is the destination inside the triangle nodeA, nodeB, neighbor?
                            final int e1x = nodes[nodeB].y - nodes[nodeA].y >> 5;
                            final int e1y = nodes[nodeA].x - nodes[nodeB].x >> 5;
                            final int e2x = nodes[nodeA].y - nodes[neighbor].y >> 5;
                            final int e2y = nodes[neighbor].x - nodes[nodeA].x >> 5;
                            final int e3x = nodes[neighbor].y - nodes[nodeB].y >> 5;
                            final int e3y = nodes[nodeB].x - nodes[neighbor].x >> 5;
                            final int rx = px - nodes[nodeA].x >> 5;
                            final int ry = py - nodes[nodeA].y >> 5;
                            final int side1 = e1x * rx + e1y * ry;
                            final int side2 = e2x * rx + e2y * ry;
                            boolean inside;
                            if (side1 > 0 && side2 > 0 || side1 < 0 && side2 < 0) {
                                final int side3 = e3x * (px - nodes[nodeB].x >> 5) + e3y * (py - nodes[nodeB].y >> 5);
                                inside = side1 > 0 && side2 > 0 && side3 > 0 || side1 < 0 && side2 < 0 && side3 < 0;
                            }
                            else {
                                inside = false;
                            }
                            if (inside) {
                                final int edgeBN = findLink(nodeB, neighbor);
                                final int edgeAN = findLink(nodeA, neighbor);
                                crossed = 1;
                                buildAction = 3;
                                int dist;
                                if (edgeAB < 0 && (dist = nodeDistanceSq(nodeA, nodeB)) < bestDist) {
                                    buildNodeA = nodeA;
                                    buildNodeB = nodeB;
                                    buildAction = 1;
                                    bestDist = dist;
                                }
                                if (edgeBN < 0 && (dist = nodeDistanceSq(nodeB, neighbor)) < bestDist) {
                                    buildNodeA = nodeB;
                                    buildNodeB = neighbor;
                                    buildAction = 1;
                                    bestDist = dist;
                                }
                                if (edgeAN < 0 && (dist = nodeDistanceSq(nodeA, neighbor)) < bestDist) {
                                    buildNodeA = nodeA;
                                    buildNodeB = neighbor;
                                    buildAction = 1;
                                    bestDist = dist;
                                }
                            }
                        }
                    }
                }
            }
            if (buildNodeA >= 0 && buildNodeB >= 0) {
                if (buildAction == 1) {
                    final int dx = nodes[buildNodeA].x - nodes[buildNodeB].x >> 10;
                    final int dy = nodes[buildNodeA].y - nodes[buildNodeB].y >> 10;
                    final int trace = traceLine(nodes[buildNodeA].x, nodes[buildNodeA].y, nodes[buildNodeB].x, nodes[buildNodeB].y, false);
                    if (dx * dx + dy * dy > 19200 || trace == 1 || trace == 10) {
                        pointedLink = findNearestLink(startX, startY);
                        if (pointedLink < 0) {
                            int best = Integer.MAX_VALUE;
                            int first = -1;
                            int last = -1;
                            for (int j = 0; j < nodeCount; ++j) {
                                if (!nodes[j].removed && (nodes[j].flags & 0x8) == 0x0) {
                                    for (int k = j + 1; k < nodeCount; ++k) {
                                        if (!nodes[k].removed && (nodes[k].flags & 0x8) == 0x0) {
                                            final int ddx = nodes[j].x - nodes[k].x >> 10;
                                            final int ddy = nodes[j].y - nodes[k].y >> 10;
                                            if (ddx * ddx + ddy * ddy < 19200
                                                    && traceLine(nodes[j].x, nodes[j].y, nodes[k].x, nodes[k].y, false) == 0) {
                                                final int dist = projectToSegment(-cameraTargetX, -cameraTargetY, nodes[j].x, nodes[j].y, nodes[k].x, nodes[k].y);
                                                if (dist < best) {
                                                    best = dist;
                                                    first = j;
                                                    last = k;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (first != -1 && last != -1) {
                                buildNodeA = first;
                                buildNodeB = last;
                                buildAction = 0;
                            }
                            else {
                                buildNodeB = -1;
                                buildNodeA = -1;
                                buildAction = 3;
                            }
                        }
                        else {
                            buildNodeA = links[pointedLink].nodeA;
                            buildNodeB = links[pointedLink].nodeB;
                            buildAction = 0;
                        }
                    }
                }
                if (crossed != 0 && buildAction == 0) {
                    buildAction = 2;
                }
                if (buildAction == 1 && buildNodeA >= 0 && buildNodeB >= 0 && (nodes[buildNodeA].flags & 0x1) != 0x0 && (nodes[buildNodeB].flags & 0x1) != 0x0) {
                    buildAction = 0;
                }
                if (buildAction == 0) {
                    projectDestination();
                    clampDestination();
                    if (buildNodeA >= 0 && buildNodeB >= 0) {
                        final Node node = nodes[buildNodeA];
                        final Node node2 = nodes[buildNodeB];
                        final int midX = node.x + node2.x >> 1;
                        final int midY = node.y + node2.y >> 1;
                        final int trace = traceLine(midX, midY, destX, destY, true);
                        if (trace == 1 || trace == 10 || trace == 5 || trace == 3 || trace == 2 || trace == 4) {
                            // stop just short of the hit point, towards the midpoint
                            destX = hitX;
                            destY = hitY;
                            final int dx = destX - midX;
                            final int dy = destY - midY;
                            if (dx > 0) {
                                destX--;
                            }
                            if (dy > 0) {
                                destY--;
                            }
                            if (dx < 0) {
                                destX++;
                            }
                            if (dy < 0) {
                                destY++;
                            }
                        }
                    }
                    clampDestination();
                    pointedLink = findNearestLink(destX, destY);
                    if (pointedLink > -1 && distanceToLink(pointedLink, destX, destY) <= 4) {
                        buildAction = 3;
                    }
                    if (buildNodeA >= 0 && buildNodeB >= 0) {
                        final int dxA = nodes[buildNodeA].x - destX >> 5;
                        final int dyA = nodes[buildNodeA].y - destY >> 5;
                        int cross = dxA * (nodes[buildNodeB].y - destY >> 5) + dyA * (destX - nodes[buildNodeB].x >> 5);
                        if (cross < 0) {
                            cross = -cross;
                        }
                        if (cross < 4500) {
                            if ((nodes[buildNodeA].flags & 0x1) != 0x0 && (nodes[buildNodeB].flags & 0x1) != 0x0) {
                                buildAction = 3;
                            }
                            else if (!isReachable(buildNodeA, buildNodeB)) {
                                buildAction = 1;
                            }
                            else {
                                buildAction = 2;
                            }
                        }
                    }
                }
                if (buildAction == 2 && (links[findLink(buildNodeA, buildNodeB)].flags & 0x2) != 0x0) {
                    buildAction = 3;
                }
                if (buildAction == 1 && isNeighbor(buildNodeA, buildNodeB)) {
                    buildAction = 3;
                }
            }
        }
        else {
            buildNodeB = -1;
            buildNodeA = -1;
        }
        final int dx = -cameraTargetX - nodes[entryNode].x >> 10;
        final int dy = -cameraTargetY - (nodes[entryNode].y + 30720) >> 10;
        if (dx * dx + dy * dy < 2500 && !boardActive) {
            setCursorRingMode(4);
            setEngineState(2);
            pointedLink = -1;
            buildNodeB = -1;
            buildNodeA = -1;
            destX = -cameraTargetX;
            destY = -cameraTargetY;
            buildAction = 3;
        }
        else {
            setEngineState(0);
            if ((linksUsed >= linkBudget && buildAction == 1) || (linksUsed + 1 >= linkBudget && buildAction == 0)) {
                setCursorRingMode(2);
            }
            else if (buildAction == 0 || buildAction == 1) {
                setCursorRingMode(0);
            }
            else if (buildAction == 2) {
                setCursorRingMode(1);
            }
            else {
                setCursorRingMode(3);
            }
        }
    }

    private static void clampDestination() {
        final int midX = nodes[buildNodeA].x + nodes[buildNodeB].x >> 1;
        final int midY = nodes[buildNodeA].y + nodes[buildNodeB].y >> 1;
        final int dx = destX - midX >> 10;
        final int dy = destY - midY >> 10;
        final int distSq = dx * dx + dy * dy;
        if (distSq > 6400) {
            int length = sqrtBits(distSq);
            if (length == 0) {
                length = 1;
            }
            final int scale = 81920 / length;
            destX = midX + dx * scale;
            destY = midY + dy * scale;
        }
    }

    private static void projectDestination() {
        final int segX = nodes[buildNodeA].x - nodes[buildNodeB].x;
        final int segY = nodes[buildNodeA].y - nodes[buildNodeB].y;
        final int dx = destX - nodes[buildNodeA].x >> 10;
        final int dy = destY - nodes[buildNodeA].y >> 10;
        final int distSq = dx * dx + dy * dy;
        final int angle = vectorAngle(dx, dy);
        final int steered = steerAngle(angle, 96, segX, segY);
        int adjusted = 0;
        if (steered != angle) {
            adjusted = 1;
        }
        final short sin = sineTable[steered];
        final short cos = sineTable[steered + 128 & 0x1FF];
        final int length = sqrtBits(distSq);
        destX = nodes[buildNodeA].x + (sin * length >> 4);
        destY = nodes[buildNodeA].y - (cos * length >> 4);
        if (adjusted == 0) {
            final int dx2 = destX - nodes[buildNodeB].x >> 10;
            final int dy2 = destY - nodes[buildNodeB].y >> 10;
            final int distSq2 = dx2 * dx2 + dy2 * dy2;
            final int steered2 = steerAngle(vectorAngle(dx2, dy2), 96, -segX, -segY);
            final short sin2 = sineTable[steered2];
            final short cos2 = sineTable[steered2 + 128 & 0x1FF];
            final int length2 = sqrtBits(distSq2);
            destX = nodes[buildNodeB].x + (sin2 * length2 >> 4);
            destY = nodes[buildNodeB].y - (cos2 * length2 >> 4);
        }
    }

    private static void drawStatusIcon() {
        if (mode != 0) {
            return;
        }
        final int elapsed = frameTime - linksUsedChangeTime;
        int increased = 0;
        if (prevLinksUsed > linksUsed && elapsed < 200) {
            increased = 1;
        }
        int decreased = 0;
        if (prevLinksUsed < linksUsed && elapsed < 200) {
            decreased = 1;
        }
        int sprite = 582;
        if (increased != 0) {
            sprite = 585;
        }
        else if (decreased != 0) {
            sprite = 583;
        }
        else if (buildAction == 2) {
            sprite = 584;
        }
        drawSprite(sprite, (-cameraTargetX + levelCameraX) * 18 / tileWidth + 120, -(-cameraTargetY + levelCameraY) * 18 / tileHeight + 160, 3, (saveData[10] == 2) ? 4 : 0);
    }


    /** Tag of the PNG image data chunk. */

    /**
     * The x-coordinate of the world space that the center of the screen
     * corresponds to.
     */

    /**
     * The y-coordinate of the world space that the center of the screen
     * corresponds to.
     */

	private static void drawCursor()
	{
		if (mode != 0)
			return;

		int pointX = (120 + (18 * (destX + levelCameraX) / tileWidth));
		int pointY = (160 + (-(18 * (destY + levelCameraY) / tileHeight)));
		if (buildAction == 3)
		{
			drawCursorRing(-cameraTargetX, -cameraTargetY);
			return;
		}
		if (buildAction == 0)
			drawSprite(586, pointX, pointY, 3, 0);
		drawCursorRing(destX, destY);
	}

	private static void countBuiltLinks()
	{
		linksUsed = 0;
		for (int i = 0; i < linkCount; i++)
		{
			if (links[i].removed)
				continue;
            
			if (((nodes[links[i].nodeA].flags & 128) == 0) || ((nodes[links[i].nodeB].flags & 128) == 0))
				linksUsed++;
        }
	}

	private static void playStrainSounds()
	{
		for (int i = 0; i < linkCount; i++)
		{
			if (links[i].removed)
				continue;

			Node w1 = nodes[links[i].nodeA];
			Node w2 = nodes[links[i].nodeB];

			if (nextRandomAbs() % 10 != 0)
				continue;
			
			// Check for cases that are not totally offscreen
			int x1 = 120 + (18 * (w1.x + levelCameraX) / tileWidth);
            int y1 = 160 + (-(18 * (w1.y + levelCameraY) / tileHeight));
            if ((x1 < 0) || (x1 >= 240) || (y1 < 0) || (y1 >= 320))
				continue;

			int x2 = 120 + (18 * (w2.x + levelCameraX) / tileWidth);
            int y2 = 160 + (-(18 * (w2.y + levelCameraY) / tileHeight));
            if ((x2 < 0) || (x2 >= 240) || (y2 < 0) || (y2 >= 320))
				continue;
			
			int strain = links[i].strain;
			int lightness;
            if ((strain > -7500) && (strain < 7500))
			{
				// Only strain beyond the quiet range makes a sound.
				if (strain > 4000)
					lightness = ((strain - 4000) << 8) / 3500;
				else if (strain < -4000)
					lightness = ((-strain - 4000) << 8) / 3500;
				else
					lightness = 0;
			}
			else
				lightness = 255;

            if (lightness <= 0)
				continue;

			int r = nextRandomAbs() % 3;
            if (r == 0)
				playSound(31, 128, 1);
            else if (r == 1)
				playSound(32, 128, 1);
            else
				playSound(33, 128, 1);
        }
	}

	private static void drawLinks()
	{
		int t = (animPhase << 10) / 33;
        int odd = 1024 - t;
        for (int idx = 0; idx < linkCount; idx++)
		{
			if (links[idx].removed && (links[idx].fadeTime <= 0))
				continue;

			Node w1 = nodes[links[idx].nodeA];
			Node w2 = nodes[links[idx].nodeB];
			
			// Interpolate between the previous and the current positions
			int offset1 = ((w1.x * t) + (w1.prevX * odd)) >> 10;
			int offset2 = ((w1.y * t) + (w1.prevY * odd)) >> 10;
			int offset3 = ((w2.x * t) + (w2.prevX * odd)) >> 10;
			int offset4 = ((w2.y * t) + (w2.prevY * odd)) >> 10;
        	
			if (links[idx].fadeTime > 0)
				links[idx].fadeTime -= frameDelta;
			
			int x1 = offset1 + w1.offsetX;
			int y1 = offset2 + w1.offsetY;
			int x2 = offset3 + w2.offsetX;
			int y2 = offset4 + w2.offsetY;
			
			int pointX1 = (120 + (18 * (x1 + levelCameraX) / tileWidth));
			int pointY1 = (160 + (-(18 * (y1 + levelCameraY) / tileHeight)));
			int pointX2 = (120 + (18 * (x2 + levelCameraX) / tileWidth));
			int pointY2 = (160 + (-(18 * (y2 + levelCameraY) / tileHeight)));
			
			boolean cliff = ((((pointX1 >= 0) || (pointX2 >= 0)) && ((pointY1 >= 0) || (pointY2 >= 0)) && ((pointX1 <= 240) || (pointX2 <= 240)) && ((pointY1 <= 320) || (pointY2 <= 320))));
			if (!cliff)
				continue;

			if (links[idx].removed)
			{
				int color = (510 * links[idx].fadeTime / 150) & 255;
				graphics.setColor(color | (color << 8) | (color << 16));
				drawThickLine(pointX1, pointY1, pointX2, pointY2, 3, false);
				continue;
			}

			int strain = links[idx].strain;
			boolean disconnected = ((links[idx].flags & 1) != 0);
			
			// Figure out the color of the link
			int lightness;
            if ((strain > -7500) && (strain < 7500))
			{
                if (strain > 2000)
                {
                    // The link is compressed.
                    lightness = ((strain - 2000) << 8) / 5500;
                }
                else if (strain < -2000)
                {
                    // The link is stretched.
                    lightness = ((-strain - 2000) << 8) / 5500;
                }
                else
                {
                    // The link is at near rest
                    lightness = 0;
                }
            }
			else
				lightness = 255;
			
			int myX = pointX2 - pointX1;
			int myY = pointY2 - pointY1;
            int angle = vectorAngle(myX, myY) & 511;
            int dist = approxDistance(myX, myY);
            if (dist < 1) dist = 1;
            
            int incrDX = 5 * myX / dist;
            int incrDY = 5 * myY / dist;
            
            dist -= 10;

			int curX = pointX1 + incrDX;
			int curY = pointY1 + incrDY;

			// Shorten the span by the trimmed ends
			myX = myX - (incrDX << 1);
			myY = myY - (incrDY << 1);
			
			int count = (dist / 15) + 1;
			int multX = 0;
            if (count != 0)
				multX = (myX << 8) / count;
			int multY = 0;
			if (count != 0)
				multY = (myY << 8) / count;
			
			int idxRotation = ((angle + 4) >> 3) & 31;
            boolean mirror = false;

            if (idxRotation >= 16)
            {
                idxRotation -= 16;
                mirror = true;
            }

			int sprite = idxRotation + 387;
			
			int subX = curX << 8;
			int subY = curY << 8;
			
			// Disconnected links use the alternate sprite set
			if (disconnected)
				sprite += 64;

            if ((!disconnected) && (lightness > 0))
            {
                // The link has strain. Change the sprite to the
                // appropriate brightness. Brighten it up a bit first.
                lightness <<= 1;
                if (lightness > 255)
                    lightness = 255;

                sprite += ((lightness >> 2) & ~15);
            }
            
            // Draw the link
            for (int q = 0; q <= count; q++)
            {
                drawSprite(sprite, subX >> 8, subY >> 8, 3, mirror ? 1 : 0);
                subX += multX;
                subY += multY;
            }
            
			// Draw the marker at the middle of the link
			if (!disconnected)
			{
                if (lightness > 255) lightness = 255;
                int arrowAngle = vectorAngle(myX, myY) & 511;
                idxRotation = ((arrowAngle + 4) >> 3) & 31;
                mirror = false;

                if (idxRotation >= 16)
                {
                    idxRotation -= 16;
                    mirror = true;
                }

                // Pick the marker sprite with the proper brightness.
                sprite = (idxRotation + ((lightness >> 2) & ~15));
                multX = myX >> 1;
                multY = myY >> 1;
            
                for (int q = 0; q < 1; q++)
                {
                    curX += multX;
                    curY += multY;
                    drawSprite(sprite + 467, curX, curY, 3, mirror ? 1 : 0);
                }
            }
        }
	}

	/**
     * Draws the bodies.
     */
    private static void drawNodes()
	{
		// Highlight the bound joints unless an anchor was set within the last 400 ticks.
        int minDistance = ((frameTime - linkAddedTime) < (frameTime - linkRemovedTime)) ? (frameTime - linkAddedTime) : (frameTime - linkRemovedTime);
        boolean interfering = ((buildAction == 0) || (buildAction == 1)) && (minDistance < 400);

        interfering |= (buildAction == 2) && (minDistance < 400);
        interfering = !interfering;

		int t = (animPhase << 10) / 33;
        int odd = 1024 - t;
        int offset1 = 0;
        int offset2 = 0;
        
        graphics.setColor(8973926);
        
        // Draw the joints
        for (int idx = 0; idx < nodeCount; idx++)
		{
			if (nodes[idx].removed)
				continue;

			offset1 = ((nodes[idx].x * t) + (nodes[idx].prevX * odd)) >> 10;
			offset2 = ((nodes[idx].y * t) + (nodes[idx].prevY * odd)) >> 10;
			
			int x = offset1 + nodes[idx].offsetX;
			int y = offset2 + nodes[idx].offsetY;

			int pointX = (120 + (18 * (x + levelCameraX) / tileWidth));
			int pointY = (160 + (-(18 * (y + levelCameraY) / tileHeight)));
			
			// Make sure the joint is relevant
			if ((pointX < -6) || (pointX > 245) || (pointY < -7) || (pointY > 326) ||
                ((nodes[idx].flags & 4) != 0))
				continue;

			int sprite = ((nodes[idx].flags & 1) != 0) ? 363 : 357;
			
			// Animate recently created joints
			if (sprite == 357)
			{
				int popTime = (frameTime - nodes[idx].createdTime);
				if (popTime > 500)
					popTime = 500;
				sprite += 3 * (500 - popTime) / 500;
			}
			
			// Flagged joints that are not static use the alternate sprite.
			if (((nodes[idx].flags & 128) != 0) && ((nodes[idx].flags & 1) == 0))
				sprite += 3;

			if (interfering)
			{
				if ((buildAction == 2) && ((idx == buildNodeA) || (idx == buildNodeB)) && ((nodes[idx].flags & 1) == 0))
					sprite = 364;
				else if (((buildAction == 1) || (buildAction == 0)) && ((idx == buildNodeA) || (idx == buildNodeB)) && ((nodes[idx].flags & 1) == 0))
					sprite = 365;
			}

			drawSprite(sprite, pointX, pointY, 3, 0);
        }
	}

	private static void drawSelection()
	{
		int pointX = (120 + (18 * (destX + levelCameraX) / tileWidth));
        int pointY = (160 + (-(18 * (destY + levelCameraY) / tileHeight)));

		// Nothing is drawn in mode 3
		if (buildAction == 3)
			return;

        // Draw lines from the destination to each bound body
		if (buildAction == 0)
		{
			int pointX2 = 0;
			int pointY2 = 0;
			if (buildNodeA >= 0)
			{
				graphics.setColor(46335);

				pointX = (120 + (18 * (destX + levelCameraX) / tileWidth));
                pointY = (160 + (-(18 * (destY + levelCameraY) / tileHeight)));
				pointX2 = (120 + (18 * (nodes[buildNodeA].x + levelCameraX) / tileWidth));
                pointY2 = (160 + (-(18 * (nodes[buildNodeA].y + levelCameraY) / tileHeight)));
				
				drawThickLine(pointX, pointY, pointX2, pointY2, 2, true);
			}
			
			if (buildNodeB >= 0) {
				graphics.setColor(46335);

				pointX = (120 + (18 * (destX + levelCameraX) / tileWidth));
                pointY = (160 + (-(18 * (destY + levelCameraY) / tileHeight)));
				pointX2 = (120 + (18 * (nodes[buildNodeB].x + levelCameraX) / tileWidth));
                pointY2 = (160 + (-(18 * (nodes[buildNodeB].y + levelCameraY) / tileHeight)));
				
				drawThickLine(pointX, pointY, pointX2, pointY2, 2, true);
			}
			
			return;
		}
		
		// Draw a line connecting the two bound bodies.
		if (buildAction == 1)
			graphics.setColor(46335);
		else
			graphics.setColor(16711936);

		if ((buildNodeA >= 0) && (buildNodeB >= 0))
		{
			int pointX1 = (120 + (18 * (nodes[buildNodeA].x + levelCameraX) / tileWidth));
			int pointY1 = (160 + (-(18 * (nodes[buildNodeA].y + levelCameraY) / tileHeight)));
			int pointX2 = (120 + (18 * (nodes[buildNodeB].x + levelCameraX) / tileWidth));
			int pointY2 = (160 + (-(18 * (nodes[buildNodeB].y + levelCameraY) / tileHeight)));
			
			drawThickLine(pointX1, pointY1, pointX2, pointY2, 2, true);
		}

	}

    /**
     * Switches to the given screen and prepares its state.
     */
    private static void openLevelMenu(int screenId)
	{
		// Handle any initial states
		firstRunPending = false;

		closing = true;
		closeKind = screenId;

		if (screenId == 10)
		{
            dialogLines = 3;
            failCaptionId = -1;
            failHintId = -1;
            int numFallen = countFallenUnits();

            int p = 0;

            int numArrived = 0;

            // Count the units in state 4
            for (p = 0; p < 5; p++)
			{
				if (units[p].state == ST_AT_EXIT)
                    numArrived++;
            }

            if (numFallen == 5)
            {
                failCaptionId = 93;
                failHintId = 94;
            }
            else if ((numFallen > 1) && (numArrived < 4))
            {
                failCaptionId = 87;
                failHintId = 88;
            }
            else if (numArrived == 4)
            {
                failCaptionId = 89;
                failHintId = 90;
            }
            else if (numFallen <= 1)
            {
                failCaptionId = 91;
                failHintId = 92;
            }

            layoutHintDialog();
            clearSoundQueue();

            stopMusic();
            pausedScreen = screenId;
            hintNeedsLayout = false;
            pauseState = -1;
			setPauseState(4);
            return;
        }
		
		if (screenId == 14)
        {
            lastFrameTick = frameTime;
            needsReset = true;
			return;
        }
		
		// Prepare the state of the current level
		if ((screenId == 8) || (screenId == 9))
		{
			pressedIndex = -1;
			setResultPhase(0);

			int i = 0;
			LevelRecord record = null;

			animPhase = 0;
			starSoundPlayed = new boolean[5];
			for (i = 0; i < 5; i++)
				starSoundPlayed[i] = false;

			record = levelRecords[((boardIndex * 3 * 3) + (levelRow * 3) + (levelColumn))];
			levelWasCompleted = (record.status != 0);
			goalWasReached = (record.statusA != 0);
			hitIndex = -1;
			previousScreenId = -1;
			currentScreenId = -1;
			startTime = frameTime;

			return;
		}
	}


    private static void setState(int newMode) {
        if (mode == 6) {
            return;
        }
        if (mode != newMode) {
            clearKeys();
        }
        if (newMode == 8 && mode != 8) {
            startCameraPan(nodes[entryNode].x, nodes[entryNode].y);
            selectionTimer = 0;
        }
        if (mode == 4 || mode == 3) {
            setSelection(0, true);
        }
        if ((mode == 4 || mode == 3) && newMode == 0) {
            for (int i = 0; i < linkBudget - linksUsed; i += 2) {
                addScreenEmitter(17, rowY(i), 30, 100, 1, 1100 + ease(450, 0, linkBudget - i, linkBudget, 0));
            }
        }
        if ((mode == 8 || mode == 4 || mode == 3) && newMode == 0) {
            queueSound(23, 100, false, 128);
        }
        if (newMode == 5 && mode != 5) {
            queueSound(15, 1500, false, 131);
        }
        if (newMode == 6 && mode != 6) {
            playSound(18, 131, 1);
        }
        if (newMode == 2 && mode != 2) {
            for (int i = 0; i < 500; i++) {
                pathNodes[i] = -1;
            }
            for (int i = 0; i < 5; i++) {
                pathLengths[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                bodyRemoved[i] = false;
            }
            lastUnitProgressTime = frameTime;
            frameTick = 0;
            spawnTimer = 2000 - getMaxDelay() - 1250;
            collectedCount = 0;
            animPhase = 0;
            for (int i = 0; i < 5; i++) {
                panelSlots[i].previousState = -1;
                panelSlots[i].state = 0;
                panelSlots[i].stateTime = frameTime;
            }
        }
        if (newMode == 1 || newMode == 2) {
            if (!boardActive) {
                saveData[8]++;
                saveSettings();
                levelStartTime = frameTime;
                scrollPosX = 245760;
                scrollEndX = 245775;
                scrollVelocity = scrollPosX;
                timeRecorded = false;
                boardActive = true;
                for (int i = 0; i < nodeCount; i++) {
                    if (!nodes[i].removed) {
                        nodes[i].prevX = nodes[i].x;
                        nodes[i].prevY = nodes[i].y;
                        nodes[i].restX = nodes[i].x;
                        nodes[i].restY = nodes[i].y;
                        nodes[i].forceX = 0;
                        nodes[i].forceY = 0;
                    }
                }
                for (int i = 0; i < linkCount; i++) {
                    Link link = links[i];
                    links[i].strain = 0;
                    link.tension = 0;
                }
                animPhase = 0;
                collectedCount = 0;
                nodePairsBuilt = false;
                graphChanged = true;
                buildNodePairs();
                resetUnits();
                saveBuilding();
                allAtExit = false;
                runStartNodes = new NodeState[nodeCount];
                runStartLinks = new LinkState[linkCount];
                for (int i = 0; i < nodeCount; i++) {
                    runStartNodes[i] = new NodeState();
                }
                for (int i = 0; i < linkCount; i++) {
                    runStartLinks[i] = new LinkState();
                }
                activeTiles = 0;
                for (int i = 0; i < linkCount; i++) {
                    if (!links[i].removed) {
                        activeTiles++;
                    }
                }
                copyBuildingTo(runStartNodes, runStartLinks);
                // Sort each node's adjacency row in descending order
                int base = 0;
                for (int i = 0; i < nodeCount; i++) {
                    for (int j = 1; j < 15; j++) {
                        short key = adjacency[base + j];
                        int k = j - 1;
                        while (k >= 0 && adjacency[base + k] < key) {
                            adjacency[base + k + 1] = adjacency[base + k];
                            k--;
                        }
                        adjacency[base + k + 1] = key;
                    }
                    base += 15;
                }
                graphChanged = true;
                nodePairsBuilt = false;
            }
            hintShown = false;
        }
        if (newMode == 3 && mode != 3) {
            closeDialog();
        }
        if (newMode != 4 && mode == 4) {
            playSound(53, 128, 1);
        }
        if (newMode == 4 && mode != 4) {
            curveIndex = 0;
            curveFrac = 0;
            curveBase = frameTime;
            curveLength = 2;
            // Camera waypoints as x/y pairs, clamped to the map bounds below
            int i = 0;
            flyoverWaypoints[0] = 0;
            flyoverWaypoints[i++] = nodes[entryNode].x;
            flyoverWaypoints[i++] = nodes[entryNode].y;
            if (extraAX != -1 && extraAY != -1) {
                flyoverWaypoints[i++] = extraAX;
                flyoverWaypoints[i++] = extraAY;
                curveLength++;
            }
            if (exitTileX != -1 && exitTileY != -1) {
                flyoverWaypoints[i++] = exitTileX;
                flyoverWaypoints[i++] = exitTileY;
                curveLength++;
            }
            if (bonusTileX != -1 && bonusTileY != -1) {
                flyoverWaypoints[i++] = bonusTileX;
                flyoverWaypoints[i++] = bonusTileY;
                curveLength++;
            }
            flyoverWaypoints[i++] = nodes[exitNode].x;
            flyoverWaypoints[i] = nodes[exitNode].y;
            int minX = abs(120 * tileWidth / 18) + tileWidth;
            int minY = abs(-160 * tileHeight / 18) + tileHeight;
            int loMinX = minX;
            int loMaxX = tileWidth * mapCols - minX;
            int loMinY = minY;
            int loMaxY = tileHeight * mapRows - minY;
            for (int j = 0; j < curveLength; j++) {
                if (flyoverWaypoints[j << 1] < loMinX) {
                    flyoverWaypoints[j << 1] = loMinX;
                }
                if (flyoverWaypoints[j << 1] > loMaxX) {
                    flyoverWaypoints[j << 1] = loMaxX;
                }
                if (flyoverWaypoints[(j << 1) + 1] > loMaxY) {
                    flyoverWaypoints[(j << 1) + 1] = loMaxY;
                }
                if (flyoverWaypoints[(j << 1) + 1] < loMinY) {
                    flyoverWaypoints[(j << 1) + 1] = loMinY;
                }
            }
            closeDialog();
        }
        if ((newMode == 1 || newMode == 2) && mode == 0) {
            queueSound(23, 600, false, 128);
        }
        if (newMode == 0 && mode == 2) {
            playSound(23, 128, 1);
        }
        if (newMode == 1 && mode != 1) {
            animPhase = 0;
            cueTimer = 0;
        }
        if (newMode == 6 && mode != 6) {
            recordGameTime(false);
            pendingResult = 2;
            playSound(24, 130, 1);
        }
        if (newMode == 0 && (mode == 3 || mode == 4)) {
            startCameraPan(buildViewX, buildViewY);
        }
        if (newMode == 5 && mode != 5) {
            pendingResult = 1;
            int alive = 0;
            for (int i = 0; i < creatureCount; i++) {
                if (creatures[i].captured) {
                    alive++;
                }
            }
            int offsetY = -160 * tileHeight / 18 - levelCameraY + levelCameraY;
            int viewX = nodes[exitNode].x;
            int viewY = nodes[exitNode].y - offsetY / 3;
            startCameraPan(viewX, viewY);
            if (levelRow == 0 && levelColumn == 0 && boardIndex == 0) {
                saveData[18] = 1;
                saveSettings();
            }
            if (levelRow >= 0 && levelColumn >= 0) {
                LevelRecord record;
                (record = levelRecords[boardIndex * 3 * 3 + levelRow * 3 + levelColumn]).completed = true;
                if (alive > record.progress) {
                    record.progress = alive;
                }
                if (alive >= record.goal && linkBudget - linksUsed > record.bonusProgress) {
                    record.bonusProgress = linkBudget - linksUsed;
                }
                saveMission(boardIndex, levelRow, levelColumn, record, true);
            }
            recordGameTime(true);
            playSound(26, 130, 1);
        }
        if (newMode == 0 && mode != 0 || newMode == 4 && mode != 3) {
            if (boardActive) {
                boardActive = false;
                if (!timeRecorded) {
                    levelStartTime = frameTime;
                    timeRecorded = true;
                }
                restoreBuilding(runStartNodes, runStartLinks, runStartNodes.length, runStartLinks.length);
                int runStartNodeCount = runStartNodes.length;
                int runStartLinkCount = runStartLinks.length;
                for (int i = 0; i < runStartNodeCount; i++) {
                    runStartNodes[i] = null;
                }
                for (int i = 0; i < runStartLinkCount; i++) {
                    runStartLinks[i] = null;
                }
                runStartNodes = null;
                runStartLinks = null;
                runStartNodes = null;
                runStartLinks = null;
                countBuiltLinks();
            }
            for (int i = 0; i < creatureCount; i++) {
                creatures[i].x = creatures[i].homeX;
                creatures[i].y = creatures[i].homeY;
                creatures[i].removed = false;
                creatures[i].captured = false;
                creatures[i].owner = -1;
                creatures[i].linkIndex = -1;
                markOccupied(i, false);
            }
        }
        if (mode == 2 && newMode == 0) {
            for (int i = 0; i < 5; i++) {
                bodyRemoved[i] = false;
            }
            unitTotal = 0;
        }
        if (newMode == 0) {
            hintShown = true;
        }
        if (newMode == 0 || newMode == 3 || newMode == 4) {
            setEngineState(0);
        }
        modeStartClock = levelTime;
        phaseStartT = cooldownStart;
        prevState = mode;
        mode = newMode;
    }

    private static int rowY(int index) {
        return 59 + (index << 2) + 2;
    }

    private static void applyCursorAction() {
        chooseCursorAction();
        if (linksUsed + 1 >= linkBudget && buildAction == 0) {
            buildAction = 3;
        }
        if (engineState == 2) {
            setState(2);
            return;
        }
        if (buildAction == 0) {
            if (buildNodeA >= 0 && buildNodeB >= 0 && linksUsed + 1 < linkBudget) {
                prevLinksUsed = linksUsed;
                linksUsedChangeTime = frameTime;
                linksUsed += 2;
                int newNode = addNode(destX, destY);
                addLink(buildNodeA, newNode);
                addLink(newNode, buildNodeB);
                nodes[newNode].createdTime = frameTime;
                int ax = nodes[buildNodeA].x + nodes[newNode].x >> 1;
                int ay = nodes[buildNodeA].y + nodes[newNode].y >> 1;
                int spawnX = ax;
                int spawnSize = 2;
                spawnParticleGroup(2, spawnX, ay, false);
                int bx = nodes[buildNodeB].x + nodes[newNode].x >> 1;
                int by = nodes[buildNodeB].y + nodes[newNode].y >> 1;
                int spawnX2 = bx;
                int spawnSize2 = 2;
                spawnParticleGroup(2, spawnX2, by, false);
                linkAddedTime = frameTime;
            }
            return;
        }

        if (buildAction == 1) {
            if (buildNodeA >= 0 && buildNodeB >= 0 && linksUsed < linkBudget) {
                prevLinksUsed = linksUsed;
                linksUsedChangeTime = frameTime;
                linksUsed++;
                addLink(buildNodeA, buildNodeB);
                nodes[buildNodeA].createdTime = frameTime;
                nodes[buildNodeB].createdTime = frameTime;
                int ax = nodes[buildNodeA].x + nodes[buildNodeB].x >> 1;
                int ay = nodes[buildNodeA].y + nodes[buildNodeB].y >> 1;
                int spawnX = ax;
                int spawnSize = 2;
                spawnParticleGroup(2, spawnX, ay, false);
                linkAddedTime = frameTime;
            }
            return;
        }

        if (buildAction == 2) {
            int edgeIndex;
            if ((edgeIndex = findLink(buildNodeA, buildNodeB)) >= 0) {
                prevLinksUsed = linksUsed;
                linksUsedChangeTime = frameTime;
                linksUsed--;
                breakLink(edgeIndex, true);
                addScreenEmitter(15, 33, 30, 100, 1, 750);
                addScreenEmitter(17, rowY(linkBudget - linksUsed - 1), 30, 100, 1, 750);
                int ax = nodes[buildNodeA].x + nodes[buildNodeB].x >> 1;
                int ay = nodes[buildNodeA].y + nodes[buildNodeB].y >> 1;
                int spawnX = ax;
                int spawnSize = 1;
                spawnParticleGroup(1, spawnX, ay, false);
                linkRemovedTime = frameTime;
            }
            return;
        }

        if (buildAction == 3 && cursorRingMode == 2) {
            prevLinksUsed = -1;
            linksUsedChangeTime = frameTime;
        }
    }

    private static void setEngineState(int state) {
        if (state != engineState) {
            engineState = state;
            engineStateTime = frameTime;
            if (state == 1) {
                int startX = nodes[entryNode].x;
                int startY = nodes[entryNode].y;
                int spawnX = startX;
                int spawnSize = 7;
                spawnParticleGroup(7, spawnX, startY, false);
            }
        }
    }

    private static int countUnitsAtNode(int node) {
        int count = 0;
        for (int i = 0; i < unitTotal; i++) {
            Unit unit;
            if ((unit = units[i]).waypointIndex != -1) {
                int nodeA;
                if ((nodeA = pathNodes[unit.pathIndex * 100 + unit.waypointIndex]) == node) {
                    count++;
                }
                int nodeB;
                if (unit.waypointIndex < pathLengths[unit.pathIndex] - 1 && (nodeB = pathNodes[unit.pathIndex * 100 + unit.waypointIndex + 1]) == node) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void releaseArrays() {

        adjacency = null;
        candidateBuf = null;

        for (int i = 0; i < nodeCount; i++) {
            storedNodes[i] = null;
        }
        for (int i = 0; i < linkCount; i++) {
            storedLinks[i] = null;
        }
        storedNodes = null;
        storedLinks = null;
        adjacencyCosts = null;
        blockedFlags = null;
        for (int i = 0; i < 140; i++) {
            nodes[i] = null;
        }
        nodes = null;
        for (int i = 0; i < 50; i++) {
            links[i] = null;
        }
        links = null;
        nodeUsed = null;
        bestCost = null;
        bestPrev = null;

    }

    // Pairs up nearby nodes that have a clear straight or L-shaped path between them
    private static void buildNodePairs() {
        if (nodePairsBuilt) {
            return;
        }
        for (int i = 0; i < nodeCount * 15; i++) {
            adjacencyCosts[i] = -1;
        }
        for (int i = 0; i < nodeCount; i++) {
            if (!nodes[i].removed) {
                int ax = nodes[i].x;
                int ay = nodes[i].y;
                int cellX = ax >> 10;
                int cellY = ay >> 10;
                for (int j = i + 1; j < nodeCount; j++) {
                    if (!nodes[j].removed) {
                        int bx = nodes[j].x;
                        int by = nodes[j].y;
                        int cellX2 = bx >> 10;
                        int cellY2 = by >> 10;
                        int deltaX = cellX2 - cellX;
                        int deltaY = cellY2 - cellY;
                        int distSq;
                        if (abs(deltaX) + abs(deltaY) <= 150 && (distSq = deltaX * deltaX + deltaY * deltaY) <= 22500) {
                            if (traceLine(ax, ay, bx, by, false) == 0
                                    || traceLine(ax, ay, ax, by, false) == 0 && traceLine(ax, by, bx, by, false) == 0
                                    || traceLine(ax, ay, bx, ay, false) == 0 && traceLine(bx, ay, bx, by, false) == 0) {
                                int found = 0;
                                int start;
                                for (int k = start = j * 15; k < start + 15; k++) {
                                    if (adjacency[k] == i) {
                                        found = 1;
                                        break;
                                    }
                                    if (adjacency[k] == -1) {
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    int start1;
                                    for (int k = start1 = i * 15; k < start1 + 15; k++) {
                                        if (adjacencyCosts[k] == -1) {
                                            adjacencyCosts[k] = (short) j;
                                            break;
                                        }
                                    }
                                    int start2;
                                    for (int k = start2 = j * 15; k < start2 + 15; k++) {
                                        if (adjacencyCosts[k] == -1) {
                                            adjacencyCosts[k] = (short) i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        nodePairsBuilt = true;
        graphChanged = true;
    }

    private static void copyBuildingTo(NodeState[] nodeStates, LinkState[] linkStates) {
        for (int i = 0; i < nodeCount; i++) {
            nodeStates[i].x = nodes[i].x;
            nodeStates[i].y = nodes[i].y;
            nodeStates[i].flags = nodes[i].flags;
            nodeStates[i].removed = nodes[i].removed;
        }
        for (int i = 0; i < linkCount; i++) {
            linkStates[i].nodeA = links[i].nodeA;
            linkStates[i].nodeB = links[i].nodeB;
            linkStates[i].removed = links[i].removed;
            linkStates[i].state = links[i].state;
        }
    }

    private static boolean writeBuilding() {
        copyBuildingTo(storedNodes, storedLinks);
        try {
            dataOut.writeByte(1);
            dataOut.writeInt(nodeCount);
            dataOut.writeInt(linkCount);
            for (int i = 0; i < nodeCount; i++) {
                dataOut.writeBoolean(storedNodes[i].removed);
                if (!storedNodes[i].removed) {
                    dataOut.writeInt(storedNodes[i].x);
                    dataOut.writeInt(storedNodes[i].y);
                    dataOut.writeInt(storedNodes[i].flags);
                }
            }
            for (int i = 0; i < linkCount; i++) {
                dataOut.writeBoolean(storedLinks[i].removed);
                if (!storedLinks[i].removed) {
                    dataOut.writeInt(storedLinks[i].nodeA);
                    dataOut.writeInt(storedLinks[i].nodeB);
                    dataOut.writeInt(storedLinks[i].state);
                }
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private static boolean readBuilding() {
        try {
            byte readByte;
            if ((readByte = dataIn.readByte()) != 1) {
                byteInput = null;
                dataIn = null;
                return false;
            }
            int nodeTotal = dataIn.readInt();
            int linkTotal = dataIn.readInt();
            for (int i = 0; i < nodeTotal; i++) {
                int x = -1;
                int y = -1;
                int nodeFlags = 0;
                boolean disabled;
                if (!(disabled = dataIn.readBoolean())) {
                    x = dataIn.readInt();
                    y = dataIn.readInt();
                    nodeFlags = dataIn.readInt();
                }
                storedNodes[i].x = x;
                storedNodes[i].y = y;
                storedNodes[i].flags = nodeFlags;
                storedNodes[i].removed = disabled;
            }

            for (int i = 0; i < linkTotal; i++) {
                boolean disabled = dataIn.readBoolean();
                int from = -1;
                int to = -1;
                int state = 0;
                if (!disabled) {
                    from = dataIn.readInt();
                    to = dataIn.readInt();
                    state = dataIn.readInt();
                }
                storedLinks[i].nodeA = from;
                storedLinks[i].nodeB = to;
                storedLinks[i].state = state;
                storedLinks[i].removed = disabled;
            }
            restoreBuilding(storedNodes, storedLinks, nodeTotal, linkTotal);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private static void restoreBuilding(NodeState[] nodeStates, LinkState[] linkStates, int newNodeCount, int newLinkCount) {
        for (int i = 0; i < 2100; i++) {
            adjacency[i] = -1;
        }

        for (int i = 0; i < 2100; i++) {
            adjacencyCosts[i] = -1;
        }

        nodeCount = 0;
        linkCount = 0;

        for (int i = 0; i < newNodeCount; i++) {
            if (!nodeStates[i].removed) {
                initNode(nodeStates[i].x, nodeStates[i].y, i);
            }
            nodes[i].flags = nodeStates[i].flags;
            nodes[i].removed = nodeStates[i].removed;
        }
        for (int i = 0; i < newLinkCount; i++) {
            if (!linkStates[i].removed) {
                initLink(linkStates[i].nodeA, linkStates[i].nodeB, i);
            }
            links[i].removed = linkStates[i].removed;
            links[i].state = linkStates[i].state;
        }
        nodeCount = newNodeCount;
        linkCount = newLinkCount;
    }

    private static void initNode(int x, int y, int index) {
        Node node = nodes[index];
        Node node1 = nodes[index];
        nodes[index].restX = x;
        node1.prevX = x;
        node.x = x;
        Node node2 = nodes[index];
        Node node3 = nodes[index];
        nodes[index].restY = y;
        node3.prevY = y;
        node2.y = y;
        Node node4 = nodes[index];
        nodes[index].forceY = 0;
        node4.forceX = 0;
        nodes[index].flags = 0;
        nodes[index].degree = 0;
        nodes[index].removed = false;
        nodes[index].stress = 0;
        nodes[index].createdTime = frameTime;
        int start;
        for (int i = start = index * 15; i < start + 15; i++) {
            adjacency[i] = -1;
        }
        for (int i = start; i < start + 15; i++) {
            adjacencyCosts[i] = -1;
        }
        nodePairsBuilt = false;
    }

    // 15 neighbour slots per node, -1 marks the end of the list
    // length-prefixed records

    private static boolean isNeighbor(int node, int other) {
        int start = node * 15;
        int end = start + 15;
        for (int k = start; k < end && adjacency[k] != -1; k++) {
            if (adjacency[k] == other) {
                return true;
            }
        }
        return false;
    }

    private static int addNode(int x, int y) {
        int index = nodeCount;
        for (int k = 0; k < nodeCount; k++) {
            if (nodes[k].removed) {
                index = k;
                break;
            }
        }
        initNode(x, y, index);
        if (index == nodeCount) {
            nodeCount++;
        }
        if (nodeCount == 140) {
            nodeCount--;
        }
        graphChanged = true;
        nodePairsBuilt = false;
        return index;
    }

    private static void removeNode(int index) {
        if ((nodes[index].flags & 1) == 0 && (!protectMarkedNodes || (nodes[index].flags & 0x80) == 0)) {
            nodes[index].removed = true;
            nodes[index].flags = 13;
            graphChanged = true;
            nodePairsBuilt = false;
            return;
        }
    }

    private static int nodeDistanceSq(int from, int to) {
        int dx = nodes[to].x - nodes[from].x >> 5;
        int dy = nodes[to].y - nodes[from].y >> 5;
        return dx * dx + dy * dy;
    }

    private static int findNearestNode(int x, int y, int maxDist) {
        int best = -1;
        int bestDistSq = maxDist * maxDist;
        for (int k = 0; k < nodeCount; k++) {
            if (!nodes[k].removed && (nodes[k].flags & 8) == 0) {
                int dx = x - nodes[k].x >> 10;
                int dy = y - nodes[k].y >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                    best = k;
                    bestDistSq = distSq;
                }
            }
        }
        return best;
    }

    // nearest node reachable by a straight line or an axis-aligned corner path
    private static int findVisibleNode(int x, int y) {
        int best = -1;
        int bestDistSq = 22500;
        for (int k = 0; k < nodeCount; k++) {
            if (!nodes[k].removed) {
                int nx = nodes[k].x;
                int ny = nodes[k].y;
                int dx = x - nx >> 10;
                int dy = y - ny >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < bestDistSq && (traceLine(x, y, nx, ny, false) == 0
                        || traceLine(x, y, x, ny, false) == 0 && traceLine(x, ny, nx, ny, false) == 0
                        || traceLine(x, y, nx, y, false) == 0 && traceLine(nx, y, nx, ny, false) == 0)) {
                    best = k;
                    bestDistSq = distSq;
                }
            }
        }
        return best;
    }

    private static int findLink(int first, int second) {
        if (first >= 0 && second >= 0) {
            boolean linked = false;
            for (int k = first * 15; k < (first + 1) * 15; k++) {
                if (adjacency[k] == second) {
                    linked = true;
                }
            }
            if (!linked) {
                return -1;
            }
            for (int k = 0; k < linkCount; k++) {
                if (!links[k].removed && (first == links[k].nodeA && second == links[k].nodeB
                        || second == links[k].nodeA && first == links[k].nodeB)) {
                    return k;
                }
            }
            return -1;
        }
        return -1;
    }

    private static int distanceToLink(int linkIndex, int x, int y) {
        Link link = links[linkIndex];
        Node from = nodes[link.nodeA];
        Node to = nodes[link.nodeB];
        int distance = projectToSegment(x, y, from.x, from.y, to.x, to.y);
        linkPointX = nearestPointX;
        linkPointY = nearestPointY;
        return distance;
    }

    private static int findNearestLink(int x, int y) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int k = 0; k < linkCount; k++) {
            int distance;
            if (!links[k].removed && (distance = distanceToLink(k, x, y)) < bestDistance) {
                bestDistance = distance;
                best = k;
            }
        }
        return best;
    }

    private static void initLink(int first, int second, int index) {
        links[index].removed = true;
        if (first != -1 && second != -1) {
            links[index].nodeA = first;
            links[index].nodeB = second;
            links[index].restLengthSq = first != -1 && second != -1 ? nodeDistanceSq(first, second) : -1;
            links[index].tension = 0;
            links[index].strain = 0;
            links[index].removed = false;
            links[index].createdTime = frameTime;
            links[index].age = 0;
            int startA = first * 15;
            int endA = startA + 15;
            int slotA;
            for (slotA = startA; slotA < endA && adjacency[slotA] != -1 && !nodes[adjacency[slotA]].removed; slotA++) {}
            adjacency[slotA] = (short) second;
            int startB = second * 15;
            int endB = startB + 15;
            int slotB;
            for (slotB = startB; slotB < endB && adjacency[slotB] != -1 && !nodes[adjacency[slotB]].removed; slotB++) {}
            adjacency[slotB] = (short) first;
            nodes[first].degree++;
            nodes[second].degree++;
            graphChanged = true;
            return;
        }
    }

    private static int addLink(int first, int second) {
        if (nodes[first].degree < 15 && nodes[second].degree < 15) {
            if ((nodes[first].flags & 8) == 0 && (nodes[second].flags & 8) == 0) {
                int index = linkCount;
                for (int k = 0; k < linkCount; k++) {
                    if (links[k].removed) {
                        index = k;
                        break;
                    }
                }
                initLink(first, second, index);
                if (index == linkCount && ++linkCount == 50) {
                    linkCount--;
                }
                return index;
            }
            return -1;
        }
        return -1;
    }

    private static void breakLink(int index, boolean withEffect) {
        Node first = nodes[links[index].nodeA];
        if (--first.degree <= 0) {
            if (withEffect && (first.flags & 1) == 0 && (!protectMarkedNodes || (first.flags & 0x80) == 0)) {
                spawnParticleGroup(5, first.x, first.y, false);
            }
            removeNode(links[index].nodeA);
        }
        Node second = nodes[links[index].nodeB];
        if (--second.degree <= 0) {
            if (withEffect && (second.flags & 1) == 0 && (!protectMarkedNodes || (second.flags & 0x80) == 0)) {
                spawnParticleGroup(5, second.x, second.y, false);
            }
            removeNode(links[index].nodeB);
        }
        int nodeA = links[index].nodeA;
        int nodeB = links[index].nodeB;
        links[index].fadeTime = 150;
        links[index].removed = true;
        int startA = nodeA * 15;
        int startB = nodeB * 15;
        int lastA = startA + nodes[nodeA].degree;
        int lastB = startB + nodes[nodeB].degree;
        // move the last neighbour into the freed slot
        for (int k = startA; k < lastA; k++) {
            if (adjacency[k] == nodeB) {
                adjacency[k] = adjacency[lastA];
                break;
            }
        }
        adjacency[lastA] = -1;
        for (int k = startB; k < lastB; k++) {
            if (adjacency[k] == nodeA) {
                adjacency[k] = adjacency[lastB];
                break;
            }
        }
        adjacency[lastB] = -1;
        graphChanged = true;
    }

    // places fixed nodes along the undersides of solid tiles
    private static void createGroundAnchors() {
        int tile = 0;
        for (int row = 0; row < mapRows; row++) {
            int gap = 0;
            for (int col = 0; col < mapCols; col++) {
                int type = tileTypes[mapTiles[tile] & 0xFFFF];
                boolean solid = type == 1 || type == 2 || type == 3 || type == 5 || type == 4;
                if (solid && row < mapRows - 1 && type != 10) {
                    int below = tileTypes[mapTiles[tile + mapCols] & 0xFFFF];
                    boolean belowBlocked = below == 1 || below == 2 || below == 3 || below == 5 || below == 4 || below == 10;
                    if (!belowBlocked) {
                        int right = 1;
                        if (col < mapCols - 1) {
                            right = tileTypes[mapTiles[tile + 1] & 0xFFFF];
                        }
                        int belowRight = 1;
                        if (col < mapCols - 1) {
                            belowRight = tileTypes[mapTiles[tile + 1 + mapCols] & 0xFFFF];
                        }
                        boolean belowRightSolid = belowRight == 1 || belowRight == 2 || belowRight == 3
                                || belowRight == 5 || belowRight == 4;
                        boolean edge = belowRightSolid || right != 1;
                        if (gap % 3 == 0 || edge) {
                            int x = col * tileWidth + (tileWidth >> 1);
                            int y = (row + 1) * tileHeight + 1024;
                            int near = findVisibleNode(x, y);
                            int dx = near != -1 ? x - nodes[near].x >> 5 : -1;
                            int dy = near != -1 ? y - nodes[near].y >> 5 : -1;
                            if (near == -1 || (nodes[near].flags & 0x10) != 0 || (nodes[near].flags & 1) == 0
                                    || dx * dx + dy * dy >= 2250000) {
                                int added = addNode(x, y);
                                nodes[added].flags |= 0x1d;
                            }
                        }
                        gap++;
                        if (edge) {
                            gap = 0;
                        }
                    }
                }
                tile++;
            }
        }
    }

    private static int findNearestBody(int node, int maxDistSq, boolean checkAll) {
        int nx = nodes[node].x;
        int ny = nodes[node].y;
        int bestDistSq = maxDistSq;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        int best = -1;
        for (int k = 0; k < creatureCount; k++) {
            if (!blockedFlags[k] && !creatures[k].removed) {
                int tx = creatures[k].x;
                int ty = creatures[k].y;
                if (tx != -1 || ty != -1) {
                    int dx = tx - nx >> 5;
                    int dy = ty - ny >> 5;
                    int absDx = dx < 0 ? -dx : dx;
                    int absDy = dy < 0 ? -dy : dy;
                    int distSq;
                    if ((absDx <= bestDx || absDy <= bestDy) && (distSq = absDx * absDx + absDy * absDy) <= bestDistSq
                            && (creatures[k].linkIndex >= 0 || traceLine(nx, ny, tx, ty, false) == 0)) {
                        bestDistSq = distSq;
                        bestDx = absDx;
                        bestDy = absDy;
                        best = k;
                    }
                }
            }
        }
        nearestTarget = best;
        return bestDistSq;
    }

    // depth-first check; a goal of -1 means any target
    private static boolean canReach(int from, int goal, boolean[] seen, int depth) {
        if (from == -1) {
            return false;
        }
        if (!seen[from] && !nodes[from].removed) {
            if (goal != -1) {
                Node current = nodes[from];
                Node target = nodes[goal];
                int dx = current.x - target.x >> 10;
                int dy = current.y - target.y >> 10;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < nearestNodeDistSq) {
                    nearestNodeDistSq = distSq;
                    nearestNode = from;
                }
            }
            boolean reached;
            if (goal != -1) {
                reached = from == goal;
            } else {
                int limit = 10240000;
                reached = findNearestBody(from, limit, true) < limit;
            }
            if (reached) {
                return true;
            }
            seen[from] = true;
            nodesVisited++;
            int start = from * 15;
            for (int k = start; k < start + 15 && adjacency[k] != -1; k++) {
                edgesVisited++;
                if (canReach(adjacency[k], goal, seen, depth + 1)) {
                    return true;
                }
            }
            for (int k = start; k < start + 15 && adjacencyCosts[k] != -1; k++) {
                edgesVisited++;
                if (canReach(adjacencyCosts[k], goal, seen, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // cost-limited depth-first search; a goal of -1 means any target
    private static boolean searchPath(int node, int goal, int weightedCost, int cost, int depth, int limit, boolean found,
            int[] costs, int[] path, int[] out, int outOffset, int[] costLog, int logOffset) {
        nodesVisited++;
        searchDepth++;
        if (node == -1) {
            searchDepth--;
            return found;
        }
        if (nodesVisited > maxVisits) {
            searchDepth--;
            return true;
        }
        if (depth < 100 && depth < nodeCount) {
            if (nodes[node].removed) {
                searchDepth--;
                return found;
            }
            int estimate;
            if (goal >= 0) {
                estimate = approxDistance(nodes[goal].x - nodes[node].x >> 10, nodes[goal].y - nodes[node].y >> 10);
            } else {
                estimate = 0;
            }
            int total = cost + estimate;
            if (costs[node] < total) {
                searchDepth--;
                return found;
            }
            costs[node] = total;
            path[depth] = node;
            if (costLog != null) {
                costLog[node + logOffset] = cost;
            }
            boolean reached;
            if (goal >= 0) {
                reached = node == goal;
            } else {
                int targetLimit = 10240000;
                reached = findNearestBody(node, targetLimit, true) < targetLimit;
            }
            if (reached) {
                if (out != null) {
                    System.arraycopy(path, 0, out, outOffset, depth + 1);
                }
                if (goal == -1) {
                    foundTarget = nearestTarget;
                }
                pathLength = depth + 1;
                searchDepth--;
                return true;
            }
            if (total > limit) {
                if (total < nextCostLimit) {
                    nextCostLimit = total;
                }
                searchDepth--;
                return found;
            }
            Node current = nodes[node];
            int start = node * 15;
            for (int k = start; k < start + 15 && adjacency[k] != -1; k++) {
                edgesVisited++;
                Node next = nodes[adjacency[k]];
                int step = approxDistance(next.x - current.x >> 10, next.y - current.y >> 10);
                int weighted = (step << 3) + countUnitsAtNode(adjacencyCosts[k]) * 10000;
                if (weighted > 0) {
                    found = searchPath(adjacency[k], goal, cost + weighted, cost + step, depth + 1, limit, found,
                            costs, path, out, outOffset, costLog, logOffset);
                }
            }
            for (int k = start; k < start + 15 && adjacencyCosts[k] != -1; k++) {
                edgesVisited++;
                Node next = nodes[adjacencyCosts[k]];
                int dx = next.x - current.x >> 10;
                int dy = next.y - current.y >> 10;
                int step = approxDistance(dx, dy);
                int base;
                if ((current.flags & 0x10) != 0 && (next.flags & 0x10) != 0) {
                    base = cost + step;
                } else {
                    base = cost + (step << 2);
                }
                int weighted = base + countUnitsAtNode(adjacencyCosts[k]) * 10000;
                if (weighted > 0) {
                    found = searchPath(adjacencyCosts[k], goal, cost + weighted, cost + step, depth + 1, limit, found,
                            costs, path, out, outOffset, costLog, logOffset);
                }
            }
            searchDepth--;
            return found;
        }
        searchDepth--;
        return found;
    }

    private static boolean isReachable(int from, int goal) {
        buildNodePairs();
        for (int k = 0; k < nodeCount; k++) {
            nodeUsed[k] = false;
        }
        nearestNode = -2;
        nearestNodeDistSq = Integer.MAX_VALUE;
        if (!canReach(from, goal, nodeUsed, 0)) {
            return false;
        }
        return true;
    }

    // returns the number of nodes written to out, 0 when there is no path
    private static int findPath(int from, int goal, int[] out, int outOffset, int[] costOut, int costOffset) {
        edgesVisited = 0;
        nodesVisited = 0;
        searchDepth = 0;
        pathLength = -1;
        if (goal == -1) {
            foundTarget = -1;
        }
        if (from >= 0 && goal >= -1) {
            buildNodePairs();
            if (!isReachable(from, goal)) {
                return 0;
            }
            edgesVisited = 0;
            nodesVisited = 0;
            int limit = 80;
            for (int k = 0; k < nodeCount; k++) {
                bestCost[k] = Integer.MAX_VALUE;
            }
            boolean found;
            // deepen the cost limit until a path is found
            do {
                nextCostLimit = Integer.MAX_VALUE;
                found = searchPath(from, goal, 0, 0, 0, limit, false, bestCost, bestPrev, out, outOffset, null, 0);
                limit = nextCostLimit << 1;
            } while (!found);
            return pathLength;
        }
        return 0;
    }

    private static void applyForce(int node, int dx, int dy) {
        if (node != -1 && (nodes[node].flags & 1) == 0) {
            nodes[node].prevX -= dx;
            nodes[node].prevY -= dy;
            return;
        }
    }

    private static void restartUnitAnimation(int index) {
        units[index].animStart = frameTime;
        units[index].fromFrame = -1;
    }

    private static void setUnitAnimation(int index, int animation) {
        if (units[index].anim != animation) {
            if (animation == 4 && units[index].anim <= 14 && units[index].anim >= 7) {
                return;
            }
            if ((animation == 1 || animation == 3 || animation == 21 || animation == 20 || animation == 25)
                    && (units[index].anim == 1 || units[index].anim == 3 || units[index].anim == 21
                            || units[index].anim == 20 || units[index].anim == 25)) {
                return;
            }
            if (animation == 23 && units[index].anim == 24) {
                return;
            }
            units[index].anim = animation;
            units[index].animStart = frameTime;
            units[index].animTickStart = frameTick;
            units[index].fromFrame = units[index].lastFrame;
            if (animation == 4) {
                units[index].anim = pickIdleAnimation();
            }
        }
    }

    private static int recordOffset(int index) {
        int offset = 0;
        int k = 0;
        for (; k < index && offset < animFrameTable.length; offset += animFrameTable[offset] + 1, k++) {}
        if (offset >= animFrameTable.length) {
            return -1;
        }
        return offset + 1;
    }


    // Picks the two frames of an animation for the given 16.16 progress and draws them blended.
    private static void drawAnimation(int unit, int x, int y,
            int animation, int progress, int playMode) {

        int fromNode = recordOffset(animation);
        int curNode = recordOffset(animation);
        int lastNode = fromNode + (curNode == -1 ? -1 : animFrameTable[curNode - 1]) - 1;
        int span = lastNode - fromNode;
        int tmpNode = span < 0 ? -span : span;

        boolean wrap = false;
        int step = progress;
        if (playMode == 2 && (step &= 0x1ffff) >= (1 << 16)) {
            step = (1 << 17) - step;
            wrap = true;
        }

        step *= tmpNode;

        if (playMode == 0) {
            step %= (tmpNode + 1) << 16;
        } else if (playMode == 2) {
            step %= tmpNode << 16;
        } else if (playMode == 1) {
            step = step < 0 ? 0 : step;
            step = step > tmpNode << 16 ? tmpNode << 16 : step;
        }

        curNode = fromNode + (step >> 16);
        int nextNode = curNode + 1;
        step &= 0xffff;

        if (nextNode > lastNode) {
            nextNode -= span + 1;
        }

        int fromFrame = animFrameTable[curNode];
        int toFrame = animFrameTable[nextNode];

        if (unit >= 0) {
            int tt = frameTime - units[unit].animStart;
            if (tt < 100 && units[unit].fromFrame != -1) {
                if (!wrap) {
                    fromFrame = units[unit].fromFrame;
                } else {
                    toFrame = units[unit].fromFrame;
                }
                step = (tt << 16) / 100;
            }
            units[unit].lastFrame = toFrame;
        }

        drawingUnit = unit;

        step = step > 0xffff ? 0xffff : step;
        step = step < 0 ? 0 : step;

        if (x != -1 && y != -1) {
            boolean finetune = false;
            if (unit != -1) {
                finetune = units[unit].mirrored;
            }

            int screenX = (x + levelCameraX) * 18 / tileWidth + 120;
            int screenY = -(y + levelCameraY) * 18 / tileHeight + 160;
            int drawFlags = 0;

            if (unit != -1) {
                if (finetune) {
                    if (units[unit].anim != 22
                            && units[unit].anim != 23
                            && units[unit].anim != 24
                            && units[unit].anim != 14) {
                        drawFlags = 4;
                    } else {
                        drawFlags = 0;
                    }
                } else {
                    drawFlags = 0;
                }
            }

            drawSprite(0, fromFrame, toFrame, step, screenX, screenY, 1024, drawFlags);
        } else {
            drawSprite(0, fromFrame, toFrame, step, 0, 0, 1024, 0);
        }

        drawingUnit = -1;
    }

    private static int pickIdleAnimation() {
        return 7 + nextRandomAbs() % 8;
    }

    // Chooses animation, progress and playback mode from the unit's animation; finished one-shot
    // animations switch the unit to a random idle animation and start over.
    private static void drawUnit(int unit, int startx, int starty) {
        int y_offset = 0;
        int time = frameTime - units[unit].animStart;
        if (showHint) {
            time -= frameTime - hintStartTime;
        }

        int animation, playMode;
        switch (units[unit].anim) {
            case 0:
                animation = 11;
                time = ((time * 3 << 13) / 400) & 0xffff;
                playMode = 0;
                break;

            case 1:
                animation = 9;
                time = (time << 16) / 400;
                playMode = 1;
                break;

            case 2:
                animation = 8;
                time = time << 7;
                playMode = 0;
                break;

            case 3:
                animation = 10;
                time = (time << 16) / 400;
                playMode = 1;
                break;

            case 5:
                animation = 12;
                time = time << 6;
                playMode = 0;
                break;

            case 6:
                animation = 7;
                time = time << 7;
                playMode = 1;
                break;

            case 8:
                animation = 1;
                time = time << 8;
                playMode = 1;
                if (time > (1 << 16)) {
                    animation = 13;
                    playMode = 2;
                }
                if (time > (6 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 9:
                animation = 2;
                time = time << 8;
                playMode = 1;
                if (time > (1 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 10:
                animation = 3;
                time = time << 8;
                playMode = 2;
                if (time > (2 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 11:
                animation = 4;
                time = time << 7;
                playMode = 1;
                if (time > (1 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 12:
                animation = 5;
                time = time << 8;
                playMode = 2;
                if (time > (2 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 13:
                animation = 6;
                time = time << 7;
                playMode = 1;

                y_offset = 240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10));

                if (time > (1 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 14:
                animation = 20;
                time = time << 6;
                playMode = 1;

                if (time > (1 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 20:
                animation = 14;
                time = (time << 16) / 400;
                playMode = 1;
                break;

            case 21:
                animation = 15;
                time = (time << 16) / 400;
                playMode = 1;
                break;

            case 22:
                animation = 16;
                time = time * 3 << 5;
                playMode = 1;

                y_offset = 5 * (240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10))) / 4;

                if (time > (1 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;

            case 23:
                animation = 18;
                time = time * 3 << 5;
                playMode = 1;

                if (time > 98304) {
                    setUnitAnimation(unit, 24);
                }
                break;

            case 24:
                animation = 19;
                playMode = 0;
                time = time << 5;
                break;

            case 25:
                animation = 21;
                time = (time << 16) / 400;
                playMode = 1;
                break;

            case 27:
                animation = 23;
                time = time << 8;
                playMode = 1;

                if (time > (1 << 16)) {
                    time = (time - (1 << 16)) << 1;
                    animation = 24;
                    playMode = 0;

                    if (time > (8 << 16)) {
                        setUnitAnimation(unit, pickIdleAnimation());
                        drawUnit(unit, startx, starty);
                        return;
                    }
                }
                break;

            case 28:
                animation = 25;
                time = time << 8;
                playMode = 1;

                if (time > (1 << 16)) {
                    time = ((time - (1 << 16)) >> 1) * 7 / 10;
                    animation = 26;
                    playMode = 0;
                }
                break;

            default:
                animation = 0;
                time = time << 6;
                playMode = 0;
                if (time > (4 << 16)) {
                    setUnitAnimation(unit, pickIdleAnimation());
                    drawUnit(unit, startx, starty);
                    return;
                }
                break;
        }

        drawAnimation(unit, startx, starty + y_offset, animation, time, playMode);
    }

    // Insertion-sorts the units into drawing order, then draws those whose spawning flag equals spawned.
    private static void sortAndDrawUnits(boolean spawned) {
        int i, j;
        for (i = 1; i < unitTotal; i++) {
            int a = unitDrawOrder[i];

            for (j = i - 1; j >= 0; j--) {
                int a2 = unitDrawOrder[j];
                int y2 = getUnitY(a2);
                int y1 = getUnitY(a);
                boolean comp;

                if (y2 - tileHeight / 20 < y1) {
                    comp = true;
                } else if (y2 > y1 + tileHeight / 20) {
                    comp = false;
                } else {
                    comp = getUnitX(a2) > getUnitX(a) + tileHeight / 20;
                }

                if (!comp) {
                    break;
                }

                unitDrawOrder[j + 1] = unitDrawOrder[j];
            }
            unitDrawOrder[j + 1] = a;
        }

        Unit c;
        for (int sprite = 0; sprite < unitTotal; sprite++) {
            if (((c = units[unitDrawOrder[sprite]]).spawning && spawned)
                    || (!c.spawning && !spawned)) {
                continue;
            }
            int element = unitDrawOrder[sprite];
            Unit b = units[element];
            int node = b.pathIndex * 100 + b.waypointIndex;

            if (b.state != ST_LOST) {
                int x, y;
                int dt = frameTick - b.stateStart;
                int phase = (animPhase << 10) / 33;

                int prog = dt * phase + (dt - 33) * (1024 - phase) >> 10;

                if (b.state != ST_IDLE && b.state != ST_AT_EXIT && b.state != ST_PICK_UP) {
                    if (b.state == ST_WALKING && b.waypointIndex < pathLengths[element] - 1) {
                        int farNode = pathNodes[b.pathIndex * 100 + b.waypointIndex + 1];
                        int progrc = (animPhase << 10) / 33;
                        int progc = b.moveProgress * progrc + b.prevProgress * (1024 - progrc) >> 10;
                        x = b.prevX + (unitNodeX(element, farNode) - b.prevX >> 10) * progc;
                        if (isWalkingOnGround(element)) {
                            y = b.prevY + (unitNodeY(element, farNode) - b.prevY >> 10) * progc;
                        } else {
                            y = b.prevY + (unitNodeY(element, farNode) - b.prevY >> 10) * progc
                                    + 240 * (progc - (progc * progc >> 10));
                        }
                    } else if (b.state == ST_FALL) {
                        int progParam = (animPhase << 10) / 33;
                        int rest = 1024 - progParam;
                        x = b.x * progParam + b.prevX * rest >> 10;
                        y = b.y * progParam + b.prevY * rest >> 10;
                    } else if (b.state == ST_ENTERING) {
                        Node n = nodes[entryNode];
                        x = n.x;
                        int t = (prog << 10) / 500;
                        y = n.y + (60 * (t - (t * t >> 10)) << 3);
                    } else {
                        x = b.x;
                        y = b.y;
                    }
                } else if (b.waypointIndex != -1 && pathNodes[node] != -1) {
                    int curNode = pathNodes[node];
                    x = unitNodeX(element, curNode);
                    y = unitNodeY(element, curNode);
                } else {
                    x = b.x;
                    y = b.y;
                }
                drawUnit(element, x, y);
            }
        }
    }

    private static int unitNodeX(int unit, int node) {
        return nodes[node].x + hash((unit + 100) * 67) % tileWidth - (tileWidth >> 1);
    }

    private static int unitNodeY(int unit, int node) {
        return nodes[node].y - hash((unit + 200) * 67) % (tileWidth >> 2);
    }

    private static void resetUnits() {
        for (int i = 0; i < 5; i++) {
            bodyRemoved[i] = false;
        }

        for (int j = 0; j < 5; j++) {
            units[j].waypointIndex = 0;
            units[j].pathIndex = j;
            units[j].moveProgress = 0;
            units[j].prevProgress = 0;
            units[j].state = ST_ENTERING;
            units[j].speed = 200;
            units[j].weight = 3000;
            units[j].stateStart = frameTick;
            units[j].targetNode = exitNode;
            units[j].targetBody = -1;
            units[j].routeValid = false;
            units[j].fromFrame = -1;
            units[j].lastFrame = -1;
            units[j].animStart = frameTime;
            units[j].animTickStart = frameTick;
            units[j].mirrored = true;
            units[j].carrying = false;
            units[j].spawning = true;
            units[j].lastBest = -1;
            units[j].idleTicks = 0;

            pathNodes[units[j].pathIndex * 100] = entryNode;
            pathLengths[units[j].pathIndex] = 1;

            units[j].prevX = nodes[entryNode].prevX;
            units[j].prevY = nodes[entryNode].prevY;

            unitDrawOrder[j] = j;
        }

        unitTotal = 0;
    }

    private static void updateRoute(int element) {
        Unit cur = units[element];

        if (!cur.routeValid && cur.waypointIndex != -1
                && cur.targetNode != pathNodes[cur.pathIndex * 100 + cur.waypointIndex]) {
            int from = pathNodes[cur.pathIndex * 100 + cur.waypointIndex];

            if (cur.targetNode != -1) {
                int len = findPath(from, cur.targetNode, pathNodes, cur.pathIndex * 100,
                        null, 0);

                if (len > 0) {
                    pathLengths[cur.pathIndex] = len;
                    cur.waypointIndex = 0;
                } else {
                    assignTarget(element);
                }

            } else if (cur.targetBody != -1) {
                int avoid = cur.targetBody;
                int cIndex = cur.pathIndex * 100;

                for (int i = 0; i < creatureCount; i++) {
                    if (i != avoid) {
                        blockedFlags[i] = true;
                    } else {
                        blockedFlags[i] = false;
                    }
                }

                int len = findPath(from, -1, pathNodes, cIndex,
                        null, 0);

                if (len > 0) {
                    pathLengths[cur.pathIndex] = len;
                    cur.waypointIndex = 0;
                } else {
                    assignTarget(element);
                }

            } else if (cur.waypointIndex != -1) {
                pathNodes[cur.pathIndex * 100] = pathNodes[cur.pathIndex * 100 + cur.waypointIndex];
                pathLengths[cur.pathIndex] = 1;
            } else {
                pathLengths[cur.pathIndex] = 0;
            }

            if (pathLengths[cur.pathIndex] == 0) {
                cur.routeValid = false;
            }
        }
        cur.routeValid = true;
    }

    private static int assignTarget(int element) {
        boolean needsReplan = true;
        boolean anotherSprites = false;
        boolean foundBlocked = false;
        int originalGoal = units[element].targetNode;
        int originalAvoid = units[element].targetBody;

        if (units[element].waypointIndex != -1
                && pathNodes[units[element].pathIndex * 100 + units[element].waypointIndex] != -1) {

            int from = pathNodes[units[element].pathIndex * 100 + units[element].waypointIndex];
            boolean to = isReachable(from, exitNode);

            if (originalAvoid != -1) {
                for (int i = 0; i < creatureCount; i++) {
                    if (i != originalAvoid) {
                        blockedFlags[i] = true;
                    } else {
                        blockedFlags[i] = false;
                    }
                }

                if (isReachable(from, -1)) {
                    units[element].targetNode = -1;
                    foundBlocked = true;
                    needsReplan = false;
                } else {
                    units[element].targetBody = -1;
                    foundBlocked = false;
                }
            }

            if (!foundBlocked) {
                for (int i = 0; i < creatureCount; i++) {
                    blockedFlags[i] = bodyRemoved[i] || creatures[i].removed;

                    if (!bodyRemoved[i] && !creatures[i].removed) {
                        anotherSprites = true;
                    }
                }

                if (anotherSprites && isReachable(from, -1)) {
                    findPath(from, -1, null, 0, null, 0);
                    if (foundTarget >= 0) {
                        units[element].targetNode = -1;
                        units[element].targetBody = foundTarget;
                        bodyRemoved[units[element].targetBody] = true;
                        needsReplan = false;
                    }
                }

                for (int i = 0; i < creatureCount; i++) {
                    blockedFlags[i] = false;
                }
            }

            if (needsReplan) {
                if (to) {
                    units[element].targetNode = exitNode;
                    units[element].targetBody = -1;
                } else {
                    boolean reachesGoal = isReachable(
                            pathNodes[units[element].pathIndex * 100 + units[element].waypointIndex],
                            units[element].targetNode);
                    isReachable(pathNodes[units[element].pathIndex * 100 + units[element].waypointIndex],
                            exitNode);
                    int c = nearestNode;

                    if (!reachesGoal || c != units[element].lastBest || countUnitsAtNode(from) > 1) {
                        units[element].lastBest = c;

                        int tries = 15;
                        int b = c;
                        boolean reachable;
                        int ct;

                        // Try random nearby nodes until one is reachable and not already some unit's goal.
                        do {
                            int nx = nodes[c].x;
                            int ny = nodes[c].y;
                            int sd = tries + c * 15 + element * 140 * 15;
                            int j = 0;

                            for (int n = 0; n < nodeCount; n++) {
                                if (!nodes[n].removed) {
                                    int rx = nx - nodes[n].x >> 10;
                                    int ry = ny - nodes[n].y >> 10;

                                    if (rx * rx + ry * ry < 10000) {
                                        candidateBuf[j++] = n;
                                    }
                                }
                            }

                            int curnode = j == 0 ? -1 : candidateBuf[hash(sd) % j];

                            reachable = false;
                            if (curnode != -1 && (reachable = isReachable(c, curnode))) {
                                b = curnode;
                            }

                            if (--tries <= 0) {
                                break;
                            }

                            ct = 0;
                            for (int jj = 0; jj < unitTotal; jj++) {
                                if (units[jj].targetNode == b) {
                                    ct++;
                                }
                            }
                        } while (ct > 0 || !reachable);

                        units[element].targetNode = b;
                        units[element].targetBody = -1;
                    }
                }
            }

            if (units[element].targetBody != originalAvoid && originalAvoid != -1) {
                bodyRemoved[originalAvoid] = false;
            }

            if (units[element].targetNode != originalGoal
                    || units[element].targetBody != originalAvoid) {
                units[element].routeValid = false;
            }

            return pathLengths[units[element].pathIndex];
        }

        int curNode = findVisibleNode(units[element].x, units[element].y);

        if (curNode != -1) {
            units[element].targetNode = curNode;
            units[element].targetBody = -1;

            pathNodes[units[element].pathIndex * 100] = -1;
            pathNodes[units[element].pathIndex * 100 + 1] = curNode;
            pathLengths[units[element].pathIndex] = 2;
            units[element].waypointIndex = 0;
            units[element].moveProgress = 0;

            units[element].routeValid = true;

            return 1;
        }

        curNode = findNearestNode(units[element].x, units[element].y, 150);

        if (curNode != -1) {
            units[element].targetNode = curNode;
            units[element].targetBody = -1;

            pathNodes[units[element].pathIndex * 100] = -1;
            pathNodes[units[element].pathIndex * 100 + 1] = curNode;
            pathLengths[units[element].pathIndex] = 2;
            units[element].waypointIndex = 0;
            units[element].moveProgress = 0;

            units[element].routeValid = true;

            setPanelSlotState(element, 0);

            return 1;
        }

        setPanelSlotState(element, 5);
        units[element].targetNode = -1;
        units[element].targetBody = -1;

        return 0;
    }

    private static int countFallenUnits() {
        int c = 0;

        for (int i = 0; i < 5; i++) {
            if (units[i].state == ST_LOST) {
                c++;
            }
        }

        return c;
    }


    // Each unit path holds up to 100 node indices, stored one after another.

    private static void updateUnit(int n, int deltaMs) {
        Unit u = units[n];
        if (actionCooldown) {
            u.routeValid = false;
        }
        if (units[n].waypointIndex == -1 || units[n].targetNode == pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex]) {
            units[n].idleTicks++;
        } else {
            units[n].idleTicks = 0;
        }

        u.prevProgress = u.moveProgress;

        if (u.state == ST_ENTERING) {
            int skidTime = frameTick - u.stateStart;
            setUnitAnimation(n, 3);
            if (skidTime > 250) {
                u.spawning = false;
            }
            if (skidTime > 500) {
                setUnitState(n, ST_IDLE);
            }
        }

        if (u.state == ST_WALKING) {
            if (u.waypointIndex != -1
                    && pathNodes[units[n].pathIndex * 100
                            + units[n].waypointIndex] == units[n].targetNode) {
                setUnitState(n, ST_IDLE);
            } else if (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].removed) {
                setUnitState(n, ST_FALL);
                u.moveProgress = 0;
            } else {
                u.moveProgress += u.speed * deltaMs / 1000;
                boolean advancedNode = false;
                while (u.moveProgress > 1024) {
                    advancedNode = true;
                    u.moveProgress -= 1024;
                    u.waypointIndex++;
                }
                if (advancedNode) {
                    setUnitState(n, ST_IDLE);
                    u.moveProgress = 0;
                } else {
                    boolean wasFacingLeft = u.mirrored;
                    u.mirrored = u.x - u.prevX > 0;
                    if (isWalkingOnGround(n)) {
                        setUnitAnimation(n, 2);
                    } else {
                        boolean wallLeft = false;
                        if (pathNodes[u.pathIndex * 100 + u.waypointIndex] == -1
                                || (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].flags & 0x10) != 0) {
                            wallLeft = true;
                        } else if (u.anim >= 7 && u.anim <= 13
                                || traceLine(nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevX,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevY,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevX,
                                        nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevY - 3 * tileHeight,
                                        false) != 0) {
                            wallLeft = true;
                        }

                        boolean wallRight = false;
                        if ((nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].flags & 0x10) != 0) {
                            wallRight = true;
                        } else if (traceLine(nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].prevX,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].prevY,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].prevX,
                                nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].prevY - 3 * tileHeight,
                                false) != 0) {
                            wallRight = true;
                        }

                        boolean facingChanged = wasFacingLeft ^ u.mirrored;
                        if (wallLeft && wallRight) {
                            setUnitAnimation(n, 3);
                        } else if (!wallLeft && !wallRight) {
                            if (!facingChanged) {
                                setUnitAnimation(n, 1);
                            } else {
                                setUnitAnimation(n, 25);
                                restartUnitAnimation(n);
                            }
                        } else if (wallLeft) {
                            setUnitAnimation(n, 20);
                        } else if (!facingChanged) {
                            setUnitAnimation(n, 21);
                        } else {
                            setUnitAnimation(n, 26);
                            restartUnitAnimation(n);
                        }
                    }
                }
            }
        } else if (u.state == ST_IDLE) {
            if (u.waypointIndex != -1) {
                u.prevX = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevX;
                u.prevY = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].prevY;
                u.x = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].x;
                u.y = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].y;
            }
            if (u.waypointIndex != -1 && nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].removed) {
                setUnitState(n, ST_FALL);
            } else if (isNearTarget(n)) {
                setUnitState(n, ST_PICK_UP);
            } else {
                int stateTime = frameTick - u.stateStart;
                boolean crossGap = isWalkingOnGround(n);
                boolean finishedPath = u.waypointIndex >= pathLengths[u.pathIndex] - 1;
                if (isOnGround(n) && units[n].idleTicks * 33 > 2100) {
                    setUnitAnimation(n, 23);
                } else if (isOnGround(n) || traceLine(u.prevX, u.prevY, u.prevX, u.prevY - 3 * tileHeight, false) != 0) {
                    if (crossGap) {
                        if (finishedPath || u.waypointIndex == -1 || pathNodes[u.pathIndex * 100 + u.waypointIndex] == -1) {
                            setUnitAnimation(n, 4);
                        } else {
                            setUnitAnimation(n, 2);
                        }
                    } else {
                        setUnitAnimation(n, 4);
                    }
                } else {
                    setUnitAnimation(n, 0);
                    // Sway the resting node along a circle taken from the lookup table.
                    int orbit = (3 * (frameTick - u.animTickStart) << 13) / 400;
                    if (orbit < 0) {
                        orbit -= orbit & 0xffff0000;
                    }
                    orbit &= 0xffff;
                    int angle = orbit / 256;
                    int cosVal = swayTable[angle << 1];
                    int sinVal = -swayTable[(angle << 1) + 1];
                    if (u.mirrored) {
                        cosVal = -cosVal;
                    }
                    applyForce(pathNodes[u.pathIndex * 100 + u.waypointIndex],
                            cosVal * 15, sinVal * 15);
                }

                int waitLimit = 400;
                int nodeAtTarget = getCurrentWaypoint(n);
                if (nodeAtTarget != -1 && (nodes[nodeAtTarget].flags & 0x10) != 0) {
                    waitLimit = 100;
                }
                if ((stateTime > waitLimit) || crossGap) {
                    if (u.waypointIndex != -1 && pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex] == exitNode) {
                        setUnitState(n, ST_AT_EXIT);
                    } else if (finishedPath) {
                        if (stateTime > 400) {
                            nextRandomAbs();
                            assignTarget(n);
                            units[n].routeValid = false;
                            updateRoute(n);
                            setUnitState(n, ST_WALKING);
                        }
                    } else {
                        updateRoute(n);
                        setUnitState(n, ST_WALKING);
                        if (crossGap) {
                            if (isStuckAtEdge(n)) {
                                setUnitState(n, ST_LOST);
                            } else if (units[n].state == ST_WALKING) {
                                updateUnit(n, deltaMs);
                            }
                        }
                    }
                }
            }
        } else if (u.state == ST_AT_EXIT) {
            int playerColumn = nodes[exitNode].x / tileWidth;
            int targetColumn = playerColumn - laneStartColumn > 3 ? playerColumn - 3 : laneStartColumn;
            int endColumn = laneEndColumn - playerColumn > 3 ? playerColumn + 3 : laneEndColumn;
            int laneTargetX = targetColumn * tileWidth + (endColumn - targetColumn) * tileWidth * n
                    / 5;
            if (abs(laneTargetX - u.x) < 6600) {
                u.prevX = u.x;
                if (!isIdleAnimation(units[n].anim) && units[n].anim != 27) {
                    setUnitAnimation(n, 27);
                }
            } else {
                if (laneTargetX < u.x) {
                    u.prevX = u.x;
                    u.x -= 6600;
                    u.mirrored = false;
                } else {
                    u.prevX = u.x;
                    u.x += 6600;
                    u.mirrored = true;
                }
                setUnitAnimation(n, 2);
            }
        } else if (u.state == ST_LEAVING) {
            int attackTime = frameTick - u.stateStart;
            int rowIndex = levelTime - modeStartClock;
            int selectedRow = 1915 + hash(n * 123 + 511) % 100;
            boolean playerOnLeft = nodes[exitNode].x < mapCols * tileWidth >> 1;
            if (rowIndex > selectedRow - 333 && rowIndex < selectedRow) {
                setUnitAnimation(n, 7);
                u.mirrored = !playerOnLeft;
            }
            if (rowIndex > selectedRow) {
                if (playerOnLeft) {
                    u.prevX = u.x;
                    u.x -= 6600;
                    u.mirrored = false;
                } else {
                    u.prevX = u.x;
                    u.x += 6600;
                    u.mirrored = true;
                }
                setUnitAnimation(n, 28);
            } else if (attackTime <= 33) {
                setUnitAnimation(n, 22);
            }
        } else if (u.state == ST_PICK_UP) {
            if (units[n].targetBody != -1) {
                removeCreature(units[n].targetBody, n);
                units[n].carrying = true;
                bodyRemoved[units[n].targetBody] = false;
                units[n].targetBody = -1;
                pickedUpCount++;
                units[n].moveProgress = 0;
                units[n].prevProgress = 0;
                setUnitAnimation(n, 22);
            }
            int stateTime = frameTick - u.stateStart;
            if (stateTime > 800) {
                setUnitState(n, ST_IDLE);
            }
        } else if (u.state == ST_FALL) {
            u.mirrored = u.x - u.prevX > 0;
            setUnitAnimation(n, 6);
            applyGravity(n);

            int stateTime = frameTick - u.stateStart;
            if (stateTime > 200) {
                int nearest = findNearestNode(u.x, u.y, 40);
                if (nearest != -1) {
                    if (traceLine(u.x, u.y, nodes[nearest].x, nodes[nearest].y, false) == 0) {
                        pathNodes[u.pathIndex * 100] = nearest;
                        pathLengths[u.pathIndex] = 1;
                        u.waypointIndex = 0;
                        u.moveProgress = 0;
                        u.prevProgress = 0;
                        u.routeValid = false;
                        setUnitState(n, ST_IDLE);
                    }
                }
            }
        }

        if ((u.state == ST_IDLE || u.state == ST_FALL) && u.y < 0) {
            setUnitState(n, ST_LOST);
        }
    }

    private static boolean isNearTarget(int n) {
        Unit u = units[n];
        int x = u.x;
        int y = u.y;
        if (u.waypointIndex != -1) {
            Node node = nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]];
            x = node.x;
            y = node.y;
        }
        int bodyIdx = u.targetBody;
        if (bodyIdx != -1 && !creatures[bodyIdx].removed) {
            int targetX = creatures[bodyIdx].x;
            int targetY = creatures[bodyIdx].y;
            int dx = x - targetX >> 5;
            int dy = y - targetY >> 5;
            int dist = dx * dx + dy * dy;
            // Squared reach, measured in 1/32 units.
            if (dist <= 12996 << 10) {
                boolean result = true;
                if (creatures[bodyIdx].linkIndex < 0 && traceLine(x, y, targetX, targetY, true) != 0) {
                    result = false;
                }
                return result;
            }
        }
        return false;
    }

    private static int getCurrentWaypoint(int n) {
        if (units[n].waypointIndex != -1 && pathLengths[units[n].pathIndex] != 0) {
            return pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex];
        }
        return -1;
    }

    private static int getNextWaypoint(int n) {
        if (units[n].waypointIndex >= pathLengths[units[n].pathIndex] - 1) {
            return -1;
        }
        return pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex + 1];
    }

    private static int getUnitX(int n) {
        int targetNode = getCurrentWaypoint(n);
        if (targetNode == -1) {
            return units[n].x;
        }
        int targetX = unitNodeX(n, targetNode);
        if (units[n].state != ST_WALKING) {
            return targetX;
        }
        int nextNode = getNextWaypoint(n);
        return targetX + (unitNodeX(n, nextNode) - targetX >> 10) * units[n].moveProgress;
    }

    private static int getUnitY(int n) {
        int targetNode = getCurrentWaypoint(n);
        if (targetNode == -1) {
            return units[n].y;
        }
        int targetY = unitNodeY(n, targetNode);
        if (units[n].state != ST_WALKING) {
            return targetY;
        }
        int nextNode = getNextWaypoint(n);
        int nextY = unitNodeY(n, nextNode);
        if (isWalkingOnGround(n)) {
            return targetY + (nextY - targetY >> 10) * units[n].moveProgress;
        }
        return targetY + (nextY - targetY >> 10) * units[n].moveProgress + 240
                * (units[n].moveProgress - (units[n].moveProgress * units[n].moveProgress >> 10));
    }

    private static boolean isWalkingOnGround(int n) {
        if (!isOnGround(n)) {
            return false;
        }
        if (units[n].waypointIndex == -1 || units[n].waypointIndex >= pathLengths[units[n].pathIndex] - 1) {
            return true;
        }
        Node next = nodes[pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex + 1]];
        int node = pathNodes[units[n].pathIndex * 100 + units[n].waypointIndex];
        if ((next.flags & 0x10) == 0) {
            return false;
        }
        if (node == -1 || nodes[node].y - next.y == 0) {
            int startX = node == -1 ? units[n].x : nodes[node].x;
            int startY = node == -1 ? units[n].y : nodes[node].y;
            int diffX = next.x - startX;
            int startCol = startX / tileWidth;
            int startRow = startY / tileHeight;
            boolean hasGap = false;
            int columnCount = (diffX < 0 ? -diffX : diffX) / tileWidth;
            for (int i = 1; i < columnCount - 1; i++) {
                int col = diffX < 0 ? startCol - i : startCol + i;
                if (tileTypeAt(col, startRow - 1) == 0) {
                    hasGap = true;
                    break;
                }
            }
            if (!hasGap) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isOnGround(int n) {
        Unit u = units[n];
        if (u.waypointIndex != -1 && u.state != ST_FALL) {
            int node =
                    pathNodes[u.pathIndex * 100 + u.waypointIndex];
            if (node == -1) {
                return true;
            }
            if (node == exitNode) {
                return true;
            }
            if (node == entryNode
                    || (nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex]].flags & 0x10) != 0) {
                return true;
            }
            return false;
        }
        int tile = tileTypeAt(u.x / tileWidth, u.y / tileHeight - 1);
        if (tile == 0) {
            return false;
        }
        return true;
    }

    private static boolean isStuckAtEdge(int n) {
        Unit u = units[n];
        if (u.waypointIndex == -1 || u.state == ST_FALL) {
            int col = u.x / tileWidth;
            int row = u.y / tileHeight;
            int aboveTile = tileTypeAt(col, row - 1);
            int deltaY = u.y - u.prevY;
            if ((aboveTile == 10 || row <= 0) && deltaY == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void applyGravity(int n) {
        Unit u = units[n];
        int oldX = u.x;
        int oldY = u.y;
        u.y += (u.y - u.prevY) - 4096 - (u.y - u.prevY >> 7);
        u.prevX = oldX;
        u.prevY = oldY;
        u.prevProgress = 0;
        u.moveProgress = 0;
        u.waypointIndex = -1;
        int tileType = traceLine(oldX, oldY, u.x, u.y, true);
        if (tileType != 0) {
            if (tileType == 10) {
                setUnitState(n, ST_LOST);
                return;
            }
            u.x = u.prevX;
            if (isOnGround(n)) {
                u.y = hitY;
                u.prevY = hitY;
                setUnitState(n, ST_IDLE);
            }
        }
    }

    private static boolean isIdleAnimation(int animation) {
        boolean result = false;
        if (animation >= ABMIN && animation <= ABMAX) {
            result = true;
        }
        return result;
    }

    private static void setUnitState(int n, int newState) {
        Unit u = units[n];
        int oldState = u.state;
        if (newState == oldState) {
            return;
        }

        if (newState == ST_WALKING && oldState != ST_WALKING) {
            assignTarget(n);
            if (units[n].targetNode == -1 && units[n].targetBody == -1) {
                if (units[n].state != ST_FALL) {
                    newState = ST_IDLE;
                    setUnitState(n, newState);
                }
            } else if (u.waypointIndex < pathLengths[u.pathIndex] - 1
                    && !nodes[pathNodes[u.pathIndex * 100 + u.waypointIndex + 1]].removed) {
                u.moveProgress = 0;
                u.prevProgress = 0;
                int pathIdx = u.pathIndex * 100 + u.waypointIndex;
                if (u.waypointIndex == -1 || pathNodes[pathIdx] == -1) {
                    u.prevX = u.x;
                    u.prevY = u.y;
                    u.x = unitNodeX(n, pathNodes[pathIdx + 1]);
                    u.y = unitNodeY(n, pathNodes[pathIdx + 1]);
                } else {
                    u.prevX = unitNodeX(n, pathNodes[pathIdx]);
                    u.prevY = unitNodeY(n, pathNodes[pathIdx]);
                    u.x = unitNodeX(n, pathNodes[pathIdx + 1]);
                    u.y = unitNodeY(n, pathNodes[pathIdx + 1]);
                    applyForce(pathNodes[pathIdx], u.x * 3 - u.prevX >> 7, u.y * 3 - u.prevY >> 7);
                }
            } else {
                newState = ST_IDLE;
                u.routeValid = false;
                setUnitState(n, newState);
            }
        }

        if (newState == ST_LOST && oldState != ST_LOST) {
            if (u.y >= 0) {
                addBurst(3, u.x, u.y, 400);
            }
            allLost = true;
            if (unitTotal < 5) {
                allLost = false;
            } else {
                for (int i = 0; allLost && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_LOST) {
                        allLost = false;
                    }
                }
            }
            playSound(22, 128, 1);
        }

        if (newState == ST_PICK_UP && oldState != ST_PICK_UP) {
            playSound(37, 128, 1);
            int bodyCount = 0;
            for (int i = 0; i < creatureCount; i++) {
                if (creatures[i].captured) {
                    bodyCount++;
                }
            }
            if (bodyCount >= 4) {
                queueSound(54, 5, false, 128);
            }
        }

        if (newState == ST_AT_EXIT) {
            allAtExit = true;
            if (unitTotal < 5) {
                allAtExit = false;
            } else {
                for (int i = 0; allAtExit && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_AT_EXIT) {
                        allAtExit = false;
                    }
                }
            }
            units[n].waypointIndex = -1;
            units[n].x = nodes[exitNode].x;
            units[n].y = nodes[exitNode].y;
            units[n].prevX = units[n].x;
            units[n].prevY = units[n].y;
        }

        if (newState == ST_AT_EXIT || newState == ST_LOST) {
            allAtExitOrLost = true;
            if (unitTotal < 5) {
                allAtExitOrLost = false;
            } else {
                for (int i = 0; allAtExitOrLost && i < unitTotal; i++) {
                    if (i != n && units[i].state != ST_LOST
                            && units[i].state != ST_AT_EXIT) {
                        allAtExitOrLost = false;
                    }
                }
            }
        }

        if (newState == ST_IDLE && oldState != ST_IDLE && u.waypointIndex != -1) {
            int pathIdx = u.pathIndex * 100 + u.waypointIndex;
            if (pathIdx != -1) {
                if (pathNodes[pathIdx] != -1 && oldState == ST_WALKING) {
                    applyForce(pathNodes[pathIdx],
                            (3 * u.prevX - u.x) >> 7, (3 * u.prevY - u.y) >> 7);
                }
                int currentX = u.prevX;
                int nextX = u.x;
                if (pathNodes[pathIdx] != -1) {
                    currentX = unitNodeX(n, pathNodes[pathIdx]);
                }
                if (u.waypointIndex < pathLengths[u.pathIndex] - 1
                        && pathNodes[pathIdx + 1] != -1) {
                    nextX = unitNodeX(n, pathNodes[pathIdx + 1]);
                }
                u.mirrored = false;
                if (nextX - currentX > 0) {
                    u.mirrored = true;
                }
            }
        }

        if (newState == ST_LOST && oldState != ST_LOST) {
            spawnParticleGroup(6, u.x, u.y, false);
        }

        if (newState == ST_FALL && oldState != ST_FALL) {
            int oldMoveProgress = u.moveProgress;
            int oldPrevProgress = u.prevProgress;
            int pathIdx = u.pathIndex * 100 + u.waypointIndex;
            u.waypointIndex = -1;
            if (oldState == ST_WALKING && u.waypointIndex < pathLengths[u.pathIndex] - 1) {
                Node nextNode = nodes[pathNodes[pathIdx + 1]];
                u.x = u.prevX + (((nextNode.x - u.prevX) >> 10) * oldMoveProgress);
                u.y = u.prevY + (((nextNode.y - u.prevY) >> 10) * oldMoveProgress)
                        + (240 * (oldMoveProgress - ((oldMoveProgress * oldMoveProgress) >> 10)));
                u.prevX += ((nextNode.x - u.prevX) >> 10) * oldPrevProgress;
                u.prevY = u.prevY + (((nextNode.y - u.prevY) >> 10) * oldPrevProgress)
                        + (240 * (oldPrevProgress - ((oldPrevProgress * oldPrevProgress) >> 10)));
            } else if (u.waypointIndex != -1 && pathNodes[pathIdx] != -1) {
                Node node = nodes[pathNodes[pathIdx]];
                u.x = node.x;
                u.y = node.y;
                u.prevX = node.prevX;
                u.prevY = node.prevY;
            }
            u.moveProgress = 0;
        }

        if (newState == ST_LEAVING && oldState != ST_LEAVING && u.carrying) {
            int targetIdx = -1;
            for (int i = 0; i < creatureCount; i++) {
                if (creatures[i].captured && creatures[i].owner == n) {
                    targetIdx = i;
                    break;
                }
            }
            creatures[targetIdx].x = getUnitX(n);
            creatures[targetIdx].y = getUnitY(n);
            creatures[targetIdx].startTime = frameTime;
        }

        u.state = newState;
        u.stateStart = frameTick;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // Throws any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



  // Builds the item list of the screen on top of the stack and runs its enter actions.
  private static void setupScreen()
  {
    int screenId = screenStack[screenTop];
    short menuOffset = shortTable[screenId + 1091];
    listMode = shortTable[menuOffset + 1022];
    menuItemCount = 0;
    firstVisible = 0;
    setSoftKeyMask(true, true);
    setSelection(0, false);
    int rowHeight = getFontHeight(3);
    if (listMode == 5)
    {
      rowHeight = getFontHeight(3) + 8;
    }
    visibleRows = (319 - getFontHeight(3) - getBaseY()) / rowHeight;
    while (firstVisible > cursor)
    {
      firstVisible--;
    }
    while (firstVisible + visibleRows <= cursor)
    {
      firstVisible++;
    }
    if (listMode == 5)
    {
      visibleRows = (319 - getFontHeight(3) - getBaseY()) / (getFontHeight(3) + 8);
    } else
    {
      visibleRows = (319 - getFontHeight(3) - getBaseY()) / getFontHeight(3);
    }
    if (listMode == 0 || listMode == 5)
    {
      int firstEnabled = -1;
      for (int slot = 3; slot < shortTable[1022 + (menuOffset + 2)] + 3; slot++)
      {
        short item;
        if ((item = shortTable[1022 + (menuOffset + slot)]) != -1 && shortTable[1106 + ((item << 2) + 2)] != 2)
        {
          menuItems[menuItemCount] = item;
          if (firstEnabled == -1 && shortTable[1106 + ((item << 2) + 2)] == 0)
          {
            firstEnabled = menuItemCount;
          }
          menuItemCount++;
        }
      }
      if (shortTable[1106 + ((menuItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1)
      {
        cursor = firstEnabled;
      }
    } else if (listMode == 1)
    {
      String text = "";
      short textKind = shortTable[1022 + (menuOffset + 2)];
      short textId = shortTable[1022 + (menuOffset + 3)];
      if (textKind == 1)
      {
        text = labels[textId];
        if (screenId == 3)
        {
          text = new StringBuffer().append(text).append("\n\n").append(labels[197]).toString();
        }
      }
      setupTextBox(3, text, 25, getBaseY(), 190, 319 - getFontHeight(3) - getBaseY(), 0, 0, 15, false);
      setSelection(-1, false);
      menuItemCount++;
    }
    int id = screenId;
    if (screenId == 0 && reopenLevelGrid)
    {
      pushScreen(12);
      pushScreen(13);
      reopenLevelGrid = false;
    } else
    {
      if (id == 13 || id == 10)
      {
        stopMusic();
      }
      clearKeys();
      screenTicks = 0;
      int noSound = 0;
      if (id == 14 || id == 8 || id == 9 || id == 10)
      {
        noSound = 1;
      }
      int silent = noSound;
      if (id == 8 || id == 9 || id == 10)
      {
        setSoftKeyMask(true, false);
      }
      if (currentScreenId != 2 && currentScreenId != 9 && currentScreenId != 8 && currentScreenId != 10 && currentScreenId != 14 || id != 12)
      {
        if (id != 0 && id != 12 && id != 13)
        {
          setTransition(true);
        } else
        {
          setTransition(false);
        }
        if ((saveData[25] != 0 || currentScreenId != -1 || id != 0) && (currentScreenId != 0 || id != 12)
            && currentScreenId != -1 && currentScreenId != 12 && id != 13 && silent == 0)
        {
          playSound(49, 128, 1);
        }
        if (id == 7)
        {
          showMessage(labels[67]);
        }
        highlightStartTime = startTime = frameTime;
        lastWakeTime = (int) System.currentTimeMillis();
        lastSelectedItem = -1;
        if (id == 0 || id == 7)
        {
          orbitOffsetXFrom = orbitOffsetX;
          orbitOffsetYFrom = orbitOffsetY;
          orbitDepthFrom = orbitDepth;
          orbitRadiusFrom = orbitRadius;
          orbitHeightFrom = orbitHeight;
          horizonOffsetFrom = horizonOffset;
          viewAnimStart = frameTime;
          viewFadeFrom = fadeLevel;
          shortTable[1200] = 0;
        }
        if (id == 2)
        {
          shortTable[1200] = 2;
        }
        switch (id)
        {
        case 11:
          awardPage = -1;
          setAwardPage(0);
          awardSlideStart -= 150;
          // falls through
        case 1:
        case 3:
        case 4:
          orbitOffsetXFrom = orbitOffsetX;
          orbitOffsetYFrom = orbitOffsetY;
          orbitDepthFrom = orbitDepth;
          orbitRadiusFrom = orbitRadius;
          orbitHeightFrom = orbitHeight;
          horizonOffsetFrom = horizonOffset;
          viewAnimStart = frameTime;
          viewFadeFrom = fadeLevel;
          break;
        case 12:
          initIslandScreen();
          break;
        case 13:
          resetBoard();
          break;
        default:
          break;
        }
        if (!musicStarted && id == 13)
        {
          musicStarted = true;
          if (introPlayed && !introSkipped)
          {
            queueSound(19, 3500, true, 131);
          } else
          {
            queueSound(19, 1, true, 131);
          }
        }
        screenChanged = true;
        previousScreenId = currentScreenId;
        currentScreenId = id;
      }
    }
    updateHighlightY();
  }

  private static void pushScreen(int screenId)
  {
    if (screenTop >= 0)
    {
      cursorStack[screenTop] = cursor;
    }
    screenTop++;
    screenStack[screenTop] = screenId;
    cursor = 0;
    setupScreen();
  }

  private static void popScreen()
  {
    screenTop--;
    cursor = cursorStack[screenTop];
    setupScreen();
  }

  private static int findItemIndex(int screenId, int itemId)
  {
    short menuOffset = shortTable[screenId + 1091];
    for (int i = 0; i < shortTable[1022 + (menuOffset + 2)]; i++)
    {
      if (shortTable[1022 + (menuOffset + 3 + i)] == itemId)
      {
        return i;
      }
    }
    return -1;
  }

  private static void openMoreGames()
  {
    int index = 0;
    boolean opened;
    if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
    {
      exitApp();
    }
  }

  private static void updateHighlightY()
  {
    if (listMode != 0 && listMode != 5)
    {
      highlightY = -1;
    } else
    {
      int rowHeight = getFontHeight(3);
      if (listMode == 5)
      {
        rowHeight = getFontHeight(3) + 8;
      }
      highlightY = getBaseY() + (cursor - firstVisible) * rowHeight;
    }
    if (confirmShowing)
    {
      highlightY = -1;
    }
  }

  private static void setSoftKeyMask(boolean showLeft, boolean showRight)
  {
    softKeyMask = 1 | (showRight ? 2 : 0);
  }

  private static void drawScrollArrows(boolean up, boolean down)
  {
    if (soundOn)
    {
      return;
    }
    boolean showDown = down;
    boolean showUp = up;
    int topY = levelLoaded && (playingLevel || !levelLoaded) || messageShowing ? textPanelY - 10
        : screenStack[screenTop] == 11 ? textPanelY - 23 - (awardUnlocked ? 28 : 0) : getBaseY() - 23;
    int bottomY = levelLoaded && (playingLevel || !levelLoaded) || messageShowing ? textPanelY + textPanelHeight + 10
        : screenStack[screenTop] == 11 ? textPanelY + textPanelHeight + 23 : 320 - getFontHeight(3) + 23;
    int bounce = sineTable[frameTime >> 2 & 0x1ff] * 320 >> 20;
    if (showUp)
    {
      drawSprite(4, 120, topY - bounce, 3, 0);
    }
    if (showDown)
    {
      drawSprite(3, 120, bottomY + bounce, 3, 0);
    }
  }

  private static void drawSoftKeyLabels(int left, int right)
  {
    if (soundOn)
    {
      return;
    }
    if (!confirmShowing && !playingLevel)
    {
      if ((softKeyMask & 1) == 0)
      {
        left = -1;
      }
      if ((softKeyMask & 2) == 0)
      {
        right = -1;
      }
    }
    textOutlineColor = 0;
    graphics.setColor(16777215);
    if (left != -1)
    {
      drawText(3, labels[left], 3, 319 - getFontHeight(3), 20);
    }
    if (right != -1)
    {
      drawText(3, labels[right], 237, 319 - getFontHeight(3), 24);
    }
  }

  private static void drawScreen()
  {
    setClipRect(0, 0, 240, 320);
    if (confirmShowing)
    {
      drawMenuScreen();
      int y = textOriginY;
      graphics.setColor(11184810);
      drawText(3, textOriginX, y, scrollPosition >> 10);
      boolean canScrollUp = false;
      if (pageIndex > 0 || scrollPosition > 0)
      {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (pageIndex < pageCount - 1)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(1, 2);
      updateHud();
      return;
    }
    if (introShowing)
    {
      graphics.setColor(4181759);
      graphics.fillRect(0, 0, 240, 320);
      int elapsed = frameTime - startTick;
      elapsed += 10000;
      if (elapsed > 19000)
      {
        int logoY = ease(389, 160, elapsed - 19000, 2500, 0);
        if (elapsed > 25000)
        {
          logoY = ease(-69, 160, 2500 - (elapsed - 25000), 2500, 0);
        }
        drawSprite(334, 120, logoY + (sineTable[frameTime >> 2 & 0x1ff] >> 11), 3, 0);
      }
      if (elapsed > 10000 && elapsed < 15000)
      {
        drawSprite(335, 120, lerp(342, -22, elapsed - 10000, 4000), 3, 0);
      }
      if (elapsed > 14000 && elapsed < 19000)
      {
        drawSprite(336, 120, lerp(391, -71, elapsed - 14000, 4000), 3, 0);
      }
      if (elapsed > 28000)
      {
        instance.keyPressed(shortTable[34] - 20);
      }
      drawSoftKeyLabels(195, -1);
      return;
    }
    menuPainted = true;
    drawMenuScreen();
    int rowY = getBaseY();
    int leftKey = -1;
    int column = 0;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    if (screenTop > 0)
    {
      rightKey = 5;
    } else if (levelLoaded)
    {
      rightKey = 8;
    } else
    {
      rightKey = 7;
    }
    switch (listMode)
    {
    case 0:
      for (int row = firstVisible; row < menuItemCount && row - firstVisible < visibleRows; row++)
      {
        int entry = menuItems[row] << 2;
        short type = shortTable[entry + 1106];
        short value = shortTable[1106 + (entry + 1)];
        short state = shortTable[1106 + (entry + 2)];
        short labelId = shortTable[1106 + (entry + 3)];
        String text = labels[labelId];
        int color = 16777215;
        if (type == 4)
        {
          String prefix = new StringBuffer().append(text).append(" : ").toString();
          if (saveData[value] == 1)
          {
            text = new StringBuffer().append(prefix).append(labels[9]).toString();
          } else
          {
            text = new StringBuffer().append(prefix).append(labels[10]).toString();
          }
        }
        int textX = 120;
        if (type == 5)
        {
          text = new StringBuffer().append(text).append(" : ").toString();
          int width;
          int barX;
          textX = (barX = 120 - ((width = textWidth(3, text)) + 56 >> 1) + width) - (width >> 1);
          if (value == 0)
          {
            getFontHeight(3);
            drawBar(barX, rowY, saveData[1]);
          } else
          {
            getFontHeight(3);
            drawBar(barX, rowY, saveData[value]);
          }
        }
        if (state == 1)
        {
          color = 5592405;
        } else if (row == cursor)
        {
          color = 16777215;
          if (type == 4)
          {
            leftKey = 6;
          } else if (type == 5)
          {
            if (value == 0)
            {
              int on = 0;
              if (saveData[1] != 0)
              {
                on = 1;
              }
              leftKey = on + 9;
            } else
            {
              int on = 0;
              if (saveData[value] != 0)
              {
                on = 1;
              }
              leftKey = on + 9;
            }
          } else
          {
            leftKey = 4;
          }
        }
        textOutlineColor = 0;
        graphics.setColor(color);
        drawText(3, text, textX, rowY, 17);
        if ((type == 5 || type == 6) && row == cursor)
        {
          int width = textWidth(3,
              new StringBuffer().append(labels[shortTable[1106 + ((entry >> 2 << 2) + 3)]])
              .append(type == 5 ? " : " : "").toString());
          int extra = 1;
          if (type == 5)
          {
            extra = 56;
          }
          int top = rowY;
          int span = width + extra + 2 + 3;
          int drawLeft = 1;
          int drawRight = 1;
          if (!soundOn)
          {
            int centerY = top + (getFontHeight(3) >> 1);
            int halfHeight = getFontHeight(3) >> 1;
            int halfSpan = span >> 1;
            int leftX = 120 - halfSpan;
            int rightX = halfSpan + 120;
            int tipWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
            int clamped = 0;
            if (leftX - tipWidth < 0)
            {
              leftX = tipWidth;
              clamped = 1;
            }
            if (rightX + tipWidth >= 240)
            {
              rightX = 240 - tipWidth;
              clamped = 1;
            }
            // arrows pushed against the screen edge blink
            if (clamped == 0 || blinkOn)
            {
              graphics.setColor(16777215);
              DirectUtils.getDirectGraphics(graphics)
                  .fillTriangle(leftX - 1, centerY - halfHeight, leftX - tipWidth, centerY, leftX - 1, centerY + halfHeight,
                  graphics.getColor() & 0xffffff | 0xff000000);
              DirectUtils.getDirectGraphics(graphics)
                  .fillTriangle(rightX + 1, centerY - halfHeight, rightX + tipWidth, centerY, rightX + 1, centerY + halfHeight,
                  graphics.getColor() & 0xffffff | 0xff000000);
            }
          }
        }
        rowY += getFontHeight(3);
      }
      if (firstVisible > 0)
      {
        canScrollUp = true;
      }
      if (firstVisible < menuItemCount - visibleRows)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(leftKey, rightKey);
      break;
    case 1:
    {
      graphics.setColor(16777215);
      drawText(3, 25, textPanelY, scrollPosition >> 10);
      boolean pageUp = false;
      if (pageIndex > 0 || scrollPosition > 0)
      {
        pageUp = true;
      }
      boolean pageDown = false;
      if (pageIndex < pageCount - 1)
      {
        pageDown = true;
      }
      drawScrollArrows(pageUp, pageDown);
      drawSoftKeyLabels(-1, rightKey);
      break;
    }
    case 2:
      renderGameScreen(screenStack[screenTop]);
      break;
    case 5:
      for (int row = firstVisible; row < menuItemCount && row - firstVisible < visibleRows; row++)
      {
        int entry = menuItems[row] << 2;
        short type = shortTable[entry + 1106];
        short state;
        if ((state = shortTable[1106 + (entry + 2)]) != 1 && row == cursor)
        {
          if (type != 4 && type != 5)
          {
            leftKey = 4;
          } else
          {
            leftKey = 6;
          }
        }
        int item = entry >> 2;
        int itemY = rowY;
        itemY += 4;
        boolean held = levelLoaded;
        graphics.setColor(0);
        if (shortTable[1106 + (item << 2)] != 5)
        {
          int order = findItemIndex(screenStack[screenTop], item);
          int elapsed = frameTime - startTime;
          String text = labels[shortTable[1106 + ((item << 2) + 3)]];
          int textX = ease(300, 120, elapsed - order * 75, 350, 1);
          if (shortTable[1106 + (item << 2)] == 4)
          {
            String prefix = new StringBuffer().append(text).append(" : ").toString();
            if (saveData[shortTable[1106 + ((item << 2) + 1)]] == 1)
            {
              text = new StringBuffer().append(prefix).append(labels[9]).toString();
            } else
            {
              text = new StringBuffer().append(prefix).append(labels[10]).toString();
            }
          }
          textOutlineColor = 16777215;
          drawText(3, text, textX, itemY, 17);
          textOutlineColor = 0;
        } else
        {
          short valueSlot;
          if ((valueSlot = shortTable[1106 + ((item << 2) + 1)]) == 0)
          {
            valueSlot = 1;
          }
          String text = new StringBuffer().append(labels[shortTable[1106 + ((item << 2) + 3)]]).append(" : ")
              .toString();
          int width = textWidth(3, text);
          drawText(3, text, 120 - (width + 56 >> 1), itemY, 20);
          getFontHeight(3);
          drawBar(120 - (width + 56 >> 1) + width, itemY, saveData[valueSlot]);
          int arrowY = itemY;
          int itemCopy = item;
          int drawLeft = 1;
          int drawRight = 1;
          int arrowItem = itemCopy;
          int labelWidth = textWidth(3,
              new StringBuffer().append(labels[shortTable[1106 + ((arrowItem << 2) + 3)]]).append(" : ").toString());
          int spread;
          if (menuItems[cursor] == arrowItem)
          {
            int sinceSelect = frameTime - highlightStartTime;
            spread = ease(60, 11, sinceSelect, 350, 0) + (sineTable[sinceSelect + 256 >> 1 & 0x1ff] >> 12);
            arrowLeaveTime = frameTime;
          } else
          {
            int sinceLeave = frameTime - arrowLeaveTime;
            spread = ease(11, 60, sinceLeave, 350, 0) + (sineTable[sinceLeave >> 1 & 0x1ff] >> 12);
          }
          int arrowOffset = (labelWidth + 56 >> 1) + spread;
          drawSprite(1, 120 - arrowOffset, arrowY, 24, 0);
          drawSprite(2, arrowOffset + 120, arrowY, 20, 0);
        }
        rowY += menuRowHeight();
      }
      if (firstVisible > 0)
      {
        canScrollUp = true;
      }
      if (firstVisible < menuItemCount - visibleRows)
      {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeyLabels(leftKey, rightKey);
      break;
    default:
      break;
    }
    updateHud();
  }

  private static void adjustOption(int index, int step)
  {
    if (index == 0)
    {
      // offset 100 toggles the volume, other values step it by 8 and wrap
      if (step == 100)
      {
        if (saveData[1] > 0)
        {
          saveData[1] = 0;
        } else
        {
          saveData[1] = 64;
        }
      } else if (step > 0)
      {
        if ((saveData[1] += 8) > 64)
        {
          saveData[1] = 0;
        }
      } else if ((saveData[1] -= 8) < 0)
      {
        saveData[1] = 64;
      }
      if (saveData[1] == 0)
      {
        saveData[0] = 0;
      } else
      {
        saveData[0] = 1;
      }
      setVolume(saveData[1]);
      return;
    }
  }

  private static boolean isScrollAnimating()
  {
    boolean flag = false;
    if (scrollAnimStart + scrollAnimDuration > frameTime)
    {
      flag = true;
    }
    return flag;
  }

  private static void startScrollAnimation(int duration, int distance)
  {
    dragStart = scrollPosition;
    scrollAnimStart = frameTime;
    scrollAnimDistance = distance;
    scrollAnimDuration = duration;
    scrollMomentum = 0;
  }

  private static void addMomentum(int add)
  {
    scrollMomentum += add;
    scrollAnimDistance = 0;
  }

  private static void clampScroll()
  {
    if (scrollPosition < 0)
    {
      scrollPosition = 0;
      return;
    }
    if (scrollPosition > lineOffsets[pageCount - 1] << 10)
    {
      scrollPosition = lineOffsets[pageCount - 1] << 10;
    }
  }

  private static void updateTextScroll()
  {
    if (pendingText == null)
    {
      return;
    }
    if (scrollAnimStart + scrollAnimDuration > frameTime && scrollAnimDuration != 0)
    {
      int elapsed;
      int fromMiddle;
      int distance = (fromMiddle = (elapsed = frameTime - scrollAnimStart) - (scrollAnimDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
      int remaining;
      int curve = (remaining = (scrollAnimDuration >> 1) - distance) * remaining / (scrollAnimDuration >> 1);
      int eased = (scrollAnimDuration >> 1) - curve;
      if (fromMiddle < 0)
      {
        eased = -eased;
      }
      int progress = eased + (scrollAnimDuration >> 1);
      scrollPosition = dragStart + progress * scrollAnimDistance / scrollAnimDuration;
      return;
    }
    if (scrollMomentum != 0)
    {
      momentumTime += frameDelta;
      // momentum decays in fixed 10 ms steps
      while (momentumTime > 10)
      {
        dragStart = scrollPosition += scrollMomentum;
        if ((scrollMomentum = scrollMomentum * 920 >> 10) > -10 && scrollMomentum < 10)
        {
          scrollMomentum = 0;
        }
        clampScroll();
        momentumTime -= 10;
      }
    } else
    {
      scrollPosition = dragStart + scrollAnimDistance;
    }
    clampScroll();
    for (int i = 0; i < pageCount; i++)
    {
      if (lineOffsets[i] <= scrollPosition >> 10 && lineOffsets[i + 1] > scrollPosition >> 10)
      {
        pageIndex = i;
        return;
      }
    }
  }

  private static void setSelection(int selection, boolean remember)
  {
    if (remember)
    {
      rememberedSelection = selection;
    }
    currentSelection = selection;
  }

	// ---- resources: "i", "s", "k0" and the chunk file "d", strings "t", image groups "g"

	private static void openResource(String name, long skip) throws IOException {
		InputStream in = instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
		if (in == null) {
			throw new IOException(name);
		}
		dataStream = new DataInputStream(in);
		skipBytes(skip);
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		dataStream.readFully(buffer, offset, length);
	}

	private static void skipBytes(long count) throws IOException {
		while (count > 0) {
			int step = (int) Math.min(count, readBuffer.length);
			dataStream.readFully(readBuffer, 0, step);
			count -= step;
		}
	}

	private static void closeResource() {
		try {
			dataStream.close();
		} catch (Exception ex) {
		}
		dataStream = null;
	}

	// size bytes at offset of the chunk file "d"; the second argument is not used
	private static byte[] loadChunk(int offset, int unused, int size, byte[] buffer) {
		if (buffer == null) {
			buffer = new byte[size];
		}
		try {
			openResource("d", offset);
			readFully(0, size, buffer);
			closeResource();
		} catch (IOException ex) {
		}
		return buffer;
	}

	// the string groups share one file: each call reads all 203 labels
	private static void loadStrings(int group) {
		try {
			openResource("t", 0L);
			int count = dataStream.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				labels[i] = dataStream.readUTF();
			}
			closeResource();
		} catch (IOException ex) {
		}
	}

	// image group r of "g": intTable[115 + r] bytes at intTable[3 + r] of {frame id, length, PNG}
	private static void loadImage(int group) {
		try {
			openResource("g", intTable[3 + group]);
			for (int left = intTable[115 + group]; left > 0;) {
				int frame = dataStream.readUnsignedShort();
				int length = dataStream.readUnsignedShort();
				readFully(0, length, pngBuffer);
				frameImages[frame] = Image.createImage(pngBuffer, 0, length);
				frameGroups[frame] = group;
				left -= 4 + length;
			}
			closeResource();
		} catch (IOException ex) {
		}
	}

	// drops the frames of a level (image group 7); the next level reads them again
	private static void releaseResources() {
		for (int i = 0; i < 1236; i++) {
			if (frameGroups[i] == 7) {
				frameImages[i] = null;
			}
		}
	}

	// loading screen: the dots grow while the sounds are read
	private static void updateLoadingDots(int phase, int index) {
		int now = (int) System.currentTimeMillis();
		if (now - lastTickTime > 250) {
			lastTickTime = now;
			loadingDots = loadingDots % 3 + 1;
			instance.requestRedraw();
		}
	}

	private static int getFrameWidth(int frame) {
		return frameImages[frame].getWidth();
	}

	private static int getFrameHeight(int frame) {
		return frameImages[frame].getHeight();
	}

	// size (width << 16 | height) of the picture a text tag shows: 1 ornament, 2 star, else the logo
	private static int getTagImageSize(int tag) {
		int frame = tag == 1 ? 132 : tag == 2 ? 105 : 0;
		return getFrameWidth(frame) << 16 | getFrameHeight(frame);
	}

	// the font a text tag switches to: the tag is the font id
	private static int getTagFont(int tag) {
		return tag;
	}

	// ---- record store "mrg_rms": every record of the game, {int length, bytes, UTF name} ... int 0

	private static byte[] getCachedData(String name) {
		if (savedRecords == null) {
			savedRecords = new Hashtable();
			try {
				RecordStore store = RecordStore.openRecordStore("mrg_rms", true);
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					for (int length = in.readInt(); length > 0; length = in.readInt()) {
						byte[] data = new byte[length];
						in.readFully(data);
						savedRecords.put(in.readUTF(), data);
					}
				}
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return (byte[]) savedRecords.get(name);
	}

	private static void putCachedData(String name, byte[] data) {
		getCachedData(name);
		savedRecords.put(name, data);
	}

	private static void removeCachedData(String name) {
		getCachedData(name);
		savedRecords.remove(name);
	}

	private static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	private static void saveSettings() {
		putCachedData("ropt", saveData);
	}

	// ---- sound: soundData[shortTable[966 + id]] plays as MIDI; the volume argument 128 + n is a
	// priority: a sound does not cut one of higher priority that is still playing

	private static void playSound(int id, int volume, int loops) {
		byte[] data = soundData[shortTable[966 + id]];
		if (saveData[0] == 0 || data == null || volume < soundPriority) {
			return;
		}
		stopMusic();
		try {
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			musicPlayer.addPlayerListener(playerListener);
			musicPlayer.realize();
			volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
			setVolume(saveData[1]);
			musicPlayer.setLoopCount(loops == 0 ? -1 : loops);
			musicPlayer.start();
			activeSound = id;
			soundPriority = volume;
		} catch (Exception ex) {
			stopMusic();
		}
	}

	private static void stopSound(int id) {
		if (activeSound == id) {
			stopMusic();
		}
	}

	private static void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.close();
		}
		musicPlayer = null;
		volumeControl = null;
		activeSound = -1;
		soundPriority = -1;
	}

	// level 0..64
	private static void setVolume(byte level) {
		if (volumeControl != null) {
			volumeControl.setLevel(level * 100 / 64);
		}
	}

	private static final class PlayerEventHandler implements PlayerListener {
		public void playerUpdate(Player player, String event, Object data) {
			if (player == musicPlayer && (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR)) {
				soundPriority = -1;
			}
		}
	}

	// ---- text and frames

	private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 1, 4, 7};

	// frame with a Graphics anchor; transforms: 1/2/3 turn by 90/180/270 degrees, 4 mirrors, 5/6/7 mirror 2/1/3
	private static void drawSprite(int frame, int x, int y, int anchor, int transform) {
		Image image = frameImages[frame];
		if (image != null) {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 7], x, y, anchor);
		}
	}

	// fonts 3 and 4 are bitmap fonts, others system fonts: 1024 large, 32769 bold, 0 small
	private static Font systemFont(int font) {
		return font == 1024 ? largeFont : font == 32769 ? mediumBoldFont : smallFont;
	}

	private static int getFontHeight(int font) {
		if (font == 3 || font == 4) {
			return shortTable[font];
		}
		return systemFont(font).getHeight();
	}

	private static int textWidth(int font, String text) {
		if (font == 3 || font == 4) {
			int width = 0;
			for (int i = 0; i < text.length(); i++) {
				width += byteTable[shortTable[49 + (font - 3)] + glyphIndex(font, text.charAt(i))];
			}
			return width;
		}
		return systemFont(font).stringWidth(text);
	}

	// text with a Graphics anchor; system fonts get an outline in textOutlineColor when it is set
	private static void drawText(int font, String text, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= textWidth(font, text) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= textWidth(font, text);
		}
		if ((anchor & 2) != 0) {
			y -= getFontHeight(font) >> 1;
		} else if ((anchor & 32) != 0) {
			y -= getFontHeight(font);
		}
		if (font == 3 || font == 4) {
			drawString(font, text, x, y);
			return;
		}
		graphics.setFont(systemFont(font));
		if (textOutlineColor != 0) {
			int color = graphics.getColor();
			graphics.setColor(textOutlineColor);
			graphics.drawString(text, x - 1, y, 20);
			graphics.drawString(text, x + 1, y, 20);
			graphics.drawString(text, x, y - 1, 20);
			graphics.drawString(text, x, y + 1, 20);
			graphics.setColor(color);
		}
		graphics.drawString(text, x, y, 20);
	}

	// "%n" in text becomes argument
	private static String replaceArgument(String text, String argument, int n) {
		String mark = new StringBuffer("%").append(n).toString();
		int at = text.indexOf(mark);
		if (at < 0) {
			return text;
		}
		return new StringBuffer(text.substring(0, at)).append(argument).append(text.substring(at + mark.length())).toString();
	}

	// the clip, kept in clipLeft, clipTop, clipWidth, clipHeight for drawText(font, x, y, scroll)
	private static void setClipRect(int x, int y, int width, int height) {
		clipLeft = x;
		clipTop = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(x, y, width, height);
	}

	private static boolean openUrl(String url) {
		return midlet.openUrl(url);
	}

	// ---- keys: a group (count << 16) | index names the key codes shortTable[index .. index + count);
	// flagTable[slot] is set while a key of that slot is down

	private static int[] frameKeys = new int[20];
	private static int frameKeyCount;

	protected void keyPressed(int keyCode) {
		synchronized (keyLock) {
			if (keyCount < 20) {
				keyQueue[keyCount++] = keyCode;
			}
			markKey(keyCode, true);
			lastWakeTime = (int) System.currentTimeMillis();
			keyLock.notify();
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (keyLock) {
			markKey(keyCode, false);
		}
	}

	private static void markKey(int keyCode, boolean down) {
		for (int slot = 8; shortTable != null && slot < 40; slot++) {
			if (shortTable[slot] == keyCode) {
				flagTable[slot] = down;
			}
		}
	}

	private static void clearKeys() {
		synchronized (keyLock) {
			keyCount = 0;
			frameKeyCount = 0;
			for (int slot = 0; slot < 80; slot++) {
				flagTable[slot] = false;
			}
		}
	}

	private static boolean matchesKey(int keyCode, int group) {
		for (int slot = group & 0xFFFF; slot < (group & 0xFFFF) + (group >> 16); slot++) {
			if (shortTable[slot] == keyCode) {
				return true;
			}
		}
		return false;
	}

	private static boolean isKeyHeld(int group) {
		for (int slot = group & 0xFFFF; slot < (group & 0xFFFF) + (group >> 16); slot++) {
			if (flagTable[slot]) {
				return true;
			}
		}
		return false;
	}

	// held now, or pressed since the last frame
	private static boolean isKeyPressed(int group) {
		for (int i = 0; i < frameKeyCount; i++) {
			if (matchesKey(frameKeys[i], group)) {
				return true;
			}
		}
		return isKeyHeld(group);
	}

	// the key presses since the last frame, to the menus or to the level
	private static void processInput() {
		synchronized (keyLock) {
			frameKeyCount = keyCount;
			System.arraycopy(keyQueue, 0, frameKeys, 0, keyCount);
			keyCount = 0;
		}
		for (int i = 0; i < frameKeyCount; i++) {
			if (playingLevel) {
				handleLevelKey(frameKeys[i]);
			} else {
				handleMenuKey(frameKeys[i]);
			}
		}
	}

	// keys outside a running level: the confirmation box, the intro splash, message boxes, lists, text pages
	// and the custom screens 11 (awards), 12 (islands) and 13 (level grid)
	private static void handleMenuKey(int key) {
		boolean select = matchesKey(key, 262168) || matchesKey(key, 65572);
		boolean back = matchesKey(key, 65573);
		boolean up = matchesKey(key, 262152);
		boolean down = matchesKey(key, 262156);
		boolean left = matchesKey(key, 262160);
		boolean right = matchesKey(key, 262164);
		if (confirmShowing) {
			if (select) {
				onMenuCommand(11, 1);
			} else if (back) {
				onMenuCommand(12, 1);
			} else if (up || down) {
				handleScrollKey(up ? 4 : 2);
			}
			return;
		}
		if (introShowing) {
			// any key ends the intro splash once the levels are loaded
			if (gameDataLoaded) {
				introShowing = false;
				initScene();
			}
			return;
		}
		if (messageShowing) {
			if (up || down) {
				handleScrollKey(up ? 4 : 2);
			}
			handleMessageKey(key);
			return;
		}
		int screen = screenStack[screenTop];
		if (back && screenTop > 0) {
			onMenuCommand(10, 1);
			return;
		}
		if (listMode == 0 || listMode == 5) {
			int item = menuItems[cursor];
			short kind = shortTable[1106 + (item << 2)];
			if (back) {
				if ((softKeyMask & 2) != 0) {
					onMenuCommand(levelLoaded ? 8 : 5, 1);
				}
			} else if (up || down) {
				// the next enabled row, round the list
				int row = cursor;
				do {
					row = (row + (up ? menuItemCount - 1 : 1)) % menuItemCount;
				} while (row != cursor && shortTable[1106 + ((menuItems[row] << 2) + 2)] != 0);
				cursor = row;
				while (firstVisible > cursor)
					firstVisible--;
				while (firstVisible + visibleRows <= cursor)
					firstVisible++;
				updateHighlightY();
			} else if (select) {
				if (shortTable[1106 + ((item << 2) + 2)] == 0) {
					onMenuCommand(item, 1);
				}
			} else if ((left || right) && kind == 5) {
				onMenuCommand(item, left ? 3 : 2);
			}
		} else if (listMode == 1) {
			if (up || down) {
				handleScrollKey(up ? 4 : 2);
			}
		} else if (screen == 11) {
			if (left || right) {
				setAwardPage(awardPage + (left ? -1 : 1));
			} else if (up || down) {
				handleScrollKey(up ? 4 : 2);
			}
		} else if (screen == 12) {
			// the carousel turns while leftHeld / rightHeld are set (renderGameScreen, case 12)
			if (screenMode == 0) {
				if (left) {
					leftHeld = true;
				} else if (right) {
					rightHeld = true;
				} else if (select && !scrolling) {
					int stage = carouselStage % 5;
					if (stage < 0) {
						stage += 5;
					}
					if (boardUnlocked[stage]) {
						selectCurrentIsland();
						pushScreen(13);
					}
				}
			}
		} else if (screen == 13) {
			if (phase == 0) {
				if (up || down) {
					selectCell(cursorCol, cursorRow + (up ? -1 : 1));
				} else if (left || right) {
					selectCell(cursorCol + (left ? -1 : 1), cursorRow);
				} else if (select) {
					// start the level; initScene takes the player back to it after a restart
					levelRow = cursorRow;
					levelColumn = cursorCol;
					saveData[23] = (byte) (boardIndex + 1);
					saveData[24] = (byte) (levelRow * 3 + levelColumn + 1);
					saveData[25] = 1;
					saveSettings();
					playLevelStartSound();
					leavingMenus = true;
				}
			}
		}
	}

	// a key in the level: fire closes a message, builds (applyCursorAction, mode 0) or ends the fly-over (mode 4);
	// the right soft key pauses: screen 2 while building, 14 during a run
	private static void handleLevelKey(int key) {
		if (messageShowing) {
			handleMessageKey(key);
			return;
		}
		if (closing || mode == 5 || mode == 6) {
			return;
		}
		if (matchesKey(key, 65573)) {
			if (mode == 2) {
				openLevelMenu(14);
			} else {
				restartScene(false);
			}
			return;
		}
		if (matchesKey(key, 262168)) {
			if (mode == 0) {
				pointerX = -cameraTargetX;
				pointerY = -cameraTargetY;
				applyCursorAction();
			} else if (mode == 4) {
				setState(0);
			}
		}
	}

	// hidden during a level: as if the pause key were pressed; the level stands still until shown again
	// (the pause and the result screens open as the level is painted)
	private static boolean hidden;

	protected void hideNotify() {
		hidden = true;
		if (playingLevel) {
			keyPressed(shortTable[37]);
			keyReleased(shortTable[37]);
		}
	}

	protected void showNotify() {
		hidden = false;
	}

	// ---- timing: frameTime counts the milliseconds of the game, at most 100 a frame and 33 frames a second

	private static void resetTimer() {
		lastTimeMs = (int) System.currentTimeMillis();
		frameDelta = 0;
	}

	private static void updateTimer() {
		int now = (int) System.currentTimeMillis();
		if (now - lastTimeMs >= 0 && now - lastTimeMs < 30) {
			try {
				Thread.sleep(30 - (now - lastTimeMs));
			} catch (InterruptedException ex) {
			}
			now = (int) System.currentTimeMillis();
		}
		frameDelta = Math.min(Math.max(now - lastTimeMs, 0), 100);
		lastTimeMs = now;
		frameTime += frameDelta;
		blinkOn = (frameTime & 256) != 0;
	}

	// ---- painting: the loading screen, the menus, or the level

	public void paint(Graphics g) {
		graphics = g;
		if (!startupLoaded || introShowing && !gameDataLoaded && !confirmShowing) {
			drawLoading();
		} else if (playingLevel) {
			drawScene();
		} else {
			drawScreen();
		}
	}

	// ---- playing a level

	// a level starts. After loadLevel (mode -1: a new level or a restart) its saved build comes back and the intro
	// runs: the level's hint (mode 3), then the fly-over (mode 4). After a retry it goes back to building.
	private static void startLevel() {
		// a restart (command 15) has dropped the level's frames
		if (frameImages[357] == null) {
			loadImage(7);
		}
		maxVisits = 2000;
		levelNumber = boardIndex * 9 + levelRow * 3 + levelColumn;
		buildViewX = initialViewX;
		buildViewY = initialViewY;
		// the exit's lane: the free cells on the ground beside it, where the walkers line up
		int col = nodes[exitNode].x / tileWidth;
		int row = nodes[exitNode].y / tileHeight;
		for (laneStartColumn = col; laneStartColumn > 0 && tileTypeAt(laneStartColumn - 1, row) != 1
				&& tileTypeAt(laneStartColumn - 1, row - 1) == 1; laneStartColumn--) {
		}
		for (laneEndColumn = col; laneEndColumn < mapCols - 1 && tileTypeAt(laneEndColumn + 1, row) != 1
				&& tileTypeAt(laneEndColumn + 1, row - 1) == 1; laneEndColumn++) {
		}
		closing = false;
		clearSoundQueue();
		stopSound(19);
		resetScores();
		if (mode == -1) {
			// no run of an earlier level or build is left to come back, nor its count of the pieces used
			boardActive = false;
			if (!loadBuilding()) {
				countBuiltLinks();
			}
			setState(3);
			String hint = labels[105 + (levelNumber << 1)];
			if (hint != null && hint.length() > 0) {
				showDialog(hint, 512);
			}
		} else {
			setState(0);
		}
	}

	// the board's theme: a level has no music, and the one player must be free for the level's sounds
	private static void setScene(int board) {
		stopMusic();
		sceneBoard = board;
	}

	// the previous board's queued sounds and particles go
	private static void resetFx() {
		clearSoundQueue();
		clearParticles();
	}

	// the counters of a run
	private static void resetScores() {
		pickedUpCount = 0;
		collectedCount = 0;
		pendingResult = 0;
		allAtExit = false;
		allLost = false;
		allAtExitOrLost = false;
	}

	// one frame of the level: the build cursor, the fly-over and the results every frame; the run
	// (physics, walkers, creatures) and the particles in ticks of TICK ms, animPhase being the time into the next
	private static void updateGame() {
		if (hidden) {
			return;
		}
		if (mode < 5 && !needsReset) {
			closing = false;
		}
		levelTime += frameDelta;
		playDueSounds();
		if (mode == 0) {
			pointerX = -cameraTargetX;
			pointerY = -cameraTargetY;
			chooseCursorAction();
		}
		if (mode == 3 && !messageShowing) {
			setState(4);
		}
		if (mode == 4) {
			// the camera flies along the waypoints of setState(4), 1.5 s from one to the next
			int elapsed = frameTime - curveBase;
			curveIndex = elapsed / 1500;
			curveFrac = (elapsed - curveIndex * 1500 << 10) / 1500;
			if (curveIndex >= curveLength - 1) {
				setState(0);
			} else {
				int first = curveIndex > 0 ? curveIndex - 1 : 0;
				int last = curveIndex + 2 < curveLength ? curveIndex + 2 : curveLength - 1;
				// in 1/32 units, so that the spline does not overflow
				levelCameraX = cameraTargetX = -(cubicInterpolate(curveFrac, flyoverWaypoints[first << 1] >> 5, flyoverWaypoints[curveIndex << 1] >> 5,
						flyoverWaypoints[curveIndex + 1 << 1] >> 5, flyoverWaypoints[last << 1] >> 5) << 5);
				levelCameraY = cameraTargetY = -(cubicInterpolate(curveFrac, flyoverWaypoints[(first << 1) + 1] >> 5,
						flyoverWaypoints[(curveIndex << 1) + 1] >> 5, flyoverWaypoints[(curveIndex + 1 << 1) + 1] >> 5, flyoverWaypoints[(last << 1) + 1] >> 5) << 5);
			}
		}
		animPhase += frameDelta;
		while (animPhase >= TICK) {
			animPhase -= TICK;
			if (mode == 2 && frameTick == 0) {
				resetScores();
				lastUnitProgressTime = levelTime;
			}
			frameTick += TICK;
			if (mode == 2 || mode == 5 || mode == 6) {
				// a walker leaves the entry hut every 2 s, the first after getMaxDelay() + 1250 ms
				if (mode == 2 && unitTotal < 5 && (spawnTimer += TICK) >= 2000) {
					spawnTimer -= 2000;
					if (unitTotal == 0) {
						setEngineState(1);
					}
					units[unitTotal].stateStart = frameTick;
					units[unitTotal].animStart = frameTime;
					unitTotal++;
				}
				stepPhysics();
				moveCreatures();
				for (int n = 0; n < unitTotal; n++) {
					updateUnit(n, TICK);
					// lastUnitProgressTime: the last time a walker got anywhere (walking, jumping out, falling, taking a creature)
					if (units[n].state == ST_ENTERING || units[n].state == ST_FALL || units[n].state == ST_PICK_UP
							|| units[n].state == ST_WALKING && units[n].moveProgress != units[n].prevProgress) {
						lastUnitProgressTime = levelTime;
					}
					// at the end the walkers at the exit take their creatures and leave
					if (mode == 5 && units[n].state == ST_AT_EXIT) {
						setUnitState(n, ST_LEAVING);
					}
				}
				// all five at the exit win; the run fails when all are at the exit or lost, or none got anywhere for 5 s
				if (mode == 2 && unitTotal == 5) {
					if (allAtExit) {
						setState(5);
					} else if (allAtExitOrLost || levelTime - lastUnitProgressTime > 5000) {
						setState(6);
					}
				}
			}
			updatePanelSlots();
			updateParticles();
		}
		if (mode == 2) {
			playStrainSounds();
		}
		// the result screen: 8 (all creatures rescued) or 9 after a win, 10 after a failed run
		if (pendingResult != 0 && (mode == 5 || mode == 6) && levelTime - modeStartClock > (mode == 5 ? 4000 : 2500)) {
			if (pendingResult == 2) {
				setPendingState(10);
				openLevelMenu(10);
				// setState keeps a failed run (mode 6) from changing; the screen's commands leave the run
				mode = prevState;
			} else {
				int alive = 0;
				for (int i = 0; i < creatureCount; i++) {
					if (creatures[i].captured) {
						alive++;
					}
				}
				openLevelMenu(alive >= levelRecords[levelNumber].goal ? 8 : 9);
			}
			pendingResult = 0;
		}
	}

	// the level: sky, tiles, huts, sticks, joints, creatures, walkers, particles, the build cursor and the HUD;
	// a result screen instead while it opens, the run's pause box over it
	private static void drawScene() {
		if (closing && closeKind != 14) {
			fillGradient(1748734, 13106175, 0, 0, 240, 320);
			if (closeKind == 10) {
				drawHeader();
			} else {
				drawResultScreen();
			}
			if (messageShowing) {
				updateDialogBox();
			}
			return;
		}
		fillGradient(1748734, 13106175, 0, 0, 240, 320);
		for (int row = 0; row < mapRows; row++) {
			int top = -((row + 1) * tileHeight + levelCameraY) * 18 / tileHeight + 160;
			if (top > 320 || top + 18 < 0) {
				continue;
			}
			for (int col = 0; col < mapCols; col++) {
				int left = (col * tileWidth + levelCameraX) * 18 / tileWidth + 120;
				int type = tileTypeAt(col, row);
				if (left > 240 || left + 18 < 0 || type == 0 || type > 10) {
					continue;
				}
				// 1 ground, 10 water, 2..5 half tiles solid in the upper left, upper right, lower right, lower left
				graphics.setColor(type == 10 ? 2117824 : 9132587);
				if (type == 2) {
					graphics.fillTriangle(left, top, left + 18, top, left, top + 18);
				} else if (type == 3) {
					graphics.fillTriangle(left, top, left + 18, top, left + 18, top + 18);
				} else if (type == 4) {
					graphics.fillTriangle(left + 18, top, left + 18, top + 18, left, top + 18);
				} else if (type == 5) {
					graphics.fillTriangle(left, top, left, top + 18, left + 18, top + 18);
				} else {
					graphics.fillRect(left, top, 18, 18);
				}
			}
		}
		// the spawning walkers come out from behind the entry hut
		sortAndDrawUnits(false);
		for (int hut = 0; hut < 2; hut++) {
			Node node = nodes[hut == 0 ? entryNode : exitNode];
			int x = (node.x + levelCameraX) * 18 / tileWidth + 120;
			int y = -(node.y + levelCameraY) * 18 / tileHeight + 160;
			graphics.setColor(hut == 0 ? 13404211 : 5606468);
			graphics.fillRect(x - 9, y - 14, 18, 14);
			graphics.fillTriangle(x - 12, y - 14, x + 12, y - 14, x, y - 25);
			graphics.setColor(3351057);
			graphics.fillRect(x - 3, y - 9, 6, 9);
		}
		drawLinks();
		drawNodes();
		drawCreatures();
		sortAndDrawUnits(true);
		drawParticles();
		if (mode == 0) {
			drawSelection();
			drawCursor();
			drawStatusIcon();
		}
		if (playingLevel) {
			if (mode == 0) {
				// the pieces: those left bright, those used dark
				drawSprite(387, 33, 30, 3, 0);
				for (int i = 0; i < linkBudget; i++) {
					graphics.setColor(i < linkBudget - linksUsed ? 15782000 : 6299680);
					graphics.fillRect(rowY(i) - 1, 24, 3, 12);
				}
			} else {
				// a portrait per walker out: walking, carrying, stuck, lost, gone, at the exit, waiting
				for (int i = 0; i < 5; i++) {
					PanelSlot slot = panelSlots[i];
					if (slot.state != 0) {
						int x = 33 + i * 35 + slot.offsetX;
						int y = 16 + slot.offsetY;
						int[] colors = {0, 3832789, 3847498, 13647920, 4210752, 2105376, 15786080, 14721056};
						graphics.setColor(colors[slot.state]);
						graphics.fillRect(x, y, 34, 34);
						graphics.setColor(0);
						graphics.drawRect(x, y, 33, 33);
						if (slot.state != 5) {
							drawSprite(533, x + 17, y + 17, 3, 0);
						}
						if (slot.state == 2) {
							drawSprite(366, x + 26, y + 26, 3, 0);
						}
					}
				}
			}
			drawSoftKeyLabels(-1, 16);
		}
		if (messageShowing) {
			updateDialogBox();
		}
		if (closing) {
			drawDialog();
		}
	}

	// the message box goes (handleMessageKey without its key test)
	private static void closeDialog() {
		if (messageShowing) {
			messageShowing = false;
			alertActive = false;
			clearKeys();
			setSelection(0, true);
		}
	}

	// a stick snaps: the phone shakes when the vibration option is on
	private static void triggerVibration() {
		if (saveData[2] != 0) {
			Display.getDisplay(midlet).vibrate(100);
		}
	}

	// from -> to in duration ms, plus an arc that is height * 256 at the middle (like the hops of the walkers)
	private static int arcInterpolate(int from, int to, int time, int duration, int height) {
		int t = time < 0 ? 0 : time > duration ? 1024 : (time << 10) / duration;
		return lerp(from, to, time, duration) + height * (t - (t * t >> 10));
	}

	// the level-info panel of the level grid: the box with its top left at x, y; the text laid out for it
	// (drawn next by drawText) moves along
	private static void drawHintPanel(int x, int y) {
		shiftOrigin(textOriginX + x - textPanelX, textOriginY + y - textPanelY);
		int top = textPanelY - 10;
		int height = textPanelHeight + 20;
		setClipRect(textPanelX, top, textPanelWidth, height);
		for (int tileY = top; tileY < top + height; tileY += 64) {
			for (int tileX = textPanelX; tileX < textPanelX + textPanelWidth; tileX += 64) {
				drawSprite(133, tileX, tileY, 20, 0);
			}
		}
		setClipRect(0, 0, 240, 320);
		drawFrame(textPanelX, top, textPanelX + textPanelWidth, top + height);
		graphics.setColor(16777215);
	}

	// the longest wait left among the queued sound effects
	private static int getMaxDelay() {
		int longest = 0;
		for (int slot = 0; slot < 10; slot++) {
			if (soundQueue[slot].id != -1 && soundQueue[slot].startTime + soundQueue[slot].delay - frameTime > longest) {
				longest = soundQueue[slot].startTime + soundQueue[slot].delay - frameTime;
			}
		}
		return longest;
	}

	// a run ends: its end time is kept (setState re-bases it the same way when a run is left unfinished),
	// and a lost run counts in the level's record
	private static void recordGameTime(boolean won) {
		if (!timeRecorded) {
			levelStartTime = frameTime;
			timeRecorded = true;
		}
		if (!won && levelRow >= 0 && levelColumn >= 0) {
			levelRecords[levelNumber].losses++;
			saveMission(boardIndex, levelRow, levelColumn, levelRecords[levelNumber], true);
		}
	}
}
