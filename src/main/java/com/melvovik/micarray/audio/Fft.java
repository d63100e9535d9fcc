/*
 * Computes the DFT and its inverse by recursive radix-2 splitting of Complex arrays. Both
 * directions share transform, where sign sets the direction of the twiddle angle; inverse alone
 * then divides each element by the length.
 */
package com.melvovik.micarray.audio;

/**
 * Radix-2 complex FFT for power-of-two lengths. Each call returns a new array.
 */
public final class Fft {

    // X[k] = sum of x[n] * e^(-2πi·kn/N), not scaled.
    public static Complex[] forward(Complex[] x) {
        return transform(x, -1);
    }

    // x[n] = (1/N) * sum of X[k] * e^(+2πi·kn/N).
    public static Complex[] inverse(Complex[] x) {
        Complex[] y = transform(x, 1);
        int n = y.length;
        for (int i = 0; i < n; i++) {
            y[i] = new Complex(y[i].getReal() / n, y[i].getImag() / n);
        }
        return y;
    }

    private static Complex[] transform(Complex[] x, int sign) {
        int n = x.length;
        // Length 1 ends the recursion, since the DFT of one sample is that sample; an empty array
        // skips this and both loops and gives an empty result.
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        Complex[] even = new Complex[n / 2];
        Complex[] odd = new Complex[n / 2];
        for (int i = 0; i < n / 2; i++) {
            even[i] = x[2 * i];
            odd[i] = x[2 * i + 1];
        }
        even = transform(even, sign);
        odd = transform(odd, sign);
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // Example: n=4, k=1, forward (sign -1) gives an angle of -π/2, so the twiddle is (0,
            // -1).
            double angle = sign * 2 * Math.PI * k / n;
            double wr = Math.cos(angle), wi = Math.sin(angle);
            // Twiddle times odd[k].
            double tr = wr * odd[k].getReal() - wi * odd[k].getImag();
            double ti = wr * odd[k].getImag() + wi * odd[k].getReal();
            y[k] = new Complex(even[k].getReal() + tr, even[k].getImag() + ti);
            // Adding n/2 to k negates the twiddle, so the upper half reuses tr and ti with their
            // sign flipped.
            y[k + n / 2] = new Complex(even[k].getReal() - tr, even[k].getImag() - ti);
        }
        return y;
    }
}
