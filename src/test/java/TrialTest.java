import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trial row, the intro and the level start. */
public class TrialTest {
	@Test
	public void trialPlaysOneLifeOfLevelFourAfterTheIntroAndThenLeavesTheMenu() throws Exception {
		Emulator.start();
		Emulator.toMenu();
		assertEquals(0, Emulator.get(Emulator.game(), "selected"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 10);
		final Object play = Emulator.play();
		assertEquals(9, Emulator.get(play, "mode"));
		assertEquals(0, Emulator.get(play, "lives"));
		// The intro's sprites run their programs until the player's sets the clock below 0.
		Thread.sleep(1000);
		final int[] clock = (int[]) Emulator.get("Stats", "values");
		final int x = ((int[]) Emulator.get(Emulator.get(play, "player"), "fields"))[4];
		Thread.sleep(500);
		assertEquals(true, ((int[]) Emulator.get(Emulator.get(play, "player"), "fields"))[4] > x && clock[5] > 0);
		Emulator.waitFor("BomberGame", "currentState", 17);
		assertEquals(3, Emulator.get(play, "levelIndex"));
		Emulator.waitFor("BomberGame", "currentState", 16);
		// Bricks fill the level's share of the free cells.
		int bricks = 0;
		for (final Object tile : (Object[]) Emulator.get(play, "tiles")) {
			if (((Boolean) Emulator.get(tile, "active")).booleanValue() && ((Integer) Emulator.get(tile, "type")).intValue() == 0) {
				++bricks;
			}
		}
		assertEquals(30 * ((Integer) Emulator.get(play, "freeCells")).intValue() / 100, bricks);
		// The saved flags drop the trial row from the menu.
		assertEquals(1, ((Byte) Emulator.call("GameEngine", "readByte", 33)).intValue());
	}
}
