/*
 * Checks SignalFilter.filter on 2048 rows of two random channels through a pass-through filter.
 * Zero delays sum the channels from row 1023 on into 1024 outputs, and fractional delays blend
 * each channel with a neighbouring row.
 */
package com.melvovik.micarray.audio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Random;

public class SignalFilterTest {
    private final int[][] in = new int[2048][2];
    private final double[][] unitFilter = new double[128][2];

    public SignalFilterTest() {
        Random random = new Random(5);
        for (int[] row : in) {
            row[0] = random.nextInt(2001) - 1000;
            row[1] = random.nextInt(2001) - 1000;
        }
        // Every real part 1, every imaginary part 0: the spectrum of a unit impulse.
        for (int i = 0; i < 128; i++) {
            // Indices 0 and 1 are the DC and Nyquist real parts, after which even indices are real
            // and odd ones imaginary, in both columns.
            if (i < 2 || i % 2 == 0) {
                unitFilter[i][0] = unitFilter[i][1] = 1;
            }
        }
    }

    private double[] filter(double[] delays) {
        double[] out = new double[1024];
        SignalFilter.filter(in, out, 0, unitFilter, 128, 2, delays);
        return out;
    }

    @Test
    public void zeroDelaysSumBothChannelsFromRow1023() {
        double[] expected = new double[1024];
        for (int k = 0; k < 1024; k++) {
            expected[k] = in[1023 + k][0] + in[1023 + k][1];
        }
        assertArrayEquals(expected, filter(new double[]{0, 0}), 1e-6);
    }

    @Test
    public void fractionalDelaysBlendWithTheNextAndThePreviousSample() {
        double[] expected = new double[1024];
        for (int k = 0; k < 1024; k++) {
            int r = 1023 + k;
            // Channel 0's delay of -0.25 weights row r by 0.25 and the next row by 0.75; channel
            // 1's delay of 0.4 weights row r by 0.4 and the previous row by 0.6.
            expected[k] = 0.25 * in[r][0] + 0.75 * in[r + 1][0] + 0.4 * in[r][1] + 0.6 * in[r - 1][1];
        }
        assertArrayEquals(expected, filter(new double[]{-0.25, 0.4}), 1e-6);
    }
}
