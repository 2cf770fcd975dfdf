/*
 * Selects a parser from the first command-line argument and runs it on the full argument list. The
 * first argument is compared case-insensitively with each Filter's param string, the first match
 * wins, and the matching parser is built with the fixed output name output.bmp. Call parse before
 * getParser. Until then, and whenever the arguments are empty or the first one begins with '-',
 * the DefaultParser made in the constructor stays in place.
 */
package net.zalvovan.tools;

import net.zalvovan.parser.BlockifierParser;
import net.zalvovan.parser.BlurParser;
import net.zalvovan.parser.ColorizerParser;
import net.zalvovan.parser.ContrastMatcherParser;
import net.zalvovan.parser.DefaultParser;
import net.zalvovan.parser.DitheringParser;
import net.zalvovan.parser.DownscalerParser;
import net.zalvovan.parser.EqualizerParser;
import net.zalvovan.parser.Filter;
import net.zalvovan.parser.FoggifierParser;
import net.zalvovan.parser.GradientMapperParser;
import net.zalvovan.parser.ImageMixingParser;
import net.zalvovan.parser.ImageProcessingParser;
import net.zalvovan.parser.OrderedDitheringParser;
import net.zalvovan.parser.ParserInterface;
import net.zalvovan.parser.ResizerParser;
import net.zalvovan.parser.Rule73Parser;
import net.zalvovan.parser.SharpenParser;
import net.zalvovan.parser.SigmoidalContrastParser;
import net.zalvovan.parser.SimpleParser;
import net.zalvovan.parser.UpscalerParser;

public class CommandLine
{
	/**
	 * Copy of the input arguments, so the caller's array stays untouched.
	 */
	private final String[] args;

	/**
	 * Parser data structure to be filled.
	 */
	private ParserInterface parser;

	/**
	 * Constructor
	 *
	 * @param arguments
	 *            Arguments from the main method. The array is cloned during the creation.
	 */
	public CommandLine(final String[] arguments)
	{
		// clone throws NullPointerException for a null array, so construction needs a non-null
		// array; later changes to the caller's array do not reach args.
		args = arguments.clone();
		this.parser = new DefaultParser();
	}

	private static boolean isParameterArrayEmpty(final String[] arguments)
	{
		return (arguments == null || arguments.length == 0);
	}

	/**
	 * Parses command line parameters.
	 *
	 * @return <tt>true</tt> if parsing is successful, <tt>false</tt> otherwise
	 */
	public boolean parse()
	{
		// Every parser built below receives this same output name; none of them takes it from the
		// arguments.
		final String output = "output.bmp";
		if (!isParameterArrayEmpty(args))
		{
			// compareToIgnoreCase returns 0 only for strings equal apart from case, so a param
			// also matches its upper- or mixed-case spelling.
			if (args[0].compareToIgnoreCase(Filter.BLOCKIFIER.param) == 0)
			{
				parser = new BlockifierParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.BLUR.param) == 0)
			{
				parser = new BlurParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.COLORIZER.param) == 0)
			{
				parser = new ColorizerParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.HALFTONING.param) == 0)
			{
				parser = new OrderedDitheringParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.DITHERING.param) == 0)
			{
				parser = new DitheringParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.DOWNSCALER.param) == 0)
			{
				parser = new DownscalerParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.EQUALIZER.param) == 0)
			{
				parser = new EqualizerParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.FOGGIFIER.param) == 0)
			{
				parser = new FoggifierParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.GRADIENT_MAPPER.param) == 0)
			{
				parser = new GradientMapperParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.LEVELS_AUTO.param) == 0)
			{
				// Very simple parser
				parser = new SimpleParser(output)
				{
					@Override
					public Filter getFilter()
					{
						return Filter.LEVELS_AUTO;
					}
				};
			}
			else if (args[0].compareToIgnoreCase(Filter.MATCHER.param) == 0)
			{
				parser = new ContrastMatcherParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.MIXING.param) == 0)
			{
				parser = new ImageMixingParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.RESIZER.param) == 0)
			{
				parser = new ResizerParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.RULE73.param) == 0)
			{
				parser = new Rule73Parser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.SHARPEN.param) == 0)
			{
				parser = new SharpenParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.SIGMOIDAL_CONTRAST.param) == 0)
			{
				parser = new SigmoidalContrastParser(output);
			}
			else if (args[0].compareToIgnoreCase(Filter.UPSCALER2X.param) == 0)
			{
				parser = new UpscalerParser(output);
			}
			else if (!args[0].startsWith("-"))
			{
				// First argument is neither a filter nor an option
				parser = new ImageProcessingParser(output);
			}
		}
		// The whole array, filter name included, goes to the chosen parser, and its result is
		// returned; each call to parse may replace the parser first.
		return parser.parse(args);
	}

	/**
	 * Returns the parser picked by the last parse call, or the DefaultParser if parse was never
	 * called.
	 */
	public ParserInterface getParser()
	{
		return parser;
	}
}
