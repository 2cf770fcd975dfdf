/*
 * Declares output of a single mark character, an info line and an error line.
 */
package net.zalvovan.tools;

public interface LoggerInterface {

	void print(char mark);

	void info(String line);

	void error(String error);}
