/*
 * Turns an image into an 8-bit grayscale image. Each pixel's channels are weighted by the
 * ChannelMixer; the sum is then stretched between the ContrastLevels bounds, optionally bent by a
 * parabolic curve and a sigmoid, and rounded to a gray byte. Intermediate values are kept in
 * hundredths of a gray level. execute validates the parameters first and produces no image if they
 * are rejected.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.ChannelMixer;
import net.zalvovan.param.ContrastLevels;
import net.zalvovan.param.ParabolicCurve;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.ConsoleLogger;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;
import net.zalvovan.tools.SigmoidFunction;

public class ImageProcessor implements ProcessorInterface {
    private final ProcessorListener processorListener;
    private final BufferedImage image;

    private final ChannelMixer bw;
    private final ParabolicCurve pc;
    private final SigmoidFunction sigmoid;
    /**
     * Span of the contrast levels; a zero span is rejected before any division.
     */
    private final int levelDenominator;
    /**
     * Lower level multiplied by 100 to match the hundredths scale of the weighted channel sums.
     */
    private final int contrastLevelMinNorm;

    public ImageProcessor(ProcessorListener processorListener, BufferedImage image, ChannelMixer bw, ContrastLevels cl,
                          ParabolicCurve pc, double sigmoidStrength) {
        this.processorListener = processorListener;
        this.image = image;
        this.bw = bw;
        this.pc = pc;
        // A strength of zero or less leaves the sigmoid null, so the sigmoid step is skipped.
        this.sigmoid = (sigmoidStrength > 0.0) ? new SigmoidFunction(sigmoidStrength) : null;
        this.levelDenominator = cl.max - cl.min;
        this.contrastLevelMinNorm = cl.min * 100;

    }

    private boolean isParameterValid() {
        if (levelDenominator == 0) {
            ConsoleLogger.getInstance().info("min shall be different from max");
            return false;
        }

        // The curve's x is checked against the endpoints 0 and 255 only when a curve is in use.
        if (pc.count > 0) {
            if (pc.x == 0) {
                ConsoleLogger.getInstance().info("x shall be not equal to zero");
                return false;
            }
            if (pc.x == 255) {
                ConsoleLogger.getInstance().info("x shall be not equal to 255");
                return false;
            }
        }

        return true;
    }

    private int applyProcessing(int x) {
        // Example: levels 10..110 and a weighted sum of 6000 give (6000 - 1000) * 255 / 100 =
        // 12750, which is inside the clamp range 0..25500.
        int value = (x - contrastLevelMinNorm) * 255 / levelDenominator;

        if (value < 0) value = 0;
        if (value > 25500) value = 25500;

        if (pc.count != 0) {
            value = ColorTransformation.parabola(pc.x, pc.y, value);
        }

        if (sigmoid != null) {
            value = sigmoid.get(value);
        }

        // Adding 50 rounds to the nearest level, so 12750 becomes 128.
        return (value + 50) / 100;
    }

    private void processBufferedImage() {
        final int sx = image.getWidth();
        final int sy = image.getHeight();

        ProgressLog.loadingImage("input image", sx, sy);

        // creating image slicer
        ImageSlicer imageSlicer = ImageSlicerFactory.createImageSlicer(image);

        // creating output image
        BufferedImage outImage = new BufferedImage(sx, sy, BufferedImage.TYPE_BYTE_GRAY);
        byte[] dataDest = ((DataBufferByte) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        int[] inRgbLine = new int[sx];

        for (int y = 0; y < sy; y++) {
            progress.display(y);

            imageSlicer.getImageRgbLine(y, inRgbLine, 0);

            // extracting rgb data from image
            for (int outOffset = y * sx, x = 0; x < sx; x++, outOffset++) {
                int rgb = inRgbLine[x];
                // The cast stores values from 128 up as negative bytes, but their bit pattern is
                // unchanged in the gray raster.
                dataDest[outOffset] = (byte) applyProcessing(bw.r * ((rgb >> 16) & 0xff) + bw.g * ((rgb >> 8) & 0xff) + bw.b * (rgb & 0xff));
            }
        }

        processorListener.processingCompleted(outImage);
    }

    @Override
    public void execute() {
        if (isParameterValid()) {
            processBufferedImage();
        }
    }
}
