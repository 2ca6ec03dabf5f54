package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told the buffered share of the source, in percent. */
public interface BufferingUpdateListener extends IInterface {
    void onBufferingUpdate(IPlayer player, int percent);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements BufferingUpdateListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
