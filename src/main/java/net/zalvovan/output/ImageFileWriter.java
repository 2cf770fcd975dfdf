/*
 * Receives the finished image through the ProcessorListener callback and writes it to the file
 * named at construction. The ImageIO format is chosen by the text after the last dot. Success, a
 * missing writer and I/O failure are all reported through ConsoleLogger, and no exception leaves
 * processingCompleted.
 */
package net.zalvovan.output;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.zalvovan.tools.ConsoleLogger;

public class ImageFileWriter implements ProcessorListener {

    private final String imageType;
    private final File outputFile;

    /**
     * With no dot in the name, lastIndexOf gives -1, so the whole name becomes the format: "out"
     * gives "out", while "a.b.png" gives "png".
     */
    public ImageFileWriter(final String imageName) {
        // the image format is taken from the file extension
        imageType = imageName.substring(imageName.lastIndexOf('.') + 1);
        outputFile = new File(imageName);
    }

    @Override
    public void processingCompleted(final BufferedImage image) {
        try {
            // ImageIO.write returns false when no writer handles the format.
            if (ImageIO.write(image, imageType, outputFile)) {
                ConsoleLogger.getInstance().info(new StringBuilder("Done - Create ").append(outputFile).toString());
            } else {
                ConsoleLogger.getInstance().error(new StringBuilder("Cannot create output image file - no writer for ").append(imageType).toString());
            }
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the caller continues as if the
            // callback returned normally.
            ConsoleLogger.getInstance().error(new StringBuilder("Cannot create output image file - ").append(e.getMessage()).toString());
        }
    }

}
