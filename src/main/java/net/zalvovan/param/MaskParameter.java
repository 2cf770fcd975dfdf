/*
 * Immutable description of how two images are mixed, either through a mask file name or a fixed
 * opacity. isOpacity tells which of the two fields carries the meaning.
 */
package net.zalvovan.param;

public final class MaskParameter {

    public final boolean isOpacity;
    public final String filename;
    public final int opacity;
	
	/**
	 * Neither a file nor an opacity is set: isOpacity is false, filename is null and opacity is 0.
	 */
	public MaskParameter() {
	    isOpacity = false;
        filename = null;
        opacity = 0;
	}

    /**
     * @param filename
     */
    public MaskParameter(final String filename) {
        isOpacity = false;
        this.filename = filename;
        opacity = 0;
    }
	
	/**
	 * @param opacity
	 */
	public MaskParameter(final int opacity) {
		// The opacity is stored as given, with no range check, and filename stays null.
		isOpacity = true;
	    filename = null;
	    this.opacity = opacity;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MaskParameter [isOpacity=");
        builder.append(isOpacity);
        builder.append(", filename=");
        builder.append(filename);
        builder.append(", opacity=");
        builder.append(opacity);
        builder.append(']');
        return builder.toString();
    }
	
}
