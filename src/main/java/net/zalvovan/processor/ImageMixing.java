/*
 * Blends two equally sized images into a new RGB image in one of three modes, chosen in execute
 * from what the constructor stored: per-channel layer mask, plain sum, or fixed opacity. Each mode
 * checks the sizes, creates an ImageSlicer per input and reads one row at a time into line buffers
 * that are reused for every row. For each pixel and channel it forms a weighted sum, has the
 * DitherOperator turn it into an 8-bit value using the pixel position, and writes the packed
 * result straight into the output's int buffer. The finished image is then handed to the
 * ProcessorListener.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.ConsoleLogger;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class ImageMixing implements ProcessorInterface {
    private final ProcessorListener processorListener;
    private final BufferedImage firstImage;
    private final BufferedImage secondImage;
    private final BufferedImage maskImage;
    /**
     * Weight of the first image out of 255 in opacity mode. Integer.MIN_VALUE marks plain sum
     * mode. The mask constructor stores 0, which is never read because execute checks the mask
     * first.
     */
    private final int opacity;

    /**
     * Takes each per-channel sum together with the pixel position; its result fills one 8-bit
     * channel slot of the output.
     */
    private final DitherOperator ditherOperator;

    /**
     * Mask mode: a mask channel value m weights the first image by m and the second by 255 - m, so
     * a sum is at most 255*255, the value given to the DitherOperator.
     */
    public ImageMixing(ProcessorListener processorListener,
                       BufferedImage firstImage, BufferedImage secondImage, BufferedImage maskImage) {
        this(processorListener, firstImage, secondImage, maskImage, 0,
                new DitherOperator(255 * 255));
    }

    /**
     * Plain sum mode: the two channel values are added, so a sum is at most 2*255.
     * Integer.MIN_VALUE is the sentinel that execute tests for.
     */
    public ImageMixing(ProcessorListener processorListener,
                       BufferedImage firstImage, BufferedImage secondImage) {
        this(processorListener, firstImage, secondImage, null, Integer.MIN_VALUE,
                new DitherOperator(2 * 255));
    }

    /**
     * Opacity mode: for an opacity in 0..255, the first image gets weight opacity and the second
     * 255 - opacity, so sums again top out at 255*255.
     */
    public ImageMixing(ProcessorListener processorListener,
                       BufferedImage firstImage, BufferedImage secondImage, int opacity) {
        this(processorListener, firstImage, secondImage, null, opacity,
                new DitherOperator(255 * 255));
    }

    private ImageMixing(ProcessorListener processorListener,
                        BufferedImage firstImage, BufferedImage secondImage, BufferedImage maskImage, int opacity,
                        DitherOperator ditherOperator) {
        this.processorListener = processorListener;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.maskImage = maskImage;
        this.opacity = opacity;
        this.ditherOperator = ditherOperator;
    }

    private void processLayerMaskMixing() {
        // Any width or height mismatch among the three images only logs an error and returns; the
        // listener is not called, so no output image is produced.
        if (firstImage.getWidth() != secondImage.getWidth() || secondImage.getWidth() != maskImage.getWidth() ||
                firstImage.getHeight() != secondImage.getHeight() || secondImage.getHeight() != maskImage.getHeight()) {
            ConsoleLogger.getInstance().error("Image sizes mismatch, cannot mix images");
            return;
        }

        int sx = firstImage.getWidth();
        int sy = firstImage.getHeight();

        ProgressLog.loadingImage("first image", sx, sy);
        ProgressLog.loadingImage("second image", sx, sy);
        ProgressLog.loadingImage("mask image", sx, sy);

        ImageSlicer firstImageSlicer = ImageSlicerFactory.createImageSlicer(firstImage);
        ImageSlicer secondImageSlicer = ImageSlicerFactory.createImageSlicer(secondImage);
        ImageSlicer maskImageSlicer = ImageSlicerFactory.createImageSlicer(maskImage);

        // creating output image
        BufferedImage outImage = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_RGB);
        // Pixels go directly into the raster's backing array at index y * sx + x, matching the row
        // layout of a TYPE_INT_RGB image of width sx.
        int[] dataDest = ((DataBufferInt) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        // Each buffer holds one row of one input and is refilled for every y, so only a row per
        // image is held at a time.
        int[] firstImageRgbLine = new int[sx];
        int[] secondImageRgbLine = new int[sx];
        int[] maskImageRgbLine = new int[sx];

        for (int y = 0; y < sy; y++) {
            progress.display(y);
            firstImageSlicer.getImageRgbLine(y, firstImageRgbLine, 0);
            secondImageSlicer.getImageRgbLine(y, secondImageRgbLine, 0);
            maskImageSlicer.getImageRgbLine(y, maskImageRgbLine, 0);

            for (int outOffset = y * sx, x = 0; x < sx; x++, outOffset++) {
                int maskRed = (maskImageRgbLine[x] >> 16) & 0xff;
                int maskGreen = (maskImageRgbLine[x] >> 8) & 0xff;
                int maskBlue = maskImageRgbLine[x] & 0xff;

                // A mask of 255 in a channel keeps the first image's value and 0 keeps the
                // second's. Example: first 200, second 100 and mask 128 give 200*128 + 100*127 =
                // 38300 out of 65025, about 59% of full scale.
                int r = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 16 & 0xff) * maskRed + (secondImageRgbLine[x] >> 16 & 0xff) * (0xff - maskRed), x, y);
                int g = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 8 & 0xff) * maskGreen + (secondImageRgbLine[x] >> 8 & 0xff) * (0xff - maskGreen), x, y);
                int b = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] & 0xff) * maskBlue + (secondImageRgbLine[x] & 0xff) * (0xff - maskBlue), x, y);

                // Channels are packed as 0xRRGGBB; the output type has no alpha.
                dataDest[outOffset] = b | (g << 8) | (r << 16);
            }
        }

        processorListener.processingCompleted(outImage);
    }

    private void processSimpleMixing() {
        if (firstImage.getWidth() != secondImage.getWidth() ||
                firstImage.getHeight() != secondImage.getHeight()) {
            ConsoleLogger.getInstance().error("Image sizes mismatch, cannot mix images");
            return;
        }

        int sx = firstImage.getWidth();
        int sy = firstImage.getHeight();

        ProgressLog.loadingImage("first image", sx, sy);
        ProgressLog.loadingImage("second image", sx, sy);

        ImageSlicer firstImageSlicer = ImageSlicerFactory.createImageSlicer(firstImage);
        ImageSlicer secondImageSlicer = ImageSlicerFactory.createImageSlicer(secondImage);

        // creating output image
        BufferedImage outImage = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_RGB);
        int[] dataDest = ((DataBufferInt) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        int[] firstImageRgbLine = new int[sx];
        int[] secondImageRgbLine = new int[sx];

        for (int y = 0; y < sy; y++) {
            progress.display(y);
            firstImageSlicer.getImageRgbLine(y, firstImageRgbLine, 0);
            secondImageSlicer.getImageRgbLine(y, secondImageRgbLine, 0);

            for (int outOffset = y * sx, x = 0; x < sx; x++, outOffset++) {
                // Example: red values 200 and 100 sum to 300, which is 300/510 of the scale the
                // DitherOperator was built with, so the sum is scaled rather than clipped.
                int r = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 16 & 0xff) + (secondImageRgbLine[x] >> 16 & 0xff), x, y);
                int g = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 8 & 0xff) + (secondImageRgbLine[x] >> 8 & 0xff), x, y);
                int b = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] & 0xff) + (secondImageRgbLine[x] & 0xff), x, y);
                dataDest[outOffset] = b | (g << 8) | (r << 16);
            }
        }

        processorListener.processingCompleted(outImage);
    }

    private void processOpacityMixing() {
        if (firstImage.getWidth() != secondImage.getWidth() ||
                firstImage.getHeight() != secondImage.getHeight()) {
            ConsoleLogger.getInstance().error("Image sizes mismatch, cannot mix images");
            return;
        }

        int sx = firstImage.getWidth();
        int sy = firstImage.getHeight();

        ProgressLog.loadingImage("first image", sx, sy);
        ProgressLog.loadingImage("second image", sx, sy);

        // Weight of the second image: opacity 255 uses only the first image, and 0 uses only the
        // second.
        int opacityInverted = 255 - opacity;

        ImageSlicer firstImageSlicer = ImageSlicerFactory.createImageSlicer(firstImage);
        ImageSlicer secondImageSlicer = ImageSlicerFactory.createImageSlicer(secondImage);

        // creating output image
        BufferedImage outImage = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_RGB);
        int[] dataDest = ((DataBufferInt) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        int[] firstImageRgbLine = new int[sx];
        int[] secondImageRgbLine = new int[sx];

        for (int y = 0; y < sy; y++) {
            progress.display(y);
            firstImageSlicer.getImageRgbLine(y, firstImageRgbLine, 0);
            secondImageSlicer.getImageRgbLine(y, secondImageRgbLine, 0);

            for (int outOffset = y * sx, x = 0; x < sx; x++, outOffset++) {
                // Example with opacity 64: red values 200 and 100 give 200*64 + 100*191 = 31900
                // out of 65025, just under half scale.
                int r = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 16 & 0xff) * opacity + (secondImageRgbLine[x] >> 16 & 0xff) * opacityInverted, x, y);
                int g = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] >> 8 & 0xff) * opacity + (secondImageRgbLine[x] >> 8 & 0xff) * opacityInverted, x, y);
                int b = ditherOperator.apply8bitsDithering((firstImageRgbLine[x] & 0xff) * opacity + (secondImageRgbLine[x] & 0xff) * opacityInverted, x, y);
                dataDest[outOffset] = b | (g << 8) | (r << 16);
            }
        }

        processorListener.processingCompleted(outImage);
    }

    @Override
    public void execute() {
        // A mask takes precedence over any opacity. Integer.MIN_VALUE selects the plain sum, and
        // every other opacity selects weighted mixing.
        if (maskImage != null) {
            processLayerMaskMixing();
        } else if (opacity == Integer.MIN_VALUE) {
            processSimpleMixing();
        } else {
            processOpacityMixing();
        }
    }
}
