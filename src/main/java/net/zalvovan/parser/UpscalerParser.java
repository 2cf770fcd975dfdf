/*
 * Parses the 2x upscaler's arguments: an input file, optionally preceded by one flag. The flag
 * chooses Lanczos2 instead of the diamond interpolation, turns on debug mode or adds sharpening.
 * Three entries is the most accepted, so only one flag fits and the flags exclude each other.
 */
package net.zalvovan.parser;

import net.zalvovan.param.InterpolationMethod;

public class UpscalerParser extends AbstractParser {

	private String inputFileName = null;
	private InterpolationMethod interpolationMethod = InterpolationMethod.DIAMOND;
	/**
	 * Each is set to true only by a three-entry list whose option is the matching flag.
	 */
	private boolean isDebugMode = false;
	private boolean addSharpness = false;

	public UpscalerParser(String outputFile) {
		super(outputFile);
	}

	/**
	 * Flag tests ignore case, so "-DebugMode" and "-debugmode" both match.
	 */
	private static boolean isDebugParam(String arg) {
		if (arg.compareToIgnoreCase("-debugmode") == 0) {
			return true;
		}
		return false;
	}

	private static boolean isSharpParam(String arg) {
		if (arg.compareToIgnoreCase("-sharp") == 0) {
			return true;
		}
		return false;
	}

	private static boolean isLanczos2Command(String arg) {
		if (arg.compareToIgnoreCase("-lanczos2") == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Filter getFilter() {
		return Filter.UPSCALER2X;
	}

	@Override
	public boolean parse(final String[] args) {

		if (args.length == 2) {

			// A lone flag with no file after it is rejected rather than taken as a file name.
			if (isLanczos2Command(args[1]) || isDebugParam(args[1])
					|| isSharpParam(args[1])) {
				printArgs();
				return false;
			} else {
				interpolationMethod = InterpolationMethod.DIAMOND;
				inputFileName = args[1];
			}

		} else if (args.length == 3) {

			// Index 1 holds the flag and index 2 the file; an unknown flag is rejected.
			if (isDebugParam(args[1])) {
				interpolationMethod = InterpolationMethod.DIAMOND;
				inputFileName = args[2];
				this.isDebugMode = true;

			} else if (isSharpParam(args[1])) {
				interpolationMethod = InterpolationMethod.DIAMOND;
				inputFileName = args[2];
				this.addSharpness = true;

			} else if (isLanczos2Command(args[1])) {
				interpolationMethod = InterpolationMethod.LANCZOS2;
				inputFileName = args[2];

			} else {
				printArgs();
				return false;
			}

		} else {
			printArgs();
			return false;
		}

		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public InterpolationMethod getInterpolationMethod() {
		return interpolationMethod;
	}

	public boolean isDebugMode() {
		return isDebugMode;
	}

	public boolean isAddSharpness() {
		return addSharpness;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpscalerParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", interpolationMethod=");
		builder.append(interpolationMethod);
		builder.append(", isDebugMode=");
		builder.append(isDebugMode);
		builder.append(", addSharpness=");
		builder.append(addSharpness);
		builder.append(']');
		return builder.toString();
	}

}
