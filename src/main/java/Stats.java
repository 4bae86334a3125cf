/**
 * The scripts' globals: [2] walking and scrolling speed, [3] blast reach, [4] bomb fuse in frames,
 * [5] the intro's clock.
 */
public final class Stats {
	static int[] values;

	static void init() {
		Stats.values = new int[8];
	}
}
