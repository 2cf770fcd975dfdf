/*
 * Checks a sharpen level from 0 to 10 and an input file from a three-entry list, and stores the
 * level in scaled form for the sharpen filter.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class SharpenParser extends AbstractParser {

	private String inputFileName;
	/**
	 * Holds the scaled value, not the level the user typed; it is 0 until a parse succeeds.
	 */
	private int strength;

	public SharpenParser(String outputFile) {
		super(outputFile);
	}

	@Override
	public Filter getFilter() {
		return Filter.SHARPEN;
	}

	@Override
	public boolean parse(String[] args) {
		if (args.length == 3) {
			try {
				int str = Integer.parseInt(args[1]);
				if (str < 0 || str > 10) {
					ConsoleLogger.getInstance().error(
							args[1] + " <- Value outside range");
					printArgs();
					return false;
				} else {
					// Maps 0..10 linearly onto 2..32; for example, level 4 gives 3*4+2 = 14.
					strength = 3 * str + 2;
				}
			} catch (NumberFormatException e) {
				ConsoleLogger.getInstance().error(
						args[1] + " <- Integer expected for sharpen strength");
				printArgs();
				return false;
			}
			inputFileName = args[2];
			return true;
		} else {
			printArgs();
			return false;
		}
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public int getStrength() {
		return strength;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SharpenParser [inputFileName=");
		builder.append(inputFileName);
		builder.append(", strength=");
		builder.append(strength);
		builder.append("]");
		return builder.toString();
	}

}
