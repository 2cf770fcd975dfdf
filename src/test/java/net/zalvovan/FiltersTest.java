/*
 * Drives each filter end to end through the launcher on small generated images and checks
 * properties of the written output rather than exact pixels. The helpers ramp, edge and flat save
 * inputs, while row, levels, mean, spread and count read the output back. Except for row, the
 * readers keep only the blue byte, which for a grey output is its level. The last test lists
 * argument sets that must be refused and checks that none of them leaves an output file.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

/**
 * One test a filter, through the program as a user runs it.
 */
public class FiltersTest extends LauncherTestBase {

    /**
     * Every generated input is 40 by 20, so WIDTH / 2 = 20 splits it into halves and WIDTH - 1 =
     * 39 is the last column.
     */
    private static final int WIDTH = 40;
    private static final int HEIGHT = 20;

    /**
     * A grey ramp from black to white, left to right.
     */
    private static String ramp() throws Exception {
        // Integer division by 39 gives column 0 level 0 and column 39 level 255; column 12 gives
        // 3060 / 39 = 78 and column 27 gives 6885 / 39 = 176.
        return save("ramp", RGB, WIDTH, HEIGHT, (x, y) -> grey(x * 255 / (WIDTH - 1)));
    }

    /**
     * A hard vertical edge between two greys.
     */
    private static String edge() throws Exception {
        // Columns 0 to 19 are grey 40 and columns 20 to 39 grey 220, a 180-level step between
        // columns 19 and 20.
        return save("edge", RGB, WIDTH, HEIGHT, (x, y) -> grey(x < WIDTH / 2 ? 40 : 220));
    }

    private static String flat(final String name, final int rgb) throws Exception {
        return save(name, RGB, WIDTH, HEIGHT, (x, y) -> rgb);
    }

    /**
     * Keeps whole 0xRRGGBB values, so callers compare full colours or take a channel themselves.
     */
    private static int[] row(final BufferedImage image, final int y) {
        int[] row = new int[image.getWidth()];
        for (int x = 0; x < row.length; x++) {
            row[x] = pixel(image, x, y);
        }
        return row;
    }

    private static int[] levels(final BufferedImage image) {
        // Walks the pixels in row order: index i is column i % width and row i / width.
        int[] levels = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = blue(pixel(image, i % image.getWidth(), i / image.getWidth()));
        }
        return levels;
    }

    private static double mean(final BufferedImage image) {
        // getAsDouble throws on a zero-pixel image, since average() is then empty.
        return Arrays.stream(levels(image)).average().getAsDouble();
    }

    /**
     * Difference between the highest and lowest blue level, e.g. 255 for an output reaching both
     * black and white.
     */
    private static int spread(final BufferedImage image) {
        int[] levels = levels(image);
        return Arrays.stream(levels).max().getAsInt() - Arrays.stream(levels).min().getAsInt();
    }

    /**
     * Number of pixels whose blue level is exactly level.
     */
    private static long count(final BufferedImage image, final int level) {
        return Arrays.stream(levels(image)).filter(l -> l == level).count();
    }

    private static void assertGrey(final Set<Integer> colours) {
        for (int colour : colours) {
            // The failure message is the offending colour in hex, so a failing run shows which
            // colour had unequal channels.
            assertTrue(Integer.toHexString(colour), red(colour) == blue(colour) && green(colour) == blue(colour));
        }
    }

    @Test
    public void blockifierGivesBlackAndWhiteAndOptionsChangeIt() throws Exception {
        // The same ramp goes through all three variants, so any difference between their outputs
        // comes from the option alone.
        String input = ramp();
        BufferedImage plain = run("blockifier", input);
        BufferedImage softer = run("blockifier", "softer", input);
        BufferedImage tiny = run("blockifier", "tiny_pattern", input);

        for (BufferedImage image : new BufferedImage[] {plain, softer, tiny}) {
            assertEquals(Set.of(0, 0xffffff), colours(image));
        }
        // Each option must change at least one pixel against the plain run.
        assertFalse(Arrays.equals(levels(plain), levels(softer)));
        assertFalse(Arrays.equals(levels(plain), levels(tiny)));
    }

    @Test
    public void blurSoftensEdgesAndKeepsFlatAreas() throws Exception {
        // Radius 2 on the hard edge between columns 19 and 20.
        BufferedImage blurred = run("blur", "2", edge());

        // At most 36 columns' worth of pixels may keep the exact levels 40 or 220, so at least 4 *
        // 20 = 80 pixels near the edge must take an in-between level.
        assertTrue(count(blurred, 40) + count(blurred, 220) <= (WIDTH - 4) * HEIGHT);
        // Columns 2 and 37 lie 18 columns from the edge, so the blur must leave them at their flat
        // levels.
        assertEquals(grey(40), pixel(blurred, 2, HEIGHT / 2));
        assertEquals(grey(220), pixel(blurred, WIDTH - 3, HEIGHT / 2));
    }

    @Test
    public void colorizerTakesBrightnessOfFirstAndColourOfSecond() throws Exception {
        // The ramp gives brightness and the flat colour (200, 60, 40) gives the hue.
        BufferedImage image = run("colorizer", ramp(), flat("red", rgb(200, 60, 40)));

        // Columns 8 and 32 of the ramp are greys 2040 / 39 = 52 and 8160 / 39 = 209.
        int dark = pixel(image, 8, HEIGHT / 2);
        int light = pixel(image, WIDTH - 8, HEIGHT / 2);
        assertTrue(red(dark) < red(light) && green(dark) < green(light));
        // Red must lead both other channels by more than 40 in the light pixel, as it does in the
        // colour source.
        assertTrue(red(light) > green(light) + 40 && red(light) > blue(light) + 40);
    }

    @Test
    public void halftoningBinaryGreyAndWebSafe() throws Exception {
        // Red reaches 6 * 39 = 234 and green 12 * 19 = 228, with blue fixed at 128.
        String input = save("colours", RGB, WIDTH, HEIGHT, (x, y) -> rgb(6 * x, 12 * y, 128));

        // With no option the result must hold only black and white.
        assertEquals(Set.of(0, 0xffffff), colours(run("halftoning", input)));
        Set<Integer> greys = colours(run("halftoning", "grayscale", input));
        assertTrue(greys.size() > 2);
        assertGrey(greys);
        // Web-safe means every channel is a multiple of 51, and more than two colours must appear.
        assertWebSafe(colours(run("halftoning", "lines", "web_safe", input)));
    }

    @Test
    public void equalizerSpreadsLowContrast() throws Exception {
        // Input blue runs only from 110 to 129, a spread of 19, which the equalizer must widen
        // past 150.
        String input = save("dull", RGB, WIDTH, HEIGHT, (x, y) -> rgb(100 + x, 90 + x / 2, 110 + y));

        BufferedImage equalized = run("equalizer", input);
        assertTrue(spread(equalized) > 150);
        // preserve_color must change the blue channel compared with the plain run.
        assertFalse(Arrays.equals(levels(equalized), levels(run("equalizer", "preserve_color", input))));
    }

    @Test
    public void foggifierTintGrowsWithDepth() throws Exception {
        String input = ramp();

        // A black depth map must leave the grey ramp grey.
        assertGrey(colours(run("foggifier", input, flat("near", 0))));
        // A white depth map must tint the middle pixel, red leading blue by more than 40.
        int fogged = pixel(run("foggifier", input, flat("far", grey(255))), WIDTH / 2, HEIGHT / 2);
        assertTrue(red(fogged) > blue(fogged) + 40);
    }

    @Test
    public void gradientMapperMapsDarkToFirstColourAndLightToLast() throws Exception {
        // Four colours are given, the count the refused cases require.
        BufferedImage image = run("gradient_mapper", "KBGW", ramp());

        // The black first column must map to black and the white last column to white.
        assertEquals(0, pixel(image, 0, HEIGHT / 2));
        assertEquals(0xffffff, pixel(image, WIDTH - 1, HEIGHT / 2));
    }

    @Test
    public void levelsAutoStretchesToFullRange() throws Exception {
        // Levels run from 100 to 150 across 120 columns (x * 50 / 119), a narrow band that must be
        // stretched to a spread over 245.
        BufferedImage image = run("levels_auto", save("dull", RGB, 120, 100, (x, y) -> grey(100 + x * 50 / 119)));

        assertTrue(mean(image) > 100);
        assertTrue(spread(image) > 245);
        // a flat image has nothing to stretch and is kept
        assertEquals(Set.of(grey(128)), colours(run("levels_auto", save("flat", RGB, 120, 100, (x, y) -> grey(128)))));
    }

    @Test
    public void matcherGivesOriginalTheReferenceBrightness() throws Exception {
        // The reference ramps from 0 to 100, mean near 50; the original ramps from 150 to 250.
        String reference = save("dark", RGB, WIDTH, HEIGHT, (x, y) -> grey(x * 100 / (WIDTH - 1)));
        String original = save("light", RGB, WIDTH, HEIGHT, (x, y) -> grey(150 + x * 100 / (WIDTH - 1)));

        BufferedImage image = run("matcher", reference, original);
        // The output must take the reference's brightness, its mean within 10 of 50.
        assertEquals(50, mean(image), 10);
    }

    @Test
    public void mixingByOpacityAndMask() throws Exception {
        String first = flat("first", rgb(200, 100, 0));
        String second = flat("second", rgb(0, 100, 200));

        // Opacity 255 keeps only the first image, opacity 0 only the second.
        assertEquals(Set.of(rgb(200, 100, 0)), colours(run("mixing", first, second, "255")));
        assertEquals(Set.of(rgb(0, 100, 200)), colours(run("mixing", first, second, "0")));
        // The mask is white on the left half and black on the right, picking the first image on
        // the left and the second on the right.
        BufferedImage masked = run("mixing", first, second, save("mask", RGB, WIDTH, HEIGHT, (x, y) -> grey(x < WIDTH / 2 ? 255 : 0)));
        assertEquals(rgb(200, 100, 0), pixel(masked, 0, 0));
        assertEquals(rgb(0, 100, 200), pixel(masked, WIDTH - 1, 0));
    }

    /**
     * Every row is rule 73 applied to the row above it, on a line wide enough that what its ends
     * get wrong never reaches the image, starting from one black cell on white.
     */
    @Test
    public void rule73DrawsTheAutomatonFromOneBlackCell() throws Exception {
        // Seven iterations give an image 13 wide and 7 high.
        final int n = 7;
        BufferedImage image = run("rule73", Integer.toString(n));
        assertEquals(2 * n - 1, image.getWidth());
        assertEquals(n, image.getHeight());

        // Cells beyond the simulated line count as white, so errors at its ends creep inward one
        // cell a row; n + 1 extra cells each side keep them outside the 13 image columns for all n
        // rows.
        int margin = n + 1;
        // 1 is black, as in the rule number's bits
        int[] black = new int[2 * n - 1 + 2 * margin];
        // The start cell is image column n - 1 = 6, the middle of 13.
        black[margin + n - 1] = 1;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < 2 * n - 1; x++) {
                // A 1 must be drawn black (0) and a 0 white.
                assertEquals("row " + y + " column " + x, black[margin + x] == 1 ? 0 : 0xffffff, pixel(image, x, y));
            }
            int[] next = new int[black.length];
            for (int i = 1; i < black.length - 1; i++) {
                // Left, centre and right cells form a 3-bit index, left highest, and that bit of
                // 73 (binary 1001001) is the next state; e.g. three white cells give index 0 and
                // bit 0 is 1, so they turn black.
                next[i] = (73 >> ((black[i - 1] << 2) | (black[i] << 1) | black[i + 1])) & 1;
            }
            black = next;
        }
    }

    @Test
    public void sharpenRaisesEdgeContrastAndKeepsFlatAreas() throws Exception {
        // Strength 5 on the 40/220 edge, which already has a spread of 180.
        BufferedImage sharpened = run("sharpen", "5", edge());

        // Sharpening must overshoot the edge, giving a spread beyond 180.
        assertTrue(spread(sharpened) > 180);
        // Columns 2 and 37, far from the edge, must keep their flat greys.
        assertEquals(grey(40), pixel(sharpened, 2, HEIGHT / 2));
        assertEquals(grey(220), pixel(sharpened, WIDTH - 3, HEIGHT / 2));
    }

    @Test
    public void sigmoidalContrastSpreadsMidGreys() throws Exception {
        // Strength 5 on the middle row of the ramp; these values are full 0xRRGGBB pixels.
        int[] levels = row(run("sigmoidal_contrast", "5", ramp()), HEIGHT / 2);

        // The ends of the ramp must end up at pure black and pure white.
        assertEquals(0, levels[0]);
        assertEquals(0xffffff, levels[WIDTH - 1]);
        // columns 12 and 27 are greys 78 and 176
        assertTrue(blue(levels[12]) < 78 - 10);
        assertTrue(blue(levels[27]) > 176 + 10);
    }

    @Test
    public void upscalerDoublesSizeAndKeepsFlatInputFlat() throws Exception {
        String input = flat("flat", rgb(128, 100, 60));

        // null stands for running with no mode option.
        for (String mode : new String[] {null, "-sharp", "-lanczos2"}) {
            BufferedImage image = mode == null ? run("upscaler2x", input) : run("upscaler2x", mode, input);
            assertEquals(mode, 2 * WIDTH, image.getWidth());
            assertEquals(mode, 2 * HEIGHT, image.getHeight());
            // A flat input must stay exactly one colour after upscaling in every mode.
            assertEquals(mode, Set.of(rgb(128, 100, 60)), colours(image));
        }
        // Debug mode is only checked for its doubled size.
        BufferedImage debug = run("upscaler2x", "-debugmode", input);
        assertEquals(2 * WIDTH, debug.getWidth());
        assertEquals(2 * HEIGHT, debug.getHeight());
    }

    @Test
    public void refusedArgumentsWriteNothing() throws Exception {
        String input = ramp();
        // Out-of-range or non-numeric numbers, unknown words, colorizer inputs of unequal size,
        // wrong colour strings, missing arguments, a missing file and a truncated PNG must each be
        // refused.
        String[][] refused = {
                {"blockifier", "bigger", input},
                {"blur", "11", input},
                {"blur", "soft", input},
                {"colorizer", input, save("small", RGB, 10, 10, (x, y) -> 0)},
                {"halftoning", "spiral", input},
                {"halftoning", "lines", "sepia", input},
                {"equalizer", "keep_color", input},
                {"gradient_mapper", "KBGX", input},
                {"gradient_mapper", "KBG", input},
                {"gradient_mapper", "harder", "KBGW", input},
                {"levels_auto", "more", input},
                {"mixing", input},
                {"rule73", "0"},
                {"rule73", "many"},
                {"sharpen", "11", input},
                {"sharpen", "-1", input},
                {"sigmoidal_contrast", "0", input},
                {"upscaler2x", "-bicubic", input},
                {"upscaler2x", "-sharp"},
                {"blur", "2", "missing.png"},
                {"blur", "2", "broken.png"},
        };
        // a PNG signature and nothing more
        Files.write(Path.of("broken.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        for (String[] args : refused) {
            // run deletes output.bmp first, so null means this run wrote no image.
            assertNull(Arrays.toString(args), run(args));
        }
    }
}
