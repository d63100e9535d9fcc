/*
 * Wraps android.util.Log behind one static switch, so setting enabled to false silences every
 * call; messages without an explicit tag go under "way", and only the two error overloads can be
 * called from outside.
 */
package com.melvovik.micarray.audio;

import android.util.Log;

public final class Logger {


    /**
     * Throwing even from inside the class keeps the type a pure static holder, including against
     * reflective construction.
     */
    private Logger() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static boolean enabled = true;
    private static final String TAG = "way";


    private static void info(String msg) {

        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    private static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    private static void verbose(String msg) {
        if (enabled) {
            Log.v(TAG, msg);
        }
    }

    private static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    private static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    private static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }
}
