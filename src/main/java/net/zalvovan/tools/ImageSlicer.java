/*
 * Copies one image row into an int array at an offset, as RGB or gray.
 */
package net.zalvovan.tools;

public interface ImageSlicer {

	void getImageRgbLine(int line, int[] dst, int index);

	void getImageGrayLine(int line, int[] dst, int index);}
