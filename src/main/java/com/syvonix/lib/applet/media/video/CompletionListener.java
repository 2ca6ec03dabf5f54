package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told when playback reached the end. */
public interface CompletionListener extends IInterface {
    void onCompletion(IPlayer player);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements CompletionListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
