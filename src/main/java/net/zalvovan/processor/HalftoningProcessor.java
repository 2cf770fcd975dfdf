/*
 * Halftones an image into a 1-bit black-and-white image using an ordered dither pattern chosen
 * when the object is built. createOrderedDitherProcessor turns the OrderedDitherArg into an
 * OrderedDitherProcessor that wraps one DitherOperator method. execute reads each row as gray
 * values and replaces them in place with the dithered result. It then packs the row into a
 * TYPE_BYTE_BINARY image before handing it to the listener.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.OrderedDitherArg;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class HalftoningProcessor extends DitheringProcessor {
	private final ProcessorListener processorListener;
	/**
	 * Chosen in the constructor, so an unsupported or null ditherArg fails there rather than in
	 * execute.
	 */
	private final OrderedDitherProcessor pixelProcessor;

	/**
	 * Class constructor
	 * 
	 * @param processorListener
	 *            output interface.
	 * @param image
	 *            The image to process.
	 * @param ditherArg
	 *            The ordered dithering type.
	 */
	public HalftoningProcessor(ProcessorListener processorListener, BufferedImage image, OrderedDitherArg ditherArg) {
		super(image);
		this.processorListener = processorListener;
		this.pixelProcessor = createOrderedDitherProcessor(ditherArg);
	}

	@Override
	public void execute() {
		BufferedImage image = getImage();
		int width = image.getWidth();
		int height = image.getHeight();

		ProgressLog.loadingImage("input image", width, height);

		ImageSlicer slicer = ImageSlicerFactory.createImageSlicer(image);
		BufferedImage halftone = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		byte[] halftoneNumData = ((DataBufferByte) halftone.getRaster().getDataBuffer()).getData();
		// TYPE_BYTE_BINARY packs 8 pixels per byte and pads each row to a whole byte; for example,
		// width 10 needs 2 bytes per row.
		int halftoneScanLineStride = (width + 7) / 8;
		ProgressLog logger = new ProgressLog(height);
		int[] imageLine = new int[width];

		for (int i = 0; i < height; i++) {
			logger.display(i);
			slicer.getImageGrayLine(i, imageLine, 0);

			for (int j = 0; j < width; j++) {
				// The dithered value overwrites the gray value in the same array. The whole row is
				// then packed, and the next getImageGrayLine call refills the array.
				imageLine[j] = pixelProcessor.applyOrderedDithering(imageLine[j], j, i);
			}

			// Row i starts i * halftoneScanLineStride bytes into the packed buffer.
			ImageUtils.copyFromIntArrayToBinaryArray(imageLine, 0, halftoneNumData, i * halftoneScanLineStride, width);
		}

		imageLine = null;
		processorListener.processingCompleted(halftone);
	}

	/**
	 * Per-pixel strategy that takes a gray value and the pixel position.
	 */
	private interface OrderedDitherProcessor {
		int applyOrderedDithering(int colorComponent, int px, int py);
	}

	/**
	 * Each case wraps one DitherOperator method, and all of them pass 2 as the second argument. A
	 * null ditherArg makes the enum switch throw NullPointerException, and a constant without a
	 * case reaches default.
	 */
	private static OrderedDitherProcessor createOrderedDitherProcessor(OrderedDitherArg ditherArg) {
		switch (ditherArg) {
		case CHECKS:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyChecksDithering(colorComponent, 2, px, py);
				}
			};

		case DISPERSED:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyDispersedDotDithering(colorComponent, 2, px, py);
				}
			};

		case ARCADE:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					// This pattern depends only on the row, so px is not passed on.
					return DitherOperator.applyArcadeDithering(colorComponent, 2, py);
				}
			};

		case DEFAULT:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyTilesDithering(colorComponent, 2, px, py);
				}
			};

		case LINES:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyLinesDithering(colorComponent, 2, px, py);
				}
			};

		case RANDOM:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyRandomDithering(colorComponent, 2, px, py);
				}
			};

		case VOID_AND_CLUSTER:
			return new OrderedDitherProcessor() {
				@Override
				public int applyOrderedDithering(int colorComponent, int px, int py) {
					return DitherOperator.applyVoidAndClusterDithering(colorComponent, 2, px, py);
				}
			};

		default:
			throw new IllegalArgumentException("Invalid ordered dither method: " + ditherArg);
		}
	}
}
