/*
 * Thin wrappers over Log.d: the one-argument form uses the fixed tag, and the two-argument form
 * uses the caller's tag.
 */
package com.solrozo.app.mastech.utils;

import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class Lg {
    private static final String TAG = "Mastech";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
