package com.seltetra.utils;

import android.util.Log;

/**
 * Debug log of the library, written to android.util.Log.
 */
public class TestXlog {
    private static final String sDefaultTag = "TestXlog";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i2(String msg) {
        Log.i(sDefaultTag, msg);
    }
}
