package net.zalvovan.tools;

/**
 * Single console logger: progress marks and info lines go to standard output, errors to standard
 * error.
 */
public final class ConsoleLogger implements LoggerInterface {

	private static final ConsoleLogger INSTANCE=new ConsoleLogger();

	private ConsoleLogger() {}

	public static ConsoleLogger getInstance() {
		return INSTANCE;}

	@Override
	public void print(char mark) {
		// No newline, so successive marks stay on one line until the next info line.
		System.out.print(mark);}

	@Override
	public void info(String line) {
		System.out.println(line);}

	@Override
	public void error(String error) {
		System.err.println(error);}}
