/*
 * Enumerates the two interpolation methods a caller can choose from.
 */
package net.zalvovan.param;

public enum InterpolationMethod {
    LANCZOS2, DIAMOND;
}
