/*
 * Fallback parser with no output file, whose parse() always fails. Instead it prints a general
 * help text. That text lists the file suffixes of the ImageIO readers available at runtime,
 * followed by the usage line of every filter named in printArgs.
 */
package net.zalvovan.parser;

import javax.imageio.ImageIO;

import net.zalvovan.tools.ConsoleLogger;

public class DefaultParser implements ParserInterface {

    @Override
    public Filter getFilter() {
        // Filter.NULL marks the absence of a real filter.
        return Filter.NULL;
    }

    @Override
    public String getOutputFile() {
        // Unlike the AbstractParser subclasses, this returns null, so callers must not assume an
        // output name exists.
        return null;
    }

    @Override
    public boolean parse(String[] args) {
        // The arguments are ignored, so any input, including an empty array, yields false after
        // the help text.
        printArgs();
        return false;
    }

    @Override
    public void printArgs() {
    	// get supported image formats
    	StringBuilder builder = new StringBuilder("Supported image formats: [ ");
    	// Each suffix is followed by a space. With readers for "png" and "jpg", the line reads
    	// "Supported image formats: [ png jpg ]".
    	for (String format: ImageIO.getReaderFileSuffixes()) {
    		builder.append(format).append(' ');
    	}
    	builder.append("]");
    	
    	// The first usage line follows the program label; the rest start on new lines indented by
    	// two tabs to align with it.
    	builder.append("\nPhotoProcessor\t");
    	builder.append(Filter.BW_LEVELS.usage);
        // A Filter constant appears in the help only if it is appended here, in this fixed order.
        builder.append(new StringBuilder("\n\t\t").append(Filter.BLOCKIFIER.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.BLUR.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.COLORIZER.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.HALFTONING.usage).toString());
    	builder.append(new StringBuilder("\n\t\t").append(Filter.DITHERING.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.DOWNSCALER.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.EQUALIZER.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.FOGGIFIER.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.GRADIENT_MAPPER.usage).toString());
		builder.append(new StringBuilder("\n\t\t").append(Filter.LEVELS_AUTO.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.MATCHER.usage).toString());
    	builder.append(new StringBuilder("\n\t\t").append(Filter.MIXING.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.RESIZER.usage).toString());
    	builder.append(new StringBuilder("\n\t\t").append(Filter.RULE73.usage).toString());
		builder.append(new StringBuilder("\n\t\t").append(Filter.SHARPEN.usage).toString());
		builder.append(new StringBuilder("\n\t\t").append(Filter.SIGMOIDAL_CONTRAST.usage).toString());
        builder.append(new StringBuilder("\n\t\t").append(Filter.UPSCALER2X.usage).toString());
		ConsoleLogger.getInstance().info(builder.toString());
    }

}
