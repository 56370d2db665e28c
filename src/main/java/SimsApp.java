/*
 * Runs a life-simulation game as a MIDlet. The constructor starts a single thread that loops
 * forever: each pass handles the current gameState, covering splash screens, the title menu,
 * character creation, play in a room, menus, NPC talks and the pause screen, then repaints the
 * GameCanvas. All game state lives in fields: needs and skills in stats, NPC relations, the clock,
 * money, a bit set of locked objects and NPC spots, transient bits in stateFlags and saved bits in
 * saveFlags. Static tables are read once from the /t resource. The game is saved as record 2 of
 * the "Save Slot 1" record store and the sound setting as record 1. Menus are built by setMenu
 * into menuItems and textNodes and driven by handleCursorInput, and changeState moves between
 * states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class SimsApp extends MIDlet implements Runnable {
	/**
	 * Assigned in the constructor before the canvas is built; holds the most recently created
	 * MIDlet.
	 */
	public static SimsApp instance;
	/**
	 * Set when the pause screen resumes into state 15; makes the next text-box pass of
	 * handleCursorInput redraw even though the scroll line did not move, and is cleared there.
	 */
	private static boolean forceMenu;
	/**
	 * Two-letter lower-case language code set by loadLocale from the Force-Locale application
	 * property, falling back to en.
	 */
	public static String locale = null;
	/**
	 * Set by showPrompt so the next playReaction call stays silent while the prompt's own sound
	 * plays; playReaction clears it.
	 */
	private boolean skipSound;
	/**
	 * Indexed [actionIndex][subMode]: element 0 is the effect duration, reduced by 1000 per game
	 * minute (0 means run until the first stat fills), followed by (stat index, amount) pairs
	 * whose count is actionMenus[actionIndex][2 + subMode]. This table and the ones below are read
	 * from /t by loadTables in declaration order.
	 */
	private short[][][] actionEffects;
	/**
	 * Indexed [room][object]: 0 is the object type (its bit in lockedObjects; 38-53 are NPC
	 * spots), 1 and 2 the sprite position, 3 the flip; roomInfo[room][2] says how many are used.
	 */
	private short[][][] roomObjects;
	/**
	 * Indexed [room][spot]: 0 is the spot type (0-6 a room to walk to, negative the work and door
	 * menu, 38-53 an NPC spot, otherwise an object), 1 and 2 the cursor position, 3 and 4 where
	 * the sim stands; roomInfo[room][0] gives the spot count.
	 */
	private short[][][] roomSpots;
	/**
	 * Base sprite frame of each [room][object]; the object's current frame is added to it.
	 */
	private short[][] roomObjectSprites;
	/**
	 * String id labelling each [room][spot]; a negative id falls back to the name of the NPC
	 * standing there.
	 */
	private short[][] spotLabels;
	/**
	 * Per room: 0 spot count, 2 object count, 4 to 6 the sim's start x, y and flip used by
	 * resetPosition.
	 */
	private short[][] roomInfo;
	/**
	 * Price of shop item id N at index N - 7; roomPrices is indexed by the room id itself.
	 */
	private short[] itemPrices;
	private short[] roomPrices;
	/**
	 * Per-NPC bit mask: bit t set means talk topic t is liked and earns the better relation delta
	 * in tryInteraction.
	 */
	private short[] npcLikes;
	/**
	 * Per object action (object type - 7): 0 the first menu string id, 1 the number of entries, 2
	 * onward the effect pair count for each sub-mode.
	 */
	private byte[][] actionMenus;
	/**
	 * Per job: 0 pay in tens, 1 start hour, 2 end hour, 3 friends needed, 4 the NPC who offers it,
	 * 5 to 9 the required levels of skills 6 to 10.
	 */
	private byte[][] jobs;
	/**
	 * Per NPC, the [start, end) hour range during which that NPC is busy on days 0 to 4.
	 */
	private byte[][] npcHours;
	/**
	 * Per day of the week: 0 the visiting NPC, 1 the hour around which they ring the door.
	 */
	private byte[][] dailyVisits;
	/**
	 * Rows of [success, failure] relation changes in whole percent points; callers shift them left
	 * by 8 into relation units.
	 */
	private byte[][] relationDeltas;
	/**
	 * Per NPC, the minimum relation percent to start dating (0) and to marry (1).
	 */
	private byte[][] relationThresholds;
	/**
	 * State handled by run: 0 loading, 1 to 3 splash screens, 4 in-game menu, 5 to 8 build the
	 * screens that 9 to 12 (title, help, intro, character) handle, 13 entering a room, 14 play, 15
	 * a menu or message over the room, 16 talking, 17 an event prompt, 18 paused, 19 pause on the
	 * next pass.
	 */
	public int gameState;
	private Thread gameThread;
	private int errorCount;
	private GameCanvas canvas;
	private boolean paused;
	private boolean skillsPage;
	/**
	 * Bit flags that are not saved. Among them: 1 at work, 2 loop sound started, 4 and 8 force the
	 * cursor and sim sprites to be rebuilt, 0x10 a game minute passed, 0x20 an action or crisis is
	 * running, 0x40 fast clock and halved need drain, 0x80 game over, 0x100 someone is at the
	 * door, 0x200 the door event is a money event, 0x800 a room-menu choice is waiting, 0x1000 a
	 * shift is due, 0x2000 a menu has nothing to pick.
	 */
	private int stateFlags;
	/**
	 * State before the last changeState; closeTalk returns to it, and the splash timer uses it to
	 * tell the two splash screens apart.
	 */
	private int previousState;
	/**
	 * While paused in state 18, changeState stores its target here instead of in gameState;
	 * leaving the pause screen switches to it.
	 */
	public int nextState;
	/**
	 * Scene restored when the pause screen is left; the two panel flags below are restored with
	 * it.
	 */
	public int pausedScene;
	public boolean pausedTopPanel;
	public boolean pausedBottomPanel;
	public int currentScene;
	/**
	 * Base sprite frame of the sim's pose; 46 or more hides the sim.
	 */
	private int simAnim;
	private int simFlip;
	/**
	 * Index of the highlighted spot in roomSpots[room].
	 */
	private int selIndex;
	/**
	 * Type of the object or NPC spot in use, -1 when none.
	 */
	private int activeObject;
	private int actionIndex;
	/**
	 * Entry chosen in the active object's menu or the room menu; it selects the actionEffects row,
	 * and with a shift due, 0 in the room menu means going to work.
	 */
	private int subMode;
	/**
	 * Step of the running object action: 0 start, 2 waiting for a pose change, 1 applying effects;
	 * any other value ends the action.
	 */
	private int actionPhase;
	/**
	 * 12 when nothing is wrong; 0 to 5 is a low-need warning for that need, 6 to 11 a crisis
	 * handled by updateCrisis.
	 */
	private int statusCode;
	/**
	 * 0 for scrolling text, 1 for a selectable list; handleCursorInput and setMenu branch on it.
	 */
	private int menuType;
	private int menuCount;
	private int cursor;
	private int prevCursor;
	private int menuLeft;
	private int menuTop;
	private int menuRows;
	private int menuWidth;
	private int menuStyle;
	private int scrollLine;
	private int textLineCount;
	private int subPage;
	private int subState;
	private int selectedItem;
	/**
	 * Palette for disabled entries on normal-size menus: 11 while the party list is open, 10
	 * otherwise.
	 */
	private int disabledColor;
	/**
	 * Result of the latest social action, used to pick the result icon: 0 success or liked topic,
	 * 1 failure, 2 topic used up today.
	 */
	private int lastOutcome;
	private int npcIndex;
	private int talkMenu;
	/**
	 * Main-menu cursor remembered between visits to the in-game menu.
	 */
	private int mainCursor;
	/**
	 * Hour of today's scheduled door event; 0 means none.
	 */
	private int eventHour;
	private int eventEndMinute;
	/**
	 * NPC who rang the door and is placed on spot 38 once the door is answered; -1 when none.
	 */
	private int pendingVisitor;
	/**
	 * Milliseconds left before a timed action switches pose.
	 */
	private int actionTimer;
	/**
	 * Effect countdown, reduced by 1000 per game minute in applyEffects.
	 */
	private int effectTimer;
	/**
	 * Game minutes until the next crisis check; checkCrisis resets it to 15.
	 */
	private int crisisCountdown;
	private int statusTimer;
	/**
	 * Real milliseconds until the clock advances one game minute.
	 */
	private int clockTimer;
	/**
	 * Tutorial reminder delay, drained at twice the frame time.
	 */
	private int tutorialTimer;
	/**
	 * Frames left in the blink of the money label.
	 */
	private int moneyBlink;
	/**
	 * Real time spent in states 14 and 16; visit ends and result-icon deadlines are measured
	 * against it.
	 */
	private long playTimeMillis;
	/**
	 * Start of the previous play frame; the splash states reuse it as the end time of the screen.
	 */
	private long lastTickMillis;
	private long frameDeltaMillis;
	/**
	 * Play time at which the talk result icon is removed; 0 means no icon is pending.
	 */
	private long uiDeadline;
	private String[] textLines;
	private Random random;
	/**
	 * String ids of the current menu entries; a negative id shows that entry disabled.
	 */
	private short[] menuItems;
	/**
	 * 19 text slots: list menus use one slot per entry from 0, slots 12 and 13 hold the soft keys,
	 * and in play 14 shows the money, 15 the time and 16 the day.
	 */
	private Node[] textNodes;
	/**
	 * Spot type (38-53) where each NPC stands in the house; 0 means the NPC is not there.
	 */
	private short[] npcPositions;
	/**
	 * NPCs who accepted a party invitation and are still to be placed.
	 */
	private boolean[] invited;
	private Node simNode;
	/**
	 * Current sim animation frame, and below, the time its next frame is due.
	 */
	private byte simFrame;
	private long simFrameUntil;
	private Node clockNode;
	private byte clockFrame;
	private long clockFrameUntil;
	private Node cursorNode;
	private Node extraNode;
	private Node arrowUpNode;
	private Node resultNode;
	private Node skillBarNode;
	private Node skillIconNode;
	private int skillBarFrame;
	private Node[] meterNodes;
	private Node[] skillNodes;
	private int[] meterFrames;
	private int[] skillFrames;
	private Node[] objectNodes;
	private int[] objectFrames;
	/**
	 * Saved bit flags: 1 gender, 2 wake-up armed, 4 and 8 mess left by two objects, 0x10 the mess
	 * loop sound is on, 0x20 sound enabled, 0x40 one shift already missed, 0x100 the one-off money
	 * bonus was given, 0x200 a party was held today, 0x400 and 0x800 choose loop sounds, 0x1000 a
	 * save exists, 0x4000 the current goal is met.
	 */
	private int saveFlags;
	/**
	 * Bit i is set once NPC i has been met; it gates the call lists, relations page and daily
	 * visits.
	 */
	private int metNpcs;
	/**
	 * Current room; it indexes the room tables and is also the scene id passed to setScreen.
	 */
	private int room;
	private int simX;
	private int simY;
	/**
	 * Day of the week 0 to 6; 5 and 6 count as the weekend for work and NPC hours.
	 */
	private int day;
	private int hour;
	private int minute;
	private int money;
	/**
	 * Index of the current goal; string 87 + goalIndex describes it while it is below 15.
	 */
	private int goalIndex;
	/**
	 * Index into jobs of the current job, -1 for none; jobOffer below works the same way for a
	 * pending offer.
	 */
	private int job;
	private int jobOffer;
	/**
	 * Day the current shift belongs to, needed for shifts that end after midnight.
	 */
	private int workDay;
	/**
	 * Look 0 to 11; the sprite and name index add 12 when gender bit 1 of saveFlags is clear.
	 */
	private int appearance;
	private int spouse;
	private int dating;
	/**
	 * Crisis checks in a row that found need 0 empty; the tenth ends the game.
	 */
	private int starveCount;
	/**
	 * Crisis checks while the mess loop plays; the third ends the game.
	 */
	private int messCount;
	private int tutorialStage;
	/**
	 * Bit n set means object or spot type n is unavailable; buying an item clears its bit, and an
	 * NPC spot is unlocked while someone stands on it.
	 */
	private long lockedObjects;
	/**
	 * Talks used today, as [topic][npc]; each topic counts at most three times and all are cleared
	 * at 2:00.
	 */
	private byte[][] dailyTalks;
	/**
	 * Three hint string ids shown with the goal; -1 marks an empty slot for fillHints to refill.
	 */
	private short[] hintSlots;
	// Needs (0-5) use 256 units per point; skills (6-10) use 4096 units per level.
	private short[] stats;
	/**
	 * Relation per NPC, 256 units per percent point, clamped to 0 to 25600.
	 */
	private short[] relations;
	/**
	 * Play time at which each visiting NPC leaves; 0 means no visit.
	 */
	private long[] visitEnds;
	/**
	 * Integer ids still for sale: below 7 are rooms, 7 and up are items.
	 */
	private Vector shopItems;

	/**
	 * Order matters: the locale is read, the canvas is created and shown, then the thread starts
	 * with gameState 0 so its first pass loads the data. Because paused starts true,
	 * setPaused(true) does nothing until setPaused(false) has run.
	 */
	public SimsApp() {
		loadLocale();
		paused = true;
		instance = this;
		MoreGamesLauncher.readMoreGamesConfig();
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Each pass polls keys, sleeps 50 ms, runs the handler for gameState, repaints, then waits
	 * until at least 35 ms have passed since the handler began; the loop never returns.
	 */
	public void run() {
		errorCount = 0;
		while (true) {
			try {
				canvas.advanceKeys();
				Thread.sleep(50L);
				long frameStart = System.currentTimeMillis();

				switch (gameState) {
				case 0:
					// Tables must load before resetGame, whose resetPosition reads roomInfo, and
					// readSaveFlag must run before it because resetGame carries over only the
					// sound bit of saveFlags.
					loadTables();
					readSaveFlag();
					resetGame();
					random = new Random();
					initCanvasLayers();
					changeState(1);
					canvas.setBottomPanelVisible(false);
					break;
				case 1:
					// First splash, held until lastTickMillis, 3 s from now; state 3 waits for it
					// to expire.
					setScreen(9);
					lastTickMillis = System.currentTimeMillis() + 3000L;
					textNodes[0] = canvas.addTextLine(0, 0, 130, canvas.getString(45), 6, 0, 5);
					changeState(3);
					break;
				case 2:
					setScreen(7);
					lastTickMillis = System.currentTimeMillis() + 3000L;
					textNodes[0] = canvas.addTextLine(0, 0, 138, canvas.getString(46), 6, 0, 5);
					changeState(3);
					break;
				case 3:
					if (lastTickMillis < System.currentTimeMillis()) {
						// previousState is 1 after the first splash, so the first timeout shows
						// the second splash and the second timeout opens the title menu.
						if (previousState == 1) {
							changeState(2);
						} else {
							changeState(5);
							canvas.setBottomPanelVisible(true);
						}
					}
					break;
				case 4:
					handleGameMenuPages();
					break;
				case 5:
					// States 5 to 8 build their screen once and hand over to the matching input
					// state 9 to 12.
					setupScreen(gameState);
					changeState(9);
					break;
				case 6:
					setupScreen(gameState);
					changeState(10);
					break;
				case 7:
					setupScreen(gameState);
					changeState(11);
					break;
				case 8:
					setupScreen(gameState);
					changeState(12);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
					handleMenuInput();
					break;
				case 13:
					// Play always begins on the needs page of the HUD.
					setSkillsPage(false);
					// NPC spots 38-53 start out locked
					lockedObjects |= 0x3fffc000000000L;
					setScreen(room);
					canvas.setTopPanelVisible(true);
					changeState(14);
					refreshLabel();
					resetPosition();
					break;
				case 14:
					// frameDeltaMillis feeds tickTimers and the timed actions; lastTickMillis is
					// reset whenever play resumes, so time spent elsewhere is not counted.
					frameDeltaMillis = System.currentTimeMillis() - lastTickMillis;
					lastTickMillis = System.currentTimeMillis();
					tickTimers();
					updateState();
					// updateState may have opened a menu (state 15) or left play, so the HUD is
					// refreshed only while the room is still on screen.
					if (gameState == 14 || gameState == 15) {
						refreshHud();
					}
					handleGameKeys();
					// 0x200000 marks a time jump and lasts a single play frame, which gives
					// checkNewDay and checkWork one chance to see it.
					stateFlags &= ~0x200000;
					break;
				case 15:
					handleCursorInput();
					refreshHud();
					// 0x10000 animates the clock icon while a message is open and is dropped once
					// the menu has closed.
					if (gameState != 15) {
						stateFlags &= ~0x10000;
					}
					break;
				case 16:
					handleCursorInput();
					handleTalkMenu();
					showResultIcon(144, 116);
					break;
				case 17:
					handleWait();
					break;
				case 18:
					// Paused: waits for key 13, then restores both panels and the queued state and
					// rebuilds the scene. Resuming into state 15 sets forceMenu and runs
					// updateState so the open message is drawn again.
					if (canvas.isKeyPending(13)) {
						stopSound(1);
						clearNode(17);
						clearNode(18);
						canvas.setTopPanelVisible(pausedTopPanel);
						canvas.setBottomPanelVisible(pausedBottomPanel);
						gameState = nextState;
						if (gameState == 15) {
							forceMenu = true;
							updateState();
						}
						canvas.loadScene(pausedScene);
						refreshLabel();
						canvas.markAllDirty();
						// Restarting the frame clock keeps the pause length out of the next
						// frameDeltaMillis.
						lastTickMillis = System.currentTimeMillis();
					}
					break;
				case 19:
					setPaused(true);
					break;
				default:
					break;
				}

				canvas.repaint();
				canvas.serviceRepaints();
				// Busy-waits with yield until 35 ms have passed since the handler started.
				while (System.currentTimeMillis() - frameStart < 35L) {
					Thread.yield();
				}

				// Only play and talk time count towards playTimeMillis, which drives NPC visit
				// lengths.
				if (gameState == 14 || gameState == 16) {
					playTimeMillis += System.currentTimeMillis() - frameStart;
				}
				errorCount = 0;
			} catch (Exception e) {
				errorCount++;
			}
		}
	}

	/**
	 * Stops the music and, if moreGamesFlag was set from the title menu, calls
	 * MoreGamesLauncher.openMoreGames before ending the MIDlet.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas.stopMidi();
		if (MoreGamesLauncher.moreGamesFlag) {
			MoreGamesLauncher.openMoreGames();
		}
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
	}

	/**
	 * Acts only when the value changes. Pausing jumps straight to state 18 without changeState, so
	 * previousState and nextState keep their values; unpausing only marks the canvas dirty, and
	 * the pause screen waits for key 13 itself.
	 */
	public final void setPaused(boolean pause) {
		if (pause != paused) {
			paused = pause;
			if (pause) {
				clearSprites();
				canvas.setTopPanelVisible(false);
				canvas.setBottomPanelVisible(true);
				clearTexts();
				gameState = 18;
				textNodes[17] = canvas.addTextLine(0, 0, 110, canvas.getString(331), 9, 0, 1);
				textNodes[18] = canvas.addTextLine(1, 132, -1, canvas.getString(214), 5, 0, 6);
				// Clearing 0x10 lets updateMessSound start the mess loop again after the music is
				// stopped below.
				if ((saveFlags & 0x10) != 0) {
					saveFlags &= ~0x10;
				}
				canvas.stopMidi();
				return;
			}
			if (gameState == 18) {
				canvas.markAllDirty();
			}
		}
	}

	/**
	 * Plays only when sound bit 0x20 of saveFlags is set.
	 */
	private void playSound(int sound, int volume, boolean loop) {
		if ((saveFlags & 0x20) != 0) {
			canvas.playMidi(sound, volume, loop);
		}
	}

	/**
	 * The id is ignored; all music is stopped.
	 */
	private void stopSound(int soundId) {
		canvas.stopMusic();
	}

	/**
	 * Record 1 holds a single byte: 1 turns the sound bit on, and any other value leaves saveFlags
	 * alone. If the store or record cannot be read, as on a first launch, sound is turned on and
	 * the byte is rewritten as 1.
	 */
	public final void readSaveFlag() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Save Slot 1", false);
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			if (stream.readByte() == 1) {
				saveFlags |= 0x20;
			}
			stream.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			// store can still be null here; the exception that follows is swallowed.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			saveFlags |= 0x20;
			writeSaveFlag(true);
		}
	}

	/**
	 * Writes the sound byte as record 1, creating the store if needed; failures are ignored.
	 */
	public static void writeSaveFlag(boolean value) {
		RecordStore recordstore = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(baos);
			dataStream.writeByte(value ? 1 : 0);
			dataStream.close();
			byte[] bytes = baos.toByteArray();
			baos.close();
			recordstore = RecordStore.openRecordStore("Save Slot 1", true);
			try {
				recordstore.setRecord(1, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException e) {
				recordstore.addRecord(bytes, 0, bytes.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception ex) {
			try {
				recordstore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Returns record 2, the saved game, or null if the store or the record cannot be read.
	 */
	private static byte[] readSaveData() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Save Slot 1", false);
			byte[] data = store.getRecord(2);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return null;
	}

	/**
	 * Stores data as record 2, adding it when setRecord finds no such record; returns false for
	 * null data or any failure.
	 */
	private static boolean writeSaveData(String slotName, byte[] data) {
		if (data == null) {
			return false;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(slotName, true);
			try {
				store.setRecord(2, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return false;
	}

	/**
	 * Deletes the whole store, sound byte included; failures are ignored.
	 */
	private static void deleteSaveSlot(String slotName) {
		try {
			RecordStore.deleteRecordStore(slotName);
		} catch (Exception ex) {
		}
	}

	/**
	 * A save counts only if its first byte is 1, and the rest must be read in exactly the order
	 * saveGame writes it. Array lengths come from the arrays resetGame allocated, so resetGame
	 * must have run first. A read error returns false with the fields partly overwritten.
	 */
	private boolean loadGame() {
		byte saveBytes[] = readSaveData();

		if (saveBytes != null && saveBytes[0] == 1) {
			try {
				DataInputStream ds = new DataInputStream(new ByteArrayInputStream(saveBytes, 1, saveBytes.length - 1));
				saveFlags = ds.readInt();
				metNpcs = ds.readInt();
				room = ds.readInt();
				simX = ds.readInt();
				simY = ds.readInt();
				day = ds.readInt();
				hour = ds.readInt();
				minute = ds.readInt();
				money = ds.readInt();
				goalIndex = ds.readInt();
				job = ds.readInt();
				jobOffer = ds.readInt();
				workDay = ds.readInt();
				appearance = ds.readInt();
				spouse = ds.readInt();
				dating = ds.readInt();
				starveCount = ds.readInt();
				messCount = ds.readInt();
				tutorialStage = ds.readInt();

				lockedObjects = ds.readLong();

				for (int i = 0; i < dailyTalks.length; i++) {
					for (int j = 0; j < dailyTalks[i].length; j++) {
						dailyTalks[i][j] = ds.readByte();
					}
				}

				for (int i = 0; i < hintSlots.length; i++) {
					hintSlots[i] = ds.readShort();
				}

				for (int i = 0; i < stats.length; i++) {
					stats[i] = ds.readShort();
				}

				for (int i = 0; i < relations.length; i++) {
					relations[i] = ds.readShort();
				}

				for (int i = 0; i < visitEnds.length; i++) {
					visitEnds[i] = ds.readLong();
				}

				// Shop list: one count byte, then one unsigned byte per id.
				int count = ds.read();
				shopItems.removeAllElements();
				for (int i = 0; i < count; i++) {
					shopItems.addElement(new Integer(ds.read()));
				}
				// Reloads the sim sprite set; with gender bit 1 clear the look index gets 12
				// added.
				canvas.loadSimLook((saveFlags & 1) != 0 ? appearance : appearance + 12);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes the format loadGame reads: marker byte 1, the scalar fields as ints, lockedObjects as
	 * a long, then the arrays and the shop list. 0x1000 is set before writing so the stored flags
	 * already say a save exists.
	 */
	private boolean saveGame() {
		int oldFlags = saveFlags;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(baos);
			saveFlags |= 0x1000;
			s.write(1);
			s.writeInt(saveFlags);
			s.writeInt(metNpcs);
			s.writeInt(room);
			s.writeInt(simX);
			s.writeInt(simY);
			s.writeInt(day);
			s.writeInt(hour);
			s.writeInt(minute);
			s.writeInt(money);
			s.writeInt(goalIndex);
			s.writeInt(job);
			s.writeInt(jobOffer);
			s.writeInt(workDay);
			s.writeInt(appearance);
			s.writeInt(spouse);
			s.writeInt(dating);
			s.writeInt(starveCount);
			s.writeInt(messCount);
			s.writeInt(tutorialStage);

			s.writeLong(lockedObjects);

			// Talk counts go out as single bytes and are read back with readByte.
			for (int i = 0; i < dailyTalks.length; i++) {
				for (int j = 0; j < dailyTalks[i].length; j++) {
					s.write(dailyTalks[i][j]);
				}
			}

			for (int i = 0; i < hintSlots.length; i++) {
				s.writeShort(hintSlots[i]);
			}

			for (int i = 0; i < stats.length; i++) {
				s.writeShort(stats[i]);
			}

			for (int i = 0; i < relations.length; i++) {
				s.writeShort(relations[i]);
			}

			for (int i = 0; i < visitEnds.length; i++) {
				s.writeLong(visitEnds[i]);
			}

			// write keeps only the low 8 bits, so the count and every id must lie between 0 and
			// 255.
			s.write(shopItems.size());
			Enumeration items = shopItems.elements();
			while (items.hasMoreElements()) {
				s.write(((Integer) items.nextElement()).intValue());
			}

			if (writeSaveData("Save Slot 1", baos.toByteArray())) {
				return true;
			}
		} catch (IOException e) {
		}
		saveFlags = oldFlags; // nothing stored: the saved flag stays as it was
		return false;
	}

	/**
	 * Reads every table from /t in field declaration order, which the file must follow. An error
	 * stops reading and leaves the remaining tables null.
	 */
	private void loadTables() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/t"));
			actionEffects = readShort3D(in);
			roomObjects = readShort3D(in);
			roomSpots = readShort3D(in);
			roomObjectSprites = readShortMatrix(in);
			spotLabels = readShortMatrix(in);
			roomInfo = readShortMatrix(in);
			itemPrices = readShortArrayVar(in);
			roomPrices = readShortArrayVar(in);
			npcLikes = readShortArrayVar(in);
			actionMenus = readByteMatrix(in);
			jobs = readByteMatrix(in);
			npcHours = readByteMatrix(in);
			dailyVisits = readByteMatrix(in);
			relationDeltas = readByteMatrix(in);
			relationThresholds = readByteMatrix(in);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads exactly count shorts; there is no length prefix.
	 */
	public static short[] readShortArray(DataInputStream in, int count) throws IOException {
		short values[] = new short[count];

		for (int i = 0; i < count; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/**
	 * Length-prefixed: a short count, then that many shorts; the matrix and 3D readers nest this
	 * format.
	 */
	private static short[] readShortArrayVar(DataInputStream in) throws IOException {
		short values[] = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	private static short[][] readShortMatrix(DataInputStream in) throws IOException {
		short values[][] = new short[in.readShort()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readShortArrayVar(in);
		}
		return values;
	}

	private static short[][][] readShort3D(DataInputStream in) throws IOException {
		short values[][][] = new short[in.readShort()][][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readShortMatrix(in);
		}
		return values;
	}

	/**
	 * Byte-count variant: the count is a signed byte, so at most 127 entries, and a negative count
	 * throws.
	 */
	private static byte[] readByteArray(DataInputStream in) throws IOException {
		byte values[] = new byte[in.readByte()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readByte();
		}
		return values;
	}

	private static byte[][] readByteMatrix(DataInputStream in) throws IOException {
		byte values[][] = new byte[in.readByte()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readByteArray(in);
		}
		return values;
	}

	/**
	 * With restart, everything is cleared and the title screen returns through state 5; otherwise
	 * the MIDlet ends.
	 */
	private void endSession(boolean restart) {
		clearTexts();
		clearSprites();

		if (restart) {
			canvas.setTopPanelVisible(false);
			resetGame();
			changeState(5);
			return;
		}
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
	}

	/**
	 * Puts every game field back to a new game. The sound bit is carried over from the old
	 * saveFlags, and 3072 starts bits 0x400 and 0x800 set. stateFlags 12 (4 and 8) forces the
	 * cursor and sim sprites to be rebuilt.
	 */
	private void resetGame() {
		previousState = -1;
		gameState = 0;
		talkMenu = -1;
		mainCursor = 0;
		boolean hadSound = (saveFlags & 0x20) != 0;
		stateFlags = 12;
		saveFlags = 3072;
		metNpcs = 0;
		if (hadSound) {
			saveFlags |= 0x20;
		}
		lockedObjects = 48490612088L;
		simAnim = 0;
		room = 0;
		resetPosition();
		dailyTalks = new byte[14][6];
		spouse = -1;
		dating = -1;
		pendingVisitor = -1;
		relations = new short[6];
		npcPositions = new short[6];
		invited = new boolean[6];
		stats = new short[11];
		visitEnds = new long[6];
		// Needs start at 5120, which is 20 points and the cap, except need 0 at 3840 and need 2 at
		// 2560; skills start at 0.
		stats[0] = 3840;
		stats[3] = 5120;
		stats[2] = 2560;
		stats[5] = 5120;
		stats[4] = 5120;
		stats[1] = 5120;
		// The first crisis check comes after 16 game minutes, when the countdown drops below 0.
		crisisCountdown = 15;
		statusTimer = 0;
		starveCount = 0;
		messCount = 0;
		activeObject = -1;
		subMode = 0;
		actionPhase = 0;
		subPage = 0;
		menuItems = new short[12];
		textNodes = new Node[19];
		for (int j = 0; j < 19; j++) {
			textNodes[j] = null;
		}
		day = 0;
		hour = 6;
		minute = 0;
		money = 700;
		goalIndex = 0;
		job = -1;
		jobOffer = -1;
		statusCode = 12;
		shopItems = new Vector();
		tutorialStage = 0;
		disabledColor = 10;
		eventHour = 0;
		meterNodes = new Node[6];
		skillNodes = new Node[5];
		objectNodes = new Node[12];
		simFrame = 0;
		simFrameUntil = 0L;
		clockFrame = 0;
		clockFrameUntil = 0L;
		playTimeMillis = 0L;
		meterFrames = new int[6];
		skillFrames = new int[5];
		for (int k = 0; k < 6; k++) {
			meterFrames[k] = 0;
		}
		for (int l = 0; l < 5; l++) {
			skillFrames[l] = 0;
		}
		objectFrames = new int[12];
		for (int i1 = 0; i1 < 12; i1++) {
			objectFrames[i1] = 0;
		}
		hintSlots = new short[3];
		for (int j1 = 0; j1 < 3; j1++) {
			hintSlots[j1] = -1;
		}
		// Runs last because it walks the node arrays allocated above.
		clearSprites();
	}

	private void initCanvasLayers() {
		canvas.loadStrings();
		canvas.loadCommonPalettes();
		canvas.loadSprites();
		canvas.loadUiBackground();
	}

	/**
	 * Removes all sprites and texts before loading the scene, so callers add their nodes
	 * afterwards.
	 */
	private void setScreen(int screen) {
		clearSprites();
		clearTexts();
		canvas.loadScene(screen);
		currentScene = screen;
	}

	/**
	 * Carries minutes into hours and hours into days, and wraps the day at 7. Example: day 6 at
	 * 23:59 plus one minute becomes day 0 at 0:00. It also brings back into range an hour pushed
	 * past 23 directly, as the romance action does. Negative deltas are not carried.
	 */
	private void addTime(int deltaDays, int deltaHours, int deltaMinutes) {
		minute += deltaMinutes;
		hour += deltaHours;
		day += deltaDays;
		while (minute - 60 >= 0) {
			minute -= 60;
			hour++;
		}
		while (hour - 24 >= 0) {
			hour -= 24;
			day++;
		}
		while (day - 7 >= 0) {
			day -= 7;
		}
	}

	/**
	 * One step of play logic per frame. Order: a game over restarts, a pending room-menu choice is
	 * resolved, then the clock, money label, mess sound and need drain run; when not at work the
	 * shift and door checks follow; last comes the running action or crisis or, when idle,
	 * tutorial, hints and room input. Most steps return early after opening a message unless the
	 * sim is at work (1) or in the fast-clock state (0x40).
	 */
	private void updateState() {
		if ((stateFlags & 0x80) != 0) {
			endGame();
			return;
		}
		if ((stateFlags & 0x800) != 0) {
			stateFlags &= ~0x800;
			if ((stateFlags & 0x20) != 0) {
				// Room menu resolved: entry 0 with a shift due means going to work, which hides
				// the sim (pose 46) and sets bits 1 and 8.
				if (subMode == 0 && (stateFlags & 0x1000) != 0) {
					if (allStatsOk(false)) {
						simAnim = 46;
						stateFlags &= ~0x1000;
						stateFlags |= 9;
						saveFlags &= ~0x40;
						workDay = day;
					} else {
						// Not fit to work: allStatsOk has already shown its message and the choice
						// is dropped.
						stateFlags &= ~0x21;
						if ((stateFlags & 0x41) == 0) {
							return;
						}
					}
				} else if ((stateFlags & 0x100) != 0) {
					// Door answered during a money event: 0x400 set gains 25 to 999, otherwise 5
					// to 99 is taken, and the amount is shown.
					if ((stateFlags & 0x200) != 0) {
						int roll = Math.abs(random.nextInt());
						int amount;
						String[] lines = new String[2];
						if ((stateFlags & 0x400) != 0) {
							amount = roll % 975 + 25;
							spendMoney(amount, true, false);
							lines[0] = canvas.getString(21);
						} else {
							amount = roll % 95 + 5;
							spendMoney(-amount, true, false);
							int variant = Math.abs(random.nextInt()) % 3;
							lines[0] = canvas.getString(22 + variant);
						}
						lines[1] = "" + amount;
						setMenu(0, 0, 30, 0, false, 121, lines, 0);
						stateFlags &= ~0x300;
						eventHour = 0;
						if ((stateFlags & 0x41) == 0) {
							return;
						}
					}
					// Answering the door meets goal 1.
					if (goalIndex == 1) {
						saveFlags |= 0x4000;
					}
					if (pendingVisitor != -1) {
						placeNpc(pendingVisitor, 38, false);
						pendingVisitor = -1;
					}
				}
				stateFlags &= ~0x300;
				eventHour = 0;
				if ((stateFlags & 0x41) == 0) {
					stateFlags &= ~0x20;
					return;
				}
			} else {
				stateFlags &= ~1;
				stateFlags &= ~0x20;
			}
		}
		if (checkClockEvents() && (stateFlags & 0x41) == 0) {
			return;
		}
		updateMoneyLabel();
		updateMessSound();
		if (drainNeeds() && (stateFlags & 0x41) == 0) {
			return;
		}
		if ((stateFlags & 1) == 0) {
			if (checkWork()) {
				return;
			}
			if (checkDoorEvent()) {
				return;
			}
		}
		if ((stateFlags & 0x20) != 0) {
			if ((stateFlags & 1) != 0) {
				// The shift ends once the end hour is reached; for a shift whose end hour is not
				// above its start, the day must also have moved past workDay. Example: hours 22 to
				// 6 end at 6:00 the next day. Pay is jobs[job][0] * 10.
				if (hour >= jobs[job][2] && (jobs[job][2] > jobs[job][1] || day > workDay)) {
					stateFlags &= ~1;
					spendMoney(jobs[job][0] * 10, true, false);
					stateFlags &= ~0x20;
					activeObject = -1;
					subMode = 0;
					actionPhase = 0;
					simAnim = 0;
					resetPosition();
					stateFlags |= 0xc;
					return;
				}
				simAnim = 46;
				return;
			}
			if (statusCode >= 12) {
				// The select key cancels the action: phase 4 falls into the default branch of the
				// run*Action helpers, which ends it.
				if (canvas.isKeyPending(8) || canvas.isKeyPending(14)) {
					actionPhase = 4;
				}
				runObjectAction();
				return;
			}
			if (statusCode >= 6) {
				updateCrisis();
				return;
			}
			// A low-need warning ends once its timer is negative; starting from 0, that is the
			// next frame.
			if (statusTimer < 0) {
				stateFlags &= ~0x20;
				simAnim = 0;
				statusCode = 12;
				clearNode(12);
				stateFlags |= 0xc;
				return;
			}
		} else if (!advanceStage() && !fillHints()) {
			handleRoomInput();
		}
	}

	/**
	 * Handles one tutorial stage per call while tutorialStage is below 34. Most stages wait for
	 * saveFlags 0x4000 (goal met), then show a message, ring the door for a new NPC, add shop
	 * items or announce the next goal. The stage advances and 0x4000 is cleared only when
	 * something was shown, and only then does the method return true.
	 */
	private boolean advanceStage() {
		boolean advanced = false;
		boolean announced = false;
		if (tutorialStage < 34) {
			int message = -1;
			switch (tutorialStage) {
			case 0:
				message = 36;
				break;
			case 1:
				message = 0;
				// 15000 drains at twice the frame time, which is about 7.5 s of real time.
				tutorialTimer = 15000;
				break;
			case 2:
				// If the goal is already met, stage 3 is skipped: message 2 shows and the stage
				// ends at 4. Otherwise, once the timer runs out, reminder 1 shows and stage 3
				// waits for the goal.
				if ((saveFlags & 0x4000) == 0) {
					if (tutorialTimer < 0) {
						message = 1;
					}
					break;
				}
				tutorialStage++;
				message = 2;
				tutorialTimer = 15000;
				break;
			case 3:
				if ((saveFlags & 0x4000) != 0) {
					message = 2;
					tutorialTimer = 15000;
				}
				break;
			case 5:
				if (tutorialTimer < 0) {
					message = ringDoorbell(0);
					metNpcs |= 1;
				}
				break;
			case 6:
				message = 3;
				break;
			case 7:
				if ((saveFlags & 0x4000) != 0) {
					message = 4;
				}
				break;
			case 8:
				if ((saveFlags & 0x4000) != 0) {
					message = 5;
					shopItems.addElement(new Integer(8));
					shopItems.addElement(new Integer(10));
					shopItems.addElement(new Integer(18));
					shopItems.addElement(new Integer(22));
				}
				break;
			case 10:
				message = 25;
				playSound(7, 1, false);
				stateFlags |= 0x10000;
				break;
			case 11:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
					ringDoorbell(1);
					metNpcs |= 2;
				}
				break;
			case 12:
				message = 20;
				break;
			case 13:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
					shopItems.addElement(new Integer(3));
				}
				break;
			case 14:
				message = 27;
				playSound(7, 1, false);
				stateFlags |= 0x10000;
				break;
			case 15:
			case 19:
			case 26:
			case 32:
				if ((saveFlags & 0x4000) != 0) {
					message = 25;
					playSound(7, 1, false);
					stateFlags |= 0x10000;
				}
				break;
			case 17:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
					shopItems.addElement(new Integer(4));
				}
				break;
			case 18:
				message = ringDoorbell(2);
				metNpcs |= 4;
				break;
			case 21:
				message = ringDoorbell(3);
				metNpcs |= 8;
				break;
			case 22:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
				}
				break;
			case 23:
				if (countFriends() >= 4) {
					message = ringDoorbell(4);
					metNpcs |= 0x10;
				}
				break;
			case 25:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
					shopItems.addElement(new Integer(5));
				}
				break;
			case 28:
				// Stage 28 waits until items 32 and 33 are bought, which clears their lock bits.
				if ((lockedObjects & 0x100000000L) == 0L && (lockedObjects & 0x200000000L) == 0L) {
					announceGoal(true);
					announced = true;
				}
				break;
			case 29:
				if ((saveFlags & 0x4000) != 0) {
					message = ringDoorbell(5);
					metNpcs |= 0x20;
				}
				break;
			case 31:
				if ((saveFlags & 0x4000) != 0) {
					announceGoal(true);
					announced = true;
					shopItems.addElement(new Integer(6));
				}
				break;
			default:
				// Remaining stages only announce the next goal.
				announceGoal(true);
				announced = true;
				break;
			}

			if (message >= 0 || announced) {
				if (message >= 0) {
					menuItems[0] = (short) message;
					setMenu(0, 0, 30, 0, false, 121, null, 0);
				}
				saveFlags &= ~0x4000;
				advanced = true;
				tutorialStage++;
			}
		}
		return advanced;
	}

	/**
	 * Counts the three timers down by the frame time; each stops once below zero, so any negative
	 * value means expired.
	 */
	private void tickTimers() {
		if (tutorialTimer >= 0) {
			tutorialTimer = (int) (tutorialTimer - 2L * frameDeltaMillis);
		}
		if (clockTimer >= 0) {
			clockTimer = (int) (clockTimer - frameDeltaMillis);
		}
		if (statusTimer >= 0) {
			statusTimer = (int) (statusTimer - frameDeltaMillis);
		}
	}

	/**
	 * Marks a visitor at the door (0x100) as a plain visit rather than a money event and returns
	 * message id 20 for the caller to show.
	 */
	private int ringDoorbell(int visitor) {
		stateFlags |= 0x100;
		stateFlags &= ~0x200;
		eventHour = 0;
		pendingVisitor = visitor;
		playSound(2, 1, false);
		return 20;
	}

	/**
	 * Fills every empty hint slot and shows the goal message once if any slot changed; the goal
	 * index does not advance.
	 */
	private boolean fillHints() {
		boolean flag = false;
		for (int i = 0; i < 3; i++) {
			if (hintSlots[i] == -1) {
				flag = true;
				hintSlots[i] = pickHint();
			}
		}
		if (flag) {
			announceGoal(false);
		}
		return flag;
	}

	/**
	 * Builds the candidate hint ids from the game state and picks one at random that is in no slot
	 * yet. Skill hints 296 to 300 are candidates for skills below level 5 (20480).
	 */
	private short pickHint() {
		Vector vector = new Vector();
		for (int i = 0; i < 5; i++) {
			if (stats[6 + i] < 20480) {
				vector.addElement(new Integer(296 + i));
			}
		}
		// Purchase hints are candidates while the matching object is still locked; some of them
		// also require a room (bits 3 to 6) to have been bought first.
		if ((lockedObjects & 0x100L) != 0L) {
			vector.addElement(new Integer(301));
		}
		if ((lockedObjects & 0x400L) != 0L) {
			vector.addElement(new Integer(302));
		}
		if ((lockedObjects & 0x40000L) != 0L) {
			vector.addElement(new Integer(303));
		}
		if ((lockedObjects & 0x400000L) != 0L) {
			vector.addElement(new Integer(304));
		}
		if ((lockedObjects & 8L) == 0L && (lockedObjects & 0x2000000L) != 0L) {
			vector.addElement(new Integer(305));
		}
		if ((lockedObjects & 0x10L) == 0L) {
			if ((lockedObjects & 0x8000000L) != 0L) {
				vector.addElement(new Integer(306));
			}
			if ((lockedObjects & 0x40000000L) != 0L) {
				vector.addElement(new Integer(307));
			}
		}
		if ((lockedObjects & 0x20L) == 0L) {
			if ((lockedObjects & 0x100000000L) != 0L) {
				vector.addElement(new Integer(308));
			}
			if ((lockedObjects & 0x200000000L) != 0L) {
				vector.addElement(new Integer(309));
			}
		}
		if ((lockedObjects & 0x40L) == 0L && (lockedObjects & 0x800000000L) != 0L) {
			vector.addElement(new Integer(310));
		}
		int friends = countFriends();
		for (int k = 0; k < 9; k++) {
			// Social hints 311 to 319: 311 only below six friends, 312 only while unmarried, 319
			// only while married.
			if ((k != 0 || friends < 6) && (k != 1 || spouse == -1) && (k != 8 || spouse != -1)) {
				vector.addElement(new Integer(311 + k));
			}
		}
		boolean unique;
		short value;
		// Rerolls until the pick is in no slot; the slot being filled holds -1 and cannot match.
		do {
			unique = true;
			int roll = Math.abs(random.nextInt());
			value = (short) ((Integer) vector.elementAt(roll % vector.size())).intValue();
			for (int j = 0; j < 3; j++) {
				if (value == hintSlots[j]) {
					unique = false;
					break;
				}
			}
		} while (!unique);
		return value;
	}

	/**
	 * Empties only the first slot that holds the hint.
	 */
	private void clearHint(int hint) {
		for (int i = 0; i < 3; i++) {
			if (hintSlots[i] == hint) {
				hintSlots[i] = -1;
				return;
			}
		}
	}

	/**
	 * Rings for the scheduled event during minutes 0 to 29 of eventHour when no door event is
	 * running, and marks it as a money event (0x300) lasting 30 minutes. Example: a ring at 14:10
	 * sets eventEndMinute to 40, and if the door is still unanswered at minute 40 the event is
	 * dropped. The bell rings only in state 14.
	 */
	private boolean checkDoorEvent() {
		boolean flag = false;
		if (eventHour != 0) {
			if (hour == eventHour && minute >= 0 && minute < 30 && (stateFlags & 0x100) == 0
					&& (stateFlags & 0x200) == 0) {
				if (gameState == 14) {
					playSound(2, 1, false);
					menuItems[0] = 20;
					flag = true;
					setMenu(0, 0, 30, 0, false, 121, null, 0);
					stateFlags |= 0x300;
					eventEndMinute = minute + 30;
				}
			} else if ((stateFlags & 0x200) != 0 && minute == eventEndMinute) {
				stateFlags &= ~0x300;
				eventHour = 0;
			}
		}
		return flag;
	}

	/**
	 * Redraws objects and the sim, shows the selection cursor only while idle with no menu open,
	 * then draws the HUD bars and the clock icon, which cycles through 3 frames while 0x10000 is
	 * set.
	 */
	private void refreshHud() {
		refreshObjects();
		refreshSim();
		if ((stateFlags & 0x20) == 0 && gameState != 15) {
			int oldFrame = 0;
			// -1 as the old frame makes addCycleNode rebuild the cursor at the new spot.
			if ((stateFlags & 4) != 0) {
				oldFrame = -1;
				stateFlags &= ~4;
			}
			cursorNode = addCycleNode(cursorNode, oldFrame, 0, 325, 0, roomSpots[room][selIndex][1],
					roomSpots[room][selIndex][2], 0, 14, 0);
		} else {
			canvas.removeLayerNode(cursorNode);
			cursorNode = null;
		}
		updateBars();
		byte oldState = clockFrame;
		if ((stateFlags & 0x10000) != 0) {
			long times[] = advanceCycle(clockFrame, 3, 30, clockFrameUntil);
			clockFrameUntil = times[0];
			clockFrame = (byte) times[1];
		} else {
			clockFrame = 0;
		}
		clockNode = addCycleNode(clockNode, oldState, clockFrame, 322, 1, 166, 6, 0, 13, 0);
	}

	/**
	 * Animated poses cycle through their frame count at the listed interval in ms; other poses
	 * stay on frame 0 and are rebuilt only when bit 8 asks for it. Pose 37 plays its 9 frames once
	 * and stays on frame 8.
	 */
	private void refreshSim() {
		if (simAnim < 46) {
			byte oldFrame = simFrame;
			int frameCount = 0;
			int frameInterval = 0;

			if (simAnim == 2) {
				frameCount = 4;
				frameInterval = 200;
			} else if (simAnim == 6) {
				frameCount = 4;
				frameInterval = 120;
			} else if (simAnim == 11) {
				frameCount = 4;
				frameInterval = 180;
			} else if (simAnim == 20) {
				frameCount = 4;
				frameInterval = 150;
			} else if (simAnim == 24) {
				frameCount = 4;
				frameInterval = 100;
			} else if (simAnim == 28) {
				frameCount = 3;
				frameInterval = 50;
			} else if (simAnim == 31) {
				frameCount = 3;
				frameInterval = 200;
			} else if (simAnim == 34) {
				frameCount = 3;
				frameInterval = 200;
			} else if (simAnim == 37) {
				frameCount = 9;
				frameInterval = 200;
				if (oldFrame == 8) {
					frameCount = 0;
				}
			}

			if (frameCount > 0) {
				long times[] = advanceCycle(simFrame, frameCount, frameInterval, simFrameUntil);
				simFrameUntil = times[0];
				simFrame = (byte) times[1];
			} else if ((stateFlags & 8) != 0) {
				oldFrame = -1;
				stateFlags &= ~8;
				simFrame = 0;
			}
			simNode = addCycleNode(simNode, oldFrame, simFrame, simAnim, 0, simX, simY, 1, 0, simFlip);
		} else {
			simNode = removeNode(simNode);
		}
	}

	/**
	 * For each object in the room, picks visibility and frame: locked objects are hidden, some
	 * objects show frame 1 while a flag marks them in use, object 12 appears only with mess bit 8,
	 * and NPC spots 38 to 53 show whoever stands there (frame 2 * npc, palette 25 + npc) or
	 * nothing.
	 */
	private void refreshObjects() {
		for (int i = 0; i < roomInfo[room][2]; i++) {
			short itemType = roomObjects[room][i][0];
			// The previous frame is kept so that only sprites whose frame changed are rebuilt.
			int oldFrame = objectFrames[i];
			int sheet = 2;
			int palette = 1;
			boolean visible = false;
			objectFrames[i] = 0;
			if (itemType < 0 || (lockedObjects & 1L << itemType) == 0L) {
				visible = true;
				if ((stateFlags & 0x4000) != 0 && itemType == 21) {
					objectFrames[i] = 1;
				} else if ((stateFlags & 0x100000) != 0 && itemType == 22) {
					objectFrames[i] = 1;
				} else if (itemType == 12) {
					if ((saveFlags & 8) == 0) {
						visible = false;
					}
				} else if ((saveFlags & 4) != 0 && itemType == 8) {
					objectFrames[i] = 1;
				} else if ((stateFlags & 0x8000) != 0 && itemType == 7) {
					objectFrames[i] = 1;
				} else if (itemType >= 38 && itemType <= 53) {
					int npc = findNpcAt(itemType);
					if (npc != -1) {
						sheet = 0;
						palette = 25 + npc;
						objectFrames[i] = 2 * npc;
					} else {
						visible = false;
					}
				}
			}

			if (visible) {
				objectNodes[i] = addCycleNode(objectNodes[i], oldFrame, objectFrames[i], roomObjectSprites[room][i], 0,
						roomObjects[room][i][1], roomObjects[room][i][2], sheet, palette, roomObjects[room][i][3]);
			} else {
				objectNodes[i] = removeNode(objectNodes[i]);
			}
		}
	}

	/**
	 * Shows the icon for lastOutcome until playTimeMillis passes uiDeadline; outcome 2, topic used
	 * up, gets the third icon.
	 */
	private void showResultIcon(int x, int y) {
		if (uiDeadline != 0L) {
			if (playTimeMillis > uiDeadline) {
				uiDeadline = 0L;
				resultNode = removeNode(resultNode);
			} else {
				int sprite = 329;
				int palette = 17;
				if (lastOutcome == 1) {
					sprite = 327;
					palette = 15;
				} else if (lastOutcome == 0) {
					sprite = 328;
					palette = 16;
				}
				resultNode = addCycleNode(resultNode, 0, 0, sprite, 0, x, y, 0, palette, 0);
			}
		}
	}

	private void clearSprites() {
		simNode = removeNode(simNode);
		clockNode = removeNode(clockNode);
		cursorNode = removeNode(cursorNode);
		extraNode = removeNode(extraNode);
		arrowUpNode = removeNode(arrowUpNode);
		resultNode = removeNode(resultNode);
		skillBarNode = removeNode(skillBarNode);
		skillIconNode = removeNode(skillIconNode);
		for (int i = 0; i < 6; i++) {
			meterNodes[i] = removeNode(meterNodes[i]);
		}
		for (int j = 0; j < 5; j++) {
			skillNodes[j] = removeNode(skillNodes[j]);
		}
		for (int k = 0; k < 12; k++) {
			objectNodes[k] = removeNode(objectNodes[k]);
		}
	}

	/**
	 * Returns null so callers can clear their field in the same statement.
	 */
	private Node removeNode(Node node) {
		canvas.removeLayerNode(node);
		return null;
	}

	// Recreates the sprite node only when its animation frame changed.
	private Node addCycleNode(Node node, int oldFrame, int newFrame, int baseFrame, int layer, int x, int y,
			int sheet, int palette, int flip) {
		Node result = node;
		// A null node or -1 as oldFrame forces a new node, which is how callers move a sprite to a
		// new position.
		if (node != null && oldFrame != newFrame) {
			canvas.removeLayerNode(node);
		}
		if (node == null || oldFrame != newFrame) {
			result = canvas.addLayerNode(layer, x, y, sheet, baseFrame + newFrame, palette, flip);
		}
		return result;
	}

	// Recreates the text node only when its text changed.
	private Node addTextNode(Node node, int layer, int x, int y, String text, int palette, int width, int flags) {
		Node result = node;
		if (node != null && !text.equals(node.labels[0])) {
			canvas.removeTextNode(node);
		}
		if (node == null || !text.equals(node.labels[0])) {
			result = canvas.addTextLine(layer, x, y, text, palette, width, flags);
		}
		return result;
	}

	/**
	 * spendMoney sets moneyBlink to 32. The post-decrement shows the label only when the old count
	 * is a multiple of 4: 32 shows, 31 to 29 hide, 28 shows, and so on until the count reaches 0.
	 */
	private void updateMoneyLabel() {
		boolean visible = true;
		// The money label blinks for a while after it changes.
		if (moneyBlink > 0 && moneyBlink-- % 4 != 0) {
			visible = false;
		}
		if (!visible) {
			clearNode(14);
			textNodes[14] = null;
		} else {
			textNodes[14] = addTextNode(textNodes[14], 0, 0, 143, "$" + money, 9, 0, 2);
		}
	}

	/**
	 * Removes the bars of the page being left; updateBars draws the new page on the next HUD
	 * refresh.
	 */
	private void setSkillsPage(boolean enable) {
		if (skillsPage) {
			for (int i = 0; i < 5; i++) {
				canvas.removeLayerNode(skillNodes[i]);
				skillNodes[i] = null;
			}
		} else {
			for (int j = 0; j < 6; j++) {
				canvas.removeLayerNode(meterNodes[j]);
				meterNodes[j] = null;
			}
		}
		skillsPage = enable;
		canvas.selectBackground(enable);
	}

	private void updateBars() {
		if (skillsPage) {
			for (int i = 0; i < 5; i++) {
				int oldState = skillFrames[i];
				// Skill bar: the whole level (stats >> 12), capped at 5, drawn as frame level - 1;
				// level 0 shows nothing.
				skillFrames[i] = stats[i + 6] >> 12;
				if (skillFrames[i] >= 5) {
					skillFrames[i] = 5;
				}
				if (skillFrames[i] > 0) {
					skillFrames[i]--;
					skillNodes[i] = addCycleNode(skillNodes[i], oldState, skillFrames[i], 350, 2, 21 + i * 35, 26, 0,
							23, 0);
				} else {
					canvas.removeLayerNode(skillNodes[i]);
					skillNodes[i] = null;
				}
			}
		} else {
			for (int j = 0; j < 6; j++) {
				int oldState = meterFrames[j];
				// Need meter: points = stats >> 8 (0 to 20), as a percentage, times 17 / 100,
				// capped at 16, minus one. Example: 5120 is 20 points, 100%, 17, capped to 16,
				// frame 15; 2560 gives frame 7; below 512 (2 points) the meter is hidden.
				int level = (stats[j] >> 8) * 100 / 20;
				meterFrames[j] = 17 * level / 100;
				if (meterFrames[j] > 16) {
					meterFrames[j] = 16;
				}
				if (meterFrames[j] > 0) {
					meterFrames[j]--;
					meterNodes[j] = addCycleNode(meterNodes[j], oldState, meterFrames[j], 334, 2, 25 + j * 55 / 2, 7,
							0, 22, 0);
				} else {
					canvas.removeLayerNode(meterNodes[j]);
					meterNodes[j] = null;
				}
			}
		}
	}

	/**
	 * Advances the clock one game minute whenever clockTimer has run out or the time label is
	 * missing, then redraws the day and time and runs the new-day check or, if that showed
	 * nothing, the visit events. Each minute sets 0x10 for drainNeeds and 0x400000 for
	 * applyEffects.
	 */
	private boolean checkClockEvents() {
		boolean flag = false;

		if (textNodes[15] == null || clockTimer < 0) {
			clearNode(15);
			// Real milliseconds per game minute: 1000 normally, 15 in the fast-clock state, 3 at
			// work; 0x40 is tested first.
			int interval = 1000;
			if ((stateFlags & 0x40) != 0) {
				interval = 15;
			} else if ((stateFlags & 1) != 0) {
				interval = 3;
			}
			clockTimer = interval;
			addTime(0, 0, 1);
			stateFlags |= 0x10;
			stateFlags |= 0x400000;
			String dayName = canvas.getString(day + 155);
			if (textNodes[16] == null || !dayName.equals(textNodes[16].labels[0])) {
				clearNode(16);
				textNodes[16] = canvas.addTextLine(0, 0, 0, dayName, 9, 0, 2);
			}

			String suffix = canvas.getString(162);
			// 12-hour display: hour 0 shows as 12 with suffix string 162, and from 12 on the
			// suffix is 163 with 12 subtracted. Example: 13:05 becomes "1:05" plus string 163.
			int displayHour = hour;
			if (displayHour - 12 >= 0) {
				suffix = canvas.getString(163);
				displayHour -= 12;
			}
			if (displayHour == 0) {
				displayHour = 12;
			}
			String pad = "";
			if (minute < 10) {
				pad = "0";
			}
			String time = displayHour + ":" + pad + minute + suffix;
			textNodes[15] = canvas.addTextLine(0, 2, 0, time, 9, 0, 0);

			if (!(flag = checkNewDay())) {
				flag = checkEvents();
			}
		}
		return flag;
	}

	/**
	 * Returns {next change time, frame}. Once nextTime has passed, the frame moves on by one,
	 * wrapping to 0 at maxState, and the next change is set delayMs from now. Example: frame 2 of
	 * 3 becomes 0.
	 */
	private static long[] advanceCycle(int state, int maxState, int delayMs, long nextTime) {
		long[] res = new long[2];
		long currentTime = System.currentTimeMillis();
		res[0] = nextTime;
		res[1] = state;
		if (nextTime < currentTime) {
			res[0] = currentTime + delayMs;
			res[1] += 1L;
			if (res[1] >= maxState) {
				res[1] = 0L;
			}
		}
		return res;
	}

	/**
	 * Input for the title-side states 9 to 12. In state 9, subState 0 is the live title menu;
	 * other values are screens opened by handleStartMenu: 1 new-game confirmation, 2 load failure,
	 * 5 information page, 6 exit confirmation.
	 */
	private void handleMenuInput() {
		switch (gameState) {
		case 9: {
			// Information pages have no cursor, so only key 13 leaves them.
			boolean selected = subState == 5 ? canvas.isKeyPending(13) : handleCursorInput();
			if (subState == 0) {
				handleStartMenu();
				return;
			}
			if (!selected && !canvas.isKeyPending(13)) {
				break;
			}
			// Cursor 1 is the second entry added by showYesNo.
			if (subState == 1 && cursor == 1 && selected) {
				changeState(7);
				return;
			}
			if (subState == 6 && cursor == 1 && selected) {
				endSession(false);
				return;
			}
			changeState(5);
			return;
		}
		case 10:
			if (handleHelp(handleCursorInput())) {
				changeState(5);
				return;
			}
			break;
		case 11:
			handleCursorInput();
			// State 11 is the intro text: select moves on to character creation and key 13 goes
			// back to the title.
			if (canvas.isKeyPending(8) || canvas.isKeyPending(14)) {
				changeState(8);
			}
			if (canvas.isKeyPending(13)) {
				changeState(5);
				return;
			}
			break;
		case 12:
			handleCharacterSelect();
			break;
		default:
			break;
		}
	}

	/**
	 * Input for the in-game menu (state 4). subPage is the main-menu entry whose page is open, or
	 * 7 for the main menu itself; pages 0 to 6 follow the order of showGameMenu. A finished page
	 * returns to the main menu.
	 */
	private void handleGameMenuPages() {
		boolean exitMenu = false;
		boolean finished = false;
		int lineHeight = GameCanvas.lineHeight(4);

		// Pages 1 and 2, and the about page of the options, have no cursor, so cursor keys are not
		// handled for them.
		if (subPage != 2 && subPage != 1 && (subPage != 5 || subState != 4)) {
			exitMenu = handleCursorInput();
		}

		switch (subPage) {
		case 0:
			finished = handlePhoneMenu(exitMenu);
			break;
		case 1:
		case 2:
			if (canvas.isKeyPending(13)) {
				finished = true;
			}
			break;
		case 3:
			if (!exitMenu && !canvas.isKeyPending(13)) {
				// Pages 3 and 4 rewrite the description line below the list when the cursor moves.
				if (prevCursor != cursor) {
					clearNode(15);
					textNodes[15] = canvas.addTextLine(0, 0, menuTop + (menuRows + 1) * lineHeight,
							canvas.getString(39 + cursor), 5, 0, 5);
				}
				break;
			}
			finished = true;
			clearSprites();
			break;
		case 4:
			if (canvas.isKeyPending(13)) {
				finished = true;
				break;
			}
			if (prevCursor != cursor) {
				clearNode(15);
				textNodes[15] = canvas.addTextLine(0, 0, menuTop + (menuRows + 1) * lineHeight,
						canvas.getString(184 + cursor), 5, 0, 5);
			}
			break;
		case 5:
			finished = handleOptions(exitMenu);
			break;
		case 6:
			finished = handleHelp(exitMenu);
			break;
		case 7:
			handleGameMenu(exitMenu);
			break;
		default:
			break;
		}
		if (finished) {
			clearTexts();
			showGameMenu();
			subPage = 7;
		}
	}

	private void openGameMenu() {
		canvas.setTopPanelVisible(false);
		subPage = 7;
		setScreen(15);
		changeState(4);
		showGameMenu();
	}

	/**
	 * Full-screen NPC event: switches to state 17, which waits for key 13. Setting uiDeadline just
	 * behind play time removes any result icon, and skipSound keeps the next reaction sound from
	 * cutting into this one.
	 */
	private void showPrompt(int npc, String[] lines, int scene, int sound) {
		setScreen(scene);
		talkMenu = -1;
		uiDeadline = playTimeMillis - 1L;
		changeState(17);
		showNpcHeader(npc);
		playSound(sound, 1, true);
		skipSound = true;
		canvas.setTopPanelVisible(false);
		simNode = addCycleNode(simNode, 0, 0, 0, 0, 56, 172, 1, 0, 0);
		extraNode = addCycleNode(extraNode, 0, 0, 356 + 2 * npc, 0, 120, 172, 0, 25 + npc, 1);
		textNodes[16] = canvas.addTextLines(0, 0, 40, lines, 9, 176, 1);
		showSoftKeys(false, true);
	}

	/**
	 * The background follows the relation: scene 11 for the spouse, 12 from 70 points (17920), 13
	 * from 45 points (11520), otherwise 15.
	 */
	private void showNpcScreen(int npc) {
		int scene = 15;
		if (spouse == npc) {
			scene = 11;
		} else if (relations[npc] >= 17920) {
			scene = 12;
		} else if (relations[npc] >= 11520) {
			scene = 13;
		}
		setScreen(scene);
		canvas.setTopPanelVisible(false);
		simNode = addCycleNode(simNode, 0, 0, 0, 0, 32, 172, 1, 0, 0);
		extraNode = addCycleNode(extraNode, 0, 0, 356 + 2 * npc, 0, 144, 172, 0, 25 + npc, 1);
		showNpcHeader(npc);
		showSoftKeys(true, true);
	}

	/**
	 * Shows both names and the relation as whole points out of 100; for example 11520 shows
	 * 45/100.
	 */
	private void showNpcHeader(int npc) {
		int look = (saveFlags & 1) != 0 ? appearance : appearance + 12;
		String[] simName = { canvas.getString(272 + look) };
		textNodes[14] = canvas.addTextLines(0, 10, 8, simName, 9, 88, 0);
		String[] npcName = { canvas.getString(242 + npc) };
		textNodes[15] = canvas.addTextLines(0, 88, 8, npcName, 9, 78, 2);
		String[] score = { (relations[npc] >> 8) + "/100" };
		textNodes[10] = canvas.addTextLines(0, 0, 8, score, 5, 176, 5);
		updateRelationIcon(npc, 160, 32);
	}

	/**
	 * Uses the first two letters of the Force-Locale property, lower-cased, when the property has
	 * at least two characters; otherwise, or on any error, en. The comparisons afterwards leave
	 * locale unchanged.
	 */
	public final void loadLocale() {
		String s = "en";
		String lang;
		try {
			String forced = getAppProperty("Force-Locale");
			if (forced != null && forced.length() > 1) {
				s = forced;
			}
			lang = s.substring(0, 2).toLowerCase();
		} catch (Exception e) {
			lang = "en";
		}
		locale = lang;
		if (locale.compareTo("en") == 0) {
			return;
		}
		if (locale.compareTo("de") == 0) {
			return;
		}
		if (locale.compareTo("fr") == 0) {
			return;
		}
		if (locale.compareTo("es") == 0) {
			return;
		}
		locale.compareTo("it");
	}

	private void setupScreen(int state) {
		boolean withBack = true;
		switch (state) {
		case 5: {
			setScreen(8);
			menuItems[0] = 220;
			int numRecords;
			try {
				RecordStore store = RecordStore.openRecordStore("Save Slot 1", false);
				numRecords = store.getNumRecords();
				store.closeRecordStore();
			} catch (Exception e) {
				numRecords = -1;
			}
			// Load is enabled only when the store has more than one record, that is a saved game
			// in record 2 besides the sound byte.
			if (numRecords > 1) {
				menuItems[1] = 221;
			} else {
				menuItems[1] = -221;
			}
			if ((saveFlags & 0x20) != 0) {
				menuItems[2] = 224;
			} else {
				menuItems[2] = 222;
			}
			menuItems[3] = 170;
			menuItems[4] = 193;
			// With MoreGamesLauncher.mode non-zero an extra entry comes before exit, moving exit
			// from index 5 to 6; handleStartMenu uses the same layout.
			if (MoreGamesLauncher.mode != 0) {
				menuItems[5] = 336;
				menuItems[6] = 223;
				menuCount = 7;
			} else {
				menuItems[5] = 223;
				menuCount = 6;
			}
			withBack = false;
			setMenu(1, 0, 98, menuCount, false, 5, null, 0);
			textNodes[15] = canvas.addTextLine(0, 0, 190, canvas.getString(47), 5, 0, 5);
			break;
		}
		case 6:
			setScreen(15);
			showTitle(170);
			showHelpMenu();
			break;
		case 7:
			setScreen(15);
			menuItems[0] = 35;
			setMenu(0, 0, 16, 1, false, 1, null, 0);
			break;
		case 8: {
			setScreen(15);
			// Character creation starts on look 0 with gender 0, which is sprite look 12.
			appearance = 0;
			textNodes[0] = canvas.addTextLine(0, 0, 36, canvas.getString(227), 9, 0, 1);
			String s = canvas.getString(228) + " " + canvas.getString(226) + " " + canvas.getString(229);
			textNodes[1] = canvas.addTextLine(0, 0, 124, s, 12, 0, 1);
			int y = 124 + GameCanvas.lineHeight(0);
			textNodes[2] = canvas.addTextLine(0, 0, y, canvas.getString(284), 8, 0, 1);
			y += GameCanvas.lineHeight(0);
			textNodes[3] = canvas.addTextLine(0, 0, y, canvas.getString(260 + appearance), 5, 0, 5);
			canvas.loadSimLook(12);
			simNode = addCycleNode(simNode, 0, 0, 0, 0, 88, 104, 1, 0, 0);
			break;
		}
		default:
			break;
		}
		showSoftKeys(true, withBack);
	}

	/**
	 * The left label goes in text slot 12 and the right label in slot 13.
	 */
	private void showSoftKeys(boolean left, boolean right) {
		clearNode(12);
		clearNode(13);
		if (left) {
			textNodes[12] = canvas.addTextLine(1, 2, -1, canvas.getString(213), 5, 0, 4);
		}
		if (right) {
			textNodes[13] = canvas.addTextLine(1, 132, -1, canvas.getString(214), 5, 0, 6);
		}
	}

	/**
	 * Seven entries, 164 to 170, in page order. Relations is disabled until someone has been met,
	 * and the phone while an action runs; the cursor starts at mainCursor.
	 */
	private void showGameMenu() {
		showTitle(230);
		for (int i = 0; i < 7; i++) {
			menuItems[i] = (short) (164 + i);
			if (i == 3 && metNpcs == 0 || i == 0 && (stateFlags & 0x20) != 0) {
				menuItems[i] = (short) -menuItems[i];
			}
		}
		menuCount = 7;
		setMenu(1, 0, 30, menuCount, false, 1, null, mainCursor);
		showSoftKeys(true, true);
	}

	/**
	 * Entries 171 to 175. The first three need a met NPC, and the third is also disabled while
	 * lock bit 5 is set or a party was held today. Entry 3 needs a room (ids 3 to 6) for sale and
	 * entry 4 an item (7 and up). With nothing enabled, 0x2000 lets only select or back close the
	 * page.
	 */
	private void showPhoneMenu() {
		int enabled = 5;
		subState = 5;
		for (int i = 0; i < 5; i++) {
			menuItems[i] = (short) (171 + i);
		}
		if (metNpcs == 0) {
			menuItems[0] = (short) -menuItems[0];
			menuItems[1] = (short) -menuItems[1];
			menuItems[2] = (short) -menuItems[2];
			enabled -= 3;
		} else if ((lockedObjects & 0x20L) != 0L || (saveFlags & 0x200) != 0) {
			menuItems[2] = (short) -menuItems[2];
			enabled--;
		}
		boolean hasRooms = false;
		boolean hasItems = false;
		Enumeration enumeration = shopItems.elements();
		while (enumeration.hasMoreElements()) {
			int id = ((Integer) enumeration.nextElement()).intValue();
			if (!hasRooms && id >= 3 && id < 7) {
				hasRooms = true;
			}
			if (!hasItems && id >= 7) {
				hasItems = true;
			}
			if (hasRooms && hasItems) {
				break;
			}
		}
		if (!hasRooms) {
			menuItems[3] = (short) -menuItems[3];
			enabled--;
		}
		if (!hasItems) {
			menuItems[4] = (short) -menuItems[4];
			enabled--;
		}
		menuCount = 5;
		setMenu(1, 0, 30, menuCount, false, 1, null, 0);
		if (enabled == 0) {
			stateFlags |= 0x2000;
		}
		showSoftKeys(enabled > 0, true);
	}

	/**
	 * Lists met NPCs by name (string 242 + npc). Except in party mode 2, NPCs already in the house
	 * are disabled; mode 2 adds string 217 as a final entry that holds the party. With no enabled
	 * entry, 0x2000 is set.
	 */
	private void showNpcList(int mode) {
		int enabled = 6;
		int count = 0;
		subState = mode;
		for (int i = 0; i < 6; i++) {
			if ((metNpcs & 1 << i) != 0) {
				menuItems[count] = (short) (242 + i);
				if (mode != 2 && npcPositions[i] != 0) {
					menuItems[count] = (short) -menuItems[count];
					enabled--;
				}
				count++;
			} else {
				enabled--;
			}
		}
		if (enabled > 0) {
			if (mode == 2) {
				menuItems[count++] = 217;
			}
			showSoftKeys(true, true);
		} else {
			stateFlags |= 0x2000;
			showSoftKeys(false, true);
		}
		menuCount = count;
		setMenu(1, 0, 30, menuCount, false, 1, null, 0);
	}

	/**
	 * Lists rooms (subState 3, ids below 7), or up to five items, as string 117 + id, and shows
	 * the price of the first entry. Price index: a room's string - 117 is its id, an item's string
	 * - 124 is id - 7. Example: item 8 is string 125 and costs itemPrices[1].
	 */
	private void showShopList() {
		int count = 0;
		int lineHeight = GameCanvas.lineHeight(0);
		Enumeration enumeration = shopItems.elements();
		while (enumeration.hasMoreElements()) {
			int id = ((Integer) enumeration.nextElement()).intValue();
			if (subState == 3) {
				if (id < 7) {
					menuItems[count++] = (short) (117 + id);
				}
				continue;
			}
			if (id >= 7) {
				menuItems[count++] = (short) (117 + id);
			}
			if (count == 5) {
				break;
			}
		}
		menuCount = count;
		String[] lines = new String[2];
		lines[0] = canvas.getString(176);
		if (subState == 3) {
			lines[1] = "" + roomPrices[menuItems[0] - 117];
		} else {
			lines[1] = "" + itemPrices[menuItems[0] - 124];
		}
		textNodes[15] = canvas.addTextLines(0, 0, 30, lines, 9, 0, 1);
		setMenu(1, 0, canvas.countLines(lines, 0, 1) * lineHeight + lineHeight, menuCount, false, 1, null, 0);
	}

	/**
	 * Shows each skill level with two decimals out of 5 and, below the list, the description of
	 * the selected skill.
	 */
	private void showSkills() {
		int lineHeight = GameCanvas.lineHeight(0);
		for (int i = 0; i < 5; i++) {
			menuItems[i] = (short) (179 + i);
			String level = formatStat(6 + i, 2);
			textNodes[6 + i] = canvas.addTextLine(0, 88, 30 + i * lineHeight, level + "/5", 9, 84, 2);
		}
		menuCount = 5;
		setMenu(1, 0, 30, menuCount, false, 0, null, 0);
		textNodes[15] = canvas.addTextLine(0, 0, menuTop + (menuRows + 1) * GameCanvas.lineHeight(4),
				canvas.getString(184 + cursor), 5, 0, 5);
		showSoftKeys(false, true);
	}

	/**
	 * Shows every NPC's relation points with status icons, greyed out for NPCs not yet met.
	 */
	private void showRelations() {
		boolean anyMet = false;
		int lineHeight = GameCanvas.lineHeight(0);
		for (int i = 0; i < 6; i++) {
			int y = 30 + i * lineHeight;
			menuItems[i] = (short) (242 + i);
			if ((metNpcs & 1L << i) == 0L) {
				menuItems[i] = (short) -menuItems[i];
			} else {
				anyMet = true;
			}
			updateRelationIcon(i, 88, y + 8);
			int color = 9;
			if (menuItems[i] < 0) {
				color = 10;
			}
			String s = (relations[i] >> 8) + "/100";
			textNodes[6 + i] = canvas.addTextLine(0, 88, y, s, color, 84, 2);
		}
		menuCount = 6;
		setMenu(1, 0, 30, menuCount, false, 0, null, 0);
		if (anyMet) {
			textNodes[15] = canvas.addTextLine(0, 0, menuTop + (menuRows + 1) * GameCanvas.lineHeight(4),
					canvas.getString(39 + cursor), 5, 0, 5);
		}
		showSoftKeys(false, true);
	}

	/**
	 * 0x80000 makes setMenu keep the full width instead of shrinking to the widest entry; save
	 * (entry 2) is disabled while an action runs.
	 */
	private void showOptions() {
		if ((saveFlags & 0x20) != 0) {
			menuItems[0] = 224;
		} else {
			menuItems[0] = 222;
		}
		for (int i = 1; i < 5; i++) {
			menuItems[i] = (short) (189 + i);
			if (i == 2 && (stateFlags & 0x20) != 0) {
				menuItems[i] = (short) -menuItems[i];
			}
		}
		menuCount = 5;
		stateFlags |= 0x80000;
		setMenu(1, 0, 30, menuCount, false, 1, null, 0);
		showSoftKeys(true, true);
	}

	/**
	 * Stacks the current goal (while goalIndex is below 15) and the filled hint slots by their
	 * line counts; string 216 appears when there is nothing to list.
	 */
	private void showGoals() {
		int count = 0;
		int lineHeight = GameCanvas.lineHeight(0);
		int y = 30;
		if (goalIndex < 15) {
			String s = canvas.getString(87 + goalIndex);
			textNodes[0] = canvas.addTextLine(0, 0, 30, s, 8, 0, 1);
			count++;
			y = 30 + lineHeight * textNodes[0].lineCount;
		}
		for (int i = 0; i < 3; i++) {
			if (hintSlots[i] != -1) {
				String s = canvas.getString(hintSlots[i]);
				textNodes[count] = canvas.addTextLine(0, 0, y, s, 8, 0, 1);
				y += lineHeight * textNodes[count++].lineCount;
			}
		}
		if (count == 0) {
			String s = canvas.getString(216);
			textNodes[count] = canvas.addTextLine(0, 0, y, s, 8, 0, 1);
		}
		showSoftKeys(false, true);
	}

	/**
	 * Shows the current job, then the pending offer and its requirements: the skill levels and
	 * friend count it needs, laid out two per row.
	 */
	private void showJobInfo() {
		int lineHeight = GameCanvas.lineHeight(0);
		int smallLineHeight = GameCanvas.lineHeight(4);
		clearTexts();
		textNodes[15] = canvas.addTextLine(0, 0, 30, canvas.getString(200), 9, 0, 1);
		int y = 30 + lineHeight;
		if (job != -1) {
			y = addJobLines(y, job, 1);
		} else {
			textNodes[1] = canvas.addTextLine(0, 0, y, canvas.getString(216), 4, 0, 5);
			y += smallLineHeight * 3;
		}
		textNodes[14] = canvas.addTextLine(0, 0, y, canvas.getString(201), 9, 0, 1);
		y += lineHeight;
		if (jobOffer != -1) {
			y = addJobLines(y, jobOffer, 4);
			textNodes[11] = canvas.addTextLine(0, 3, y, canvas.getString(202), 9, 0, 1);
			y += lineHeight;
			int count = 0;
			for (int i = 0; i < 5; i++) {
				if (jobs[jobOffer][5 + i] > 0) {
					String s = canvas.getString(179 + i) + " " + jobs[jobOffer][5 + i];
					textNodes[7 + count] = canvas.addTextLine(0, 3, count < 2 ? y : y + smallLineHeight, s, 4, 0,
							count % 2 == 0 ? 4 : 6);
					count++;
				}
			}
			if (jobs[jobOffer][3] > 0) {
				String s = canvas.getString(167) + " " + jobs[jobOffer][3];
				textNodes[7 + count] = canvas.addTextLine(0, 3, count < 2 ? y : y + smallLineHeight, s, 4, 0,
						count % 2 == 0 ? 4 : 6);
				if (menuItems[7 + count] < 0) {
					menuItems[7 + count] *= -1;
				}
			}
		} else {
			textNodes[4] = canvas.addTextLine(0, 0, y, canvas.getString(216), 4, 0, 5);
		}
		showSoftKeys(false, true);
	}

	/**
	 * Writes the title, hours and pay into three consecutive text slots starting at slot and
	 * returns the y below them. Hours of 12 or more are shown minus 12 with suffix string 163,
	 * others with 162; pay is jobs[jobId][0] * 10.
	 */
	private int addJobLines(int y, int jobId, int slot) {
		String title = canvas.getString(203 + jobId);
		int lineHeight = GameCanvas.lineHeight(4);
		textNodes[slot++] = canvas.addTextLine(0, 0, y, title, 4, 0, 5);
		y += lineHeight;
		String hours;
		if (jobs[jobId][1] - 12 >= 0) {
			hours = "" + (jobs[jobId][1] - 12) + canvas.getString(163);
		} else {
			hours = "" + jobs[jobId][1] + canvas.getString(162);
		}
		hours = hours + "-";
		if (jobs[jobId][2] - 12 >= 0) {
			hours = hours + (jobs[jobId][2] - 12) + canvas.getString(163);
		} else {
			hours = hours + jobs[jobId][2] + canvas.getString(162);
		}
		textNodes[slot++] = canvas.addTextLine(0, 0, y, hours, 4, 0, 5);
		y += lineHeight;
		String pay = "$" + jobs[jobId][0] * 10;
		textNodes[slot] = canvas.addTextLine(0, 0, y, pay, 4, 0, 5);
		return y + lineHeight;
	}

	private void showHelpMenu() {
		for (int i = 0; i < 5; i++) {
			menuItems[i] = (short) (208 + i);
		}
		menuCount = 5;
		setMenu(1, 0, 30, menuCount, false, 1, null, 0);
		showSoftKeys(true, true);
	}

	private void showAbout() {
		int lineHeight = GameCanvas.lineHeight(0);
		int smallLineHeight = GameCanvas.lineHeight(4);
		clearTexts();
		showTitle(193);
		String text = canvas.getString(332) + " " + canvas.getString(47) + " " + canvas.getString(333);
		textNodes[0] = canvas.addTextLine(0, 0, 30, text, 8, 0, 1);
		int y = 30 + (textNodes[0].lineCount + 1) * lineHeight;
		textNodes[1] = canvas.addTextLine(0, 0, y, canvas.getString(335), 8, 0, 1);
		y = y + textNodes[1].lineCount * lineHeight + smallLineHeight;
		String version = canvas.getString(334) + getAppProperty("MIDlet-Version");
		textNodes[2] = canvas.addTextLine(0, 0, y, version, 8, 0, 1);
		showSoftKeys(false, true);
	}

	/**
	 * Central state switch. Entering the menu stops the mess loop so it can restart later.
	 * Entering play from another state moves back by 5 s the end of any visit that ended more than
	 * 5 s of play time ago. Entering 14 or 15 shows the top panel and rebuilds the cursor and sim.
	 * While paused, the target is queued in nextState; otherwise subState resets to 0.
	 */
	private void changeState(int state) {
		if (state == 4 && (saveFlags & 0x10) != 0) {
			stopSound(0);
			saveFlags &= ~0x10;
		}
		if (state == 14 && gameState != 14 && gameState != 15) {
			for (int i = 0; i < 6; i++) {
				if ((metNpcs & 1 << i) != 0 && npcPositions[i] != 0 && visitEnds[i] < playTimeMillis - 5000L) {
					visitEnds[i] += 5000L;
				}
			}
		}
		if (state == 14 || state == 15) {
			canvas.setTopPanelVisible(true);
			stateFlags |= 0xc;
			if (state == 14) {
				refreshLabel();
				lastTickMillis = System.currentTimeMillis();
			}
		}
		if (gameState == 18) {
			previousState = nextState;
			nextState = state;
		} else {
			previousState = gameState;
			gameState = state;
			subState = 0;
		}
		Thread.yield();
		canvas.advanceKeys();
	}

	/**
	 * Icon for the NPC's status, checked in this order: spouse, dating, 70 points or more, 45
	 * points or more, otherwise none. The node is kept in meterNodes[npc], the same slot the HUD
	 * uses for need meters.
	 */
	private void updateRelationIcon(int npc, int x, int y) {
		int sprite = -1;
		int palette = 18;
		if (spouse == npc) {
			sprite = 331;
			palette = 19;
		} else if (dating == npc) {
			sprite = 333;
			palette = 21;
		} else if (relations[npc] >= 17920) {
			sprite = 332;
			palette = 20;
		} else if (relations[npc] >= 11520) {
			sprite = 330;
		}
		if (sprite > 0) {
			meterNodes[npc] = addCycleNode(meterNodes[npc], 0, 0, sprite, 0, x, y, 0, palette, 0);
		} else {
			meterNodes[npc] = null;
		}
	}

	/**
	 * Key 13 returns to the room; select opens the page for the cursor (subPage = cursor);
	 * otherwise the cursor is remembered in mainCursor.
	 */
	private void handleGameMenu(boolean selected) {
		if (canvas.isKeyPending(13)) {
			setScreen(room);
			changeState(14);
			return;
		}
		if (selected) {
			clearTexts();
			subPage = cursor;
			subState = 0;
			showTitle(164 + subPage);
			switch (cursor) {
			case 0:
				showPhoneMenu();
				return;
			case 1:
				showGoals();
				return;
			case 2:
				showJobInfo();
				return;
			case 3:
				showRelations();
				return;
			case 4:
				showSkills();
				return;
			case 5:
				showOptions();
				return;
			case 6:
				showHelpMenu();
				return;
			default:
				return;
			}
		}
		if (mainCursor != cursor) {
			mainCursor = cursor;
		}
	}

	/**
	 * subState: 0 and 1 call lists, 2 party list, 3 and 4 shop lists, 5 the phone menu, 6 and 7
	 * buy confirmation for a room or an item, 8 and others a result page. Returns true to close
	 * the phone page; back reopens the phone menu.
	 */
	private boolean handlePhoneMenu(boolean selected) {
		boolean close = false;
		boolean back = false;
		switch (subState) {
		case 0:
		case 1:
			back = handleCall(selected);
			break;
		case 2:
			back = handlePartyInvite(selected);
			break;
		case 3:
		case 4:
			back = handleShopList(selected);
			break;
		case 5:
			if (canvas.isKeyPending(13)) {
				close = true;
				stateFlags &= ~0x2000;
				break;
			}
			if ((stateFlags & 0x2000) != 0) {
				if (canvas.isKeyPending(8)) {
					close = true;
					stateFlags &= ~0x2000;
				}
				break;
			}
			if (selected) {
				clearTexts();
				showTitle(171 + cursor);
				subState = cursor;
				switch (cursor) {
				case 0:
					showNpcList(cursor);
					break;
				case 1:
					showNpcList(cursor);
					break;
				case 2:
					disabledColor = 11;
					showNpcList(cursor);
					break;
				case 3:
				case 4:
					showShopList();
					playSound(7, 1, false);
					showSoftKeys(menuCount != 0, true);
					break;
				default:
					break;
				}
			}
			break;
		case 6:
		case 7: {
			String[] result = new String[1];
			result[0] = null;
			if (selected && cursor == 1) {
				boolean failed = false;
				if (subState == 6) {
					if (buyItem(selectedItem)) {
						result[0] = canvas.getString(10);
						playSound(6, 1, false);
					} else {
						failed = true;
					}
				} else if (buyItem(selectedItem + 7)) {
					result[0] = canvas.getString(9);
					playSound(12, 1, false);
				} else {
					failed = true;
				}
				if (failed) {
					result[0] = canvas.getString(29);
				}
			} else if (selected) {
				if (subState == 6) {
					result[0] = canvas.getString(28);
				} else {
					result[0] = canvas.getString(26);
				}
			} else if (canvas.isKeyPending(13)) {
				back = true;
			}
			if (result[0] != null) {
				clearTexts();
				// 0x40000 was set when the item list led here and chooses the title.
				if ((stateFlags & 0x40000) != 0) {
					showTitle(175);
				} else {
					showTitle(174);
				}
				setMenu(0, 0, 30, 0, false, 1, result, 0);
				subState = 8;
				showSoftKeys(false, true);
				stateFlags &= ~0x40000;
			}
			break;
		}
		default:
			if (!selected && !canvas.isKeyPending(13)) {
				break;
			}
			back = true;
			break;
		}
		if (back) {
			stateFlags &= ~0x2000;
			subState = 5;
			clearTexts();
			resultNode = removeNode(resultNode);
			showTitle(164 + subPage);
			showPhoneMenu();
		}
		return close;
	}

	/**
	 * subState 0 is the options list; 1 a message page, 2 the save confirmation, 3 the restart
	 * confirmation, 4 the about page. Returns true to go back to the main menu.
	 */
	private boolean handleOptions(boolean selected) {
		boolean close = false;
		if (canvas.isKeyPending(13)) {
			close = true;
		}
		if (selected || subState == 4) {
			int lineHeight = GameCanvas.lineHeight(0);
			boolean result;
			if (subState == 0) {
				switch (cursor) {
				case 0: {
					// The sound toggle redraws the first entry in place with its selection dashes.
					if (toggleSound()) {
						menuItems[0] = 224;
					} else {
						menuItems[0] = 222;
					}
					clearNode(0);
					String label = "-" + canvas.getString(menuItems[0]) + "-";
					textNodes[0] = canvas.addTextLine(0, menuLeft, menuTop,
							label, 12, menuWidth, menuStyle);
					return close;
				}
				case 1:
					clearTexts();
					showTitle(189 + cursor);
					subState = cursor;
					menuItems[0] = 330;
					stateFlags |= 0x20000;
					setMenu(0, 0, 30, 0, false, 1, null, 0);
					showSoftKeys(false, true);
					return close;
				case 2:
				case 3: {
					String[] lines = new String[1];
					clearTexts();
					showTitle(189 + cursor);
					subState = cursor;
					if (cursor == 2) {
						if ((saveFlags & 0x1000) == 0) {
							// Nothing saved yet: save right away without asking
							clearTexts();
							showTitle(189 + subState);
							menuItems[0] = (short) (saveGame() ? 195 : 199);
							stateFlags |= 0x20000;
							setMenu(0, 0, 110 - GameCanvas.lineHeight(0), 0, false, 1, null, 0);
							showSoftKeys(false, true);
							subState = 1;
							result = false;
							break;
						}
						lines[0] = canvas.getString(194);
					} else {
						lines[0] = canvas.getString(198);
					}
					textNodes[15] = canvas.addTextLines(0, 0, 30, lines, 9, 0, 1);
					showYesNo(0, 30 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
					showSoftKeys(true, true);
					return close;
				}
				case 4:
					showAbout();
					subState = cursor;
					return close;
				default:
					return close;
				}
			} else {
				switch (subState) {
				case 1:
					result = true;
					break;
				case 2:
					result = handleSaveConfirm(selected);
					break;
				case 3:
					// Yes restarts the game.
					if (cursor == 1) {
						endSession(true);
						return close;
					}
					result = true;
					break;
				default:
					return close;
				}
			}
			close = result;
		}
		return close;
	}

	/**
	 * Flips the sound bit, stores it in record 1 at once and returns the new setting.
	 */
	private boolean toggleSound() {
		saveFlags ^= 0x20;
		if ((saveFlags & 0x20) != 0) {
			playSound(8, 1, false);
			writeSaveFlag(true);
			return true;
		}
		canvas.stopMidi();
		writeSaveFlag(false);
		return false;
	}

	/**
	 * Yes saves and shows the result (195 saved, 199 failed) as a message page and returns false;
	 * anything else returns true to leave.
	 */
	private boolean handleSaveConfirm(boolean selected) {
		boolean back = true;
		if (selected && cursor == 1) {
			clearTexts();
			showTitle(189 + subState);
			menuItems[0] = (short) (saveGame() ? 195 : 199);
			stateFlags |= 0x20000;
			setMenu(0, 0, 110 - GameCanvas.lineHeight(0), 0, false, 1, null, 0);
			showSoftKeys(false, true);
			subState = 1;
			back = false;
		}
		return back;
	}

	/**
	 * Calls (mode 0) or invites over (mode 1) the NPC under the cursor. On weekdays inside the
	 * NPC's busy hours only string 328 is shown. Otherwise success needs one rollChance, or two
	 * from 23:00 to 5:59. Mode 0 also raises need 4 by 4 points; mode 1 fails from 2:00 to 5:59
	 * but always succeeds for NPC 0 or before tutorial stage 14. Success adds one relation point,
	 * and in mode 1 places the NPC in the current room; failure takes one off.
	 */
	private boolean handleCall(boolean selected) {
		boolean back = false;
		if (canvas.isKeyPending(13)) {
			back = true;
		} else if ((stateFlags & 0x2000) != 0) {
			if (canvas.isKeyPending(8)) {
				back = true;
				stateFlags &= ~0x2000;
			}
		} else if (selected) {
			boolean accepted = false;
			boolean busy = false;
			int npc = menuItems[cursor] - 242;
			playSound(7, 1, false);
			String[] lines;
			if (day != 5 && day != 6 && hour >= npcHours[npc][0] && hour < npcHours[npc][1]) {
				busy = true;
				lines = new String[2];
				lines[0] = canvas.getString(328);
			} else {
				boolean success = rollChance(npc, false);
				if (hour > 22 || hour < 6) {
					success = success && rollChance(npc, false);
				}
				if (subState == 0) {
					adjustStat(4, 1024);
				} else if (subState == 1) {
					if (hour >= 2 && hour < 6) {
						success = false;
					}
					if (npc == 0 || tutorialStage < 14) {
						success = true;
					}
				}
				accepted = success;
				if (success) {
					adjustRelation(npc, 256, false);
					if (subState == 1) {
						placeNpc(npc, 38, true);
					}
					lines = new String[2];
					lines[0] = canvas.getString(327);
				} else {
					adjustRelation(npc, -256, false);
					lines = new String[2];
					lines[0] = canvas.getString(326);
				}
			}
			lines[1] = canvas.getString(242 + npc);
			clearTexts();
			showTitle(171 + subState);
			stateFlags |= 0x20000;
			setMenu(0, 0, 110 - GameCanvas.lineHeight(0) * 2, 0, false, 1, lines, 0);
			if (!busy) {
				int sprite;
				int palette;
				if (!accepted) {
					sprite = 327;
					palette = 15;
				} else {
					sprite = 328;
					palette = 16;
				}
				resultNode = addCycleNode(resultNode, 0, 0, sprite, 0, 88, 110, 0, palette, 0);
			}
			subState = 8;
			showSoftKeys(false, true);
		}
		return back;
	}

	/**
	 * Each pick disables that entry and rolls whether the NPC accepts. The last entry holds the
	 * party for 10 money per guest, putting guests on spots 46, 47 and on, and moving NPCs already
	 * in the house. Holding it sets 0x200 and, for goal 12 with at least five guests, meets the
	 * goal. Key 13 cancels all invitations.
	 */
	private boolean handlePartyInvite(boolean selected) {
		boolean back = false;
		int lineHeight = GameCanvas.lineHeight(4);
		int y = menuTop + (menuRows + 1) * lineHeight;
		if (canvas.isKeyPending(13)) {
			for (int i = 0; i < 6; i++) {
				invited[i] = false;
			}
			back = true;
			disabledColor = 10;
		} else if ((stateFlags & 0x2000) != 0) {
			if (canvas.isKeyPending(8)) {
				back = true;
				stateFlags &= ~0x2000;
			}
		} else if (selected) {
			String[] lines;
			if (cursor < menuCount - 1) {
				int npc = menuItems[cursor] - 242;
				menuItems[cursor] = (short) -menuItems[cursor];
				boolean accepted = rollChance(npc, false);
				lines = new String[2];
				if (accepted) {
					lines[0] = canvas.getString(327);
				} else {
					lines[0] = canvas.getString(326);
				}
				lines[1] = canvas.getString(242 + npc);
				if (accepted) {
					invited[npc] = true;
				}
				clearNode(14);
			} else {
				int guests = 0;
				for (int i = 0; i < 6; i++) {
					if (invited[i]) {
						guests++;
					}
				}
				if (guests > 0) {
					if (spendMoney(-10 * guests, true, false)) {
						disabledColor = 10;
						back = true;
						int placed = 0;
						for (int i = 0; i < menuCount - 1; i++) {
							int npc = Math.abs(menuItems[i]) - 242;
							if (invited[npc]) {
								int spot = 46 + placed;
								if (npcPositions[npc] == 0) {
									placeNpc(npc, spot, false);
								} else {
									freeSpot(spot);
									moveNpc(npc, spot);
								}
								placed++;
							}
						}
						for (int i = 0; i < 6; i++) {
							invited[i] = false;
						}
						playSound(7, 1, false);
						if (goalIndex == 12 && placed >= 5) {
							saveFlags |= 0x4000;
						}
						saveFlags |= 0x200;
						return back;
					}
					lines = new String[1];
					lines[0] = canvas.getString(19);
				} else {
					lines = new String[1];
					lines[0] = canvas.getString(329);
				}
				clearNode(14);
			}
			textNodes[14] = canvas.addTextLines(0, 0, y, lines, 5, 0, 5);
		}
		return back;
	}

	/**
	 * Select opens the buy confirmation for the entry (subState 6 for rooms, 7 for items); moving
	 * the cursor updates the price line.
	 */
	private boolean handleShopList(boolean selected) {
		boolean back = false;
		if (menuCount == 0) {
			if (canvas.isKeyPending(13)) {
				back = true;
			}
		} else if (canvas.isKeyPending(13)) {
			back = true;
		} else if (selected) {
			clearTexts();
			showTitle(171 + subState);
			int base;
			if (subState == 3) {
				base = 117;
				subState = 6;
			} else {
				base = 124;
				subState = 7;
				stateFlags |= 0x40000;
			}
			selectedItem = menuItems[cursor] - base;
			String[] lines = { canvas.getString(177) };
			int lineHeight = GameCanvas.lineHeight(0);
			textNodes[15] = canvas.addTextLines(0, 0, 30, lines, 9, 0, 1);
			showYesNo(0, 30 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
			showSoftKeys(true, true);
		} else if (prevCursor != cursor) {
			String[] lines = new String[2];
			lines[0] = canvas.getString(176);
			if (subState == 3) {
				lines[1] = "" + roomPrices[menuItems[cursor] - 117];
			} else {
				lines[1] = "" + itemPrices[menuItems[cursor] - 124];
			}
			clearNode(15);
			textNodes[15] = canvas.addTextLines(0, 0, 30, lines, 9, 0, 1);
		}
		return back;
	}

	/**
	 * subState 0 is the topic list; a topic opens its text (string 30 + cursor), and select or key
	 * 13 there returns to the list.
	 */
	private boolean handleHelp(boolean selected) {
		boolean close = false;
		if (subState == 0) {
			if (canvas.isKeyPending(13)) {
				close = true;
			} else if (selected) {
				subState = 1;
				clearTexts();
				showTitle(208 + cursor);
				menuItems[0] = (short) (30 + cursor);
				stateFlags |= 0x20000;
				setMenu(0, 0, 30, 0, false, 1, null, 0);
				showSoftKeys(false, true);
			}
		} else if (selected || canvas.isKeyPending(13)) {
			subState = 0;
			clearTexts();
			showTitle(170);
			showHelpMenu();
		}
		return close;
	}

	/**
	 * Key 15 switches the HUD between needs and skills; key 13 opens the menu.
	 */
	private void handleGameKeys() {
		if (canvas.isKeyPending(15)) {
			setSkillsPage(!skillsPage);
			return;
		}
		if (canvas.isKeyPending(13)) {
			openGameMenu();
		}
	}

	/**
	 * Two columns, 0 gender and 1 look, whose values are kept in subPage and subState between
	 * frames. Keys 2/16 and 5/17 change the value in the active column (the look wraps 0 to 11),
	 * keys 1/18 and 6/19 switch column, 13 returns to the title and 8/14 accepts. Accepting fills
	 * the hint slots, stores the gender in saveFlags bit 1 and enters play.
	 */
	private void handleCharacterSelect() {
		int oldAppearance = appearance;
		int column = subPage;
		int gender = subState;
		int y = 124;
		boolean changed = false;
		if (!canvas.isKeyPending(8) && !canvas.isKeyPending(14)) {
			if (canvas.isKeyPending(13)) {
				changeState(5);
			} else if (!canvas.isKeyPending(2) && !canvas.isKeyPending(16) && !canvas.isKeyPending(5)
					&& !canvas.isKeyPending(17)) {
				if (canvas.isKeyPending(1) || canvas.isKeyPending(18) || canvas.isKeyPending(6)
						|| canvas.isKeyPending(19)) {
					column = column == 0 ? 1 : 0;
				}
			} else if (column == 0) {
				if (gender == 0) {
					gender = 1;
				} else {
					gender = 0;
				}
			} else if (!canvas.isKeyPending(2) && !canvas.isKeyPending(16)) {
				appearance++;
				if (appearance > 11) {
					appearance = 0;
				}
			} else {
				appearance--;
				if (appearance < 0) {
					appearance = 11;
				}
			}
			if (oldAppearance != appearance) {
				canvas.removeTextNode(textNodes[2]);
				canvas.removeTextNode(textNodes[3]);
				String s = canvas.getString(228) + " "
						+ canvas.getString(272 + (gender != 0 ? appearance : appearance + 12)) + " "
						+ canvas.getString(229);
				int lookY = 124 + GameCanvas.lineHeight(0);
				textNodes[2] = canvas.addTextLine(0, 0, lookY, s, 12, 0, 1);
				y = lookY + GameCanvas.lineHeight(0);
				textNodes[3] = canvas.addTextLine(0, 0, y, canvas.getString(260 + appearance), 5, 0, 5);
				changed = true;
			}
			if (column != subPage || gender != subState) {
				int genderColor = 12;
				int lookColor = 8;
				canvas.removeTextNode(textNodes[1]);
				canvas.removeTextNode(textNodes[2]);
				String genderText = canvas.getString(226 - gender);
				String lookText = canvas.getString(272 + (gender != 0 ? appearance : appearance + 12));
				if (column == 0) {
					genderText = canvas.getString(228) + " " + genderText + " " + canvas.getString(229);
				} else {
					lookText = canvas.getString(228) + " " + lookText + " " + canvas.getString(229);
					genderColor = 8;
					lookColor = 12;
				}
				textNodes[1] = canvas.addTextLine(0, 0, y, genderText, genderColor, 0, 1);
				int lookY = y + GameCanvas.lineHeight(0);
				textNodes[2] = canvas.addTextLine(0, 0, lookY, lookText, lookColor, 0, 1);
				subPage = column;
				if (gender != subState) {
					subState = gender;
					changed = true;
				}
			}
			if (changed) {
				canvas.removeLayerNode(simNode);
				simNode = null;
				canvas.loadSimLook(gender != 0 ? appearance : appearance + 12);
				simNode = addCycleNode(simNode, -1, 0, 0, 0, 88, 104, 1, 0, 0);
			}
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (hintSlots[i] == -1) {
				hintSlots[i] = pickHint();
			}
		}
		if (gender != 0) {
			saveFlags |= 1;
		}
		changeState(13);
	}

	/**
	 * Acts on select in the title menu. Entries: new game (asks first if a save exists), load (on
	 * failure the store is deleted, the sound byte rewritten and string 197 shown), sound toggle,
	 * help, about, then either more games and exit, or exit alone.
	 */
	private void handleStartMenu() {
		if (canvas.isKeyPending(8) || canvas.isKeyPending(14)) {
			int lineHeight = GameCanvas.lineHeight(0);
			switch (cursor) {
			case 0: {
				int numRecords;
				try {
					RecordStore store = RecordStore.openRecordStore("Save Slot 1", false);
					numRecords = store.getNumRecords();
					store.closeRecordStore();
				} catch (Exception e) {
					numRecords = -1;
				}
				if (numRecords > 1) {
					String[] lines = { canvas.getString(196) };
					setScreen(15);
					textNodes[15] = canvas.addTextLines(0, 16, 32, lines, 9, 0, 1);
					showYesNo(0, 32 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
					showSoftKeys(true, true);
					subState = 1;
					break;
				}
				changeState(7);
				return;
			}
			case 1:
				if (loadGame()) {
					changeState(13);
					return;
				}
				setScreen(15);
				deleteSaveSlot("Save Slot 1");
				writeSaveFlag((saveFlags & 0x20) != 0);
				menuItems[0] = 197;
				setMenu(0, 16, 32, 0, false, 1, null, 0);
				showSoftKeys(false, true);
				subState = 2;
				break;
			case 2: {
				if (toggleSound()) {
					menuItems[2] = 224;
				} else {
					menuItems[2] = 222;
				}
				clearNode(2);
				String label = "-" + canvas.getString(menuItems[2]) + "-";
				textNodes[2] = canvas.addTextLine(0, menuLeft, menuTop + 2 * GameCanvas.lineHeight(menuStyle & 4),
						label, 12, menuWidth, menuStyle);
				return;
			}
			case 3:
				changeState(6);
				return;
			case 4:
				setScreen(15);
				showAbout();
				subState = 5;
				break;
			case 5:
				// Mode 1 shows an information page; mode 2 asks for confirmation and sets
				// moreGamesFlag so destroyApp opens more games.
				if (MoreGamesLauncher.mode == 1) {
					setScreen(15);
					clearTexts();
					showTitle(336);
					textNodes[0] = canvas.addTextLine(0, 0, 30, canvas.getString(337), 8, 0, 1);
					showSoftKeys(false, true);
					subState = 5;
					break;
				}
				if (MoreGamesLauncher.mode == 2) {
					setScreen(15);
					String[] lines = { canvas.getString(339) };
					textNodes[15] = canvas.addTextLine(0, 16, 32, canvas.getString(339), 9, 0, 1);
					showYesNo(0, 32 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
					showSoftKeys(true, true);
					MoreGamesLauncher.moreGamesFlag = true;
					subState = 6;
					break;
				}
				// otherwise falls through to the exit prompt
			case 6: {
				MoreGamesLauncher.moreGamesFlag = false;
				String[] lines = { canvas.getString(198) };
				setScreen(15);
				textNodes[15] = canvas.addTextLine(0, 16, 32, canvas.getString(198), 9, 0, 1);
				showYesNo(0, 32 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
				showSoftKeys(true, true);
				subState = 6;
				break;
			}
			default:
				return;
			}
		}
	}

	private void handleWait() {
		if (canvas.isKeyPending(13)) {
			setScreen(room);
			changeState(14);
		}
	}

	/**
	 * Keys 5/17 and 2/16 move the selection forward or back through the room's spots, wrapping and
	 * skipping blocked ones; select acts on the spot by its type. Returns true when a menu or
	 * message was opened.
	 */
	private boolean handleRoomInput() {
		int newRoom = room;
		int newSel = selIndex;
		boolean opened = false;
		if (!canvas.isKeyPending(8) && !canvas.isKeyPending(14)) {
			if (!canvas.isKeyPending(5) && !canvas.isKeyPending(17)) {
				if (canvas.isKeyPending(2) || canvas.isKeyPending(16)) {
					do {
						if (--newSel < 0) {
							newSel = roomInfo[room][0] - 1;
						}
					} while (isBlocked(newSel));
				}
			} else {
				do {
					newSel++;
					if (newSel >= roomInfo[room][0]) {
						newSel = 0;
					}
				} while (isBlocked(newSel));
			}
		} else if (roomSpots[newRoom][newSel][0] >= 0 && roomSpots[newRoom][newSel][0] < 7) {
			// Spot types 0-6 are doors to other rooms
			placeSim(newRoom, newSel);
			newRoom = roomSpots[newRoom][newSel][0];
			newSel = 0;
		} else if (roomSpots[newRoom][newSel][0] < 0) {
			stateFlags |= 0x800;
			int count = 0;
			placeSim(room, selIndex);
			if (job != -1 && (stateFlags & 0x1000) != 0) {
				menuItems[count++] = 83;
			}
			if ((stateFlags & 0x100) != 0 && ((stateFlags & 0x200) == 0 || money > 100)) {
				menuItems[count++] = 84;
			}
			menuCount = count;
			setMenu(1, 0, 30, menuCount + 1, true, 25, null, 0);
			opened = true;
		} else if (roomSpots[newRoom][newSel][0] >= 38 && roomSpots[newRoom][newSel][0] <= 53) {
			activeObject = roomSpots[room][selIndex][0];
			npcIndex = findNpcAt(roomSpots[newRoom][newSel][0]);
			placeSim(room, selIndex);
			if (npcIndex != -1) {
				opened = openTalkMenu(true);
			}
		} else {
			boolean allowed = true;
			opened = true;
			activeObject = roomSpots[room][selIndex][0];
			// These objects need every need at 4 points or more; allStatsOk shows a message
			// otherwise.
			if (activeObject == 15 || activeObject == 26 || activeObject == 27 || activeObject == 28
					|| activeObject == 30) {
				allowed = allStatsOk(false);
			}
			if (allowed) {
				// Object types from 7 up map to action rows from 0; the menu strings run on from
				// actionMenus[row][0].
				actionIndex = activeObject - 7;
				menuCount = actionMenus[actionIndex][1];
				for (int i = 0; i < menuCount; i++) {
					menuItems[i] = (short) (actionMenus[actionIndex][0] + i);
				}
				setMenu(1, 0, 30, menuCount + 1, true, 25, null, 0);
				opened = true;
			}
		}
		if (room != newRoom) {
			setScreen(newRoom);
		}
		if (selIndex != newSel || room != newRoom) {
			room = newRoom;
			selIndex = newSel;
			stateFlags |= 0xc;
			refreshLabel();
		}
		return opened;
	}

	/**
	 * Labels the selected spot with its own string or, for an NPC spot, the name of the NPC there;
	 * without a label the previous text stays.
	 */
	private void refreshLabel() {
		String label = null;
		if (spotLabels[room][selIndex] >= 0) {
			label = canvas.getString(spotLabels[room][selIndex]);
		} else {
			int npc = findNpcAt(roomSpots[room][selIndex][0]);
			if (npc != -1) {
				label = canvas.getString(242 + npc);
			}
		}
		if (label != null) {
			clearNode(12);
			textNodes[12] = canvas.addTextLine(1, 2, -1, label, 5, 0, 4);
		}
	}

	/**
	 * talkMenu 0 is the main talk menu and 1 to 5 its submenus. Key 13 goes from a submenu to the
	 * main menu and from the main menu back to the room; the result icon is dropped on the next
	 * frame.
	 */
	private void handleTalkMenu() {
		if (canvas.isKeyPending(8) || canvas.isKeyPending(14)) {
			switch (talkMenu) {
			case 0:
				handleTalkMain();
				break;
			case 1:
				handleChat();
				break;
			case 2:
				handleGossip();
				break;
			case 3:
				handleFriendAction();
				break;
			case 4:
				handleRomanceAction();
				break;
			case 5:
				handleRelationshipAction();
				break;
			default:
				break;
			}
		}
		if (canvas.isKeyPending(13)) {
			uiDeadline = playTimeMillis - 1L;
			if (talkMenu == 0) {
				closeTalk();
				return;
			}
			openTalkMenu(false);
		}
	}

	private void showTitle(int id) {
		String s = canvas.getString(id);
		textNodes[16] = canvas.addTextLine(0, 0, 0, s, 9, 0, 1);
	}

	/**
	 * Returns to the state that was active before the talk began.
	 */
	private void closeTalk() {
		talkMenu = -1;
		setScreen(room);
		changeState(previousState);
		uiDeadline = playTimeMillis - 1L;
	}

	/**
	 * Entries 0 to 4 open the chat, gossip, friend, romance and relationship submenus; 5 ends the
	 * talk and sends the NPC home.
	 */
	private void handleTalkMain() {
		switch (cursor) {
		case 0:
			showChatMenu(1, true);
			return;
		case 1:
			showGossipMenu(1, true);
			return;
		case 2:
			showFriendMenu(1, true);
			return;
		case 3:
			showRomanceMenu(1, true);
			return;
		case 4:
			showRelationshipMenu(1, true);
			return;
		case 5:
			closeTalk();
			sendNpcHome(npcIndex);
			return;
		default:
			closeTalk();
			return;
		}
	}

	/**
	 * Topic = cursor (0 to 5) on relation row 0; the back entry closes the talk. Each talk raises
	 * need 4 by 4 points. Unless a prompt or job message took over, the submenu reopens on the
	 * same entry and the result icon stays 4 s of play time with sound on, 2 s without.
	 */
	private void handleChat() {
		int topic = cursor;
		if (topic > 5) {
			closeTalk();
			return;
		}
		playReaction(24, 32, 26, 34, tryInteraction(topic, 0));
		adjustStat(4, 1024);
		if (gameState != 17 && !checkJobProgress()) {
			showChatMenu(1, false);
			if ((saveFlags & 0x20) != 0) {
				uiDeadline = playTimeMillis + 4000L;
			} else {
				uiDeadline = playTimeMillis + 2000L;
			}
		}
	}

	/**
	 * Topics 8 to 13 on relation row 3; drops back to the main menu when the relation is below 15
	 * points.
	 */
	private void handleGossip() {
		int topic = 8 + cursor;
		if (topic > 13) {
			closeTalk();
			return;
		}
		if ((saveFlags & 0x20) != 0) {
			uiDeadline = playTimeMillis + 4000L;
		} else {
			uiDeadline = playTimeMillis + 2000L;
		}
		playReaction(25, 33, 27, 35, tryInteraction(topic, 3));
		adjustStat(4, 1024);
		clearHint(315);
		if (gameState != 17 && !checkJobProgress()) {
			if (relations[npcIndex] < 3840) {
				openTalkMenu(false);
				return;
			}
			showGossipMenu(1, false);
		}
	}

	/**
	 * Entries 0 and 1 use a mood-biased roll with relation rows 1 and 2; entries 2 and 3 are talk
	 * topics 6 and 7 on row 4. Drops back to the main menu below 45 points.
	 */
	private void handleFriendAction() {
		boolean success = rollChance(npcIndex, true);
		switch (cursor) {
		case 0: {
			clearHint(317);
			int outcome = success ? 0 : 1;
			adjustRelation(npcIndex, relationDeltas[1][outcome] << 8, true);
			lastOutcome = outcome;
			break;
		}
		case 1: {
			clearHint(318);
			int outcome = success ? 0 : 1;
			adjustRelation(npcIndex, relationDeltas[2][outcome] << 8, true);
			lastOutcome = outcome;
			break;
		}
		case 2:
			clearHint(314);
			tryInteraction(cursor == 2 ? 6 : 7, 4);
			break;
		case 3:
			clearHint(313);
			tryInteraction(cursor == 2 ? 6 : 7, 4);
			break;
		default:
			closeTalk();
			return;
		}
		playReaction(28, 36, 30, 38, success);
		adjustStat(4, 1024);
		if (gameState != 17 && !checkJobProgress()) {
			if (relations[npcIndex] < 11520) {
				openTalkMenu(false);
			} else {
				showFriendMenu(1, false);
			}
			if ((saveFlags & 0x20) != 0) {
				uiDeadline = playTimeMillis + 4000L;
			} else {
				uiDeadline = playTimeMillis + 2000L;
			}
		}
	}

	/**
	 * The change comes from relationDeltas[deltaRow], column 0 when the NPC likes the topic and 1
	 * otherwise, shifted from points into relation units: a delta of 3 adds 768. Once the daily
	 * count is used up nothing changes and lastOutcome becomes 2. Returns whether the topic is
	 * liked.
	 */
	private boolean tryInteraction(int topic, int deltaRow) {
		boolean liked = false;
		// Each topic counts for at most three talks per NPC and day
		if (dailyTalks[topic][npcIndex] < 3) {
			dailyTalks[topic][npcIndex]++;
			liked = (npcLikes[npcIndex] & 1 << topic) != 0;
			int outcome = liked ? 0 : 1;
			adjustRelation(npcIndex, relationDeltas[deltaRow][outcome] << 8, true);
			lastOutcome = outcome;
		} else {
			lastOutcome = 2;
		}
		return liked;
	}

	/**
	 * Mood-biased roll; entries 0 to 3 use relation rows 5, 6, 7 and 10. Drops back to the main
	 * menu below 70 points.
	 */
	private void handleRomanceAction() {
		boolean success = rollChance(npcIndex, true);
		int outcome = success ? 0 : 1;
		playReaction(29, 37, 31, 39, success);
		switch (cursor) {
		case 0:
			clearHint(316);
			adjustRelation(npcIndex, relationDeltas[5][outcome] << 8, true);
			break;
		case 1:
			clearHint(317);
			adjustRelation(npcIndex, relationDeltas[6][outcome] << 8, true);
			break;
		case 2:
			clearHint(318);
			adjustRelation(npcIndex, relationDeltas[7][outcome] << 8, true);
			break;
		case 3:
			adjustRelation(npcIndex, relationDeltas[10][outcome] << 8, true);
			if (success) {
				// Success on entry 3 jumps the clock three hours directly; addTime brings the hour
				// back into range on the next minute, and 0x200000 lets checkNewDay and checkWork
				// see the jump.
				hour += 3;
				stateFlags |= 0x200000;
				adjustStat(0, -768);
				adjustStat(1, -768);
				adjustStat(2, -512);
				adjustStat(3, -512);
				adjustStat(4, 768);
				adjustStat(5, 768);
				showPrompt(npcIndex, new String[] { canvas.getString(324) }, 10, 41);
			}
			break;
		default:
			closeTalk();
			return;
		}
		adjustStat(4, 1024);
		if (gameState != 17 && !checkJobProgress()) {
			if (relations[npcIndex] < 17920) {
				openTalkMenu(false);
			} else {
				showRomanceMenu(1, false);
			}
			lastOutcome = outcome;
			if ((saveFlags & 0x20) != 0) {
				uiDeadline = playTimeMillis + 4000L;
			} else {
				uiDeadline = playTimeMillis + 2000L;
			}
		}
	}

	/**
	 * Entry 0 asks to date (row 8); 1 breaks up (row 9, failure column); 2 proposes (row 11), and
	 * success makes the NPC the spouse, adds 750 money and shows scene 11; 3 divorces for 800
	 * money (row 12). Any success here also makes the NPC the dating partner.
	 */
	private void handleRelationshipAction() {
		String[] message = null;
		boolean success = rollChance(npcIndex, true);
		int outcome = -1;
		switch (cursor) {
		case 0:
			outcome = success ? 0 : 1;
			adjustRelation(npcIndex, relationDeltas[8][outcome] << 8, true);
			if (success) {
				message = new String[] { canvas.getString(327), canvas.getString(242 + npcIndex) };
				break;
			}
			message = new String[] { canvas.getString(326), canvas.getString(242 + npcIndex) };
			break;
		case 1:
			outcome = 1;
			adjustRelation(npcIndex, relationDeltas[9][1] << 8, true);
			dating = -1;
			success = false;
			break;
		case 2:
			outcome = success ? 0 : 1;
			adjustRelation(npcIndex, relationDeltas[11][outcome] << 8, true);
			if (success) {
				spouse = npcIndex;
				dating = npcIndex;
				spendMoney(750, true, false);
				showPrompt(npcIndex, new String[] { canvas.getString(323) }, 11, 40);
				clearHint(312);
				break;
			}
			message = new String[] { canvas.getString(326), canvas.getString(242 + npcIndex) };
			break;
		case 3:
			if (spendMoney(-800, true, false)) {
				outcome = 1;
				adjustRelation(npcIndex, relationDeltas[12][1] << 8, true);
				spouse = -1;
				dating = -1;
				showPrompt(npcIndex, new String[] { canvas.getString(325) }, 14, 42);
				clearHint(319);
			} else {
				message = new String[] { canvas.getString(19) };
			}
			success = false;
			break;
		default:
			closeTalk();
			return;
		}
		adjustStat(4, 1024);
		if (gameState != 17 && !checkJobProgress()) {
			if (success) {
				dating = npcIndex;
				playSound(23, 1, false);
			} else {
				playSound(42, 1, false);
			}
			showRelationshipMenu(1, false);
			lastOutcome = outcome;
			if ((saveFlags & 0x20) != 0) {
				uiDeadline = playTimeMillis + 4000L;
			} else {
				uiDeadline = playTimeMillis + 2000L;
			}
			if (message != null) {
				int y = menuTop + (menuRows + 1) * GameCanvas.lineHeight(4);
				clearNode(16);
				textNodes[16] = canvas.addTextLines(0, 0, y, message, 5, 0, 5);
			}
		}
	}

	/**
	 * Runs after each talk action. Goals 1 and 2 are met by talking to NPC 0 with enough relation
	 * (goal 2 also needs tutorial stage 11); goals 3, 5, 7, 9 and 13 lead to jobs 0 to 4. The
	 * first talk with the job's NPC (jobs[offered][4]) at 15 points or more makes an offer; a
	 * later talk takes the job if every skill level and the friend count are high enough. Returns
	 * true when it closed the talk to show a message.
	 */
	private boolean checkJobProgress() {
		boolean done = false;
		int jobId = -1;
		switch (goalIndex) {
		case 1:
			if (npcIndex == 0 && relations[0] >= 256) {
				saveFlags |= 0x4000;
				done = true;
			}
			break;
		case 2:
			if (npcIndex == 0 && tutorialStage == 11 && relations[0] >= 3840) {
				saveFlags |= 0x4000;
				done = true;
			}
			break;
		case 3:
			jobId = 0;
			break;
		case 5:
			jobId = 1;
			break;
		case 7:
			jobId = 2;
			break;
		case 9:
			jobId = 3;
			break;
		case 13:
			jobId = 4;
			break;
		default:
			break;
		}
		if (jobId >= 0 || jobOffer != -1) {
			int title = 203 + jobId;
			int offered = jobId;
			// A pending offer for a different job takes precedence over the goal's job.
			if (jobId != jobOffer && jobOffer >= 0) {
				title = 203 + jobOffer;
				offered = jobOffer;
			}
			if (npcIndex == jobs[offered][4] && relations[jobs[offered][4]] >= 3840) {
				if (jobOffer == -1) {
					closeTalk();
					String s = canvas.getString(37);
					String s1 = canvas.getString(title);
					setMenu(0, 0, 30, 0, false, 121, new String[] { s, s1 }, 0);
					jobOffer = offered;
					return true;
				}
				boolean qualified = true;
				for (int i = 0; i < 5; i++) {
					if (stats[i + 6] >> 12 < jobs[offered][i + 5]) {
						qualified = false;
						break;
					}
				}
				if (qualified && countFriends() < jobs[offered][3]) {
					qualified = false;
				}
				if (qualified) {
					closeTalk();
					// Taking the job the goal asks for meets the goal.
					if (jobId == jobOffer) {
						saveFlags |= 0x4000;
					}
					job = offered;
					jobOffer = -1;
					String s = canvas.getString(38);
					String s1 = canvas.getString(title);
					setMenu(0, 0, 30, 0, false, 121, new String[] { s, s1 }, 0);
					saveFlags &= ~0x40;
					return true;
				}
			}
		}
		if (done) {
			closeTalk();
		}
		return done;
	}

	/**
	 * Returns false once the talk menu is shown and true when allStatsOk refused and showed its
	 * message, so handleRoomInput counts both as a menu opened. Gossip needs 15 points, friend 45,
	 * romance 70; the relationship entry follows relationThresholds, dating and marriage; sending
	 * home is disabled for the spouse.
	 */
	private boolean openTalkMenu(boolean enter) {
		if (allStatsOk(true)) {
			if (gameState != 14) {
				clearTexts();
			}
			showNpcScreen(npcIndex);
			if (enter) {
				changeState(16);
			}
			talkMenu = 0;
			menuCount = 6;
			menuItems[0] = 231;
			menuItems[1] = 232;
			menuItems[2] = 233;
			menuItems[3] = 234;
			short level = relations[npcIndex];
			if (level < 3840) {
				menuItems[1] = (short) -menuItems[1];
			}
			if (level < 11520) {
				menuItems[2] = (short) -menuItems[2];
			}
			if (level < 17920) {
				menuItems[3] = (short) -menuItems[3];
			}
			int percent = level >> 8;
			boolean canRelate = false;
			if (dating == -1 && relationThresholds[npcIndex][0] <= percent) {
				canRelate = true;
			}
			if (dating == npcIndex && spouse != npcIndex) {
				canRelate = true;
			}
			if (spouse == -1 && relationThresholds[npcIndex][1] <= percent) {
				canRelate = true;
			}
			if (spouse == npcIndex) {
				canRelate = true;
			}
			menuItems[4] = 235;
			if (!canRelate) {
				menuItems[4] = (short) -menuItems[4];
			}
			menuItems[5] = 86;
			if (spouse == npcIndex) {
				menuItems[5] = (short) -menuItems[5];
			}
			setMenu(1, 0, 40, menuCount + 1, true, 1, null, 0);
			return false;
		}
		return true;
	}

	/**
	 * With reset false the cursor stays on the entry just used.
	 */
	private void showChatMenu(int style, boolean reset) {
		showNpcScreen(npcIndex);
		talkMenu = 1;
		menuCount = 6;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = (short) (236 + i);
		}
		int start = 0;
		if (!reset) {
			start = cursor;
		}
		setMenu(1, 0, 40, menuCount + 1, true, style, null, start);
	}

	private void showGossipMenu(int style, boolean reset) {
		showNpcScreen(npcIndex);
		talkMenu = 2;
		menuCount = 6;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = (short) (242 + i);
		}
		int start = 0;
		if (!reset) {
			start = cursor;
		}
		setMenu(1, 0, 40, menuCount + 1, true, style, null, start);
	}

	private void showFriendMenu(int style, boolean reset) {
		showNpcScreen(npcIndex);
		talkMenu = 3;
		menuCount = 4;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = (short) (248 + i);
		}
		int start = 0;
		if (!reset) {
			start = cursor;
		}
		setMenu(1, 0, 40, menuCount + 1, true, style, null, start);
	}

	private void showRomanceMenu(int style, boolean reset) {
		showNpcScreen(npcIndex);
		talkMenu = 4;
		menuCount = 4;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = (short) (252 + i);
		}
		int start = 0;
		if (!reset) {
			start = cursor;
		}
		setMenu(1, 0, 40, menuCount + 1, true, style, null, start);
	}

	private void showRelationshipMenu(int style, boolean reset) {
		showNpcScreen(npcIndex);
		talkMenu = 5;
		menuCount = 4;
		int percent = relations[npcIndex] >> 8;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = (short) (256 + i);
		}
		if (dating != -1 || relationThresholds[npcIndex][0] > percent) {
			menuItems[0] = (short) -menuItems[0];
		}
		if (dating != npcIndex || spouse == npcIndex) {
			menuItems[1] = (short) -menuItems[1];
		}
		if (spouse != -1 || relationThresholds[npcIndex][1] > percent) {
			menuItems[2] = (short) -menuItems[2];
		}
		if (spouse != npcIndex) {
			menuItems[3] = (short) -menuItems[3];
		}
		int start = 0;
		if (!reset) {
			start = cursor;
		}
		setMenu(1, 0, 40, menuCount + 1, true, style, null, start);
	}

	/**
	 * NPCs 0, 2 and 5 use the alternate sounds.
	 */
	private void playReaction(int failSound, int failAltSound, int successSound, int successAltSound,
			boolean success) {
		boolean altVoice = npcIndex == 0 || npcIndex == 2 || npcIndex == 5;
		int sound = failSound;
		if (success) {
			sound = altVoice ? successAltSound : successSound;
		} else if (altVoice) {
			sound = failAltSound;
		}
		if (skipSound) {
			skipSound = false;
			return;
		}
		playSound(sound, 1, false);
	}

	/**
	 * Handles one frame of input for the current menu; returns true when the menu was closed or an
	 * entry chosen.
	 */
	private boolean handleCursorInput() {
		boolean closed = false;
		int activeColor;
		int normalColor;
		int offColor;
		if ((menuStyle & 4) != 0) {
			activeColor = menuType == 1 ? 7 : (stateFlags & 0x20000) != 0 ? 4 : 5;
			normalColor = 4;
			offColor = 6;
		} else {
			activeColor = menuType == 1 ? 12 : (stateFlags & 0x20000) != 0 ? 8 : 9;
			normalColor = 8;
			offColor = disabledColor;
		}
		switch (menuType) {
		case 0: {
			// Text: keys 6/19 and 1/18 scroll between 0 and the line count minus the rows shown;
			// the box and arrows are redrawn only when the line changed or forceMenu is set.
			int oldScroll = scrollLine;
			if ((canvas.isKeyPending(14) && (subPage != 0 || subState != 8) || canvas.isKeyPending(8))
					&& (subPage != 6 && gameState == 3 || subState != 1) && subPage != 4 && subPage != 3
					&& gameState != 17 && subPage != 4 && gameState != 4 || canvas.isKeyPending(13)) {
				extraNode = removeNode(extraNode);
				arrowUpNode = removeNode(arrowUpNode);
				clearNode(0);
				textLines = null;
				// A message opened over the room closes back into play.
				if (previousState == 14 && talkMenu == -1 && gameState != 4) {
					changeState(14);
				}
				closed = true;
				stateFlags &= ~0x28000;
			} else if (!canvas.isKeyPending(6) && !canvas.isKeyPending(19)) {
				if (canvas.isKeyPending(1) || canvas.isKeyPending(18)) {
					scrollLine--;
					if (scrollLine < 0) {
						scrollLine = 0;
					}
				}
			} else {
				scrollLine++;
				if (scrollLine > textLineCount - menuRows) {
					scrollLine = textLineCount - menuRows;
				}
			}
			if (oldScroll == scrollLine && !forceMenu) {
				break;
			}
			forceMenu = false;
			clearNode(0);
			textNodes[0] = canvas.addTextBox(0, menuLeft, menuTop, textLines, activeColor, menuWidth, scrollLine,
					menuRows, menuStyle);
			if (textLineCount > menuRows) {
				if (scrollLine < textLineCount - menuRows) {
					int y = menuTop + menuRows * GameCanvas.lineHeight(menuStyle & 4) + 13;
					extraNode = addCycleNode(extraNode, 0, 0, 325, 0, 88, y, 0, 14, 0);
				} else {
					extraNode = removeNode(extraNode);
				}
				if (scrollLine > 0) {
					int y = menuTop - 2;
					arrowUpNode = addCycleNode(arrowUpNode, 0, 0, 326, 0, 88, y, 0, 14, 0);
					break;
				}
				arrowUpNode = removeNode(arrowUpNode);
			}
			break;
		}
		case 1:
			// List: keys 1/18 and 6/19 move one entry with wrapping, keys 2/16 and 5/17 a column
			// (menuRows entries) and stay put if that would leave the list; disabled entries are
			// skipped until the cursor is back where it began.
			prevCursor = cursor;
			if (!canvas.isKeyPending(8) && !canvas.isKeyPending(14)) {
				if (!canvas.isKeyPending(1) && !canvas.isKeyPending(18)) {
					if (!canvas.isKeyPending(6) && !canvas.isKeyPending(19)) {
						if (!canvas.isKeyPending(2) && !canvas.isKeyPending(16)) {
							if (!canvas.isKeyPending(5) && !canvas.isKeyPending(17)) {
								// No key: move off a disabled entry
								do {
									if (menuItems[cursor] >= 0) {
										break;
									}
									cursor++;
									if (cursor >= menuCount) {
										cursor = 0;
									}
								} while (prevCursor != cursor);
							} else {
								do {
									cursor += menuRows;
									if (cursor >= menuCount) {
										cursor = prevCursor;
									}
								} while (prevCursor != cursor && menuItems[cursor] < 0);
							}
						} else {
							do {
								cursor -= menuRows;
								if (cursor < 0) {
									cursor = prevCursor;
								}
							} while (prevCursor != cursor && menuItems[cursor] < 0);
						}
					} else {
						do {
							cursor++;
							if (cursor >= menuCount) {
								cursor = 0;
							}
						} while (prevCursor != cursor && menuItems[cursor] < 0);
					}
				} else {
					do {
						cursor--;
						if (cursor < 0) {
							cursor = menuCount - 1;
						}
					} while (prevCursor != cursor && menuItems[cursor] < 0);
				}
			} else {
				if (gameState != 9 && gameState != 4 && subPage != 5) {
					for (int i = 0; i < menuCount; i++) {
						clearNode(i);
					}
				}
				// A room-menu choice other than the last entry (Back) sets 0x20 and subMode for
				// updateState to act on.
				if (previousState == 14 && talkMenu == -1 && gameState != 4) {
					if (cursor < menuCount - 1) {
						stateFlags |= 0x20;
						subMode = cursor;
					}
					changeState(14);
				}
				closed = true;
				stateFlags &= ~0x20000;
			}
			// Only the two entries that changed are redrawn; an entry's row is index % menuRows
			// and its column index / menuRows.
			if (cursor != prevCursor) {
				clearNode(cursor);
				clearNode(prevCursor);
				int row = cursor % menuRows;
				int col = cursor / menuRows;
				String s = decorate(canvas.getString(Math.abs(menuItems[cursor])), menuStyle & 3);
				textNodes[cursor] = canvas.addTextLine(0, menuLeft + col * menuWidth,
						menuTop + row * GameCanvas.lineHeight(menuStyle & 4), s, activeColor, menuWidth,
						itemStyle(menuStyle, cursor));
				int prevRow = prevCursor % menuRows;
				int prevCol = prevCursor / menuRows;
				boolean prevDisabled = menuItems[prevCursor] < 0;
				String s1 = canvas.getString(Math.abs(menuItems[prevCursor]));
				textNodes[prevCursor] = canvas.addTextLine(0, menuLeft + prevCol * menuWidth,
						menuTop + prevRow * GameCanvas.lineHeight(menuStyle & 4), s1,
						prevDisabled ? offColor : normalColor, menuWidth, itemStyle(menuStyle, prevCursor));
			}
			break;
		default:
			break;
		}
		return closed;
	}

	/**
	 * On a weekday in the hour before the shift starts, shows the alarm message and marks the
	 * shift due (0x1000). After a time jump the shift is marked due silently within three hours of
	 * that point. A due shift counts as missed once the day changes, or once the start hour is
	 * reached and minute 0 has passed.
	 */
	private boolean checkWork() {
		boolean shown = false;
		if (job != -1 && (stateFlags & 1) == 0) {
			if ((stateFlags & 0x1000) == 0) {
				if (hour >= jobs[job][1] - 1 && hour < jobs[job][1] && day < 5) {
					stateFlags |= 0x1000;
					talkMenu = -1;
					playSound(1, 1, false);
					shown = true;
					menuItems[0] = 14;
					setMenu(0, 0, 30, 0, false, 121, null, 0);
				} else if (day < 5 && (stateFlags & 0x200000) != 0 && hour >= jobs[job][1] - 1
						&& hour < jobs[job][1] - 1 + 3) {
					stateFlags |= 0x1000;
				}
				workDay = day;
			} else if ((stateFlags & 0x1000) != 0 && (day > workDay || hour >= jobs[job][1] && minute > 0)) {
				// Missed the shift: a second miss costs the job
				stateFlags &= ~0x1000;
				if ((saveFlags & 0x40) != 0) {
					stateFlags &= ~1;
					menuItems[0] = 12;
					// The lost job goes back to being the pending offer.
					jobOffer = job;
					job = -1;
					saveFlags &= ~0x40;
				} else {
					saveFlags |= 0x40;
					menuItems[0] = 11;
				}
				setMenu(0, 0, 30, 0, false, 121, null, 0);
				stateFlags |= 0x10000;
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * advance moves on to the next goal before string 219 is shown.
	 */
	private void announceGoal(boolean advance) {
		if (advance) {
			goalIndex++;
		}
		menuItems[0] = 219;
		setMenu(0, 0, 30, 0, false, 121, null, 0);
	}

	// type 0 shows a scrolling text, type 1 a list of the menuItems strings.
	private void setMenu(int type, int left, int top, int rows, boolean withBack, int style, String[] text,
			int startCursor) {
		// In play a menu switches to state 15 with only the left soft key; at work (bit 1) nothing
		// is shown.
		if (gameState == 14) {
			if ((stateFlags & 1) != 0) {
				return;
			}
			changeState(15);
			showSoftKeys(true, false);
		}
		// left 0 means a 12-pixel margin; the width is 176 minus both margins.
		menuLeft = left;
		if (left == 0) {
			menuLeft += 12;
		}
		menuTop = top;
		menuRows = rows;
		menuWidth = 176 - 2 * menuLeft;
		menuStyle = style;
		menuType = type;
		cursor = 0;
		int align = menuStyle & 3;
		int count = menuCount;
		// The Back entry goes at index count, after the listed entries.
		if (withBack) {
			menuCount++;
		}
		int activeColor;
		int normalColor;
		int offColor;
		if ((menuStyle & 4) != 0) {
			activeColor = menuType == 1 ? 7 : (stateFlags & 0x20000) != 0 ? 4 : 5;
			normalColor = 4;
			offColor = 6;
		} else {
			activeColor = menuType == 1 ? 12 : (stateFlags & 0x20000) != 0 ? 8 : 9;
			normalColor = 8;
			offColor = disabledColor;
		}
		if (menuType == 1) {
			int row = 0;
			// The list shrinks to its widest entry, centred when style bit 1 is set, unless
			// 0x80000 asked to keep the full width.
			if ((stateFlags & 0x80000) == 0) {
				int widest = 0;
				for (int i = 0; i < count; i++) {
					String s = decorate(canvas.getString(Math.abs(menuItems[i])), align);
					widest = Math.min(Math.max(canvas.measureText(s, style & 4), widest), menuWidth);
				}
				if (withBack) {
					String s = decorate(canvas.getString(215), align);
					widest = Math.min(Math.max(canvas.measureText(s, style & 4), widest), menuWidth);
				}
				if ((style & 1) != 0) {
					menuLeft += (menuWidth - widest) / 2;
				}
				menuWidth = widest;
			} else {
				stateFlags &= ~0x80000;
			}
			boolean selected = false;
			if (startCursor >= count) {
				startCursor = 0;
			}
			// The cursor goes to the first enabled entry at or after startCursor, marked by
			// decorate; if there is none, Back gets it.
			for (int i = 0; i < count; i++) {
				row = i % menuRows;
				boolean disabled = menuItems[i] < 0;
				boolean current = !selected && !disabled;
				if (i < startCursor) {
					current = false;
				}
				if (current) {
					selected = true;
				}
				String s;
				if (current) {
					cursor = i;
					s = decorate(canvas.getString(Math.abs(menuItems[i])), align);
				} else {
					s = canvas.getString(Math.abs(menuItems[i]));
				}
				textNodes[i] = canvas.addTextLine(0, menuLeft, menuTop + row * GameCanvas.lineHeight(menuStyle & 4), s,
						current ? activeColor : disabled ? offColor : normalColor, menuWidth, itemStyle(menuStyle, i));
			}
			if (withBack) {
				menuItems[count] = 215;
				row++;
				textNodes[count] = canvas.addTextLine(0, menuLeft, menuTop + row * GameCanvas.lineHeight(menuStyle & 4),
						canvas.getString(menuItems[count]), selected ? normalColor : activeColor, menuWidth,
						itemStyle(menuStyle, count));
				if (!selected) {
					cursor = count;
					return;
				}
			}
		} else if (menuType == 0) {
			String[] lines = text;
			scrollLine = 0;
			if (lines == null) {
				lines = new String[] { canvas.getString(menuItems[0]) };
			}
			textLines = lines;
			textLineCount = canvas.countLines(lines, menuWidth, menuStyle);
			// Text boxes show at most 8 rows over the room (state 15) and 10 elsewhere, with a
			// down arrow when the text is longer.
			int maxRows = gameState == 15 ? 8 : 10;
			menuRows = Math.min(textLineCount, maxRows);
			textNodes[0] = canvas.addTextBox(0, menuLeft, menuTop, textLines, activeColor, menuWidth, scrollLine,
					menuRows, menuStyle);
			if (textLineCount > menuRows) {
				int y = menuTop + menuRows * GameCanvas.lineHeight(menuStyle & 4) + 13;
				extraNode = addCycleNode(extraNode, 0, 0, 325, 0, 88, y, 0, 14, 0);
			}
		}
	}

	/**
	 * Adds selection dashes by alignment: 1 on both sides, 0 after, any other value before.
	 */
	private static String decorate(String s, int align) {
		if (align == 1) {
			return "-" + s + "-";
		}
		if (align == 0) {
			return s + "-";
		}
		return "-" + s;
	}

	/**
	 * When any of bits 0x78 is set, the first entry also gets 0x38 and the last 0x58.
	 */
	private int itemStyle(int style, int index) {
		int result = style;
		if ((style & 0x78) != 0) {
			if (index == 0) {
				result |= 0x38;
			}
			if (index == menuCount - 1) {
				result |= 0x58;
			}
		}
		return result;
	}

	/**
	 * Two entries, 218 then 217; callers act on cursor 1.
	 */
	private void showYesNo(int x, int y) {
		menuItems[0] = 218;
		menuItems[1] = 217;
		menuCount = 2;
		setMenu(1, x, y, menuCount, false, 1, null, 0);
	}

	private void clearNode(int i) {
		canvas.removeTextNode(textNodes[i]);
		textNodes[i] = null;
	}

	private void clearTexts() {
		for (int i = 0; i < 19; i++) {
			canvas.removeTextNode(textNodes[i]);
			textNodes[i] = null;
		}
	}

	/**
	 * Once per game minute (0x10): needs 0 and 2 drop by 12 units, needs 3, 4 and 5 by 10, and
	 * need 1 by 6 except in the fast-clock state; the amounts are divided by 2 in that state or by
	 * 4 at work, with integer division. Example: at work need 3 drops by 10 / 4 = 2 units. The
	 * countdown to the next crisis check then runs, and the check happens only when idle with no
	 * status.
	 */
	private boolean drainNeeds() {
		if ((stateFlags & 0x10) != 0) {
			int divisor = 1;
			if ((stateFlags & 0x40) != 0) {
				divisor = 2;
			} else if ((stateFlags & 1) != 0) {
				divisor = 4;
			}

			adjustStat(0, -12 / divisor);
			adjustStat(3, -10 / divisor);
			adjustStat(2, -12 / divisor);
			adjustStat(5, -10 / divisor);
			adjustStat(4, -10 / divisor);
			if ((stateFlags & 0x40) == 0) {
				adjustStat(1, -6 / divisor);
			}
			stateFlags &= ~0x10;

			crisisCountdown--;
			if (statusCode == 12 && (stateFlags & 0x20) == 0) {
				return checkCrisis();
			}
		}
		return false;
	}

	/**
	 * Every 16 game minutes, reports the first problem found in this order: mess loop playing,
	 * need 0 empty, needs 2, 3, 5 or 4 empty, any need below 4 points, need 1 empty. The tenth
	 * starving check or the third mess check sets 0x80 so updateState restarts the game. Codes
	 * below 12 set 0x20 so updateState runs updateCrisis.
	 */
	private boolean checkCrisis() {
		if (crisisCountdown < 0) {
			boolean crisis = false;
			crisisCountdown = 15;
			if ((saveFlags & 0x10) != 0) {
				messCount++;
				statusCode = 6;
				statusTimer = 1000;
				if (messCount > 2) {
					menuItems[0] = 116;
					setMenu(0, 0, 30, 0, false, 121, null, 0);
					simAnim = 16;
					stateFlags |= 0x88;
					playSound(42, 1, false);
					return true;
				}
				simAnim = 2;
				menuItems[0] = 103;
				crisis = true;
			} else if (stats[0] <= 0) {
				starveCount++;
				statusCode = 6;
				statusTimer = 1000;
				if (starveCount >= 10) {
					menuItems[0] = 115;
					setMenu(0, 0, 30, 0, false, 121, null, 0);
					simAnim = 16;
					stateFlags |= 0x88;
					playSound(42, 1, false);
					return true;
				}
				simAnim = 2;
				menuItems[0] = 102;
				crisis = true;
			} else if (stats[2] <= 0) {
				statusCode = 8;
				simAnim = 37;
				stateFlags |= 8;
				menuItems[0] = 105;
				crisis = true;
			} else if (stats[3] <= 0) {
				statusCode = 9;
				statusTimer = 0;
				simAnim = 2;
				menuItems[0] = 106;
				crisis = true;
			} else if (stats[5] <= 0) {
				statusCode = 11;
				statusTimer = 0;
				simAnim = 2;
				menuItems[0] = 108;
				crisis = true;
			} else if (stats[4] <= 0) {
				statusCode = 10;
				statusTimer = 0;
				simAnim = 2;
				menuItems[0] = 107;
				crisis = true;
			} else if (stats[1] > 0) {
				for (int j = 0; j < 6; j++) {
					if (stats[j] < 1024) {
						statusCode = j;
						statusTimer = 0;
						simAnim = 2;
						menuItems[0] = (short) (109 + j);
						crisis = true;
						break;
					}
				}
			} else {
				statusCode = 7;
				statusTimer = 1000;
				simAnim = 34;
				stateFlags |= 0x48;
				menuItems[0] = 104;
				crisis = true;
			}
			if (statusCode < 12) {
				playSound(11, 1, false);
				stateFlags |= 0x20;
			}
			if (crisis) {
				setMenu(0, 0, 30, 0, false, 121, null, 0);
				return true;
			}
		}
		return false;
	}

	private void endGame() {
		endSession(true);
	}

	/**
	 * Status 8 moves 128 units per frame from need 3 to need 2 until need 3 is empty and need 2
	 * full. Status 7 adds 4 units per frame to need 1 and ends after its timer once need 1 is
	 * above 10 points, or on select. Other codes end when statusTimer runs out.
	 */
	private void updateCrisis() {
		boolean recovered = false;
		if (statusCode == 8) {
			adjustStat(2, 128);
			adjustStat(3, -128);
			if (stats[3] <= 0 && stats[2] >= 5120) {
				recovered = true;
			}
		} else if (statusCode == 7) {
			adjustStat(1, 4);
			if (statusTimer < 0 && (stats[1] > 2560 || canvas.isKeyPending(8) || canvas.isKeyPending(14))) {
				stateFlags &= ~0x40;
				recovered = true;
			}
		} else if (statusTimer < 0) {
			recovered = true;
		}
		if (recovered) {
			stateFlags &= ~0x20;
			simAnim = 0;
			statusCode = 12;
			stateFlags |= 0xc;
		}
	}

	/**
	 * Each game minute (0x400000) takes 1000 off effectTimer and applies one tick of the row's
	 * stat pairs, filtered into needs (index below 6) and skills by the two flags. Finishes when a
	 * non-zero duration has run out or when the first pair's stat reaches its cap.
	 */
	private boolean applyEffects(boolean applySkills, boolean applyNeeds) {
		boolean finished = false;
		boolean apply = false;
		if ((stateFlags & 0x400000) != 0) {
			effectTimer -= 1000;
			stateFlags &= ~0x400000;
			apply = true;
		}
		if (actionEffects[actionIndex][subMode][0] != 0 && effectTimer < 0) {
			finished = true;
			apply = true;
		}
		if (apply) {
			for (int i = 0; i < actionMenus[actionIndex][2 + subMode]; i++) {
				short type = actionEffects[actionIndex][subMode][1 + i * 2];
				if (type < 6 && applyNeeds || type >= 6 && applySkills) {
					boolean full = adjustStat(type, actionEffects[actionIndex][subMode][2 + i * 2]);
					if (i == 0 && full) {
						finished = true;
						playSound(15 + i, 1, false);
					}
				}
			}
		}
		return finished;
	}

	/**
	 * The amount is added, so costs are negative. Example: with money 5 and amount -10 nothing is
	 * affordable or changed, and with warn a message is shown.
	 */
	private boolean spendMoney(int amount, boolean apply, boolean warn) {
		boolean afford = money + amount >= 0;
		if (afford && apply) {
			money += amount;
			if (amount != 0) {
				moneyBlink = 32;
			}
		}
		if (warn && !afford) {
			// The first time the player runs out, a one-off bonus is granted
			if ((saveFlags & 0x100) == 0) {
				saveFlags |= 0x100;
				money += 200;
				menuItems[0] = 18;
			} else {
				menuItems[0] = 19;
			}
			setMenu(0, 0, 30, 0, false, 121, null, 0);
		}
		return afford;
	}

	/**
	 * Clamps to 0 to 25600 (0 to 100 points). Crossing 70 points shows its prompt when notify is
	 * set; crossing 45 does the same and also removes hint 311. A change crossing both is handled
	 * as crossing 70 only.
	 */
	private void adjustRelation(int npc, int amount, boolean notify) {
		short oldAmt = relations[npc];
		relations[npc] += amount;
		relations[npc] = (short) Math.max(0, relations[npc]);
		relations[npc] = (short) Math.min(25600, relations[npc]);
		if (oldAmt < 17920 && relations[npc] >= 17920) {
			if (notify) {
				showPrompt(npc, new String[] { canvas.getString(322) }, 12, 21);
				return;
			}
		} else if (oldAmt < 11520 && relations[npc] >= 11520) {
			if (notify) {
				showPrompt(npc, new String[] { canvas.getString(320) }, 13, 22);
			}
			clearHint(311);
		}
	}

	/**
	 * Needs clamp to 0 to 5120 and report full at the cap; raising need 0 ends starving and meets
	 * goal 0. For skills the low 12 bits are progress, and the gain is the amount shifted right by
	 * the level, so 64 at level 2 adds 16. More than 320 units completes the level, rounding up to
	 * the next multiple of 4096: 4096 + 330 becomes 8192, level 2. Raising need 4 also sets the
	 * current NPC's visit to end 200 s of play time from now.
	 */
	private boolean adjustStat(int index, int amount) {
		if (index == 4 && amount > 0) {
			visitEnds[npcIndex] = playTimeMillis + 200000L;
		}
		boolean full = false;
		if (index < 6) {
			stats[index] += amount;
			if (stats[index] < 0) {
				stats[index] = 0;
			}
			if (stats[index] > 5120) {
				stats[index] = 5120;
				full = true;
			}
			if (index == 0 && amount > 0) {
				starveCount = 0;
				if (goalIndex == 0) {
					saveFlags |= 0x4000;
				}
			}
		} else if (stats[index] < 20480) {
			int oldState = skillBarFrame;
			// Higher skill levels gain progress more slowly
			stats[index] += amount >> (stats[index] >> 12);
			if (stats[index] < 0) {
				stats[index] = 0;
			}
			if ((stats[index] & 0xfff) > 320) {
				stats[index] = (short) ((stats[index] >> 12) + 1 << 12);
				skillBarFrame = 16;
				full = true;
				clearNode(9);
				menuItems[0] = 8;
				setMenu(0, 0, 30, 0, false, 121, null, 0);
				if (stats[index] == 20480) {
					playSound(10, 1, false);
				} else {
					playSound(9, 1, false);
				}
				clearHint(index - 6 + 296);
			} else {
				skillBarFrame = 17 * (stats[index] & 0xfff) / 320;
				if (skillBarFrame > 16) {
					skillBarFrame = 16;
				}
			}

			if (skillBarFrame > 0) {
				skillBarFrame--;
				skillBarNode = addCycleNode(skillBarNode, oldState, skillBarFrame, 334, 0,
						roomSpots[room][selIndex][3], roomSpots[room][selIndex][4] - 60, 0, 22, 0);
			} else {
				skillBarNode = removeNode(skillBarNode);
			}

			skillIconNode = addCycleNode(skillIconNode, -1, 0, 355, 0, roomSpots[room][selIndex][3] + 2,
					roomSpots[room][selIndex][4] + 2 - 60, 0, 24, 0);

			if (stats[index] > 20480) {
				stats[index] = 20480;
				full = true;
			}
		}
		return full;
	}

	/**
	 * Fails when any need is below 1024 (4 points), need 4 excepted with ignoreSocial, or when
	 * their average is below that; shows message 17 on failure.
	 */
	private boolean allStatsOk(boolean ignoreSocial) {
		boolean ok = true;
		int total = 0;
		for (int i = 0; i < 6; i++) {
			if (stats[i] < 1024 && (i != 4 || !ignoreSocial)) {
				ok = false;
				break;
			}
			total += stats[i];
		}
		if (ok && total / 6 < 1024) {
			ok = false;
		}
		if (!ok) {
			menuItems[0] = 17;
			setMenu(0, 0, 30, 0, false, 121, null, 0);
		}
		return ok;
	}

	/**
	 * Shows a skill as level and fraction, scaling the 320-unit step to 10 or 100. Example: 4096 +
	 * 160 gives "1.50" with two digits and "1.5" with one.
	 */
	private String formatStat(int index, int digits) {
		int whole = stats[index] >> 12;
		int fraction = stats[index] & 0xfff;
		String s = "";
		int decimalPart;
		if (digits == 1) {
			decimalPart = fraction * 10 / 320;
			if (decimalPart >= 10) {
				whole++;
				decimalPart -= 10;
			}
			s = s + whole + ".";
		} else {
			decimalPart = fraction * 100 / 320;
			if (decimalPart >= 100) {
				whole++;
				decimalPart -= 100;
			}
			s = s + whole + ".";
			if (decimalPart < 10) {
				s = s + "0";
			}
		}
		return s + decimalPart;
	}

	/**
	 * Counts NPCs at 45 points or more.
	 */
	private int countFriends() {
		int count = 0;
		for (int i = 0; i < 6; i++) {
			if (relations[i] >= 11520) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Places an absent NPC on spot, or with byRoom on the current room's NPC spot; any occupant is
	 * moved on, the spot unlocked and a 200 s visit begins. Returns false if the NPC is already in
	 * the house.
	 */
	private boolean placeNpc(int npc, int spot, boolean byRoom) {
		int target = spot;
		if (byRoom) {
			switch (room) {
			case 0:
				target = 38;
				break;
			case 1:
				target = 40;
				break;
			case 2:
				target = 41;
				break;
			case 3:
				target = 42;
				break;
			case 4:
				target = 44;
				break;
			case 5:
				target = 46;
				break;
			case 6:
				target = 52;
				break;
			default:
				break;
			}
		}
		if (npcPositions[npc] == 0) {
			freeSpot(target);
			npcPositions[npc] = (short) target;
			lockedObjects &= ~(1L << target);
			visitEnds[npc] = playTimeMillis + 200000L;
			return true;
		}
		return false;
	}

	/**
	 * Moves the occupant to the next free NPC spot above this one, wrapping from 53 to 38.
	 */
	private void freeSpot(int spot) {
		int occupant = findNpcAt(spot);
		if (occupant != -1) {
			int next = spot + 1;
			while (true) {
				if (next > 53) {
					next = 38;
				}
				if (moveNpc(occupant, next)) {
					return;
				}
				next++;
			}
		}
	}

	/**
	 * The chance is 20 + 10 * bracket percent, from 10% at bracket -1 to 100% at 8. Example: 50
	 * points is bracket 3, so 50%.
	 */
	private boolean rollChance(int npc, boolean withMood) {
		if (Math.abs(random.nextInt()) % 100 < 20 + 10 * chanceBracket(npc, withMood)) {
			return true;
		}
		return false;
	}

	/**
	 * With the mood bias, need 3's points minus 20 are added, so a full need 3 changes nothing and
	 * an empty one takes 20 off.
	 */
	private int chanceBracket(int npc, boolean withMoodBias) {
		int meter = relations[npc] >> 8;
		if (withMoodBias) {
			int moodBias = stats[3] >> 8;
			moodBias -= 20;
			meter += moodBias;
		}
		return meter < -15 ? -1
				: meter < 0 ? 0
				: meter < 20 ? 1
				: meter < 40 ? 2
				: meter < 60 ? 3
				: meter < 70 ? 4
				: meter < 80 ? 5
				: meter < 90 ? 6
				: meter < 95 ? 7 : 8;
	}

	/**
	 * Returns the first NPC whose position equals spot, or -1.
	 */
	private int findNpcAt(int spot) {
		for (int i = 0; i < npcPositions.length; i++) {
			if (npcPositions[i] == spot) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Works only for an NPC in the house and a free target: the old spot is locked again and the
	 * new one unlocked.
	 */
	private boolean moveNpc(int npc, int spot) {
		if (npcPositions[npc] != 0 && findNpcAt(spot) == -1) {
			lockedObjects |= 1L << npcPositions[npc];
			npcPositions[npc] = (short) spot;
			lockedObjects &= ~(1L << spot);
			return true;
		}
		return false;
	}

	/**
	 * If the cursor rests on the NPC's spot, it first moves back to an unblocked spot. Then the
	 * spot is locked again and the visit ended; returns false if the NPC was not in the house.
	 */
	private boolean sendNpcHome(int npc) {
		if (npcPositions[npc] != 0) {
			if (npcPositions[npc] == roomSpots[room][selIndex][0]) {
				stateFlags |= 4;
				do {
					if (--selIndex < 0) {
						selIndex = roomInfo[room][0] - 1;
					}
				} while (isBlocked(selIndex));
				refreshLabel();
			}
			lockedObjects |= 1L << npcPositions[npc];
			npcPositions[npc] = 0;
			visitEnds[npc] = 0L;
			return true;
		}
		return false;
	}

	/**
	 * Runs at 2:00, or every minute from 2:00 to 4:59 right after a time jump. Clears daily talks
	 * and the party flag, lowers every relation by one point, and after tutorial stage 14 may
	 * schedule a door event between 8:00 and 20:00: 20% a gain (0x400), 15% a cost when money is
	 * above 100. Everyone except the dating partner goes home, with message 15 if anyone left.
	 */
	private boolean checkNewDay() {
		boolean result = false;
		if (minute == 0 && hour == 2 || (stateFlags & 0x200000) != 0 && hour >= 2 && hour < 5) {
			for (int i = 0; i < dailyTalks.length; i++) {
				for (int j = 0; j < dailyTalks[i].length; j++) {
					dailyTalks[i][j] = 0;
				}
			}
			for (int k = 0; k < 6; k++) {
				adjustRelation(k, -256, false);
			}
			saveFlags &= ~0x200;
			if (tutorialStage > 14) {
				boolean scheduled = false;
				int roll = Math.abs(random.nextInt()) % 100;
				if (roll < 20) {
					stateFlags |= 0x400;
					scheduled = true;
				} else if (money > 100 && roll < 35) {
					stateFlags &= ~0x400;
					scheduled = true;
				}
				if (scheduled) {
					eventHour = 8 + Math.abs(random.nextInt()) % 13;
				}
			}
			boolean anyLeft = false;
			for (int i = 0; i < 6; i++) {
				if (i != dating) {
					anyLeft = sendNpcHome(i) || anyLeft;
				}
			}
			if (anyLeft) {
				menuItems[0] = 15;
				setMenu(0, 0, 30, 0, false, 121, null, 0);
			}
			result = anyLeft;
		}
		return result;
	}

	/**
	 * Ends one expired visit with a message. Otherwise rings for the day's visitor when their hour
	 * equals this hour or the next, provided the visitor has been met, is absent and nobody else
	 * is waiting. The dating partner comes to spot 38 outside their busy hours or at the weekend,
	 * and on weekdays leaves at the start of those hours.
	 */
	private boolean checkEvents() {
		String[] message = null;
		boolean result = false;
		for (int i = 0; i < 6; i++) {
			if (visitEnds[i] != 0L && visitEnds[i] < playTimeMillis && i != dating && sendNpcHome(i)) {
				message = new String[] { canvas.getString(16), canvas.getString(242 + i) };
				result = true;
				break;
			}
		}
		byte visitor;
		if (!result && dailyVisits[day][1] >= hour && dailyVisits[day][1] <= hour + 1
				&& (visitor = dailyVisits[day][0]) >= 0 && visitor <= 6 && (metNpcs & 1 << visitor) != 0
				&& npcPositions[visitor] == 0 && pendingVisitor == -1) {
			message = new String[] { canvas.getString(ringDoorbell(visitor)) };
			result = true;
		}
		if (dating != -1) {
			if (hour >= npcHours[dating][1] || hour < npcHours[dating][0] || day >= 5) {
				placeNpc(dating, 38, false);
			}
			if (hour == npcHours[dating][0] && minute == 0 && day < 5) {
				sendNpcHome(dating);
			}
		}
		if (result) {
			setMenu(0, 0, 30, 0, false, 121, message, 0);
		}
		return result;
	}

	/**
	 * Rooms (ids 0 to 6) cost roomPrices[id] and items itemPrices[id - 7]. A purchase unlocks bit
	 * id and removes the id from sale; a room also meets the goal and puts its items on sale, and
	 * an item clears its hint.
	 */
	private boolean buyItem(int id) {
		short[] prices;
		int index;
		if (id < 7) {
			prices = roomPrices;
			index = id;
		} else {
			prices = itemPrices;
			index = id - 7;
		}
		boolean success = spendMoney(-prices[index], true, false);
		if (success) {
			lockedObjects &= ~(1L << id);
			shopItems.removeElement(new Integer(id));
			if (id < 7) {
				saveFlags |= 0x4000;
				switch (id) {
				case 3:
					shopItems.addElement(new Integer(25));
					break;
				case 4:
					shopItems.addElement(new Integer(27));
					shopItems.addElement(new Integer(30));
					break;
				case 5:
					shopItems.addElement(new Integer(32));
					shopItems.addElement(new Integer(33));
					break;
				case 6:
					shopItems.addElement(new Integer(35));
					break;
				default:
					break;
				}
			} else {
				switch (id) {
				case 8:
					clearHint(301);
					break;
				case 10:
					clearHint(302);
					break;
				case 18:
					clearHint(303);
					break;
				case 22:
					clearHint(304);
					break;
				case 25:
					clearHint(305);
					break;
				case 27:
					clearHint(306);
					break;
				case 30:
					clearHint(307);
					break;
				case 32:
					clearHint(308);
					break;
				case 33:
					clearHint(309);
					break;
				case 35:
					clearHint(310);
					break;
				default:
					return success;
				}
			}
		}
		return success;
	}

	/**
	 * The chance grows with how far stats[6] is below the given level: the gap in units times 409
	 * / 4096, about a tenth, is compared with a random 0 to 4095. Example: level 4 with stats[6]
	 * at 0 gives 1636, about 40%; at or above the level it is 0.
	 */
	private boolean rollSkill(int skillLevel) {
		int needed = Math.max(0, (skillLevel << 12) - stats[6]);
		if (needed * 409 >> 12 > (random.nextInt() & 0xfff)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one frame of the object in use, chosen by type; costs are negative amounts. Objects 8
	 * and 12 may leave mess (saveFlags 4 and 8) after a skill roll, and object 9 clears one of
	 * them. Object 18 sets wake bit 2, and 17 then ends at the hour before the shift, or at 10:00
	 * without a job. When done, sprites and state reset, and some objects send the sim back to the
	 * room's start.
	 */
	private void runObjectAction() {
		boolean done;
		boolean resetPos = false;
		switch (activeObject) {
		case 7:
			if (done = runTimedAction(-5, 10, 1, 500, 6, 1, -1)) {
				stateFlags &= ~0x8000;
				break;
			}
			if ((stateFlags & 0x8000) == 0) {
				stateFlags |= 0x8000;
			}
			break;
		case 8:
			if ((done = runPhasedAction(-15, 10, 0, 11, 1, 2)) && rollSkill(4)) {
				saveFlags |= 4;
			}
			resetPos = true;
			break;
		case 9: {
			int targetSpot = 0;
			int endFlip = 0;
			if ((saveFlags & 4) != 0) {
				targetSpot = 1;
				endFlip = 0;
			} else if ((saveFlags & 8) != 0) {
				targetSpot = 10;
				endFlip = 1;
			}
			if (done = runTimedAction(0, 10, 0, 500, 10, endFlip, targetSpot)) {
				if ((saveFlags & 4) != 0) {
					saveFlags &= ~4;
				} else if ((saveFlags & 8) != 0) {
					saveFlags &= ~8;
				}
			}
			resetPos = true;
			break;
		}
		case 10:
			done = runTimedAction(-1, 10, 1, 500, 6, 1, -1);
			break;
		case 12:
			if ((done = runPhasedAction(-10, 10, 1, 11, 1, 2)) && rollSkill(2)) {
				saveFlags |= 8;
			}
			resetPos = true;
			break;
		case 14:
		case 16:
		case 37:
			done = runWaitAction(15, 1);
			resetPos = true;
			break;
		case 15:
			done = allStatsOk(true) ? runWaitAction(10, 1) : true;
			break;
		case 17:
			stateFlags |= 0x40;
			done = runWaitAction(34, 0);
			if ((saveFlags & 2) != 0 && (job == -1 ? hour == 10 : hour == jobs[job][1] - 1)) {
				done = true;
				saveFlags &= ~2;
				playSound(0, 5, false);
			}
			resetPos = true;
			break;
		case 18:
			done = runWaitAction(10, 0);
			resetPos = true;
			if (done) {
				playSound(8, 1, false);
				saveFlags |= 2;
			}
			break;
		case 19:
			done = runWaitAction(31, 1);
			resetPos = true;
			break;
		case 20:
			done = runWaitAction(10, 0);
			break;
		case 21:
			done = runSleepAction();
			resetPos = true;
			break;
		case 22:
			if (done = runWaitAction(17, 0)) {
				stateFlags &= ~0x100000;
			} else if ((stateFlags & 0x100000) == 0) {
				stateFlags |= 0x100000;
			}
			resetPos = true;
			break;
		case 23:
			if (subMode == 0) {
				if (done = runWaitAction(0, 1)) {
					// Entry 0 of object 23 flips which loop sound its entry 1 plays (0x400);
					// object 32 does the same for 0x800, used by object 31 and its own entry 0.
					saveFlags ^= 0x400;
				}
				break;
			}
			done = runWaitAction(20, 1);
			toggleLoopSound(5, 4, (saveFlags & 0x400) != 0, done);
			break;
		case 24: {
			int anim;
			if (subMode == 0) {
				anim = 15;
			} else {
				stateFlags |= 0x40;
				anim = 34;
			}
			done = runWaitAction(anim, 0);
			resetPos = true;
			break;
		}
		case 25:
			done = runWaitAction(15, 0);
			resetPos = true;
			break;
		case 26:
			if (subMode == 0) {
				done = allStatsOk(true) ? runWaitAction(10, 0) : true;
				break;
			}
			done = runTimedAction(0, 10, 0, 500, 15, 0, 9);
			resetPos = true;
			break;
		case 27:
			done = allStatsOk(true) ? runWaitAction(24, 0) : true;
			// Lock bit 27 marks that this object's loop sound has started and is cleared when the
			// action ends.
			if ((lockedObjects & 0x8000000L) == 0L) {
				playSound(3, 0, false);
				lockedObjects |= 0x8000000L;
			} else if (done) {
				stopSound(3);
				lockedObjects &= ~0x8000000L;
			}
			resetPos = true;
			break;
		case 28:
			done = allStatsOk(true) ? runWaitAction(28, 1) : true;
			resetPos = true;
			break;
		case 29:
			done = runWaitAction(10, 1);
			break;
		case 30:
			done = allStatsOk(true) ? runWaitAction(15, 0) : true;
			resetPos = true;
			break;
		case 31:
			done = runWaitAction(20, 0);
			toggleLoopSound(13, 14, (saveFlags & 0x800) != 0, done);
			break;
		case 32:
			if (subMode == 0) {
				done = runWaitAction(20, 0);
				toggleLoopSound(13, 14, (saveFlags & 0x800) != 0, done);
				break;
			}
			if (done = runWaitAction(0, 0)) {
				saveFlags ^= 0x800;
			}
			break;
		case 33:
			done = runTimedAction(-2, 10, 1, 500, 6, 1, -1);
			break;
		case 34: {
			int anim;
			if (subMode == 0) {
				anim = 15;
			} else {
				stateFlags |= 0x40;
				anim = 34;
			}
			done = runWaitAction(anim, 1);
			resetPos = true;
			break;
		}
		case 35:
			done = runWaitAction(17, 0);
			resetPos = true;
			break;
		case 36:
			done = runPhasedAction(-10, 10, 1, 11, 0, 3);
			resetPos = true;
			break;
		default:
			done = true;
			break;
		}
		if (done) {
			skillBarNode = removeNode(skillBarNode);
			skillIconNode = removeNode(skillIconNode);
			clearNode(9);
			activeObject = -1;
			subMode = 0;
			actionPhase = 0;
			simFlip = 0;
			simAnim = 0;
			stateFlags &= ~0x60;
			stateFlags |= 0xc;
			if (resetPos) {
				resetPosition();
			}
			refreshLabel();
		}
	}

	private void resetPosition() {
		selIndex = 0;
		simX = roomInfo[room][4];
		simY = roomInfo[room][5];
		simFlip = roomInfo[room][6];
	}

	/**
	 * stateFlags bit 2 tracks the loop: the first call starts it, and later calls stop it once
	 * finished is true.
	 */
	private void toggleLoopSound(int firstSound, int secondSound, boolean useFirst, boolean finished) {
		int sound = firstSound;
		if (!useFirst) {
			sound = secondSound;
		}
		if ((stateFlags & 2) == 0) {
			playSound(sound, 0, false);
			stateFlags |= 2;
		} else {
			if (!finished) {
				return;
			}
			stopSound(sound);
			stateFlags &= ~2;
		}
	}

	/**
	 * Types above 0 are blocked while their lock bit is set; type 9 is also blocked with no mess
	 * loop, and types 12 and 8 while their own mess bit is set. Types 0 and below are never
	 * blocked.
	 */
	private boolean isBlocked(int spot) {
		boolean blocked = false;
		short type;
		if ((type = roomSpots[room][spot][0]) > 0 && !(blocked = (lockedObjects & 1L << type) != 0L)) {
			if (type == 9) {
				blocked = (saveFlags & 0x10) == 0;
			} else if (type == 12) {
				blocked = (saveFlags & 8) != 0;
			} else if (type == 8) {
				blocked = (saveFlags & 4) != 0;
			}
		}
		return blocked;
	}

	/**
	 * Phase 0 pays (warning if short) and starts the pose; phase 2 waits delay ms, then moves the
	 * sim to spot (unless -1) in the end pose; phase 1 applies all effects until done.
	 */
	private boolean runTimedAction(int cost, int startAnim, int startFlip, int delay, int endAnim, int endFlip,
			int spot) {
		boolean done = false;
		switch (actionPhase) {
		case 0:
			if (spendMoney(cost, true, true)) {
				simAnim = startAnim;
				simFlip = startFlip;
				stateFlags |= 8;
				startEffect();
				actionTimer = delay;
				actionPhase = 2;
				return done;
			}
			done = true;
			break;
		case 1:
			done = applyEffects(true, true);
			break;
		case 2:
			actionTimer = (int) (actionTimer - frameDeltaMillis);
			if (actionTimer < 0) {
				if (spot != -1) {
					placeSim(room, spot);
				}
				simFlip = endFlip;
				simAnim = endAnim;
				stateFlags |= 8;
				actionPhase = 1;
			}
			return done;
		default:
			done = true;
			break;
		}
		return done;
	}

	/**
	 * Phase 2 applies skill effects until they finish, then changes pose and restarts the effect
	 * timer; phase 1 applies the need effects with the skill bar removed.
	 */
	private boolean runPhasedAction(int cost, int startAnim, int startFlip, int endAnim, int endFlip, int spot) {
		boolean done = false;
		switch (actionPhase) {
		case 0:
			if (spendMoney(cost, true, true)) {
				simAnim = startAnim;
				simFlip = startFlip;
				stateFlags |= 8;
				startEffect();
				actionPhase = 2;
				return done;
			}
			done = true;
			break;
		case 1:
			skillBarNode = removeNode(skillBarNode);
			skillIconNode = removeNode(skillIconNode);
			done = applyEffects(false, true);
			break;
		case 2:
			if (applyEffects(true, false)) {
				if (spot != -1) {
					placeSim(room, spot);
				}
				simFlip = endFlip;
				simAnim = endAnim;
				stateFlags |= 8;
				actionPhase = 1;
				effectTimer = actionEffects[actionIndex][subMode][0];
			}
			return done;
		default:
			done = true;
			break;
		}
		return done;
	}

	/**
	 * After 500 ms the sim is hidden (pose 46), and 0x4000 shows the object in use until the
	 * effects finish.
	 */
	private boolean runSleepAction() {
		boolean done = false;
		switch (actionPhase) {
		case 0:
			simAnim = 10;
			simFlip = 1;
			stateFlags |= 8;
			startEffect();
			actionTimer = 500;
			actionPhase = 2;
			return done;
		case 1:
			if (done = applyEffects(true, true)) {
				stateFlags &= ~0x4000;
				break;
			}
			if ((stateFlags & 0x4000) == 0) {
				stateFlags |= 0x4000;
				break;
			}
			return done;
		case 2:
			actionTimer = (int) (actionTimer - frameDeltaMillis);
			if (actionTimer < 0) {
				simAnim = 46;
				actionPhase = 1;
				stateFlags |= 8;
				break;
			}
			return done;
		default:
			done = true;
			stateFlags &= ~0x4000;
			break;
		}
		return done;
	}

	/**
	 * Sets the pose at once and applies all effects from the next frame on.
	 */
	private boolean runWaitAction(int anim, int flip) {
		boolean done = false;
		switch (actionPhase) {
		case 0:
			simFlip = flip;
			startEffect();
			simAnim = anim;
			actionPhase = 1;
			stateFlags |= 8;
			return done;
		case 1:
			done = applyEffects(true, true);
			break;
		default:
			done = true;
			break;
		}
		return done;
	}

	/**
	 * Starts the effect countdown for the current row and moves the sim to the selected spot.
	 */
	private void startEffect() {
		effectTimer = actionEffects[actionIndex][subMode][0];
		placeSim(room, selIndex);
	}

	/**
	 * Starts the loop when a mess bit (4 or 8) appears and stops it, resetting messCount, once
	 * both are gone; 0x10 records that it is playing.
	 */
	private void updateMessSound() {
		if ((saveFlags & 0x10) == 0) {
			if ((saveFlags & 0xc) != 0) {
				playSound(0, 0, false);
				saveFlags |= 0x10;
				return;
			}
		} else if ((saveFlags & 0xc) == 0) {
			stopSound(0);
			saveFlags &= ~0x10;
			messCount = 0;
		}
	}

	private void placeSim(int targetRoom, int spot) {
		simX = roomSpots[targetRoom][spot][3];
		simY = roomSpots[targetRoom][spot][4];
		stateFlags |= 8;
	}
}
