package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told when a seek has completed. */
public interface SeekCompleteListener extends IInterface {
    void onSeekComplete(IPlayer player);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements SeekCompleteListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
