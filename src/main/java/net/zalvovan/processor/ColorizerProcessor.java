/*
 * Builds a color image whose brightness comes from a gray image and whose color comes from a
 * colored image of the same size. execute checks that both images have the same width and height
 * before processBufferedImages walks the rows. Each row reads one gray line and one RGB line
 * through image slicers. Each pixel is rebuilt from the gray value, used as Y, and the U and V
 * derived from the colored pixel. The result goes to the listener; on a size mismatch an error is
 * logged instead and the listener is not called.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.ConsoleLogger;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class ColorizerProcessor implements ProcessorInterface
{
    private final ProcessorListener processorListener;
    private final BufferedImage monochromeImage;
    private final BufferedImage coloredImage;
    
    public ColorizerProcessor(ProcessorListener processorListener, BufferedImage monochromeImage, BufferedImage coloredImage)
    {
        this.processorListener = processorListener;
        this.monochromeImage = monochromeImage;
        this.coloredImage = coloredImage;
    }

    private void processBufferedImages()
    {
        int width = monochromeImage.getWidth();
        int height = monochromeImage.getHeight();
        
        ProgressLog.loadingImage("monochrome image", width, height);
        ProgressLog.loadingImage("colored image", width, height);
        
        ImageSlicer monochromeSlicer = ImageSlicerFactory.createImageSlicer(monochromeImage);
        ImageSlicer colorSlicer = ImageSlicerFactory.createImageSlicer(coloredImage);
        
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // This array is the raster's backing int buffer, so writes to it go straight into the new
        // TYPE_INT_RGB image.
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        
        ProgressLog progressLog = new ProgressLog(height);
        
        // Both line buffers are reused for every row and filled from index 0.
        int[] grayLine = new int[width];
        int[] rgbLine = new int[width];
        
        for (int i = 0; i < height; i++)
        {
            progressLog.display(i);
            
            monochromeSlicer.getImageGrayLine(i, grayLine, 0);
            colorSlicer.getImageRgbLine(i, rgbLine, 0);
            
            int offset = i * width;
            
            for (int x = 0; x < width; x++)
            {
                // Only the low byte of the gray sample is kept. For the color pixel 0x336699, the
                // shifts below give ur 51, ug 102 and ub 153.
                int y = grayLine[x] & 0xff;
                int ur = (rgbLine[x] >> 16) & 0xff;
                int ug = (rgbLine[x] >> 8) & 0xff;
                int ub = rgbLine[x] & 0xff;
                int u = ColorTransformation.RGBtoU(ur, ug, ub);
                int v = ColorTransformation.RGBtoV(ur, ug, ub);
                
                int r = ColorTransformation.YUVToR(y, v);
                int g = ColorTransformation.YUVToG(y, u, v);
                int b = ColorTransformation.YUVToB(y, u);
                
                data[offset + x] = r << 16 | g << 8 | b;
            }
        }

        processorListener.processingCompleted(image);
    }

    @Override
    public void execute()
    {
        if (monochromeImage.getWidth() == coloredImage.getWidth() &&
            monochromeImage.getHeight() == coloredImage.getHeight())
        {
            processBufferedImages();
        }
        else
        {
            ConsoleLogger.getInstance().error("Image sizes mismatch, cannot process images");
        }
    }
}
