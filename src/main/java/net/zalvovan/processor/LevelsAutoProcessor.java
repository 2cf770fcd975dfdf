/*
 * Stretches the levels of an RGB image automatically. It builds a histogram per color channel and
 * finds, for each channel, the lowest and highest levels after skipping a small share of pixels at
 * each end. It then keeps the lowest minimum and the highest maximum across the three channels.
 * Every channel gets the same linear map from that range to 0..255, computed in hundredths and
 * passed through a dithering operator sized for that scale.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.HistogramUtils;
import net.zalvovan.tools.ProgressLog;

public class LevelsAutoProcessor implements ProcessorInterface {
    private static final ColorChannel[] COLOR_CHANNEL_VALUES = ColorChannel.values();

    /**
     * Sized at 100 * 255, the top of the hundredths scale that applyContrast returns.
     */
    private static final DitherOperator DITHER_OP = new DitherOperator(100 * 255);

    /**
     * Each end may skip one pixel in 10000; a 1000 x 1000 image gives a clipping count of 100.
     */
    private static final int CLIPPING_RATIO = 10000;

    private final ProcessorListener processorListener;
    private final BufferedImage image;

    public LevelsAutoProcessor(ProcessorListener processorListener, BufferedImage image) {
        this.processorListener = processorListener;
        this.image = image;
    }

    private static int min(int a, int b, int c) {
        int mina = (a < b) ? a : b;
        return (mina < c) ? mina : c;
    }

    private static int max(int a, int b, int c) {
        int maxa = (a > b) ? a : b;
        return (maxa > c) ? maxa : c;
    }

    /**
     * Output is ×100 for dithering. Example: min 10, max 210, v 110 gives 100*25500/200 = 12750,
     * about 128. When max equals min, as in a flat image, v is kept.
     */
    private static int applyContrast(int min, int max, int v) {
        if (v < min) return 0;
        if (v > max) return 255 * 100;
        if (max == min) return v * 100;
        return (v - min) * 255 * 100 / (max - min);
    }

    private static int getMinFromHisto(int[] histogram, int clippingCount) {
        int index = 0;
        // Moves up from level 0 until the running count reaches clippingCount. With a count of 0,
        // as for images under 10000 pixels, level 0 is returned.
        for (int count = histogram[index]; count < clippingCount; index++, count += histogram[index]) ;
        return index;
    }

    /**
     * Returns the last level where the cumulative count from the top reaches clippingCount; with
     * clippingCount 0 this is the top level.
     */
    private static int getMaxFromHisto(int[] histogram, int clippingCount) {
        int index = histogram.length - 1;
        for (int count = histogram[index]; count < clippingCount; index--, count += histogram[index]) ;
        return index;
    }

    @Override
    public void execute() {
        final int sx = image.getWidth();
        final int sy = image.getHeight();

        BitmapFactory bitmapFactory = new BitmapFactory(image);

        ProgressLog.loadingImage("input image", sx, sy);

        byte[][] trueColorBitmap = bitmapFactory.createTrueColorFromBufferedImage();

        // image scan to generate histogram
        final int clippingCount = sx * sy / CLIPPING_RATIO;

        int[] levelsMin = new int[COLOR_CHANNEL_VALUES.length];
        int[] levelsMax = new int[COLOR_CHANNEL_VALUES.length];
        for (ColorChannel channel: COLOR_CHANNEL_VALUES) {
            int[] histogram = HistogramUtils.createHistogram(trueColorBitmap[channel.ordinal()]);

            levelsMin[channel.ordinal()] = getMinFromHisto(histogram, clippingCount);
            levelsMax[channel.ordinal()] = getMaxFromHisto(histogram, clippingCount);
        }

        // Taking the widest range across channels applies one stretch to all of them. For example,
        // minima 12, 5, 20 and maxima 240, 250, 230 give the range 5..250.
        final int min = min(levelsMin[ColorChannel.RED.ordinal()], levelsMin[ColorChannel.GREEN.ordinal()], levelsMin[ColorChannel.BLUE.ordinal()]);
        final int max = max(levelsMax[ColorChannel.RED.ordinal()], levelsMax[ColorChannel.GREEN.ordinal()], levelsMax[ColorChannel.BLUE.ordinal()]);

        // image scan to apply
        BufferedImage outImage = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_RGB);
        int[] dataDest = ((DataBufferInt) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        // offset is reset to y * sx on each row; the inner loop already leaves it at that value,
        // so the two agree.
        for (int y = 0, offset = 0; y < sy; y++, offset = y * sx) {
            progress.display(y);

            // dealing with each color
            for (int x = 0; x < sx; x++, offset++) {
                int newRgb = 0;
                for (ColorChannel channel: COLOR_CHANNEL_VALUES) {
                    // & 0xff reads the stored byte as a level from 0 to 255.
                    int v = trueColorBitmap[channel.ordinal()][offset] & 0xff;
                    // Each channel's dithered 8-bit result goes into its own byte of the pixel
                    // through bandShift.
                    newRgb |= DITHER_OP.apply8bitsDithering(applyContrast(min, max, v), x, y) << channel.bandShift;
                }
                dataDest[offset] = newRgb;
            }
        }

        processorListener.processingCompleted(outImage);
    }
}
