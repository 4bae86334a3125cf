import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit row's info page, whose right soft key ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitRowShowsThePromotionAndRightSoftKeyQuits() throws Exception {
		Emulator.start();
		Emulator.toMenu();
		Emulator.set(Emulator.game(), "selected", 6);
		// A key held over several frames chooses the row but does not act on the page it opens.
		Emulator.hold(Emulator.FIRE, 400);
		Emulator.waitFor("GameScreen", "state", 0x4405);
		assertEquals(262, Emulator.get(Emulator.get(Emulator.game(), "screen"), "infoType"));
		assertEquals(0, Emulator.get("SmsSender", "sendState"));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue(((Boolean) Emulator.get("GameEngine", "quit")).booleanValue());
	}
}
