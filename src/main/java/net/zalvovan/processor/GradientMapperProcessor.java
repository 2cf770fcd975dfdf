/*
 * Recolors an image by mapping each gray level through a 256-entry RGB gradient built from four
 * palette letters. The constructor builds the gradient once. createGammaArray supplies 85 blend
 * weights, and createGradient uses them to blend letters one to two, two to three and three to
 * four over three 85-entry segments. Entry 255 is set to the fourth color. execute reads the image
 * row by row as gray values and writes the matching gradient color into a new TYPE_INT_RGB image.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class GradientMapperProcessor extends DitheringProcessor {
	/**
	 * Length of each of the three gradient segments; 3 * 85 = 255 leaves one slot for the final
	 * color.
	 */
	private static final int RANGE = 85;
	private final ProcessorListener processorListener;
	private final int[] gradient;

	/**
	 * Class constructor
	 * 
	 * @param processorListener
	 *            output interface.
	 * @param image
	 *            The image to process.
	 * @param gradientDesc
	 *            The gradient description.
	 * @param isLinear
	 *            True if linear gradient, false if non-linear.
	 */
	public GradientMapperProcessor(ProcessorListener processorListener, BufferedImage image, String gradientDesc, boolean isLinear) {
		super(image);
		this.processorListener = processorListener;
		this.gradient = createGradient(gradientDesc, isLinear);
	}


	/**
	 * Returns blend weights starting at 0. The linear curve steps by 3, reaching 252 at index 84.
	 * The other curve rises by 1 to 20, then takes 22 and 25, then climbs by 5 from 29 at index 23
	 * to 124 at index 42. Its upper half mirrors the lower half: index 43 gets 255 - 124 = 131 and
	 * index 84 gets 255 - 1 = 254.
	 */
	private static int[] createGammaArray(boolean isLinear) {
		int[] result = new int[RANGE];

		if (isLinear) {
			for (int i = 0; i < RANGE; i++) {
				result[i] = 3 * i;
			}

			return result;
		}

		for (int i = 0; i < 21; i++) {
			result[i] = i;
		}

		result[21] = 22;
		result[22] = 25;

		for (int i = 23; i < 43; i++) {
			result[i] = 5 * i - 86;
		}

		for (int i = 43; i < RANGE; i++) {
			// RANGE - i runs from 42 down to 1, so every mirrored source slot is already filled.
			result[i] = 255 - result[RANGE - i];
		}

		return result;
	}

	/**
	 * Opacity 0 gives rgb1 and 255 gives rgb2. For example, black to white at opacity 85 gives 85
	 * in each channel.
	 */
	private static int getRgbColor(Palette rgb1, Palette rgb2, int opacity) {
		int r = (rgb1.r * (255 - opacity) + rgb2.r * opacity) / 255;
		int g = (rgb1.g * (255 - opacity) + rgb2.g * opacity) / 255;
		int b = (rgb1.b * (255 - opacity) + rgb2.b * opacity) / 255;

		return (r << 16) | (g << 8) | b;
	}

	private static int[] createGradient(String desc, boolean isLinear) {
		int[] result = new int[256];
		char[] gradDesc = desc.toCharArray();
		int[] gammaArray = createGammaArray(isLinear);

		// Only the first four letters are read; any extra characters are ignored.
		if (gradDesc.length < 4) {
			throw new IllegalArgumentException("Invalid input: " + desc);
		}

		for (int i = 0; i < RANGE; i++) {
			result[i] = getRgbColor(Palette.getColorFrom(gradDesc[0]), Palette.getColorFrom(gradDesc[1]), gammaArray[i]);
		}

		for (int i = 0; i < RANGE; i++) {
			result[RANGE + i] = getRgbColor(Palette.getColorFrom(gradDesc[1]), Palette.getColorFrom(gradDesc[2]), gammaArray[i]);
		}

		for (int i = 0; i < RANGE; i++) {
			result[2 * RANGE + i] = getRgbColor(Palette.getColorFrom(gradDesc[2]), Palette.getColorFrom(gradDesc[3]), gammaArray[i]);
		}

		// Blending the fourth color with itself yields that color, so gray 255 maps exactly to it.
		result[255] = getRgbColor(Palette.getColorFrom(gradDesc[3]), Palette.getColorFrom(gradDesc[3]), 0);

		return result;
	}

	@Override
	public void execute() {
		BufferedImage image = getImage();
		int width = image.getWidth();
		int height = image.getHeight();

		ProgressLog.loadingImage("input image", width, height);

		ImageSlicer slicer = ImageSlicerFactory.createImageSlicer(image);
		BufferedImage heatmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] heatmapNumData = ((DataBufferInt) heatmap.getRaster().getDataBuffer()).getData();
		ProgressLog logger = new ProgressLog(height);
		int[] imageLine = new int[width];

		for (int i = 0; i < height; i++) {
			logger.display(i);
			slicer.getImageGrayLine(i, imageLine, 0);
			int idx = i * width;

			for (int j = 0; j < width; j++) {
				// gradient has 256 entries, so the gray values must lie in 0..255.
				heatmapNumData[idx + j] = gradient[imageLine[j]];
			}
		}

		image = null;
		processorListener.processingCompleted(heatmap);
	}

	private enum Palette {
		// P -> Pink
		// A -> Amber
		K(0, 0, 0), B(0, 0, 0xaa), G(0, 0xff, 0), C(0, 0xff, 0xff),
		J(0x55, 0xaa, 0x55), R(0xff, 0, 0), M(0xff, 0, 0xff), P(0xff, 0x55, 0xaa),
		A(0xff, 0xaa, 0), Y(0xff, 0xff, 0), W(0xff, 0xff, 0xff);

		public final int r, g, b;

		Palette(int p_r, int p_g, int p_b) {
			this.r = p_r;
			this.g = p_g;
			this.b = p_b;
		}

		/**
		 * Compares against the first letter of each constant name, so an unknown letter, including
		 * a lower-case one, throws.
		 */
		private static Palette getColorFrom(char c) {
			for (Palette color : Palette.values()) {
				if (color.name().charAt(0) == c) {
					return color;
				}
			}

			throw new IllegalArgumentException("Unknown color: " + c);
		}
	}
}
