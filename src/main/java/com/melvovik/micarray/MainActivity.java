/*
 * Drives push-to-talk offline speech recognition. A touch listener starts the microphone array and
 * a worker thread on press, and stops the array on release. The worker pulls chunks from
 * micArray.read() until it returns null and feeds each one to speechZH with a running chunk
 * number. It then sends the final text to the UI through mHandler and writes every chunk to a PCM
 * file. datalist, send_data and num are shared between the UI thread and the worker, and recode()
 * joins the previous worker before it resets them.
 */
package com.melvovik.micarray;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvovik.micarray.api.MICArray;
import com.melvovik.micarray.audio.Logger;
import com.melvovik.micarray.audio.PcmWriter;
import com.melvovik.micarray.audio.StorageUtils;
import com.melvovik.micarray.bean.Mic;
import com.qinghuaofflineasr.api.SpeechZH;
import com.qinghuaofflineasr.api.TranZh2en;

import java.util.ArrayList;
import java.util.List;

/**
 * Push-to-talk screen. Pressing the button clears the result label and starts a capture thread.
 * Releasing it, or a cancelled touch, stops the array and clears isRecording.
 */
public class MainActivity extends AppCompatActivity{
    private Button btn;
    private TranZh2en tranZh2en;
    private SpeechZH speechZH;


    private MICArray micArray;
    private static boolean isRecording = false;
    /**
     * Static, so it outlives any one activity instance; it is cleared only in recode() after the
     * previous worker has been joined, so the PCM writer never sees the list emptied under it.
     */
    private static List<byte[]> datalist = new ArrayList<>();


    private Mic mic;
    private Handler mHandler;
    TextView recode, play;
    TextView tvShow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btn= findViewById(R.id.main_btn);
        tvShow=findViewById(R.id.mic_show);
        // Views may only be touched on the main thread, so the worker reports through this
        // handler; message code 3 carries the recognised text in obj, and every other code is
        // ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                        tvShow.setText(msg.obj+"");
                        break;
                }
            }
        };
        // The array is built and cycled through start/stop once before any touch arrives; any
        // failure here is only printed.
        try {
            micArray = new MICArray(this);
            micArray.start();
            micArray.stop();
        } catch (Exception e) {
            e.printStackTrace();

        }
        speechZH=new SpeechZH();
        speechZH.init(mHandler);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tvShow.setText("");
                        btn.setText("正在录音");
                        recode();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        btn.setText("开始录音");
                        // The worker keeps reading until micArray.read() returns null, so the
                        // result and the PCM file appear only after its read loop ends, not at the
                        // moment of release.
                        micArray.stop();
                        isRecording = false;
                        break;
                }
                // Returning true from ACTION_DOWN is what makes Android deliver the later
                // ACTION_UP or ACTION_CANCEL to this listener.
                return true;
            }
        });
    }
    private void InitView() {
        recode = findViewById(R.id.Recode);
        play = findViewById(R.id.Play);
    }
    @Override
    protected void onPause() {
        Logger.error("onPause===================");
        // Stops capture whenever the screen loses focus, even if the button is still being held.
        micArray.stop();
        super.onPause();
    }
    @Override
    protected void onStop() {
        Logger.error("onStop===================");
        super.onStop();
    }
    List<Integer> mic1_data_int=new ArrayList<>();//新建列表
    List<Byte> mic1_data_byte=new ArrayList<>();//新建列表
    List<Integer> mic2_data_int=new ArrayList<>();//新建列表
    List<Integer> mic3_data_int=new ArrayList<>();//新建列表
    int[][] datain=new int[1024*2][2];
    @Override
    protected void onDestroy() {
        micArray.realse();
        super.onDestroy();
    }
    private static List<Byte> send_data=new ArrayList<>();
    int num=0;
    private Thread captureThread;
    /**
     * Waits for the previous capture thread to save its file, resets the chunk counter and both
     * buffers, starts the array, then runs capture and recognition off the UI thread.
     */
    public void recode() {
        // join() runs on the UI thread, so a new press waits until the previous worker has
        // finished recognition and written its file; this keeps the resets below from touching
        // lists the old worker still uses.
        if (captureThread != null) {
            try {
                captureThread.join();
            } catch (InterruptedException ignore) {}
        }
        num=0;
        isRecording = true;
        datalist.clear();
        send_data.clear();
        // An exception from start() or from creating the thread is swallowed; then no worker runs,
        // and captureThread still holds the previous, already joined thread.
        try {
            // Started here, so that an ACTION_UP that follows at once still finds it running.
            micArray.start();
            captureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts as a non-null one-byte array only so that the loop is entered; a null
                    // read ends the loop, and reads of zero or one byte are skipped without being
                    // counted.
                    byte[] buffer = new byte[1];
                    while(buffer!=null) {
                        buffer = micArray.read();
                        if(buffer!=null&&buffer.length>1) {
                            datalist.add(buffer);
                            num++;
                            // Chunk numbers passed here run 1, 2, 3 and so on, in read order.
                            speechZH.recognition(buffer, buffer.length, num);
                        }
                    }
                    // After the loop a one-byte dummy is passed with the count negated: after five
                    // chunks num becomes 6, and the call is recognition(..., 1, -6), the only call
                    // with a negative number.
                    num++;
                    speechZH.recognition(new byte[1], 1,-num);
                    // Spaces are removed and each "<eps>" becomes a comma; an empty result sends
                    // no message, so the label stays blank from ACTION_DOWN.
                    String resultStr= speechZH.getResult().replace(" ","").replace("<eps>",",");
                    Log.e(">>>>>>>>>>>>>>>result:",resultStr);
                    if(!resultStr.equals("")){
                        Message msg=new Message();
                        msg.obj=resultStr.replace("<eps>","，");
                        msg.what=3;
                        mHandler.sendMessage(msg);
                    }

                    // Every chunk of this press is written to a file named after the current time
                    // in milliseconds, after the result has been queued to the UI.
                    PcmWriter.write(datalist,StorageUtils.getExternalStoragePath()+"739_00_"+System.currentTimeMillis()+".pcm");
                    Logger.error("保存长度>>>>>>>>>>>>>>>>>>"+datalist.size());
                    }
            });
            captureThread.start();

        }catch(Exception ignore){}

    }

}
