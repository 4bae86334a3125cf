import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless host, loaded by MicroEmulator's own class
 * loader, and reaches its classes by reflection. One start a JVM: surefire forks a JVM a test
 * class.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static ClassLoader loader;

	/** Starts the MIDlet once, with these extra host arguments, and waits for the sound question. */
	static void start(final String... args) throws Exception {
		if (loader != null) {
			return;
		}
		final String[] all = new String[args.length + 4];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclasspath";
		all[args.length + 1] = "target/classes";
		all[args.length + 2] = "--quiet";
		all[args.length + 3] = "Gamelet";
		Headless.main(all);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor("BomberGame", "currentState", 7);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Presses and releases a key, a frame apart, as the host delivers them. */
	static void press(final int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(150);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	static void hold(final int key, final long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** The colour of a pixel of the host's screen, 0xRRGGBB. */
	static int pixel(final int x, final int y) throws Exception {
		final Object context = get(MIDletBridge.getMicroEmulator(), "emulatorContext");
		final Object screen = call(call(context, "getDisplayComponent"), "getDisplayImage");
		final int[] rgb = new int[1];
		call(screen, "getRGB", rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Waits up to ten seconds for the static field to hold value. */
	static void waitFor(final String cls, final String field, final int value) throws Exception {
		for (int i = 0; i < 200 && ((Number) get(cls, field)).intValue() != value; ++i) {
			Thread.sleep(50);
		}
		if (((Number) get(cls, field)).intValue() != value) {
			throw new AssertionError(cls + "." + field + " is " + get(cls, field) + ", not " + value);
		}
	}

	/** From the sound question, Enter turns sound on and the next key leaves the title for the menu. */
	static void toMenu() throws Exception {
		press(FIRE);
		waitFor("BomberGame", "currentState", 0);
		press(FIRE);
		waitFor("BomberGame", "currentState", 2);
	}

	/** Requests a BomberGame state and waits until a frame has entered it. */
	static void toState(final int state) throws Exception {
		call("BomberGame", "requestState", state);
		waitFor("BomberGame", "pendingState", -1);
		waitFor("BomberGame", "currentState", state);
	}

	/** Chooses the main menu's row with this label (0 super, 1 classic, 9 the trial) with Enter. */
	static void choose(final int label) throws Exception {
		final int rows = (((Byte) call("GameEngine", "readByte", 33)).intValue() == 0) ? 0x4352019 : 0x435201;
		int row = 0;
		while ((rows >> (row << 2) & 0xF) != label) {
			++row;
		}
		set(game(), "selected", row);
		press(FIRE);
	}

	static Class type(final String cls) throws Exception {
		return Class.forName(cls, true, loader);
	}

	private static Field field(Class c, final String name) throws Exception {
		for (;; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ex) {
				if (c.getSuperclass() == null) {
					throw ex;
				}
			}
		}
	}

	/** A static field of a class of the game. */
	static Object get(final String cls, final String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	static void set(final String cls, final String name, final Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	/** A field of an object of the game. */
	static Object get(final Object target, final String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(final Object target, final String name, final Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a method of an object of the game, or a static one when target is a class name. */
	static Object call(final Object target, final String name, final Object... args) throws Exception {
		Class c = (target instanceof String) ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (final Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke((target instanceof String) ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The menus' owner, BomberGame. */
	static Object game() throws Exception {
		return get(get(get("Gamelet", "instance"), "engine"), "game");
	}

	/** TileGame, which plays the levels. */
	static Object play() throws Exception {
		return get(game(), "game");
	}
}
