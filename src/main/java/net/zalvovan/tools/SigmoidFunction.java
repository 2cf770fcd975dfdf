/*
 * Maps a value on a 0 to 25500 scale through a logistic curve centred at 12750 with steepness
 * contrastFactor, rescaled so 0 maps to 0 and 25500 to 25500.
 */
package net.zalvovan.tools;

import java.math.BigDecimal;
import java.math.MathContext;

public final class SigmoidFunction {

	private final double contrastFactor;

	private final double coef0;

	private final double coef1;

	public SigmoidFunction(double contrastFactor) {
		this.contrastFactor=contrastFactor;
		this.coef0=computeCoef0(contrastFactor);
		this.coef1=computeCoef1(contrastFactor);}

	/**
	 * coef0 is the raw curve at value 0 and coef1 the span from value 0 to 25500; get subtracts
	 * and divides by them to pin both ends.
	 */
	private static double computeCoef0(double contrastFactor) {
		BigDecimal temp0=BigDecimal.valueOf(Math.exp(0.5d*contrastFactor));
		return BigDecimal.ONE.divide(BigDecimal.ONE.add(temp0),MathContext.DECIMAL128).doubleValue();}

	private static double computeCoef1(double contrastFactor) {
		BigDecimal temp0=BigDecimal.valueOf(Math.exp(0.5d*contrastFactor));
		BigDecimal temp1=BigDecimal.valueOf(Math.exp(-0.5d*contrastFactor));
		return BigDecimal.ONE.divide(BigDecimal.ONE.add(temp1),MathContext.DECIMAL128).subtract(BigDecimal.ONE.divide(BigDecimal.ONE.add(temp0),MathContext.DECIMAL128)).doubleValue();}

	public int get(int value) {
		return (int)Math.round(25500d*((1d/(1d+Math.exp(contrastFactor*(0.5d-value/25500d)))-coef0)/coef1));}}
