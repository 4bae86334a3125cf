import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A list of texts: a count byte followed by that many UTF strings.
 */
public final class ImageBank {
	int count;
	private String[] texts;

	public ImageBank(final DataInputStream in) throws IOException {
		this.count = in.readUnsignedByte();
		this.texts = new String[this.count];
		for (int i = 0; i < this.count; ++i) {
			this.texts[i] = in.readUTF();
		}
	}

	public final String getText(final int n) {
		return this.texts[n];
	}

	/**
	 * The pieces of text between separators; a null text has no lines.
	 */
	public static String[] split(final String text, final String sep) {
		final Vector lines = new Vector();
		if (text != null) {
			int start = 0;
			for (int end; (end = text.indexOf(sep, start)) >= 0; start = end + sep.length()) {
				lines.addElement(text.substring(start, end));
			}
			lines.addElement(text.substring(start));
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
