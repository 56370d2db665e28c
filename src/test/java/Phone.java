import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window, inside the test's JVM,
 * presses its keys and reads or sets the game's fields.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Phone() {
	}

	/** Starts the MIDlet (once a JVM) and waits for the main menu. */
	public static synchronized SimsApp start() throws Exception {
		if (SimsApp.instance == null) {
			final String[] args = { "--usesystemclassloader", "--propertiesjad", System.getProperty("jad", "target/sims.jad"),
					"SimsApp" };
			Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
			host.setDaemon(true);
			host.start();
			waitFor(() -> SimsApp.instance != null, 20000);
		}
		waitFor(() -> state() == 9, 20000);
		return SimsApp.instance;
	}

	public static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(SimsApp.instance).getCurrent();
	}

	public static int state() {
		return SimsApp.instance == null ? -1 : SimsApp.instance.gameState;
	}

	/** Presses a key by its key code and gives the game loop time to handle it. */
	public static void key(int keyCode) throws InterruptedException {
		canvas().keyPressed(keyCode);
		Thread.sleep(200);
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	public static void action(int gameAction) throws InterruptedException {
		key(canvas().getKeyCode(gameAction));
	}

	public static void select() throws InterruptedException {
		key(LEFT_SOFT);
	}

	public static void back() throws InterruptedException {
		key(RIGHT_SOFT);
	}

	/** Moves the menu cursor down n entries. */
	public static void down(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			action(Canvas.DOWN);
		}
	}

	public static Object get(String name) throws Exception {
		return field(name).get(SimsApp.instance);
	}

	public static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(SimsApp.instance, value);
	}

	public static Object call(String name, Object... args) throws Exception {
		for (Method m : SimsApp.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(SimsApp.instance, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(String name) throws Exception {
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
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The text of a string id, as the game shows it. */
	public static String text(int id) {
		return canvas().getString(id);
	}
}
