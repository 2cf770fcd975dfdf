/*
 * Integer convolution of square byte windows with a fixed kernel, either a binomial N×N kernel or
 * a caller-supplied 9×9 one. The constructor precomputes a shift (norm) and a rounding term
 * (sumDiv2) from the kernel sum, so convolvePixelSquare can divide with a right shift. The
 * createPixelSquareFromBitmap methods cut out the window around a row-major position, optionally
 * mapped through one color channel, and pass it on for convolution.
 */
package net.zalvovan.processor.util;

import java.util.Arrays;

import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ColorTransformation;

public class KernelFilter {

	private final int[] matrix;
	private final int size;
	private final int norm;
	public final int centerPosition;
	public final int dimension;
	private final int sumDiv2;

	private KernelFilter(int dimension,int[] matrix) {
		this.dimension=dimension;
		this.matrix=matrix;
		size=matrix.length;
		int sum=0;
		for (int i=0;i<size;i++) {
			sum+=this.matrix[i];
		}
		this.sumDiv2=sum/2;
		int norm=0,mask=1;
		// norm is the smallest n with 2ⁿ ≥ sum: a binomial sum of 16 gives 4, while a custom sum
		// of 100 gives 7, so the shift divides by 128.
		while (mask<sum) {
			norm++;
			mask<<=1;
		}
		this.norm=norm;
		centerPosition=size/2;
	}

	public KernelFilter(int dimension) {
		this(dimension,createNxNKernelMatrix(dimension));
	}

	public KernelFilter(int[] customMatrix) {
		this(9,clone9x9CustomMatrix(customMatrix));
	}

	/**
	 * Row 0 first builds a Pascal row in place, then the outer product fills every row; for
	 * dimension 3 the row 1,2,1 gives the matrix 1,2,1,2,4,2,1,2,1 with sum 16. Rewriting row 0 at
	 * i=0 multiplies by matrix[0]=1, so later rows still read unchanged Pascal values.
	 */
	private static int[] createNxNKernelMatrix(int dimension) {
		final int[] matrix=new int[dimension*dimension];
		matrix[0]=1;
		for (int i=0;i<dimension-1;i++) {
			for (int j=i;j>=0;j--) {
				matrix[j+1]+=matrix[j];
			}
		}
		for (int i=0;i<dimension;i++) {
			int chi=matrix[i];
			int offset=i*dimension;
			for (int j=0;j<dimension;j++) {
				matrix[offset+j]=chi*matrix[j];
			}
		}
		return matrix;
	}

	private static int[] clone9x9CustomMatrix(int[] customMatrix) {
		if (customMatrix.length!=81) {
			throw new IllegalArgumentException("Only 9x9 dimension matrix allowed to define custom kernel");
		}
		// The clone keeps later changes to the caller's array from altering the kernel.
		return customMatrix.clone();
	}

	public byte[] createPixelSquareFromBitmap(int position,int width,byte[] bitmap) {
		byte[] pixelSquare=new byte[this.size];
		int offsetSquare=0;
		// This is the window's top-left index; position must lie at least dimension/2 from every
		// edge, or reads leave the array or wrap into a neighbouring row.
		int offsetSrc=position-(this.dimension/2)*width-(this.dimension/2);
		for (int y=0;y<this.dimension;y++) {
			for (int x=0;x<this.dimension;x++) {
				pixelSquare[offsetSquare+x]=bitmap[offsetSrc+x];
			}
			offsetSquare+=this.dimension;
			offsetSrc+=width;
		}
		return pixelSquare;
	}

	public byte[] createPixelSquareFromBitmap(int position,int width,ColorChannel channel,byte[] bitmap) {
		byte[] pixelSquare=new byte[this.size];
		int offsetSquare=0;
		int offsetSrc=position-(this.dimension/2)*width-(this.dimension/2);
		for (int y=0;y<this.dimension;y++) {
			for (int x=0;x<this.dimension;x++) {
				pixelSquare[offsetSquare+x]=(byte)ColorTransformation.getComponentValue(channel,bitmap[offsetSrc+x]);
			}
			offsetSquare+=this.dimension;
			offsetSrc+=width;
		}
		return pixelSquare;
	}

	public int convolvePixelSquare(byte[] pixelSquare) {
		long sum=0;
		for (int i=0;i<size;i++) {
			// Bytes are read as unsigned values 0..255.
			sum+=matrix[i]*(pixelSquare[i]&0xff);
		}
		// Adding sumDiv2 rounds to the nearest value: nine pixels of 200 under the 3×3 kernel give
		// (3200+8)>>4=200.
		return (int)((sum+sumDiv2)>>norm);
	}

    @Override
    public String toString() {
        final StringBuilder builder=new StringBuilder("KernelFilter [matrix=");
        builder.append(Arrays.toString(matrix));
        builder.append(", size=");
        builder.append(size);
        builder.append(", norm=");
        builder.append(norm);
        builder.append(", centerPosition=");
        builder.append(centerPosition);
        builder.append(", dimension=");
        builder.append(dimension);
        builder.append(", sumDiv2=");
        builder.append(sumDiv2);
        builder.append(']');
        return builder.toString();
    }
}
