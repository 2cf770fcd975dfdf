/*
 * Immutable width and height pair with no range checks, so zero or negative sizes are stored as
 * given; toString prints them as ImageSize [width=W, height=H].
 */
package net.zalvovan.param;

/**
 * Width and height of an image, stored as given.
 */
public final class ImageSize {

    public final int width;
    public final int height;

    public ImageSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ImageSize [width=");
        builder.append(width);
        builder.append(", height=");
        builder.append(height);
        builder.append(']');
        return builder.toString();
    }

}
