/*
 * Builds square integer weight matrices by sampling a sum of two radial Gaussians on a
 * (2·radius+1)² grid, then scaling and rounding each sample. Each preset fixes a radius and a
 * scale, plus a value that the private createMatrix overload writes into the center cell after
 * sampling.
 */
package net.zalvovan.processor.util;

public final class GaussianHvsModel {

    public static enum Preset {
        M3x3(1,304,912),
        M5x5(2,551.5,1656),
        M7x7(3,1039.5,3120),
        M9x9(4,2354,7064),
        M11x11(5,6047.84,18144),
        M13x13(6,16843.92,50532),
        M15x15(7,49599.9,148800),
        M17x17(8,152138.33,456420),
        M19x19(9,481441.93,1444328),
        M21x21(10,1561492.3,4684484);

        public final int radius;
        private final double scale;
        private final int patchCenter;

        private Preset(int radius,double scale,int patchCenter) {
            this.radius=radius;
            this.scale=scale;
            this.patchCenter=patchCenter;
        }

    }

    private GaussianHvsModel() {
    }

    /**
     * Returns 2·exp(-4.88r²/1.5)+exp(-4.88r²/8) with r²=x²+y², so the peak at the origin is 3.
     */
    private static double gaussian(double x,double y) {
        double z=-4.88;
        double _x=x*x+y*y;
        return 2*Math.exp((z*_x)/1.5) + Math.exp((z*_x)/8);
    }

    private static int[] createMatrix(double scale,int radius,int patchCenter) {
        int[] matrix=createMatrix(scale, radius);
        // For an odd dim, the middle index matrix.length/2 is the center cell; for M3x3,
        // 304·3=912, so the override equals the sampled value.
        matrix[matrix.length/2]=patchCenter;
        return matrix;
    }

    public static int[] createMatrix(double scale,int radius) {
        int dim=2*radius+1;
        int[] matrix=new int[dim*dim];

        for (int y=0;y<dim;y++) {
            for (int x=0;x<dim;x++) {
                // Grid positions are mapped to [-2,2]: with radius 1, x=0 gives 2·(0-1)/1=-2, so
                // the corners sit at r²=8.
                matrix[dim*y+x]=(int)Math.round(scale*gaussian(2*(x-radius)/((double)radius),2*(y-radius)/((double)radius)));
            }
        }
        return matrix;
    }

    public static int[] createMatrix(Preset preset) {
        return createMatrix(preset.scale,preset.radius,preset.patchCenter);
    }
}
