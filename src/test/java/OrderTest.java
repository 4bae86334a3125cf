/*
 * Checks the order pages that GameScreen opens over the menu (state 0x4401, with currentIndex
 * naming the page), how SmsSender's answer decides whether an order unlocks its row, and the
 * counters GameEngine keeps in saved data. Each test starts at the main menu on zeroed saved data,
 * so counts and unlocks begin from nothing. writeBits takes the value first, then the field and
 * slot that readBits reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Order pages, paid orders in tests, ids and saved data. */
public class OrderTest {
	@Before
	public void startAtTheMenu() throws Exception {
		Emulator.start();
		Emulator.set("GameEngine", "saveData", new byte[84]);
		Emulator.set("GameScreen", "state", 0);
		Emulator.toState(2);
	}

	@After
	public void unpaid() throws Exception {
		// The tests share one JVM and its statics, so the answer goes back to 3, which the unpaid
		// test expects, after any test that sets it to 2.
		Emulator.set("SmsSender", "answer", 3);
	}

	private static int bits(final int field, final int slot) throws Exception {
		return ((Integer) Emulator.call("GameEngine", "readBits", field, slot)).intValue();
	}

	@Test
	public void unpaidOrderIsRefusedAndClosingIsCounted() throws Exception {
		final int closes = bits(132, 0);
		Emulator.choose(0);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		assertEquals(2, Emulator.get("GameScreen", "currentIndex"));
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(3, Emulator.get("SmsSender", "sendState"));
		// The first SOFT_LEFT sends the order and leaves sendState 3; this second one closes the
		// page, which field 132 counts just like the SOFT_RIGHT close below, while slot 2 of field
		// 196 stays 0.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("GameScreen", "state", 0);
		assertEquals(closes + 1, bits(132, 0));
		assertEquals(0, bits(196, 2));
		Emulator.choose(1);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("GameScreen", "state", 0);
		assertEquals(closes + 2, bits(132, 0));
	}

	@Test
	public void paidOrderUnlocksItsRowOnce() throws Exception {
		Emulator.set("SmsSender", "answer", 2);
		final int purchases = bits(68, 0);
		Emulator.choose(1);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("SmsSender", "sendState", 5);
		// The sleep gives the game time to write the purchase count after sendState reaches 5.
		Thread.sleep(300);
		assertEquals(purchases + 1, bits(68, 0));
		assertEquals(1, bits(196, 1));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("GameScreen", "state", 0);
		// Now unlocked, the row starts classic play (state 10, mode 1) without the order page.
		Emulator.choose(1);
		Emulator.waitFor("BomberGame", "currentState", 10);
		assertEquals(1, Emulator.get(Emulator.play(), "mode"));
	}

	@Test
	public void multiMessageOrderSendsWhatIsLeftAndCountsEachMessage() throws Exception {
		Emulator.set("SmsSender", "answer", 2);
		// Item 2 costs two messages, and one of them was sent before.
		Emulator.call("GameEngine", "writeBits", 1, 833, 2);
		Emulator.choose(0);
		Emulator.waitFor("GameScreen", "state", 0x4401);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("SmsSender", "sendState", 5);
		assertEquals(2, bits(833, 2));
		assertEquals(1, bits(196, 2));
	}

	@Test
	public void savedDataSurvivesARestartAndTheFirstRunTimeIsKept() throws Exception {
		final Object screen = Emulator.type("GameScreen").getConstructors()[0].newInstance(Emulator.game());
		final int firstRun = bits(996, 0);
		assertNotEquals(0, firstRun);
		Emulator.call("GameEngine", "writeBits", 5, 196, 3);
		Emulator.call("GameEngine", "saveRecords");
		Emulator.set("GameEngine", "saveData", new byte[84]);
		Emulator.call("GameEngine", "loadRecords");
		assertEquals(5, bits(196, 3));
		Thread.sleep(200);
		// The first construction, on the data the @Before zeroed, left a nonzero first-run time;
		// this one, 200 ms later, must keep it.
		Emulator.type("GameScreen").getConstructors()[0].newInstance(Emulator.game());
		assertEquals(firstRun, bits(996, 0));
		assertEquals("001", Emulator.get(screen, "channelId"));
		assertEquals("000000", Emulator.get(screen, "subId"));
	}
}
