/*
 * Runs the dithering filter through the launcher on a colour gradient, checking size, the web-safe
 * palette, the default black-and-white output, and that an unknown palette word writes nothing.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.junit.Test;

public class DitheringTest extends LauncherTestBase {

    @Test
    public void webSafeAndBinaryDithering() throws Exception {
        // At the far corner red is 6 * 39 = 234 and green 8 * 29 = 232, so no channel passes 255.
        String input = save("colours", RGB, 40, 30, (x, y) -> rgb(6 * x, 8 * y, 128));

        BufferedImage webSafe = run("dithering", "web_safe", input);
        assertEquals(40, webSafe.getWidth());
        assertEquals(30, webSafe.getHeight());
        assertWebSafe(colours(webSafe));

        assertEquals(Set.of(0, 0xffffff), colours(run("dithering", input)));

        assertNull(run("dithering", "posterized", input));
    }
}
