import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window, inside the test's JVM,
 * presses its keys and reads or sets the game's fields.
 */
public final class Phone {
	/**
	 * Key codes pressed for the soft keys: the left one selects, the right one goes back.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Phone() {
	}

	/** Starts the MIDlet (once a JVM) and waits for the main menu. */
	public static synchronized SimsApp start() throws Exception {
		// The MIDlet starts only once a JVM. Later calls reuse it, so tests share its state.
		if (SimsApp.instance == null) {
			// The jad system property chooses the descriptor. The tests read SimsApp.instance
			// directly, so the game must run in their class loader.
			final String[] args = { "--usesystemclassloader", "--propertiesjad", System.getProperty("jad", "target/sims.jad"),
					"SimsApp" };
			Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
			// Daemon, so the emulator thread doesn't keep the JVM alive.
			host.setDaemon(true);
			host.start();
			waitFor(() -> SimsApp.instance != null, 20000);
			waitFor(() -> state() == 9, 20000);
		}
		return SimsApp.instance;
	}

	public static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(SimsApp.instance).getCurrent();
	}

	public static int state() {
		// -1 before the MIDlet exists.
		return SimsApp.instance == null ? -1 : SimsApp.instance.gameState;
	}

	/** Presses a key by its key code and gives the game loop time to handle it. */
	public static void key(int keyCode) {
		try {
			// a frame that changes the state drops the keys pressed so far: press between two frames
			waitFor(Phone::sleeping, 10000);
			canvas().keyPressed(keyCode);
			// the key is handled in one frame, and cleared at the start of the next
			Field states = GameCanvas.class.getDeclaredField("keyStates");
			states.setAccessible(true);
			// The array the game clears. The wait below ends once every entry is zero.
			byte[] keys = (byte[]) states.get(canvas());
			waitFor(() -> {
				for (byte k : keys) {
					if (k != 0) {
						return false;
					}
				}
				return true;
			}, 20000);
		} catch (Exception e) {
			// Wraps checked exceptions so that callers don't need to declare them.
			throw new AssertionError(e);
		}
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	public static void action(int gameAction) {
		key(canvas().getKeyCode(gameAction));
	}

	public static void select() {
		key(LEFT_SOFT);
	}

	public static void back() {
		key(RIGHT_SOFT);
	}

	/** Moves the menu cursor down n entries. */
	public static void down(int n) {
		for (int i = 0; i < n; i++) {
			action(Canvas.DOWN);
		}
	}

	public static Object get(String name) throws Exception {
		return field(name).get(SimsApp.instance);
	}

	public static int getInt(String name) throws Exception {
		// Through Number, so byte, short, int and long fields all read as int.
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(SimsApp.instance, value);
	}

	public static Object call(String name, Object... args) throws Exception {
		// Matches on name and argument count only. Arguments come boxed, and invoke unboxes them
		// for primitive parameters.
		for (Method m : SimsApp.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(SimsApp.instance, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(String name) throws Exception {
		// Only fields declared in SimsApp itself, opened despite being private.
		Field f = SimsApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails the test when it doesn't within the time. */
	public static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				// The message carries the game's state and the game thread's stack, to show where
				// it was stuck.
				throw new AssertionError("timed out waiting in state " + state() + ", subState " + getInt("subState")
						+ ", subPage " + getInt("subPage") + ", previousState " + getInt("previousState") + ", talkMenu "
						+ getInt("talkMenu") + ", menuType " + getInt("menuType") + ", game thread at "
						+ java.util.Arrays.toString(((Thread) get("gameThread")).getStackTrace()) + ", menu " + java.util.Arrays.toString((short[]) get("menuItems")));
			}
			// Polls every 20 ms.
			Thread.sleep(20);
		}
	}

	/** The text of a string id, as the game shows it. */
	public static String text(int id) {
		return canvas().getString(id);
	}

	/** Waits for a game state, and for the frame that entered it to end. */
	public static void waitState(int state) throws Exception {
		waitFor(() -> state() == state, 10000);
		waitFor(Phone::sleeping, 10000);
	}

	/** Waits for the next frame of the game loop to end. */
	public static void frame() throws Exception {
		waitFor(() -> !sleeping(), 10000);
		waitFor(Phone::sleeping, 10000);
	}

	/** Whether the game thread sleeps between two frames. */
	private static boolean sleeping() throws Exception {
		StackTraceElement[] stack = ((Thread) get("gameThread")).getStackTrace();
		// Between frames, the game thread sits in Thread.sleep called straight from run.
		return stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run");
	}

	/** Whether a text node on the screen holds the lines (a template and its parameters). */
	public static boolean shows(String... lines) throws Exception {
		for (Node node : (Node[]) get("textNodes")) {
			// Compares only the first lines.length labels, so nodes with more labels still match.
			if (node != null && node.labels != null && node.labels.length >= lines.length
					&& java.util.Arrays.asList(node.labels).subList(0, lines.length).equals(java.util.Arrays.asList(lines))) {
				return true;
			}
		}
		return false;
	}

	/** The string id of menu entry i (negative: greyed). */
	public static int item(int i) throws Exception {
		return ((short[]) get("menuItems"))[i];
	}

	/** From the main menu: New game, through the intro and Sim creation, into the house. */
	public static void newGame() throws Exception {
		select();
		waitState(11);
		select();
		waitState(12);
		select();
		// The house may open with a message (state 15).
		waitFor(() -> state() == 14 || state() == 15, 10000);
	}

	/** Closes the messages shown in the house until the game runs on in state 14 for a few frames. */
	public static void dismiss() throws Exception {
		// Three frames in state 14 count as settled, with a cap of 40 frames. Only messages with
		// menuType 0 are closed.
		for (int quiet = 0, i = 0; quiet < 3 && i < 40; i++) {
			frame();
			if (state() == 15 && getInt("menuType") == 0) {
				select();
				quiet = 0;
			} else if (state() == 14) {
				quiet++;
			}
		}
		waitState(14);
	}

	/** A new game past its tutorial, in the house. */
	public static void newGameWithoutTutorial() throws Exception {
		newGame();
		set("tutorialStage", 34);
		dismiss();
	}

	/** Moves the menu cursor down to the entry showing string id and selects it. */
	public static void choose(int stringId) throws Exception {
		// At most 16 presses. Greyed entries hold negative ids, so they never match.
		for (int i = 0; i < 16 && item(getInt("cursor")) != stringId; i++) {
			action(Canvas.DOWN);
		}
		if (item(getInt("cursor")) != stringId) {
			throw new AssertionError("no menu entry " + stringId);
		}
		select();
	}

	/** From the house: the game menu (right soft key), then its entry showing string id. */
	public static void gameMenu(int stringId) throws Exception {
		back();
		waitState(4);
		choose(stringId);
	}

	/** From the house: game menu, Options, Quit, Yes, back to the main menu. */
	public static void quitToMainMenu() throws Exception {
		gameMenu(169);
		choose(192);
		choose(217);
		waitState(9);
	}

	// The door graph: each room's parent (reached from its spot 0) and the spot of each room's door.
	private static final int[] PARENT = { -1, 0, 0, 1, 1, 1, 2 };
	private static final int[] DOOR_FROM_PARENT = { -1, 0, 12, 6, 7, 8, 9 };

	/** Walks (by keys) through the doors to a room, and to a spot in it. */
	public static void goTo(int room, int spot) throws Exception {
		// At most six hops.
		for (int hops = 0; hops < 6 && getInt("room") != room; hops++) {
			int here = getInt("room");
			int next = room;
			// Climbs from the target to the room whose parent is here. With none, spot 0 leads up.
			// From 3 to 6: spot 0 to room 1, spot 0 to room 0, door 12 to room 2, door 9 to room
			// 6.
			while (next != -1 && PARENT[next] != here) {
				next = PARENT[next];
			}
			walkTo(next == -1 ? 0 : DOOR_FROM_PARENT[next]);
			select();
		}
		walkTo(spot);
	}

	/** Moves the cursor right until it stands on the spot. */
	public static void walkTo(int spot) throws Exception {
		// At most 16 presses right. The cursor wraps, so any reachable spot comes up.
		for (int i = 0; i < 16 && getInt("selIndex") != spot; i++) {
			action(Canvas.RIGHT);
		}
		if (getInt("selIndex") != spot) {
			throw new AssertionError("spot " + spot + " can't be reached in room " + getInt("room"));
		}
	}

	/** The needs, full, so that no crisis gets in the way. */
	public static void fillNeeds() throws Exception {
		short[] stats = (short[]) get("stats");
		for (int i = 0; i < 6; i++) {
			// 5120 is a full need.
			stats[i] = 5120;
		}
	}

	/** Before each house test: in the house, no message open, needs full. */
	public static void inHouse() throws Exception {
		start();
		set("random", new Random());
		// State 9 is the main menu: on the first test, or after a test that quit.
		if (state() == 9) {
			newGameWithoutTutorial();
		}
		fillNeeds();
		set("tutorialStage", 34);
		set("day", 0); // Monday, 10 am: no visit due
		set("hour", 10);
		set("saveFlags", getInt("saveFlags") & ~0xc); // no mess
		dismiss();
	}

	/**
	 * The game's next chance rolls: each true succeeds, each false fails, then the dice are fair again;
	 * with none given, every roll succeeds. The side goal picks stay random, as they loop until they differ.
	 */
	public static void rolls(boolean... success) throws Exception {
		set("random", new Random() {
			private int next;

			public int nextInt() {
				// Frame 1 of the stack is the caller of nextInt.
				boolean goalPick = new Throwable().getStackTrace()[1].getMethodName().equals("pickHint");
				if (goalPick || success.length > 0 && next >= success.length) {
					return super.nextInt();
				}
				// 0 makes a roll succeed, and 99 makes it fail.
				return success.length == 0 || success[next++] ? 0 : 99;
			}
		});
	}

	/** Unlocks a room or an object, as buying it does. */
	public static void unlock(int id) throws Exception {
		set("lockedObjects", (Long) get("lockedObjects") & ~(1L << id));
	}
}
