package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The player service: hands out the player of an applet's page and player id. */
public interface IPlayerService extends IInterface {
    String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";

    IPlayer getPlayer(String appId, int pageId, String playerId);

    /** The service's binder; in one process the bound binder is the service's own object. */
    abstract class PlayerServiceStub extends Binder implements IPlayerService {
        public PlayerServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPlayerService asInterface(IBinder binder) {
            return binder == null ? null : (IPlayerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
