/*
 * Parses blur arguments of exactly three entries: a radius at index 1 and the input file at index
 * 2. The radius must equal the radius of some GaussianHvsModel.Preset, and that preset is kept for
 * getBlurSettings(). Any failure logs a specific error where one applies, prints usage and returns
 * false.
 */
package net.zalvovan.parser;

import net.zalvovan.processor.util.GaussianHvsModel;
import net.zalvovan.tools.ConsoleLogger;

public class BlurParser extends AbstractParser {

    /**
     * values() returns a new array on each call, so the presets are read once and reused.
     */
    private static final GaussianHvsModel.Preset[] BLUR_SETTINGS = GaussianHvsModel.Preset.values();

    private String inputFileName;
    /**
     * Null doubles as the failure marker checked after parsing.
     */
    private GaussianHvsModel.Preset blurSettings = null;

    /**
     * 
     * @param outputFile output image file name
     */
    public BlurParser(final String outputFile) {
        super(outputFile);
    }

    @Override
    public Filter getFilter() {
        return Filter.BLUR;
    }

    @Override
    public boolean parse(final String[] args) {
        boolean isSuccessFul = false;

        if (3 == args.length) {
            try {
                // parseShort also rejects numbers outside -32768..32767. So "40000" is reported as
                // "Integer expected", not "outside range".
                short blurRadius = Short.parseShort(args[1]);
                // The first preset in declaration order whose radius matches wins; for "3", that
                // is the first preset with radius 3.
                for (GaussianHvsModel.Preset preset : BLUR_SETTINGS) {
                    if (preset.radius == blurRadius) {
                        blurSettings = preset;
                        break;
                    }
                }

                if (null == blurSettings) {
                    ConsoleLogger.getInstance().error(new StringBuilder(args[1]).append(" <- Value outside range").toString());
                }
            } catch (NumberFormatException e) {
                ConsoleLogger.getInstance().error(new StringBuilder(args[1]).append(" <- Integer expected for blur radius").toString());
            }

            // Both error paths leave blurSettings null, so this single check decides the result.
            if (null != blurSettings) {
                inputFileName = args[2];
                isSuccessFul = true;
            } else {
                printArgs();
            }
        } else {
            printArgs();
        }
        
        return isSuccessFul;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    public GaussianHvsModel.Preset getBlurSettings() {
        return blurSettings;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BlurParser [inputFileName=");
        builder.append(inputFileName);
        builder.append(", blurSettings=");
        builder.append(blurSettings);
        builder.append("]");
        return builder.toString();
    }

}
