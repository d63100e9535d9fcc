/*
 * Checks FFTUtils against a direct DFT of seeded random signals, checks that its inverse undoes
 * its forward transform, and checks that complexDivide undoes complexMultiply.
 */
package com.melvovik.micarray.audio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Random;

public class FFTUtilsTest {
    private static double[] signal(int length, long seed) {
        Random random = new Random(seed);
        double[] x = new double[length];
        for (int i = 0; i < length; i++) {
            // Values run from -1000 to 1000.
            x[i] = random.nextInt(2001) - 1000;
        }
        return x;
    }

    @Test
    public void realFftForwardGivesTheDftInThePackedLayout() {
        double[] x = signal(16, 1);
        int n = x.length;
        double[] expected = new double[n];
        // Packed layout: index 0 holds the DC real part, index 1 the Nyquist real part, and the
        // pair 2k, 2k+1 every other bin; for n=16, k=3 lands at 6 and 7.
        for (int k = 0; k <= n / 2; k++) {
            double re = 0, im = 0;
            for (int t = 0; t < n; t++) {
                re += x[t] * Math.cos(2 * Math.PI * k * t / n);
                im -= x[t] * Math.sin(2 * Math.PI * k * t / n);
            }
            if (k == 0) {
                expected[0] = re;
            } else if (k == n / 2) {
                expected[1] = re;
            } else {
                expected[2 * k] = re;
                expected[2 * k + 1] = im;
            }
        }
        // Transforms in place, with 0 for forward and 1 for inverse; because forward is unscaled,
        // the round trip below shows that the inverse applies the 1/n.
        FFTUtils.realFFT(x, 0);
        assertArrayEquals(expected, x, 1e-9);
    }

    @Test
    public void realFftInverseUndoesForward() {
        double[] x = signal(128, 2);
        double[] y = x.clone();
        FFTUtils.realFFT(y, 0);
        FFTUtils.realFFT(y, 1);
        assertArrayEquals(x, y, 1e-9);
    }

    @Test
    public void complexDivideUndoesComplexMultiply() {
        double[] a = signal(16, 3);
        double[] b = signal(16, 4);
        double[] product = new double[16];
        double[] quotient = new double[16];
        FFTUtils.complexMultiply(a, b, product, 16);
        FFTUtils.complexDivide(product, b, quotient, 16);
        assertArrayEquals(a, quotient, 1e-9);
    }
}
