import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound, read from /snd{id}.wav and played through the host's media player.
 */
public final class Scene {
	private final int id;
	private Player player;

	public Scene(final int id) {
		this.id = id;
	}

	/**
	 * True when the sound is ready to play; false where the host cannot play it.
	 */
	public final boolean prepare() {
		try {
			if (this.player == null) {
				final InputStream in = getClass().getResourceAsStream("/snd" + this.id + ".wav");
				this.player = Manager.createPlayer(in, "audio/x-wav");
				this.player.realize();
				this.player.prefetch();
			}
			return true;
		} catch (Exception ex) {
			this.player = null;
			return false;
		}
	}

	/** Plays the sound looped. */
	public final void start() throws Exception {
		this.player.setLoopCount(-1);
		this.player.start();
	}

	/** Plays the sound once. */
	public final void resume() throws Exception {
		this.player.setLoopCount(1);
		this.player.start();
	}

	public final void stop() throws Exception {
		this.player.stop();
	}
}
