/*
 * Reads a strictly positive decimal contrast and an input file from a three-entry list for the
 * sigmoidal contrast filter. The contrast stays at the -1 sentinel until parse succeeds. A wrong
 * entry count or a value that is not a positive number makes parse call printArgs and return
 * false.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class SigmoidalContrastParser extends AbstractParser {

	private static final double PARSE_ERROR = -1;

	private String inputFileName = null;
	private double sigmoidalContrast = PARSE_ERROR;

	public SigmoidalContrastParser(String outputFile) {
		super(outputFile);
	}

	/**
	 * Zero, negative and unparsable values are logged and come back as PARSE_ERROR; for example,
	 * "3" gives 3.0 and "-2" gives -1.
	 */
	private static double parseSigmoidalConstrast(String value) {

		double result = PARSE_ERROR;
		try {
			result = Double.parseDouble(value);
			if (result <= 0) {
				ConsoleLogger
						.getInstance()
						.error(value
								+ " <- Positive value expected for Sigmoidal constrast");
				return PARSE_ERROR;
			}
		} catch (NumberFormatException e) {
			ConsoleLogger.getInstance().error(
					value + " <- Decimal expected for Sigmoidal constrast");
		}
		return result;
	}

	@Override
	public Filter getFilter() {
		return Filter.SIGMOIDAL_CONTRAST;
	}

	@Override
	public boolean parse(final String[] args) {

		if (args.length != 3) {
			printArgs();
			return false;
		}

		sigmoidalContrast = parseSigmoidalConstrast(args[1]);
		// Every accepted value is positive, so a negative result can only be the sentinel.
		if (sigmoidalContrast < 0) {
			printArgs();
			return false;

		}

		inputFileName = args[2];
		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public double getSigmoidalContrast() {
		return this.sigmoidalContrast;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SigmoidalContrastParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", sigmoidalContrast=");
		builder.append(sigmoidalContrast);
		builder.append(']');
		return builder.toString();
	}

}
