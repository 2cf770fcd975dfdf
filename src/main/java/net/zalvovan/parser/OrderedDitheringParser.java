/*
 * Maps two to four command-line entries onto an input file name, an ordered-dither choice and a
 * quantization. Both choices are looked up by enum name after upper-casing, so matching ignores
 * letter case. Entries left out keep the DEFAULT and BINARY defaults. Any unknown name is logged,
 * printArgs is called and parse returns false.
 */
package net.zalvovan.parser;

import net.zalvovan.param.DitherQuantization;
import net.zalvovan.param.OrderedDitherArg;
import net.zalvovan.tools.ConsoleLogger;

public class OrderedDitheringParser extends AbstractParser {

	private String inputFileName = null;
	private OrderedDitherArg orderedDitherArg = OrderedDitherArg.DEFAULT;
	private DitherQuantization quantization = DitherQuantization.BINARY;

	public OrderedDitheringParser(String outputFile) {
		super(outputFile);
	}

	@Override
	public Filter getFilter() {
		return Filter.HALFTONING;
	}

	@Override
	public boolean parse(final String[] args) {
		// The input file is always the last entry; index 0 is not read.
		if (args.length == 2) {
			inputFileName = args[1];
		} else if (args.length == 3) {
			// With three entries the single option is tried as a dither method first and only then
			// as a quantization, so a name valid for both is taken as the method.
			boolean valid = true;
			try {
				orderedDitherArg = OrderedDitherArg.valueOf(args[1]
						.toUpperCase());
			} catch (IllegalArgumentException e) {
				valid = false;
			}
			if (!valid) {
				try {
					quantization = DitherQuantization.valueOf(args[1]
							.toUpperCase());
				} catch (IllegalArgumentException e) {
					ConsoleLogger.getInstance().error(
							"Invalid dither method: " + args[1]);
					printArgs();
					return false;
				}
			}
			inputFileName = args[2];
		} else if (args.length == 4) {
			try {
				orderedDitherArg = OrderedDitherArg.valueOf(args[1]
						.toUpperCase());
			} catch (IllegalArgumentException e) {
				ConsoleLogger.getInstance().error(
						"Invalid dither method: " + args[1]);
				printArgs();
				return false;
			}
			try {
				quantization = DitherQuantization.valueOf(args[2].toUpperCase());
			} catch (IllegalArgumentException e) {
				ConsoleLogger.getInstance().error(
						"Invalid dither quantization: " + args[2]);
				printArgs();
				return false;
			}
			inputFileName = args[3];
		} else {
			printArgs();
			return false;
		}
		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public OrderedDitherArg getOrderedDitherArg() {
		return orderedDitherArg;
	}

	public DitherQuantization getQuantization() {
		return quantization;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OrderedDitheringParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", orderedDitherArg=");
		builder.append(orderedDitherArg);
		builder.append(", quantization=");
		builder.append(quantization);
		builder.append("]");
		return builder.toString();
	}

}
