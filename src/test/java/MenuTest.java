/*
 * Drives the menus of the running MIDlet with Emulator's key presses and checks the fields they
 * change. Each test begins at the sound question, state 7, and the later ones reach the main menu,
 * state 2, through Emulator.toMenu, whose Enter leaves sound on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The sound question, the title, the main menu, help and the sound row. */
public class MenuTest {
	@Before
	public void startAtTheSoundQuestion() throws Exception {
		// start only runs the MIDlet on its first call, so the tests of this class share one game;
		// toState brings it back to the sound question whatever the last test left open.
		Emulator.start();
		Emulator.toState(7);
	}

	@Test
	public void rightSoftKeyTurnsSoundOffAndAnyKeyLeavesTheTitle() throws Exception {
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("BomberGame", "currentState", 0);
		assertEquals(0, Emulator.get("GameEngine", "soundVolume"));
		Emulator.press('#');
		Emulator.waitFor("BomberGame", "currentState", 2);
	}

	@Test
	public void menuSelectionWrapsAndScrolls() throws Exception {
		Emulator.toMenu();
		final Object game = Emulator.game();
		// By these asserts UP from the first row wraps to 6, the last, and DOWN from 6 wraps to 0.
		Emulator.press(Emulator.UP);
		assertEquals(6, Emulator.get(game, "selected"));
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Emulator.get(game, "selected"));
		Emulator.press(Emulator.DOWN);
		assertEquals(1, Emulator.get(game, "selected"));
	}

	@Test
	public void helpTurnsPagesAndStopsAtBothEnds() throws Exception {
		Emulator.toMenu();
		final Object game = Emulator.game();
		Emulator.set(game, "selected", 3);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 4);
		assertEquals(3, Emulator.get(game, "pageCount"));
		// Pages stop at both ends: three RIGHTs from page 0 end on 2, the last of the three, and
		// three LEFTs end on 0.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, Emulator.get(game, "page"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Emulator.get(game, "page"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("BomberGame", "currentState", 2);
	}

	@Test
	public void soundRowFlipsSoundAndItsLabel() throws Exception {
		Emulator.toMenu();
		final Object game = Emulator.game();
		Emulator.set(game, "selected", 5);
		// Sound is on after toMenu, so the first Enter turns it off and the second on again; each
		// sleep gives a frame time to act on the key, and the character at 27 of optionText
		// changes with it.
		Emulator.press(Emulator.FIRE);
		Thread.sleep(200);
		assertEquals(0, Emulator.get("GameEngine", "soundVolume"));
		assertEquals('\u5173', Emulator.get(game, "optionText").toString().charAt(27));
		Emulator.press(Emulator.FIRE);
		Thread.sleep(200);
		assertEquals(100, Emulator.get("GameEngine", "soundVolume"));
		assertEquals('\u5f00', Emulator.get(game, "optionText").toString().charAt(27));
	}
}
