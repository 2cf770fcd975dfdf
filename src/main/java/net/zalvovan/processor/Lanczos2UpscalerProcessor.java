/*
 * Enlarges an image by an integer factor with a Lanczos2 filter over a 5x5 neighbourhood. execute
 * walks the input rows and refreshes an image slice for each. For every input pixel and color band
 * it fills a 5x5 patch and asks the sub-pixel generator for scale*scale values, which land in a
 * scale-by-scale block of the output. The generator precomputes each sub-pixel's position and
 * block offset, so execute creates it before any row is upscaled. Grayscale inputs use one band
 * that is copied to all three channels.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.processor.util.Lanczos2Filter;
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class Lanczos2UpscalerProcessor implements ProcessorInterface {
    private final ProcessorListener processorListener;
    private final BufferedImage image;
    private final int scale;

    /**
     * Set in execute once the width is known; upscaleImageSlice needs it to be non-null.
     */
    private Lanczos2SubPixelGenerator subPixelGenerator;

    public Lanczos2UpscalerProcessor(ProcessorListener processorListener, BufferedImage image, int scale) {
        this.processorListener = processorListener;
        this.image = image;
        this.scale = scale;

        this.subPixelGenerator = null;
    }

    /**
     * Lanczos weights have negative lobes, so interpolated values can fall outside 0..255. They
     * are rounded and clipped: -3.4 gives 0, and 257.6 gives 255.
     */
    private static int clamp(double value) {
        long intVal = Math.round(value);
        if (intVal > 255) return 255;
        if (intVal < 0) return 0;
        return (int) intVal;
    }

    private static void setSubPixelValue(int[] output, int outOffset, ColorChannel band, int px) {
        // A null band means grayscale: the value is copied into red, green and blue, so 0x80
        // becomes 0x808080.
        if (band == null) {
            output[outOffset] = px | (px << 8) | (px << 16);
        } else {
            // Color bands are ORed in one after another. This relies on the new output array
            // starting at zero and on each band writing only its own byte.
            output[outOffset] |= px << band.bandShift;
        }
    }

    private void upscaleImageSlice(int[] slice, int sx, int[] output, int y, ColorChannel[] handledBands) {
        // locally cached 5x5 patch of pixels
        short[] patch5x5 = new short[5 * 5];
        // Input row y maps to scale output rows of width sx * scale, so its block starts at sx *
        // scale * scale * y. For example, sx 100, scale 2 and y 3 give 1200.
        int blockOffset = sx * scale * scale * y;
        for (int x = 0; x < sx; x++) {
            for (ColorChannel handledBand : handledBands) {
                // With a single handled band, the band passed on is null, which makes
                // setSubPixelValue copy the value into all three channels.
                final ColorChannel band = (handledBands.length == 1) ? null : handledBand;

                ImageUtils.setPixelBloc5x5(slice, x, sx, patch5x5, handledBand.bandShift);

                // generating subsampled pixels
                for (int i = 0, len = scale * scale, outOffset = blockOffset + scale * x; i < len; i++) {
                    // outOffset is the top-left output pixel of input pixel x's block; the
                    // generator adds the sub-pixel's offset within that block.
                    int offsetDest = outOffset + subPixelGenerator.getOutputOffset(i);
                    int px = clamp(subPixelGenerator.getInterpolatedValue(i, patch5x5));
                    setSubPixelValue(output, offsetDest, band, px);
                }
            }
        }
    }

    @Override
    public void execute() {
        final int sx = image.getWidth();
        final int sy = image.getHeight();

        // grayscale images are handled through a single band
        final ColorChannel[] handledBands = BufferedImageUtils.isGrayscaleImage(image) ?
                new ColorChannel[]{ColorChannel.BLUE} :
                ColorChannel.values();

        ProgressLog.loadingImage("input image", sx, sy);

        ImageSlicer imageSlicer = ImageSlicerFactory.createImageSlicer(image);
        int[] imageSlice = ImageUtils.createImageSlice(imageSlicer, sx);
        subPixelGenerator = new Lanczos2SubPixelGenerator(scale, sx);

        // creating output image
        BufferedImage outImage = new BufferedImage(sx * scale, sy * scale, BufferedImage.TYPE_INT_RGB);
        int[] dataDest = ((DataBufferInt) outImage.getRaster().getDataBuffer()).getData();

        ProgressLog progress = new ProgressLog(sy);

        // processing
        for (int y = 0; y < sy; y++) {
            progress.display(y);
            ImageUtils.updateImageSlice(imageSlicer, y, sx, sy, imageSlice);
            upscaleImageSlice(imageSlice, sx, dataDest, y, handledBands);
        }

        processorListener.processingCompleted(outImage);
    }

    private static final class Lanczos2SubPixelGenerator {
        private final int[] outputOffsetArray;
        private final double[] subPosX;
        private final double[] subPosY;
        private final Lanczos2Filter filter;

        public Lanczos2SubPixelGenerator(int scale, int width) {
            this.outputOffsetArray = new int[scale * scale];
            this.subPosX = new double[scale * scale];
            this.subPosY = new double[scale * scale];

            // Sub-pixel k = scale*y + x sits at the centre of its cell inside the unit source
            // pixel. For scale 2 the positions are 0.25 and 0.75; for scale 3 they are 1/6, 1/2
            // and 5/6.
            for (int y = 0; y < scale; y++) {
                for (int x = 0, k = scale * y; x < scale; x++, k++) {
                    // width is the input width, so scale * width is the output row stride. For
                    // width 100 and scale 2, sub-pixel (1,1) lies 201 past the block's corner.
                    outputOffsetArray[k] = scale * width * y + x;
                    subPosX[k] = (1 + 2 * x) / (2.0 * scale);
                    subPosY[k] = (1 + 2 * y) / (2.0 * scale);
                }
            }

            this.filter = new Lanczos2Filter();
        }

        public double getInterpolatedValue(int i, short[] bloc5x5) {
            return this.filter.getInterpolatedValue(bloc5x5, this.subPosX[i], this.subPosY[i]);
        }

        public int getOutputOffset(int i) {
            return this.outputOffsetArray[i];
        }
    }
}
