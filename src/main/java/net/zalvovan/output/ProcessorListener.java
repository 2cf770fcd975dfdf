package net.zalvovan.output;

import java.awt.image.BufferedImage;

/**
 * Callback fired once a processor has produced its result image.
 */
public interface ProcessorListener {

    /**
     * Method callback
     * @param image resulting image
     */
    void processingCompleted(BufferedImage image);

}
