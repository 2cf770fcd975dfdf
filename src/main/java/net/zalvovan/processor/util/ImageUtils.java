/*
 * Static helpers for line-based image work: bilinear interpolation of four samples, packing int
 * flags into bits, and a five-row sliding window of packed RGB lines. Each window row pads its
 * line with two copies of the first and last pixel, so setPixelBloc5x5 can read a 5×5 block around
 * any column without bounds checks. setImageSlice fills the whole window for a given line, and
 * updateImageSlice advances it by one line.
 */
package net.zalvovan.processor.util;

import net.zalvovan.tools.ImageSlicer;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * values are top-left, top-right, bottom-left, bottom-right; dx=dy=0.5 on 0,10,20,30 gives
     * 0+5+0.5·(20+0)=15, and each corner comes back exactly when dx and dy are 0 or 1.
     */
    public static double bilinear(short[] values,double dx,double dy) {
        return values[0]+dx*(values[1]-values[0])+dy*(values[2]-values[0]+dx*(values[3]-values[2]-values[1]+values[0]));
    }

    private static int normalizeBinary(int threshold,int bitPos) {
        return (threshold!=0)?(1<<bitPos):0;
    }

    /**
     * Packs length ints as bits, most significant first, with 1 for any nonzero value; with length
     * 10, one full byte is written, then bits 7 and 6 of the next byte hold the last two flags and
     * its lower six bits are 0.
     */
    public static void copyFromIntArrayToBinaryArray(int[] srcArray,int srcPos,byte[] dstArray,int dstPos,int length) {
        int byteLength=(length/8);
        for (int iDst=0;iDst<byteLength;iDst++) {
            dstArray[dstPos+iDst]=(byte)(normalizeBinary(srcArray[srcPos+8*iDst+0],7)
                            |normalizeBinary(srcArray[srcPos+8*iDst+1],6)
                            |normalizeBinary(srcArray[srcPos+8*iDst+2],5)
                            |normalizeBinary(srcArray[srcPos+8*iDst+3],4)
                            |normalizeBinary(srcArray[srcPos+8*iDst+4],3)
                            |normalizeBinary(srcArray[srcPos+8*iDst+5],2)
                            |normalizeBinary(srcArray[srcPos+8*iDst+6],1)
                            |normalizeBinary(srcArray[srcPos+8*iDst+7],0));
        }
        length-=8*byteLength;
        if (length>0) {
            int value=normalizeBinary(srcArray[srcPos+8*byteLength+0],7);
            for (int i=1;i<length;i++) {
                value|=normalizeBinary(srcArray[srcPos+8*byteLength+i],7-i);
            }
            dstArray[dstPos+byteLength]=(byte)value;
        }
    }

    /**
     * Each row holds sliceRadius pixels plus two padding cells on either side.
     */
    private static int getSliceWidth(int sliceRadius) {
        return sliceRadius+4;
    }

    /**
     * Copies the first and last pixel of a row into the two cells before and after it, so those
     * cells must exist.
     */
    private static void setBorders(int startIndex,int endIndex,int[] imgSlice) {
        imgSlice[startIndex-1]=imgSlice[startIndex];
        imgSlice[startIndex-2]=imgSlice[startIndex];
        imgSlice[endIndex+1]=imgSlice[endIndex];
        imgSlice[endIndex+2]=imgSlice[endIndex];
    }

    public static int[] createImageSlice(int sliceRadius) {
        return new int[5*getSliceWidth(sliceRadius)];
    }

    public static int[] createImageSlice(ImageSlicer imageBuffer,int sliceRadius) {
        int sliceWidth=getSliceWidth(sliceRadius);
        int[] imgSlice=createImageSlice(sliceRadius);
        int offset=2;
        for (int y: new int[] { 0,0,0,1 }) {
            offset+=sliceWidth;
            imageBuffer.getImageRgbLine(y,imgSlice,offset);
            setBorders(offset,offset+sliceRadius-1,imgSlice);
        }
        return imgSlice;
    }

    public static void setImageSlice(ImageSlicer imageBuffer,int line,int sliceRadius,int height,int[] sliceBuffer) {
        int sliceWidth=getSliceWidth(sliceRadius);
        int offset=2;
        if (line>1) {
            imageBuffer.getImageRgbLine(line-2,sliceBuffer,offset);
        } else {
            imageBuffer.getImageRgbLine(0,sliceBuffer,offset);
        }
        setBorders(offset,offset+sliceRadius-1,sliceBuffer);

        offset+=sliceWidth;
        if (line>0) {
            imageBuffer.getImageRgbLine(line-1,sliceBuffer,offset);
        } else {
            imageBuffer.getImageRgbLine(0,sliceBuffer,offset);
        }
        setBorders(offset,offset+sliceRadius-1,sliceBuffer);

        offset+=sliceWidth;
        imageBuffer.getImageRgbLine(line,sliceBuffer,offset);
        setBorders(offset,offset+sliceRadius-1,sliceBuffer);

        offset+=sliceWidth;
        if (line<height-1) {
            imageBuffer.getImageRgbLine(line+1,sliceBuffer,offset);
        } else {
            imageBuffer.getImageRgbLine(height-1,sliceBuffer,offset);
        }
        setBorders(offset,offset+sliceRadius-1,sliceBuffer);

        offset+=sliceWidth;
        if (line<height-2) {
            imageBuffer.getImageRgbLine(line+2,sliceBuffer,offset);
        } else {
            imageBuffer.getImageRgbLine(height-1,sliceBuffer,offset);
        }
        setBorders(offset,offset+sliceRadius-1,sliceBuffer);
    }

    public static void updateImageSlice(ImageSlicer imageBuffer,int line,int sliceRadius,int height,int[] sliceBuffer) {
        int sliceWidth=getSliceWidth(sliceRadius);
        // Drops row 0 and moves rows 1..4 up one place, which arraycopy does correctly despite the
        // overlap; line must advance by exactly one per call to keep the window centered on it.
        System.arraycopy(sliceBuffer,sliceWidth,sliceBuffer,0,4*sliceWidth);
        if (line<height-2) {
            imageBuffer.getImageRgbLine(line+2,sliceBuffer,4*sliceWidth+2);
        } else {
            imageBuffer.getImageRgbLine(height-1,sliceBuffer,4*sliceWidth+2);
        }
        setBorders(4*sliceWidth+2,4*sliceWidth+sliceRadius+1,sliceBuffer);
    }

    /**
     * Column x of a padded row is image column x-2, so the block covers image columns x-2..x+2 of
     * the five window rows, and x from 0 to sliceRadius-1 stays in bounds. shiftBits selects one
     * 8-bit component; for example, 16 takes bits 16..23.
     */
    public static void setPixelBloc5x5(int[] imageSlice,int x,int sliceRadius,short[] pixelBloc,int shiftBits) {
        final int DIM=5;
        int ySource=x;
        int offset=getSliceWidth(sliceRadius);
        pixelBloc[0*DIM+0]=(short)((imageSlice[x+0]>>shiftBits)&0xff);
        pixelBloc[0*DIM+1]=(short)((imageSlice[x+1]>>shiftBits)&0xff);
        pixelBloc[0*DIM+2]=(short)((imageSlice[x+2]>>shiftBits)&0xff);
        pixelBloc[0*DIM+3]=(short)((imageSlice[x+3]>>shiftBits)&0xff);
        pixelBloc[0*DIM+4]=(short)((imageSlice[x+4]>>shiftBits)&0xff);
        for (int y=1;y<DIM;y++) {
            ySource+=offset;
            pixelBloc[DIM*y+0]=(short)((imageSlice[ySource+0]>>shiftBits)&0xff);
            pixelBloc[DIM*y+1]=(short)((imageSlice[ySource+1]>>shiftBits)&0xff);
            pixelBloc[DIM*y+2]=(short)((imageSlice[ySource+2]>>shiftBits)&0xff);
            pixelBloc[DIM*y+3]=(short)((imageSlice[ySource+3]>>shiftBits)&0xff);
            pixelBloc[DIM*y+4]=(short)((imageSlice[ySource+4]>>shiftBits)&0xff);
        }
    }
}
