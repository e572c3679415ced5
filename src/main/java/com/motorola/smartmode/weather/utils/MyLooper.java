/*
 * Lazily starts one background-priority HandlerThread on the first call and returns its Looper on
 * every call; synchronized so concurrent first calls cannot start two threads, and getLooper()
 * waits until the looper is ready.
 */
package com.motorola.smartmode.weather.utils;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * Global Looper running on a single background-priority thread
 */
public class MyLooper {

    private static Looper sLooper;

    public static synchronized Looper singleton() {
        if (sLooper == null) {
            HandlerThread thread = new HandlerThread(MyLooper.class.getName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLooper = thread.getLooper();
        }
        return sLooper;
    }
}
