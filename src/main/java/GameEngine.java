/*
 * Drives the game as a full-screen MIDP canvas. run repaints about every 70 ms until requestQuit,
 * and each paint first shows a loading image while BomberGame loads, then advances BomberGame by
 * one frame. Key events only store codes, and paint moves a pending press into currentKey for
 * exactly one frame. The class also owns the current sound scene, which it stops in hideNotify and
 * restarts on the next paint. It holds an 84-byte save buffer kept in record 1 of a record store,
 * read and written through packed field descriptors, plus helpers for random numbers, index
 * stepping, rectangle tests and clamping.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable {
	private static Font font;
	/**
	 * Key for the current frame, or 268435455 when none; paint sets it.
	 */
	public static int currentKey;
	/**
	 * Last pressed key, kept until paint handles a release.
	 */
	public static int lastKey;
	private static int releasedKey;
	public static int idleFrames;
	private static int pendingKey;
	private BomberGame game;
	private static boolean quit;
	/**
	 * Non-negative while loading; paint sets it to -100 once loading ends.
	 */
	private int phase;
	public static Graphics graphics;
	private Image loadingImage;
	private static Scene activeScene;
	private static boolean sceneRunning;
	private static boolean paused;
	static int soundVolume;
	private static Random random;
	/**
	 * The 84 bytes loaded by loadRecords; the read and write helpers ignore offsets at or past 84.
	 */
	private static byte[] saveData;

	public GameEngine() {
		this.phase = 0;
		this.game = new BomberGame(this);
		GameEngine.currentKey = 268435455;
		GameEngine.lastKey = 268435455;
		GameEngine.releasedKey = 268435455;
		GameEngine.pendingKey = 268435455;
		GameEngine.idleFrames = 0;
		GameEngine.quit = false;
		setFullScreenMode(true);
		GameEngine.random = new Random(System.currentTimeMillis());
	}

	public static void requestQuit() {
		GameEngine.quit = true;
	}

	public final synchronized void run() {
		try {
			while (!GameEngine.quit) {
				// The deadline is 70 ms ahead and the yield loop waits out the rest, capping the
				// rate near 14 frames a second.
				final long n = System.currentTimeMillis() + 70L;
				this.repaint();
				// serviceRepaints waits for the pending paint, so each pass draws one frame.
				this.serviceRepaints();
				while (n > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		// Reached when quit is set or an exception leaves the loop.
		Gamelet.instance.notifyDestroyed();
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
		GameEngine.paused = true;
		// Stops playback but puts back activeScene and sceneRunning, so with paused set, the next
		// paint restarts the same scene if sound is on.
		if (GameEngine.sceneRunning) {
			final Scene activeScene = GameEngine.activeScene;
			GameEngine.stopScene();
			GameEngine.activeScene = activeScene;
			GameEngine.sceneRunning = true;
		}
	}

	protected final void keyPressed(final int keyCode) {
		// Only stored here; paint hands it to currentKey on the next frame, and a second press
		// before then replaces it.
		GameEngine.lastKey = (GameEngine.pendingKey = keyCode);
		GameEngine.idleFrames = 0;
	}

	protected final void keyReleased(final int releasedKey) {
		GameEngine.releasedKey = releasedKey;
	}

	public final void paint(final Graphics graphics) {
		GameEngine.graphics = graphics;
		graphics.setClip(0, 0, 128, 160);
		graphics.setFont(GameEngine.font);
		if (this.phase < 0) {
			// Order per frame: apply the pending state, restart sound stopped by hideNotify, latch
			// the key, then draw.
			this.game.updateState();
			if (GameEngine.soundVolume != 0 && GameEngine.activeScene != null && GameEngine.sceneRunning
					&& GameEngine.paused) {
				startScene(GameEngine.activeScene);
			}
			GameEngine.currentKey = GameEngine.pendingKey;
			GameEngine.pendingKey = 268435455;
			this.game.draw(graphics);
			++GameEngine.idleFrames;
			if (GameEngine.releasedKey != 268435455) {
				GameEngine.lastKey = (GameEngine.releasedKey = 268435455);
			}
		} else {
			try {
				if (this.loadingImage == null) {
					final ImageBank2 loadingBank = new ImageBank2('l', 0, 0);
					this.loadingImage = loadingBank.toImage();
					loadingBank.close();
				}
				fillScreen(16777215);
				graphics.drawImage(this.loadingImage, 64, 80, 3);
				// Frame 0 only shows the loading image; resources load on frame 1, so the image is
				// already on screen.
				if (BomberGame.animFrame == 1) {
					this.game.loadResources();
					this.game.initScenes();
				}
				++BomberGame.animFrame;
				// After frame 20, state 7 is requested and the other branch takes over;
				// updateState then resets animFrame.
				if (BomberGame.animFrame > 20) {
					BomberGame.requestState(7);
					this.loadingImage = null;
					this.phase = -100;
				}
			} catch (Exception ex) {
			}
			// Keys pressed while loading are dropped.
			GameEngine.pendingKey = 268435455;
		}
	}

	public static void fillScreen(final int color) {
		GameEngine.graphics.setColor(color);
		GameEngine.graphics.fillRect(0, 0, 128, 160);
	}

	/**
	 * Draws the width x height region at (srcX, srcY) of source at (x, y), then resets the clip to
	 * the full 128x160 screen.
	 */
	public static void drawClippedImage(final Image source, final int x, final int y, final int srcX, final int srcY,
			final int width, final int height) {
		GameEngine.graphics.setClip(x, y, width, height);
		GameEngine.graphics.drawImage(source, x - srcX, y - srcY, 20);
		GameEngine.graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Does nothing while sound is off; a started scene is marked running, so hideNotify and paint
	 * can restart it.
	 */
	public static void startScene(final Scene activeScene) {
		if (GameEngine.soundVolume == 0) {
			return;
		}
		stopScene();
		if (activeScene == null) {
			return;
		}
		try {
			if (activeScene.prepare()) {
				activeScene.start();
				GameEngine.activeScene = activeScene;
				GameEngine.sceneRunning = true;
				GameEngine.paused = false;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike startScene, it calls resume and leaves sceneRunning false, so a scene started here is
	 * not restarted after hideNotify.
	 */
	public static void pushScene(final Scene activeScene) {
		if (GameEngine.soundVolume == 0) {
			return;
		}
		stopScene();
		if (activeScene == null) {
			return;
		}
		try {
			if (activeScene.prepare()) {
				activeScene.resume();
				GameEngine.activeScene = activeScene;
			}
		} catch (Exception ex) {
		}
	}

	public static void stopScene() {
		if (GameEngine.activeScene != null) {
			try {
				GameEngine.activeScene.stop();
			} catch (Exception ex) {
			}
			GameEngine.activeScene = null;
		}
		GameEngine.sceneRunning = false;
	}

	public static void toggleSound(final Scene scene) {
		// Flips between 0 and 100; any other volume set on the volume screen becomes 0.
		GameEngine.soundVolume = ((GameEngine.soundVolume != 0) ? 0 : 100);
		if (GameEngine.soundVolume == 0) {
			stopScene();
		} else if (scene != null) {
			pushScene(scene);
		}
	}

	public static int randomRange(final int min, final int max) {
		// randomRange(1, 3) takes a non-negative value mod 3 and adds 1, giving 1..3.
		return Math.abs(GameEngine.random.nextInt()) % (max - min + 1) + min;
	}

	public static int nextRandom() {
		return Math.abs(GameEngine.random.nextInt());
	}

	/**
	 * wrap true wraps to 0; false clamps, so wrapNext(4, 5, false) stays 4.
	 */
	public static int wrapNext(int index, final int count, final boolean wrap) {
		++index;
		if (index >= count) {
			index = (wrap ? 0 : (count - 1));
		}
		return index;
	}

	public static int wrapPrev(int index, final int count, final boolean wrap) {
		--index;
		if (index < 0) {
			index = (wrap ? (count - 1) : 0);
		}
		return index;
	}

	/**
	 * Half-open test: a point on the right or bottom edge (x == left + width) is outside.
	 */
	public static boolean insideRect(final int x, final int y, final int left, final int top, final int width, final int height) {
		if (x < left) {
			return false;
		}
		if (y < top) {
			return false;
		}
		if (x >= left + width) {
			return false;
		}
		if (y >= top + height) {
			return false;
		}
		return true;
	}

	public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
			final int w2, final int h2) {
		// Touching edges count as overlap: a box at x 0 with width 8 overlaps one at x 8, unlike
		// insideRect's half-open test.
		if (x1 + w1 < x2) {
			return false;
		}
		if (y1 + h1 < y2) {
			return false;
		}
		if (x2 + w2 < x1) {
			return false;
		}
		if (y2 + h2 < y1) {
			return false;
		}
		return true;
	}

	public static int clamp(final int value, final int min, final int max) {
		// The result lies in min..max.
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	public static void saveRecords() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("bomber_MO_v2", true);
			if (recordStore == null) {
				return;
			}
			// Overwrites record 1 with the whole buffer; loadRecords adds that record when the
			// store is empty.
			recordStore.setRecord(1, GameEngine.saveData, 0, GameEngine.saveData.length);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			// A failed read or write still closes the store.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static void loadRecords() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("bomber_MO_v2", true);
			if (recordStore == null) {
				return;
			}
			// An empty store gets an 84-byte zero record, which becomes record 1 as the first one
			// added.
			if (recordStore.getNumRecords() == 0) {
				GameEngine.saveData = null;
				GameEngine.saveData = new byte[84];
				recordStore.addRecord(GameEngine.saveData, 0, GameEngine.saveData.length);
			} else {
				GameEngine.saveData = null;
				GameEngine.saveData = recordStore.getRecord(1);
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			// A failed read or write still closes the store.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static byte readByte(final int n) {
		// The byte offset is n >> 4, so readByte(33) reads byte 2; offsets past the buffer read as
		// 0.
		final int n2 = n >> 4;
		if (n2 < 84) {
			return GameEngine.saveData[n2];
		}
		return 0;
	}

	// field descriptor n: low nibble is the width in bytes, the rest is the base offset; n2 selects the slot
	public static int readBits(final int n, final int n2) {
		int n3 = 0;
		final int n4 = n & 0xF;
		final int n5 = n >> 4;
		// Descriptor 196 (0xC4) has width 4 and base 12, so slot 2 starts at byte 20.
		final int n6 = n5 + n2 * n4;
		if (n6 >= 84) {
			return 0;
		}
		for (int i = n6, n7 = 0; i < 84 && n7 < n4; ++i, ++n7) {
			// Bytes are joined little-endian, so a 4-byte field fills the whole int.
			n3 |= (0xFF & GameEngine.saveData[i]) << (n7 << 3);
		}
		return n3;
	}

	public static void setFlag(final byte b, final int n) {
		final int n2 = n >> 4;
		// Writes b at byte n >> 4 and ignores offsets past the buffer.
		if (n2 < 84) {
			GameEngine.saveData[n2] = b;
		}
	}

	public static void writeBits(int n, final int n2, final int n3) {
		final int n4 = n2 & 0xF;
		final int n5 = n2 >> 4;
		final int n6 = n5 + n3 * n4;
		if (n6 >= 84) {
			return;
		}
		// Writes the low byte first and shifts n right each step, matching readBits; bytes past 84
		// are dropped.
		for (int i = n6, n7 = 0; i < 84 && n7 < n4; ++i, ++n7, n >>= 8) {
			GameEngine.saveData[i] = (byte) (0xFF & n);
		}
	}

	static {
		// A small plain system font; sound starts at full volume.
		GameEngine.font = Font.getFont(0, 0, 8);
		GameEngine.soundVolume = 100;
	}
}
