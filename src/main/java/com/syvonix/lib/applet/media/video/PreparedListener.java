package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told when a player's source is prepared. */
public interface PreparedListener extends IInterface {
    void onPrepared(IPlayer player);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements PreparedListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
