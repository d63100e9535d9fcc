/*
 * Robolectric tests that drive MainActivity through touches on its button, with the board's input
 * replaced by a capture file that MICArrayTest.playCapture names in the micarray.input property.
 * Each test presses and releases, waits for the capture thread's save log lines, and idles the
 * main looper so posted UI updates run. It then checks the button text, the label and the .pcm
 * files saved in external storage. setUp rebuilds the activity and the fields for every test.
 */
package com.melvovik.micarray;

import static com.melvovik.micarray.api.MICArrayTest.playCapture;
import static com.melvovik.micarray.api.MICArrayTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import android.arch.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Drives MainActivity as a user would; run alone, this is how the app is started. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private Button button;
    private TextView label;

    @Before
    public void setUp() throws Exception {
        // The capture must be named before setup(), because the activity already reads the board
        // while it is being created.
        playCapture(1000, 2000, 3000, 48000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        button = controller.get().findViewById(R.id.main_btn);
        label = controller.get().findViewById(R.id.mic_show);
        // Lets the board's first read, begun by onCreate's start and stop, run out.
        Thread.sleep(100);
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** Waits for the capture threads' last lines, then lets the main looper handle what they posted. */
    private void awaitCaptureEnd(long captures) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Counts every save line logged so far in the test, so captures is the total expected, not
        // the number still to come; the deadline fails the test instead of letting it hang.
        while (ShadowLog.getLogsForTag("way").stream().filter(l -> l.msg.startsWith("保存长度")).count() < captures) {
            assertTrue("capture thread still running", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] recordings() {
        // Arrays.sort orders by path name, so suffixes of equal length sort numerically.
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("739_00_\\d+\\.pcm"));
        Arrays.sort(files);
        return files;
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        // Reads length/2 samples; an odd trailing byte is ignored.
        for (int i = 0; i < pcm.length / 2; i++) {
            peak = Math.max(peak, Math.abs(sample(pcm, i)));
        }
        return peak;
    }

    @Test
    public void startShowsTheRecordButtonAndAnEmptyLabel() {
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        assertNotNull(controller.get().getSupportActionBar());
        assertEquals("开始录音", button.getText().toString());
        assertEquals("", label.getText().toString());
    }

    @Test
    public void holdingTheButtonRecognisesAndSavesTheBeamFormedAudio() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("正在录音", button.getText().toString());
        assertEquals("", label.getText().toString());
        Thread.sleep(1000);
        touch(MotionEvent.ACTION_UP);
        assertEquals("开始录音", button.getText().toString());
        awaitCaptureEnd(1);

        File[] files = recordings();
        assertEquals(1, files.length);
        byte[] saved = Files.readAllBytes(files[0].toPath());
        // Frames are 2048 bytes, that is 1024 16-bit samples, which at the 16 kHz the recognizer
        // stub assumes is 64 ms, the factor the label check below uses.
        assertEquals(0, saved.length % 2048);
        int frames = saved.length / 2048;
        // A one-second hold is about 15 such frames; only 5 are required.
        assertTrue(frames >= 5);
        int peak = peak(saved);
        // The saved peak matches the second channel value passed to playCapture, within 1.
        assertEquals(2000, peak, 1);
        // Example: 15 frames and a peak of 2000 give "960ms,peak2000".
        assertEquals(frames * 64 + "ms,peak" + peak, label.getText().toString());
    }

    @Test
    public void pressingAgainAsTheLastCaptureEndsSavesEachRecordingApart() throws Exception {
        // Builds both captures up front, then restores the first, so the first press reads it and
        // the second press, after the switch below, reads the other.
        String first = System.getProperty("micarray.input");
        playCapture(4000, 5000, 6000, 48000);
        String second = System.getProperty("micarray.input");
        System.setProperty("micarray.input", first);
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        touch(MotionEvent.ACTION_UP);
        System.setProperty("micarray.input", second);
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        touch(MotionEvent.ACTION_UP);
        awaitCaptureEnd(2);

        File[] files = recordings();
        assertEquals(2, files.length);
        assertEquals(2000, peak(Files.readAllBytes(files[0].toPath())), 1);
        // Relies on recordings() sorting the first save ahead of the second.
        assertEquals(5000, peak(Files.readAllBytes(files[1].toPath())), 1);
    }

    @Test
    public void aTapShorterThanAFrameLeavesTheLabelEmpty() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // 30 ms is shorter than one 64 ms frame, so the label stays empty.
        Thread.sleep(30);
        touch(MotionEvent.ACTION_UP);
        awaitCaptureEnd(1);
        assertEquals("", label.getText().toString());
        assertEquals("开始录音", button.getText().toString());
    }

    @Test
    public void pausingDuringACaptureStopsTheArray() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(300);
        // Pausing instead of releasing must still end the capture and save exactly one file.
        controller.pause();
        awaitCaptureEnd(1);
        assertEquals(1, recordings().length);
    }
}
