/*
 * Wraps Log.d under one fixed tag so that every debug line the app writes can be filtered together
 * in logcat.
 */
package com.drarovik.yiasintelex.utils;

import android.util.Log;

/**
 * Debug logging for the whole app, written under one tag so it can be filtered in logcat.
 */
public class Debugger {

    private static final String TAG = "YiasIntelex";

    /**
     * Logs at debug level. A null message is logged as the text "null", because Log.d itself
     * refuses a null message.
     */
    public static void logD(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
