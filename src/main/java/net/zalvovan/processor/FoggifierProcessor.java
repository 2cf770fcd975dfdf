/*
 * Turns an image and a same-sized depth map into a 256-color fog picture. execute reads both
 * images as gray rows, scales brightness to 0..136 and depth to 0..112, and passes them to
 * getPaletteIndexFromColor. That method combines them with an 8x8 ordered dither threshold into an
 * index into the palette built by createColorTable. Deeper pixels pick higher palette bands, and
 * brighter pixels pick higher entries within a band.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.ConsoleLogger;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class FoggifierProcessor implements ProcessorInterface {
	/**
	 * Thresholds 0..7 for an 8x8 tile, read row by row. They are added before the right shift by
	 * 3, so neighboring pixels round to different levels.
	 */
	private static final int[] DITHER_MAP = new int[] {
		3, 4, 2, 7, 1, 6, 0, 5,
		6, 0, 5, 3, 4, 2, 7, 1,
		2, 7, 1, 6, 0, 5, 3, 4,
		5, 3, 4, 2, 7, 1, 6, 0,
		1, 6, 0, 5, 3, 4, 2, 7,
		4, 2, 7, 1, 6, 0, 5, 3,
		0, 5, 3, 4, 2, 7, 1, 6,
		7, 1, 6, 0, 5, 3, 4, 2
	};

	private final ProcessorListener processorListener;
	private final BufferedImage image;
	private final BufferedImage depthMap;

	/**
	 * Class constructor.
	 * 
	 * @param processorListener
	 *            output interface.
	 * @param image
	 *            The image to process.
	 * @param depthMap
	 *            The depth map image.
	 */
	public FoggifierProcessor(ProcessorListener processorListener, BufferedImage image, BufferedImage depthMap) {
		this.image = image;
		this.depthMap = depthMap;
		this.processorListener = processorListener;
	}


	/**
	 * Index 0 is black; the remaining entries are 15 bands of 17, so 1 + 15 * 17 = 256. In band i
	 * the step j*(16-i) shrinks as i grows, while red and green gain a base of (i-1)*255/15 and
	 * (i-1)*0x99/15. At j = 17 red equals 17*(16-i) + 17*(i-1) = 255 in every band, so no entry
	 * exceeds a byte.
	 */
	private static IndexColorModel createColorTable() {
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		int idx = 0;
		r[idx] = 0x0;
		g[idx] = 0x0;
		b[idx++] = 0x0;

		for (int i = 1; i < 16; i++) {
			for (int j = 1; j < 18; j++, idx++) {
				r[idx] = (byte) ((15 * j * (16 - i) + (i - 1) * 0xff) / 15);
				g[idx] = (byte) ((15 * j * (16 - i) + (i - 1) * 0x99) / 15);
				b[idx] = (byte) ((15 * j * (16 - i)) / 15);
			}
		}

		return new IndexColorModel(8, 256, r, g, b);
	}


	/**
	 * brightness is in 0..136 and depth is in 0..112. The dither threshold (0..7) picks between
	 * neighboring bands, so >> 3 selects a band of 8 levels. For example, depth 112 plus a
	 * threshold of 7 gives band 14, which is the highest.
	 */
	private static int getPaletteIndexFromColor(int brightness, int depth, int px, int py) {
		// Row py & 7 selects the tile row (times 8) and px & 7 selects the column.
		int pDither = DITHER_MAP[((py & 7) << 3) + (px & 7)];

		// Dark pixels do not take the in-band offset. If brightness beats the threshold they use
		// the first entry of the dithered band; otherwise they fall to black when depth is under
		// 8. For example, brightness 3 with threshold 5 and depth 20 gives 1 + 17 * 2 = 35.
		if (brightness < 8) {
			if (brightness > pDither) {
				return 1 + 17 * ((depth + pDither) >> 3);
			} else {
				return (depth < 8) ? 0 : 1 + 17 * (depth >> 3);
			}
		}

		// The offset (brightness - 8 + pDither) >> 3 runs from 0 to 16, so the highest index is 1
		// + 17 * 14 + 16 = 255.
		return 1 + 17 * ((depth + pDither) >> 3) + ((brightness - 8 + pDither) >> 3);
	}

	@Override
	public void execute() {
		int width = image.getWidth();
		int height = image.getHeight();

		// On a size mismatch, an error is logged and the listener is never called.
		if ((depthMap.getWidth() != width) || (depthMap.getHeight() != height)) {
			ConsoleLogger.getInstance().error("Image sizes mismatch, cannot apply fog");
			return;
		}

		ProgressLog.loadingImage("input image", width, height);
		ProgressLog.loadingImage("depth map", width, height);

		ImageSlicer imageSlicer = ImageSlicerFactory.createImageSlicer(image);
		ImageSlicer depthSlicer = ImageSlicerFactory.createImageSlicer(depthMap);
		// The image uses one byte per pixel with the custom palette, so row i of fogNumData starts
		// at i * width.
		BufferedImage fogImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, createColorTable());
		byte[] fogNumData = ((DataBufferByte) fogImage.getRaster().getDataBuffer()).getData();
		ProgressLog logger = new ProgressLog(height);
		int[] imageLine = new int[width];
		int[] depthLine = new int[width];

		for (int i = 0; i < height; i++) {
			logger.display(i);
			imageSlicer.getImageGrayLine(i, imageLine, 0);
			depthSlicer.getImageGrayLine(i, depthLine, 0);
			int idx = i * width;

			for (int j = 0; j < width; j++) {
				// A gray of 255 scales to brightness 136 and depth 112, the top of the ranges
				// getPaletteIndexFromColor expects.
				fogNumData[idx + j] = (byte) getPaletteIndexFromColor((imageLine[j] * 136) / 255, (depthLine[j] * 112) / 255, j, i);
			}
		}

		processorListener.processingCompleted(fogImage);
	}
}
