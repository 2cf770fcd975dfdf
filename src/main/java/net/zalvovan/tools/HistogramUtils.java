/*
 * Counts pixel bytes per unsigned value and turns those counts into running totals.
 */
package net.zalvovan.tools;

import java.util.Arrays;

public final class HistogramUtils {

	private static final int HISTOGRAM_SIZE=256;

	private HistogramUtils() {
		super();}

	public static int[] createHistogram(byte[] pixels) {
		final int[] result=new int[HISTOGRAM_SIZE];
		Arrays.fill(result,0);
		for(int i=0;i<pixels.length;i++)
			result[pixels[i]&255]++;
		return result;}

	public static int[] createCumulativeHistogram(byte[] pixels) {
		final int[] result=createHistogram(pixels);
		// Afterwards entry i counts pixels with value at most i, and entry 255 equals
		// pixels.length.
		for(int i=1;i<HISTOGRAM_SIZE;i++)
			result[i]+=result[i-1];
		return result;}}
