/*
 * Accepts exactly three entries: index 1 is stored as the reference file and index 2 as the
 * original file. Any other count prints usage and fails. The file names are not validated.
 */
package net.zalvovan.parser;

public class ContrastMatcherParser extends AbstractParser {

    /**
     * Both names stay null until a parse succeeds.
     */
    private String referenceFileName = null;
    private String originalFileName = null;

    /**
     * 
     * @param outputFile output image file name
     */
    public ContrastMatcherParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.MATCHER;
    }

    @Override
    public boolean parse(final String args[]) {
        // The order matters: swapping the two names swaps which image acts as the reference.
        if (3 == args.length) {
            referenceFileName = args[1];
            originalFileName = args[2];
            return true;
        }

        printArgs();
        return false;
    }

    public String getReferenceFileName() {
        return referenceFileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ContrastMatcherParser [referenceFileName=");
        builder.append(referenceFileName);
        builder.append(", originalFileName=");
        builder.append(originalFileName);
        builder.append(']');
        return builder.toString();
    }

}
