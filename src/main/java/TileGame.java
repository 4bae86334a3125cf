import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the level menus and game and drives level flow.
 * Owns the array of {@link Tile}s, the {@link TileMap} and all gameplay
 * state, such as remaining lives, score and collected power-ups.
 */
public final class TileGame {

	// --- Level data (per-level parameters, read when a level is loaded) ---

	// Type of the filler tiles spawned on each level [level]
	private byte[] spawnTypes = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1};

	// Percentage of free board cells to fill with tiles [level]
	private byte[] fillPercents = {15, 20, 25, 30, 30, 20, 35, 25, 30, 30};

	// Time limit of each level, in thousands of ticks [level]
	private byte[] timeLimits = {3, 4, 5, 5, 6, 4, 4, 5, 6, 7};

	// Index of the current level
	private int levelIndex;
	// Number of entry points on the current level
	private int entryCount;
	// Kinds of the entry points of the current level
	private byte[] entryKinds;
	// Columns of the entry points of the current level
	private byte[] entryColumns;
	// Rows of the entry points of the current level
	private byte[] entryRows;
	// Bitmask of the occupied cells of each row
	private long[] rowMasks;
	// Amount of free cells in the current level
	private int freeCells;

	// --- Level progress ---

	// Number of bombs the player may have out at once
	int bombLimit;
	// The player's bombs that have not burst yet
	int bombCount;
	// Keys collected by the player
	private int keyCount;

	// --- Player state (collected power-ups) ---

	boolean doorOpen;
	boolean passBombs;
	boolean hasShield;
	// When set, the first bomb of the level is the stronger type 29
	private boolean strongFirstBomb;
	// Speed Up timer
	int boostTimer;
	// Slow Down timer
	int slowTimer;

	// --- Session state (persists between levels, per game session) ---

	// Remaining lives and player's total score
	int lives;
	int score;
	// Time left on the current level
	private int timer;

	// Rectangle of modifiable tiles
	private int areaX;
	private int areaY;
	private int areaW;
	private int areaH;

	// Type of the tile the player last collected (shown in the help page)
	private int lastType;

	// Resource bank of the tile icons
	ImageBank2 spriteBank;

	// Pairs of tile type and animation placed by initBoard()
	private static byte[] pairTable =
	{
		'\021', '<',
		'\034', '=',
		'\004', '>',
		'\006', '?',
		'\007', '@',
		'\016', 'A',
		'\b', 'B',
		'\020', 'D',
		'\020', 'E',
		'\020', 'F',
		'\020', 'G',
		'\020', 'H',
		'\020', 'I',
		'\020', 'J',
		'\020', 'K',
		'\020', 'L'
	};

	// Bank of level maps
	ImageBank2 mapSource;
	// Bank of screen images
	ImageBank2 menuImages;
	// Font of the HUD numbers
	Image digitFont;
	Image spriteSheet;

	// --- Domain objects ---

	// Game mode; mode 9 starts without extra lives
	int mode;
	// The menus, which own this game
	private BomberGame manager;
	// The game map being displayed
	private TileMap map;
	// All tiles of the current level
	private Tile[] tiles;
	// The player tile
	Tile player;
	Status status;

	// Heads of the per-row draw buckets, -1 = empty row
	private int[] bucketHeads;

	/**
	 * Constructs the table of Tile objects that can exist on the main screen.
	 *
	 * @param manager the menus, which own this game
	 */
	public TileGame(BomberGame manager)
	{
		// The pool is fixed at 256 tiles, every loop here assumes that size, and index 0 is the
		// player.
		this.manager = manager;
		// Creates an array of objects
		tiles = new Tile[256];

		// Creates the 256 tiles
		for (int i = 0; i < 256; i++)
			tiles[i] = new Tile(this, i);

		// The first tile is the player
		player = tiles[0];
	}

	/**
	 * Starts a new game in the given mode and clears the power-up flags.
	 *
	 * @param newMode game mode
	 */
	public final void startGame(int newMode)
	{
		mode = newMode;

		// Two spare lives give three attempts, and mode 9 gives only one.
		lives = (newMode == 9) ? 0 : 2;
		score = 0;

		doorOpen = false;
		passBombs = false;
		hasShield = false;

		strongFirstBomb = false;

		bombLimit = 1 + GameEngine.readBits('\304', 3);

		Stats.values[2] = 4;
		// A setting value of 3 gives 2 + (3 << 1) = 8.
		Stats.values[3] = 2 + (GameEngine.readBits('\304', 4) << 1);
		Stats.values[4] = 50;

		BomberGame.requestState(10);
	}

	/**
	 * Clears the power-up flags and restarts the current level.
	 */
	public final void restartLevel()
	{
		doorOpen = false;
		passBombs = false;
		hasShield = false;

		strongFirstBomb = false;

		bombLimit = 1 + GameEngine.readBits('\304', 3);
		Stats.values[2] = 4;
		Stats.values[3] = 2 + (GameEngine.readBits('\304', 4) << 1);

		BomberGame.requestState(17);
	}

	/**
	 * Renders all visible Tile objects, sorted by their Y coordinate. Each tile
	 * computes its own screen coordinates via {@link Tile#draw(int, int)}.
	 *
	 * @param g graphics context from {@code Canvas.paint()}
	 */
	private void drawTileLayer(Graphics g)
	{
		int vx = map.shiftX - map.viewX * 20;
		int vy = map.shiftY - map.viewY * 20;
		for (int i = 0; i < bucketHeads.length; i++) bucketHeads[i] = -1;
		for (int i = 0; i < 256; i++)
			if (!tiles[i].hidden)
			{
				// Each visible tile is pushed onto the front of the bucket for its Y value, so
				// fields[5] must lie in 0..map.pixelHeight. Within one Y value the higher index is
				// drawn first.
				tiles[i].nextInBucket = bucketHeads[tiles[i].fields[5]];
				bucketHeads[tiles[i].fields[5]] = i;
			}
		// Buckets are walked from the top Y down, so tiles lower on the screen are painted over
		// those above them.
		for (int z = 0; z < bucketHeads.length; z++)
			for (int i = bucketHeads[z]; i >= 0; i = tiles[i].nextInBucket)
				if (!tiles[i].hidden) tiles[i].draw(vx, vy);
	}

	public final void drawHelpPage(Graphics g)
	{
		drawScene(g, false);
		drawHud(g);
		g.drawImage(menuImages.getImage(0), 0, 40, 20);
		Tile.drawIcon(this.spriteBank, Tile.iconFrames[this.lastType], 15, 65);
		// The subtraction binds before the shift, so type 24 picks text 10 as the title and 11 as
		// the description. lastType is set only for types above 18.
		BomberGame.drawShadowText(g, manager.powerUpTexts.getText(this.lastType - 19 << 1), 29, 52, 20, 0, 65280);
		String text = manager.powerUpTexts.getText((this.lastType - 19 << 1) + 1);
		// The description is drawn in lines of 8 characters
		for (int j = 0;; j++)
		{
			// (j + 1) << 3 is the end of line j. The last, possibly shorter, line ends the loop,
			// and only then are the keys read.
			if (j + 1 << 3 >= text.length())
			{
				BomberGame.drawShadowText(g, text.substring(j << 3, text.length()), 5, 69 + j * 15, 20, 0, 16777215);
				switch (GameEngine.currentKey)
				{
				case -7:
				case -6:
				case -5:
				case 53:
					BomberGame.requestState(16);
					break;
				}
				break;
			}
			else BomberGame.drawShadowText(g, text.substring(j << 3, (j << 3) + 8), 5, 69 + j * 15, 20, 0, 16777215);
		}
	}

	public final void drawChoiceMenu(Graphics g)
	{
		drawScene(g, false);
		switch (manager.drawOptions(g, 5, 276395, 10, -1))
		{
		case -2:
		case 7:
			BomberGame.requestState(16);
			return;
		case 3:
			GameEngine.toggleSound(BomberGame.soundScene);
			return;
		case 4:
			BomberGame.requestState(2);
			return;
		case 10:
			manager.screen.enter(3, false, false);
			return;
		case 11:
			manager.screen.enter(4, false, false);
			return;
		}
	}

	/**
	 * On the first frame loads the level from the map bank, places its tiles
	 * and fills free cells with filler tiles. On later frames draws the level
	 * start animation and finally switches to the main gameplay screen.
	 *
	 * @param g graphics context from {@code Canvas.paint()}
	 */
	public final void loadLevelFrame(Graphics g)
	{
		if (BomberGame.animFrame == 0)
		{
			// This is set before loading so the load runs only once. Any exception in the load is
			// swallowed, and the animation frames still follow.
			BomberGame.animFrame = 1;
			GameEngine.fillScreen(0);
			try
			{
				spriteBank.unload(-1);
				menuImages.unload(-1);

				// Release the previous map
				if (map != null) map.release();

				// Reset the level counters
				this.bombCount = 0;
				this.keyCount = 0;

				// The power-up timers are set to 0
				this.boostTimer = 0;
				this.slowTimer = 0;

				// Start level with initial timeout
				this.timer = this.timeLimits[levelIndex] * 1000;

				// Clear all objects
				for (int i = 0; i < 256; i++) tiles[i].active = false;

				// Load the level map
				DataInputStream stream = mapSource.open(levelIndex);
				map = new TileMap(this, stream);

				// One occupancy mask per map row
				this.rowMasks = new long[map.mapHeight];
				// Tile 0 is the player, so up to 255 placed tiles fill indices 1..255 of the
				// 256-tile pool.
				int count = stream.readUnsignedByte();

				// Read the placed tiles, starting after the player tile
				for (int i = 1; i <= count; i++)
				{
					byte type = stream.readByte();                        // object type
					byte col = stream.readByte();                        // column
					byte row = stream.readByte();                        // row
					byte data = stream.readByte();                        // state
					tiles[i].spawn(type, (col * 20) + 10, (row * 20) + 10, data);
					// Row masks are longs, so every column used here must be below 64.
					this.rowMasks[row] |= (1L << col);
				}

				// Read the entry points of the level
				this.entryCount = stream.readByte();
				this.entryKinds = new byte[this.entryCount];
				this.entryColumns = new byte[this.entryCount];
				this.entryRows = new byte[this.entryCount];

				stream.readFully(this.entryKinds);
				stream.readFully(this.entryColumns);
				stream.readFully(this.entryRows);

				this.freeCells = 0;

				// Mark the entry cells as occupied; kind 3 is the player start, whose neighbours are also kept free of fillers
				for (int i = 0; i < this.entryCount; i++)
				{
					this.rowMasks[this.entryRows[i]] |= (1L << this.entryColumns[i]);
					// freeCells starts at 0 and goes negative here. The area size is added once
					// all blocked cells are counted.
					this.freeCells--;
					if (this.entryKinds[i] == 3)
					{
						// These four marks need the player start to have a neighbour on every side
						// inside the map, since rowMasks has exactly mapHeight rows.
						this.rowMasks[this.entryRows[i]] |= (1L << (this.entryColumns[i] - 1));
						this.rowMasks[this.entryRows[i]] |= (1L << (this.entryColumns[i] + 1));
						this.rowMasks[this.entryRows[i] - 1] |= (1L << this.entryColumns[i]);
						this.rowMasks[this.entryRows[i] + 1] |= (1L << this.entryColumns[i]);
						this.player.spawn(17, (this.entryColumns[i] * 20) + 10, (this.entryRows[i] * 20) + 10, 8);
						break;
					}
				}

				// Import rectangle boundaries of modifiable tiles
				this.areaX = stream.readByte();
				this.areaY = stream.readByte();
				this.areaW = stream.readByte();
				this.areaH = stream.readByte();

				// For each line of the rectangle
				for (int j = this.areaY; j < (this.areaY + this.areaH); j++)
				{
					// For all columns of the rectangle
					for (int i = this.areaX; i < (this.areaX + this.areaW); i++)
					{
						int mapPos = i + j * this.map.mapWidth;        // address in a one - dimensional array
						byte tileValue = this.map.tileData[mapPos];        // map tile

						// If the map tile cannot take a filler, mark the cell as occupied
						if ((TileMap.fillMasks[map.imageIndex] & (1 << tileValue)) == 0)
						{
							this.rowMasks[j] |= (1L << i);
							this.freeCells--;
						}
					}
				}
				// Count the total number of free cells
				this.freeCells += this.areaW * this.areaH;
				stream.close();
				mapSource.close();
				// There is one bucket per pixel row of the map, plus one so that a Y equal to
				// pixelHeight still has a slot.
				bucketHeads = new int[map.pixelHeight + 1];

				// Apply level fill percentage
				int need = this.fillPercents[levelIndex] * this.freeCells / 100;

				while (need > 0)
				{
					int row, col;
					// Cells are drawn at random until a free one turns up. The mask bit is set on
					// placement, so no cell is filled twice.
					row = GameEngine.randomRange(this.areaY, this.areaY + this.areaH - 1);
					col = GameEngine.randomRange(this.areaX, this.areaX + this.areaW - 1);
					if ((this.rowMasks[row] & (1L << col)) != 0)
						continue;
					Tile filler = this.findFreeTile("ResetMap");
					// Filling stops early when all 256 tiles are in use.
					if (filler == null)
						break;
					this.rowMasks[row] |= (1L << col);
					filler.spawn(this.spawnTypes[this.levelIndex], (col * 20) + 10, (row * 20) + 10, 8);
					need--;
				}

				// Set the offset relative to the upper left corner of the screen
				this.map.centerOn(0, 0);
			}
			catch (Exception e)
			{}
		}
		else
		{
			scrollView(player.fields[4], player.fields[5], 4);
			drawScene(g, false);
			drawHud(g);

			// After frame 10 the image stays still until the screen changes after frame 30.
			if (BomberGame.animFrame > 10)
				g.drawImage(this.menuImages.getImage(7), 14, 61, 20);
			else
			{
				// Packed 3-bit table: which of the five slices is raised on each frame
				int y0 = 175294088 >>> BomberGame.animFrame * 3 & 7;
				y0--;

				for (int i = 0; i < 5; i++)
				{
					int y = 0;
					if (y0 >= 0)
					{
						// The current slice is raised the most
						if (y0 == i) y = 40;

						// Its neighbours are raised half as much
						if ((y0 == i + 1) || (y0 == i - 1)) y = 20;
					}

					// Draw the image in vertical slices of 20 pixels
					GameEngine.drawClippedImage(menuImages.getImage(7), 14 + i * 20, 61 - y, i * 20, 0, 20, 19);
				}
			}
			BomberGame.animFrame++;

			// Animation ends
			if (BomberGame.animFrame > 30)
				BomberGame.requestState(16);
		}
	}

	public final void drawIrisOut(Graphics g)
	{
		// The increment takes effect before the half is read, so 10 becomes 11 + 5 = 16, and the
		// opening grows by about half each frame.
		BomberGame.blinkFrame = ++BomberGame.blinkFrame + (BomberGame.blinkFrame / 2);
		// dd is half the side of the visible square around the player. From blinkFrame 162 on it is
		// negative and the screen is simply black.
		int dd = 160 - BomberGame.blinkFrame;
		dd /= 2;
		if (dd < 0)
		{
			GameEngine.fillScreen(0);
			// After 10 fully black frames the next screen is chosen. Mode 9 leaves to screen 2
			// rather than advancing the level.
			if (++BomberGame.animFrame > 10)
			{
				int nextScreen;
				if (this.mode == 9)
					nextScreen = 2;
				else
				{
					this.levelIndex += 1;
					// The ten levels match the ten entries of the level tables. After the last
					// one, screen 18 follows.
					nextScreen = (this.levelIndex < 10 ? 17 : 18);
				}
				BomberGame.requestState(nextScreen);
			}

			return;
		}

		drawScene(g, true);
		int x = map.shiftX - map.viewX * 20;
		int y = map.shiftY - map.viewY * 20;
		x += player.fields[4];
		y += player.fields[5];

		g.setColor(0);
		// The four bands cover everything outside the square from (x - dd, y - dd) to (x + dd, y +
		// dd). Each band is 320 long, which reaches 160 pixels to both sides.
		g.fillRect(x - 160, y - 160, 320, 160 - dd);
		g.fillRect(x - 160, y - 160, 160 - dd, 320);
		g.fillRect(x - 160, y + dd, 320, 160 - dd);
		g.fillRect(x + dd, y - 160, 160 - dd, 320);
	}

	/**
	 * Full gameplay frame: clears the screen, then draws the map, all tiles
	 * and the HUD.
	 *
	 * @param g graphics context from {@code Canvas.paint()}
	 */
	public final void drawGame(Graphics g)
	{
		// -- Draw the list of objects in Z order --
		GameEngine.fillScreen(0xFF00FF);
		map.draw(g);          // background / map layers
		drawTileLayer(g);               // all game objects sorted by Z
		drawHud(g);           // heads-up display on top
	}

	/**
	 * Clears the field and places the tiles listed in the pair table.
	 */
	final void initBoard()
	{
		Stats.values[5] = 0;

		// Clear the contents of the playing field
		for (int i = 0; i < 256; i++)
			tiles[i].active = false;

		// i steps by two through the pair table and also serves as the tile index, so only even
		// tiles 0 to 30 are used, the player tile among them.
		for (int i = 0; i < pairTable.length; i += 2)
		{
			// Spawn the tile type
			tiles[i].spawn(pairTable[i], 0, 0, 8);

			// Start its animation
			tiles[i].anim.play(pairTable[i + 1]);
		}
	}

	/**
	 * Draws the background and the animated tiles; once finished or confirmed
	 * stores the flags and starts the level transition.
	 *
	 * @param g graphics context from {@code Canvas.paint()}
	 */
	final void drawGameOver(Graphics g)
	{
		g.drawImage(menuImages.getImage(2), 0, 0, 20);
		for (int i = 0; i < 256; i++)
			if (tiles[i].active)
			{
				tiles[i].anim.update();
				tiles[i].draw(-56, 70);
			}

		if ((Stats.values[5] < 0) || (GameEngine.readByte(49) != 0 && GameEngine.currentKey == 53))
		{
			GameEngine.setFlag((byte) 1, '!');

			GameEngine.setFlag((byte) 1, '1');

			GameEngine.saveRecords();

			// Mode 9 restarts at level index 3, and other modes restart at the first level.
			levelIndex = (mode == 9) ? 3 : 0;

			BomberGame.requestState(17);
		}
	}

	/**
	 * With process set, the tiles are advanced, as during the iris frames. Otherwise active tiles
	 * are only made visible.
	 */
	private void drawScene(Graphics g, boolean process)
	{
		// -- Reset draw flags --
		for (int i = 0; i < 256; i++)
			if (tiles[i].active) if (process) tiles[i].tick();
				else tiles[i].hidden = false;
			else tiles[i].hidden = true;

		// -- Draw the list of objects in Z order --
		map.draw(g);
		drawTileLayer(g);
	}

	public final void drawFailIris(Graphics g)
	{
		BomberGame.blinkFrame = ++BomberGame.blinkFrame + (BomberGame.blinkFrame / 2);
		int dd = 160 - BomberGame.blinkFrame;
		dd /= 2;
		if (dd < 0)
		{
			GameEngine.fillScreen(0);
			if (++BomberGame.animFrame > 10)
			{
				// Lives drop below 0 only on the failure after the last spare one. In mode 9 lives
				// start at 0, so the first failure leads to screen 19.
				lives--;
				if (lives < 0)
					BomberGame.requestState(19);
				else restartLevel();
			}

			return;
		}

		drawScene(g, true);
		int x = map.shiftX - map.viewX * 20;
		int y = map.shiftY - map.viewY * 20;
		x += player.fields[4];
		y += player.fields[5];

		g.setColor(0);
		g.fillRect(x - 160, y - 160, 320, 160 - dd);
		g.fillRect(x - 160, y - 160, 160 - dd, 320);
		g.fillRect(x - 160, y + dd, 320, 160 - dd);
		g.fillRect(x + dd, y - 160, 160 - dd, 320);
	}

	private void drawHud(Graphics g)
	{
		g.drawImage(menuImages.getImage(5), 1, 2, 20);
		g.drawImage(menuImages.getImage(6), 39, 2, 20);
		g.drawImage(menuImages.getImage(1), 1, 17, 20);
		BomberGame.drawNumber(g, digitFont, 23, 2, lives, 0, false, 20, 8, 14);
		BomberGame.drawNumber(g, digitFont, 125, 2, score, 5, true, 24, 8, 14);
		BomberGame.drawNumber(g, digitFont, 57, 18, timer, 4, true, 24, 8, 14);
		if (boostTimer > 0) Tile.drawIcon(this.spriteBank, Tile.iconFrames[24], 98, 22);
		if (slowTimer > 0) Tile.drawIcon(this.spriteBank, Tile.iconFrames[27], 118, 22);
	}

	/**
	 * Scans the table for the first inactive Tile.
	 *
	 * @param caller name of the caller, unused
	 * @return link to free Tile or NULL
	 */
	final Tile findFreeTile(String caller)
	{
		for (int i = 0; i < 256; i++)
			if (!tiles[i].active) return tiles[i];
		return null;
	}

	public final void handleInput()
	{
		int state = player.fields[12];
		if (state == 2)
			return;

		int key = GameEngine.currentKey;
		// A held direction key overrides the pressed key, so movement repeats while it is held.
		// The other actions react only to presses.
		switch (GameEngine.lastKey)
		{
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			key = GameEngine.lastKey;
			break;
		}
		switch (key)
		{
		case -7:
		case 42:
		case 55:
			manager.screen.enter(3, false, false);
			break;
		case -6:
			BomberGame.requestState(20);
			break;
		case 53:
		case -5:
			// A bomb needs a free place in the bomb count, and only kind 101 may share the player's own cell, since
			// mask 16 is bit 101 - 'a'.
			if (this.bombCount < this.bombLimit && this.canMoveTo(this.player, this.player.fields[4] / 20, this.player.fields[5] / 20, 16) == 1)
				// Lay the bomb if a tile is free for it
				if (this.player.layBomb(this.strongFirstBomb ? (this.bombCount == 0 ? 29 : 28) : 28))
					// Count the bomb as out
					this.bombCount++;
			break;
		case 54:
		case -4:
			player.move(6);
			break;
		case -3:
		case 52:
			player.move(4);
			break;
		case -2:
		case 56:
			player.move(8);
			break;
		case 50:
		case -1:
			player.move(2);
			break;
		case 35:
		case 48:
		case 57:
			manager.screen.enter(4, false, false);
			break;
		default:
			// With no handled key, a player in state 1 falls back to its first animation.
			if (state == 1)
				player.anim.play(player.animation(0));
			break;
		}
	}

	public final void updateTiles()
	{
		timer--;

		// The timer is clamped at 0, and the timeout animation is restarted on every tick until
		// the player reaches state 2.
		if (timer <= 0)
		{
			timer = 0;
			if (player.fields[12] != 2) player.anim.play(Tile.timeoutAnims[player.type]);
		}

		// Speed Up timer
		if (boostTimer > 0) boostTimer--;

		// Slow Down timer
		if (slowTimer > 0) slowTimer--;

		// Stays true while no tile of kind 101 or type 18 is active
		boolean doorOpens = true;
		for (int i = 0; i < 256; i++)
		{
			if (tiles[i].active)
			{
				if (doorOpens && Tile.kinds[tiles[i].type] == 101) doorOpens = false;
				if (doorOpens && tiles[i].type == 18) doorOpens = false;
				tiles[i].tick();
			}
			else tiles[i].hidden = true;
		}
		if (doorOpens)
			// Trigger the first active tile of kind 100
		{
			for (int i = 0; i < 256; i++)
				if ((Tile.kinds[tiles[i].type] == 'd') && tiles[i].active)
				{
					tiles[i].anim.queue(7);
					break;
				}
		}
		for (int i = 0; i < 256; i++)
			// Check the moving tiles for collisions with the tiles they can hit
		{
			// 0xb0 selects kinds 101, 102 and 104 as movers. 0x4113a selects kinds 98, 100, 101,
			// 102, 105, 109 and 115 as targets.
			if (tiles[i].active && (1 << (Tile.kinds[tiles[i].type] - 'a') & 0xb0) != 0)
			{
				for (int j = 0; j < 256; j++)
				{
					if (i == j || !tiles[j].active || (1 << (Tile.kinds[tiles[j].type] - 'a') & 0x4113a) == 0) continue;
					Tile mover = tiles[i];
					Tile target = tiles[j];
					// The 18-pixel boxes start 10 pixels before the position, so tiles in
					// neighbouring cells, 20 pixels apart, never overlap.
					if (!GameEngine.rectsOverlap(mover.fields[4] - 10, mover.fields[5] - 10, 18, 18, target.fields[4] - 10, target.fields[5] - 10, 18, 18)) continue;
					tiles[i].collide(tiles[j]);
					// A mover removed by a collision checks no further targets.
					if (!tiles[i].active) break;
				}
			}
		}
		scrollView(player.fields[4], player.fields[5], Stats.values[2]);

		if ((player.fields[1] & 0x2) == 2) BomberGame.requestState(22);
	}

	/**
	 * Handles a pickup collision: increases the appropriate counter for keys / bombs
	 * or raises a power-up flag or timer, shows the help page for power-ups
	 * and removes the pickup tile.
	 *
	 * @param tile the collected Tile
	 */
	final void applyPickup(Tile tile)
	{
		GameEngine.pushScene(BomberGame.gameScene);

		// Types above 18 are power-ups and open the help page. Type 18, a key, is only counted.
		if (tile.type > 18)
		{
			this.lastType = tile.type;
			BomberGame.requestState(15);
		}

		switch (tile.type)
		{
		case 18:
			this.keyCount++;
			break;
		case 19:
			this.bombLimit++;
			break;
		case 20:
			Stats.values[3]++;
			break;
		case 21:
			this.doorOpen = true;
			break;
		case 22:
			Stats.values[2] = 5;
			break;
		case 23:
			this.passBombs = true;
			break;
		case 24:
			// Timers count updateTiles calls: 1000 for Speed Up and 400 for Slow Down.
			this.boostTimer = 1000;
			break;
		case 25:
			this.strongFirstBomb = true;
			break;
		case 26:
			this.hasShield = true;
			break;
		case 27:
			this.slowTimer = 400;
			break;
		default:
			;
		}

		tile.active = false;
	}

	/**
	 * Starts pushing the tile when the player stands in the same row or column
	 * and faces it; the tile takes over the player's direction.
	 *
	 * @param bomb the tile to push
	 */
	final void kick(Tile bomb)
	{
		// The tile cannot be pushed in state 1
		if (bomb.fields[12] == 1) return;

		// Tile cell in the field
		int bombCol = bomb.fields[4] / 20;
		int bombRow = bomb.fields[5] / 20;

		// Player cell in the field
		int playerCol = player.fields[4] / 20;
		int playerRow = player.fields[5] / 20;

		// Direction of the player
		int facing = player.fields[9];

		// Directions follow the keypad: 2 up, 4 left, 6 right, 8 down. The player must face the
		// tile along its row or column, at any distance.
		int move;
		move = 0;
		// Same column and the player faces the tile vertically
		if ((bombCol == playerCol) && ((bombRow < playerRow && facing == 2) || (bombRow > playerRow && facing == 8)))
			move = 1;

		// Same row and the player faces the tile horizontally
		if ((bombRow == playerRow) && ((bombCol < playerCol && facing == 4) || (bombCol > playerCol && facing == 6)))
			move = 1;

		if (move != 0)
		{
			player.anim.play(4);

			// Drive the animation
			bomb.fields[9] = facing;
			bomb.anim.play(bomb.animation(1));
		}
	}

	/**
	 * Checks whether {@code tile} may move {@code distance} cells in direction {@code dir}.
	 *
	 * @param tile     the tile to move
	 * @param dir      direction: 2 up, 4 left, 6 right, 8 down
	 * @param distance distance of the movement in cells
	 * @param mask     which tile kinds may share the target cell
	 * @return 1 if the target cell can be entered, otherwise 0
	 */
	final int probeDirection(Tile tile, int dir, int distance, int mask)
	{
		// No direction yet
		int res = 0;
		// We write the tile position
		int l = tile.fields[4] / 20;
		int t = tile.fields[5] / 20;

		switch (dir)
		{
		case 4:
			res = canMoveTo(tile, l - distance, t, mask);
			break;
		case 6:
			res = canMoveTo(tile, l + distance, t, mask);
			break;
		case 2:
			res = canMoveTo(tile, l, t - distance, mask);
			break;
		case 8:
			res = canMoveTo(tile, l, t + distance, mask);
			break;
		}

		// Any other direction leaves the result at 0.
		return res;
	}

	/**
	 * Checks whether a tile may occupy field cell {@code (col, row)} given
	 * movement {@code mask}. Performs the bounds check against the modifiable
	 * area, checks that the map tile is walkable and verifies that no other
	 * active tile of a kind outside the mask stands on the cell.
	 *
	 * @param tile     The tile which requests permission to exist in the cell
	 * @param col      calculated column
	 * @param row      calculated row
	 * @param mask     bitmask of the tile kinds that may share the cell; negative skips the tile check
	 * @return 1 if the cell is free, otherwise 0
	 */
	final int canMoveTo(Tile tile, int col, int row, int mask)
	{
		// If the cell is outside the modifiable area
		if (!GameEngine.insideRect(col, row, this.areaX, this.areaY, this.areaW, this.areaH)) return 0;

		// The address in a one - dimensional array
		int mapPos = col + row * this.map.mapWidth;

		// We read the tile
		byte tileValue = this.map.tileData[mapPos];

		// If the map tile cannot be walked on
		if ((TileMap.walkMasks[map.imageIndex] & (1 << tileValue)) == 0) return 0;

		if (mask < 0) return 1;

		// For all the tiles
		for (int k = 0; k < 256; k++)
			// If it is another active tile
			if (tile.index != k && this.tiles[k].active)
				// If it stands in the cell we are interested in
				if ((this.tiles[k].fields[4] / 20 == col)
					&& (this.tiles[k].fields[5] / 20 == row))
					// If its kind is not in the mask
					if ((mask & (1 << Tile.kinds[this.tiles[k].type] - 'a')) == 0) return 0;

		return 1;
	}

	/**
	 * Scrolls the map view toward (x, y) with the supplied maximum step size,
	 * so that the camera follows the player without showing the map edges.
	 *
	 * @param x    player X position
	 * @param y    player Y position
	 * @param step maximum scroll step per frame
	 * @return 1 if the view did not move, otherwise 0
	 */
	private int scrollView(int x, int y, int step)
	{
		int delta;

		int oldShiftX = map.shiftX;
		int oldShiftY = map.shiftY;
		// This converts the position to screen coordinates. The view scrolls only when the player
		// leaves the box x 48..79, y 56..103.
		x += this.map.shiftX - this.map.viewX * 20;
		y += this.map.shiftY - this.map.viewY * 20;

		if (x < 48)
		{
			// If the hero has come too close to the left border
			delta = Math.min(48 - x, step);
			map.shiftX += delta;

			// shiftX is kept within -32..0. Passing 0 moves the view one 20-pixel column left and
			// compensates, or clamps at the left edge.
			if (map.shiftX > 0)
			{
				if (map.viewX > 0)
				{
					map.scrollX(-1);
					map.shiftX -= 20;
				}
				else map.shiftX = 0;
			}
		}
		if (x >= 80)
		{
			// If the hero has come too close to the right border
			delta = Math.min(x - 80, step);
			map.shiftX -= delta;
			if (map.shiftX <= -32)
			{
				// Eight columns from viewX must stay within the map width, and nine rows in the
				// vertical case.
				if (map.viewX + 8 < map.mapWidth)
				{
					map.scrollX(1);
					map.shiftX += 20;
				}
				else map.shiftX = -32;
			}
		}
		if (y < 56)
		{
			// If the hero has come too close to the upper edge
			delta = Math.min(56 - y, step);
			map.shiftY += delta;
			if (map.shiftY > 0)
			{
				if (map.viewY > 0)
				{
					map.scrollY(-1);
					map.shiftY -= 20;
				}
				else map.shiftY = 0;
			}
		}
		if (y >= 104)
		{
			// If the hero has come too close to the lower edge
			delta = Math.min(y - 104, step);
			map.shiftY -= delta;
			if (map.shiftY <= -20)
			{
				if (map.viewY + 9 < map.mapHeight)
				{
					map.scrollY(1);
					map.shiftY += 20;
				}
				else map.shiftY = -20;
			}
		}
		// Returns 1 only when neither offset changed.
		if (oldShiftX == map.shiftX && oldShiftY == map.shiftY) return 1;
		else return 0;
	}
}
