/*
 * Reads tagged samples from the native microphone on one thread. A second thread splits them into
 * left, right and side channels, turns them into two inputs and filters those block by block in
 * the frequency domain into 1024-sample, two-byte-per-sample frames. The reader fills rawQueue.
 * The processor drains it, aligns on the first nonzero left-tagged word, and emits a frame
 * whenever all three channel queues hold 1024 samples. Callers start, poll read and stop; the
 * processor finishes what was already read before ending. Filter coefficients live in static
 * tables that every instance shares.
 */
package com.melvovik.micarray.logic;

import android.content.Context;
import android.util.Log;

import com.melvovik.micarray.audio.AudioRecorder;
import com.melvovik.micarray.audio.FFTUtils;
import com.melvovik.micarray.audio.Logger;
import com.melvovik.micarray.bean.Mic;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MicProcessor {
    private Mic mic;
    /**
     * Keeps the reader thread calling ReadData; stop clears it, which tells the processor no more
     * raw buffers will come.
     */
    private volatile boolean reading = false;
    /**
     * Keeps the processing thread looping; the thread clears it once reading is off and rawQueue
     * is empty, after which read returns null.
     */
    private volatile boolean processing = false;
    /**
     * Synchronized because the reader adds and the processor removes from different threads.
     */
    private List<byte[]> rawQueue = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * Channel queues used only by the processing thread; byte 0 of each 4-byte word picks one:
     * 0x00 left, 0x10 right, 0x20 side.
     */
    List<Integer> leftQueue = new LinkedList<Integer>();
    List<Integer> rightQueue = new LinkedList<Integer>();
    List<Integer> sideQueue = new LinkedList<Integer>();
    /**
     * Two frames of history: rows 0-1023 hold the previous frame and rows 1024-2047 the newest;
     * column 0 is left plus side, column 1 is right.
     */
    int[][] sampleBuffer = new int[2048][2];
    /**
     * Stays false until a left-tagged word is seen, so channel decoding starts aligned on a left
     * sample.
     */
    boolean syncFound = false;
    boolean micOpened = false;
    /**
     * Finished 2048-byte frames, filled by the processor thread and drained by whoever calls read.
     */
    List<byte[]> outputQueue = Collections.synchronizedList(new LinkedList<byte[]>());
    private int frameCount = 0;

    public MicProcessor(Context context) throws Exception {
        try {
            mic = new Mic();
            loadFilters(context, "MLS1024.txt", "arrayL3225_15.txt");
        } catch (Exception ex) {
            // Any exception is replaced by one with a fixed message and no cause.
            throw new Exception("MicArray创建失败");
        }
    }

    public final void start() {
        // Clears state from a previous run. start cannot follow release, because release sets
        // rawQueue and mic to null.
        frameCount = 0;
        processing = false;
        rawQueue.clear();
        outputQueue.clear();
        mic.InitMic();
        micOpened = true;
        syncFound = false;
        reading = true;
        processing = true;
        // The threads keep this run's mic and queue, so release can null the fields while they end.
        final Mic mic = this.mic;
        final List<byte[]> rawQueue = this.rawQueue;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    byte[] micRawBuffer = mic.ReadData();
                    rawQueue.add(micRawBuffer);
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (processing) {
                    if (rawQueue.size() > 0) {
                        byte[] micRawBuffer = rawQueue.remove(0);
                        // Each 4-byte word is one sample: byte 0 tags the channel and bytes 2 and
                        // 1 go to bytePairToInt; a trailing partial word is skipped.
                        for (int i = 0; i < micRawBuffer.length / 4; i++) {
                            // Before sync, all-zero words and nonzero words whose tag is not 0x00
                            // are dropped, e.g. {0x10, 5, 3, 0}; the first nonzero word tagged
                            // 0x00 sets syncFound and becomes the first left sample.
                            if (!syncFound) {
                                if (micRawBuffer[4 * i] != 0 || micRawBuffer[4 * i + 1] != 0 || micRawBuffer[4 * i + 2] != 0 || micRawBuffer[4 * i + 3] != 0) {
                                    if (micRawBuffer[4 * i] == 0) {
                                        Log.e(">>>>", "111111111111111111111");
                                        syncFound = true;
                                        leftQueue.add(AudioRecorder.bytePairToInt(micRawBuffer[4 * i + 2], micRawBuffer[4 * i + 1]));
                                    }
                                }
                            } else {
                                // Words with any other tag are ignored.
                                if (micRawBuffer[4 * i] == 0x00) {
                                    leftQueue.add(AudioRecorder.bytePairToInt(micRawBuffer[4 * i + 2], micRawBuffer[4 * i + 1]));
                                }
                                if (micRawBuffer[4 * i] == 0x10) {
                                    rightQueue.add(AudioRecorder.bytePairToInt(micRawBuffer[4 * i + 2], micRawBuffer[4 * i + 1]));
                                }
                                if (micRawBuffer[4 * i] == 0x20) {
                                    sideQueue.add(AudioRecorder.bytePairToInt(micRawBuffer[4 * i + 2], micRawBuffer[4 * i + 1]));
                                }
                            }
                        }
                        // A frame needs 1024 samples from every queue; surplus samples wait for
                        // the next frame, and one raw buffer can yield several frames or none.
                        while (leftQueue.size() >= 1024 && rightQueue.size() >= 1024 && sideQueue.size() >= 1024) {
                            byte[] audioData = new byte[1024 * 2];
                            for (int i1 = 0; i1 < 1024; i1++) {
                                // The newest frame moves to the old half before new samples are
                                // written, so the filter always sees 2048 rows.
                                sampleBuffer[i1][0] = sampleBuffer[i1 + 1024][0];
                                sampleBuffer[i1][1] = sampleBuffer[i1 + 1024][1];
                                // Left and side are summed into one column, leaving two filter
                                // inputs.
                                sampleBuffer[i1 + 1024][0] = leftQueue.remove(0) + sideQueue.remove(0);
                                sampleBuffer[i1 + 1024][1] = rightQueue.remove(0);
                            }

                            // Zero delays select the plain-copy branch of delaySumFilter; output
                            // holds 1024 filtered samples.
                            double[] output = delaySumFilter(sampleBuffer, new double[]{0, 0}, 1024, filterTable);
                            for (int j = 0; j < 1024; j++) {
                                // Each sample becomes two bytes, intToBytes index 1 then index 0;
                                // the int cast drops the fraction.
                                audioData[j * 2] = AudioRecorder.intToBytes((int) output[j])[1];
                                audioData[j * 2 + 1] = AudioRecorder.intToBytes((int) output[j])[0];
                            }
                            Logger.error(">>>>>>>>>>>>>num>>>>>" + (++frameCount));
                            outputQueue.add(audioData);
                        }
                    } else if (rawQueue.size() == 0 && !reading) {
                        // The thread ends only after reading is off and every raw buffer is
                        // processed; channel samples short of a full 1024 are not emitted.
                        processing = false;
                        Logger.error("------------------->>>>合成线程结束");
                    }
                }
            }
        }).start();
    }

    public final byte[] read() {
        // Never waits: returns a frame, null once processing has ended and nothing is queued, or
        // the silence array while frames may still come.
        if (outputQueue.size() > 0) {
            return outputQueue.remove(0);
        } else if (!processing && outputQueue.size() == 0) {
            // processing is read first, so a frame added just before it ended is still returned.
            return null;
        } else {
            // A one-byte array, so callers can tell it from a 2048-byte frame.
            return silence;
        }
    }

    public final void stop() {
        Logger.error(">>>>>>>>>", "mic停止");
        // Only the reader stops here; the processor keeps draining rawQueue and ends on its own.
        reading = false;
        // micOpened keeps CloseMic from running twice, as when release calls stop after an
        // explicit stop.
        if (mic != null && micOpened) {
            micOpened = false;
            mic.CloseMic();
        }
    }

    public final void release(){
        if (rawQueue != null) {
            // Raw buffers the processor has not taken yet are dropped.
            rawQueue.clear();
            rawQueue=null;
        }
        if(mic!=null){
            // stop runs before mic is nulled because it needs mic to close the device.
            stop();
            mic=null;
        }
    }

    byte[] silence = new byte[1];


    /**
     * Each line of filterFile holds two space-separated numbers, and at most 128 lines fit. Any
     * exception is only logged, so construction still succeeds with a partly filled or empty
     * table.
     */
    private static void loadFilters(Context context, String mlsFile, String filterFile) {
        int index = 0;
        try {
            InputStream inputStream = context.getAssets().open(filterFile);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // A line with fewer than two fields or a non-number throws, which skips the
                    // FFT and copy below and leaves filterTable as it was.
                    String[] s = line.split(" ");

                    filterColumnA[index] = Float.parseFloat(s[0]);//得到第一列数据对应的真实数据（也是滤波器数据）
                    filterColumnB[index] = Float.parseFloat(s[1]);
                    index++;
                }
                inputStream.close();
            }

            // Both columns are transformed in place with realFFT mode 0, the same mode
            // delaySumFilter uses on audio blocks.
            FFTUtils.realFFT(filterColumnA, 0);
            FFTUtils.realFFT(filterColumnB, 0);
            for (int i = 0; i < filterColumnA.length; i++) {
                // The first column goes to index 1 and the second to index 0, so filterTable[i][0]
                // filters the left-plus-side input and [i][1] the right.
                filterTable[i][1] = filterColumnA[i];
                filterTable[i][0] = filterColumnB[i];
            }
        } catch (Exception e) {
            Log.d("TestFile", "The File doesn't not exist." + e.getMessage());
        }
    }


    /**
     * Work arrays and the filter coefficients loaded from the assets.
     */
    static double[] workBuffer;

    private static float[] floatWork = new float[1024];
    private static double[] doubleWork = new double[1024];

    /**
     * Static, so every instance shares them and each construction overwrites them in place.
     */
    private static double[] filterColumnA = new double[128], filterColumnB = new double[128];
    private static double[][] filterTable = new double[128][2];

    /**
     * Filters two input columns block by block in the frequency domain and adds both results into
     * one output. For each 64-sample block it transforms a 128-row window, multiplies by that
     * column's 128-entry spectrum in hab, transforms back and adds the later half. audioDataSample
     * needs at least 2 * length rows and hab at least 128.
     */
    private static double[] delaySumFilter(int[][] audioDataSample, double[] delays, int length, double[][] hab) {
        int i, j;//下标
        int blockSize = 64;
        int newLength = 2 * blockSize;//处理新加入数据的长度
        // With length 1024 this spans both halves of sampleBuffer, 2048 rows.
        int bufferLength = 2 * length;
        double[] audioDataOut = new double[length];

        // 补零处理
        double[][] delayedAudioData = new double[bufferLength][2];//输入音频信号添加新的数据
        for (i = 0; i < bufferLength; i++) {
            delayedAudioData[i][0] = audioDataSample[i][0];
        }
        // 延时处理
        for (i = 0; i < 2; i++) {
            // start passes zero delays, so this straight copy is the branch that runs.
            if (delays[i] == 0) {
                for (j = 0; j < bufferLength; j++) {
                    delayedAudioData[j][i] = audioDataSample[j][i];
                }
            } else if (delays[i] < 0) {
                // A negative delay blends each sample with the next: d = -0.25 gives 0.25 * x[j] +
                // 0.75 * x[j + 1]; the last row is not written here.
                for (j = 0; j < bufferLength - 1; j++) {
                    delayedAudioData[j][i] = -delays[i] * audioDataSample[j][i] + (1 + delays[i]) * audioDataSample[j + 1][i];
                }
            } else {
                for (j = 0; j < bufferLength; j++) {
                    delayedAudioData[j][i] = delays[i] * audioDataSample[j][i] + (1 - delays[i]) * audioDataSample[j - 1][i];
                }
            }
        }
        // clear the output
        for (i = 0; i < length; i++) {
            audioDataOut[i] = 0;
        }

        // 1024 / 64 = 16 blocks, each filling 64 output samples.
        for (i = 0; i < length / blockSize; i++) {
            double[] audioDataMic = new double[newLength];
            double[] filtersDataMic = new double[newLength];
            double[] filteredAudioData = new double[newLength];

            for (j = 0; j < 2; j++) {
                //数据补零
                for (int ii = 0; ii < newLength; ii++) {
                    // The window starts at length - 1 + (i - 1) * 64: with length 1024, block 0
                    // reads rows 959 to 1086 and block 15 rows 1919 to 2046, so neighbouring
                    // windows overlap by 64 rows and block 0 reaches into the previous frame.
                    audioDataMic[ii] = delayedAudioData[length - 1 + (i - 1) * blockSize + ii][j];
                    filtersDataMic[ii] = hab[ii][j];
                }
                //补零后发过来的数据进行fft计算
                FFTUtils.realFFT(audioDataMic, 0);
                //阵列数据与已计算出的滤波器传递函数/hab
                FFTUtils.complexMultiply(filtersDataMic, audioDataMic, filteredAudioData, newLength);
                FFTUtils.realFFT(filteredAudioData, 1);
                for (int ii = 0; ii < blockSize; ii++) {
                    // Only results 64 to 127 are kept; both columns add into the same output
                    // slots, which is where the two inputs are summed.
                    audioDataOut[i * blockSize + ii] += filteredAudioData[ii + blockSize];
                }
            }
        }
        return (audioDataOut);
    }

}
