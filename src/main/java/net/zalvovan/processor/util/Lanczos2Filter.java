package net.zalvovan.processor.util;

public class Lanczos2Filter
{
	/**
	 * Lanczos-2 function where a=2.
	 * 
	 * @param x
	 *            Value, can be positive or negative
	 * @return Function value
	 */
	private static double lanczos2(final double x)
	{
		// Kernel is sin(pi*x) * sin(pi*x/2) / ((pi*x)^2 / 2). At x = 0 this divides 0 by 0 and
		// returns NaN, so callers must never pass exactly zero.
		final double piMultiplied_x = Math.PI * x;
		return 2 * Math.sin(piMultiplied_x) * Math.sin(piMultiplied_x / 2) / (piMultiplied_x * piMultiplied_x);
	}

	private static double sumOfSquares(final double x, final double y)
	{
		return x * x + y * y;
	}

	/**
	 * Cache for better performance.
	 */
	private final FloatingPointCache cache;

	/**
	 * Linear Array with coefficients. Don't forget that image slice must be at least 8x8 in size before applying the kernel.<br>
	 * Coefficients look as in this example for a three-component kernel:<br>
	 * <tt>  1 2 3
	 * <br>  4 5 6
	 * <br>  7 8 9</tt>
	 * <p>
	 * I'm using 3.5 because normally you would operate your kernel from the upper-left corner, but I calculate it centered in its middle.
	 */
	private final double[] kernel;

	/**
	 * Constructor
	 */
	public Lanczos2Filter()
	{
		this.kernel = createLanczos2Kernel();
		cache = new FloatingPointCache();
	}

	/**
	 * Creates Lanczos-2 convolution kernel for 2D. Values outside the radius 2.0 stay zero.<br>
	 * 
	 * @return Array with kernel: double[64] = 8x8 convolution size
	 */
	private static double[] createLanczos2Kernel()
	{
		final double[] kernel = new double[8 * 8];
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				// Samples sit at the centre offsets -3.5..+3.5 halved, so x never hits 0 and the
				// NaN case cannot occur. Only taps whose halved distance lies inside radius 2 are
				// filled; the corners stay zero.
				if (sumOfSquares((x - 3.5) / 2, (y - 3.5) / 2) < 4.0) kernel[8 * y + x] = lanczos2((x - 3.5) / 2) * lanczos2((y - 3.5) / 2);
			}
		}
		return kernel;
	}

	/**
	 * Returns slice width which is used during processing (with included borders): 4x4 + 2 value border in each direction = 8x8
	 * 
	 * @param relevantSliceWidth
	 *            Width of out slice
	 * @return Processing slice width
	 */
	public static int getSliceWidth(final int relevantSliceWidth)
	{
		// Adds 6 to the width, three border samples on each side. For example, 2 becomes 8, the
		// kernel width.
		return relevantSliceWidth + 6;
	}

	/**
	 * Convolve slice with the kernel to return filtered (resized) center of the slice.
	 * <br>
	 * Kernel normalization coefficient is 0.24584804028751675
	 * 
	 * @param slice
	 *            Slice with 8x8 size
	 * @return Filtered value
	 */
	public int convolve(final short[] slice)
	{
		/**
		 * sum starts with slice[2] * kernel[2]; scalar product skips the zero coefficients 0, 1, 62 and 63.
		 */
		double sum = slice[2] * kernel[2];
		// The loop stops two short of the end, so indices 62 and 63 never contribute, and neither
		// do slice[0..1].
		final int length = kernel.length - 2;
		for (int i = 3; i < length; i++)
		{
			// The slice must hold at least 62 values; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			sum += slice[i] * kernel[i];
		}

		/**
		 * normalizing to (0;255) grayscale range
		 */
		return (int) Math.round(sum * 0.24584804028751675);
	}

	/**
	 * Interpolate by scaling kernel.
	 * 
	 * @param slice
	 *            One slice of at least 25 values (5x5).
	 * @param px
	 *            X relative pixel location.
	 * @param py
	 *            Y relative pixel location.
	 * @return Interpolated gray value.
	 */
	public double getInterpolatedValue(final short[] slice, final double px, final double py)
	{
		/**
		 * Create scaled kernel as a square array of 5x5=25 values; skipped values stay zero.
		 */
		final double[] scaledKernel = new double[5 * 5];
		double cacheValue;
		for (int y = 0; y < 5; y++)
		{
			for (int x = 0; x < 5; x++)
			{
				/**
				 * 1.5 is middle of the kernel, 6.0 is scale of the kernel.
				 */
				final double distanceSquare = sumOfSquares(6 * (x - 1.5 - px), 6 * (y - 1.5 - py));

				// Exact zero is handled here because lanczos2(0) would give NaN.
				if (distanceSquare == 0.0) /* origin of the kernel */
				{
					scaledKernel[5 * y + x] = 1.0;
					continue;
				}
				if (distanceSquare >= 196.0) // outside radius 14.0
				{
					continue;
				}

				/**
				 * cache or calculate Lanczos filter result
				 */
				cacheValue = cache.get(distanceSquare);
				// The cache is keyed by squared distance, so symmetric offsets share one computed
				// value.
				if (cache.isValidValue(cacheValue)) // Result is from cache
				{
					scaledKernel[5 * y + x] = cacheValue;
				} else
				// Need to calculate it
				{
					cacheValue = lanczos2(Math.sqrt(distanceSquare) / 7.0); // distance scaled so that radius 14 maps to 2
					// Once the cache is full, new values are still computed but no longer stored.
					if (!cache.isFull()) cache.put(distanceSquare, cacheValue); // put result into cache
					scaledKernel[5 * y + x] = cacheValue;
				}
			}
		}

		// Weighted sum normalized by the sum of weights
		double result = scaledKernel[0] * slice[0];
		double colorSum = scaledKernel[0];
		for (int i = 1; i < scaledKernel.length; i++)
		{
			result += scaledKernel[i] * slice[i];
			colorSum += scaledKernel[i];
		}
		// Dividing by the weight sum keeps a flat region at its own value even when some weights
		// are zero or negative.
		return result / colorSum;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		for (int y = 0; y < 8; y++)
		{
			builder.append('\n');
			for (int x = 0; x < 8; x++)
			{
				final double kernelValue = kernel[8 * y + x];
				if (kernelValue >= 0) builder.append('+');
				builder.append(String.format("%f", kernelValue)).append(", ");
			}
		}
		return builder.toString();
	}
}
