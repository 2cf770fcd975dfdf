/*
 * Turns an image into a one-bit image by error diffusion, scanning rows in alternating directions.
 * execute keeps the current and next gray rows, each padded, in one buffer. For each pixel it
 * hands the pixel and three neighbors to ErrorDiffusion and stores the returned values back. After
 * each row the result is packed into the output bits, and the next row moves up into the current
 * slot.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.tools.ErrorDiffusion;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class DiffusionProcessor extends DitheringProcessor
{
    private final ErrorDiffusion errorDiffusion = new ErrorDiffusion();
    private final ProcessorListener processorListener;

    public DiffusionProcessor(ProcessorListener processorListener, BufferedImage image)
    {
        super(image);
        
        this.processorListener = processorListener;
    }
    
    /**
     * Left-to-right step: the right neighbor and the pixels below-left and below sit at index + 1,
     * index + width - 1 and index + width of the padded buffer; at x 1 the below-left slot is the
     * next row's left pad.
     */
    private int diffuseError(int index, int width, int[] line)
    {
        int[] data = new int[4];
        
        data[0] = line[index];
        data[1] = line[index + 1];
        data[2] = line[index - 1 + width];
        data[3] = line[index + width];

        data = errorDiffusion.applyBinaryDithering(data);

        line[index + 1] = data[1];
        line[index - 1 + width] = data[2];
        line[index + width] = data[3];
        
        return data[0];
    }
    
    /**
     * Mirror for right-to-left rows: error goes left and below-right, and at x equal to the image
     * width the below-right slot is the buffer's last element, the next row's right pad.
     */
    private int reverseDiffuseError(int index, int width, int[] line)
    {
        int[] data = new int[4];
        
        data[0] = line[index];
        data[1] = line[index - 1];
        data[2] = line[index + 1 + width];
        data[3] = line[index + width];

        data = errorDiffusion.applyBinaryDithering(data);

        line[index - 1] = data[1];
        line[index + 1 + width] = data[2];
        line[index + width] = data[3];
        
        return data[0];
    }

    @Override
    public void execute()
    {
        BufferedImage sourceImage = super.getImage();
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        
        ProgressLog.loadingImage("input image", width, height);
        
        // One pad slot on each side lets the edge neighbor writes stay inside the buffer; pads are
        // never copied to the output.
        int paddedWidth = width + 2;
        
        int[] grayBuffer = new int[2 * paddedWidth];

        ImageSlicer imageSlicer = ImageSlicerFactory.createImageSlicer(sourceImage);
        imageSlicer.getImageGrayLine(0, grayBuffer, 1);
        
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        
        // Bytes per packed row of a one-bit image, rounded up: width 10 needs 2 bytes.
        int lineLength = (width + 7) / 8;
        
        ProgressLog progressLog = new ProgressLog(height);

        int y = 0;

        boolean forward = true;

        while (true)
        {
            progressLog.display(y);
            
            // The last row loads no next line, so error pushed below it goes into a row that is
            // never written out.
            if (y < height - 1)
            {
                imageSlicer.getImageGrayLine(y + 1, grayBuffer, paddedWidth + 1);
            }

            int xStart = width;

            int x = xStart;
            
            if (forward)
            {
                xStart = 1;
                x = xStart;
            }
            
            // serpentine scan: alternate direction on every line
            while (true)
            {
                if (forward)
                {
                    grayBuffer[x] = diffuseError(x, paddedWidth, grayBuffer);
                    x++;
                    if (x == xStart + width) break;
                }
                else
                {
                    grayBuffer[x] = reverseDiffuseError(x, paddedWidth, grayBuffer);
                    x--;
                    if (x == 0) break;
                }
            }

            ImageUtils.copyFromIntArrayToBinaryArray(grayBuffer, 1, data, y * lineLength, width);
            // Moves the next row into the current slot, keeping the error it received from this
            // row.
            System.arraycopy(grayBuffer, paddedWidth + 1, grayBuffer, 1, width);

            y++;
            forward = !forward;
            
            if (y == height) break;
        }
        
        grayBuffer = null;
        imageSlicer = null;
        sourceImage = null;

        processorListener.processingCompleted(image);
    }
}
