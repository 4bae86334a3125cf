import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameEngine once, shows it and runs its frame loop on its own thread.
 */
public final class Gamelet extends MIDlet {
	static Gamelet instance;
	private GameEngine engine;

	public Gamelet() {
		Gamelet.instance = this;
	}

	protected final void startApp() {
		if (this.engine == null) {
			this.engine = new GameEngine();
			Display.getDisplay(this).setCurrent(this.engine);
			new Thread(this.engine).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		GameEngine.requestQuit();
	}

	/**
	 * The application property named key, or dflt when the JAD and manifest have none.
	 */
	static String getProperty(final String key, final String dflt) {
		final String value = Gamelet.instance.getAppProperty(key);
		return (value == null) ? dflt : value;
	}
}
