/*
 * Estimates how far each channel of a multi-channel block lies from a reference spectrum, to a
 * sixteenth of a sample. Each column of a length-by-width sample matrix goes through
 * FFTUtils.realFFT with flag 0 and is divided by fftDataE into a buffer sixteen times longer. That
 * buffer has its first two values cleared and goes through realFFT with flag 1. estimateDelays
 * takes each channel's peak from the result, while alignSpectra copies a length-wide window
 * centred on channel 0's peak into dataTF.
 */
package com.melvovik.micarray.audio;

public final class DelayEstimator {
     private static void alignSpectra(double[] fftDataE, double[][] dataR, double[][] dataTF, double[] iMaxF, double[] vMaxF, int length, int width) {
        for(int ch = 0; ch < width; ++ch) {
            double[] tmpR = new double[length];

            for(int i = 0; i < length; ++i) {
                tmpR[i] = dataR[i][ch];
            }

            FFTUtils.realFFT(tmpR, 0);
            double[] tmpTF = new double[length * 16];
            FFTUtils.complexDivide(tmpR, fftDataE, tmpTF, length);
            tmpTF[0] = 0.0D;
            tmpTF[1] = 0.0D;
            FFTUtils.realFFT(tmpTF, 1);
            vMaxF[ch] = 0.0D;
            // Channel 0's peak sets the window for every channel: length 1024 and iMaxF[0] 2.5
            // give indexMax 40, so i = 0 reads ii = -472, wrapped to 15912.
            int indexMax = (int)(iMaxF[0] * 16.0D);

            for(int i = 0; i < length; ++i) {
                int ii = i - length / 2 + indexMax;
                // Indices outside the 16x buffer wrap around it.
                if (ii < 0) {
                    ii += length * 16;
                } else if (ii >= length * 16) {
                    ii -= length * 16;
                }

                dataTF[i][ch] = tmpTF[ii];
            }
        }

    }
    private static void estimateDelays(double[] fftDataE, int[][] dataR, int length, int width) {
        double[] iMaxF = new double[width];
        double[] vMaxF = new double[width];

        for(int ch = 0; ch < width; ++ch) {
            double[] tmpR = new double[length];

            for(int i = 0; i < length; ++i) {
                tmpR[i] = dataR[i][ch];
            }

            FFTUtils.realFFT(tmpR, 0);
            double[] tmpTF = new double[length * 16];
            FFTUtils.complexDivide(tmpR, fftDataE, tmpTF, length);
            tmpTF[0] = 0.0D;
            tmpTF[1] = 0.0D;
            FFTUtils.realFFT(tmpTF, 1);
            double[] return_tmp = findPeak(tmpTF, length * 16);
            // Dividing by 16 maps the index in the 16x buffer back to samples, so a peak at 40
            // becomes 2.5.
            iMaxF[ch] = return_tmp[0] / 16.0D;
            vMaxF[ch] = return_tmp[1];

        }

        // Reads channels 0 to 2, so width must be at least 3; all three peaks must lie within one
        // sample of each other, and the peak values of channels 1 and 0 must each be within 10% of
        // channel 2's, measured against the smaller value of each pair.
        if (Math.abs(iMaxF[1] - iMaxF[2]) < 1.0D && Math.abs(iMaxF[1] - iMaxF[0]) < 1.0D
                && Math.abs(iMaxF[0] - iMaxF[2]) < 1.0D
                && Math.abs(vMaxF[1] - vMaxF[2]) / (vMaxF[1] > vMaxF[2] ? vMaxF[2] : vMaxF[1]) < 0.1D
                && Math.abs(vMaxF[0] - vMaxF[2]) / (vMaxF[0] > vMaxF[2] ? vMaxF[2] : vMaxF[0]) < 0.1D) {
            Math.abs(vMaxF[1] - vMaxF[0]);
        }
    }
    private static double[] findPeak(double[] data, int length) {
        double[] result = new double[2];
        int maxPos = 0;
        double maxV = data[0];

        // Only a strictly larger value moves the peak, so ties keep the first index; length must
        // be at least 1 because data[0] seeds the search.
        for(int i = 1; i < length; ++i) {
            if (data[i] > maxV) {
                maxV = data[i];
                maxPos = i;
            }
        }

        result[0] = maxPos;
        result[1] = maxV;
        return result;
    }
}
