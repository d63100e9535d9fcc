/*
 * Computes spectra of real-valued signals and combines them bin by bin. A real buffer of N doubles
 * is read as N/2 complex pairs and handed to Fft.forward or Fft.inverse. A twiddle loop then
 * unpacks the result, or prepacks it before the inverse, so the array uses a packed layout: slots
 * 0 and 1 hold two purely real values and each later pair is one complex bin. The complexDivide,
 * complexMultiply and complexMultiplyConjugate helpers expect that same layout. applyWindow fills
 * a coefficient array for a named window shape.
 */
package com.melvovik.micarray.audio;

public final class FFTUtils {
    static String TAG = "FFTUtils_TAG";

    // In-place real FFT of interleaved data; isign 0 runs forward, anything else inverse.
    private static void applyRealFftCore(final double[] fftBuffer, int length, int isign) {
        // This is the angle step between the N/2 bins; the inverse branch flips its sign so the
        // twiddles rotate the other way. length must be even and at least 4, or index length/2+1
        // below runs past the array.
        double theta = -Math.PI / (length / 2);
        double wtemp, wpi, wr, wi, wpr;
        double wrPrev;
        int i, i1, i2, i3, i4;
        double c1 = 0.5, c2, h1r, h1i, h2r, h2i;
        Complex[] temp;
        if (isign == 0) {
            c2 = -0.5;

            //call forward FFT
            temp = new Complex[length / 2];
            for (i = 0; i < length; i += 2) {
                temp[i / 2] = new Complex(fftBuffer[i], fftBuffer[i + 1]);
            }
            // Forward runs the complex transform first and unpacks afterwards; the inverse branch
            // reverses that order, prepacking in the loop below and calling Fft.inverse last.
            temp = Fft.forward(temp);
            for (i = 0; i < length; i += 2) {
                fftBuffer[i] = temp[i / 2].getReal();
                fftBuffer[i + 1] = temp[i / 2].getImag();
            }
        } else {
            c2 = 0.5;
            theta = -theta;
        }
        wtemp = Math.sin(0.5 * theta);
        // wpr equals cos(theta) - 1, written as -2·sin²(theta/2) to keep precision when theta is
        // small; with wpi = sin(theta), wr and wi start at the cos and sin of theta.
        wpr = -2.0 * wtemp * wtemp;
        wpi = Math.sin(theta);
        wr = 1.0 + wpr;
        wi = wpi;

        // Each pass pairs bin k with its mirror bin N/2 - k and rewrites both in place. For length
        // 8 only k = 1 runs, combining slots 2,3 with slots 6,7.
        for (int k = 1; k < length / 4; k++) {
            i1 = 2 * k;
            i2 = i1 + 1;
            i3 = length - 2 * k;
            i4 = i3 + 1;
            h1r = c1 * (fftBuffer[i1] + fftBuffer[i3]);
            h1i = c1 * (fftBuffer[i2] - fftBuffer[i4]);
            h2r = -c2 * (fftBuffer[i2] + fftBuffer[i4]);
            h2i = c2 * (fftBuffer[i1] - fftBuffer[i3]);
            fftBuffer[i1] = h1r + wr * h2r - wi * h2i;
            fftBuffer[i2] = h1i + wr * h2i + wi * h2r;
            fftBuffer[i3] = h1r - wr * h2r + wi * h2i;
            fftBuffer[i4] = -h1i + wr * h2i + wi * h2r;
            wrPrev = wr;
            // This rotates (wr, wi) by theta: wr·wpr - wi·wpi + wr equals wr·cos(theta) -
            // wi·sin(theta), so the pair tracks the angle (k+1)·theta without calling cos or sin.
            wr = wrPrev * wpr - wi * wpi + wr;
            wi = wi * wpr + wrPrev * wpi + wi;
        }

        // The middle bin pairs with itself, so it is handled here. After the loop wi is about
        // sin(±π/2), and -2·c2·wi comes to about -1 in both directions, so this negates that bin's
        // imaginary part.
        fftBuffer[length / 2 + 1] = -2.0 * c2 * wi * fftBuffer[length / 2 + 1];

        if (isign == 0) {
            // Slot 0 becomes the sum and slot 1 the difference of the first pair, giving the two
            // purely real end bins.
            h1r = fftBuffer[0];
            fftBuffer[0] = h1r + fftBuffer[1];
            fftBuffer[1] = h1r - fftBuffer[1];
        } else {
            h1r = fftBuffer[0];
            fftBuffer[0] = 0.5 * (h1r + fftBuffer[1]);
            fftBuffer[1] = 0.5 * (h1r - fftBuffer[1]);

            //call inverse FFT
            temp = new Complex[length / 2];
            for (i = 0; i < length; i += 2) {
                temp[i / 2] = new Complex(fftBuffer[i], fftBuffer[i + 1]);
            }
            temp = Fft.inverse(temp);
            for (i = 0; i < length; i += 2) {
                fftBuffer[i] = temp[i / 2].getReal();
                fftBuffer[i + 1] = temp[i / 2].getImag();
            }
        }
    }

    // In-place real FFT over the whole buffer; isign 0 runs forward, anything else inverse.
    public static void realFFT(double[] fftBuffer, int isign) {
        // This runs the same steps as applyRealFftCore, with length taken from the whole array, so
        // fftBuffer.length must be even and at least 4.
        int length = fftBuffer.length;
        double theta = -Math.PI / (length / 2);
        double wtemp, wpi, wr, wi, wpr;
        double wrPrev;
        int i, i1, i2, i3, i4;
        double c1 = 0.5, c2, h1r, h1i, h2r, h2i;
        Complex[] temp;
        if (isign == 0) {
            c2 = -0.5;

            //call forward FFT
            temp = new Complex[length / 2];
            for (i = 0; i < length; i += 2) {
                temp[i / 2] = new Complex(fftBuffer[i], fftBuffer[i + 1]);
            }
            temp = Fft.forward(temp);
            for (i = 0; i < length; i += 2) {
                fftBuffer[i] = temp[i / 2].getReal();
                fftBuffer[i + 1] = temp[i / 2].getImag();
            }
        } else {
            c2 = 0.5;
            theta = -theta;
        }
        wtemp = Math.sin(0.5 * theta);
        wpr = -2.0 * wtemp * wtemp;
        wpi = Math.sin(theta);
        wr = 1.0 + wpr;
        wi = wpi;

        for (int k = 1; k < length / 4; k++) {
            i1 = 2 * k;
            i2 = i1 + 1;
            i3 = length - 2 * k;
            i4 = i3 + 1;
            h1r = c1 * (fftBuffer[i1] + fftBuffer[i3]);
            h1i = c1 * (fftBuffer[i2] - fftBuffer[i4]);
            h2r = -c2 * (fftBuffer[i2] + fftBuffer[i4]);
            h2i = c2 * (fftBuffer[i1] - fftBuffer[i3]);
            fftBuffer[i1] = h1r + wr * h2r - wi * h2i;
            fftBuffer[i2] = h1i + wr * h2i + wi * h2r;
            fftBuffer[i3] = h1r - wr * h2r + wi * h2i;
            fftBuffer[i4] = -h1i + wr * h2i + wi * h2r;
            wrPrev = wr;
            wr = wrPrev * wpr - wi * wpi + wr;
            wi = wi * wpr + wrPrev * wpi + wi;
        }

        fftBuffer[length / 2 + 1] = -2.0 * c2 * wi * fftBuffer[length / 2 + 1];

        if (isign == 0) {
            h1r = fftBuffer[0];
            fftBuffer[0] = h1r + fftBuffer[1];
            fftBuffer[1] = h1r - fftBuffer[1];
        } else {
            h1r = fftBuffer[0];
            fftBuffer[0] = 0.5 * (h1r + fftBuffer[1]);
            fftBuffer[1] = 0.5 * (h1r - fftBuffer[1]);

            //call inverse FFT
            temp = new Complex[length / 2];
            for (i = 0; i < length; i += 2) {
                temp[i / 2] = new Complex(fftBuffer[i], fftBuffer[i + 1]);
            }
            temp = Fft.inverse(temp);
            for (i = 0; i < length; i += 2) {
                fftBuffer[i] = temp[i / 2].getReal();
                fftBuffer[i + 1] = temp[i / 2].getImag();
            }
        }
    }

    //----------------------------------------------------------------------------
    // Function:	complexDivide
    //
    // Note:		complex division
    //----------------------------------------------------------------------------
    public static void complexDivide(double data1[], double data2[], double result[],
                                     int length) {
        // Slots 0 and 1 are divided as two plain reals, as the packed layout needs; the loop
        // covers pairs 1 to length/2 - 1.
        result[0] = data1[0] / data2[0];
        result[1] = data1[1] / data2[1];
        for (int i = 1; i < (length / 2); i++)
        {
            // div is the squared magnitude of the divisor bin: (a+bi)/(c+di) = ((ac+bd) +
            // (bc-ad)i)/(c²+d²). A zero bin gives Infinity or NaN under Java double rules.
            double div = data2[2 * i] * data2[2 * i] + data2[2 * i + 1] * data2[2 * i + 1];
            result[2 * i] = (data1[2 * i] * data2[2 * i] + data1[2 * i + 1] * data2[2 * i + 1]) / div;
            result[2 * i + 1] = (data1[2 * i + 1] * data2[2 * i] - data1[2 * i] * data2[2 * i + 1]) / div;
        }
    }

    //----------------------------------------------------------------------------
    // Function:	complexMultiply
    //
    // Note:		complex multiplication
    //----------------------------------------------------------------------------
    public static void complexMultiply(double data1[], double data2[],
                                       double result[], int length) {
        // Slots 0 and 1 multiply as plain reals; each later pair uses (a+bi)(c+di) = (ac-bd) +
        // (ad+bc)i.
        result[0] = data1[0] * data2[0];
        result[1] = data1[1] * data2[1];
        for (int i = 1; i < (length / 2); i++)
        {
            result[2 * i] = data1[2 * i] * data2[2 * i] - data1[2 * i + 1] * data2[2 * i + 1];
            result[2 * i + 1] = data1[2 * i + 1] * data2[2 * i] + data1[2 * i] * data2[2 * i + 1];
        }
    }

    //----------------------------------------------------------------------------
    // Function:	complexMultiplyConjugate
    //
    // Note:		complex multiplication-conjugate
    //----------------------------------------------------------------------------
    private static void complexMultiplyConjugate(double data1[], double data2[],
                                                 double result[], int length) {
        // Each pair gives conj(data1)·data2: with data1 = a+bi and data2 = c+di, the real part is
        // ac+bd and the imaginary part is ad-bc.
        result[0] = data1[0] * data2[0];
        result[1] = data1[1] * data2[1];
        for (int i = 1; i < (length / 2); i++)
        {
            result[2 * i] = data1[2 * i] * data2[2 * i] + data1[2 * i + 1] * data2[2 * i + 1];
            result[2 * i + 1] = data1[2 * i] * data2[2 * i + 1] - data1[2 * i + 1] * data2[2 * i];
        }
    }


    // Fills windowMem with the coefficients of the named window; returns -1 for an unknown name.
    private static int applyWindow(double[] windowMem, int windowSize, String windowType) {
        // Switching on a null windowType throws NullPointerException. For Hamming, Blackman and
        // Hanning, a windowSize of 1 makes xscale infinite and the first coefficient NaN.
        switch (windowType) {
            case "Hamming":
                double xscale = 2.0 * Math.PI / (windowSize - 1);
                // Hamming and Blackman are scaled by √3. For Hamming the ends come to
                // (0.54-0.46)·√3 ≈ 0.139 and the centre to about 1.73.
                double yscale = Math.sqrt(3.0);
                for (int i = 0; i < windowSize; i++) {
                    double x = i * xscale;
                    windowMem[i] = (0.54 - 0.46 * Math.cos(x)) * yscale;
                }
                break;

            case "Blackman":
                xscale = 2.0 * Math.PI / (windowSize - 1);
                yscale = Math.sqrt(3.0);
                for (int i = 0; i < windowSize; i++) {
                    double x = i * xscale;
                    windowMem[i] = (0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x)) * yscale;
                }
                break;

            case "Rectangular":
                for (int i = 0; i < windowSize; i++)
                    windowMem[i] = 1.0;
                break;

            case "Hanning":
                xscale = 2.0 * Math.PI / (windowSize - 1);
                for (int i = 0; i < windowSize; i++) {
                    double x = i * xscale;
                    // The Hanning curve runs from 0 at both ends up to 2 in the middle, twice the
                    // height of the usual Hann curve.
                    windowMem[i] = 1.0 - Math.cos(x);
                }
                break;

            case "Bartlett":
                // The Bartlett curve rises as 4i/N and then falls as 4(1 - (i+1)/N); for
                // windowSize 4 the values are 0, 1, 1, 0.
                for (int i = 0; i < windowSize / 2; i++)
                    windowMem[i] = 2.0f * i / windowSize * 2.0;
                for (int i = windowSize / 2; i < windowSize; i++)
                    windowMem[i] = 2.0f * (1.0f - (float) (i + 1) / windowSize) * 2.0;
                break;

            default:
                // Any other name leaves windowMem untouched and returns -1; the known names return
                // 0.
                return -1;
        }
        return 0;
    }


}
