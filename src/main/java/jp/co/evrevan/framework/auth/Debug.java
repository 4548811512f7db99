/*
 * Sends messages to the Android log under one tag; String.valueOf turns a null message into the
 * text "null" rather than passing null on.
 */
package jp.co.evrevan.framework.auth;

import android.util.Log;

/**
 * ライブラリのログ出力。
 */
public class Debug
{
    private static final String TAG = "evrevan.auth";

    public static void log(String msg)
    {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logError(String msg)
    {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logException(Exception e)
    {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
