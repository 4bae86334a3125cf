/**
 * Stand-in for the operator's SMS billing service and WAP portal, which cannot be reached from
 * here. No order is ever paid: send always answers that the message failed. openUrl hands the
 * address to the host.
 */
public final class SmsSender {
	/** 0 idle, 1 sending, 2 done, 3 failed, 4 no SMS on this device. */
	static int sendState;

	/** The billing service's answer to an order: always 3, failed. */
	private static int answer = 3;

	static void send(final String number, final String text, final int count) {
		SmsSender.sendState = 1;
		if (SmsSender.answer == 2) {
			for (int i = 1; i <= count; ++i) {
				GameScreen.reportProgress(i, count);
			}
		}
		SmsSender.sendState = SmsSender.answer;
	}

	static void openUrl(final String url) {
		try {
			Gamelet.instance.platformRequest(url);
			SmsSender.sendState = 2;
		} catch (Exception ex) {
			SmsSender.sendState = 3;
		}
	}
}
