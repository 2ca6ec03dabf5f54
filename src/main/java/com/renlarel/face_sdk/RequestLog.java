package com.renlarel.face_sdk;

import android.util.Log;

import java.util.Locale;

/** The request stack's debug log, on when the "RenlaRelRequest" tag is loggable at VERBOSE. */
public class RequestLog {
    public static final String TAG = "RenlaRelRequest";
    public static boolean enabled = Log.isLoggable(TAG, Log.VERBOSE);

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(Locale.US, format, args));
    }
}
