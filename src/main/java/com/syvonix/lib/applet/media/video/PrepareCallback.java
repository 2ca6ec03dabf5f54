package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A one-shot callback of prepareAsyncWithCallback. */
public interface PrepareCallback extends IInterface {
    void onPrepared();

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Stub extends Binder implements PrepareCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
