/*
 * Reads blockifier arguments and stores them for later getters. Index 0 is never read. The
 * accepted forms are two, three or four entries, and the last entry is always the input file. Any
 * middle entries must be "softer" or "tiny_pattern", matched case-insensitively, and each one sets
 * its flag. A false result comes with a logged usage text, and an unknown option is also named in
 * an error.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class BlockifierParser extends AbstractParser {

    /**
     * Stays null until a parse succeeds.
     */
    private String inputFileName = null;
    private boolean tinyPatternEnabled = false;
    private boolean softerRenderingEnabled = false;

    /**
     * 
     * @param outputFile output image file name
     */
    public BlockifierParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.BLOCKIFIER;
    }

    @Override
    public boolean parse(final String args[]) {
        boolean isSuccessFul = false;
        // Only the input file is given, so both flags keep their false defaults.
        if (args.length == 2) {
            inputFileName = args[1];
            isSuccessFul = true;
        } else if ((args.length == 3) || (args.length == 4)) {
            // Options sit between index 1 and the last index. For {"x", "softer", "tiny_pattern",
            // "in.png"}, i runs over 1 and 2, setting both flags, and "in.png" becomes the input.
            // A repeated option just sets the same flag again.
            for (int i = 1; i < args.length - 1; ++i) {
                if (0 == args[i].compareToIgnoreCase("softer")) {
                    softerRenderingEnabled = true;
                } else if (0 == args[i].compareToIgnoreCase("tiny_pattern")) {
                    tinyPatternEnabled = true;
                } else {
                    ConsoleLogger.getInstance().error(new StringBuilder("Invalid option ").append(args[i]).toString());
                    printArgs();
                    // Returns at the first unknown option, leaving the input name unassigned.
                    return false;
                }
            }
            inputFileName = args[args.length-1];
            isSuccessFul = true;
        } else {
            // Covers one entry or more than four.
            printArgs();
        }
        return isSuccessFul;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    /**
     * @return the tinyPatternEnabled
     */
    public boolean isTinyPatternEnabled() {
        return tinyPatternEnabled;
    }

    /**
     * @return the softerRenderingEnabled
     */
    public boolean isSofterRenderingEnabled() {
        return softerRenderingEnabled;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BlockifierParser [inputFileName=");
        builder.append(inputFileName);
        builder.append(", tinyPatternEnabled=");
        builder.append(tinyPatternEnabled);
        builder.append(", softerRenderingEnabled=");
        builder.append(softerRenderingEnabled);
        builder.append(']');
        return builder.toString();
    }

}
