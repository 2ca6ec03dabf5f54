package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Told the playing position (ms) about four times a second, and after a seek. */
public interface PositionChangeCallback extends IInterface {
    void onPositionChanged(IPlayer player, int position, int duration);

    /** A callback that lives in the player's process: its binder is itself. */
    abstract class Listener extends Binder implements PositionChangeCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
