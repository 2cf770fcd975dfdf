/*
 * Tests the default levels path, where the input image comes first and mixer, levels, curve and
 * sigmoid words follow, on a 6 by 3 image of five greys and one colour. It checks the output is an
 * 8-bit grey image of the same size, that neutral settings keep each grey level, that a bright
 * curve raises mid greys, and that bad parameters write nothing.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class GreyLevelsTest extends LauncherTestBase {

    private static final int[] LEVELS = {0, 64, 128, 200, 255};

    /**
     * Columns of the grey LEVELS, then one of the colour (200, 100, 50).
     */
    private static String input() throws Exception {
        // Each column is one level for all three rows; the extra last column tests the channel
        // weights.
        return save("levels", RGB, LEVELS.length + 1, 3, (x, y) -> x < LEVELS.length ? grey(LEVELS[x]) : rgb(200, 100, 50));
    }

    @Test
    public void mixerLevelsCurveAndSigmoid() throws Exception {
        String input = input();

        // Weights 30, 59 and 11 sum to 100 and levels 0 to 255 stretch nothing, so each grey must
        // keep its level.
        BufferedImage plain = run(input, "mixer", "30", "59", "11", "levels", "0", "255");
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, plain.getType());
        assertEquals(LEVELS.length + 1, plain.getWidth());
        assertEquals(3, plain.getHeight());
        for (int x = 0; x < LEVELS.length; x++) {
            // Reads the raw band-0 sample of row 1 rather than an RGB value.
            assertEquals(LEVELS[x], plain.getRaster().getSample(x, 1, 0));
        }
        // (30 * 200 + 59 * 100 + 11 * 50) / 100, rounded
        assertEquals(125, plain.getRaster().getSample(LEVELS.length, 1, 0));

        // The curve through (100, 140) lies above the diagonal: mid greys brighten, the ends stay.
        BufferedImage curved = run(input, "mixer", "30", "59", "11", "levels", "0", "255", "curve", "100", "140", "sigmoid", "1");
        assertEquals(0, curved.getRaster().getSample(0, 1, 0));
        assertEquals(255, curved.getRaster().getSample(LEVELS.length - 1, 1, 0));
        for (int x = 1; x < LEVELS.length - 1; x++) {
            // Every middle grey must rise by more than 10.
            assertTrue(curved.getRaster().getSample(x, 1, 0) > LEVELS[x] + 10);
        }
    }

    @Test
    public void refusedParametersWriteNothing() throws Exception {
        String input = input();
        // A non-numeric weight, zero sigmoid strength, a curve without its point, an empty level
        // range, and curve points at x 0 or 255 must each be refused.
        String[][] refused = {
                {input, "mixer", "x", "59", "11", "levels", "0", "255"},
                {input, "mixer", "30", "59", "11", "levels", "0", "255", "sigmoid", "0"},
                {input, "mixer", "30", "59", "11", "levels", "0", "255", "curve"},
                {input, "mixer", "30", "59", "11", "levels", "100", "100"},
                {input, "mixer", "30", "59", "11", "levels", "0", "255", "curve", "0", "100"},
                {input, "mixer", "30", "59", "11", "levels", "0", "255", "curve", "255", "100"},
        };
        for (String[] args : refused) {
            assertNull(Arrays.toString(args), run(args));
        }
    }
}
