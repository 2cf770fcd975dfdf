/*
 * Converts an image to 8-bit grayscale with ordered dithering. execute reads each row as gray
 * values and passes each one, with its x and y position, to
 * DitherOperator.applyGreyscalePlusOrderedDithering. It stores five times the returned level in a
 * TYPE_BYTE_GRAY image, which then goes to the listener.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class GreyscaleOrderedDitheringProcessor extends DitheringProcessor {
	private final ProcessorListener processorListener;

	/**
	 * Class constructor.
	 * 
	 * @param processorListener
	 *            output interface.
	 * @param image
	 *            The image to process.
	 */
	public GreyscaleOrderedDitheringProcessor(ProcessorListener processorListener, BufferedImage image) {
		super(image);
		this.processorListener = processorListener;
	}

	@Override
	public void execute() {
		BufferedImage image = getImage();
		int width = image.getWidth();
		int height = image.getHeight();

		ProgressLog.loadingImage("input image", width, height);

		ImageSlicer slicer = ImageSlicerFactory.createImageSlicer(image);
		BufferedImage greyscale = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] greyscaleNumData = ((DataBufferByte) greyscale.getRaster().getDataBuffer()).getData();
		ProgressLog logger = new ProgressLog(height);
		int[] imageLine = new int[width];

		for (int i = 0; i < height; i++) {
			logger.display(i);
			slicer.getImageGrayLine(i, imageLine, 0);
			// The output has one byte per pixel, so row i starts at i * width.
			int idx = i * width;

			for (int j = 0; j < width; j++) {
				// The stored byte is five times the returned level: level 51 becomes 255, and the
				// byte cast keeps only the low 8 bits.
				greyscaleNumData[idx + j] = (byte) (5 * DitherOperator.applyGreyscalePlusOrderedDithering(imageLine[j], j, i));
			}
		}

		processorListener.processingCompleted(greyscale);
	}
}
