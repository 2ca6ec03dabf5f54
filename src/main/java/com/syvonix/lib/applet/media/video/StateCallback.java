package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told each state change of a player (-1 error, 0 idle ... 8 released). */
public interface StateCallback extends IInterface {
    void onStateChanged(IPlayer player, int state);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements StateCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
