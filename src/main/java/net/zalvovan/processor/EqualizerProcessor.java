/*
 * Equalizes the histogram of an RGB image and hands the result to the listener. execute splits the
 * image into per-channel byte arrays and builds look-up tables from cumulative histograms with
 * createLookUpTable. It maps every pixel through them, dithers each channel with the shared
 * DITHER_OP and packs the result into a new TYPE_INT_RGB image. With color preservation, one table
 * built from the grayscale version scales all three channels of a pixel by the same ratio; without
 * it, each channel gets its own table.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.HistogramUtils;
import net.zalvovan.tools.ProgressLog;

public class EqualizerProcessor implements ProcessorInterface {
	/**
	 * Target scale for the look-up tables and the ceiling used by clamp. Because it is a long, it
	 * also makes the product in createLookUpTable 64-bit. The dither operator is built from the
	 * same value.
	 */
	private static final long DEEP_WHITE_INTENSITY = ColorTransformation.rgbToDeepGray(255, 255, 255);
	private static final DitherOperator DITHER_OP = new DitherOperator((int) DEEP_WHITE_INTENSITY);

	private final ProcessorListener processorListener;
	private final BufferedImage image;
	private final boolean preserveColorEnabled;

	/**
	 * Class constructor
	 * 
	 * @param processorListener
	 *            output interface.
	 * @param image
	 *            The image to process.
	 * @param preserveColorEnabled
	 *            Preserve color during transformation.
	 */
	public EqualizerProcessor(ProcessorListener processorListener, BufferedImage image, boolean preserveColorEnabled) {
		this.processorListener = processorListener;
		this.image = image;
		this.preserveColorEnabled = preserveColorEnabled;
	}

	/**
	 * Maps each value to its cumulative count times DEEP_WHITE_INTENSITY, divided by the pixel
	 * count. For example, with 1000 pixels and a cumulative count of 250, that value maps to a
	 * quarter of DEEP_WHITE_INTENSITY. The channel length is the divisor, so the channel must not
	 * be empty.
	 */
	private static int[] createLookUpTable(byte[] channel) {
		int length = channel.length;
		int[] histogram = HistogramUtils.createCumulativeHistogram(channel);
		int[] lut = new int[histogram.length];

		for (int i = 0; i < lut.length; i++) {
			// The product is evaluated as long, so large images do not overflow before the
			// division.
			lut[i] = (int) ((histogram[i] * DEEP_WHITE_INTENSITY) / length);
		}

		return lut;
	}

	/**
	 * Only the upper end is capped. Values above DEEP_WHITE_INTENSITY arise in execute when a
	 * channel is brighter than the pixel's gray level.
	 */
	private static int clamp(int value) {
		if (value > DEEP_WHITE_INTENSITY) {
			return (int) DEEP_WHITE_INTENSITY;
		}

		return value;
	}

	@Override
	public void execute() {
		int width = image.getWidth();
		int height = image.getHeight();
		BitmapFactory factory = new BitmapFactory(image);

		ProgressLog.loadingImage("input image", width, height);

		byte[][] channels = factory.createTrueColorFromBufferedImage();
		BufferedImage equalizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] equalizedNumData = ((DataBufferInt) equalizedImage.getRaster().getDataBuffer()).getData();
		ProgressLog logger = new ProgressLog(height);

		if (preserveColorEnabled) {
			// A single table from the grayscale channel, indexed below by each pixel's gray value.
			int[] lut = createLookUpTable(factory.createGrayscaleFromBufferedImage());

			// idx advances once per pixel across all rows, matching the row-major layout of both
			// the channel arrays and the output buffer.
			for (int i = 0, idx = 0; i < height; i++) {
				logger.display(i);

				for (int j = 0; j < width; j++, idx++) {
					int red = channels[ColorChannel.RED.ordinal()][idx] & 0xff;
					int green = channels[ColorChannel.GREEN.ordinal()][idx] & 0xff;
					int blue = channels[ColorChannel.BLUE.ordinal()][idx] & 0xff;
					int gray = ColorTransformation.rgbToGray(red, green, blue);

					// Each channel is multiplied by lut[gray] before dividing by gray, which keeps
					// the ratios between channels. For example, gray 50 with lut[50] = 100 turns
					// red 60 into 120. Pixels with gray 0 skip this step to avoid dividing by
					// zero, and they keep their original values without dithering.
					if (gray > 0) {
						red = DITHER_OP.apply8bitsDithering(clamp(red * lut[gray] / gray), j, i);
						green = DITHER_OP.apply8bitsDithering(clamp(green * lut[gray] / gray), j, i);
						blue = DITHER_OP.apply8bitsDithering(clamp(blue * lut[gray] / gray), j, i);
					}

					// TYPE_INT_RGB stores red in bits 16-23, green in bits 8-15 and blue in bits
					// 0-7.
					equalizedNumData[idx] = blue | (green << 8) | (red << 16);
				}
			}
		} else {
			// Each channel is equalized independently, which can change a pixel's hue.
			int[] redLut = createLookUpTable(channels[ColorChannel.RED.ordinal()]);
			int[] greenLut = createLookUpTable(channels[ColorChannel.GREEN.ordinal()]);
			int[] blueLut = createLookUpTable(channels[ColorChannel.BLUE.ordinal()]);

			for (int i = 0, idx = 0; i < height; i++) {
				logger.display(i);

				for (int j = 0; j < width; j++, idx++) {
					int red = DITHER_OP.apply8bitsDithering(redLut[channels[ColorChannel.RED.ordinal()][idx] & 0xff], j, i);
					int green = DITHER_OP.apply8bitsDithering(greenLut[channels[ColorChannel.GREEN.ordinal()][idx] & 0xff], j, i);
					equalizedNumData[idx] = (DITHER_OP.apply8bitsDithering(blueLut[channels[ColorChannel.BLUE.ordinal()][idx] & 0xff], j, i) | (green << 8) | (red << 16));
				}
			}
		}

		processorListener.processingCompleted(equalizedImage);
	}
}
