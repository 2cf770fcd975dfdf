/*
 * Applies a sigmoidal contrast curve to every 8-bit channel of an image and writes a dithered
 * result into a new TYPE_INT_RGB image for the listener. execute reads the source one RGB line at
 * a time through an ImageSlicer and passes each pixel to applyContrast. applyContrast looks each
 * channel sample up in a 256-entry cache that is filled lazily from the SigmoidFunction, then
 * dithers the cached value back to 8 bits according to the pixel position.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;
import net.zalvovan.tools.SigmoidFunction;

public class SigmoidalContrastProcessor implements ProcessorInterface {
    private static final ColorChannel[] COLOR_CHANNEL_VALUES = ColorChannel.values();
    /**
     * The range 100 * 255 matches the sigmoid inputs, which are samples scaled by 100 (255 becomes
     * 25500).
     */
    private static final DitherOperator DITHER_OP = new DitherOperator(100 * 255);
    // Marks cache entries whose sigmoid value has not been computed yet
    private static final short UNDEFINED_VALUE = Short.MIN_VALUE;
    private final ProcessorListener processorListener;
    private final BufferedImage image;
    private final SigmoidFunction sigmoid;
    /**
     * Indexed by the 8-bit sample value, and shared by all channels because they use the same
     * curve.
     */
    private final short[] cache;

    public SigmoidalContrastProcessor(final ProcessorListener processorListener, final BufferedImage image,
                                      final double contrast) {
        this.cache = new short[256];
        this.processorListener = processorListener;
        this.image = image;
        this.sigmoid = new SigmoidFunction(contrast);
        Arrays.fill(this.cache, UNDEFINED_VALUE);
    }

    /**
     * Rebuilds the pixel by extracting each channel at its bandShift, mapping it and ORing it back
     * at the same shift; bits that belong to no listed channel stay zero.
     */
    private int applyContrast(final int color, final int x, final int y) {
        int result = 0;
        ColorChannel[] values;
        for (int length = (values = SigmoidalContrastProcessor.COLOR_CHANNEL_VALUES).length, i = 0; i < length; ++i) {
            final ColorChannel channel = values[i];
            final int value = color >> channel.bandShift & 0xFF;
            // Each sample value is computed through the sigmoid at most once per processor; later
            // pixels with the same value reuse the stored short.
            if (this.cache[value] == UNDEFINED_VALUE) {
                this.cache[value] = (short) this.sigmoid.get(value * 100);
            }
            result |= SigmoidalContrastProcessor.DITHER_OP.apply8bitsDithering(this.cache[value], x, y) << channel.bandShift;
        }
        return result;
    }

    @Override
    public void execute() {
        final int width = this.image.getWidth();
        final int height = this.image.getHeight();
        ProgressLog.loadingImage("input image", width, height);
        final ImageSlicer input = ImageSlicerFactory.createImageSlicer(this.image);
        // Type 1 is BufferedImage.TYPE_INT_RGB, which is what makes the DataBufferInt cast below
        // valid.
        final BufferedImage outputImage = new BufferedImage(width, height, 1);
        final int[] pixels = ((DataBufferInt) outputImage.getRaster().getDataBuffer()).getData();
        final ProgressLog log = new ProgressLog(height);
        final int[] line = new int[width];
        for (int y = 0; y < height; ++y) {
            log.display(y);
            input.getImageRgbLine(y, line, 0);
            for (int index = y * width, x = 0; x < width; ++x) {
                pixels[index + x] = this.applyContrast(line[x], x, y);
            }
        }
        this.processorListener.processingCompleted(outputImage);
    }
}
