/*
 * Resizes an image with a Lanczos2 filter. execute maps each output row to a source coordinate and
 * reloads the source slice when its integer part advances. upscaleImageSlice then maps each output
 * column, refreshing per-channel 5x5 blocks when its source column advances, and interpolates
 * every channel. Greyscale input is handled as one BLUE channel written as equal grey bytes. The
 * finished RGB image goes to the listener.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.ImageSize;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.processor.util.Lanczos2Filter;
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class ResizerProcessor implements ProcessorInterface {

    // Output height marker: derive the height from the width, keeping the aspect ratio
    private static final int AUTO_ADJUST_HEIGHT = Integer.MIN_VALUE;

    private final ProcessorListener processorListener;
    private final BufferedImage image;
    /**
     * Taken from the image at construction.
     */
    private final ImageSize inputSize;
    private final ImageSize outputSize;
    private final Lanczos2Filter filter;


    public ResizerProcessor(ProcessorListener processorListener, BufferedImage image, ImageSize outputSize) {
        this.processorListener = processorListener;
        this.image = image;
        this.inputSize = new ImageSize(image.getWidth(), image.getHeight());
        this.outputSize = outputSize;
        this.filter = new Lanczos2Filter();
    }

    /**
     * Rounds to the nearest integer, then limits it to one byte: 255.6 rounds to 256 and gives
     * 255, -0.4 rounds to 0.
     */
    private static int clamp(double value) {
        long round = Math.round(value);

        if(round > 255){
            return 255;
        } else if(round < 0) {
            return 0;
        }

        return (int)round;
    }

    /**
     * A null channel writes the grey value into all three bytes; a channel ORs into its band,
     * which works because each pixel of the fresh zeroed buffer gets each band once.
     */
    private static void setSubPixelValue(int[] pixels, int pix, ColorChannel channel, int l) {
        if (channel == null) {
            pixels[pix] = (l) | (l<<8) | (l<<16);
        } else {
            pixels[pix] |= l << channel.bandShift;
        }
    }

    /**
     * Output column centres map to source columns as sx = (2x+1)*inW/(2*outW): with 100 to 200
     * columns, x = 0, 1, 2 give 0.25, 0.75, 1.25. bx starts at Integer.MIN_VALUE so the first
     * column loads the blocks; they reload only when the integer part grows, here at x = 2.
     */
    private void upscaleImageSlice(int[] src, double sy, int yi, int[] pixels, int y, ColorChannel[] channels)
    {
        short[][] block5x5 = new short[channels.length][25];
        int bx = Integer.MIN_VALUE;

        for (int x = 0; x < outputSize.width; x++)
        {
            int pix = x + y * outputSize.width;

            double sx = (2 * x + 1) * inputSize.width / (2.0 * outputSize.width);

            if (bx < (int)sx)
            {
                bx = (int)sx;

                for (ColorChannel channel : channels) {
                    ImageUtils.setPixelBloc5x5(src, bx, inputSize.width, block5x5[channel.ordinal()], channel.bandShift);
                }
            }

            for (ColorChannel channel : channels) {
                ColorChannel pixelChannel = channels.length == 1 ? null : channel;

                // The filter gets the fractional offsets inside the current source cell in both
                // directions.
                double lumaValue = filter.getInterpolatedValue(block5x5[channel.ordinal()], sx - bx, sy - yi);
                int paintLuma = clamp(lumaValue);

                setSubPixelValue(pixels, pix, pixelChannel, paintLuma);
            }
        }
    }

    @Override
    public void execute() {

        // Greyscale input needs only one band, so it is read from BLUE.
        ColorChannel[] channels = BufferedImageUtils.isGrayscaleImage(image)
                ? new ColorChannel[]{ColorChannel.BLUE} : ColorChannel.values();

        ProgressLog.loadingImage("input image", inputSize.width, inputSize.height);
        ImageSlicer imageSlicer = ImageSlicerFactory.createImageSlicer(image);

        int[] src = ImageUtils.createImageSlice(inputSize.width);

        int outputHeight;
        int inputHeight;
        int upscaleFactor;

        // Auto height keeps the aspect ratio with integer division: 400x300 resized to width 200
        // gives height 150. Using inW and outW in place of the heights makes the vertical step
        // equal the horizontal one.
        if (outputSize.height == AUTO_ADJUST_HEIGHT) {
            outputHeight = outputSize.width * inputSize.height / inputSize.width;
            inputHeight = inputSize.width;
            upscaleFactor = outputSize.width;
        } else {
            outputHeight = outputSize.height;
            inputHeight = inputSize.height;
            upscaleFactor = outputSize.height;
        }

        BufferedImage image2 = new BufferedImage(outputSize.width, outputHeight, BufferedImage.TYPE_INT_RGB);
        DataBufferInt dataBufferInt = (DataBufferInt) image2.getRaster().getDataBuffer();
        int[] pixels = dataBufferInt.getData();
        ProgressLog progressLog = new ProgressLog(outputHeight);

        // Starts below any row, so the first output row always loads a source slice.
        int yi = Integer.MIN_VALUE;

        for (int y = 0; y < outputHeight; y++) {
            progressLog.display(y);

            double sy = (2 * y + 1) * inputHeight / (2.0 * upscaleFactor);

            // The slice is reloaded only when the integer source row advances, so several output
            // rows can share one load.
            if (yi < (int)sy)
            {
                yi = (int)sy;

                ImageUtils.setImageSlice(imageSlicer, yi, inputSize.width, inputSize.height, src);
            }

            upscaleImageSlice(src, sy, yi, pixels, y, channels);
        }

        processorListener.processingCompleted(image2);
    }
}
