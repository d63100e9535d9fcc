/*
 * Thin wrapper that passes construction, start, read, stop and realse to one MicProcessor. Callers
 * start it, poll read for frames, then stop and release.
 */
package com.melvovik.micarray.api;

import android.content.Context;

import com.melvovik.micarray.logic.MicProcessor;

public class MICArray {
    private MicProcessor instance;

    public MICArray(Context context) throws Exception{
        instance=new MicProcessor(context);
    }

    public void start() {
        instance.start();
    }

    public byte[] read() {
        return instance.read();
    }

    public void stop() {
        instance.stop();
    }

    public void realse() {
        instance.release();
    }
}
