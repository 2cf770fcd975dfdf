/*
 * Parses equalizer arguments: either the input file alone, or "preserve_color" (case-insensitive)
 * followed by the input file. Only the second form enables the preserve-color flag. Anything else
 * prints usage and returns false.
 */
package net.zalvovan.parser;

public class EqualizerParser extends AbstractParser {
	
    private String inputFileName = null;
    private boolean preserveColorEnabled = false;

    /**
     * Constructor
     * @param outputFile output image file name
     */
    public EqualizerParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.EQUALIZER;
    }

    @Override
    public boolean parse(final String[] args) {
        boolean isSuccessFul = false;
        // With no option, preserveColorEnabled keeps its false default.
        if (args.length == 2) {
            inputFileName = args[1];
            isSuccessFul = true;
        } else if (args.length == 3) {
        	// Any other word at index 1 fails with usage text only; no specific error is logged
        	// and the input name stays null.
        	if (0 == args[1].compareToIgnoreCase("preserve_color")) {
        		preserveColorEnabled = true;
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

	/**
	 * @return the preserveColorEnabled
	 */
	public boolean isPreserveColorEnabled() {
		return preserveColorEnabled;
	}

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("EqualizerParser [inputFileName=");
    	builder.append(inputFileName);
    	builder.append(", preserveColorEnabled=");
    	builder.append(preserveColorEnabled);
    	builder.append(']');
    	return builder.toString();
    }

}
