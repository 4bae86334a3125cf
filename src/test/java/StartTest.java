import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The loading image, the sound question, then the title. */
public class StartTest {
	@Test
	public void enterTurnsSoundOnAndOpensTheTitle() throws Exception {
		Emulator.start();
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("BomberGame", "currentState", 0);
		assertEquals(100, Emulator.get("GameEngine", "soundVolume"));
	}
}
