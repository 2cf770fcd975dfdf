/*
 * Accepts exactly three entries, storing indexes 1 and 2 as the first and second file names in
 * that order. Any other count prints usage and fails. The names themselves are not validated.
 */
package net.zalvovan.parser;

public class FoggifierParser extends AbstractParser {

    /**
     * Both names stay null until a parse succeeds.
     */
    private String firstFileName = null;
    private String secondFileName = null;

    /**
     * Constructor
     * @param outputFile output image file name
     */
    public FoggifierParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.FOGGIFIER;
    }

    @Override
    public boolean parse(final String args[]) {
        // Index 0 is never read; swapping the two names swaps their roles for whoever reads the
        // getters.
        if (3 == args.length) {
            firstFileName = args[1];
            secondFileName = args[2];
            return true;
        }

        printArgs();
        return false;
    }

    public String getFirstFileName() {
        return firstFileName;
    }

    public String getSecondFileName() {
        return secondFileName;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FoggifierParser [firstFileName=");
        builder.append(firstFileName);
        builder.append(", secondFileName=");
        builder.append(secondFileName);
        builder.append(']');
        return builder.toString();
    }

}
