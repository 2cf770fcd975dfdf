/*
 * Parses dithering arguments. With two entries, the input file is taken and BINARY quantization
 * kept. With three entries, index 1 names a DitherQuantization constant and index 2 is the input
 * file. An unknown mode name is logged, usage is printed and false is returned; other counts print
 * usage only.
 */
package net.zalvovan.parser;

import net.zalvovan.param.DitherQuantization;
import net.zalvovan.tools.ConsoleLogger;

public class DitheringParser extends AbstractParser {

    private String inputFileName = null;
    /**
     * This default applies whenever no mode is given.
     */
    private DitherQuantization quantization = DitherQuantization.BINARY;
    
    /**
     * Constructor
     * @param outputFile output image file name
     */
    public DitheringParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.DITHERING;
    }

    @Override
    public boolean parse(final String args[]) {
        boolean isSuccessFul = false;
        if (args.length == 2) {
            inputFileName = args[1];
            isSuccessFul = true;
        } else if (args.length == 3) {
            try {
    			// Upper-casing makes the match case-insensitive: "web_safe" gives WEB_SAFE, while
    			// "websafe" throws IllegalArgumentException.
    			quantization = DitherQuantization.valueOf(args[1].toUpperCase());
            } catch (IllegalArgumentException e) {
                ConsoleLogger.getInstance().error(new StringBuilder("Invalid dither method: ").append(args[1]).toString());
            	printArgs();
            	// Returns before the input name is assigned, so it stays null.
            	return false;
            }
            inputFileName = args[2];
            isSuccessFul = true;
        } else {
            printArgs();
        }
        return isSuccessFul;
    }

    public String getInputFileName() {
        return inputFileName;
    }

	/**
	 * @return the quantization
	 */
	public DitherQuantization getQuantization() {
		return quantization;
	}

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("DitheringParser [inputFileName=");
    	builder.append(inputFileName);
    	builder.append(", quantization=");
    	builder.append(quantization);
    	builder.append(']');
    	return builder.toString();
    }

}
