/*
 * Turns a width and an optional height into an ImageSize for the resizer filter. When only a width
 * is given, parse passes createSize an internal height marker, which becomes Integer.MIN_VALUE in
 * the ImageSize. A null size from createSize means some value failed, and parse then rejects the
 * call.
 */
package net.zalvovan.parser;

import net.zalvovan.param.ImageSize;
import net.zalvovan.tools.ConsoleLogger;

public class ResizerParser extends AbstractParser {

	/**
	 * Marker passed in place of a height string when the command line gives no height.
	 */
	private static final String AUTO_ADJUST_HEIGHT = Integer
			.toString(Integer.MIN_VALUE);
	private static final int PARSE_ERROR = -1;

	private String inputFileName = null;
	private ImageSize size = null;

	public ResizerParser(String outputFile) {
		super(outputFile);
	}

	/**
	 * Returns the value only if it is a positive integer; "0", "-5" and "abc" are all logged and
	 * give PARSE_ERROR.
	 */
	private static int parseInt(String label, String value) {

		int result = PARSE_ERROR;
		try {
			result = Integer.parseInt(value);
			if (result <= 0) {
				ConsoleLogger.getInstance().error(
						value + " <- Positive value expected for " + label);
				return PARSE_ERROR;
			}
		} catch (NumberFormatException e) {
			ConsoleLogger.getInstance().error(
					value + " <- Integer expected for " + label);
		}
		return result;
	}

	private static ImageSize createSize(String widthStr, String heightStr) {

		int width = parseInt("width", widthStr);
		// Reference comparison: only the internal sentinel requests an automatic height
		int height = (heightStr == AUTO_ADJUST_HEIGHT) ? Integer
				.parseInt(AUTO_ADJUST_HEIGHT) : parseInt("height", heightStr);

		if (width == PARSE_ERROR || height == PARSE_ERROR) {
			return null;
		}
		return new ImageSize(width, height);
	}

	@Override
	public Filter getFilter() {
		return Filter.RESIZER;
	}

	@Override
	public boolean parse(final String[] args) {

		// Four entries give width, height and file at indexes 1-3; three entries give width and
		// file at 1-2.
		if (args.length == 4) {
			inputFileName = args[3];
			size = createSize(args[1], args[2]);

		} else if (args.length == 3) {
			inputFileName = args[2];
			size = createSize(args[1], AUTO_ADJUST_HEIGHT);

		} else {
			printArgs();
			return false;
		}

		if (size == null) {
			printArgs();
			return false;
		}
		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public ImageSize getSize() {
		return size;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResizerParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", size=");
		builder.append(size);
		builder.append(']');
		return builder.toString();
	}

}
