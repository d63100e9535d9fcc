/*
 * Sums length and peak over positive-numbered calls; any other number, zero included, stores the
 * result and resets, and init ignores its handler.
 */
package com.qinghuaofflineasr.api;

import android.os.Handler;

/**
 * Stand-in for the offline Chinese speech recognizer, which can't be had here. It recognises no
 * words: the result of an utterance is what it heard, as "<ms> ms <eps> peak <n>", the length in
 * milliseconds and the peak absolute sample of the 16 kHz, 16-bit little-endian PCM it was given.
 */
public class SpeechZH {
    private static final int SAMPLE_RATE = 16000;
    private long samples;
    private int peak;
    private String result = "";

    /** Starts an empty utterance. */
    public void init(Handler handler) {
        samples = 0;
        peak = 0;
    }

    /**
     * A positive number appends the first length bytes to the utterance; a negative number closes
     * it, and the next positive number starts a new one.
     */
    public void recognition(byte[] data, int length, int number) {
        if (number > 0) {
            for (int i = 0; i + 1 < length; i += 2) {
                int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
            }
            samples += length / 2;
        } else {
            result = samples == 0 ? "" : samples * 1000 / SAMPLE_RATE + " ms <eps> peak " + peak;
            init(null);
        }
    }

    /** The last closed result, "" before any. */
    public String getResult() {
        return result;
    }
}
