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

/** Drives MainActivity as a user would; run alone, this is how the app is started. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private Button button;
    private TextView label;

    @Before
    public void setUp() throws Exception {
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

    /** Waits for the capture thread's last line, then lets the main looper handle what it posted. */
    private void awaitCaptureEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("way").stream().noneMatch(l -> l.msg.startsWith("保存长度"))) {
            assertTrue("capture thread still running", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] recordings() {
        return Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("739_00_\\d+\\.pcm"));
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
        awaitCaptureEnd();

        File[] files = recordings();
        assertEquals(1, files.length);
        byte[] saved = Files.readAllBytes(files[0].toPath());
        assertEquals(0, saved.length % 2048);
        int frames = saved.length / 2048;
        assertTrue(frames >= 5);
        int peak = 0;
        for (int i = 0; i < saved.length / 2; i++) {
            peak = Math.max(peak, Math.abs(sample(saved, i)));
        }
        assertEquals(2000, peak, 1);
        assertEquals(frames * 64 + "ms,peak" + peak, label.getText().toString());
    }

    @Test
    public void aTapShorterThanAFrameLeavesTheLabelEmpty() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(30);
        touch(MotionEvent.ACTION_UP);
        awaitCaptureEnd();
        assertEquals("", label.getText().toString());
        assertEquals("开始录音", button.getText().toString());
    }

    @Test
    public void pausingDuringACaptureStopsTheArray() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(300);
        controller.pause();
        awaitCaptureEnd();
        assertEquals(1, recordings().length);
    }
}
