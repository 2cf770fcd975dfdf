/*
 * Estimates a value inside a 4x4 block of samples. Each row of four is reduced to one number with
 * a fixed four-tap kernel, and the four row results are then reduced with the same kernel. Two
 * flags choose whether the rows, and the column of row results, are read forwards or backwards.
 * Every call to getBicubicValue overwrites the instance's two scratch arrays, so one instance must
 * not serve two calls at once.
 */
package net.zalvovan.tools;

public class CubicInterpolator {
    private final double[] bicubicResult, arrayOfPoints;
    
    /**
     * These are the flag values for getBicubicValue: true keeps the stored order and false
     * reverses it.
     */
    public static final boolean LEFT = true;
    public static final boolean RIGHT = !LEFT;
    public static final boolean TOP = LEFT;
    public static final boolean BOTTOM = !TOP;
    
    /**
     * The weights sum to 16, so equal inputs come back unchanged. The ramp 0, 1, 2, 3 gives 24/16
     * = 1.5.
     */
    public static double applyCenterInterpolation(double[] value) {
        return (-value[0] + 9*value[1] + 9*value[2] - value[3]) / 16;
    }

    /**
     * The weights sum to 128. The ramp 0, 1, 2, 3 gives 160/128 = 1.25, a quarter of the way from
     * value[1] to value[2].
     */
    public static double applyBorderInterpolation(double[] value) {
        return (-9*value[0] + 111*value[1] + 29*value[2] - 3*value[3]) / 128;
    }

    public static double[] createArrayOfPoints() {return new double[4];}

    /**
     * Row r of the block occupies indices 4r to 4r+3, which is the layout getBicubicValue reads.
     */
    public static short[] createPixelBloc4x4() {return new short[16];}
    
    public CubicInterpolator() {
        bicubicResult = createArrayOfPoints();
        arrayOfPoints = createArrayOfPoints();
    }

    /**
     * Reversed reading moves the estimate to the other side: the ramp row 0, 1, 2, 3 yields 1.75
     * when hAxis is false. When vAxis is false, the row results fill bicubicResult from index 3
     * down.
     */
    public double getBicubicValue(short[] pixels, boolean hAxis, boolean vAxis) {
        int sens = vAxis ? 1 : -1 ;
        int i = vAxis ? 0 : 3 ;
        if (hAxis) {
            arrayOfPoints[0] = pixels[0];
            arrayOfPoints[1] = pixels[1];
            arrayOfPoints[2] = pixels[2];
            arrayOfPoints[3] = pixels[3];
        } else {
            arrayOfPoints[0] = pixels[3];
            arrayOfPoints[1] = pixels[2];
            arrayOfPoints[2] = pixels[1];
            arrayOfPoints[3] = pixels[0];
        }
        bicubicResult[i] = applyBorderInterpolation(arrayOfPoints);
        i += sens;
        if (hAxis) {
            arrayOfPoints[0] = pixels[4];
            arrayOfPoints[1] = pixels[5];
            arrayOfPoints[2] = pixels[6];
            arrayOfPoints[3] = pixels[7];
        } else {
            arrayOfPoints[0] = pixels[7];
            arrayOfPoints[1] = pixels[6];
            arrayOfPoints[2] = pixels[5];
            arrayOfPoints[3] = pixels[4];
        }
        bicubicResult[i] = applyBorderInterpolation(arrayOfPoints);
        i += sens;
        if (hAxis) {
            arrayOfPoints[0] = pixels[8];
            arrayOfPoints[1] = pixels[9];
            arrayOfPoints[2] = pixels[10];
            arrayOfPoints[3] = pixels[11];
        } else {
            arrayOfPoints[0] = pixels[11];
            arrayOfPoints[1] = pixels[10];
            arrayOfPoints[2] = pixels[9];
            arrayOfPoints[3] = pixels[8];
        }
        bicubicResult[i] = applyBorderInterpolation(arrayOfPoints);
        i += sens;
        if (hAxis) {
            arrayOfPoints[0] = pixels[12];
            arrayOfPoints[1] = pixels[13];
            arrayOfPoints[2] = pixels[14];
            arrayOfPoints[3] = pixels[15];
        } else {
            arrayOfPoints[0] = pixels[15];
            arrayOfPoints[1] = pixels[14];
            arrayOfPoints[2] = pixels[13];
            arrayOfPoints[3] = pixels[12];
        }
        bicubicResult[i] = applyBorderInterpolation(arrayOfPoints);
        i += sens;
        return applyBorderInterpolation(bicubicResult);
    }
}
