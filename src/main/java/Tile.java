import java.io.DataInputStream;
import java.io.IOException;

/**
 * One of TileGame's 256 sprites. fields: [1] flags (2 ends play, 4 an open door), [4] x and [5] y,
 * the cell centre in map pixels, [6] speed, [7] and [8] the scripts' counters, [9] facing 2/4/6/8,
 * [10] frame, [11] frame ticks, [12] mode (1 moving, 2 out of play). Kinds: 'b' bricks, 'd' the
 * door, 'e' enemies, 'f' the player, 'h' flames, 'i' keys and power-ups, 's' bombs.
 */
public final class Tile {
	static byte[] kinds;
	static int[] iconFrames;
	static int[] timeoutAnims;
	/** The first frame of each type. */
	static int[] frames;
	/** The program each type runs for events 0 (start), 1 (move), 2 (hit). */
	private static int[][] programs;
	/** Per frame: sheet, x, y, width, height, and the offset of the sprite's centre. */
	private static short[][] frameData;
	private static final Tile[] all = new Tile[256];
	/** The kinds that may share a cell that the player or an enemy walks into. */
	private static final int PLAYER_PASS = 1 << 'd' - 'a' | 1 << 'e' - 'a' | 1 << 'h' - 'a' | 1 << 'i' - 'a';
	private static final int BOMB = 1 << 's' - 'a';

	private final TileGame game;
	int[] fields = new int[13];
	boolean active;
	boolean hidden;
	int nextInBucket;
	int type;
	int index;
	ScriptRunner anim;

	public Tile(final TileGame game, final int index) {
		this.game = game;
		this.index = index;
		Tile.all[index] = this;
		this.anim = new ScriptRunner(game);
		this.anim.bindTile(this);
	}

	static void load(final DataInputStream in) throws IOException {
		final int types = in.readUnsignedByte();
		Tile.kinds = new byte[types];
		Tile.iconFrames = new int[types];
		Tile.timeoutAnims = new int[types];
		Tile.frames = new int[types];
		Tile.programs = new int[types][3];
		for (int t = 0; t < types; ++t) {
			Tile.kinds[t] = in.readByte();
			Tile.iconFrames[t] = in.readUnsignedByte();
			Tile.timeoutAnims[t] = in.readUnsignedByte();
			Tile.frames[t] = in.readUnsignedByte();
			for (int e = 0; e < 3; ++e) {
				Tile.programs[t][e] = in.readUnsignedByte();
			}
		}
		Tile.frameData = new short[in.readUnsignedByte()][7];
		for (int f = 0; f < Tile.frameData.length; ++f) {
			for (int i = 0; i < 7; ++i) {
				Tile.frameData[f][i] = in.readShort();
			}
		}
		ScriptBase.programs = new short[in.readUnsignedByte()][][];
		for (int p = 0; p < ScriptBase.programs.length; ++p) {
			final short[][] code = new short[in.readUnsignedByte()][];
			for (int i = 0; i < code.length; ++i) {
				code[i] = new short[1 + in.readUnsignedByte()];
				for (int j = 0; j < code[i].length; ++j) {
					code[i][j] = in.readShort();
				}
			}
			ScriptBase.programs[p] = code;
		}
	}

	/** Draws frame with the sprite's centre at (x, y). */
	static void draw(final ImageBank2 bank, final int frame, final int x, final int y) {
		final short[] f = Tile.frameData[frame];
		GameEngine.drawClippedImage(bank.getImage(f[0]), x - f[5], y - f[6], f[1], f[2], f[3], f[4]);
	}

	/** Draws frame with its top left corner at (x, y). */
	static void drawIcon(final ImageBank2 bank, final int frame, final int x, final int y) {
		final short[] f = Tile.frameData[frame];
		GameEngine.drawClippedImage(bank.getImage(f[0]), x, y, f[1], f[2], f[3], f[4]);
	}

	final int animation(final int event) {
		return Tile.programs[this.type][event];
	}

	final void spawn(final int type, final int x, final int y, final int dir) {
		this.type = type;
		for (int i = 0; i < this.fields.length; ++i) {
			this.fields[i] = 0;
		}
		this.fields[4] = x;
		this.fields[5] = y;
		this.fields[9] = dir;
		this.fields[10] = Tile.frames[type];
		this.active = true;
		this.hidden = false;
		this.anim.play(animation(0));
	}

	final void tick() {
		this.anim.update();
		this.hidden = !this.active;
	}

	final void draw(final int vx, final int vy) {
		draw(this.game.spriteBank, this.fields[10], vx + this.fields[4], vy + this.fields[5]);
	}

	/** This moving tile (the player, an enemy or a flame) touches other. */
	final void collide(final Tile other) {
		if (this.fields[12] == 2 || other.fields[12] == 2) {
			return;
		}
		final int kind = Tile.kinds[this.type];
		final int otherKind = Tile.kinds[other.type];
		if (kind == 'h') {
			if (otherKind == 'f' && this.game.hasShield) {
				return;
			}
			if (otherKind == 'e') {
				this.game.score += this.game.status.points[other.type];
			}
			if (otherKind == 'b' || otherKind == 'e' || otherKind == 'f' || otherKind == 's') {
				other.setAnimation(2);
			}
		} else if (kind == 'e' && otherKind == 'f') {
			other.setAnimation(2);
		} else if (kind == 'f') {
			if (otherKind == 'e') {
				setAnimation(2);
			} else if (otherKind == 'i') {
				this.game.applyPickup(other);
			} else if (otherKind == 'd' && (this.game.doorOpen || (other.fields[1] & 4) != 0)) {
				this.fields[12] = 2;
				BomberGame.requestState(21);
			}
		}
	}

	/** Lays a bomb of itemType on this tile's cell; false when every tile is in use. */
	final boolean layBomb(final int itemType) {
		final Tile bomb = this.game.findFreeTile("layBomb");
		if (bomb == null) {
			return false;
		}
		bomb.spawn(itemType, this.fields[4] / 20 * 20 + 10, this.fields[5] / 20 * 20 + 10, this.fields[9]);
		return true;
	}

	/**
	 * One frame of walking towards dir: first onto the centre line of the cell, then on through
	 * the next cell if nothing blocks it. A bomb in the way is kicked.
	 */
	final void move(final int dir) {
		this.fields[9] = dir;
		if (this.fields[12] != 1) {
			this.anim.play(animation(1));
		}
		final int speed = Stats.values[2] + ((this.game.boostTimer > 0) ? 2 : 0) - ((this.game.slowTimer > 0) ? 2 : 0);
		final int dx = dx(dir);
		final int dy = dy(dir);
		final int col = this.fields[4] / 20;
		final int row = this.fields[5] / 20;
		final int offX = this.fields[4] - col * 20 - 10;
		final int offY = this.fields[5] - row * 20 - 10;
		final int across = (dx != 0) ? offY : offX;
		if (across != 0) {
			final int step = (across > 0) ? -Math.min(across, speed) : Math.min(-across, speed);
			this.fields[(dx != 0) ? 5 : 4] += step;
			return;
		}
		final int along = offX * dx + offY * dy;
		if (along >= 0 && this.game.canMoveTo(this, col + dx, row + dy,
				this.game.passBombs ? (Tile.PLAYER_PASS | Tile.BOMB) : Tile.PLAYER_PASS) == 0) {
			final Tile bomb = at(col + dx, row + dy, 's');
			if (bomb != null) {
				this.game.kick(bomb);
			}
			return;
		}
		final int step = (along < 0) ? Math.min(speed, -along) : speed;
		this.fields[4] += dx * step;
		this.fields[5] += dy * step;
	}

	final void setAnimation(final int event) {
		this.anim.play(animation(event));
	}

	final void setSpeed(final int speed) {
		this.fields[6] = speed;
	}

	/** Ends the tile; a bomb that ends frees its place in the player's bomb count. */
	final void destroy() {
		this.active = false;
		if (Tile.kinds[this.type] == 's') {
			--this.game.bombCount;
		}
	}

	/** 1 when this tile touches the player. */
	final int testContact() {
		final int[] p = this.game.player.fields;
		return GameEngine.rectsOverlap(this.fields[4] - 10, this.fields[5] - 10, 18, 18, p[4] - 10, p[5] - 10, 18, 18) ? 1 : 0;
	}

	/** Moves the tile its speed along its facing. */
	final void applyDirection() {
		this.fields[4] += dx(this.fields[9]) * this.fields[6];
		this.fields[5] += dy(this.fields[9]) * this.fields[6];
	}

	/** 1 when the cell ahead is free of walls and tiles. */
	final int testAhead() {
		return this.game.probeDirection(this, this.fields[9], 1, 0);
	}

	/**
	 * Bursts into flames on this cell and up to Stats.values[3] + extra cells each way. A wall
	 * stops the flames; a brick takes them and stops them.
	 */
	final void emit(final int extra) {
		final int col = this.fields[4] / 20;
		final int row = this.fields[5] / 20;
		flame(col, row);
		for (int dir = 2; dir <= 8; dir += 2) {
			for (int n = 1; n <= Stats.values[3] + extra; ++n) {
				final int c = col + dx(dir) * n;
				final int r = row + dy(dir) * n;
				if (this.game.canMoveTo(this, c, r, -1) == 0) {
					break;
				}
				flame(c, r);
				if (at(c, r, 'b') != null) {
					break;
				}
			}
		}
	}

	private void flame(final int col, final int row) {
		final Tile flame = this.game.findFreeTile("emit");
		if (flame != null) {
			flame.spawn(9, col * 20 + 10, row * 20 + 10, 8);
		}
	}

	private static Tile at(final int col, final int row, final int kind) {
		for (int i = 0; i < 256; ++i) {
			final Tile t = Tile.all[i];
			if (t.active && Tile.kinds[t.type] == kind && t.fields[4] / 20 == col && t.fields[5] / 20 == row) {
				return t;
			}
		}
		return null;
	}

	private static int dx(final int dir) {
		return (dir == 4) ? -1 : ((dir == 6) ? 1 : 0);
	}

	private static int dy(final int dir) {
		return (dir == 2) ? -1 : ((dir == 8) ? 1 : 0);
	}
}
