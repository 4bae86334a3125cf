/*
 * Plays the classic game in the running MIDlet and checks walking, bombs and flames, enemies,
 * pickups, the door, game over, the HUD and the keys of play, by reading tile fields and TileGame
 * values through Emulator. Each setup buys the classic row if slot 1 of field 196 is still 0,
 * starts a game, waits for play (state 16), stops the frames and ends every tile but tile 0, the
 * player on cell 1, 1. Tests then spawn what they need and thaw the frames. A cell is 20 pixels,
 * so cell n has its centre at n * 20 + 10: cell 1 at 30, cell 6 at 130.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Play and the rules it rests on, in the classic game, unlocked by an order that the billing
 * stand-in answers as paid (set here, by the test). Each test starts a game, stops the frames,
 * clears the board but for the player at cell 1, 1 and places what it needs.
 */
public class PlayTest {
	private Object play;
	/**
	 * The player's own fields array, read live, so each frame's moves show: [1] flags, [4] x, [5]
	 * y.
	 */
	private int[] player;

	@Before
	public void startClassicGame() throws Exception {
		Emulator.start();
		Emulator.set("GameScreen", "state", 0);
		Emulator.toState(2);
		if (((Integer) Emulator.call("GameEngine", "readBits", 196, 1)).intValue() == 0) {
			// The paid answer holds only for this one order; it goes back to 3 so later orders
			// meet the unpaid one.
			Emulator.set("SmsSender", "answer", 2);
			Emulator.choose(1);
			Emulator.press(Emulator.SOFT_LEFT);
			Emulator.waitFor("SmsSender", "sendState", 5);
			Emulator.press(Emulator.SOFT_LEFT);
			Emulator.set("SmsSender", "answer", 3);
		}
		Emulator.choose(1);
		Emulator.waitFor("BomberGame", "currentState", 10);
		Thread.sleep(200);
		if (((Byte) Emulator.call("GameEngine", "readByte", 49)).intValue() != 0) {
			Emulator.press('5');
		}
		Emulator.waitFor("BomberGame", "currentState", 16);
		play = Emulator.play();
		player = fields(Emulator.get(play, "player"));
		freeze();
		final Object[] tiles = (Object[]) Emulator.get(play, "tiles");
		// The loop starts at 1 so that tile 0, the player, stays in play.
		for (int i = 1; i < 256; ++i) {
			Emulator.set(tiles[i], "active", Boolean.FALSE);
		}
	}

	private static void freeze() throws Exception {
		Emulator.set("GameScreen", "state", 1);
		// The sleep lets a frame already under way finish before the test changes tiles.
		Thread.sleep(150);
	}

	private static void thaw() throws Exception {
		Emulator.set("GameScreen", "state", 0);
	}

	private static int[] fields(final Object tile) throws Exception {
		return (int[]) Emulator.get(tile, "fields");
	}

	private Object spawn(final int type, final int col, final int row) throws Exception {
		final Object tile = Emulator.call(play, "findFreeTile", "test");
		// Facing 8 is down, since dy gives +1 for 8.
		Emulator.call(tile, "spawn", type, col * 20 + 10, row * 20 + 10, 8);
		return tile;
	}

	private int count(final int type) throws Exception {
		int n = 0;
		for (final Object tile : (Object[]) Emulator.get(play, "tiles")) {
			if (((Boolean) Emulator.get(tile, "active")).booleanValue() && ((Integer) Emulator.get(tile, "type")).intValue() == type) {
				++n;
			}
		}
		return n;
	}

	private static boolean active(final Object tile) throws Exception {
		return ((Boolean) Emulator.get(tile, "active")).booleanValue();
	}

	private int value(final String field) throws Exception {
		return ((Integer) Emulator.get(play, field)).intValue();
	}

	@Test
	public void walkingGoesCellToCellUntilAWallOrBrickAndTheViewFollows() throws Exception {
		spawn(0, 7, 1);
		thaw();
		Emulator.hold(Emulator.UP, 400);
		// UP leaves y on 30, the centre of row 1, so the cell above does not let the player on.
		assertEquals(30, player[5]);
		Emulator.hold(Emulator.RIGHT, 3000);
		// The brick at cell 7 stops the player on the centre of cell 6.
		assertEquals(130, player[4]);
		// Walking right has scrolled the view off column 0.
		assertTrue(((Integer) Emulator.get(Emulator.get(play, "map"), "viewX")).intValue() > 0);
		// The pillar at cell 6, 2 blocks the way down.
		Emulator.hold(Emulator.DOWN, 300);
		assertEquals(30, player[5]);
	}

	@Test
	public void mapReadsAStreamThatArrivesInPiecesAndItsViewStartsAtTheAskedCell() throws Exception {
		final Object wide = map(12, 11);
		Emulator.call(wide, "centerOn", 3, 2);
		assertEquals(3, Emulator.get(wide, "viewX"));
		assertEquals(2, Emulator.get(wide, "viewY"));
		// Past the far edges the view stops where the window still lies inside the map.
		Emulator.call(wide, "centerOn", 9, 9);
		// The window is 8 by 9, so the furthest start is 12 - 8 = 4 columns and 11 - 9 = 2 rows.
		assertEquals(4, Emulator.get(wide, "viewX"));
		assertEquals(2, Emulator.get(wide, "viewY"));
		// A map smaller than the 8 by 9 window is drawn from its own cells only.
		final Object small = map(5, 4);
		Emulator.call(small, "centerOn", 0, 0);
		for (final byte cell : (byte[]) Emulator.get(small, "tileData")) {
			assertEquals(2, cell);
		}
	}

	/** A map of width x height cells of tile 2, from a stream that hands over one byte a read. */
	private Object map(final int width, final int height) throws Exception {
		// Byte 0 stays zero, byte 1 is the width and byte 2 the height, then one byte for each
		// cell: 3 + 12 * 11 = 135 bytes for the wide map.
		final byte[] data = new byte[3 + width * height];
		data[1] = (byte) width;
		data[2] = (byte) height;
		Arrays.fill(data, 3, data.length, (byte) 2);
		final InputStream trickle = new ByteArrayInputStream(data) {
			// Each read hands over at most one byte, so TileMap's constructor must keep reading
			// until it has the whole map.
			public synchronized int read(final byte[] b, final int off, final int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		return Emulator.type("TileMap").getConstructors()[0].newInstance(play, new DataInputStream(trickle));
	}

	@Test
	public void bombBurstsIntoFlamesThatWallsStopAndBricksTake() throws Exception {
		final Object brick = spawn(1, 2, 1);
		// With bombLimit 1 only one bomb may be out, so the '5' press below must leave the bomb
		// count at one.
		Emulator.set(play, "bombLimit", 1);
		thaw();
		Emulator.press(Emulator.FIRE);
		assertEquals(1, count(28));
		assertEquals(1, value("bombCount"));
		Emulator.hold(Emulator.DOWN, 1500);
		Emulator.press('5');
		assertEquals(1, count(28));
		// Waits up to 2 seconds, 100 times 20 ms, for the fuse to end in flames, type 9.
		for (int i = 0; i < 100 && count(9) == 0; ++i) {
			Thread.sleep(20);
		}
		// Reach 2: the cell itself, down two cells, right onto the brick; the walls stop the rest.
		assertEquals(4, count(9));
		// Tile.destroy lowers bombCount when a bomb ends, so it is back to 0.
		assertEquals(0, value("bombCount"));
		Thread.sleep(1500);
		assertEquals(0, count(9));
		assertTrue(!active(brick));
	}

	@Test
	public void bombsSetEachOtherOffAndKillEnemiesForPoints() throws Exception {
		// The first bomb at column 5 goes off at once, since its hit program (event 2) is played;
		// with reach 2 its flames get to the second at column 7, whose flames get to the enemy at
		// column 9. Tile.collide adds status.points of the enemy's type to score, 100 here.
		final Object first = spawn(28, 5, 1);
		final Object second = spawn(28, 7, 1);
		final Object enemy = spawn(2, 9, 1);
		Emulator.call(enemy, "setSpeed", 0);
		Emulator.call(Emulator.get(enemy, "anim"), "play", 0);
		Emulator.call(second, "setAnimation", 0);
		fields(first)[7] = 1;
		Emulator.call(Emulator.get(first, "anim"), "play", Emulator.call(first, "animation", 2));
		thaw();
		Thread.sleep(1000);
		assertTrue(!active(second));
		assertTrue(!active(enemy));
		assertEquals(100, value("score"));
	}

	@Test
	public void enemiesWanderAndEndThePlayersLifeOnTouch() throws Exception {
		// Type 4 starts on cell 9, 5, at 190, 110; after 1.5 s it only has to be somewhere else.
		final int[] enemy = fields(spawn(4, 9, 5));
		thaw();
		Thread.sleep(1500);
		assertTrue(enemy[4] != 190 || enemy[5] != 110);
		freeze();
		// 30, 40 is 10 pixels below the player's centre, so the two touch.
		enemy[4] = 30;
		enemy[5] = 40;
		thaw();
		// State 22 comes with the player's flag 2, which ends play, set; the game then goes on at
		// state 17 with lives at 1.
		Emulator.waitFor("BomberGame", "currentState", 22);
		assertEquals(2, player[1] & 2);
		Emulator.waitFor("BomberGame", "currentState", 17);
		assertEquals(1, value("lives"));
	}

	@Test
	public void powerUpOpensItsHelpPageAndTakesEffect() throws Exception {
		final int reach = ((int[]) Emulator.get("Stats", "values"))[3];
		final Object powerUp = spawn(20, 2, 1);
		thaw();
		// The power-up is the next cell right, so 300 ms of walking reaches it; the pickup opens
		// its help page, state 15, and adds one to the blast reach in Stats.values[3].
		Emulator.hold(Emulator.RIGHT, 300);
		Emulator.waitFor("BomberGame", "currentState", 15);
		assertTrue(!active(powerUp));
		assertEquals(reach + 1, ((int[]) Emulator.get("Stats", "values"))[3]);
		// '1' leaves the help page open; Enter closes it and play goes on.
		Emulator.press('1');
		assertEquals(15, Emulator.get("BomberGame", "currentState"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 16);
	}

	@Test
	public void powerUpsGiveWhatTheirNamesSay() throws Exception {
		// applyPickup is called directly, so where the two stand makes no difference; Enter then
		// closes the help page before play.
		Emulator.call(play, "applyPickup", spawn(25, 5, 5));
		Emulator.call(play, "applyPickup", spawn(23, 5, 5));
		thaw();
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 16);
		// 25: the first bomb of the level is the stronger one.
		Emulator.press(Emulator.FIRE);
		assertEquals(1, count(29));
		// 23: the player walks over bombs.
		Emulator.hold(Emulator.RIGHT, 400);
		Emulator.hold(Emulator.LEFT, 600);
		// Back on 30, the centre of cell 1, across the bomb laid there: with passBombs set,
		// Tile.move lets the player into a bomb's cell.
		assertEquals(30, player[4]);
	}

	@Test
	public void walkingIntoAFacedBombKicksItUntilSomethingStopsIt() throws Exception {
		final int[] bomb = fields(spawn(28, 3, 1));
		spawn(1, 8, 1);
		thaw();
		// Walking into the bomb's cell makes Tile.move call game.kick; the sleep gives the bomb
		// time to slide until the brick stops it.
		Emulator.hold(Emulator.RIGHT, 900);
		Thread.sleep(2500);
		// The brick at cell 8 stops the bomb on cell 7.
		assertEquals(150, bomb[4]);
		assertTrue(player[4] < 150);
	}

	@Test
	public void doorOpensWithNoEnemyOrKeyLeftAndLeadsToTheNextLevel() throws Exception {
		// The door opens, flag 4 in its fields[1], only once neither the key nor the enemy is
		// active.
		final int[] door = fields(spawn(10, 3, 1));
		final Object key = spawn(18, 9, 9);
		final Object enemy = spawn(2, 13, 11);
		Emulator.call(Emulator.get(enemy, "anim"), "play", 0);
		thaw();
		Thread.sleep(500);
		assertEquals(0, door[1] & 4);
		Emulator.set(key, "active", Boolean.FALSE);
		Thread.sleep(500);
		assertEquals(0, door[1] & 4);
		Emulator.set(enemy, "active", Boolean.FALSE);
		Thread.sleep(500);
		assertEquals(4, door[1] & 4);
		final int level = value("levelIndex");
		// Walking right reaches the open door; Tile.collide sets the player's mode to 2 and
		// requests state 21, after which the next level starts at 17.
		Emulator.hold(Emulator.RIGHT, 800);
		Emulator.waitFor("BomberGame", "currentState", 21);
		Emulator.waitFor("BomberGame", "currentState", 17);
		assertEquals(level + 1, value("levelIndex"));
	}

	@Test
	public void doorOfTheTenthLevelLeadsToTheAllClearScreen() throws Exception {
		// levelIndex counts from 0, so 9 is the tenth level; the cleared board has no enemy or
		// key, so the door opens and leads to the all-clear screen, state 18.
		Emulator.set(play, "levelIndex", 9);
		spawn(10, 2, 1);
		thaw();
		Emulator.hold(Emulator.RIGHT, 500);
		Emulator.waitFor("BomberGame", "currentState", 18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 2);
	}

	@Test
	public void lastLifeLostByTheTimerShowsGameOverWithTheReviveOrder() throws Exception {
		// With timer 2 the time runs out at once and with lives 0 that ends the game: state 22,
		// then game over, 19, whose SOFT_LEFT opens order page 5.
		Emulator.set(play, "lives", 0);
		Emulator.set(play, "timer", 2);
		thaw();
		Emulator.waitFor("BomberGame", "currentState", 22);
		Emulator.waitFor("BomberGame", "currentState", 19);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		assertEquals(5, Emulator.get("GameScreen", "currentIndex"));
		// Closing the order page returns to game over, not play; SOFT_RIGHT there goes to the
		// menu.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("GameScreen", "state", 0);
		assertEquals(19, Emulator.get("BomberGame", "currentState"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("BomberGame", "currentState", 2);
	}

	@Test
	public void hudCountsTheTimeDownAndShowsTheSpeedIconsWhileTheirTimersRun() throws Exception {
		// A running boostTimer shows its icon at 106, 30; the pixel at 126, 30 only takes the slow
		// icon's colour once slowTimer runs too.
		Emulator.set(play, "boostTimer", 100);
		thaw();
		final int timer = value("timer");
		Thread.sleep(500);
		assertTrue(value("timer") < timer);
		assertEquals(0x00CED1, Emulator.pixel(106, 30));
		assertTrue(Emulator.pixel(126, 30) != 0x708090);
		Emulator.set(play, "slowTimer", 100);
		Thread.sleep(300);
		assertEquals(0x708090, Emulator.pixel(126, 30));
	}

	@Test
	public void pauseMenuContinuesAndPlayKeysOpenTheOrderPages() throws Exception {
		thaw();
		// In play '*' opens order page 3 and '#' page 4, each closed by SOFT_RIGHT; SOFT_LEFT
		// opens the pause menu, state 20, where Enter on the first row opens page 4, closing it
		// returns to the pause menu, and the row two DOWNs lower resumes play.
		Emulator.press('*');
		Emulator.waitFor("GameScreen", "state", 0x4401);
		assertEquals(3, Emulator.get("GameScreen", "currentIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("GameScreen", "state", 0);
		Emulator.press('#');
		Emulator.waitFor("GameScreen", "state", 0x4401);
		assertEquals(4, Emulator.get("GameScreen", "currentIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("GameScreen", "state", 0);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("BomberGame", "currentState", 20);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		assertEquals(4, Emulator.get("GameScreen", "currentIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("GameScreen", "state", 0);
		assertEquals(20, Emulator.get("BomberGame", "currentState"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 16);
	}
}
