package net.zalvovan.param;

/**
 * Patterns available for ordered dithering.
 */
public enum OrderedDitherArg {
    /**
     * Dither patterns that can be selected.
     */
    CHECKS, DISPERSED, ARCADE, DEFAULT, LINES, RANDOM, VOID_AND_CLUSTER, GRAYSCALE;
}
