package net.zalvovan.param;

/**
 * The point a parabolic tone curve is bent through; count is 0 when no curve is given, 1 when it
 * is.
 */
public final class ParabolicCurve {

    /**
     * No curve.
     */
    public static final ParabolicCurve DEFAULT = new ParabolicCurve();

    public final int x;
    public final int y;
    /**
     * count tells DEFAULT apart from a given curve, because a curve given as (0, 0) has the same x
     * and y as DEFAULT.
     */
    public final int count;

    private ParabolicCurve() {
        x = 0;
        y = 0;
        count = 0;
    }

    public ParabolicCurve(final int x, final int y) {
        this.x = x;
        this.y = y;
        count = 1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ParabolicCurve [x=");
        builder.append(x);
        builder.append(", y=");
        builder.append(y);
        builder.append(", count=");
        builder.append(count);
        builder.append(']');
        return builder.toString();
    }

}
