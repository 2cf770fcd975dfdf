package net.zalvovan.tools;

/**
 * Set of static methods that improve some color transformations, particularly from RGB into grayscale
 */
public final class ColorTransformation
{
	/**
	 * Look-up table with the channel values of the 216 web-safe colors.
	 */
	private static final byte[][] WEB_SAFE_VALUES = initializeChannelValues();

	/**
	 * Empty constructor.
	 */
	private ColorTransformation()
	{
	}

	private static byte[][] initializeChannelValues()
	{
		// Holds 6 levels per channel in steps of 51 (0, 51, ..., 255), giving 6^3 = 216 entries.
		final byte[][] webSafeValues = new byte[ColorChannel.values().length][216];
		int valueIndex = 0;
		for (int r = 0; r < 6; r++)
		{
			for (int g = 0; g < 6; g++)
			{
				for (int b = 0; b < 6; b++)
				{
					webSafeValues[ColorChannel.RED.ordinal()][valueIndex] = (byte) (r * 51);
					webSafeValues[ColorChannel.GREEN.ordinal()][valueIndex] = (byte) (g * 51);
					webSafeValues[ColorChannel.BLUE.ordinal()][valueIndex] = (byte) (b * 51);
					valueIndex++;
				}
			}
		}
		return webSafeValues;
	}

	/**
	 * Transforms RGB color values into grayscale.
	 * 
	 * @param r
	 *            Red color value.
	 * @param g
	 *            Green color value.
	 * @param b
	 *            Blue color value.
	 * @return 8-bit grayscale color value.
	 */
	public static int rgbToGray(final int r, final int g, final int b)
	{
		return rgbToDeepGray(r, g, b) >> 8;
	}

	/**
	 * Replaces the number value of the byte-component with a corresponding RGB value that is optimal and adjusted to an RGB palette of 216 web
	 * colors.
	 */
	public static int getComponentValue(final ColorChannel colorChannel, final byte weakRepresentation)
	{
		// Indices 216..255 fall outside the table and throw.
		return WEB_SAFE_VALUES[colorChannel.ordinal()][weakRepresentation & 255] & 255;
	}

	/**
	 * Converts RGB triplet to 16-bit gray.
	 * 
	 * @param r
	 *            Red channel
	 * @param g
	 *            Green channel
	 * @param b
	 *            Blue channel
	 * @return 16-bit gray value
	 */
	public static int rgbToDeepGray(final int r, final int g, final int b)
	{
		// The weights sum to 257, so white (255, 255, 255) gives 65535, exactly 16 bits.
		return 55 * r + 184 * g + 18 * b;
	}

	/**
	 * Calculates sum of absolute values of color difference with weights.
	 * 
	 * @param r1
	 *            Red color value 1
	 * @param g1
	 *            Green color value 1
	 * @param b1
	 *            Blue color value 1
	 * @param r2
	 *            Red color value 2
	 * @param g2
	 *            Green color value 2
	 * @param b2
	 *            Blue color value 2
	 * @return (2*abs(r1-r2) + 4*abs(g1-g2) + abs(b1-b2))
	 */
	public static int rgbDiff(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2)
	{
		return (Math.abs(r1 - r2) << 1) + (Math.abs(g1 - g2) << 2) + Math.abs(b1 - b2);
	}

	// RGB to luma (Y)
	public static int RGBtoY(final int r, final int g, final int b)
	{
		return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
	}

	// RGB to chroma U scaled to 0..255
	public static int RGBtoU(final int r, final int g, final int b)
	{
		// The endpoints are pinned so that pure blue and yellow reach 255 and 0 exactly, despite
		// rounding.
		if (r == 0 && g == 0 && b == 255)
		{
			return 255;
		}
		if (r == 255 && g == 255 && b == 0)
		{
			return 0;
		}
		// Divides by the full U span 222.36 to fit 0..255, with 128 as the neutral midpoint.
		return (int) Math.round(128 + ((-0.14714 * r) - (0.28886 * g) + (0.436 * b)) * 255 / 222.36);
	}

	// RGB to chroma V scaled to 0..255
	public static int RGBtoV(final int r, final int g, final int b)
	{
		if (r == 255 && g == 0 && b == 0)
		{
			return 255;
		}
		return (int) Math.round(128 + ((0.615 * r) - (0.51499 * g) - (0.10001 * b)) * 255 / 313.65);
	}

	// YUV to red, clamped to 0..255
	public static int YUVToR(final int y, final int v)
	{
		final int r = (int) Math.round(y + 1.13983 * (313.65 * (v - 128) / 255));
		if (r < 0)
		{
			return 0;
		}
		else if (r > 255)
		{
			return 255;
		}
		return r;
	}

	// YUV to green, clamped to 0..255
	public static int YUVToG(final int y, final int u, final int v)
	{
		final int g = (int) Math.round(y - 0.39465 * (222.36 * (u - 128) / 255) - 0.5806 * (313.65 * (v - 128) / 255));
		if (g < 0)
		{
			return 0;
		}
		else if (g > 255)
		{
			return 255;
		}
		return g;
	}

	// YUV to blue, clamped to 0..255
	public static int YUVToB(final int y, final int u)
	{
		final int b = (int) Math.round(y + 2.03211 * (222.36 * (u - 128) / 255));
		if (b < 0)
		{
			return 0;
		}
		else if (b > 255)
		{
			return 255;
		}
		return b;
	}

	/**
	 * Evaluates at x the parabola ((end - start) * x * x / 100 + (start * start - 255 * end) * x) / (start * (start - 255)).
	 */
	public static int parabola(final int start, final int end, final int x)
	{
		// Longs hold the squared term. start must not be 0 or 255, or the divisor is zero.
		return (int) (((end - start) * (long) x * x / 100L + (start * start - 255 * end) * ((long) x)) / (start * (start - 255)));
	}
}
