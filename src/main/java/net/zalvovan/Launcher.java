/*
 * Entry point of the command-line tool. It logs a banner made of the three version constants and
 * the raw arguments. It then hands the arguments to a CommandLine instance. Only when that
 * instance's parse() returns true does it ask ProcessorFactory for a processor built from the
 * chosen parser and run it. When parsing fails, nothing is executed.
 */
package net.zalvovan;

import net.zalvovan.processor.ProcessorFactory;
import net.zalvovan.tools.CommandLine;
import net.zalvovan.tools.ConsoleLogger;

/**
 * Launcher class.<br>
 * Perform the initialization of the application then call dedicated worker class.</br>
 */
public final class Launcher {
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;
    private static final int BUILD_VERSION = 10;

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private Launcher() {}

    private static void printArgs(final String[] args) {
        final int argsCount = args.length;
        final StringBuilder builder = new StringBuilder("[devUser]>PhotoProcessor v");
        builder.append(MAJOR_VERSION);
        builder.append('.');
        builder.append(MINOR_VERSION);
        builder.append('.');
        builder.append(BUILD_VERSION);
        // Each argument is prefixed with one space, so args {"blur", "3", "in.png"} give a banner
        // ending in "v1.0.10 blur 3 in.png".
        for (int i = 0; i < argsCount; i++) {
            builder.append(' ');
            builder.append(args[i]);
        }
        ConsoleLogger.getInstance().info(builder.toString());
    }

    /**
     * Application entry point.
     * @param args    Command line arguments.
     */
    public static void main(final String[] args) {
        printArgs(args);

        final CommandLine options = new CommandLine(args);
        // Parsing must come before getParser(); on a false result the method simply returns.
        if (options.parse()) {
            ProcessorFactory.createFromParser(options.getParser()).execute();
        }
    }
}
