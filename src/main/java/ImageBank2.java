import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A resource bank: entry n of bank b is the JAR resource /res/{b}{n}. Entries are read in order
 * (toImage, openStream) or by index (getImage, open). count is how many entries load reads and
 * cached how many images the cache holds.
 */
public final class ImageBank2 {
	private final char bank;
	private final int count;
	private final Image[] images;
	private int next;
	private DataInputStream stream;

	public ImageBank2(final char bank, final int count, final int cached) {
		this.bank = bank;
		this.count = count;
		this.images = new Image[cached];
	}

	/** The next entry as an image. */
	public final Image toImage() throws IOException {
		return readImage(this.next++);
	}

	/** The next entry as a stream; the previous one is closed. */
	public final DataInputStream openStream() throws IOException {
		return open(this.next++);
	}

	/** Entry n as a stream; the previous one is closed. */
	public final DataInputStream open(final int n) throws IOException {
		close();
		this.stream = new DataInputStream(getClass().getResourceAsStream("/res/" + this.bank + n));
		return this.stream;
	}

	public final void close() {
		try {
			if (this.stream != null) {
				this.stream.close();
			}
		} catch (IOException ex) {
		}
		this.stream = null;
	}

	/** Image n, read once and then kept in the cache. */
	public final Image getImage(final int n) {
		if (this.images[n] == null) {
			try {
				this.images[n] = readImage(n);
			} catch (IOException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		return this.images[n];
	}

	/** Drops every cached image but image n; -1 drops them all. */
	public final void unload(final int n) {
		for (int i = 0; i < this.images.length; ++i) {
			if (i != n) {
				this.images[i] = null;
			}
		}
	}

	/** Reads every image of the bank now. */
	public final void load() {
		for (int i = 0; i < this.count; ++i) {
			getImage(i);
		}
	}

	private Image readImage(final int n) throws IOException {
		return Image.createImage("/res/" + this.bank + n);
	}
}
