/*
 * Parses downscaler arguments. With two entries, the input file is taken and the count keeps its
 * default of 1. With three entries, index 1 must parse as a positive short and index 2 is the
 * input file. A non-numeric or non-positive count is logged, usage is printed and false is
 * returned; other counts print usage only.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class DownscalerParser extends AbstractParser {

    /**
     * Sentinel meaning the count could not be parsed.
     */
    private static final short PARSE_ERROR = -1;

    private String inputFileName = null;
    /**
     * Used when the count is omitted.
     */
    private short count = 1;

    /**
     * Constructor
     * @param outputFile output image file name
     */
    public DownscalerParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.DOWNSCALER;
    }

    @Override
    public boolean parse(final String args[]) {
        boolean isSuccessFul = false;
        if (args.length == 2) {
            inputFileName = args[1];
            isSuccessFul = true;
        } else if (args.length == 3) {
            // Presetting the sentinel makes a NumberFormatException leave count at -1, so the
            // check below fails. Without it, the default 1 would survive and a bad count would be
            // accepted.
            count = PARSE_ERROR;
            try {
                // "3" gives 3; "0" or "-2" parse but are logged as non-positive; "abc" or "70000"
                // throw.
                count = Short.parseShort(args[1]);
                if (count <= 0) {
                    ConsoleLogger.getInstance().error(new StringBuilder(args[1]).append(" <- Positive value expected for downscaler count").toString());
                }
            } catch (NumberFormatException e) {
                ConsoleLogger.getInstance().error(new StringBuilder(args[1]).append(" <- Integer expected for downscaler count").toString());
            }
            
            // One check covers both the exception path and the non-positive case.
            if (count > 0) {
                inputFileName = args[2];
                isSuccessFul = true;
            } else {
                printArgs();
            }
        } else {
            printArgs();
        }
        return isSuccessFul;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    public short getCount() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DownscalerParser [inputFileName=");
        builder.append(inputFileName);
        builder.append(", count=");
        builder.append(count);
        builder.append("]");
        return builder.toString();
    }

}
