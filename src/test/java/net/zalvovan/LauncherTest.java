/*
 * Checks the launcher's front end: an empty or unknown command prints every filter's usage line
 * and writes no image, and the first word selects the parser for its filter, in any letter case,
 * falling back to the levels parser otherwise.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

import net.zalvovan.parser.Filter;
import net.zalvovan.tools.CommandLine;

public class LauncherTest extends LauncherTestBase {

    @Test
    public void noArgumentOrBadOptionListsEveryUsageAndWritesNothing() throws Exception {
        for (String[] args : new String[][] {{}, {"-foo"}}) {
            PrintStream console = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Standard output is captured to search the usage text; the finally block restores it
            // even if the assertion fails.
            System.setOut(new PrintStream(out, true));
            try {
                assertNull(run(args));
            } finally {
                System.setOut(console);
            }
            for (Filter filter : Filter.values()) {
                assertTrue(filter + " usage missing", out.toString().contains(filter.usage));
            }
        }
    }

    @Test
    public void firstWordPicksTheFilterParser() {
        for (Filter filter : Filter.values()) {
            // NULL and BW_LEVELS have an empty param, so no word can pick them.
            if (filter == Filter.NULL || filter == Filter.BW_LEVELS) {
                continue;
            }
            // Both the word and its upper-case form must select the same filter.
            for (String word : new String[] {filter.param, filter.param.toUpperCase(Locale.ROOT)}) {
                CommandLine commandLine = new CommandLine(new String[] {word});
                commandLine.parse();
                assertEquals(word, filter, commandLine.getParser().getFilter());
            }
        }
        CommandLine commandLine = new CommandLine(new String[] {"photo.png"});
        commandLine.parse();
        // A first word that names no filter, here a file name, selects the levels parser.
        assertEquals(Filter.BW_LEVELS, commandLine.getParser().getFilter());
    }
}
