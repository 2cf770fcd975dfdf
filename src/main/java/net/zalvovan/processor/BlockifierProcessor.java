package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.CubicInterpolator;
import net.zalvovan.tools.ProgressLog;
import net.zalvovan.tools.TwelveBitArray;

/**
 * Dither an image into pure BnW using 3&times;3 block patterns.
 *
 * <p>Each 3&times;3 square of the grayscale bitmap is replaced by the closest of a list of predefined patterns and the
 * resulting error is diffused onto the neighbouring pixels. Unless tiny patterns are requested, the image is first
 * downsampled by two and the dithered result is enlarged back by two.
 */
public class BlockifierProcessor implements ProcessorInterface {
	/**
	 * List of patterns for 3&times;3 image blocs.
	 */
	private static final short[] pattern0 = {0, 0, 0,
		0, 0, 0,
		0, 0, 0};
	private static final short[] pattern1 = {255, 255, 255,
		255, 255, 255,
		255, 255, 255};
	private static final short[] pattern2 = {255, 255, 0,
		255, 255, 0,
		0,   0,   0};
	private static final short[] pattern3 = {0,   255, 255,
		0,   255, 255,
		0,   0,   0};
	private static final short[] pattern4 = {0,   0,   0,
		0,   255, 255,
		0,   255, 255};
	private static final short[] pattern5 = {0,   0,   0,
		255, 255, 0,
		255, 255, 0};
	private static final short[] pattern6 = {0,   0,   0,
		0,   255, 0,
		0,   0,   0};
	private static final short[] pattern7 = {255, 0,   0,
		0,   0,   0,
		0,   0,   0};
	private static final short[] pattern8 = {255, 0,   0,
		255, 0,   0,
		0,   0,   0};
	private static final short[][] arrayOfPatterns = {pattern0, pattern1, pattern2, pattern3, pattern4, pattern5,
		pattern6, pattern7, pattern8};
	
	/**
	 * Callback listener.
	 */
	private final ProcessorListener processorListener;
	
	/**
	 * Input image.
	 */
	private final BufferedImage image;
	
	/**
	 * Dither the image at full resolution instead of dithering it at half resolution and enlarging the result by two.
	 */
	private final boolean tinyPattern;
	
	/**
	 * Weight of the absolute summed difference in pattern comparison.
	 */
	private final int patternDiffCoef;
	
	/**
	 * Weight of the weighted sum of absolute differences in pattern comparison.
	 */
	private final int weightedDiffCoef;
	
	/**
	 * Constructor.
	 * @param processorListener callback.
	 * @param image input image.
	 * @param tinyPattern dither the image at full resolution.
	 * @param weighted use alternate coefficients for pattern comparison.
	 */
	public BlockifierProcessor(final ProcessorListener processorListener, final BufferedImage image,
			final boolean tinyPattern, final boolean weighted) {
		super();
		
		this.processorListener = processorListener;
		this.image = image;
		this.tinyPattern = tinyPattern;
		this.patternDiffCoef = weighted ? 51 : 1;
		this.weightedDiffCoef = weighted ? 9 : 1;
	}
	
	/**
	 * Get the width of extended image: the width rounded down to a multiple of 3, plus two border columns.
	 * @param width image width. 
	 * @return the width of extended image.
	 */
	private static int getExtendedWidthForSafeDiffusion(final int width) {
		// Worked example: a width of 10 gives 3 * 3 + 2 = 11, one left border column for the data
		// offset of 1 and one right column that receives diffused error past the last block.
		return 3 * (width / 3) + 2;
	}
	
	/**
	 * Get the height of extended image: the height rounded down to a multiple of 3, plus one border row.
	 * @param height image height. 
	 * @return the height of extended image.
	 */
	private static int getExtendedHeightForSafeDiffusion(final int height) {
		// Worked example: a height of 10 gives 3 * 3 + 1 = 10; the single extra row below the last
		// block row receives the error diffused downwards.
		return 3 * (height / 3) + 1;
	}
	
	/**
	 * Convert image data into 3&times;3 pixel bloc.
	 * @param offset bloc offset within bitmap.
	 * @param width extended bitmap width. 
	 * @param bitmap the bitmap.
	 * @return 3&times;3 pixel bloc.
	 */
	private static short[] createPixelSquareFromBitmap(final int offset, final int width, final TwelveBitArray bitmap) {
		short[] square = new short[9];
		square[0] = bitmap.get(offset);
		square[1] = bitmap.get(offset + 1);
		square[2] = bitmap.get(offset + 2);
		square[3] = bitmap.get(offset + width);
		square[4] = bitmap.get(offset + width + 1);
		square[5] = bitmap.get(offset + width + 2);
		square[6] = bitmap.get(offset + 2 * width);
		square[7] = bitmap.get(offset + 2 * width + 1);
		square[8] = bitmap.get(offset + 2 * width + 2);
		return square;
	}
	
	/**
	 * Copy a grayscale bitmap into an extended bitmap with border pixels. This preparation is done in order to avoid
	 * the diffusion errors to be diffused into non-existing pixels.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @param bitmap grayscale bitmap.
	 * @return extended grayscale bitmap.
	 */
	private static TwelveBitArray extendBitmap(final int width, final int height, final TwelveBitArray bitmap) {
		int extendedWidth = getExtendedWidthForSafeDiffusion(width);
		int extendedHeight = getExtendedHeightForSafeDiffusion(height);
		TwelveBitArray bmp = TwelveBitArray.newArray(extendedWidth * extendedHeight);
		// Only rows that exist in both bitmaps are copied; the extra bottom row stays zero.
		int dataHt = Math.min(extendedHeight, height);
		// One column is kept free on the left by the destination offset of 1, so at most
		// extendedWidth - 1 data pixels fit in each row.
		int dataWd = Math.min(extendedWidth - 1, width);
		for (int y = 0; y < dataHt; ++y) {
			// Data starts at column 1 of each extended row, so column 0 is the left border that
			// diffuseError writes at offset + 3 * width - 1.
			TwelveBitArray.arraycopy(bitmap, width * y, bmp, extendedWidth * y + 1, dataWd);
		}
		return bmp;
	}
	
    /**
     * Copy four image lines into an extended buffer. Here <tt>y</tt> is s.t. image lines <tt>2y - 1...2y + 2</tt>
     * are copied to <tt>buffer</tt>. If the first or last line goes out of scope the border line is replicated. Each
     * copied line is padded on both sides with its border pixel.
     * @param gsImg input image buffer (assumed grayscale 8 bits per pixel).
     * @param y y-coordinate of the bloc's center.
     * @param mWdt image's width.
     * @param buffer extended buffer.
     * @param stride width of buffer used for storage of non-extended scanlines.
     */
   private static void sliceCopy(final byte[] gsImg, final int y, final int mWdt,
    		final byte[] buffer, final int stride) {
    	// Line 2y - 1 is the row above the pair 2y, 2y + 1 that becomes downsampled row y; for y =
    	// 0 it is -1, hence the check below.
    	int offset = (2 * y - 1) * mWdt;
    	
    	//-- Fetch "data up + 1": If first row is out of scope replicate first row from image.
    	int bufferOffset = 1;
    	// For y = 0 the offset is negative, so the first image row is replicated in its place.
    	if (offset > 0) {
    		System.arraycopy(gsImg, offset, buffer, bufferOffset, mWdt);
    	} else {
    		System.arraycopy(gsImg, 0, buffer, bufferOffset, mWdt);
    	}
    	// Each buffer row holds mWdt + 2 bytes: one replicated pixel on the left, the data, and
    	// one replicated pixel on the right.
    	buffer[bufferOffset - 1] = buffer[bufferOffset];
    	buffer[bufferOffset + mWdt] = buffer[bufferOffset + mWdt - 1];
    	offset += mWdt;
    	bufferOffset += stride;
    	
    	//-- Fetch "data up"
    	System.arraycopy(gsImg, offset, buffer, bufferOffset, mWdt);
    	buffer[bufferOffset - 1] = buffer[bufferOffset];
    	buffer[bufferOffset + mWdt] = buffer[bufferOffset + mWdt - 1];
    	offset += mWdt;
    	bufferOffset += stride;
    	
    	//-- Fetch "data down"
    	System.arraycopy(gsImg, offset, buffer, bufferOffset, mWdt);
    	buffer[bufferOffset - 1] = buffer[bufferOffset];
    	buffer[bufferOffset + mWdt] = buffer[bufferOffset + mWdt - 1];
    	offset += mWdt;
    	bufferOffset += stride;
    	
    	//-- Fetch "data down + 1": If last row is out of scope replicate last row from image.
    	if (offset < gsImg.length - mWdt) {
    		System.arraycopy(gsImg, offset, buffer, bufferOffset, mWdt);
    	} else {
    		System.arraycopy(gsImg, gsImg.length - mWdt, buffer, bufferOffset, mWdt);
    	}
    	buffer[bufferOffset - 1] = buffer[bufferOffset];
    	buffer[bufferOffset + mWdt] = buffer[bufferOffset + mWdt - 1];
    }
    
    /**
     * Compute a cubic interpolation of a 4&times;4 sample area of the buffer in order to have subsample of input
     * image.
     * @param buffer extended buffer.
     * @param offset offset of the first (x,y) sub-pixel in buffer.
     * @param stride width of buffer used for storage of non-extended scanlines.
     * @return the downsampled value.
     */
    private static short getDownsampledValue(final byte[] buffer, int offset, final int stride) {
    	// Two four-point arrays: one holds a row of samples, the other collects the four row
    	// results for the vertical pass.
    	double[] cubicPoints = CubicInterpolator.createArrayOfPoints();
    	double[] points = CubicInterpolator.createArrayOfPoints();
    	
    	//-- First interpolate on "x" then on "y"
    	for (int y = 0; y < cubicPoints.length; ++y) {
    		// The mask turns signed Java bytes into 0..255 grey levels.
    		points[0] = buffer[offset] & 0xFF;
    		points[1] = buffer[offset + 1] & 0xFF;
    		points[2] = buffer[offset + 2] & 0xFF;
    		points[3] = buffer[offset + 3] & 0xFF;
    		//-- along "x"
    		cubicPoints[y] = CubicInterpolator.applyCenterInterpolation(points);
    		// Moving by stride goes to the same columns of the next buffered line, so the loop
    		// covers a 4 by 4 window.
    		offset += stride;
    	}
    	
    	//-- cubic interpolation along "y"
    	return (short) Math.round(CubicInterpolator.applyCenterInterpolation(cubicPoints));
    }
    
	/**
	 * Downsample a grayscale bitmap by two into an extended bitmap, using cubic interpolation on 4&times;4 samples.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @param bitmap grayscale bitmap.
	 * @return resampled bitmap.
	 */
	private static TwelveBitArray resampleBitmap(final int width,final int height, final byte[] bitmap) {
		int extendedWidth = getExtendedWidthForSafeDiffusion(width / 2);
		int extendedHeight = getExtendedHeightForSafeDiffusion(height / 2);
		TwelveBitArray bmp = TwelveBitArray.newArray(extendedWidth * extendedHeight);
		// Four lines of width + 2 bytes: the rows 2y - 1 to 2y + 2, each with one replicated pixel
		// on both sides.
		final byte[] workingBuffer = new byte[4 * (width + 2)];
		int offset = 0;
		// The last extended row is left at zero, because it only receives diffused error.
		for (int y = 0; y < extendedHeight - 1; ++y) {
			// The 1 skips the left border column, which stays zero apart from diffused error.
			offset = 1 + y * extendedWidth;
			sliceCopy(bitmap, y, width, workingBuffer, width + 2);
			for (int x = 0; x < extendedWidth - 2; ++x, ++offset) {
				// Output column x starts its 4 by 4 window at buffer column 2x, which is image
				// column 2x - 1 because of the left padding.
				short value = getDownsampledValue(workingBuffer, 2 * x, width + 2);
				bmp.set(offset, value);
			}
		}
		return bmp;
	}
	
	/**
	 * Divide by 64, rounding halves away from zero.
	 */
	private static short div64(final int x) {
		if (x > 0) {
			// Worked example: 96 gives (96 + 32) / 64 = 2 and -96 gives -2; Java division
			// truncates towards zero, so the offset has to follow the sign.
			return (short)((x + 32) / 64);
		} else if (x < 0) {
			return (short)((x - 32) / 64);
		} else {
			return 0;
		}
	}
	
	/**
	 * Diffuse the error between a 3&times;3 square and the selected pattern onto the neighbouring pixels on the right
	 * and below.
	 * @param offset offset within bitmap.
	 * @param width bitmap width.
	 * @param bitmap the bitmap.
	 * @param selectedPattern selected pattern (used for error(s) computation).
	 */
	private static void diffuseError(final int offset, final int width, final TwelveBitArray bitmap,
			final short[] selectedPattern) {
		//-- The sixty-four scale is for rounding
		int[] errors = new int[8];
		
		// The eight targets are the three pixels right of the block, in column offset + 3, and the
		// five pixels of the row below, from column offset - 1 to offset + 3. The values are
		// scaled by 64 so the weights below, each a 64th, can be added without losing precision.
		errors[0] = 64 * bitmap.get(offset + 3);
		errors[1] = 64 * bitmap.get(offset + width + 3);
		errors[2] = 64 * bitmap.get(offset + 2 * width + 3);
		errors[3] = 64 * bitmap.get(offset + 3 * width - 1);
		errors[4] = 64 * bitmap.get(offset + 3 * width);
		errors[5] = 64 * bitmap.get(offset + 3 * width + 1);
		errors[6] = 64 * bitmap.get(offset + 3 * width + 2);
		errors[7] = 64 * bitmap.get(offset + 3 * width + 3);
		
		//-- Error diffusion
		int erreur = bitmap.get(offset) - selectedPattern[0];
		errors[0] += (2 * erreur);
		errors[1] += (5 * erreur);
		errors[2] += (6 * erreur);
		errors[3] += (5 * erreur);
		errors[4] += (17 * erreur);
		errors[5] += (17 * erreur);
		errors[6] += (9 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + 1) - selectedPattern[1];
		errors[0] += (6 * erreur);
		errors[1] += (9 * erreur);
		errors[2] += (8 * erreur);
		errors[3] += (2 * erreur);
		errors[4] += (11 * erreur);
		errors[5] += (16 * erreur);
		errors[6] += (11 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + 2) - selectedPattern[2];
		errors[0] += (20 * erreur);
		errors[1] += (14 * erreur);
		errors[2] += (8 * erreur);
		errors[4] += (3 * erreur);
		errors[5] += (9 * erreur);
		errors[6] += (9 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + width) - selectedPattern[3];
		errors[1] += (2 * erreur);
		errors[2] += (5 * erreur);
		errors[3] += (7 * erreur);
		errors[4] += (23 * erreur);
		errors[5] += (18 * erreur);
		errors[6] += (8 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + width + 1) - selectedPattern[4];
		errors[1] += (6 * erreur);
		errors[2] += (9 * erreur);
		errors[3] += (2 * erreur);
		errors[4] += (12 * erreur);
		errors[5] += (21 * erreur);
		errors[6] += (13 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + width + 2) - selectedPattern[5];
		errors[1] += (20 * erreur);
		errors[2] += (14 * erreur);
		errors[4] += (2 * erreur);
		errors[5] += (11 * erreur);
		errors[6] += (15 * erreur);
		errors[7] += (2 * erreur);
		
		erreur = bitmap.get(offset + 2 * width) - selectedPattern[6];
		errors[2] += (2 * erreur);
		errors[3] += (12 * erreur);
		errors[4] += (32 * erreur);
		errors[5] += (14 * erreur);
		errors[6] += (4 * erreur);
		
		erreur = bitmap.get(offset + 2 * width + 1) - selectedPattern[7];
		errors[2] += (6 * erreur);
		errors[4] += (12 * erreur);
		errors[5] += (32 * erreur);
		errors[6] += (13 * erreur);
		errors[7] += erreur;
		
		erreur = bitmap.get(offset + 2 * width + 2) - selectedPattern[8];
		errors[2] += (20 * erreur);
		errors[5] += (12 * erreur);
		errors[6] += (28 * erreur);
		errors[7] += (4 * erreur);
		
		// Neighbours are updated before the block is replaced, because the error is read from the
		// block's own values.
		bitmap.set(offset + 3, div64(errors[0]));
		bitmap.set(offset + width + 3, div64(errors[1]));
		bitmap.set(offset + 2 * width + 3, div64(errors[2]));
		bitmap.set(offset + 3 * width - 1, div64(errors[3]));
		bitmap.set(offset + 3 * width, div64(errors[4]));
		bitmap.set(offset + 3 * width + 1, div64(errors[5]));
		bitmap.set(offset + 3 * width + 2, div64(errors[6]));
		bitmap.set(offset + 3 * width + 3, div64(errors[7]));
	}
	
	/**
	 * Replace bitmap square with the outcome of the comparisons.
	 * @param offset offset within bitmap.
	 * @param width bitmap width.
	 * @param bitmap the bitmap.
	 * @param selectedPattern selected pattern (used for replacement).
	 */
	private static void replaceBitmapWithSelectedPattern(final int offset, final int width, final TwelveBitArray bitmap,
			final short[] selectedPattern) {
		bitmap.set(offset, selectedPattern[0]);
		bitmap.set(offset + 1, selectedPattern[1]);
		bitmap.set(offset + 2, selectedPattern[2]);
		bitmap.set(offset + width, selectedPattern[3]);
		bitmap.set(offset + width + 1, selectedPattern[4]);
		bitmap.set(offset + width + 2, selectedPattern[5]);
		bitmap.set(offset + 2 * width, selectedPattern[6]);
		bitmap.set(offset + 2 * width + 1, selectedPattern[7]);
		bitmap.set(offset + 2 * width + 2, selectedPattern[8]);
	}
	
	/**
	 * Fill the last two columns of both buffered lines:
	 * - the upper ones are black if the current pixel is black,
	 * - the lower ones are black if the current pixel and the pixel below are both black.
	 * @param width bitmap width.
	 * @param buffer a pixel data storage. 
	 * @param bits0 current pixel.
	 * @param bits1 below pixel.
	 */
	private static void fillLastRow(final int width, final int[] buffer, final short bits0, final short bits1) {
		// Black is stored as 0; any other value gives white, 255.
		if (bits0 == 0) {
			buffer[width - 2] = 0;
			buffer[width - 1] = 0;
		} else {
			buffer[width - 2] = 255;
			buffer[width - 1] = 255;
		}
		// A doubled pixel is black only when the pixels it straddles are all black, so white areas
		// grow by one output pixel.
		if (bits0 == 0 && bits1 == 0) {
			buffer[2 * width - 2] = 0;
			buffer[2 * width - 1] = 0;
		} else {
			buffer[2 * width - 2] = 255;
			buffer[2 * width - 1] = 255;
		}
	}
	
	/**
	 * Fill two columns of both buffered lines for the last line:
	 * - the left ones are black if the current pixel is black,
	 * - the right ones are black if the current pixel and the next pixel are both black.
	 * @param ix x index of the current pixel.
	 * @param width bitmap width.
	 * @param buffer a pixel data storage. 
	 * @param bits0 current pixel.
	 * @param bits1 next pixel.
	 */
	private static void fillLastLine(final int ix, final int width, final int[] buffer, final short bits0, final short bits1) {
		if (bits0 == 0) {
			buffer[2 * ix] = 0;
			buffer[2 * ix + width] = 0;
		} else {
			buffer[2 * ix] = 255;
			buffer[2 * ix + width] = 255;
		}
		if (bits0 == 0 && bits1 == 0) {
			buffer[2 * ix + 1] = 0;
			buffer[2 * ix + width + 1] = 0;
		} else {
			buffer[2 * ix + 1] = 255;
			buffer[2 * ix + width + 1] = 255;
		}
	}
	
	/**
	 * Compare two 3&times;3 image blocs. The images are passed {@code short} arrays.<br/>
	 * Return a weighted combination of the absolute summed difference and of the sum of the <b>weighted</b> absolute
	 * differences.
	 * @param extractedBloc bloc extracted from input image.
	 * @param patternBloc pattern bloc.
	 * @return the combined difference.
	 */
	private int comparePixelSquareToPattern(final short[] extractedBloc, final short[] patternBloc) {
		// The signed differences are summed before the absolute value, so this term compares mean
		// brightness and positive and negative differences can cancel out.
		int diffOp = patternDiffCoef * Math.abs(extractedBloc[0] - patternBloc[0]
				+ extractedBloc[1] - patternBloc[1]
				+ extractedBloc[2] - patternBloc[2]
				+ extractedBloc[3] - patternBloc[3]
				+ extractedBloc[4] - patternBloc[4]
				+ extractedBloc[5] - patternBloc[5]
				+ extractedBloc[6] - patternBloc[6]
				+ extractedBloc[7] - patternBloc[7]
				+ extractedBloc[8] - patternBloc[8]);
		
		// The per-pixel weights favour the top left of the block, which is processed first and
		// diffuses most of its error forwards.
		int weightedDiffOp = weightedDiffCoef * (10 * Math.abs(extractedBloc[0] - patternBloc[0])
				+ 7 * Math.abs(extractedBloc[1] - patternBloc[1])
				+ 5 * Math.abs(extractedBloc[2] - patternBloc[2])
				+ 7 * Math.abs(extractedBloc[3] - patternBloc[3])
				+ 6 * Math.abs(extractedBloc[4] - patternBloc[4])
				+ 4 * Math.abs(extractedBloc[5] - patternBloc[5])
				+ 5 * Math.abs(extractedBloc[6] - patternBloc[6])
				+ 4 * Math.abs(extractedBloc[7] - patternBloc[7])
				+ 3 * Math.abs(extractedBloc[8] - patternBloc[8]));
		
		return diffOp + weightedDiffOp;
	}
	
	/**
	 * Apply halftoning to bitmap.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @param bitmap the bitmap (representing here the grayscale source image).
	 */
	private void ditherBitmap(final int width, final int height, final TwelveBitArray bitmap) {
		int mWdt = width / 3;
		int mHgt = height / 3;
		int extendedMWdt = getExtendedWidthForSafeDiffusion(width);
		
		final ProgressLog progress = new ProgressLog(mHgt);
		short[] pixelSquare;
		short[] selectedPattern;
		int mOfst = 0;
		for (int y = 0; y < mHgt; ++y) {
			progress.display(y);
			// Block row y starts three bitmap rows further down, at column 1 after the left border
			// column.
			mOfst = 1 + 3 * y * extendedMWdt;
			// A new row starts without a previous pattern, so the last pattern is not allowed for
			// the first block of a row.
			selectedPattern = null;
			int patternCount;
			for (int x = 0; x < mWdt; ++x, mOfst += 3) {
				pixelSquare = createPixelSquareFromBitmap(mOfst, extendedMWdt, bitmap);
				//-- The last pattern may only follow pattern3 on the same line.
				if (selectedPattern == pattern3) {
					patternCount = arrayOfPatterns.length;
				} else {
					patternCount = arrayOfPatterns.length - 1;
				}
				
				//-- Select the closest pattern.
				int candidate2;
				int candidate1 = comparePixelSquareToPattern(pixelSquare, arrayOfPatterns[0]);
				selectedPattern = arrayOfPatterns[0];
				for (int index = 1; index < patternCount; ++index) {
					candidate2 = comparePixelSquareToPattern(pixelSquare, arrayOfPatterns[index]);
					// A strict comparison keeps the earliest pattern when two score the same, so
					// list order breaks ties.
					if (candidate2 < candidate1) {
						selectedPattern = arrayOfPatterns[index];
						candidate1 = candidate2;
					}
				}
				
				// The error must be diffused before the replacement, because diffuseError reads
				// the original block values.
				diffuseError(mOfst, extendedMWdt, bitmap, selectedPattern);
				
				//-- Substitute the square with the selected pattern.
				replaceBitmapWithSelectedPattern(mOfst, extendedMWdt, bitmap, selectedPattern);
			}
		}
	}

	/**
	 * Enlarge the dithered bitmap by two into a binary image.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @param bitmap the bitmap (representing here the grayscale source image).
	 * @return binary image whose dimensions are the given dimensions rounded down to multiples of 6.
	 */
	private static BufferedImage makeSquarePatternLarger(final int width, final int height, final TwelveBitArray bitmap) {
		int nxUp = width / 6;
		int nyUp = height / 6;
		// The stride must match resampleBitmap, which built the bitmap from width / 2.
		int bmWd = getExtendedWidthForSafeDiffusion(width / 2);
		// Worked example: a width of 100 gives nxUp = 16 and imWd = 96, six output pixels for each
		// 3 pixel block of the half-size bitmap.
		int imWd = 6 * nxUp;
		int imHt = 6 * nyUp;
		BufferedImage output = new BufferedImage(imWd, imHt, BufferedImage.TYPE_BYTE_BINARY);
		byte[] pixels = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();
		// A binary image packs eight pixels into each byte, with every scanline starting on a byte
		// boundary.
		int scanLineStride = (imWd + 7) / 8;
		int nxLim = imWd / 2;
		int nyLim = imHt / 2;
		
		int index2 = 0;
		int index3 = 0;
		int[] buffer = new int[2 * imWd];
		// The last bitmap row and last column have no neighbours below or to the right, so they
		// are handled after this loop.
		for (int y = 0; y < nyLim - 1; ++y) {
			index3 = 1 + y * bmWd;
			for (int x = 0; x < nxLim - 1; ++x, ++index3) {
				index2 = 2 * x;
				
				//-- UpLeft
				if (bitmap.get(index3) == 0) {
					buffer[index2] = 0;
				} else {
					buffer[index2] = 255;
				}
				
				//-- UpRight
				if (bitmap.get(index3) == 0 && bitmap.get(index3 + 1) == 0) {
					buffer[index2 + 1] = 0;
				} else {
					buffer[index2 + 1] = 255;
				}
				
				//-- LowLeft
				if (bitmap.get(index3) == 0 && bitmap.get(index3 + bmWd) == 0) {
					buffer[index2 + imWd] = 0;
				} else {
					buffer[index2 + imWd] = 255;
				}
				
				//-- LowRight
				if (bitmap.get(index3) == 0 && bitmap.get(index3 + 1) == 0 && bitmap.get(index3 + bmWd) == 0
						&& bitmap.get(index3 + bmWd + 1) == 0) {
					buffer[index2 + imWd + 1] = 0;
				} else {
					buffer[index2 + imWd + 1] = 255;
				}
			}
			// After the inner loop index3 points at the last column of the row, which has no right
			// neighbour.
			fillLastRow(imWd, buffer, bitmap.get(index3), bitmap.get(index3 + bmWd));
			ImageUtils.copyFromIntArrayToBinaryArray(buffer, 0, pixels, 2 * y * scanLineStride, imWd);
			ImageUtils.copyFromIntArrayToBinaryArray(buffer, imWd, pixels, (2 * y + 1) * scanLineStride, imWd);
		}
		
		index3 = 1 + (nyLim - 1) * bmWd;
		short bits1 = bitmap.get(index3);
		for (int x = 0; x < nxLim; ++x, ++index3) {
			short bits0 = bits1;
			// On the last column bits1 keeps the current value, so both halves of the doubled
			// pixel depend on that pixel alone.
			if (x < nxLim - 1) {
				bits1 = bitmap.get(index3 + 1);
			}
			fillLastLine(x, imWd, buffer, bits0, bits1);
		}
		
		//-- Can't forget the last two scanlines as to cover the whole data region.
		ImageUtils.copyFromIntArrayToBinaryArray(buffer, 0, pixels, (2 * nyLim - 2) * scanLineStride, imWd);
		// The last bitmap row has no row below, so the same scanline is written twice to fill both
		// output rows.
		ImageUtils.copyFromIntArrayToBinaryArray(buffer, 0, pixels, (2 * nyLim - 1) * scanLineStride, imWd);
		
		return output;
	}
	
	/**
	 * Simply dump BnW bitmap into an image.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @param bitmap the bitmap.
	 * @return binary image whose dimensions are the given dimensions rounded down to multiples of 3.
	 */
	private static BufferedImage createBinaryOutput(final int width, final int height, final TwelveBitArray bitmap) {
		int bmWd = getExtendedWidthForSafeDiffusion(width);
		int nxUp = width / 3;
		int nyUp = height / 3;
		int imWd = 3 * nxUp;
		int imHt = 3 * nyUp;
		BufferedImage output = new BufferedImage(imWd, imHt, BufferedImage.TYPE_BYTE_BINARY);
		byte[] pixels = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();
		int scanLineStride = (imWd + 7) / 8;
		int[] buffer = new int[imWd];
		int index2 = 0;
		for (int y = 0; y < imHt; ++y) {
			// The 1 skips the left border column of the extended bitmap.
			index2 = 1 + y * bmWd;
			for (int x = 0; x < imWd; ++x) {
				buffer[x] = bitmap.get(index2 + x);
			}
			ImageUtils.copyFromIntArrayToBinaryArray(buffer, 0, pixels, y * scanLineStride, imWd);
		}
		
		return output;
	}
	
	@Override
	public void execute() {
		int width = image.getWidth();
		int height = image.getHeight();
		
		//-- Prepare the bit mapped grayscale input image.
		final BitmapFactory bitmapFactory = new BitmapFactory(image);
		ProgressLog.loadingImage("input image", width, height);
		TwelveBitArray bitmap = null;
		if (tinyPattern) {
			bitmap = extendBitmap(width, height, bitmapFactory.create12BitGrayFromBufferedImage());
		} else {
			bitmap = resampleBitmap(width, height, bitmapFactory.createGrayscaleFromBufferedImage());
		}
		
		//-- Apply halftoning to bit mapped extended image.
		if (tinyPattern) {
			ditherBitmap(width, height, bitmap);
		} else {
			// resampleBitmap produced a bitmap from the halved dimensions, so dithering must use
			// the same dimensions.
			ditherBitmap(width / 2, height / 2, bitmap);
		}
		
		//-- Copy the halftoned image into an output image.
		BufferedImage output = null;
		if (tinyPattern) {
			output = createBinaryOutput(width, height, bitmap);
		} else {
			output = makeSquarePatternLarger(width, height, bitmap);
		}
		
		bitmap = null;
		
		//-- And finally inform the listener, we're done.
		processorListener.processingCompleted(output);
	}
}
