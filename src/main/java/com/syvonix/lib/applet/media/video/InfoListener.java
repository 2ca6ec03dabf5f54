package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told the engine's info codes (buffering start/end, rendering start). */
public interface InfoListener extends IInterface {
    boolean onInfo(IPlayer player, int what, int extra);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements InfoListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
