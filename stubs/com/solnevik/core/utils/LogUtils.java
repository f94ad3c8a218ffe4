/*
 * Stand-in for the maker's core SDK logger, which is not here: writes to the Android log.
 */
package com.solnevik.core.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "SolneVik";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
