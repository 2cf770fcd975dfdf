/*
 * Parses gradient-mapper arguments. With three entries, the forms are a color code then the input
 * file. With four entries, "softer" (case-insensitive) comes first, then the color code, then the
 * input file. A color code is valid only when it has exactly four characters, each one found in
 * COLOR_ARRAY. Every failure prints usage, and most also log what was wrong.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class GradientMapperParser extends AbstractParser {
	
	/**
	 * The lookup compares characters exactly, so lower-case letters are rejected.
	 */
	private static char[] COLOR_ARRAY = {'K','B','G','C','J','R','M','P','A','Y','W'};

    private String inputFileName = null;
    private String colors = null;
    private boolean softerRenderingEnabled = false;

    /**
     * 
     * @param outputFile output image file name
     */
    public GradientMapperParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.GRADIENT_MAPPER;
    }

	/**
	 * Checks the length first, then each character in turn, stopping at the first one not in
	 * COLOR_ARRAY. "KBGW" passes. "KBXW" fails at 'X' and logs "Unknown color X". "KBG" fails with
	 * "KBG <- 4 characters are expected".
	 */
	private static boolean isColorParamValid(final String string) {
		boolean isValid = true;
		
		if (4 == string.length()) {
			for (int i = 0; i < 4; ++i) {
				boolean found = false;
				for (char c : COLOR_ARRAY) {
					if (string.charAt(i) == c) {
						found = true;
						break;
					}
				}

				if (!found) {
				    ConsoleLogger.getInstance().error(new StringBuilder("Unknown color ").append(string.charAt(i)).toString());
					isValid = false;
					break;
				}
			}
		} else {
		    ConsoleLogger.getInstance().error(new StringBuilder(string).append(" <- 4 characters are expected").toString());
			isValid = false;
		}
		
		return isValid;
	}

    @Override
    public boolean parse(final String args[]) {
        boolean isSuccessFul = false;
        if (3 == args.length) {
        	// The code is stored before validation, so after a failed check getColors() returns
        	// the rejected string.
        	colors = args[1];
        	if (isColorParamValid(colors)) {
        		inputFileName = args[2];
        		isSuccessFul = true;
        	} else {
        	    printArgs();
        	}
        } else if (4 == args.length) {
    		// In the four-entry form, only "softer" is accepted as the option, and it must come
    		// before the color code.
    		if (0 == args[1].compareToIgnoreCase("softer")) {
    			softerRenderingEnabled = true;
            	colors = args[2];
            	if (isColorParamValid(colors)) {
            		inputFileName = args[3];
            		isSuccessFul = true;
            	} else {
            	    printArgs();
            	}
    		} else {
    		    ConsoleLogger.getInstance().error(new StringBuilder("Invalid option ").append(args[1]).toString());
                printArgs();
    		}
    	} else {
    	    // Covers every count other than three or four.
    	    printArgs();
        }
        return isSuccessFul;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    /**
     * @return the colors
     */
    public String getColors() {
        return colors;
    }

    /**
     * @return the softerRenderingEnabled
     */
    public boolean isSofterRenderingEnabled() {
        return softerRenderingEnabled;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("GradientMapperParser [inputFileName=");
        builder.append(inputFileName);
        builder.append(", softerRenderingEnabled=");
        builder.append(softerRenderingEnabled);
        builder.append(", colors=");
        builder.append(colors);
        builder.append(']');
        return builder.toString();
    }

}
