/*
 * Reduces 8-bit samples to fewer levels with ordered dithering. Most dithering methods take a
 * per-pixel offset from a position-based pattern: a checkerboard, a 2x2 matrix, a 5x5, 10x10 or
 * 16x16 table, or a fixed 0 to 3 cycle. Each passes that offset and the pattern size to the shared
 * applyDither formula. The random variant hashes the coordinates instead. The two tables are
 * filled once in the static initializer and are only read afterwards. Further helpers scale wider
 * samples down to 8 bits. The single instance method uses the constructor's maxValue as its input
 * range.
 */
package net.zalvovan.tools;

public class DitherOperator {
    /**
     * These are level counts to pass as maxValue. Through applyDither, a sample of 0 to 255
     * becomes 0 to 5 for WEB_SAFE and 0 or 1 for BINARY.
     */
    public static final int WEB_SAFE = 0x06, BINARY = 0x02;
	/**
	 * This is the upper end of apply8bitsDithering's input range, and it is the divisor there, so
	 * it must not be zero.
	 */
	private final int maxValue;
	private static final int[] DITHER_MAP, PLUS_DITHER_MAP;

    static {
    	
    	// This is a 16x16 table read as DITHER_MAP[((y&15)<<4)+(x&15)], so row y of the pattern
    	// occupies indices 16y to 16y+15.
    	DITHER_MAP = new int[256];

		DITHER_MAP[0] = 0x085;
		DITHER_MAP[1] = 0x02b;
		DITHER_MAP[2] = 0x0a1;
		DITHER_MAP[3] = 0x0e8;
		DITHER_MAP[4] = 0x08a;
		DITHER_MAP[5] = 0x06d;
		DITHER_MAP[6] = 0x029;
		DITHER_MAP[7] = 0x0f7;
		DITHER_MAP[8] = 0x061;
		DITHER_MAP[9] = 0x0d9;
		DITHER_MAP[10] = 0x076;
		DITHER_MAP[11] = 0x0cc;
		DITHER_MAP[12] = 0x067;
		DITHER_MAP[13] = 0x03e;
		DITHER_MAP[14] = 0x0e0;
		DITHER_MAP[15] = 0x06c;

		DITHER_MAP[16] = 0x00f;
		DITHER_MAP[17] = 0x0ee;
		DITHER_MAP[18] = 0x056;
		DITHER_MAP[19] = 0x03d;
		DITHER_MAP[20] = 0x018;
		DITHER_MAP[21] = 0x0c9;
		DITHER_MAP[22] = 0x09e;
		DITHER_MAP[23] = 0x005;
		DITHER_MAP[24] = 0x0ad;
		DITHER_MAP[25] = 0x020;
		DITHER_MAP[26] = 0x09a;
		DITHER_MAP[27] = 0x010;
		DITHER_MAP[28] = 0x087;
		DITHER_MAP[29] = 0x0a6;
		DITHER_MAP[30] = 0x024;
		DITHER_MAP[31] = 0x0b6;

		DITHER_MAP[32] = 0x095;
		DITHER_MAP[33] = 0x0c8;
		DITHER_MAP[34] = 0x07d;
		DITHER_MAP[35] = 0x0ab;
		DITHER_MAP[36] = 0x0f5;
		DITHER_MAP[37] = 0x047;
		DITHER_MAP[38] = 0x064;
		DITHER_MAP[39] = 0x0df;
		DITHER_MAP[40] = 0x082;
		DITHER_MAP[41] = 0x044;
		DITHER_MAP[42] = 0x0f4;
		DITHER_MAP[43] = 0x036;
		DITHER_MAP[44] = 0x0c4;
		DITHER_MAP[45] = 0x053;
		DITHER_MAP[46] = 0x0f6;
		DITHER_MAP[47] = 0x046;

		DITHER_MAP[48] = 0x063;
		DITHER_MAP[49] = 0x037;
		DITHER_MAP[50] = 0x004;
		DITHER_MAP[51] = 0x0d4;
		DITHER_MAP[52] = 0x023;
		DITHER_MAP[53] = 0x08c;
		DITHER_MAP[54] = 0x0b3;
		DITHER_MAP[55] = 0x02f;
		DITHER_MAP[56] = 0x059;
		DITHER_MAP[57] = 0x0d1;
		DITHER_MAP[58] = 0x0b4;
		DITHER_MAP[59] = 0x060;
		DITHER_MAP[60] = 0x0e7;
		DITHER_MAP[61] = 0x003;
		DITHER_MAP[62] = 0x07b;
		DITHER_MAP[63] = 0x0d3;

		DITHER_MAP[64] = 0x019;
		DITHER_MAP[65] = 0x0f2;
		DITHER_MAP[66] = 0x099;
		DITHER_MAP[67] = 0x05f;
		DITHER_MAP[68] = 0x074;
		DITHER_MAP[69] = 0x0c2;
		DITHER_MAP[70] = 0x011;
		DITHER_MAP[71] = 0x0f8;
		DITHER_MAP[72] = 0x098;
		DITHER_MAP[73] = 0x00d;
		DITHER_MAP[74] = 0x078;
		DITHER_MAP[75] = 0x025;
		DITHER_MAP[76] = 0x08b;
		DITHER_MAP[77] = 0x0b1;
		DITHER_MAP[78] = 0x02d;
		DITHER_MAP[79] = 0x09c;

		DITHER_MAP[80] = 0x06e;
		DITHER_MAP[81] = 0x0b8;
		DITHER_MAP[82] = 0x04b;
		DITHER_MAP[83] = 0x0da;
		DITHER_MAP[84] = 0x035;
		DITHER_MAP[85] = 0x0ec;
		DITHER_MAP[86] = 0x04a;
		DITHER_MAP[87] = 0x06b;
		DITHER_MAP[88] = 0x0be;
		DITHER_MAP[89] = 0x039;
		DITHER_MAP[90] = 0x0ea;
		DITHER_MAP[91] = 0x0a4;
		DITHER_MAP[92] = 0x043;
		DITHER_MAP[93] = 0x0d8;
		DITHER_MAP[94] = 0x058;
		DITHER_MAP[95] = 0x0e4;

		DITHER_MAP[96] = 0x03c;
		DITHER_MAP[97] = 0x084;
		DITHER_MAP[98] = 0x01f;
		DITHER_MAP[99] = 0x0aa;
		DITHER_MAP[100] = 0x00b;
		DITHER_MAP[101] = 0x09f;
		DITHER_MAP[102] = 0x083;
		DITHER_MAP[103] = 0x026;
		DITHER_MAP[104] = 0x0db;
		DITHER_MAP[105] = 0x089;
		DITHER_MAP[106] = 0x066;
		DITHER_MAP[107] = 0x009;
		DITHER_MAP[108] = 0x0c3;
		DITHER_MAP[109] = 0x070;
		DITHER_MAP[110] = 0x014;
		DITHER_MAP[111] = 0x0bf;

		DITHER_MAP[112] = 0x006;
		DITHER_MAP[113] = 0x0f9;
		DITHER_MAP[114] = 0x0c6;
		DITHER_MAP[115] = 0x075;
		DITHER_MAP[116] = 0x0e6;
		DITHER_MAP[117] = 0x05b;
		DITHER_MAP[118] = 0x0d5;
		DITHER_MAP[119] = 0x0a7;
		DITHER_MAP[120] = 0x016;
		DITHER_MAP[121] = 0x048;
		DITHER_MAP[122] = 0x0b0;
		DITHER_MAP[123] = 0x0fa;
		DITHER_MAP[124] = 0x08e;
		DITHER_MAP[125] = 0x034;
		DITHER_MAP[126] = 0x0ef;
		DITHER_MAP[127] = 0x094;

		DITHER_MAP[128] = 0x0af;
		DITHER_MAP[129] = 0x062;
		DITHER_MAP[130] = 0x030;
		DITHER_MAP[131] = 0x050;
		DITHER_MAP[132] = 0x092;
		DITHER_MAP[133] = 0x022;
		DITHER_MAP[134] = 0x03f;
		DITHER_MAP[135] = 0x073;
		DITHER_MAP[136] = 0x0f1;
		DITHER_MAP[137] = 0x0c7;
		DITHER_MAP[138] = 0x027;
		DITHER_MAP[139] = 0x057;
		DITHER_MAP[140] = 0x01d;
		DITHER_MAP[141] = 0x0cf;
		DITHER_MAP[142] = 0x07c;
		DITHER_MAP[143] = 0x04c;

		DITHER_MAP[144] = 0x0e1;
		DITHER_MAP[145] = 0x086;
		DITHER_MAP[146] = 0x0d2;
		DITHER_MAP[147] = 0x012;
		DITHER_MAP[148] = 0x0ac;
		DITHER_MAP[149] = 0x0fb;
		DITHER_MAP[150] = 0x0c1;
		DITHER_MAP[151] = 0x002;
		DITHER_MAP[152] = 0x05c;
		DITHER_MAP[153] = 0x097;
		DITHER_MAP[154] = 0x07a;
		DITHER_MAP[155] = 0x0e2;
		DITHER_MAP[156] = 0x0a0;
		DITHER_MAP[157] = 0x05d;
		DITHER_MAP[158] = 0x0b7;
		DITHER_MAP[159] = 0x028;

		DITHER_MAP[160] = 0x017;
		DITHER_MAP[161] = 0x0a2;
		DITHER_MAP[162] = 0x03b;
		DITHER_MAP[163] = 0x0e9;
		DITHER_MAP[164] = 0x06f;
		DITHER_MAP[165] = 0x04e;
		DITHER_MAP[166] = 0x081;
		DITHER_MAP[167] = 0x0a3;
		DITHER_MAP[168] = 0x0de;
		DITHER_MAP[169] = 0x038;
		DITHER_MAP[170] = 0x00e;
		DITHER_MAP[171] = 0x0bc;
		DITHER_MAP[172] = 0x040;
		DITHER_MAP[173] = 0x008;
		DITHER_MAP[174] = 0x0d6;
		DITHER_MAP[175] = 0x071;

		DITHER_MAP[176] = 0x0f3;
		DITHER_MAP[177] = 0x05a;
		DITHER_MAP[178] = 0x07f;
		DITHER_MAP[179] = 0x0ba;
		DITHER_MAP[180] = 0x00c;
		DITHER_MAP[181] = 0x0ce;
		DITHER_MAP[182] = 0x033;
		DITHER_MAP[183] = 0x021;
		DITHER_MAP[184] = 0x0c5;
		DITHER_MAP[185] = 0x055;
		DITHER_MAP[186] = 0x0fc;
		DITHER_MAP[187] = 0x088;
		DITHER_MAP[188] = 0x068;
		DITHER_MAP[189] = 0x0f0;
		DITHER_MAP[190] = 0x08d;
		DITHER_MAP[191] = 0x045;

		DITHER_MAP[192] = 0x0b5;
		DITHER_MAP[193] = 0x001;
		DITHER_MAP[194] = 0x0dc;
		DITHER_MAP[195] = 0x02a;
		DITHER_MAP[196] = 0x05e;
		DITHER_MAP[197] = 0x09b;
		DITHER_MAP[198] = 0x0ed;
		DITHER_MAP[199] = 0x08f;
		DITHER_MAP[200] = 0x06a;
		DITHER_MAP[201] = 0x0ae;
		DITHER_MAP[202] = 0x01e;
		DITHER_MAP[203] = 0x0d0;
		DITHER_MAP[204] = 0x02c;
		DITHER_MAP[205] = 0x0a5;
		DITHER_MAP[206] = 0x01a;
		DITHER_MAP[207] = 0x0ca;

		DITHER_MAP[208] = 0x069;
		DITHER_MAP[209] = 0x093;
		DITHER_MAP[210] = 0x04d;
		DITHER_MAP[211] = 0x0a9;
		DITHER_MAP[212] = 0x0fd;
		DITHER_MAP[213] = 0x077;
		DITHER_MAP[214] = 0x049;
		DITHER_MAP[215] = 0x007;
		DITHER_MAP[216] = 0x0e5;
		DITHER_MAP[217] = 0x042;
		DITHER_MAP[218] = 0x096;
		DITHER_MAP[219] = 0x072;
		DITHER_MAP[220] = 0x04f;
		DITHER_MAP[221] = 0x0e3;
		DITHER_MAP[222] = 0x079;
		DITHER_MAP[223] = 0x031;

		DITHER_MAP[224] = 0x0fe;
		DITHER_MAP[225] = 0x01c;
		DITHER_MAP[226] = 0x0d7;
		DITHER_MAP[227] = 0x080;
		DITHER_MAP[228] = 0x03a;
		DITHER_MAP[229] = 0x01b;
		DITHER_MAP[230] = 0x0b2;
		DITHER_MAP[231] = 0x0cb;
		DITHER_MAP[232] = 0x07e;
		DITHER_MAP[233] = 0x013;
		DITHER_MAP[234] = 0x0eb;
		DITHER_MAP[235] = 0x0a8;
		DITHER_MAP[237] = 0x0bd;
		DITHER_MAP[238] = 0x054;
		DITHER_MAP[239] = 0x09d;

		DITHER_MAP[240] = 0x041;
		DITHER_MAP[241] = 0x0c0;
		DITHER_MAP[242] = 0x065;
		DITHER_MAP[243] = 0x00a;
		DITHER_MAP[244] = 0x0bb;
		DITHER_MAP[245] = 0x0dd;
		DITHER_MAP[246] = 0x052;
		DITHER_MAP[247] = 0x091;
		DITHER_MAP[248] = 0x032;
		DITHER_MAP[249] = 0x0b9;
		DITHER_MAP[250] = 0x051;
		DITHER_MAP[251] = 0x02e;
		DITHER_MAP[252] = 0x0ff;
		DITHER_MAP[253] = 0x090;
		DITHER_MAP[254] = 0x015;
		DITHER_MAP[255] = 0x0cd;

    	// The table holds ten rows of ten, read as row*10+column. One slot per row is never
    	// assigned and keeps Java's default of 0, after which each row holds 0 through 9 once.
    	PLUS_DITHER_MAP = new int[100]; // 9 to be maximum value, and 10 tiles
    	PLUS_DITHER_MAP[0] = 8;
    	PLUS_DITHER_MAP[1] = 9;
    	PLUS_DITHER_MAP[2] = 6;
    	PLUS_DITHER_MAP[3] = 7;
    	PLUS_DITHER_MAP[4] = 1;
    	PLUS_DITHER_MAP[6] = 3;
    	PLUS_DITHER_MAP[7] = 2;
    	PLUS_DITHER_MAP[8] = 4;
    	PLUS_DITHER_MAP[9] = 5;

    	PLUS_DITHER_MAP[0+10] = 9;
    	PLUS_DITHER_MAP[1+10] = 8;
    	PLUS_DITHER_MAP[2+10] = 2;
    	PLUS_DITHER_MAP[3+10] = 3;
    	PLUS_DITHER_MAP[5+10] = 1;
    	PLUS_DITHER_MAP[6+10] = 4;
    	PLUS_DITHER_MAP[7+10] = 5;
    	PLUS_DITHER_MAP[8+10] = 7;
    	PLUS_DITHER_MAP[9+10] = 6;

    	PLUS_DITHER_MAP[0+20] = 1;
    	PLUS_DITHER_MAP[2+20] = 3;
    	PLUS_DITHER_MAP[3+20] = 2;
    	PLUS_DITHER_MAP[4+20] = 4;
    	PLUS_DITHER_MAP[5+20] = 5;
    	PLUS_DITHER_MAP[6+20] = 8;
    	PLUS_DITHER_MAP[7+20] = 9;
    	PLUS_DITHER_MAP[8+20] = 6;
    	PLUS_DITHER_MAP[9+20] = 7;

    	PLUS_DITHER_MAP[1+30] = 1;
    	PLUS_DITHER_MAP[2+30] = 4;
    	PLUS_DITHER_MAP[3+30] = 5;
    	PLUS_DITHER_MAP[4+30] = 7;
    	PLUS_DITHER_MAP[5+30] = 6;
    	PLUS_DITHER_MAP[6+30] = 9;
    	PLUS_DITHER_MAP[7+30] = 8;
    	PLUS_DITHER_MAP[8+30] = 2;
    	PLUS_DITHER_MAP[9+30] = 3;

    	PLUS_DITHER_MAP[0+40] = 4;
    	PLUS_DITHER_MAP[1+40] = 5;
    	PLUS_DITHER_MAP[2+40] = 8;
    	PLUS_DITHER_MAP[3+40] = 9;
    	PLUS_DITHER_MAP[4+40] = 6;
    	PLUS_DITHER_MAP[5+40] = 7;
    	PLUS_DITHER_MAP[6+40] = 1;
    	PLUS_DITHER_MAP[8+40] = 3;
    	PLUS_DITHER_MAP[9+40] = 2;

    	PLUS_DITHER_MAP[0+50] = 7;
    	PLUS_DITHER_MAP[1+50] = 6;
    	PLUS_DITHER_MAP[2+50] = 9;
    	PLUS_DITHER_MAP[3+50] = 8;
    	PLUS_DITHER_MAP[4+50] = 2;
    	PLUS_DITHER_MAP[5+50] = 3;
    	PLUS_DITHER_MAP[7+50] = 1;
    	PLUS_DITHER_MAP[8+50] = 4;
    	PLUS_DITHER_MAP[9+50] = 5;

    	PLUS_DITHER_MAP[0+60] = 6;
    	PLUS_DITHER_MAP[1+60] = 7;
    	PLUS_DITHER_MAP[2+60] = 1;
    	PLUS_DITHER_MAP[4+60] = 3;
    	PLUS_DITHER_MAP[5+60] = 2;
    	PLUS_DITHER_MAP[6+60] = 4;
    	PLUS_DITHER_MAP[7+60] = 5;
    	PLUS_DITHER_MAP[8+60] = 8;
    	PLUS_DITHER_MAP[9+60] = 9;

    	PLUS_DITHER_MAP[0+70] = 2;
    	PLUS_DITHER_MAP[1+70] = 3;
    	PLUS_DITHER_MAP[3+70] = 1;
    	PLUS_DITHER_MAP[4+70] = 4;
    	PLUS_DITHER_MAP[5+70] = 5;
    	PLUS_DITHER_MAP[6+70] = 7;
    	PLUS_DITHER_MAP[7+70] = 6;
    	PLUS_DITHER_MAP[8+70] = 9;
    	PLUS_DITHER_MAP[9+70] = 8;

    	PLUS_DITHER_MAP[0+80] = 3;
    	PLUS_DITHER_MAP[1+80] = 2;
    	PLUS_DITHER_MAP[2+80] = 4;
    	PLUS_DITHER_MAP[3+80] = 5;
    	PLUS_DITHER_MAP[4+80] = 8;
    	PLUS_DITHER_MAP[5+80] = 9;
    	PLUS_DITHER_MAP[6+80] = 6;
    	PLUS_DITHER_MAP[7+80] = 7;
    	PLUS_DITHER_MAP[8+80] = 1;

    	PLUS_DITHER_MAP[0+90] = 4;
    	PLUS_DITHER_MAP[1+90] = 5;
    	PLUS_DITHER_MAP[2+90] = 7;
    	PLUS_DITHER_MAP[3+90] = 6;
    	PLUS_DITHER_MAP[4+90] = 9;
    	PLUS_DITHER_MAP[5+90] = 8;
    	PLUS_DITHER_MAP[6+90] = 2;
    	PLUS_DITHER_MAP[7+90] = 3;
    	PLUS_DITHER_MAP[9+90] = 1;
    }

    public DitherOperator(int maxValue) {this.maxValue = maxValue;}

    /**
     * Maps a sample of 0 to 255 onto 0 to maxValue-1, with wide sub-steps per level; dither, from
     * 0 to wide-1, picks the sub-step. The top case, sample 255 with dither wide-1, gives
     * (255*maxValue*wide-1)/(255*wide) = maxValue-1. For BINARY with wide 2 and sample 128, dither
     * 0 gives 383/510 = 0 and dither 1 gives 638/510 = 1. A sample of 0 with dither 0 gives
     * -1/510, which truncates to 0.
     */
    private static int applyDither(int sample, int maxValue, int wide, int dither) {
        return (((maxValue-1)*wide+1)*sample+0x0ff*dither-1) / (255*wide);
    }

    public static int applyChecksDithering(int sample, int maxValue, int x, int y) {
        // This is a checkerboard: the offset is 1 where exactly one of x and y is odd, and 0
        // elsewhere.
        return applyDither(sample, maxValue, 2, (x ^ y) & 0x01);
    }

    public static int applyDispersedDotDithering(int sample, int maxValue, int x, int y) {
        // This is a 2x2 pattern. An even row gives 0 at even x and 2 at odd x; an odd row gives 3
        // at even x and 1 at odd x.
        return applyDither(sample, maxValue, 4, (((x ^ y) &0x01) << 1) | (y &0x01));
    }

    public static int applyArcadeDithering(int sample, int maxValue, int position) {
        // Only offsets 2 to 5 of the eight sub-steps occur, cycling with the low two bits of
        // position.
        return applyDither(sample, maxValue, 8, 0x02+(position&0x03));
    }

    private static int getTilesDitherCoef(int x, int y) {
        // Reads the even rows and even columns of PLUS_DITHER_MAP as a 5x5 pattern and halves each
        // entry, giving 0 to 4. For example, x=0, y=0 reads index 0 and returns 8>>1 = 4. Java's %
        // keeps the sign, so negative x or y yields a negative index.
        return PLUS_DITHER_MAP[((y%5)*20)+(2*(x%5))] >> 1;
    }
    
    private static int getLinesDitherCoef(int x, int y) {
        // This is the full 10x10 pattern of offsets 0 to 9, repeating every ten pixels. The same
        // non-negative rule on x and y applies.
        return PLUS_DITHER_MAP[((y%10)*10)+(x%10)];
    }

    public static int applyTilesDithering(int sample, int maxValue, int x, int y) {
        return applyDither(sample, maxValue, 5, getTilesDitherCoef(x, y));
    }

    public static int applyLinesDithering(int sample, int maxValue, int x, int y) {
        return applyDither(sample, maxValue, 10, getLinesDitherCoef(x, y));
    }

    public static int applyVoidAndClusterDithering(int sample, int maxValue, int x, int y) {
        // The masks wrap any coordinate, negative ones included, into the 16x16 table; entries run
        // from 0 to 255, matching wide 256.
        return applyDither(sample, maxValue, 256, DITHER_MAP[((y&0x0f)<<4)+(x&0x0f)]);
    }

    public static int applyRandomDithering(int sample, int maxValue, int x, int y) {
        // The seed takes the low 22 bits of x, bit-reversed, in bits 0 to 21. It takes the low 9
        // bits of y, bit-reversed, in bits 22 to 30, so it stays below 2^31.
        long seed = Integer.reverse(x)>>>10;
        seed |= (Integer.reverse(y)>>>23) << 22;
        // One Lehmer step (multiplier 48271, modulus 2^31-1) gives 0 to 2147483646, and dividing
        // by 8421506 scales that to 0 to 255. This noise is added before dividing by 255. It
        // depends only on x and y, so a pixel always gets the same offset.
        return ((maxValue-1)*sample+(int)((48271*seed)%2147483647)/8421506)/255;
    }

    public static int applyGreyscalePlusOrderedDithering(int sample, int x, int y) {
        // Adding the 0 to 4 tile offset and dividing by 5 turns 0 to 255 into 0 to 51. For
        // example, sample 7 gives 11/5 = 2 where the offset is 4, and 7/5 = 1 where it is 0.
        return (sample+getTilesDitherCoef(x, y)) / 5;
    }

    private static int prepare8BitConversion(int lowOrderByte, int highOrderByte) {
        // The high part is weighted by 128, not 256.
        return lowOrderByte+(highOrderByte<<7);
    }

    public static int add16BitNoise(int lowOrderByte, int highOrderByte) {
        // Scales the combined value by 26214/26265, slightly under 1. The multiplication comes
        // first, so the combined value must stay below 81920 to keep the product within int.
        return prepare8BitConversion(lowOrderByte, highOrderByte)*26214/26265;
    }

    public static int convertTo8Bit(short sample, int previousByte) {
        // The mask reads the short as unsigned, so -1 counts as 65535. Doubling and dividing by
        // 513 maps 0 to 65535 onto 0 to 255 when previousByte is 0, since 131070/513 truncates to
        // 255.
        return ((prepare8BitConversion(sample&0x0ffff, previousByte)) << 1) / 513;
    }
    /**
     * Scales the sample by entry/256, so an entry of 128 halves it. The long product keeps large
     * samples from overflowing before the shift.
     */
    public static int blueNoise(int sample, int x, int y) {return (int)((long)sample*DITHER_MAP[((y&0x0f)<<4)+(x&0x0f)]>>8);}

    public int apply8bitsDithering(int sample, int x, int y) {
        // This equals 255*sample/maxValue plus entry/256 before truncation, rescaling 0 to
        // maxValue onto 0 to 255. For example, with maxValue 4 and sample 1, an entry of 0 gives
        // 65280/1024 = 63 and an entry of 255 gives 66300/1024 = 64.
        return (int)((256L * 255 * sample + maxValue * DITHER_MAP[((y & 0x0f) << 4) + (x & 0x0f)]) / (maxValue << 8));
    }
}
