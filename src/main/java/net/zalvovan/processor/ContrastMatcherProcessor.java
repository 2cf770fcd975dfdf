/*
 * Adjusts the gray levels of one image so its tonal spread follows a reference image, region by
 * region. For a window half the image height tall, createLookUpTable maps each level to a
 * fractional target level on the DEEP_WHITE_INTENSITY scale. It compares the original window's
 * histogram with the histogram of the reference window at the same relative height. The diff table
 * gives each level's step to the next one, and blue-noise dithering spreads that fraction before
 * the value is scaled back to 0..255. The top and bottom quarters each use one fixed window, while
 * every middle row rebuilds the tables from a window centered on it.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.HistogramUtils;
import net.zalvovan.tools.ProgressLog;

public class ContrastMatcherProcessor implements ProcessorInterface
{
    /**
     * Full scale of the lookup tables: the deep gray value of pure white, which
     * getOutputPixelValue maps back to 255.
     */
    private static final long DEEP_WHITE_INTENSITY = ColorTransformation.rgbToDeepGray(255, 255, 255);
    
    private final ProcessorListener processorListener;
    private final BufferedImage referenceImage;
    private final BufferedImage originalImage;
    
    public ContrastMatcherProcessor(ProcessorListener processorListener, BufferedImage referenceImage, BufferedImage originalImage)
    {
        this.processorListener = processorListener;
        this.referenceImage = referenceImage;
        this.originalImage = originalImage;
    }

    private static byte[] createTileFromImage(BufferedImage image)
    {
        // Holds half of the image rows; a 100 by 81 image gives 40 * 100 = 4000 bytes.
        int count = (image.getHeight() / 2) * image.getWidth();
        
        return new byte[count];
    }
    
    private static int[] createLookUpTable(int[] originalHisto, int[] targetHisto)
    {
        int count = originalHisto.length;
        int[] lut = new int[count];
        
        int n = 0;
        
        // n only moves forward, so targetHisto must reach every p, and with a non-decreasing
        // original histogram targetHisto[n - 1] < p <= targetHisto[n] below, keeping s positive.
        for (int i = 0; i < count; i++)
        {
            int p = originalHisto[i];
            
            while (targetHisto[n] < p)
            {
                n++;
            }
            
            long out = 0;
            
            if (n > 0)
            {
                int s = targetHisto[n] - targetHisto[n - 1];
                // Interpolates between levels n - 1 and n. With neighbors 100 and 140, p 120 and n
                // 10, the bracket is 20 * 10 + 20 * 9 = 380 and 380 / 40 is level 9.5, stored as
                // 9.5 * DEEP_WHITE_INTENSITY / 255. The long constant makes the product a long.
                out = ((p - targetHisto[n - 1]) * n + (targetHisto[n] - p) * (n - 1)) * DEEP_WHITE_INTENSITY / (255 * s);
            }
            
            lut[i] = (int) out;
        }
        
        return lut;
    }

    private static int[] getTargetCumulativeHistogram(byte[] destTile, int histoCount)
    {
        int[] destHisto = HistogramUtils.createCumulativeHistogram(destTile);
        
        for (int i = 0; i < destHisto.length; i++)
        {
            // Rescales each entry from the reference tile's pixel count to histoCount, rounding
            // half up: entry 1 with 4 pixels and histoCount 2 gives (2 + 2) / 4 = 1. The long cast
            // keeps the product from overflowing int.
            destHisto[i] = (int) ((destHisto[i] * (long) histoCount + destTile.length / 2) / destTile.length);
        }
        
        return destHisto;
    }
    
    private static int[] createDiffLookUpTable(int[] lut)
    {
        int count = lut.length;
        int[] diffLut = new int[count];
        
        int i;
        
        for (i = 0; i < count - 1; i++)
        {
            diffLut[i] = lut[i + 1] - lut[i];
        }
        
        diffLut[i] = 0;
        
        return diffLut;
    }
    
    private static int getOutputPixelValue(int lutPixel, int errorDiff)
    {
        // Maps a lookup value plus its dither term from the 0..DEEP_WHITE_INTENSITY scale to
        // 0..255, truncating; DEEP_WHITE_INTENSITY itself gives 255.
        return (255 * (lutPixel + errorDiff) / (int) DEEP_WHITE_INTENSITY);
    }
    
    private int[] createLookUpTableFromTiles(int lineIndex, byte[] originalImage, byte[] referenceImage, byte[] originalTile, byte[] referenceTile)
    {
        // Places the reference window at the same relative height as the original window. Its
        // start is then clamped so the window ends inside the reference image: a 101-row reference
        // allows starts up to 101 - 50 = 51.
        int referenceTileLineIndex = lineIndex * this.referenceImage.getHeight() / this.originalImage.getHeight();
        
        if (referenceTileLineIndex > this.referenceImage.getHeight() - this.referenceImage.getHeight() / 2)
        {
            referenceTileLineIndex = this.referenceImage.getHeight() - this.referenceImage.getHeight() / 2;
        }
        
        System.arraycopy(originalImage, lineIndex * this.originalImage.getWidth(), originalTile, 0, originalTile.length);
        int[] originalHisto = HistogramUtils.createCumulativeHistogram(originalTile);
        
        System.arraycopy(referenceImage, referenceTileLineIndex * this.referenceImage.getWidth(), referenceTile, 0, referenceTile.length);
        // Rescaling to the original tile's pixel count puts both histograms on one scale even when
        // the images differ in size.
        int[] targetHisto = ContrastMatcherProcessor.getTargetCumulativeHistogram(referenceTile, originalTile.length);

        return ContrastMatcherProcessor.createLookUpTable(originalHisto, targetHisto);
    }
    
    @Override
    public void execute()
    {
        ProgressLog.loadingImage("reference image", referenceImage.getWidth(), referenceImage.getHeight());
        ProgressLog.loadingImage("image to adjust", originalImage.getWidth(), originalImage.getHeight());
        
        BitmapFactory originalBitmapFactory = new BitmapFactory(originalImage);
        BitmapFactory referenceBitmapFactory = new BitmapFactory(referenceImage);
        
        byte[] oData = originalBitmapFactory.createGrayscaleFromBufferedImage();
        byte[] rData = referenceBitmapFactory.createGrayscaleFromBufferedImage();
        
        BufferedImage outImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        byte[] data = ((DataBufferByte) outImage.getRaster().getDataBuffer()).getData();
        
        // Progress counts only the middle rows, where the tables are rebuilt for every row.
        ProgressLog progressLog = new ProgressLog(originalImage.getHeight() / 2);

        // first 1/4 of image
        byte[] originalTile = ContrastMatcherProcessor.createTileFromImage(originalImage);
        byte[] referenceTile = ContrastMatcherProcessor.createTileFromImage(referenceImage);
        
        int lineIndex = 0;
        
        // Every row of the top quarter uses this window covering the top half.
        int[] lut = createLookUpTableFromTiles(lineIndex, oData, rData, originalTile, referenceTile);
        int[] diffLut = ContrastMatcherProcessor.createDiffLookUpTable(lut);
        
        int halfPass1Height = originalImage.getHeight() / 4;
        
        for (int i = 0; i < halfPass1Height; i++)
        {
            int offset = i * originalImage.getWidth();

            for (int j = 0; j < originalImage.getWidth(); j++)
            {
                int pixel = oData[offset + j] & 0xff;
                
                int errorDiff = DitherOperator.blueNoise(diffLut[pixel], j, i);
                
                data[offset + j] = (byte) ContrastMatcherProcessor.getOutputPixelValue(lut[pixel], errorDiff);
            }
        }

        // central and main 1/2 of image
        int halfPass2Height = 3 * originalImage.getHeight() / 4;

        for (int i = halfPass1Height; i < halfPass2Height; i++)
        {
            progressLog.display(i - halfPass1Height);
            
            int offset = i * originalImage.getWidth();

            // Starting the window a quarter height above row i centers the half-height window on
            // the row being written.
            lineIndex = i - halfPass1Height;
            lut = createLookUpTableFromTiles(lineIndex, oData, rData, originalTile, referenceTile);
            diffLut = ContrastMatcherProcessor.createDiffLookUpTable(lut);
            
            for (int j = 0; j < originalImage.getWidth(); j++)
            {
                int pixel = oData[offset + j] & 0xff;
                
                int errorDiff = DitherOperator.blueNoise(diffLut[pixel], j, i);
                
                data[offset + j] = (byte) ContrastMatcherProcessor.getOutputPixelValue(lut[pixel], errorDiff);
            }
        }
        
        // lower 1/4 of image
        lineIndex = halfPass2Height - halfPass1Height;
        // The last window starts three quarters minus one quarter of the height down; for 80 rows
        // that is 60 - 20 = 40, covering rows 40 to 79.
        lut = createLookUpTableFromTiles(lineIndex, oData, rData, originalTile, referenceTile);
        diffLut = ContrastMatcherProcessor.createDiffLookUpTable(lut);
        
        for (int i = halfPass2Height; i < originalImage.getHeight(); i++)
        {
            int offset = i * originalImage.getWidth();
            
            for (int j = 0; j < originalImage.getWidth(); j++)
            {
                int pixel = oData[offset + j] & 0xff;
                
                int errorDiff = DitherOperator.blueNoise(diffLut[pixel], j, i);
                
                data[offset + j] = (byte) ContrastMatcherProcessor.getOutputPixelValue(lut[pixel], errorDiff);
            }
        }

        processorListener.processingCompleted(outImage);
    }
}
