package net.zalvovan.param;

/**
 * Quantization modes available for dithering.
 */
public enum DitherQuantization {
    /**
     * BINARY is the default used by DitheringParser.
     */
    BINARY, WEB_SAFE;
}
