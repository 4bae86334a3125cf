/*
 * Writes a temporary JAD with channel and sub ids and starts the game on it, checks the screen
 * holds those ids zero-padded, then opens the fifth menu row and checks that the left soft key
 * makes the game quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The zone page hands its address to the host; ids from the JAD. */
public class ZoneTest {
	@Test
	public void zoneAddressCarriesThePaddedIdsAndLeftSoftKeyHandsItOn() throws Exception {
		final File jad = File.createTempFile("ids", ".jad");
		final FileWriter out = new FileWriter(jad);
		out.write("CH-ID: 7\nSUB-ID: 42\n");
		out.close();
		Emulator.start("--propertiesjad", jad.getPath());
		final Object screen = Emulator.get(Emulator.game(), "screen");
		// The id 7 is padded to three digits.
		assertEquals("007", Emulator.get(screen, "channelId"));
		// The id 42 is padded to six digits.
		assertEquals("000042", Emulator.get(screen, "subId"));
		Emulator.toMenu();
		Emulator.set(Emulator.game(), "selected", 4);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("GameScreen", "state", 0x4405);
		assertEquals(6, Emulator.get(screen, "infoType"));
		Emulator.press(Emulator.SOFT_LEFT);
		// openUrl sets 2 only when platformRequest throws nothing.
		Emulator.waitFor("SmsSender", "sendState", 2);
		Thread.sleep(200);
		assertTrue(((Boolean) Emulator.get("GameEngine", "quit")).booleanValue());
	}
}
