package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.GaussianHvsModel;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

/**
 * Apply a symmetric Gaussian blur centered on the pixel currently being processed (basic discrete convolution
 * operator).
 */
public class BlurProcessor implements ProcessorInterface {
	
	/**
	 * Callback listener.
	 */
	private final ProcessorListener processorListener;
	
	/**
	 * Input image.
	 */
	private final BufferedImage image;
	
	/**
	 * Blur settings.
	 */
	private final GaussianHvsModel.Preset blurSettings;
	
	/**
	 * Constructor.
	 * @param processorListener callback.
	 * @param image input image.
	 * @param blurSettings blur parameters.
	 */
	public BlurProcessor(final ProcessorListener processorListener, final BufferedImage image,
			final GaussianHvsModel.Preset blurSettings) {
		super();
		
		this.processorListener = processorListener;
		this.image = image;
		this.blurSettings = blurSettings;
	}
	
	/**
	 * Set image slice borders by replicating the outermost data pixels.
	 * @param imLeft index where (border) left data part begins.
	 * @param imRight index where (border) right data part ends.
	 * @param borderWidth number of border pixels.
	 * @param slice slice.
	 */
	private static void setBorders(final int imLeft, final int imRight, final int borderWidth, final int[] slice) {
		Arrays.fill(slice, imLeft - borderWidth, imLeft, slice[imLeft]);
		Arrays.fill(slice, imRight + 1, imRight + borderWidth + 1, slice[imRight]);
	}
	
	/**
	 * Create image slice.
	 * @param mSlicer image slicer.
	 * @param width image width.
	 * @param radius radius.
	 * @return slice.
	 */
	private static int[] createImageSlice(final ImageSlicer mSlicer, final int width, final int radius) {
		final int iSliceW = 2 * radius + width;
		final int[] mSlice = new int[(2 * radius + 1) * iSliceW];
		
		int offset = radius;
		final int[] lineIndices = new int[2 * radius];
		
		//-- Fill slice with first lines
		for (int index = 0; index < lineIndices.length; ++index) {
			// The first radius + 1 entries copy row 0, so the top row is repeated above the image.
			if (index > radius) {
				lineIndices[index] = index - radius;
			} else {
				lineIndices[index] = 0;
			}
		}
		
		//-- Fetch the first lines, the top line being replicated above the image
		for (int index = 0; index < lineIndices.length; ++index) {
			// The offset moves forward before the first fetch, so slice row 0 is left for
			// updateImageSlice to drop; each row starts radius pixels in, leaving room for the
			// left border.
			offset += iSliceW;
			mSlicer.getImageRgbLine(lineIndices[index], mSlice, offset);
			setBorders(offset, offset + width - 1, radius, mSlice);
		}
		
		return mSlice;
	}
	
	/**
	 * Update image slice after moving upwards 1 pixel image wise.
	 * @param mSlicer image slicer.
	 * @param y current line index within image.
	 * @param width image width.
	 * @param height image height.
	 * @param radius radius.
	 * @param mSlice slice.
	 */
	private static void updateImageSlice(final ImageSlicer mSlicer, final int y, final int width, final int height,
			final int radius, final int[] mSlice) {
		int sliceW = width + 2 * radius;
		// The slice moves up one row, dropping the oldest and freeing the last row for the new
		// line y + radius.
		System.arraycopy(mSlice, sliceW, mSlice, 0, 2 * radius * sliceW);
		if (y < height - radius) {
			mSlicer.getImageRgbLine(y + radius, mSlice, 2 * radius * sliceW + radius);
		} else {
			//-- Fetch spurious last line of image
			mSlicer.getImageRgbLine(height - 1, mSlice, 2 * radius * sliceW + radius);
		}
		setBorders(2 * radius * sliceW + radius, 2 * radius * sliceW + radius + width - 1, radius, mSlice);
	}
	
	/**
	 * Extract (2 radius + 1) &times; (2 radius + 1) pixel bloc.
	 * @param iSlice image slice.
	 * @param radius radius.
	 * @param offset x index within slice.
	 * @param width image width.
	 * @return extracted bloc.
	 */
	private static int[] createPixelBloc(final int[] iSlice, final int radius, int offset, final int width) {
		int size = 2 * radius + 1;
		int[] pBloc = new int[size * size];
		int sliceW = width + 2 * radius;
		
		//-- Extract pixel bloc at 'line' index.
		for (int index = 0; index < size; ++index) {
			// Slice column x is image column x - radius, so the bloc is centred on pixel x.
			System.arraycopy(iSlice, offset, pBloc, index * size, size);
			offset += sliceW;
		}
		return pBloc;
	}
	
	/**
	 * Weighted average computation for blur processing.
	 * @param pBloc pixel bloc.
	 * @param weights weights.
	 * @param mWdt number of bits for weight coefficient.
	 * @param mOfst rounding offset.
	 * @return <tt>pixel</tt>'s blurred pixel value.
	 */
	private static int getBlurredPixelValue(final int[] pBloc, final int[] weights, final int mWdt, final int mOfst) {
		// The red channel is taken without a mask, so the slicer is expected to supply pixels with
		// no alpha bits.
		long redSum = (pBloc[0] >> 16) * weights[0];
		long greenSum = ((pBloc[0] >> 8) & 0xFF) * weights[0];
		long blueSum = (pBloc[0] & 0xFF) * weights[0];
		for (int index = 1; index < weights.length; ++index) {
			redSum += (pBloc[index] >> 16) * weights[index];
			greenSum += ((pBloc[index] >> 8) & 0xFF) * weights[index];
			blueSum += (pBloc[index] & 0xFF) * weights[index];
		}
		
		// The weights add up to 2^mWdt, so shifting by mWdt scales the sum back to the 0..255
		// range, with mOfst as the rounding offset.
		return (int) (((redSum + mOfst) >> mWdt << 16) | ((greenSum + mOfst) >> mWdt << 8) | ((blueSum + mOfst) >> mWdt));
	}
	
	@Override
	public void execute() {
		final int width = image.getWidth();
		final int height = image.getHeight();
		
		ProgressLog.loadingImage("input image", width, height);
		
		//-- Create sliced image
		ImageSlicer iSlicer = ImageSlicerFactory.createImageSlicer(image);
		final int[] iSlice = createImageSlice(iSlicer, width, blurSettings.radius);
		
		final int[] matrix = GaussianHvsModel.createMatrix(blurSettings);
		int mWdt = 2 * blurSettings.radius + 8;
		// This is passed as the range to blueNoise, which turns it into a rounding offset that
		// changes for each pixel.
		int mOfst = 1 << mWdt;
		
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		final int[] pixels = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
		int outOffset = 0;
		final ProgressLog progress = new ProgressLog(height);
		for (int y = 0; y < height; ++y) {
			progress.display(y);
			updateImageSlice(iSlicer, y, width, height, blurSettings.radius, iSlice);
			for (int x = 0; x < width; ++x, ++outOffset) {
				pixels[outOffset] = getBlurredPixelValue(createPixelBloc(iSlice, blurSettings.radius, x, width),
						matrix, mWdt, DitherOperator.blueNoise(mOfst, x, y));
			}
		}
		
		//-- And finally inform the listener, we're done.
		processorListener.processingCompleted(result);
	}
}
