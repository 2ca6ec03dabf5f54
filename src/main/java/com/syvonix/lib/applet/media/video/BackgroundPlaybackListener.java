package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told when a player starts or stops playing without its surface. */
public interface BackgroundPlaybackListener extends IInterface {
    void onBackgroundPlaybackChanged(IPlayer player, boolean inBackground);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements BackgroundPlaybackListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
