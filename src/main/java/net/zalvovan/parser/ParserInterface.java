/*
 * Contract each filter parser implements: parsing, filter, output file, usage.
 */
package net.zalvovan.parser;

public interface ParserInterface {

	boolean parse(String[] args);

	Filter getFilter();

	String getOutputFile();

	void printArgs();

}
