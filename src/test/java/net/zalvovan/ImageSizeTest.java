/*
 * Checks the resizer and downscaler through the launcher: output sizes, that flat colour survives
 * scaling, that grey and colour inputs both work, and that bad size arguments write nothing.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class ImageSizeTest extends LauncherTestBase {

    private static void assertSize(final int width, final int height, final BufferedImage image) {
        // Compares "WxH" strings, so a failure shows both sizes at once.
        assertEquals(width + "x" + height, width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void resizerKeepsAspectRatioUnlessHeightIsGiven() throws Exception {
        String input = save("resize", RGB, 64, 48, (x, y) -> rgb(200, 100, 50));

        BufferedImage image = run("resizer", "100", input);
        // A 64 by 48 image resized to width 100 keeps 4:3, giving height 100 * 48 / 64 = 75.
        assertSize(100, 75, image);
        assertEquals(rgb(200, 100, 50), pixel(image, 50, 37));
        assertSize(30, 20, run("resizer", "30", "20", input));
    }

    @Test
    public void downscalerHalvesCountTimesInColourAndGrey() throws Exception {
        // A grey image keeps the blue level of each colour.
        int[][] expected = {{rgb(150, 100, 50), rgb(250, 200, 100)}, {grey(50), grey(100)}};
        int[] types = {RGB, GREY};
        for (int t = 0; t < types.length; t++) {
            // Columns 10 and 90 of the halved output come from input columns near 20 and 180, well
            // inside the left and right halves.
            String input = save("downscale", types[t], 200, 150, (x, y) -> x < 100 ? rgb(150, 100, 50) : rgb(250, 200, 100));

            BufferedImage image = run("downscaler", input);
            assertSize(100, 75, image);
            assertEquals(expected[t][0], pixel(image, 10, 30));
            assertEquals(expected[t][1], pixel(image, 90, 30));
            // Two halvings go 200x150 to 100x75 to 50x37, the odd 75 rounding down.
            assertSize(50, 37, run("downscaler", "2", input));
        }
    }

    @Test
    public void refusedSizesWriteNothing() throws Exception {
        String input = save("refused", RGB, 8, 8, (x, y) -> 0);
        String[][] refused = {
                {"resizer", "0", input},
                {"resizer", "-4", "20", input},
                {"resizer", "30", "0", input},
                {"resizer", "wide", input},
                {"resizer", input},
                {"downscaler", "0", input},
                {"downscaler", "-1", input},
                {"downscaler", "twice", input},
        };
        for (String[] args : refused) {
            assertNull(Arrays.toString(args), run(args));
        }
    }
}
