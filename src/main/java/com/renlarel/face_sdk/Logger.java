package com.renlarel.face_sdk;

import android.util.Log;

/** A named log of an encoder's life: it notes its start and its close. */
public class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger create(String tag) {
        Log.d(tag, "created");
        return new Logger(tag);
    }

    public void close() {
        Log.d(tag, "closed");
    }
}
