/*
 * Base for the filter-specific parsers: it holds the mandatory output file name and prints usage
 * text taken from the subclass's getFilter().
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public abstract class AbstractParser implements ParserInterface {
    
    private final String outputFile;

    public AbstractParser(final String outputFile) {
        // Rejecting null here means getOutputFile() never returns null for any subclass.
        if (null == outputFile) {
            throw new NullPointerException("Output filename shall be not null");
        }
        this.outputFile = outputFile;
    }
    
    /* (non-Javadoc)
     * @see net.zalvovan.parser.ParserInterface#getOutputFile()
     */
    @Override
    public String getOutputFile() {
        return outputFile;
    }

    @Override
    public void printArgs() {
        // The usage text comes from the Filter that the subclass returns.
        ConsoleLogger.getInstance().info(new StringBuilder("usage:\n").append(getFilter().usage).toString());
    }
}
