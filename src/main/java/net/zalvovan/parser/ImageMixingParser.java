/*
 * Parses mixing arguments: two file names, then an optional fourth entry that selects the kind of
 * MaskParameter. With three entries, the parameter is the empty default. With four, a numeric last
 * entry becomes an opacity and anything else a mask file name. Both forms always succeed; other
 * counts print usage and fail.
 */
package net.zalvovan.parser;

import net.zalvovan.param.MaskParameter;

public class ImageMixingParser extends AbstractParser {

	private String firstFileName = null;
	private String secondFileName = null;
	private MaskParameter maskParameter = null;
	
    /**
     * Constructor
     * @param outputFile output image file name
     */
	public ImageMixingParser(final String outputFile) {
		super(outputFile);
	}

	@Override
	public Filter getFilter() {
	    return Filter.MIXING;
	}

	@Override
	public boolean parse(final String args[]) {
		if (3 == args.length) {
	        firstFileName = args[1];
	        secondFileName = args[2];
			// The default parameter has isOpacity false and a null filename.
			maskParameter = new MaskParameter();
			return true;
		} else if (4 == args.length) {
	        firstFileName = args[1];
	        secondFileName = args[2];
			int opacity;
			// a numeric last argument is an opacity, anything else a mask file name
			try {
				// parseInt accepts any int, so "50" gives opacity 50 and "-5" gives opacity -5.
				// "50%" or "mask.png" fail here and become file names.
				opacity = Integer.parseInt(args[3]);
				maskParameter = new MaskParameter(opacity);
			} catch (NumberFormatException e) {
				maskParameter = new MaskParameter(args[3]);
			}
			// No value is rejected in the four-entry form.
			return true;
		}

		// Reached only for counts other than three or four.
		printArgs();
		return false;
	}

	public String getFirstFileName() {
		return firstFileName;
	}

	public String getSecondFileName() {
		return secondFileName;
	}

	public MaskParameter getMaskParameter() {
		return maskParameter;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ImageMixingParser [firstFileName=");
        builder.append(firstFileName);
        builder.append(", secondFileName=");
        builder.append(secondFileName);
        builder.append(", maskParameter=");
        builder.append(maskParameter);
        builder.append(']');
        return builder.toString();
    }

}
