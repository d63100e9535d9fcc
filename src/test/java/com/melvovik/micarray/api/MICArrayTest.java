/*
 * Tests MICArray against synthetic board captures and supplies the helpers that MainActivityTest
 * reuses. playCapture writes a capture and names it in the micarray.input property, and sample
 * reads one 16-bit value back. The tests check that read gives 2048-byte frames whose samples
 * equal the second channel value, 1-byte frames when nothing is ready, and null once the array is
 * stopped or released.
 */
package com.melvovik.micarray.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MICArrayTest {

    /** Writes a capture in the board's format, each channel holding one value, and plays it. */
    public static void playCapture(int left, int right, int side, int samples) throws IOException {
        // Each sample time holds three 4-byte words, one per channel, so 48000 samples take 576000
        // bytes.
        byte[] data = new byte[samples * 12];
        int[][] channels = {{0x00, left}, {0x10, right}, {0x20, side}};
        for (int i = 0; i < samples * 3; i++) {
            int value = channels[i % 3][1];
            // Byte 0 of a word is the channel's tag from the table, bytes 1 and 2 hold the value
            // little-endian, and byte 3 stays zero; 600 becomes 0x58, 0x02.
            data[4 * i] = (byte) channels[i % 3][0];
            data[4 * i + 1] = (byte) value;
            data[4 * i + 2] = (byte) (value >> 8);
        }
        File file = File.createTempFile("capture", ".raw");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        System.setProperty("micarray.input", file.getPath());
    }

    /** 16-bit little-endian sample i of a frame. */
    public static int sample(byte[] pcm, int i) {
        // The mask keeps the low byte unsigned while the high byte keeps its sign; 0x58, 0x02
        // gives 600.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    @Test
    public void readGivesBeamFormedFramesThenNullOnceStoppedAndDrained() throws Exception {
        playCapture(300, 600, 900, 32000);
        MICArray array = new MICArray(RuntimeEnvironment.getApplication());
        array.start();
        List<byte[]> frames = new ArrayList<>();
        boolean silence = false;
        long deadline = System.currentTimeMillis() + 10000;
        while (frames.size() < 3 && System.currentTimeMillis() < deadline) {
            byte[] frame = array.read();
            // A 1-byte frame means no audio was ready yet; the test needs at least one.
            if (frame.length == 1) {
                silence = true;
            } else {
                frames.add(frame);
            }
        }
        array.stop();
        byte[] frame;
        // After stop, read keeps returning queued frames until they are drained, then null; the
        // deadline bounds the loop.
        while ((frame = array.read()) != null && System.currentTimeMillis() < deadline) {
            if (frame.length > 1) {
                frames.add(frame);
            }
        }
        assertNull(frame);
        assertTrue(silence);
        assertTrue(frames.size() >= 3);
        // The window holds the previous frame's last sample first: zero before the first frame.
        assertEquals(0, sample(frames.get(0), 0));
        for (int f = 0; f < frames.size(); f++) {
            assertEquals(2048, frames.get(f).length);
            for (int i = f == 0 ? 1 : 0; i < 1024; i++) {
                assertEquals(600, sample(frames.get(f), i), 1);
            }
        }
        array.realse();
    }

    @Test
    public void realseWhileRecordingEndsTheThreadsSoReadGivesNull() throws Exception {
        playCapture(300, 600, 900, 32000);
        MICArray array = new MICArray(RuntimeEnvironment.getApplication());
        array.start();
        Thread.sleep(200);
        // Releasing mid-capture, without calling stop, must still make read reach null within the
        // deadline.
        array.realse();
        long deadline = System.currentTimeMillis() + 10000;
        byte[] frame;
        while ((frame = array.read()) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
        assertNull(frame);
    }
}
