import java.io.DataInputStream;
import java.io.IOException;

/**
 * The points each sprite type is worth when a blast ends it: a count byte, then one short a type.
 */
public final class Status {
	final int[] points;

	public Status(final DataInputStream in) throws IOException {
		this.points = new int[in.readUnsignedByte()];
		for (int i = 0; i < this.points.length; ++i) {
			this.points[i] = in.readShort();
		}
	}
}
