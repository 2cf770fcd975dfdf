/*
 * Sharpens an image row by row by filtering one or three 16-bit sample planes with a 7x7
 * fixed-point kernel. A caller builds a seven-row slice with createImageSlice. Then, for each
 * output row, it calls updateImageSlice, and for each pixel it calls pixelBlocCopy into a reused
 * block followed by getSharpenedRgbPixel.
 */
package net.zalvovan.tools;

public final class GaussianUnsharpMask {

	/**
	 * The weights add up to 16384 (2^14), so a flat neighbourhood filters back to its own value.
	 */
	private static final int[] KERNEL_MATRIX=new int[] {
		-1,	-8,-38,-62,-38, -8, -1,
		-8,-102,-458,-755,-458,-102,-8,
		-38,-458,-2105,-4158,-2105,-458,-38,
		-62,-755,-4158,49148,-4158,-755,-62,
		-38,-458,-2105,-4158,-2105,-458,-38,
		-8,	-102,-458,-755,-458,-102,-8,
		-1,	-8,-38,-62,-38,-8,-1};

	/**
	 * Blend weight out of 32: 0 keeps the original centre pixel and 32 uses the full kernel
	 * output.
	 */
	private final int strength;

	public GaussianUnsharpMask(int strength) {
		this.strength=strength;}

	/**
	 * Three padding samples on each side of a row, matching the kernel radius.
	 */
	private static int getSliceWidth(int lineWidth) {
		return lineWidth+6;}

	private static void pixelCopy(short[][] planes, int src, int dst) {
		for(int i=0;i<planes.length;i++)
			planes[i][dst]=planes[i][src];}

	private static void lineCopy(int[] pixels, int src, short[][] planes, int dst, int length) {
		if(planes.length==1)
			for(int i=0;i<length;i++)
				planes[0][dst+i]=(short)((pixels[src+i]>>8)&65535);
		else
			for(int i=0;i<length;i++) {
				planes[ColorChannel.RED.ordinal()][dst+i]=(short)(pixels[src+i]>>>24);
				planes[ColorChannel.GREEN.ordinal()][dst+i]=(short)((pixels[src+i]>>8)&65535);
				planes[ColorChannel.BLUE.ordinal()][dst+i]=(short)(pixels[src+i]&255);}}

	public static short[][] createImageSlice(int[] pixels, int lineWidth, int lineCount) {
		final int sliceWidth=getSliceWidth(lineWidth);
		short[][] result=new short[lineCount][7*sliceWidth];
		int dst=3;
		for(int src : new int[] {0,0,0,0,lineWidth,lineWidth*2}) {
			dst+=sliceWidth;
			lineCopy(pixels,src,result,dst,lineWidth);
			pixelCopy(result,dst,dst-3);
			pixelCopy(result,dst,dst-2);
			pixelCopy(result,dst,dst-1);
			pixelCopy(result,dst+lineWidth-1,dst+lineWidth);
			pixelCopy(result,dst+lineWidth,dst+lineWidth+1);
			pixelCopy(result,dst+lineWidth,dst+lineWidth+2);}
		return result;}

	public static short[][] createPixelBloc7x7(int planeCount) {
		return new short[planeCount][49];}

	/**
	 * lineIndex is the left slice column of the block, so the centre bloc[k][24] is slice column
	 * lineIndex+3, which is image pixel lineIndex of the middle row.
	 */
	public static void pixelBlocCopy(short[][] planes, int lineWidth, int lineIndex, short[][] bloc) {
		final int sliceWidth=getSliceWidth(lineWidth);
		for(int i=0;i<planes.length;i++) {
			int line=lineIndex;
			System.arraycopy(planes[i],lineIndex,bloc[i],0,7);
			line+=sliceWidth;
			System.arraycopy(planes[i],line,bloc[i],7,7);
			line+=sliceWidth;
			System.arraycopy(planes[i],line,bloc[i],14,7);
			line+=sliceWidth;
			System.arraycopy(planes[i],line,bloc[i],21,7);
			line+=sliceWidth;
			System.arraycopy(planes[i],line,bloc[i],28,7);
			line+=sliceWidth;
			System.arraycopy(planes[i],line,bloc[i],35,7);
			System.arraycopy(planes[i],line+sliceWidth,bloc[i],42,7);}}

	/**
	 * Must run before blocks are extracted for lineIndex: the window moves up one row and row 6
	 * receives image line lineIndex+3, or the last line once that would pass lineCount, repeating
	 * the bottom edge.
	 */
	public static void updateImageSlice(int[] pixels, int lineIndex, int lineWidth, int lineCount, short[][] slice) {
		final int sliceWidth=getSliceWidth(lineWidth);
		for(int i=0;i<slice.length;i++)
			System.arraycopy(slice[i],sliceWidth,slice[i],0,6*sliceWidth);
		if(lineIndex<(lineCount-3))
			lineCopy(pixels,(lineIndex+3)*lineWidth,slice,6*sliceWidth+3,lineWidth);
		else
			lineCopy(pixels,(lineCount-1)*lineWidth,slice,6*sliceWidth+3,lineWidth);
		pixelCopy(slice,6*sliceWidth+3,6*sliceWidth);
		pixelCopy(slice,6*sliceWidth,6*sliceWidth+1);
		pixelCopy(slice,6*sliceWidth,6*sliceWidth+2);
		pixelCopy(slice,6*sliceWidth+lineWidth+2,6*sliceWidth+lineWidth+3);
		pixelCopy(slice,6*sliceWidth+lineWidth+2,6*sliceWidth+lineWidth+4);
		pixelCopy(slice,6*sliceWidth+lineWidth+2,6*sliceWidth+lineWidth+5);}

	public int getSharpenedRgbPixel(short[][] bloc) {
		int result=0;
		for(int k=0;k<bloc.length;k++) {
			int temp=KERNEL_MATRIX[0]*bloc[k][0];
			for(int i=1;i<KERNEL_MATRIX.length;i++)
				temp+=KERNEL_MATRIX[i]*bloc[k][i];
			// Fixed-point blend: the centre scaled by 2^14 and the kernel sum are weighted out of
			// 32, 262144 rounds, and >>19 divides by 32*2^14. For strength 8 and a flat area of
			// 100: (24*1638400+8*1638400+262144)>>19 = 100.
			temp=((32-strength)*(bloc[k][24]<<14)+strength*temp+262144)>>19;
			if(temp<0)
				temp=0;
			else
				if(temp>255)
					temp=255;
			// Each plane's clamped byte goes to the shift of the ColorChannel with the same
			// ordinal.
			result|=temp<<ColorChannel.values()[k].bandShift;}
		return result;}}
