package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.GradientAnalyzer;
import net.zalvovan.processor.util.GradientStatistic;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.CubicInterpolator;
import net.zalvovan.tools.GaussianUnsharpMask;
import net.zalvovan.tools.ProgressLog;
import net.zalvovan.tools.TwelveBitArray;

/**
 * <p>
 * Image upscaler using diagonal gradients, blended with bicubic interpolation, within a 2x2 interpolation scheme.
 * </p>
 * <p>
 * An input image of size {@code w}x{@code h} pixels is scaled to an image of output size 2{@code w}x2{@code h} pixels.
 * </p>
 *
 */
public class DiamondUpscalerProcessor implements ProcessorInterface {
	private final ProcessorListener processorListener;
	private final BufferedImage image;
	private final GradientAnalyzer gradientMonitor;
	private final CubicInterpolator cubicInterpolator;
	private final BilinearInterpolator bilinearInterpolator;
	private final GradientStatistic stats;
	private final GaussianUnsharpMask sharpen;

	public DiamondUpscalerProcessor(final ProcessorListener processorListener, final BufferedImage image, final boolean collectStats, final boolean sharpenOutput) {
		this.processorListener = processorListener;
		this.image = image;
		this.stats = collectStats ? new GradientStatistic() : null;
		this.sharpen = sharpenOutput ? new GaussianUnsharpMask(8) : null;
		this.gradientMonitor = new GradientAnalyzer();
		this.cubicInterpolator = new CubicInterpolator();
		this.bilinearInterpolator = new BilinearInterpolator();
	}



	private final static class BilinearInterpolator {
		// Pixel Blocs dimensions:
		// 2x2
		private final short[] pixelBloc2x2 = new short[4];

		// Bilinear values to compute
		private final double[] bilinearResult = new double[4];

		public BilinearInterpolator() {
		}

		/**
		 * Return the bilinear values of the 4 subpixels between the pixel at {@code index} and its top and left
		 * neighbours.
		 *
		 * @param pixels input values
		 * @param index index of the center pixel in the pixel array
		 * @param width width of a line in the pixel array
		 * @return Interpolated subpixel values.
		 */
		public double[] getSubPixelValue(final byte[] pixels, final int index, final int width) {
			pixelBloc2x2[0] = (short) (pixels[index - width - 1] & 0xFF);
			pixelBloc2x2[1] = (short) (pixels[index - width] & 0xFF);
			pixelBloc2x2[2] = (short) (pixels[index - 1] & 0xFF);
			pixelBloc2x2[3] = (short) (pixels[index] & 0xFF);

			bilinearResult[0] = ImageUtils.bilinear(pixelBloc2x2, 0.25, 0.25);
			bilinearResult[1] = ImageUtils.bilinear(pixelBloc2x2, 0.75, 0.25);
			bilinearResult[2] = ImageUtils.bilinear(pixelBloc2x2, 0.25, 0.75);
			bilinearResult[3] = ImageUtils.bilinear(pixelBloc2x2, 0.75, 0.75);
			return bilinearResult;
		}
	}


	/**
	 * @param width width of the source image
	 * @return width of a line of the gradient analysis slice, margins included.
	 */
	private static final int getGradientSliceWidth(final int width) {
		// Two margin columns on the left and three on the right, so that a 6-wide window starting
		// at slice column x covers source columns x-2 to x+3. Example: width 100 gives 105 bytes
		// per slice line.
		return width + 5;
	}

	private static final void rgbArrayCopy(final byte[][] source, final int sourceOffset, final byte[][] target, final int targetOffset, final int length) {
		for (int i = 0; i < source.length; i++) {
			System.arraycopy(source[i], sourceOffset, target[i], targetOffset, length);
		}
	}

	/**
	 * Copy pixel at position {@code rgb[][from]} to position {@code rgb[][to]}
	 *
	 * @param rgb input/output array of pixel positions of all RGB channels
	 * @param from index of the pixel to copy
	 * @param to target index of the copied pixel value
	 */
	private static final void rgbPixelCopy(final byte[][] rgb, final int from, final int to) {
		for (int i = 0; i < rgb.length; i++) {
			rgb[i][to] = rgb[i][from];
		}
	}

	/**
	 * Fills six slice lines with source rows row-2 to row+3, each padded by repeating its edge
	 * pixels. Rows above the image repeat row 0 and rows below it repeat the last row. The slice
	 * must hold 6 * (width + 5) bytes per channel.
	 */
	private static final void setGradientImageSlice(final byte[][] source, final int row, final int width, final byte[][] out) {
		final int gradientSliceWidth = getGradientSliceWidth(width);
		final int edgeSize = 2; // number of pixels for which we don't have neighbours

		// Line (row - 2)
		int sourceOffset = (row - 2) * width;
		int outOffset = 0;

		// in Top edge of the picture, we duplicate the first line
		if (sourceOffset > 0) {
			// When row is 0 or 1 the offset is zero or negative, so row 0 is copied in its place.
			rgbArrayCopy(source, sourceOffset, out, edgeSize, width);
		} else {
			rgbArrayCopy(source, 0, out, edgeSize, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 2);
		// Both left margin pixels repeat the first real pixel of the line.
		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeSize + width - 1, outOffset + edgeSize + width);
		// The first right margin pixel copies the last real pixel; the next two copy that margin
		// pixel, so all three hold the same value.
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 1);
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 2);

		// Line (row - 1)
		sourceOffset += width;
		outOffset += gradientSliceWidth;
		if (sourceOffset > 0) {
			rgbArrayCopy(source, sourceOffset, out, outOffset + edgeSize, width);
		} else {
			rgbArrayCopy(source, 0, out, outOffset + edgeSize, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 2);

		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeSize + width - 1, outOffset + edgeSize + width);
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 1);
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 2);

		// Line (row)
		sourceOffset += width;
		outOffset += gradientSliceWidth;
		// Line (row) always exists, so it needs no clamping.
		rgbArrayCopy(source, sourceOffset, out, outOffset + edgeSize, width);

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 2);
		rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeSize + width - 1, outOffset + edgeSize + width);
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 1);
		rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 2);

		// Line (row + 1) to Line (row + 3)
		for (int l = 3; l < 6; l++) {
			sourceOffset += width;
			outOffset += gradientSliceWidth;
			// Offsets at or past the start of the last source row are replaced by the last row.
			// The last row itself is also taken through this branch, which gives the same data.
			if (sourceOffset < source[0].length - width) {
				rgbArrayCopy(source, sourceOffset, out, outOffset + edgeSize, width);
			} else {
				rgbArrayCopy(source, source[0].length - width, out, outOffset + edgeSize, width);
			}

			// Then we handle the left and right margins for each line :
			// 1. Left margin from right side to left side
			rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 2);
			rgbPixelCopy(out, outOffset + edgeSize, outOffset + edgeSize - 1);

			// 2. Right margin from left side to right side
			rgbPixelCopy(out, outOffset + edgeSize + width - 1, outOffset + edgeSize + width);
			rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 1);
			rgbPixelCopy(out, outOffset + edgeSize + width, outOffset + edgeSize + width + 2);
		}
	}

	/**
	 * Reads a 6x6 window per channel whose top-left is slice column x, which is source column x-2,
	 * on slice line 0 (source row y-2). A new array is allocated for every call. The width
	 * argument must be the slice width, not the source width.
	 */
	private static final short[][] createPixelBlocFromImageSlice(final byte[][] rgb, final int x, final int width) {
		final short[][] pixelBloc = new short[rgb.length][];
		short[] array;
		int index;
		for (int i = 0; i < pixelBloc.length; i++) {
			index = x;
			pixelBloc[i] = GradientAnalyzer.createPixelBloc();
			array = pixelBloc[i];
			// line 0
			array[0] = (short) (rgb[i][index] & 0xFF);
			array[1] = (short) (rgb[i][index + 1] & 0xFF);
			array[2] = (short) (rgb[i][index + 2] & 0xFF);
			array[3] = (short) (rgb[i][index + 3] & 0xFF);
			array[4] = (short) (rgb[i][index + 4] & 0xFF);
			array[5] = (short) (rgb[i][index + 5] & 0xFF);

			// line 1
			index += width;
			array[6] = (short) (rgb[i][index] & 0xFF);
			array[7] = (short) (rgb[i][index + 1] & 0xFF);
			array[8] = (short) (rgb[i][index + 2] & 0xFF);
			array[9] = (short) (rgb[i][index + 3] & 0xFF);
			array[10] = (short) (rgb[i][index + 4] & 0xFF);
			array[11] = (short) (rgb[i][index + 5] & 0xFF);

			// line 2
			index += width;
			array[12] = (short) (rgb[i][index] & 0xFF);
			array[13] = (short) (rgb[i][index + 1] & 0xFF);
			array[14] = (short) (rgb[i][index + 2] & 0xFF);
			array[15] = (short) (rgb[i][index + 3] & 0xFF);
			array[16] = (short) (rgb[i][index + 4] & 0xFF);
			array[17] = (short) (rgb[i][index + 5] & 0xFF);

			// line 3
			index += width;
			array[18] = (short) (rgb[i][index] & 0xFF);
			array[19] = (short) (rgb[i][index + 1] & 0xFF);
			array[20] = (short) (rgb[i][index + 2] & 0xFF);
			array[21] = (short) (rgb[i][index + 3] & 0xFF);
			array[22] = (short) (rgb[i][index + 4] & 0xFF);
			array[23] = (short) (rgb[i][index + 5] & 0xFF);

			// line 4
			index += width;
			array[24] = (short) (rgb[i][index] & 0xFF);
			array[25] = (short) (rgb[i][index + 1] & 0xFF);
			array[26] = (short) (rgb[i][index + 2] & 0xFF);
			array[27] = (short) (rgb[i][index + 3] & 0xFF);
			array[28] = (short) (rgb[i][index + 4] & 0xFF);
			array[29] = (short) (rgb[i][index + 5] & 0xFF);

			// line 5
			index += width;
			array[30] = (short) (rgb[i][index] & 0xFF);
			array[31] = (short) (rgb[i][index + 1] & 0xFF);
			array[32] = (short) (rgb[i][index + 2] & 0xFF);
			array[33] = (short) (rgb[i][index + 3] & 0xFF);
			array[34] = (short) (rgb[i][index + 4] & 0xFF);
			array[35] = (short) (rgb[i][index + 5] & 0xFF);
		}

		return pixelBloc;
	}


	/**
	 * Return clamped result in an integer range of values, delimited by {@code 0} and {@code 255}.
	 *
	 * @param v original value to clamp.
	 * @return clamped result in the range [0,255]
	 */
	private static final int clamp(final short v) {
		// Only the 8-to-15 bit field unpacked in execute reaches this overload, and it may be
		// negative after the sign extension of the short cast.
		if (v < 0) {
			return 0;
		} else if (v > 255) {
			return 255;
		} else {
			return v;
		}
	}

	/**
	 * Return rounded and clamped result in a range of values, delimited by {@code 0} and {@code 255}.
	 *
	 * @param v original value to clamp.
	 * @return clamped result in the range [0,255]
	 */
	private static final int clamp(final double v) {
		// Rounding comes before clamping, so 254.5 becomes 255 and -0.4 becomes 0.
		final long rounded = Math.round(v);
		if (rounded < 0) {
			return 0;
		} else if (rounded > 255) {
			return 255;
		} else {
			return (int) rounded;
		}
	}


	/**
	 * @param width width of the source image
	 * @return width of a line of the cubic interpolation slice, margins included.
	 */
	private static final int getCubicSliceWidth(final int width) {
		// Two margin columns on each side; a 4-wide window starting at slice column x covers
		// source columns x-2 to x+1 or, shifted by one, x-1 to x+2.
		return width + 4;
	}

	/**
	 * Fills five slice lines with source rows row-2 to row+2, each padded by repeating its edge
	 * pixels. Rows outside the image repeat the first or last row. The slice must hold 5 * (width
	 * + 4) bytes per channel.
	 */
	private static final void setCubicImageSlice(final byte[][] source, final int row, final int width, final byte[][] out) {
		final int cubicInterpolationSliceWidth = getCubicSliceWidth(width);
		final int edgeLength = 2; // number of pixels for which we don't have neighbours

		// Line (row - 2)
		int sourceOffset = (row - 2) * width;
		int outOffset = 0;

		// in Top edge of the picture, we duplicate the first line
		if (row > 1) {
			rgbArrayCopy(source, sourceOffset, out, edgeLength, width);
		} else {
			rgbArrayCopy(source, 0, out, edgeLength, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 2);
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeLength + width - 1, outOffset + edgeLength + width);
		rgbPixelCopy(out, outOffset + edgeLength + width, outOffset + edgeLength + width + 1);

		// Line (row - 1)
		sourceOffset += width;
		outOffset += cubicInterpolationSliceWidth;
		if (row > 0) {
			rgbArrayCopy(source, sourceOffset, out, outOffset + edgeLength, width);
		} else {
			rgbArrayCopy(source, 0, out, outOffset + edgeLength, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 2);
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeLength + width - 1, outOffset + edgeLength + width);
		rgbPixelCopy(out, outOffset + edgeLength + width, outOffset + edgeLength + width + 1);

		// Line (row)
		sourceOffset += width;
		outOffset += cubicInterpolationSliceWidth;
		rgbArrayCopy(source, sourceOffset, out, outOffset + edgeLength, width);

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 2);
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeLength + width - 1, outOffset + edgeLength + width);
		rgbPixelCopy(out, outOffset + edgeLength + width, outOffset + edgeLength + width + 1);

		// Line (row + 1)
		sourceOffset += width;
		outOffset += cubicInterpolationSliceWidth;
		if (sourceOffset < source[0].length - width) {
			rgbArrayCopy(source, sourceOffset, out, outOffset + edgeLength, width);
		} else {
			rgbArrayCopy(source, source[0].length - width, out, outOffset + edgeLength, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 2);
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeLength + width - 1, outOffset + edgeLength + width);
		rgbPixelCopy(out, outOffset + edgeLength + width, outOffset + edgeLength + width + 1);

		// Line (row + 2)
		sourceOffset += width;
		outOffset += cubicInterpolationSliceWidth;
		if (sourceOffset < source[0].length - width) {
			rgbArrayCopy(source, sourceOffset, out, outOffset + edgeLength, width);
		} else {
			rgbArrayCopy(source, source[0].length - width, out, outOffset + edgeLength, width);
		}

		// Then we handle the left and right margins for each line :
		// 1. Left margin from right side to left side
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 2);
		rgbPixelCopy(out, outOffset + edgeLength, outOffset + edgeLength - 1);

		// 2. Right margin from left side to right side
		rgbPixelCopy(out, outOffset + edgeLength + width - 1, outOffset + edgeLength + width);
		rgbPixelCopy(out, outOffset + edgeLength + width, outOffset + edgeLength + width + 1);

	}

	/**
	 * Copies a 4x4 window per channel from the cubic slice into the reusable blocs. A left
	 * quadrant shifts the window one column right and a top quadrant shifts it one line down.
	 * Example: RIGHT_BOTTOM at x covers source columns x-2 to x+1 and rows y-2 to y+1.
	 */
	private static final void setCubicPixelBloc(final byte[][] rgb, final int x, final int width, final short[][] pixelBlocs, final Quadrant quadrant) {
		int index;
		int indexTop;
		int indexBottom;
		int indexBottom1;
		short[] pixelBloc;
		for (int i = 0; i < rgb.length; i++) {
			index = x;
			if (quadrant.isLeft) { // adjust starting pixel to the left
				index = index + 1;
			}
			if (quadrant.isTop) { // adjust starting pixel to the top
				index = index + width;
			}
			// The local names are only labels here: lines 0 to 3 are read from index, index+width,
			// index+2*width and index+3*width in that order.
			indexBottom1 = index + width;

			pixelBloc = pixelBlocs[i];

			// line 0
			pixelBloc[0] = (short) (rgb[i][index] & 0xFF);
			pixelBloc[1] = (short) (rgb[i][index + 1] & 0xFF);
			pixelBloc[2] = (short) (rgb[i][index + 2] & 0xFF);
			pixelBloc[3] = (short) (rgb[i][index + 3] & 0xFF);

			// line 1
			indexBottom = indexBottom1 + width;
			pixelBloc[4] = (short) (rgb[i][indexBottom1] & 0xFF);
			pixelBloc[5] = (short) (rgb[i][indexBottom1 + 1] & 0xFF);
			pixelBloc[6] = (short) (rgb[i][indexBottom1 + 2] & 0xFF);
			pixelBloc[7] = (short) (rgb[i][indexBottom1 + 3] & 0xFF);

			// line 2
			indexTop = indexBottom + width;
			pixelBloc[8] = (short) (rgb[i][indexBottom] & 0xFF);
			pixelBloc[9] = (short) (rgb[i][indexBottom + 1] & 0xFF);
			pixelBloc[10] = (short) (rgb[i][indexBottom + 2] & 0xFF);
			pixelBloc[11] = (short) (rgb[i][indexBottom + 3] & 0xFF);

			// line 3
			pixelBloc[12] = (short) (rgb[i][indexTop] & 0xFF);
			pixelBloc[13] = (short) (rgb[i][indexTop + 1] & 0xFF);
			pixelBloc[14] = (short) (rgb[i][indexTop + 2] & 0xFF);
			pixelBloc[15] = (short) (rgb[i][indexTop + 3] & 0xFF);
		}
	}

	/**
	 * Fills the four points of the centre interpolation for one quadrant, alternating source
	 * pixels and stored gradient centre values along a diagonal. The index is a source index; in
	 * each layout only neighbours one step up, down, left or right are read. Callers must keep
	 * index away from the image border.
	 */
	private static final void setArrayOfPointsOutput(final byte[][] rgb, final TwelveBitArray[] grad, final int index, final int width, final double[][] output,
			final Quadrant quadrant) {
		final int NB_COLORS = rgb.length;

		if (quadrant.isLeft) { // side LEFT
			if (quadrant.isTop) { // side TOP
				for (int i = 0; i < NB_COLORS; i++) {
					// The stored gradient values are 12-bit and can exceed 255, while the rgb
					// entries are unsigned bytes.
					output[i][0] = grad[i].get(index - width - 1);
					output[i][1] = rgb[i][index] & 0xFF;

					output[i][2] = grad[i].get(index);
					output[i][3] = rgb[i][index + width + 1] & 0xFF;
				}
			} else { // side BOTTOM
				for (int i = 0; i < NB_COLORS; i++) {
					output[i][0] = grad[i].get(index - 1);
					output[i][1] = rgb[i][index] & 0xFF;

					output[i][2] = grad[i].get(index - width);
					output[i][3] = rgb[i][index - width + 1] & 0xFF;
				}
			}
		} else { // side RIGHT
			if (quadrant.isTop) { // side TOP
				for (int i = 0; i < NB_COLORS; i++) {
					output[i][0] = rgb[i][index + width - 1] & 0xFF;
					output[i][1] = grad[i].get(index - 1);

					output[i][2] = rgb[i][index] & 0xFF;
					output[i][3] = grad[i].get(index - width);
				}

			} else { // side BOTTOM
				for (int i = 0; i < NB_COLORS; i++) {
					output[i][0] = rgb[i][index - width - 1] & 0xFF;
					output[i][1] = grad[i].get(index - width - 1);

					output[i][2] = rgb[i][index] & 0xFF;
					output[i][3] = grad[i].get(index);
				}
			}
		}
	}




	/**
	 * Compute the bicubic value of the output pixel for the given quadrant.
	 *
	 * @param pixelBlocs 4x4 pixel blocs
	 * @param quadrant the current quadrant in the x2 scaled image.
	 * @param outputRGB output pixel array receiving the interpolated value
	 */
	private void setOutputBitmapBorderPixelValue(final short[][] pixelBlocs, final int index, final int width, final int[] outputRGB, final Quadrant quadrant) {
		final int NB_COLORS = pixelBlocs.length;

		int output;
		double valueToAdd;

		int indexOut2 = index;
		if (quadrant.isLeft) { // LEFT
			++indexOut2;
		}
		if (quadrant.isTop) { // TOP
			indexOut2 += width;
		}

		if (NB_COLORS == 1) {
			valueToAdd = cubicInterpolator.getBicubicValue(pixelBlocs[0], quadrant.isLeft, quadrant.isTop);
			// Packed layout: clamped blue in bits 0-7, the unclamped rounded value in bits 8-23 as
			// 16 bits, and clamped red in bits 24-31. The 16-bit field is clamped later in execute
			// or read by the sharpener.
			outputRGB[indexOut2] = (clamp(valueToAdd)) | //
					((((int) (Math.round(valueToAdd))) & 0xFFFF) << 8) | //
					(clamp(valueToAdd) << 24);
		} else {
			final int red = clamp(cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.RED.ordinal()], quadrant.isLeft, quadrant.isTop));
			// Green is left unclamped here so that overshoot survives until the final pass. The &
			// 0xFFFF keeps a negative value from overwriting the red bits.
			final int green = (int) (Math.round(cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.GREEN.ordinal()], quadrant.isLeft, quadrant.isTop)));
			valueToAdd = cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.BLUE.ordinal()], quadrant.isLeft, quadrant.isTop);

			// Write outputRGB pixel value
			output = (clamp(valueToAdd)) | //
					(((green) & 0xFFFF) << 8) | //
					(red << 24);

			outputRGB[indexOut2] = output;
		}
	}

	/**
	 * Compute the output pixel value for the given quadrant, blending the center interpolation of the gradient points
	 * with the bicubic value.
	 *
	 * @param alpha weight of the center interpolation, in the range [0,255]
	 * @param positionPixel points for the center interpolation
	 * @param quadrant position label for candidate pixel interpolation of the current quadrant
	 * @param outputRGB output pixel array receiving the interpolated value
	 */
	private void setOutputBitmapPixelValue(final double alpha, final double[][] positionPixel, final short[][] pixelBlocs, final int index, final int width,
			final int[] outputRGB, final Quadrant quadrant) {
		final int NB_COLORS = pixelBlocs.length;

		int output;
		double valueToAdd;

		int indexOut2 = index;
		if (quadrant.isLeft) { // LEFT
			++indexOut2;
		}
		if (quadrant.isTop) { // TOP
			indexOut2 += width;
		}

		if (NB_COLORS == 1) {
			valueToAdd = (alpha * (CubicInterpolator.applyCenterInterpolation(positionPixel[0])) + (255 - alpha) * cubicInterpolator.getBicubicValue(pixelBlocs[0], quadrant.isLeft, quadrant.isTop))
					/ (255.0);
			outputRGB[indexOut2] = (clamp(valueToAdd)) | //
					((((int) (Math.round(valueToAdd))) & 0xFFFF) << 8) | //
					(clamp(valueToAdd) << 24);
		} else {
			final int red = clamp((alpha * (CubicInterpolator.applyCenterInterpolation(positionPixel[ColorChannel.RED.ordinal()])) + (255 - alpha)
					* cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.RED.ordinal()], quadrant.isLeft, quadrant.isTop)) / 255.0);
			final int green = (int) (Math.round((alpha * (CubicInterpolator.applyCenterInterpolation(positionPixel[ColorChannel.GREEN.ordinal()])) + (255 - alpha)
					* cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.GREEN.ordinal()], quadrant.isLeft, quadrant.isTop)) / 255.0));
			valueToAdd = (alpha * (CubicInterpolator.applyCenterInterpolation(positionPixel[ColorChannel.BLUE.ordinal()])) + (255 - alpha)
					* cubicInterpolator.getBicubicValue(pixelBlocs[ColorChannel.BLUE.ordinal()], quadrant.isLeft, quadrant.isTop)) / 255.0;

			// Write outputRGB pixel value
			output = (clamp(valueToAdd)) | //
					(((green) & 0xFFFF) << 8) | //
					(red << 24);

			outputRGB[indexOut2] = output;

		}

	}

	/**
	 * Execute image upscaler algorithm
	 */
	@Override
	public void execute() {
		// Grayscale images are processed as one channel stored at index 0. This slot matches the
		// BLUE ordinal only if BLUE is the first constant of ColorChannel.
		final boolean grayscaleImage = BufferedImageUtils.isGrayscaleImage(image);
		final ColorChannel[] channels = grayscaleImage ? new ColorChannel[] { ColorChannel.BLUE } : ColorChannel.values();
		double[] valueToAdd;
		final int width, height;

		width = image.getWidth();
		height = image.getHeight();

		// Create data array
		final BitmapFactory bitmapFactory = new BitmapFactory(image);
		final byte[][] sourceRGB = grayscaleImage ? new byte[][] { bitmapFactory.createGrayscaleFromBufferedImage() } : bitmapFactory.createTrueColorFromBufferedImage();
		ProgressLog.loadingImage("input image", width, height);

		final double[][] points;
		short[][] blocs;

		final int outputWidth = 2 * width;
		final int outputHeight = 2 * height;
		// With statistics enabled the output is a gray map of gradient strength, not the upscaled
		// image.
		final BufferedImage bufferedDestImage = stats != null ? new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_BYTE_GRAY)
				: new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_RGB);

		// Display process
		final ProgressLog progressLog = new ProgressLog(outputHeight);

		// Create gradient arrays
		final byte[] sourceGradient = new byte[width * height];
		final TwelveBitArray[] rgbGradient = new TwelveBitArray[channels.length];
		for (ColorChannel channel : channels) {
			// Indexing by ordinal requires the channels to occupy slots 0 to length-1. In
			// grayscale mode the single channel must sit at slot 0.
			rgbGradient[channel.ordinal()] = TwelveBitArray.newArray(width * height);
		}

		// RGB array to analyze gradients for quadrant.
		// rows R0, R1, R2, R3, R4, R5
		// slice width = width + 5
		final int gradientSliceWidth = getGradientSliceWidth(width);
		// SLICE SIZE: 6 source lines along the whole width of the source line for gradient analysis
		final byte[][] gradientSlice = new byte[channels.length][6 * gradientSliceWidth];

		// Analyze diagonal gradients around each pixel, over a 6x6 pixel bloc
		int index;
		for (int y = 0; y < height; y++) {
			progressLog.display(y);
			index = y * width;

			// The slice is rebuilt for every row, so the six lines are always centred on row y.
			setGradientImageSlice(sourceRGB, y, width, gradientSlice);

			for (int x = 0; x < width; x++) {

				// Get pixel array around (x, y)
				final short[][] pixelBlocGradient = createPixelBlocFromImageSlice(gradientSlice, x, gradientSliceWidth);

				// Compute GRADIENTS around pixel (x,y)
				if (grayscaleImage) {
					// The single channel is passed as red, green and blue, so only the blue result
					// is stored below.
					gradientMonitor.computeDiagonalPixel(pixelBlocGradient[0], pixelBlocGradient[0], pixelBlocGradient[0]);
				} else {
					gradientMonitor.computeDiagonalPixel(pixelBlocGradient[ColorChannel.RED.ordinal()], pixelBlocGradient[ColorChannel.GREEN.ordinal()],
							pixelBlocGradient[ColorChannel.BLUE.ordinal()]);
				}

				final short gradientCenterRed = (short) (int) Math.round(gradientMonitor.getCenterRedPixel());
				final short gradientCenterGreen = (short) (int) Math.round(gradientMonitor.getCenterGreenPixel());
				final short gradientCenterBlue = (short) (int) Math.round(gradientMonitor.getCenterBluePixel());

				if (grayscaleImage) {
					rgbGradient[0].set(index, gradientCenterBlue);
				} else {
					rgbGradient[ColorChannel.RED.ordinal()].set(index, gradientCenterRed);
					rgbGradient[ColorChannel.GREEN.ordinal()].set(index, gradientCenterGreen);
					rgbGradient[ColorChannel.BLUE.ordinal()].set(index, gradientCenterBlue);
				}

				if (stats != null) {
					stats.readSample(x, y, gradientCenterRed, gradientCenterGreen, gradientCenterBlue);
				}

				// Keep gradient strength of the pixel
				sourceGradient[index++] = (byte) gradientMonitor.getStrength();
			}
		}

		// Convert gradients to pixel dump.
		if (stats != null) {
			final byte[] outputRGBA = ((DataBufferByte) bufferedDestImage.getRaster().getDataBuffer()).getData();

			progressLog.display(height);
			int indexTarget; // absolute index of pixel in the target bitmap (outputMap), interpolated from candidate
								// bitmap
			for (int y = 1; y < height - 1; y++) {
				progressLog.display(y + height);
				index = y * width;
				// Starts at output row 2y, column 2, which is the output of source column 1.
				// Columns 0 and width-1, and the first and last rows, are not written.
				indexTarget = 2 * y * (2 * width) + 2;
				for (int x = 1; x < width - 1; x++) {

					// Get interpolated values for the 4 subpixels of the current square.
					valueToAdd = bilinearInterpolator.getSubPixelValue(sourceGradient, index + x, width);

					// Write gradient value of top left subpixel
					outputRGBA[indexTarget] = (byte) ((int) Math.round(valueToAdd[0]));
					// Write gradient value of top right subpixel
					outputRGBA[indexTarget + 1] = (byte) ((int) Math.round(valueToAdd[1]));
					// Write gradient value of bottom left subpixel
					outputRGBA[indexTarget + (2 * width)] = (byte) ((int) Math.round(valueToAdd[2]));
					// Write gradient value of bottom right subpixel
					outputRGBA[indexTarget + 1 + (2 * width)] = (byte) ((int) Math.round(valueToAdd[3]));

					// Each source pixel advances two output columns; row changes are handled by
					// recomputing indexTarget.
					indexTarget += 2;
				}
			}
			progressLog.display(outputHeight - 1);

		}
		// Process image pixels with gradient information.
		else {
			final int[] outputRGB = ((DataBufferInt) bufferedDestImage.getRaster().getDataBuffer()).getData();

			// These buffers are reused for every pixel and quadrant, and each call overwrites
			// them.
			points = new double[channels.length][];
			blocs = new short[channels.length][];
			for (ColorChannel channel : channels) {
				points[channel.ordinal()] = CubicInterpolator.createArrayOfPoints();
				blocs[channel.ordinal()] = CubicInterpolator.createPixelBloc4x4();
			}

			// Array to cubic interpolation:
			// Rows: R0, R1, R2, R3, R4
			// Slice Width = width + 4
			final int cubicInterpolationSliceWidth = getCubicSliceWidth(width);
			// Five lines cover rows y-2 to y+2, which is all that any quadrant window of row y
			// needs.
			final byte[][] interpolationSlice = new byte[channels.length][5 * cubicInterpolationSliceWidth];

			int indexTarget; // absolute index of pixel in the target bitmap (outputMap), interpolated from candidate
								// bitmap

			progressLog.display(height);

			// Initialize slice for the first row, top lines duplicated from the first line.
			setCubicImageSlice(sourceRGB, 0, width, interpolationSlice);

			// First row: border pixels, bicubic interpolation only
			for (int x = 0; x < width; x++) {
				// Row 0 maps to output rows 0 and 1, so the target index is simply the column 2x.
				indexTarget = 2 * x;

				// SOUTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_BOTTOM);

				// Compute bicubic value of SE quadrant.
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_BOTTOM);

				// SOUTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_BOTTOM);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_BOTTOM);

				// NORTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_TOP);

				// NORTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_TOP);

			}

			// Rows 0 and height-1 are handled separately with bicubic only. The gradient blend
			// needs neighbours on every side.
			for (int y = 1; y < height - 1; y++) {
				progressLog.display(y + height);

				// First output index at start of target line
				indexTarget = 2 * y * (2 * width) + 0;

				// Fill next line with new line
				setCubicImageSlice(sourceRGB, y, width, interpolationSlice);

				// First pixel of border LEFT, SOUTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, 0, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_BOTTOM);

				// Compute bicubic value of SE quadrant.
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_BOTTOM);

				// First pixel of border LEFT, SOUTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, 0, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_BOTTOM);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_BOTTOM);

				// First pixel of border LEFT, NORTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, 0, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_TOP);

				// First pixel of border LEFT, NORTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, 0, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_TOP);

				// Next output pixel
				indexTarget += 2;

				// x starts at 1, since column 0 was written above as a border pixel.
				index = y * width + 1;

				for (int x = 1; x < width - 1; x++) {
					// The four subpixel strengths give the blend weight (alpha). Index 0 is used
					// for SE, 1 for SW, 2 for NE and 3 for NW, as the order of the calls below
					// shows.
					valueToAdd = bilinearInterpolator.getSubPixelValue(sourceGradient, index, width);

					// Fill output bitmap : SE QUADRANT (blend weight is the gradient strength)
					setArrayOfPointsOutput(sourceRGB, rgbGradient, index, width, points, Quadrant.RIGHT_BOTTOM);
					setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_BOTTOM);
					setOutputBitmapPixelValue(valueToAdd[0], points, blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_BOTTOM);

					// Fill output bitmap : SW QUADRANT
					setArrayOfPointsOutput(sourceRGB, rgbGradient, index, width, points, Quadrant.LEFT_BOTTOM);
					setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_BOTTOM);
					setOutputBitmapPixelValue(valueToAdd[1], points, blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_BOTTOM);

					// Fill output bitmap : NE QUADRANT
					setArrayOfPointsOutput(sourceRGB, rgbGradient, index, width, points, Quadrant.RIGHT_TOP);
					setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_TOP);
					setOutputBitmapPixelValue(valueToAdd[2], points, blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_TOP);

					// Fill output bitmap : NW QUADRANT
					setArrayOfPointsOutput(sourceRGB, rgbGradient, index, width, points, Quadrant.LEFT_TOP);
					setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_TOP);
					setOutputBitmapPixelValue(valueToAdd[3], points, blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_TOP);

					// Next pixel in both source and output bitmap
					++index;
					indexTarget += 2;
				}

				// Last pixel of border RIGHT, SOUTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, width - 1, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_BOTTOM);

				// Compute bicubic value of SE quadrant.
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_BOTTOM);

				// Last pixel of border RIGHT, SOUTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, width - 1, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_BOTTOM);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_BOTTOM);

				// Last pixel of border RIGHT, NORTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, width - 1, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_TOP);

				// Last pixel of border RIGHT, NORTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, width - 1, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_TOP);

			}
			progressLog.display(outputHeight - 1);

			// Last row: border pixels, bicubic interpolation only
			setCubicImageSlice(sourceRGB, height - 1, width, interpolationSlice);

			// Source bitmap line: last line
			// Destination bitmap line number: 2 * (height - 1)
			// Destination bitmap absolute index of source line first pixel: 2 * (height - 1) * (2 * width)
			for (int x = 0; x < width; x++) {
				// Last source row maps to output rows 2(height-1) and 2(height-1)+1. Example:
				// height 10 and width 100 give a start of 18 * 200.
				indexTarget = 2 * (height - 1) * (2 * width) + 2 * x;

				// SOUTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_BOTTOM);

				// Compute bicubic value of SE quadrant.
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_BOTTOM);

				// SOUTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_BOTTOM);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_BOTTOM);

				// NORTH-EAST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.RIGHT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.RIGHT_TOP);

				// NORTH-WEST QUADRANT
				setCubicPixelBloc(interpolationSlice, x, cubicInterpolationSliceWidth, blocs, Quadrant.LEFT_TOP);
				setOutputBitmapBorderPixelValue(blocs, indexTarget, outputWidth, outputRGB, Quadrant.LEFT_TOP);

			}

			// Unlink everything
			for (ColorChannel channel : channels) {
				// These arrays are cleared so they can be collected before the sharpening step.
				sourceRGB[channel.ordinal()] = null;
				rgbGradient[channel.ordinal()] = null;
				points[channel.ordinal()] = null;
				interpolationSlice[channel.ordinal()] = null;
				blocs[channel.ordinal()] = null;
			}

			if (sharpen != null) {
				// Sharpen output with a 7x7 Gaussian unsharp mask, to reduce the blur of the interpolation.

				final short[][] sharpenPixelBlock = GaussianUnsharpMask.createPixelBloc7x7(channels.length);
				// The sharpener reads from a copied slice, so pixels that are already sharpened
				// never feed into their neighbours.
				final short[][] pixels7x7 = GaussianUnsharpMask.createImageSlice(outputRGB, outputWidth, channels.length);

				int indexOffset;

				for (int h = 0; h < outputHeight; h++) {
					// 2 * width equals outputWidth, so this is the start of output row h.
					indexOffset = h * (2 * width);
					// Copy output pixel array before sharpening.
					GaussianUnsharpMask.updateImageSlice(outputRGB, h, outputWidth, outputHeight, pixels7x7);

					for (int w = 0; w < outputWidth; w++) {
						GaussianUnsharpMask.pixelBlocCopy(pixels7x7, outputWidth, w, sharpenPixelBlock);

						// Process current source output
						// grayscale case
						if (grayscaleImage) {
							final int v = sharpen.getSharpenedRgbPixel(sharpenPixelBlock);
							// Grayscale output repeats the sharpened value into the blue, green
							// and red bytes.
							outputRGB[indexOffset + w] = v | (v << 8) | (v << 16);
						} else {
							// true color case
							outputRGB[indexOffset + w] = sharpen.getSharpenedRgbPixel(sharpenPixelBlock);
						}
					}
				}
			} else {
				// clamp output to RGB range: [0,255]
				for (int i = 0; i < outputRGB.length; i++) {
					// The top byte holds the red value written by the pixel setters; it is moved
					// down to bits 16-23.
					final int alpha = (outputRGB[i] >>> 24);
					// The short cast brings back the sign of the 16-bit green field, so negative
					// overshoot clamps to 0.
					final int v = clamp((short) ((outputRGB[i] >> 8) & 0xFFFF));
					// This repacks the pixel into standard RGB order: blue in bits 0-7, green in
					// bits 8-15 and red in bits 16-23.
					outputRGB[i] = ((outputRGB[i] & 0xFF) | (v << 8) | (alpha << 16));
				}

			}
		}

		// Return result
		processorListener.processingCompleted(bufferedDestImage);

		if (stats != null) {
			stats.print();
		}
	}

	/**
	 * Each output pixel of the 2x2 group is named by its own position. isLeft and isTop pick both
	 * the write offset and the window shift.
	 */
	private enum Quadrant {
		LEFT_TOP(true, true),
		RIGHT_TOP(false, true),
		LEFT_BOTTOM(true, false),
		RIGHT_BOTTOM(false, false);

		public final boolean isLeft, isTop;

		private Quadrant(final boolean isLeft, final boolean isTop) {
			this.isLeft = isLeft;
			this.isTop = isTop;
		}

	}

}
