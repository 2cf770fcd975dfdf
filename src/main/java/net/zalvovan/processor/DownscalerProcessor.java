/*
 * Shrinks an image by a power of two, halving width and height scaleCount times with a Lanczos2
 * filter, channel by channel. For each output pixel, setImageSlice copies eight source rows around
 * twice the output row into a bordered slice. setPixelBloc then takes the 8 by 8 block around
 * twice the output column, and convolve gives the new sample. The first pass reads grayscale or
 * per-channel bytes; later passes read the previous pass's TwelveBitArray. createOutputImage
 * clamps every sample to 0..255 and writes a gray or RGB image, with progress reported in ten
 * steps.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Array;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.ImageSize;
import net.zalvovan.processor.util.Lanczos2Filter;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ProgressLog;
import net.zalvovan.tools.TwelveBitArray;

public class DownscalerProcessor implements ProcessorInterface
{
    private final ProcessorListener processorListener;
    private final BufferedImage image;
    /**
     * Number of halvings; the constructor rejects zero and negative values.
     */
    private final short scaleCount;
    
    public DownscalerProcessor(ProcessorListener processorListener, BufferedImage image, short scaleCount)
    {
        if (scaleCount <= 0)
        {
            throw new IllegalArgumentException("Scale count shall be strictly positive");
        }
        
        this.processorListener = processorListener;
        this.image = image;
        this.scaleCount = scaleCount;
    }

    /**
     * Copies lineSize samples from either a TwelveBitArray or a byte array, reading bytes as
     * unsigned 0..255; any other type fails the byte[] cast.
     */
    private static void copyPixelLine(Object line, int lineOffset, short[] pixelLine, int pixelOffset, int lineSize)
    {
        if (line instanceof TwelveBitArray)
        {
            TwelveBitArray originalLine = (TwelveBitArray) line;
            
            for (int i = 0; i < lineSize; i++)
            {
                pixelLine[pixelOffset + i] = originalLine.get(lineOffset + i);
            }
        }
        else
        {
            byte[] originalLine = (byte[]) line;
            
            for (int i = 0; i < lineSize; i++)
            {
                pixelLine[pixelOffset + i] = (short) (originalLine[lineOffset + i] & 0xff);
            }
        }
    }
    
    // replicates the edge pixels into the 3-pixel borders of each of the 8 slice rows
    private static void fillSliceBorders(short[] sliceLine, int imageWidth)
    {
        // The caller passes the slice row width. Since rows are written from offset 3, p is the
        // first copied pixel, and q leaves three slots before the row end.
        int p = 3;
        int q = imageWidth - 4;
        
        for (int i = 0; i < 8; i++)
        {
            sliceLine[p - 1] = sliceLine[p];
            sliceLine[p - 2] = sliceLine[p];
            sliceLine[p - 3] = sliceLine[p];
            
            sliceLine[q + 1] = sliceLine[q];
            sliceLine[q + 2] = sliceLine[q];
            sliceLine[q + 3] = sliceLine[q];
            
            p += imageWidth;
            q += imageWidth;
        }
    }
    
    private static void setImageSlice(short[] slice, Object line, int sliceNumber, int width)
    {
        // Sample count of the whole source plane, used to locate the start of its last row.
        int arraySize = 0;
        
        if (line instanceof TwelveBitArray)
        {
            arraySize = ((TwelveBitArray) line).length;
        }
        else
        {
            arraySize = Array.getLength(line);
        }
        
        int sliceWidth = Lanczos2Filter.getSliceWidth(width);
        
        // Output row s reads source rows 2s - 3 to 2s + 4; for s 0 that is rows -3 to 4, and the
        // first three rows, when they start at or above the top, are replaced by row 0.
        int offset = 2 * sliceNumber - 3;
        int offset1 = offset * width;
        int offset2 = 3;
        
        if (offset1 > 0)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, 0, slice, offset2, width);
        }
        
        offset1 += width;
        offset2 += sliceWidth;
        
        if (offset1 > 0)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, 0, slice, offset2, width);
        }
        
        offset1 += width;
        offset2 += sliceWidth;
        
        if (offset1 > 0)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, 0, slice, offset2, width);
        }
        
        offset1 += width;
        offset2 += sliceWidth;
        
        // Rows 2s and 2s + 1 always exist in the source, since s stays below half its height, so
        // they need no clamp.
        DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        
        offset1 += width;
        offset2 += sliceWidth;
        
        DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        
        offset1 += width;
        offset2 += sliceWidth;
        
        // The last three rows fall back to the final source row once they would start at or past
        // it. With a 10-row source and s 4, rows 10, 11 and 12 all become row 9.
        if (offset1 < arraySize - width)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, arraySize - width, slice, offset2, width);
        }
        
        offset1 += width;
        offset2 += sliceWidth;
        
        if (offset1 < arraySize - width)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, arraySize - width, slice, offset2, width);
        }
        
        offset1 += width;
        offset2 += sliceWidth;
        
        if (offset1 < arraySize - width)
        {
            DownscalerProcessor.copyPixelLine(line, offset1, slice, offset2, width);
        }
        else
        {
            DownscalerProcessor.copyPixelLine(line, arraySize - width, slice, offset2, width);
        }
        
        DownscalerProcessor.fillSliceBorders(slice, sliceWidth);
    }
    
    // copies an 8x8 block from the slice into the filter input
    private static void setPixelBloc(short[] bloc, short[] slice, int pos, int width)
    {
        // Slice column 2 * pos is source column 2 * pos - 3 because of the three-slot border, so
        // the block spans columns 2 * pos - 3 to 2 * pos + 4, matching the vertical window.
        int offset = 2 * pos;
        
        System.arraycopy(slice, offset, bloc, 0, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 8, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 16, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 24, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 32, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 40, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 48, 8);
        
        offset += width;
        System.arraycopy(slice, offset, bloc, 56, 8);
    }

    private static TwelveBitArray downscale(byte[] originalData, ImageSize imageSize, Lanczos2Filter lanczosFilter, short scaleCount)
    {
        // Integer halving drops an odd last row or column: 1001 by 600 becomes 500 by 300.
        int width = imageSize.width / 2;
        int height = imageSize.height / 2;
        
        TwelveBitArray tile = TwelveBitArray.newArray(width * height);
        
        int sliceWidth = Lanczos2Filter.getSliceWidth(imageSize.width);
        short[] slice = new short[8 * sliceWidth];
        
        short[] bloc = new short[64];
        
        int offset;

        for (int i = 0; i < height; i++)
        {
            DownscalerProcessor.setImageSlice(slice, originalData, i, imageSize.width);

            for (int j = 0; j < width; j++)
            {
                DownscalerProcessor.setPixelBloc(bloc, slice, j, sliceWidth);

                offset = width * i + j;
                tile.set(offset, (short) lanczosFilter.convolve(bloc));
            }
        }
        
        // Each further pass reads the previous result. With scaleCount 2, a 1001 by 600 image goes
        // to 500 by 300, then 250 by 150.
        for (int i = 1; i < scaleCount; i++)
        {
            TwelveBitArray original = tile;
            int originalWidth = width;

            // tile size is divided by 4 at every step
            width /= 2;
            height /= 2;
            tile = TwelveBitArray.newArray(width * height);

            // The slice is reallocated because its width follows this pass's source width.
            sliceWidth = Lanczos2Filter.getSliceWidth(originalWidth);
            slice = new short[8 * sliceWidth];
            
            for (int j = 0; j < height; j++)
            {
                DownscalerProcessor.setImageSlice(slice, original, j, originalWidth);

                for (int k = 0; k < width; k++)
                {
                    DownscalerProcessor.setPixelBloc(bloc, slice, k, sliceWidth);

                    offset = width * j + k;
                    tile.set(offset, (short) lanczosFilter.convolve(bloc));
                }
            }
        }

        return tile;
    }

    /**
     * Bounds each filtered sample to 0..255 before it is written into a byte-sized channel.
     */
    private static int clamp(short value)
    {
        if (value > 255)
        {
            return 255;
        }
        
        if (value < 0)
        {
            return 0;
        }
        
        return value;
    }
    
    private static BufferedImage createOutputImage(TwelveBitArray[] tiles, ImageSize baseImageSize, ColorChannel[] outChannels)
    {
        // One channel means grayscale input, written as bytes. Otherwise each pixel is built by
        // OR-ing every channel's clamped value at its band shift into a buffer that starts at
        // zero.
        boolean isOutputImageGrayscale = outChannels.length == 1;
        BufferedImage image = null;
        byte[] bData = null;
        int[] iData = null;
        
        if (isOutputImageGrayscale)
        {
            image = new BufferedImage(baseImageSize.width, baseImageSize.height, BufferedImage.TYPE_BYTE_GRAY);
            bData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            
            for (int i = 0; i < tiles[0].length; i++)
            {
                bData[i] = (byte) DownscalerProcessor.clamp(tiles[0].get(i));
            }
        }
        else
        {
            image = new BufferedImage(baseImageSize.width, baseImageSize.height, BufferedImage.TYPE_INT_RGB);
            iData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            
            for (int i = 0; i < tiles[0].length; i++)
            {
                for (ColorChannel colorChannel : outChannels)
                {
                    // In this branch outChannels holds every channel in ordinal order, so
                    // outChannels[colorChannel.ordinal()] is colorChannel itself.
                    iData[i] |= DownscalerProcessor.clamp(tiles[colorChannel.ordinal()].get(i)) << outChannels[colorChannel.ordinal()].bandShift;
                }
            }
        }
        
        return image;
    }

    @Override
    public void execute()
    {
        BufferedImage sourceImage = image;
        boolean isInputImageGrayscale = BufferedImageUtils.isGrayscaleImage(sourceImage);
        // Grayscale input is handled as one channel; color input uses every ColorChannel, each
        // indexing its own byte plane and tile by ordinal.
        ColorChannel[] inChannels = isInputImageGrayscale ? new ColorChannel[] {ColorChannel.BLUE} : ColorChannel.values();
        Lanczos2Filter lanczosFilter = new Lanczos2Filter();
        short downscaleCount = scaleCount;
        
        ImageSize baseImageSize = new ImageSize(sourceImage.getWidth(), sourceImage.getHeight());
        
        BitmapFactory bitmapFactory = new BitmapFactory(sourceImage);
        sourceImage = null;
        
        byte[][] imageData = isInputImageGrayscale ? 
                new byte[][]{bitmapFactory.createGrayscaleFromBufferedImage()} : 
                bitmapFactory.createTrueColorFromBufferedImage();
        bitmapFactory = null;
        
        ProgressLog.loadingImage("input image", baseImageSize.width, baseImageSize.height);
        
        TwelveBitArray[] tiles = null;
        int steps = 0;
        
        // Progress runs to ten: channel work up to 7, then size, copy and done; with one channel
        // the calls show 0 to 6 before the explicit 7.
        ProgressLog progressLog = new ProgressLog(10);
        
        progressLog.display(steps);
        
        // a single channel gets extra steps so that the progress always reaches 7
        if (inChannels.length == 1)
        {
            steps++;
            progressLog.display(steps);
            steps++;
            progressLog.display(steps);
        }
        
        tiles = new TwelveBitArray[inChannels.length];
        
        for (ColorChannel colorChannel : inChannels)
        {
            steps++;
            progressLog.display(steps);
            steps++;
            progressLog.display(steps);
            
            tiles[colorChannel.ordinal()] = DownscalerProcessor.downscale(imageData[colorChannel.ordinal()], baseImageSize, lanczosFilter, downscaleCount);
            // Clearing the array slot drops its reference to this channel's source bytes while
            // later channels are downscaled.
            imageData[colorChannel.ordinal()] = null;
        }
        
        if (inChannels.length == 1)
        {
            steps++;
            progressLog.display(steps);
            steps++;
            progressLog.display(steps);
        }

        progressLog.display(7);
        
        lanczosFilter = null;
        imageData = null;
        // Total shrink factor: scaleCount 3 gives 1 << 3 = 8.
        int scaleFactor = 1 << downscaleCount;

        progressLog.display(8); // calculate new size
        
        // Floor division by 2 to the power k equals k successive halvings, so this size matches
        // each final tile's length: 1001 / 4 is 250, as in the two-pass example.
        ImageSize imageSize = new ImageSize(baseImageSize.width / scaleFactor, baseImageSize.height / scaleFactor);

        progressLog.display(9); // copy downscaled data into the output bitmap

        sourceImage = DownscalerProcessor.createOutputImage(tiles, imageSize, inChannels);
        inChannels = null;
        tiles = null;
        
        progressLog.display(10);

        processorListener.processingCompleted(sourceImage);
    }
}
