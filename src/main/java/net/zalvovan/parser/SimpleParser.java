/*
 * Base for filters that need only an input file: parse accepts exactly two entries and keeps the
 * second, and subclasses supply getFilter.
 */
package net.zalvovan.parser;

public abstract class SimpleParser extends AbstractParser {

	private String inputFileName = null;

	public SimpleParser(String outputFile) {
		super(outputFile);
	}

	@Override
	public boolean parse(final String[] args) {
		if (args.length != 2) {
			printArgs();
			return false;
		}
		inputFileName = args[1];
		return true;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Uses the runtime class name, so each subclass prints its own name.
		builder.append(this.getClass().getSimpleName());
		builder.append(" [inputFileName=");
		builder.append(inputFileName);
		builder.append(']');
		return builder.toString();
	}

}
