/*
 * Diffuses the black-and-white quantization error to three neighbours, with weights that depend on
 * the pixel value. The constructor sets some weight groups directly and fills the gaps by linear
 * interpolation; the table is only read afterwards.
 */
package net.zalvovan.tools;

public class ErrorDiffusion {
	/**
	 * The table holds 128 groups: group k occupies 4k to 4k+3, the first three are weights and the
	 * fourth is their total.
	 */
	private final int[] coefficients;

	public ErrorDiffusion() {
		coefficients = new int[512];
		coefficients[0] = 0x0000d;
		coefficients[2] = 0x00005;
		coefficients[3] = 0x00012;

		coefficients[4] = 0x1fbe9;
		coefficients[6] = 0x0c305;
		coefficients[7] = 0x2beee;
		coefficients[8] = 0x34462;
		coefficients[9] = 0x0011f;

		coefficients[10] = 0x1841d;
		coefficients[11] = 0x4c99e;
		coefficients[12] = 0x112ad;
		coefficients[14] = 0x09c39;
		coefficients[15] = 0x1aee6;
		coefficients[16] = 0x138ee;
		coefficients[18] = 0x0bfcc;
		coefficients[19] = 0x1f8ba;

		coefficients[40] = 0x2260f;
		coefficients[41] = 0x0e865;
		coefficients[42] = 0x0ed43;
		coefficients[43] = 0x3fbb7;

		coefficients[88] = 0x0b615;
		coefficients[89] = 0x07cad;
		coefficients[90] = 0x053dd;
		coefficients[91] = 0x1869f;

		coefficients[128] = 0x0b97a;
		coefficients[129] = 0x07799;
		coefficients[130] = 0x0558c;
		coefficients[131] = 0x1869f;

		coefficients[176] = 0x0a810;
		coefficients[177] = 0x0a493;
		coefficients[178] = 0x039ea;
		coefficients[179] = 0x1868d;

		coefficients[256] = 0x08e3b;
		coefficients[257] = 0x0a8d3;
		coefficients[258] = 0x04f91;
		coefficients[259] = 0x1869f;

		coefficients[288] = 0x0964d;
		coefficients[289] = 0x0d253;
		coefficients[290] = 0x01dfe;
		coefficients[291] = 0x1869e;

		coefficients[308] = 0x09e37;
		coefficients[309] = 0x0c95b;
		coefficients[310] = 0x01f0c;
		coefficients[311] = 0x1869e;

		coefficients[340] = 0x08c19;
		coefficients[341] = 0x0853c;
		coefficients[342] = 0x0754a;
		coefficients[343] = 0x1869f;

		coefficients[380] = 0x08545;
		coefficients[381] = 0x09023;
		coefficients[382] = 0x07137;
		coefficients[383] = 0x1869f;

		coefficients[408] = 0x08a88;
		coefficients[409] = 0x088e9;
		coefficients[410] = 0x0732d;
		coefficients[411] = 0x1869e;

		coefficients[428] = 0x0405d;
		coefficients[429] = 0x0497a;
		coefficients[430] = 0x03978;
		coefficients[431] = 0x0c34f;

		coefficients[448] = 0x08250;
		coefficients[449] = 0x09442;
		coefficients[450] = 0x0700d;
		coefficients[451] = 0x1869f;

		coefficients[508] = 0x089c5;
		coefficients[509] = 0x08ce2;
		coefficients[510] = 0x06ff8;
		coefficients[511] = 0x1869f;

		// Each call fills the groups strictly between its bounds, so every bound must already be
		// set. Each upper bound is the next call's lower bound, which covers groups 4 to 127.
		fillCoefficients(0x004, 0x00a);
		fillCoefficients(0x00a, 0x016);
		fillCoefficients(0x016, 0x020);
		fillCoefficients(0x020, 0x02c);
		fillCoefficients(0x02c, 0x040);
		fillCoefficients(0x040, 0x048);
		fillCoefficients(0x048, 0x04d);
		fillCoefficients(0x04d, 0x055);
		fillCoefficients(0x055, 0x05f);
		fillCoefficients(0x05f, 0x066);
		fillCoefficients(0x066, 0x06b);
		fillCoefficients(0x06b, 0x070);
		fillCoefficients(0x070, 0x07f);

	}

	private static int div(int dividend, int divisor) {
		// Rounds to nearest with halves away from zero, for a positive divisor: div(7, 2) = 4 and
		// div(-7, 2) = -4.
		return (dividend+Integer.signum(dividend)*divisor/2)/divisor;
	}

	private void fillCoefficients(int start, int end) {
		int diff = end-start;
		for (int i = 1 ; i < diff ; i++) {
			// This interpolates linearly by distance: with bounds of 100 and 200 and diff 4, i = 1
			// gives div(500, 4) = 125.
			coefficients[(i+start)*4] = div(coefficients[end*4]*i+(diff-i)*coefficients[start*4], diff);
			coefficients[((i+start)*4)+1] = div(coefficients[(end*4)+1]*i+(diff-i)*coefficients[(start*4)+1], diff);
			coefficients[((i+start)*4)+2] = div(coefficients[(end*4)+2]*i+(diff-i)*coefficients[(start*4)+2], diff);
			// The total is summed from the rounded weights, so it matches them exactly.
			coefficients[((i+start)*4)+3] = coefficients[(i+start)*4] + coefficients[((i+start)*4)+1] + coefficients[((i+start)*4)+2];
		}

	}

	private int[] getCoefficients(int threshold) {
		// Folds the value into 0 to 127, so 200 reads group 55, -10 reads group 10 and 260 reads
		// group 4. Inputs outside -255 to 511 end negative, and arraycopy throws.
		if (threshold < 0) threshold = -threshold;
		else if (threshold > 255) threshold -= 256;
		if (threshold >= 128) threshold = 255 - threshold;
		// A copy is returned, so the caller can overwrite it without touching the table.
		int[] result = new int[4];
		System.arraycopy(coefficients, 4*threshold, result, 0, 4);
		return result;
	}

	/**
	 * 
	 * @param pixel pixel array containing a pixel and its error
	 * @return array [ditherPixel, error, error, error]
	 */
	public int[] applyBinaryDithering(int[] pixel) {
		int[] coefs = getCoefficients(pixel[0]);
		int totalCoefs = coefs[3];
		int ditherPixel = (pixel[0] < 128) ? 0 : 255;
		int diff = pixel[0] - ditherPixel;
		// Slots are written from 3 down to 1, so each weight is read before its slot is replaced;
		// weight k goes to pixel[k+1]. For example, [127, 0, 0, 0] uses group 127 with total 99999
		// and returns [0, 45, 46, 36].
		coefs[3] = pixel[3] + div(diff*coefs[2], totalCoefs);
		coefs[2] = pixel[2] + div(diff*coefs[1], totalCoefs);
		coefs[1] = pixel[1] + div(diff*coefs[0], totalCoefs);
		coefs[0] = ditherPixel;
		return coefs;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Coef:");
		for (int i = 0 ; i < 128 ; i++) {
			builder.append(" [");
			builder.append(coefficients[4*i]);
			builder.append(", ");
			builder.append(coefficients[(4*i)+1]);
			builder.append(", ");
			builder.append(coefficients[(4*i)+2]);
			builder.append(", ");
			builder.append(coefficients[(4*i)+3]);
			builder.append("]");
		}
		return builder.toString();
	}
}
