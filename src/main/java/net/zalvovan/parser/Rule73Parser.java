/*
 * Reads one positive iteration count, held as a short, for the rule 73 filter from a two-entry
 * argument list.
 */
package net.zalvovan.parser;

import net.zalvovan.tools.ConsoleLogger;

public class Rule73Parser extends AbstractParser {

	/**
	 * Starts non-positive, so a value that fails to parse is still caught by the count check
	 * below.
	 */
	private short count = Short.MIN_VALUE;

	public Rule73Parser(String outputFile) {
		super(outputFile);
	}

	@Override
	public Filter getFilter() {
		return Filter.RULE73;
	}

	@Override
	public boolean parse(final String[] args) {
		if (args.length == 2) {
			try {
				// Values beyond the short range, such as "40000", throw NumberFormatException and
				// take the integer-expected path.
				count = Short.parseShort(args[1]);
				if (count <= 0) {
					ConsoleLogger.getInstance().error(
							args[1]
									+ " <- Positive value expected for rule 73 iteration count");
				}
			} catch (NumberFormatException e) {
				ConsoleLogger.getInstance().error(
						args[1]
								+ " <- Integer expected for rule 73 iteration count");
			}
			if (count <= 0) {
				printArgs();
				return false;
			}
			return true;
		}
		printArgs();
		return false;
	}

	public short getCount() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Rule73Parser [count=");
		builder.append(count);
		builder.append("]");
		return builder.toString();
	}

}
