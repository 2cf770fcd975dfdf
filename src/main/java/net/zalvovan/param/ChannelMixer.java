package net.zalvovan.param;

/**
 * Percentages of the red, green and blue channels that are summed into one grey value.
 */
public final class ChannelMixer {

    /**
     * The usual luma weights, kept until a command line is parsed.
     */
    public static final ChannelMixer DEFAULT = new ChannelMixer(30, 59, 11);

    /**
     * Stored as given, with no range or sum check; the DEFAULT weights add up to 30 + 59 + 11 =
     * 100, so a grey pixel keeps its level.
     */
    public final int r;
    public final int g;
    public final int b;

    public ChannelMixer(final int r, final int g, final int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ChannelMixer [r=");
        builder.append(r);
        builder.append(", g=");
        builder.append(g);
        builder.append(", b=");
        builder.append(b);
        builder.append(']');
        return builder.toString();
    }

}
