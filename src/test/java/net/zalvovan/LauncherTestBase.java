package net.zalvovan;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.Assert;

/**
 * Runs the program as a user does, in the working directory, on images the tests make.
 */
public abstract class LauncherTestBase {

    /**
     * A relative name, so the program and the tests meet in the working directory.
     */
    private static final File OUTPUT = new File("output.bmp");

    /**
     * @return the output.bmp the run wrote, or null when it wrote none.
     */
    protected static BufferedImage run(final String... args) throws IOException {
        // Deleting first makes a refused run read as null rather than as the file an earlier run
        // left behind.
        OUTPUT.delete();
        Launcher.main(args);
        return OUTPUT.exists() ? ImageIO.read(OUTPUT) : null;
    }

    protected static final int RGB = BufferedImage.TYPE_INT_RGB;
    protected static final int GREY = BufferedImage.TYPE_BYTE_GRAY;

    /**
     * Makes an image of the given type whose pixel (x, y) is rgb.applyAsInt(x, y) and saves it as
     * a PNG.
     * @return the file name to pass on the command line.
     */
    protected static String save(final String name, final int type, final int width, final int height, final IntBinaryOperator rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (type == GREY) {
                    // A grey image stores the blue byte of the requested colour as its level.
                    image.getRaster().setSample(x, y, 0, blue(rgb.applyAsInt(x, y)));
                } else {
                    image.setRGB(x, y, rgb.applyAsInt(x, y));
                }
            }
        }
        File file = new File(name + ".png");
        ImageIO.write(image, "png", file);
        // Only the name is returned, and it resolves against the same working directory.
        return file.getName();
    }

    /**
     * The pixel as 0xRRGGBB; a grey image gives its raw level, which getRGB would convert to
     * another gamma.
     */
    protected static int pixel(final BufferedImage image, final int x, final int y) {
        if (image.getType() == GREY) {
            // Level L comes back as 0xLLLLLL, so it compares with grey(L).
            return grey(image.getRaster().getSample(x, y, 0));
        }
        // Drops the alpha byte so that pixels compare with plain 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    protected static Set<Integer> colours(final BufferedImage image) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                colours.add(pixel(image, x, y));
            }
        }
        return colours;
    }

    protected static void assertWebSafe(final Set<Integer> colours) {
        // More than two colours, so a plain black-and-white result fails.
        Assert.assertTrue(colours.size() > 2);
        for (int colour : colours) {
            // Web-safe channels are multiples of 51: 0, 51, 102, 153, 204 and 255.
            Assert.assertTrue(Integer.toHexString(colour), red(colour) % 51 == 0 && green(colour) % 51 == 0 && blue(colour) % 51 == 0);
        }
    }

    protected static int grey(final int level) {
        return rgb(level, level, level);
    }

    protected static int rgb(final int r, final int g, final int b) {
        return (r << 16) | (g << 8) | b;
    }

    protected static int red(final int rgb) {
        return (rgb >> 16) & 0xff;
    }

    protected static int green(final int rgb) {
        return (rgb >> 8) & 0xff;
    }

    protected static int blue(final int rgb) {
        return rgb & 0xff;
    }
}
