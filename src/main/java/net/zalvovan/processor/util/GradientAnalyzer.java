/*
 * Estimates the value at the center of a 6×6 RGB block by cubic interpolation along its two
 * diagonals, blended by how smooth each diagonal is. computeDiagonalPixel converts the block to
 * gray and sums weighted absolute differences along each diagonal direction. It turns each sum
 * into a weight 1/(1+d⁵) and stores the blended red, green and blue results with a 0..255 strength
 * showing how strongly one direction wins. The getters only read what the last call stored; before
 * any call they return NaN or Integer.MIN_VALUE. One arrayOfPoints scratch array serves every
 * interpolation, so calls on one instance must not overlap.
 */
package net.zalvovan.processor.util;

import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.CubicInterpolator;

public class GradientAnalyzer {

    public static final int BLOC_DIM=6;
    /**
     * Row-major 5×5 outer product of 1,4,6,4,1 (sum 256); weight 5r+c scores the pixel pair
     * starting at row r, column c, and pairs next to the block center weigh most (36).
     */
    private static final short[] W={1,4,6,4,1,4,16,24,16,4,6,24,36,24,6,4,16,24,16,4,1,4,6,4,1};

    private final double arrayOfPoints[]=CubicInterpolator.createArrayOfPoints();
    private double centerRedPixel=Double.NaN;
    private double centerGreenPixel=Double.NaN;
    private double centerBluePixel=Double.NaN;
    private int strength=Integer.MIN_VALUE;

    private static double pow5(double x) {
        return (x*x)*(x*x)*x;
    }

    /**
     * The fifth power makes the weight drop fast: d=0 gives 1, and d=2 gives 1/33.
     */
    private static double getDownRightEdgeWeight(int d) {
        return 1.0/(1.0+pow5(d));
    }

    private static double getUpRightEdgeWeight(int d) {
        return 1.0/(1.0+pow5(d));
    }

    /**
     * Sums the W-weighted |p(r+1,c)-p(r,c+1)| over r,c in 0..4, which are differences along the
     * lower-left to upper-right diagonal. Row 0 is written out, and rows 1..4 come from the loop
     * with y as the row offset.
     */
    private static int getDownRightEdgeIntensity(short[] arrayOfPixels) {
        int d=W[0]*Math.abs(arrayOfPixels[0*BLOC_DIM+6]-arrayOfPixels[0*BLOC_DIM+1])+
            W[1]*Math.abs(arrayOfPixels[0*BLOC_DIM+7]-arrayOfPixels[0*BLOC_DIM+2])+
            W[2]*Math.abs(arrayOfPixels[0*BLOC_DIM+8]-arrayOfPixels[0*BLOC_DIM+3])+
            W[3]*Math.abs(arrayOfPixels[0*BLOC_DIM+9]-arrayOfPixels[0*BLOC_DIM+4])+
            W[4]*Math.abs(arrayOfPixels[0*BLOC_DIM+10]-arrayOfPixels[0*BLOC_DIM+5]);
        int y=0;
        for (int i=1;i<BLOC_DIM-1;i++) {
            y+=BLOC_DIM;
            d+=W[5*i+0]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+6]-arrayOfPixels[y+0*BLOC_DIM+1])+
                W[5*i+1]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+7]-arrayOfPixels[y+0*BLOC_DIM+2])+
                W[5*i+2]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+8]-arrayOfPixels[y+0*BLOC_DIM+3])+
                W[5*i+3]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+9]-arrayOfPixels[y+0*BLOC_DIM+4])+
                W[5*i+4]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+10]-arrayOfPixels[y+0*BLOC_DIM+5]);
        }
        return d;
    }

    /**
     * Same scheme with |p(r,c)-p(r+1,c+1)|, which are differences along the upper-left to
     * lower-right diagonal.
     */
    private static int getUpRightEdgeIntensity(short[] arrayOfPixels) {
        int d=W[0]*Math.abs(arrayOfPixels[0*BLOC_DIM+0]-arrayOfPixels[1*BLOC_DIM+1])+
            W[1]*Math.abs(arrayOfPixels[0*BLOC_DIM+1]-arrayOfPixels[1*BLOC_DIM+2])+
            W[2]*Math.abs(arrayOfPixels[0*BLOC_DIM+2]-arrayOfPixels[1*BLOC_DIM+3])+
            W[3]*Math.abs(arrayOfPixels[0*BLOC_DIM+3]-arrayOfPixels[1*BLOC_DIM+4])+
            W[4]*Math.abs(arrayOfPixels[0*BLOC_DIM+4]-arrayOfPixels[1*BLOC_DIM+5]);
        int y=0;
        for (int i=1;i<BLOC_DIM-1;i++) {
            y+=BLOC_DIM;
            d+=W[5*i+0]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+0]-arrayOfPixels[y+1*BLOC_DIM+1])+
                W[5*i+1]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+1]-arrayOfPixels[y+1*BLOC_DIM+2])+
                W[5*i+2]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+2]-arrayOfPixels[y+1*BLOC_DIM+3])+
                W[5*i+3]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+3]-arrayOfPixels[y+1*BLOC_DIM+4])+
                W[5*i+4]*Math.abs(arrayOfPixels[y+0*BLOC_DIM+4]-arrayOfPixels[y+1*BLOC_DIM+5]);
        }
        return d;
    }

    /**
     * Takes pixels (1,4),(2,3),(3,2),(4,1), whose midpoint is the block center at (2.5,2.5).
     */
    private void setArrayOfPointsUpRight(short[] arrayOfPixels) {
        arrayOfPoints[0]=arrayOfPixels[1*BLOC_DIM+4];
        arrayOfPoints[1]=arrayOfPixels[2*BLOC_DIM+3];
        arrayOfPoints[2]=arrayOfPixels[3*BLOC_DIM+2];
        arrayOfPoints[3]=arrayOfPixels[4*BLOC_DIM+1];
    }

    /**
     * Takes pixels (1,1),(2,2),(3,3),(4,4), which share the same midpoint.
     */
    private void setArrayOfPointsDownRight(short[] arrayOfPixels) {
        arrayOfPoints[0]=arrayOfPixels[1*BLOC_DIM+1];
        arrayOfPoints[1]=arrayOfPixels[2*BLOC_DIM+2];
        arrayOfPoints[2]=arrayOfPixels[3*BLOC_DIM+3];
        arrayOfPoints[3]=arrayOfPixels[4*BLOC_DIM+4];
    }

    public static short[] createPixelBloc() {
        return new short[BLOC_DIM*BLOC_DIM];
    }

    public void computeDiagonalPixel(short[] arrayOfRedPixels,short[] arrayOfGreenPixels,short[] arrayOfBluePixels) {
        short[] arrayOfGrayPixels=createPixelBloc();
        for (int i=0;i<arrayOfGrayPixels.length;i++) {
            arrayOfGrayPixels[i]=(short)ColorTransformation.rgbToGray(arrayOfRedPixels[i],arrayOfGreenPixels[i],arrayOfBluePixels[i]);
        }

        int upRightInt=getUpRightEdgeIntensity(arrayOfGrayPixels);
        int downRightInt=getDownRightEdgeIntensity(arrayOfGrayPixels);
        double upRightWgt=getUpRightEdgeWeight(upRightInt);
        double downRightWgt=getDownRightEdgeWeight(downRightInt);
        double totalWgt=upRightWgt+downRightWgt;
        // max/total lies in [0.5,1], so strength runs from 0 for equal weights (510·0.5-255) to
        // 255 when one weight dwarfs the other.
        strength=(int)Math.round(510.0*Math.max(upRightWgt,downRightWgt)/totalWgt)-255;
        upRightWgt/=totalWgt;
        downRightWgt/=totalWgt;

        // The anti-diagonal result is saved in valueUpRight before arrayOfPoints is refilled with
        // the main-diagonal points.
        setArrayOfPointsUpRight(arrayOfRedPixels);
        double valueUpRight=CubicInterpolator.applyCenterInterpolation(arrayOfPoints);
        setArrayOfPointsDownRight(arrayOfRedPixels);
        // Each diagonal's interpolation is scaled by the weight from differences along that same
        // diagonal: main-diagonal points by upRightWgt and anti-diagonal points by downRightWgt.
        // The smoother direction therefore dominates, and the two normalized weights sum to 1.
        centerRedPixel=CubicInterpolator.applyCenterInterpolation(arrayOfPoints)*upRightWgt+valueUpRight*downRightWgt;

        setArrayOfPointsUpRight(arrayOfGreenPixels);
        valueUpRight=CubicInterpolator.applyCenterInterpolation(arrayOfPoints);
        setArrayOfPointsDownRight(arrayOfGreenPixels);
        centerGreenPixel=CubicInterpolator.applyCenterInterpolation(arrayOfPoints)*upRightWgt+valueUpRight*downRightWgt;

        setArrayOfPointsUpRight(arrayOfBluePixels);
        valueUpRight=CubicInterpolator.applyCenterInterpolation(arrayOfPoints);
        setArrayOfPointsDownRight(arrayOfBluePixels);
        centerBluePixel=CubicInterpolator.applyCenterInterpolation(arrayOfPoints)*upRightWgt+valueUpRight*downRightWgt;
    }

    public int getStrength() {
        return strength;
    }

    public double getCenterRedPixel() {
        return centerRedPixel;
    }

    public double getCenterGreenPixel() {
        return centerGreenPixel;
    }

    public double getCenterBluePixel() {
        return centerBluePixel;
    }

}
