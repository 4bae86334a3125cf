/*
 * Runs the game's frame loop, input capture, sound-scene control and save storage, plus small math
 * helpers. A thread calls run(), which repaints about every 70 ms; paint() first shows a loading
 * screen for about 20 frames, then each frame calls GameLogic.updateState() and
 * GameLogic.render(). Key events are latched into static fields that the game logic reads once per
 * frame. Scene playback keeps one current scene in statics, stopped on hide and restarted on the
 * next frame. Saved progress is one 84-byte record that the readByte/readBits/markByte/writeBits
 * helpers index.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * The key the game logic sees this frame; 268435455 is the no-key value used by all key
	 * fields.
	 */
	public static int currentKey;
	/**
	 * Set on press and cleared only at the end of a frame in which a release arrived, so it holds
	 * while the key is down.
	 */
	public static int lastKey;
        private static int releasedKey;
        /**
         * Counts frames since the last key press; keyPressed resets it to zero.
         */
        public static int idleFrames;
        /**
         * Holds the latest press until paint copies it into currentKey, so each press is seen by
         * exactly one frame.
         */
        private static int pendingKey;
        private GameLogic game;
        private static boolean stopped;
	/**
	 * Counts up while loading; set to -100 when loading ends so paint switches to the game.
	 */
	private int paintPhase = 0;
        public static Graphics graphics;
        private Image loadingImage;
	private static Scene currentScene;
	/**
	 * sceneActive marks a looped scene that should resume; paused is set on hide and cleared when
	 * pushScene restarts it.
	 */
	private static boolean sceneActive, paused;
	/**
	 * Either 0 or 100 from the toggles; the volume screen steps it by 20.
	 */
	static int volume = 100;
	private static Random random;
        /**
         * Save buffer loaded by loadRecords, either the stored record or 84 zero bytes.
         */
        private static byte[] saveData;
        public GameCanvas()
	{        
            game = new GameLogic(this);
            currentKey=268435455;
            releasedKey=268435455;
            lastKey=268435455;
            pendingKey=268435455;
            idleFrames=0;
            stopped=false;// thread-state
            setFullScreenMode(true);
            random = new Random(System.currentTimeMillis());
	}

	public static void stop()
	{
		stopped = true;
	}

	public synchronized void run()
	{
		try
		{
		while(!stopped)
		{
                    // Deadline for this frame; the loop yields until 70 ms have passed since the
                    // frame started.
                    long tick_delta = System.currentTimeMillis() + 70;
                    repaint();
                    serviceRepaints();
                    while(tick_delta > System.currentTimeMillis())
                        Thread.yield();
		}
		}
		catch(Exception e)
		{
		}
		// exit MIDlet
		Gamelet.instance.notifyDestroyed();
	}
	protected final void showNotify()
	{
	}
        protected final void hideNotify()
        {
		// Stops playback but restores currentScene and sceneActive afterwards, because popScene
		// clears both. With paused set, the next paint restarts the same scene through pushScene.
		paused = true;
		if(sceneActive)
		{
			// active scene
			Scene s = currentScene;
			popScene();
			currentScene = s;
			sceneActive = true;
		}
	}
	protected final void keyPressed(int key)
	{
		// Only latched here; paint moves it into currentKey at the start of the next game frame.
		pendingKey = key;
		lastKey = key;
		idleFrames = 0;
	}
	protected final void keyReleased(int key)
	{
		releasedKey = key;
	}

        public final void paint(Graphics g)
	{
		graphics = g;
		g.setClip(0,0,176,220);
		graphics.setFont(font);
		// Loading phase: draws the loading image each frame and returns before any game logic
		// runs.
		if(paintPhase >= 0) // still loading
		{
			try
			{
			if(loadingImage == null)
			{
				ImageLoader loader = new ImageLoader('l',0,0);
				loadingImage = loader.nextImage();
				loader.finish();
			}
			fillScreen(0xffffff);
                        graphics.drawImage(loadingImage,88,110,Graphics.VCENTER | Graphics.HCENTER);
                        // frame_anim1 counts loading frames, so resources load on the second
                        // loading frame, after the loading image has been shown once.
                        if(GameLogic.frame_anim1 == 1)
			{
				// load on the second frame
				game.initGame();
				game.loadScenes();
			}
			// After 21 loading frames the game moves to state 7 and paintPhase goes negative,
			// ending this branch.
			if((++ GameLogic.frame_anim1) > 20)
			{
				GameLogic.setNextState(7);
				loadingImage = null;
				paintPhase = -100;
			}
			}
			catch(Exception e)
			{
				// (loading failed)
				String info = "Loading Err @ " + paintPhase;
			}
			// Keys pressed during loading are discarded.
			pendingKey = 268435455;
			return;
		}
		// game-logic
		game.updateState();
		// Was paused ?
		if(volume != 0 && currentScene != null && sceneActive && paused)
			pushScene(currentScene);
		// updateState has already applied any queued state change, so render sees the new state
		// together with this frame's key.
		currentKey = pendingKey;
                pendingKey=268435455;                          // set pending-key to no-key
                game.render(graphics);
		idleFrames ++;
		// reset key pseudo-release
		if(releasedKey != 268435455)
		{
			// A release clears lastKey only after this frame has been drawn, so a quick press and
			// release is still seen once.
			releasedKey = 268435455;
			lastKey = 268435455;
		}
	}
	public static void fillScreen(int color)
        {
		graphics.setColor(color);
                graphics.fillRect(0, 0, 176, 220);
	}
        public static void drawClippedImage(Image img,int x,int y,int offx,int offy,int w,int h)
	{
		// x,y:屏幕坐标 offx,offy:图像上的偏移
		// w,h:裁剪区域大小
                graphics.setClip(x,y,w,h);
		// The image is shifted so that its point (offx, offy) lands on (x, y), and only the w×h
		// window is visible; for example offx=16, w=8 shows image columns 16 to 23 at x.
		graphics.drawImage(img,x - offx,y - offy,Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0,0,176,220);
        }
	/**
	 * Starts a looped scene only if isReady() is true. It stops any previous scene first, and with
	 * sound off it does nothing.
	 */
	public static void pushScene(Scene scene)
	{
		// no sound is on, "push" scene is not required for anything
		if(volume == 0)
			return;
		// 停止当前场景(stop the current scene)
		popScene();
		if(scene == null)
			return;
		// add scene
		try
		{
			if(scene.isReady())
			{
		        scene.playLooped();
		        currentScene = scene;
        		sceneActive = true;
		        paused = false;
			}
		}
		catch(Exception e)
		{
		}
	}
        /**
         * Plays the scene once. It leaves sceneActive false, so hideNotify will not resume it.
         */
        public static void replaceScene(Scene scene)
	{
		// no sound is on, "push" scene is not required for anything
                if(volume == 0)
			return;
		// 停止当前场景(stop the current scene)
		popScene();
		if(scene == null)
			return;
		//add scene
		try
		{
			if(scene.isReady())
			{
                            scene.play();
                            currentScene = scene;
			}
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Any exception from stop() is ignored, so the scene is always forgotten.
	 */
	public static void popScene()
	{
		if(currentScene != null)
		{
			try
			{
                            currentScene.stop();
			}
			catch(Exception e)
			{
			}
			currentScene = null;
		}
		sceneActive = false;
	}
	public static void toggleSound(Scene scene)
	{
                // Any nonzero volume, such as 40 set on the volume screen, turns into 0 here.
                volume =((volume != 0) ? 0 : 100);
                if(volume == 0)
		{
			popScene();
			return;
		}
                // 重新播放该场景
                if(scene != null)
			replaceScene(scene);
	}
	public static int randomInRange(int min,int max)
	{
		// The modulus is the size of the inclusive range; min=3, max=5 gives a remainder 0 to 2,
		// then +3, so 3 to 5.
		return Math.abs(random.nextInt()) % (max -min + 1) + min;
	}
        public static int nextRandom()
	{
		return Math.abs(random.nextInt());
	}

	// wrapS: wrap around instead of stopping at the ends
	public static int wrapIncrement(int i,int v, boolean wrapS)
	{
		// With v=10 and i=9: wrapping gives 0, otherwise it stays at 9.
		++ i;
		if(i >= v)
		{
			if(wrapS)
				i = 0;
			else
				i = (v -1);
		}
		return i;
	}
	public static int wrapDecrement(int i,int v, boolean wrapS)
        {
		-- i;
		if(i < 0)
		{
			if(wrapS)
				i = v -1;
			else
				i = 0;
		}
		return i;
	}

	// point is within the rectangle
        public static boolean pointInRect(int px,int py,int x,int y,int w,int h)
	{
		// Half-open test: the left and top edges are inside, the right and bottom edges x+w and
		// y+h are outside.
		if(px < x)
			return false;
		else
		if(py < y)
			return false;
		else
		if(px >= x + w)
			return false;
		else
		if(py >= y + h)
			return false;
		return true;
	}
	public static boolean rectsIntersect(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2)
        {
		// Only a gap beyond a far edge separates the rectangles, so rectangles whose edges just
		// touch still count as intersecting.
		if((x1 + w1) < x2)
			return false;
		else
		if((y1 + h1) < y2)
			return false;
		else
		if((x2 + w2) < x1)
			return false;
		else
		if((y2 + h2) < y1)
			return false;
		return true;
	}

	public static int clamp(int val,int min,int max)
	{
		if(val < min)
			return min;
		else
		if(val > max)
			return max;
		return val;
	}
	public static void saveRecords()
	{
		// save everything
		RecordStore rs = null;
		try
		{
			// Opens (creating if needed) the store and overwrites record 1 with the whole buffer.
			rs = RecordStore.openRecordStore("bomber_MO_v2",true);
			if(rs == null)
				return;
                    rs.setRecord(1,saveData,0,saveData.length);
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// a failed read or write still closes the store
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e2)
			{
			}
		}
	}

        public static void loadRecords()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("bomber_MO_v2",true);
			if(rs == null)
				return;
			if(rs.getNumRecords() == 0) // no record yet: create an empty one
			{
                            saveData = null;
                            // A fresh save is 84 zero bytes, so every counter read through
                            // readBits starts at 0.
                            saveData = new byte[84];
                            rs.addRecord(saveData,0,84);
			}
			else
			{
                            saveData = null;
                            saveData = rs.getRecord(1);
			}
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// a failed read or write still closes the store
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e2)
			{
			}
		}
	}
        public static byte readByte(int pos)
	{
		// guard against reading past the end
		int index = (pos >> 4);
                // The byte index is pos with its low 4 bits dropped; readByte(33) reads byte 2.
                if(index < 84)
                    return saveData[index];
		return 0;
        }
        public static int readBits(int pos, int count)
        {
		// pos: 高位为起始偏移, 低4位为每项字节数; count 为项序号
                int ret_v = 0;
                // Low 4 bits give the field width in bytes and the rest the base; readBits(196,2)
                // has width 4 and base 12, so it reads bytes 20 to 23.
                int lm = pos &15;
		int index = (pos >> 4) +(lm * count);
		// byte by byte:
                if(index >= 84)
                    return 0;
                int pr = 0;
                while(index < 84)
		{
			if(pr >= lm)
				break;
			// 小端序拼接
                        int val = ((255 &saveData[index]));
                        // Little-endian: the byte at step pr fills bits 8*pr upward.
                        ret_v |= ((val) << (pr << 3));

                        ++ index;
                        ++ pr;
                }
		return ret_v;
	}
        public static void markByte(byte flag, int pos)
	{
		// Uses the same byte index as readByte, and ignores writes past byte 83.
		int index = (pos >> 4);
                if(index < 84)
                    saveData[index] = flag;
        }
	// 把 val 按小端序写入存储区(pos/count 同 readBits)
	public static void writeBits(int val, int pos, int count)
        {
                // Same layout as readBits; writing 258 with width 4 stores bytes 2, 1, 0, 0, and
                // bytes past 83 are dropped.
                int lm = pos &15;
		int index = (pos >> 4) +(lm * count);
		// byte by byte:
                if(index >= 84)
                    return;

                int pr = 0;
                while(index < 84)
		{
			if(pr >= lm)
				break;
                        saveData[index] = (byte)(255 &val);
                        val = (val >> 8);

			++ index;
			++ pr;
		}
        }
}
