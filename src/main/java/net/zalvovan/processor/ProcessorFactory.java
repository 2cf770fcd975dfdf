/*
 * Turns a parsed command into a ready processor. createFromParser makes an ImageFileWriter for the
 * parser's output file and switches on the parser's filter. It casts the parser to the type that
 * filter expects and passes it, with the writer as listener, to a private create method. Each
 * create method reads its input images from disk, then hands them and the parsed options to a
 * processor constructor. A failed read is logged and, like an unmatched filter, yields a
 * DefaultProcessor; IllegalArgumentException from the dithering and upscaler builders, and a
 * failed cast, still reach the caller.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.zalvovan.output.ImageFileWriter;
import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.DitherQuantization;
import net.zalvovan.param.MaskParameter;
import net.zalvovan.param.OrderedDitherArg;
import net.zalvovan.parser.BlockifierParser;
import net.zalvovan.parser.BlurParser;
import net.zalvovan.parser.ColorizerParser;
import net.zalvovan.parser.ContrastMatcherParser;
import net.zalvovan.parser.DitheringParser;
import net.zalvovan.parser.DownscalerParser;
import net.zalvovan.parser.EqualizerParser;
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
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.ConsoleLogger;

public final class ProcessorFactory {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ProcessorFactory() {}

    /**
     * Both source images are read before the mask option is looked at, so a missing second file
     * fails even in opacity mode; any IOException here propagates to createFromParser.
     */
    private static ImageMixing createImageMixingProcessor(ProcessorListener listener, ImageMixingParser parser) throws IOException {
        BufferedImage image1 = BufferedImageUtils.read(new File(parser.getFirstFileName()));
        BufferedImage image2 = BufferedImageUtils.read(new File(parser.getSecondFileName()));

        MaskParameter maskParameter = parser.getMaskParameter();

        // The opacity flag is tested first, so a mask filename set alongside it is ignored; with
        // neither, the two-image constructor is used.
        if (maskParameter.isOpacity) {
            return new ImageMixing(listener, image1, image2, maskParameter.opacity);
        } else if (maskParameter.filename == null) {
            return new ImageMixing(listener, image1, image2);
        } else {
            // The mask is a third image file read the same way as the inputs.
            BufferedImage mask = BufferedImageUtils.read(new File(maskParameter.filename));
            return new ImageMixing(listener, image1, image2, mask);
        }
    }

    /**
     * One image is read; the four parameter groups are passed unchanged in the order the
     * constructor takes them.
     */
    private static ImageProcessor createImageProcessor(ProcessorListener listener, ImageProcessingParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new ImageProcessor(listener, image,
                parser.getChannelMixerParameters(),
                parser.getContrastLevelParameters(),
                parser.getParabolicCurveParameters(),
                parser.getSigmoidalContrast());
    }

    /**
     * The image is read before the method is chosen, so a bad input file surfaces as an
     * IOException before any method error. A GRAYSCALE argument wins whatever the quantization:
     * GRAYSCALE with WEB_SAFE still gives GreyscaleOrderedDitheringProcessor. Otherwise BINARY
     * gives halftoning and WEB_SAFE web-safe dithering, both receiving the argument.
     */
    private static DitheringProcessor createOrderedDitheringProcessor(ProcessorListener listener, OrderedDitheringParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        if (parser.getOrderedDitherArg() == OrderedDitherArg.GRAYSCALE) {
            return new GreyscaleOrderedDitheringProcessor(listener, image);
        } else if (parser.getQuantization() == DitherQuantization.BINARY) {
            return new HalftoningProcessor(listener, image, parser.getOrderedDitherArg());
        } else if (parser.getQuantization() == DitherQuantization.WEB_SAFE) {
            return new WebSafeDitheringProcessor(listener, image, parser.getOrderedDitherArg());
        } else {
            // Any other quantization is rejected; this is not an IOException, so createFromParser
            // does not turn it into a DefaultProcessor.
            throw new IllegalArgumentException("Invalid ordered dither method: " + parser.getOrderedDitherArg()
                    + " " + parser.getQuantization());
        }
    }

    /**
     * Error-diffusion dithering: the quantization alone picks the processor, and no other parser
     * option is passed on.
     */
    private static DitheringProcessor createDitheringProcessor(ProcessorListener listener, DitheringParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        switch (parser.getQuantization()) {
            case BINARY:
                return new DiffusionProcessor(listener, image);

            case WEB_SAFE:
                return new ModelBasedDithering(listener, image);

            default:
                // As with ordered dithering, this exception escapes createFromParser unchanged.
                throw new IllegalArgumentException("Invalid dither quantization: " + parser.getQuantization());
        }
    }

    /**
     * The two files are read in parser order and passed in that same order.
     */
    private static ColorizerProcessor createColorizerProcessor(ProcessorListener listener, ColorizerParser parser) throws IOException {
        BufferedImage image1 = BufferedImageUtils.read(new File(parser.getFirstFileName()));
        BufferedImage image2 = BufferedImageUtils.read(new File(parser.getSecondFileName()));

        return new ColorizerProcessor(listener, image1, image2);
    }

    /**
     * The preserve-colour flag is the only option passed on.
     */
    private static EqualizerProcessor createEqualizerProcessor(ProcessorListener listener, EqualizerParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new EqualizerProcessor(listener, image, parser.isPreserveColorEnabled());
    }

    /**
     * Both rendering flags are passed as parsed.
     */
    private static BlockifierProcessor createBlockifierProcessor(ProcessorListener listener, BlockifierParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));
        return new BlockifierProcessor(listener, image, parser.isTinyPatternEnabled(), parser.isSofterRenderingEnabled());
    }

    /**
     * The interpolation method decides the processor. LANCZOS2 always gets a fixed factor of 2 and
     * ignores the debug and sharpness flags, which only DIAMOND receives. Any other method throws
     * IllegalArgumentException, which is not caught by the caller.
     */
    private static ProcessorInterface createUpscalerProcessor(ProcessorListener listener, UpscalerParser parser) throws IOException {

        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        switch (parser.getInterpolationMethod()) {

            case LANCZOS2:
                return new Lanczos2UpscalerProcessor(listener, image, 2);

            case DIAMOND:
                return new DiamondUpscalerProcessor(listener, image, parser.isDebugMode(), parser.isAddSharpness());

            default:
                throw new IllegalArgumentException("Invalid interpolation method: " + parser.getInterpolationMethod());
        }
    }

    /**
     * First and second files are read and passed in order.
     */
    private static FoggifierProcessor createFoggifierProcessor(ProcessorListener listener, FoggifierParser parser) throws IOException {
        BufferedImage image1 = BufferedImageUtils.read(new File(parser.getFirstFileName()));
        BufferedImage image2 = BufferedImageUtils.read(new File(parser.getSecondFileName()));

        return new FoggifierProcessor(listener, 	image1, image2);
    }

    /**
     * The colour list and softer-rendering flag go straight to the constructor.
     */
    private static GradientMapperProcessor createGradientMapperProcessor(ProcessorListener listener, GradientMapperParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new GradientMapperProcessor(listener, image, parser.getColors(), parser.isSofterRenderingEnabled());
    }

    /**
     * A plain parser is enough here; only the input file is used.
     */
    private static LevelsAutoProcessor createLevelsAutoProcessor(ProcessorListener listener, SimpleParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new LevelsAutoProcessor(listener, image);
    }

    /**
     * The reference is read before the original, and the constructor takes them in that order.
     */
    private static ContrastMatcherProcessor createContrastMatcherProcessor(ProcessorListener listener, ContrastMatcherParser parser) throws IOException {
        BufferedImage referenceImage = BufferedImageUtils.read(new File(parser.getReferenceFileName()));
        BufferedImage originalImage = BufferedImageUtils.read(new File(parser.getOriginalFileName()));

        return new ContrastMatcherProcessor(listener, referenceImage, originalImage);
    }

    /**
     * The target size is passed as parsed; a height of Integer.MIN_VALUE makes ResizerProcessor
     * derive the height from the width.
     */
    private static ResizerProcessor createResizerProcessor(ProcessorListener listener, ResizerParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new ResizerProcessor(listener, image, parser.getSize());
    }

    private static SigmoidalContrastProcessor createSigmoidalContrastProcessor(ProcessorListener listener, SigmoidalContrastParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new SigmoidalContrastProcessor(listener, image, parser.getSigmoidalContrast());
    }

    /**
     * The parsed count is passed without checks.
     */
    private static DownscalerProcessor createDownscalerProcessor(ProcessorListener listener, DownscalerParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new DownscalerProcessor(listener, image, parser.getCount());
    }

    /**
     * Blur settings are passed as one object.
     */
    private static BlurProcessor createBlurProcessor(ProcessorListener listener, BlurParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new BlurProcessor(listener, image, parser.getBlurSettings());
    }

    /**
     * Strength is passed without range checks.
     */
    private static SharpenProcessor createSharpenProcessor(ProcessorListener listener, SharpenParser parser) throws IOException {
        BufferedImage image = BufferedImageUtils.read(new File(parser.getInputFileName()));

        return new SharpenProcessor(listener, image, parser.getStrength());
    }

    /**
     * Each case casts the parser to the type its filter expects; a parser whose class does not
     * match its filter throws ClassCastException, which is not caught.
     */
    public static ProcessorInterface createFromParser(ParserInterface parser) {
        // The writer is created before any input is read, so it exists even when the result is a
        // DefaultProcessor.
        ImageFileWriter imageListener = new ImageFileWriter(parser.getOutputFile());

        try {
            switch (parser.getFilter())
            {
                case BLOCKIFIER: {
                    BlockifierParser blockifierParser = (BlockifierParser) parser;

                    return createBlockifierProcessor(imageListener, blockifierParser);
                }

                case BLUR: {
                    BlurParser blurParser = (BlurParser) parser;

                    return createBlurProcessor(imageListener, blurParser);
                }

                case COLORIZER: {
                    ColorizerParser colorizerParser = (ColorizerParser) parser;

                    return createColorizerProcessor(imageListener, colorizerParser);
                }

                case HALFTONING: {
                    OrderedDitheringParser ditheringParser = (OrderedDitheringParser) parser;

                    return createOrderedDitheringProcessor(imageListener, ditheringParser);
                }

                case DITHERING: {
                    DitheringParser ditheringParser = (DitheringParser) parser;

                    return createDitheringProcessor(imageListener, ditheringParser);
                }

                case DOWNSCALER: {
                    DownscalerParser downscalerParser = (DownscalerParser) parser;

                    return createDownscalerProcessor(imageListener, downscalerParser);
                }

                case EQUALIZER: {
                    EqualizerParser equalizerParser = (EqualizerParser) parser;

                    return createEqualizerProcessor(imageListener, equalizerParser);
                }

                case FOGGIFIER: {
                    FoggifierParser foggifierParser = (FoggifierParser) parser;

                    return createFoggifierProcessor(imageListener, foggifierParser);
                }

                case GRADIENT_MAPPER: {
                    GradientMapperParser gradientMapperParser = (GradientMapperParser) parser;

                    return createGradientMapperProcessor(imageListener, gradientMapperParser);
                }

                case LEVELS_AUTO: {
                    SimpleParser simpleParser = (SimpleParser) parser;

                    return createLevelsAutoProcessor(imageListener, simpleParser);
                }

                case MATCHER: {
                    ContrastMatcherParser matcherParser = (ContrastMatcherParser) parser;

                    return createContrastMatcherProcessor(imageListener, matcherParser);
                }

                case MIXING: {
                    ImageMixingParser imageMixingParser = (ImageMixingParser) parser;

                    return createImageMixingProcessor(imageListener, imageMixingParser);
                }

                case RESIZER: {
                    ResizerParser resizerParser = (ResizerParser) parser;

                    return createResizerProcessor(imageListener, resizerParser);
                }

                // No input file is read; the processor draws from its count alone.
                case RULE73: {
                    Rule73Parser rule73Parser = (Rule73Parser) parser;

                    return new Rule73Processor(imageListener, rule73Parser.getCount());
                }

                case SHARPEN: {
                    SharpenParser sharpenParser = (SharpenParser) parser;

                    return createSharpenProcessor(imageListener, sharpenParser);
                }

                case SIGMOIDAL_CONTRAST: {
                    SigmoidalContrastParser sigmoidalParser = (SigmoidalContrastParser) parser;

                    return createSigmoidalContrastProcessor(imageListener, sigmoidalParser);
                }

                case UPSCALER2X: {
                    UpscalerParser upscalerParser = (UpscalerParser) parser;

                    return createUpscalerProcessor(imageListener, upscalerParser);
                }

                case BW_LEVELS: {
                    ImageProcessingParser imageProcessingParser = (ImageProcessingParser) parser;

                    return createImageProcessor(imageListener, imageProcessingParser);
                }

                // Unlisted filters leave the switch and end with the DefaultProcessor below.
                default:
                    break;
            }
        } catch (IOException e) {
            // Only the exception message is logged; the stack trace is dropped and no exception
            // reaches the caller.
            ConsoleLogger.getInstance().error(e.getMessage());
        }

        // Reached for an unlisted filter or after a read failure, so callers always get a
        // processor to run.
        return new DefaultProcessor();
    }
}
