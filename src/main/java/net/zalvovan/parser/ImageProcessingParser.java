/*
 * Reads a fixed-position argument list into a channel mixer, contrast levels, an optional
 * parabolic curve and an optional sigmoidal contrast, which the getters then expose. parse chooses
 * the optional parts from the entry count alone (8, 10, 11 or 13). It builds the mixer and levels
 * only after every number has parsed, so a rejected call leaves them at their defaults.
 */
package net.zalvovan.parser;

import net.zalvovan.param.ChannelMixer;
import net.zalvovan.param.ContrastLevels;
import net.zalvovan.param.ParabolicCurve;
import net.zalvovan.tools.ConsoleLogger;

public class ImageProcessingParser extends AbstractParser {

	/**
	 * Marks a failed parse, and is also the sigmoidal value kept when none is given; accepted
	 * sigmoidal values are positive, so the two cannot be confused.
	 */
	private static final int PARSE_ERROR = -1;

	private String inputFileName = null;
	private ChannelMixer bw = ChannelMixer.DEFAULT;
	private ContrastLevels levels = ContrastLevels.DEFAULT;
	private ParabolicCurve pc = ParabolicCurve.DEFAULT;
	private double sigmoidalContrast = PARSE_ERROR;

	public ImageProcessingParser(String outputFile) {
		super(outputFile);
	}

	/**
	 * Returns the parsed integer, or logs the label and returns PARSE_ERROR when the text is not
	 * an integer; the sign is not checked here.
	 */
	private static int parseInt(String label, String value) {

		int result = PARSE_ERROR;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			ConsoleLogger.getInstance().error(
					value + " <- Integer expected for " + label);
		}
		return result;
	}

	/**
	 * Accepts only a strictly positive decimal: "0.5" gives 0.5, while "0", negatives and
	 * unparsable text are logged and give -1.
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
		return Filter.BW_LEVELS;
	}

	@Override
	public boolean parse(final String[] args) {

		// Indexes read: 0 is the input file, 2-4 the channel percentages and 6-7 contrast min and
		// max. Ten entries add the sigmoid at 9, eleven add the curve at 9-10, and thirteen add
		// the curve at 9-10 and the sigmoid at 12.
		if (args.length != 8 && args.length != 10 && args.length != 11
				&& args.length != 13) {
			printArgs();
			return false;
		}
		inputFileName = args[0];

		int redChannel = parseInt("Red Channel Percentage", args[2]);
		int greenChannel = parseInt("Green Channel Percentage", args[3]);
		int blueChannel = parseInt("Blue Channel Percentage", args[4]);
		int constrastMin = parseInt("Constast level min", args[6]);
		int constrastMax = parseInt("Constast level max", args[7]);

		if (redChannel == PARSE_ERROR || greenChannel == PARSE_ERROR
				|| blueChannel == PARSE_ERROR || constrastMin == PARSE_ERROR
				|| constrastMax == PARSE_ERROR) {
			printArgs();
			return false;
		}

		// The sigmoid is the last entry, so its index depends on whether the two curve values come
		// before it.
		if (args.length == 10 || args.length == 13) {
			sigmoidalContrast = (args.length == 10) ? parseSigmoidalConstrast(args[9])
					: parseSigmoidalConstrast(args[12]);
			if (sigmoidalContrast < 0) {
				printArgs();
				return false;
			}
		}

		if (args.length == 11 || args.length == 13) {
			int absc = parseInt("Parabolic curve absciss", args[9]);
			int ord = parseInt("Parabolic curve ordinate", args[10]);
			if (absc == PARSE_ERROR || ord == PARSE_ERROR) {
				printArgs();
				return false;
			}
			pc = new ParabolicCurve(absc, ord);
		}
		bw = new ChannelMixer(redChannel, greenChannel, blueChannel);
		levels = new ContrastLevels(constrastMin, constrastMax);
		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public ChannelMixer getChannelMixerParameters() {
		return bw;
	}

	public ContrastLevels getContrastLevelParameters() {
		return levels;
	}

	public ParabolicCurve getParabolicCurveParameters() {
		return pc;
	}

	public double getSigmoidalContrast() {
		return this.sigmoidalContrast;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ImageProcessingParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", bw=");
		builder.append(bw);
		builder.append(", l=");
		builder.append(levels);
		// The curve is printed only when its count field is positive.
		if (pc.count > 0) {
			builder.append(", pc=");
			builder.append(pc);
		}
		if (sigmoidalContrast > 0) {
			builder.append(", sigmoidalContrast=");
			builder.append(sigmoidalContrast);
		}
		builder.append(']');
		return builder.toString();
	}

}
