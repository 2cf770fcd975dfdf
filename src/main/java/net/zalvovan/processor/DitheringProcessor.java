package net.zalvovan.processor;

import java.awt.image.BufferedImage;

/**
 * Base for processors that dither a single image, holding it for subclasses to read through
 * getImage.
 */
public abstract class DitheringProcessor implements ProcessorInterface
{
    private final BufferedImage image;

    public DitheringProcessor(BufferedImage image)
    {
        this.image = image;
    }

    protected BufferedImage getImage()
    {
        return image;
    }
}
