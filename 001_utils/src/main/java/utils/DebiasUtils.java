package utils;

/**
 * Exceedance probabilities of forecast volumes.
 */
public class DebiasUtils {

	/**
	 * The volume at exceedance probability p, interpolated linearly between the points (pe[i],
	 * vol[i]), with vol ascending and pe descending; beyond either end, the end volume.
	 */
	public static double getFcstProb(double[] vol, double[] pe, double p) {
		int last = vol.length - 1;
		if (p >= pe[0])
			return vol[0];
		if (p <= pe[last])
			return vol[last];
		int i = 0;
		// The end checks above make this stop before the last point. Example: vol {10, 20, 30}, pe
		// {.75, .5, .25}, p .6 gives i 0 and 10 + 10 * .15 / .25 = 16.
		while (pe[i + 1] > p)
			i++;
		return vol[i] + (vol[i + 1] - vol[i]) * (pe[i] - p) / (pe[i] - pe[i + 1]);
	}

	/**
	 * The volume at 50% exceedance.
	 */
	public static double median(double[] vol, double[] pe) {
		return getFcstProb(vol, pe, .5);
	}
}
