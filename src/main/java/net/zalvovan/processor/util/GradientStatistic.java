/*
 * Accumulates statistics over RGB samples: the smallest and largest single channel value seen,
 * with its channel and position, plus a running gray sum for the average. readSample passes each
 * channel through readSubSample, and reset restores the starting sentinels. toString and print
 * report the interval and the rounded average, or a fixed message when no sample has been read.
 */
package net.zalvovan.processor.util;

import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.ConsoleLogger;

/**
 * Statistics of the intensity of the gradient diagonal pixels.
 *
 */
public class GradientStatistic {

    private ColorChannel channelMin;
    private short minimum;
    private int xMin;
    private int yMin;
    private ColorChannel channelMax;
    private short maximum;
    private int xMax;
    private int yMax;
    private double sum;
    private int sampleCount;

    public GradientStatistic() {
        reset();
    }

    public void reset() {
        channelMin=ColorChannel.RED;
        // These extreme starting values make the first sample's channels replace both bounds.
        minimum=Short.MAX_VALUE;
        xMin=0;
        yMin=0;
        channelMax=ColorChannel.RED;
        maximum=Short.MIN_VALUE;
        xMax=0;
        yMax=0;
        sum=0.0d;
        sampleCount=0;
    }

    /**
     * Strict comparisons keep the first position that reaches an extreme; red is checked before
     * green and blue, so a tie within one sample is credited to red.
     */
    private void readSubSample(int x,int y,ColorChannel channel,short value) {
        if (value<minimum) {
            xMin=x;
            yMin=y;
            channelMin=channel;
            minimum=value;
        }
        if (value>maximum) {
            xMax=x;
            yMax=y;
            channelMax=channel;
            maximum=value;
        }
    }

    public void readSample(int x,int y,short valueRed,short valueGreen,short valueBlue) {
        sampleCount++;
        // The average is taken over the gray value of each sample, whereas the bounds come from
        // the individual channel values.
        sum+=ColorTransformation.rgbToGray(valueRed,valueGreen,valueBlue);
        readSubSample(x, y, ColorChannel.RED, valueRed);
        readSubSample(x, y, ColorChannel.GREEN, valueGreen);
        readSubSample(x, y, ColorChannel.BLUE, valueBlue);
    }

    public void print() {
        ConsoleLogger.getInstance().info(toString());
    }

    @Override
    public String toString() {
        if (sampleCount>0) {
            // Output takes the form min@channel(x;y) .. max@channel(x;y), followed by the average
            // and the sample count.
            StringBuilder sb=new StringBuilder("Diagonal pixel intensity interval=[ ");
            sb.append(minimum);
            sb.append('@');
            sb.append(channelMin);
            sb.append('(');
            sb.append(xMin);
            sb.append(';');
            sb.append(yMin);
            sb.append(") .. ");
            sb.append(maximum);
            sb.append('@');
            sb.append(channelMax);
            sb.append('(');
            sb.append(xMax);
            sb.append(';');
            sb.append(yMax);
            sb.append(") ]");
            sb.append(", average=[ ");
            // Example: a sum of 301.0 over 2 samples prints an average of 151 (150.5 rounded up).
            sb.append(Math.round(sum/sampleCount));
            sb.append(" ] (");
            sb.append(sampleCount);
            sb.append(" samples)");
            return sb.toString();
        }
        return "No stat available";
    }
}
