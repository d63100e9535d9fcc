/*
 * Combines two channels into 1024 output samples. Each channel is shifted by a fractional delay,
 * using linear interpolation between neighbouring samples, then convolved with its column of
 * filter in 128-point FFT blocks. The two filtered channels are summed into dataOut.
 */
package com.melvovik.micarray.audio;

public final class SignalFilter {

    public static int filter(int[][] dataIn, double[] dataOut, int frameCount, double[][] filter, int lengthFilter, int width, double[] InterChDelay) {
        double[][] dataPairs = new double[2048][2];
        int CHANNEL_NUMS = 2;
        // Supplies channel 0's edge sample, which the interpolating loops below leave unwritten;
        // channel 1's edge sample stays 0.
        for (int x = 0; x < 2048; ++x) {
            dataPairs[x][0] = dataIn[x][0];
        }

        int k;
        for (int ch = 0; ch < CHANNEL_NUMS; ch++) {
            if (InterChDelay[ch] == 0.0D) {
                for (k = 0; k < 2048; ++k) {
                    dataPairs[k][ch] = dataIn[k][ch];
                }
            } else if (InterChDelay[ch] < 0.0D) {
                for (k = 0; k < 2047; ++k) {
                    dataPairs[k][ch] = -InterChDelay[ch] * dataIn[k][ch] + (1.0D + InterChDelay[ch]) * dataIn[k + 1][ch];
                }
            } else {
                // starts at 1 because each sample is mixed with the previous one
                for (k = 1; k < 2048; ++k) {
                    dataPairs[k][ch] = InterChDelay[ch] * dataIn[k][ch] + (1.0D - InterChDelay[ch]) * dataIn[k - 1][ch];
                }
            }
        }

        for (k = 0; k < 1024; ++k) {
            dataOut[k] = 0.0D;
        }

        for (int iBlock = 0; iBlock < 16; ++iBlock) {
            double[] xData = new double[128];
            double[] xFilter = new double[128];
            double[] yData = new double[128];

            for (int ch = 0; ch < CHANNEL_NUMS; ++ch) {
                for (k = 0; k < 128; ++k) {
                    // Blocks start at 959 and step by 64, so block 15 reads 1919 to 2046; each
                    // 128-sample window overlaps the previous one by half.
                    xData[k] = dataPairs[1023 + (iBlock - 1) * 64 + k][ch];
                    xFilter[k] = filter[k][ch];
                }

                FFTUtils.realFFT(xData, 0);
                FFTUtils.complexMultiply(xFilter, xData, yData, 128);
                FFTUtils.realFFT(yData, 1);

                for (k = 0; k < 64; ++k) {
                    // Only the second half of each transformed block is kept, and block iBlock
                    // fills outputs iBlock*64 to iBlock*64+63, so the 16 blocks cover all 1024.
                    dataOut[iBlock * 64 + k] += yData[k + 64];
                }
            }
        }

        return 0;
    }
}
