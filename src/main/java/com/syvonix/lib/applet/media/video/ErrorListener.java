package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told a playback error (the engine's what and extra codes). */
public interface ErrorListener extends IInterface {
    boolean onError(IPlayer player, int what, int extra);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements ErrorListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
