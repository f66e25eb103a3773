// Stand-in for the pririra SDK's logger (com.pririra.util.Logger): writes to android.util.Log.
package com.pririra.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "pririra";

    private Logger() {}

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void error(Object source, String msg) {
        Log.e(TAG, (source == null ? "" : source.getClass().getSimpleName() + ": ") + msg);
    }

    public static void printException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? TAG : tag;
    }
}
