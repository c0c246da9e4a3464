package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed game (the jar named by the system property game.jar) in the emulator
 * without a display, presses keys as a player does and reads the game's fields. The game's
 * classes live in the emulator's MIDlet class loader, so they are reached by name.
 */
final class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static ClassLoader loader;

	private Phone() {
	}

	/** Starts a new copy of the game, stopping the one before; its record store lasts only as long as it runs. */
	static void start() {
		start("memory");
	}

	/** rms is "memory", or "file" for a record store kept on disk between starts. */
	static void start(String rms) {
		stop();
		Headless.main(new String[]{"--rms", rms, "--classpath", System.getProperty("game.jar"), "game.STA"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
	}

	static void stop() {
		if (loader != null) {
			call("app.game.GameCanvas", "halt");
			pause(300);
			loader = null;
		}
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of the named class, or a field of an object. */
	static Object get(Object owner, String name) {
		try {
			return owner instanceof String ? field(type((String) owner), name).get(null)
					: field(owner.getClass(), name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Entry i of an array field. */
	static Object get(Object owner, String name, int i) {
		return java.lang.reflect.Array.get(get(owner, name), i);
	}

	static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) {
		try {
			if (owner instanceof String) {
				field(type((String) owner), name).set(null, value);
			} else {
				field(owner.getClass(), name).set(owner, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a static method of the named class, or a method of an object, by name and argument count. */
	static Object call(Object owner, String name, Object... args) {
		Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(owner instanceof String ? null : owner, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static Object game() {
		return get("game.Game", "scene");
	}

	static Object screen() {
		return get(game(), "screen");
	}

	static int state() {
		return getInt("game.Game", "state");
	}

	/** A line's width as the wrapping code counts it: the widths of its characters in the game's font, added up. */
	static int width(String line) {
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) get("app.game.GameCanvas", "font");
		int width = 0;
		for (int i = 0; i < line.length(); i++) {
			width += font.charWidth(line.charAt(i));
		}
		return width;
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, then lets three frames pass. */
	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		pause(30);
		display.keyReleased(key);
		pause(300);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Waits until the game is in state s. */
	static void waitState(int s, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (state() != s) {
			if (System.currentTimeMillis() > end) {
				fail("state " + state() + " instead of " + s);
			}
			pause(20);
		}
	}

	/** Starts the game and waits for the main menu to take keys. */
	static void startToMenu() {
		startToMenu("memory");
	}

	static void startToMenu(String rms) {
		start(rms);
		waitState(2, 30000);
		while (getInt(screen(), "menuTick") <= 11) {
			pause(20);
		}
	}

	static int phase() {
		return getInt(game(), "phase");
	}

	/** From the menu: a new game, its dialogues skipped with 0 and its pages turned with fire, into the camp. */
	static void newGameToCamp() {
		press(FIRE);
		waitState(17, 3000);
		long end = System.currentTimeMillis() + 60000;
		while (state() != 6 || (Boolean) get(game(), "transitioning")) {
			if (System.currentTimeMillis() > end) {
				fail("no camp, state " + state());
			}
			if (state() == 6) {
				pause(20);
			} else {
				press(state() == 17 || phase() == 1 ? '0' : FIRE);
			}
		}
		waitToastDelay();
	}

	/** Waits out the few frames after a toast closes, in which the level takes no keys. */
	static void waitToastDelay() {
		while (getInt("game.Save", "toastDelay") > 0) {
			pause(20);
		}
	}

	/** In a level: moves the focus to a spot and runs its event. */
	static void runSpot(int spot) {
		Object view = get(game(), "input");
		for (int i = 0; getInt(view, "focus") != spot; i++) {
			if (i > 10) {
				fail("focus " + getInt(view, "focus") + " state " + state() + " phase " + phase() + " dialog "
						+ get(screen(), "menuOpen") + " event " + get(game(), "transitioning"));
			}
			press(RIGHT);
		}
		press(FIRE);
	}
}
