package net.zalvovan.param;

/**
 * Input levels stretched to the full 0..255 range.
 */
public final class ContrastLevels {

    /**
     * Leaves the levels as they are.
     */
    public static final ContrastLevels DEFAULT = new ContrastLevels(0, 255);

    /**
     * Stored as given; with the DEFAULT 0 and 255 the stretch maps every level to itself.
     */
    public final int min;
    public final int max;

    public ContrastLevels(final int min, final int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ContrastLevels [min=");
        builder.append(min);
        builder.append(", max=");
        builder.append(max);
        builder.append(']');
        return builder.toString();
    }

}
