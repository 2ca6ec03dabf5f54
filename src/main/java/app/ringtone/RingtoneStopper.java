/*
 * Handles a stop call by delegating to the RingtonePlayer given at construction, so it must
 * receive the same instance that plays ringtones. It answers null whether or not anything was
 * playing.
 */
package app.ringtone;

import android.content.Context;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

/**
 * Stops the ringtone currently played by the given {@link RingtonePlayer}.
 */
public final class RingtoneStopper extends ContactsMethodHandler {

    public RingtoneStopper( @NotNull Context context, @NotNull ExecutorService executor, @NotNull RingtonePlayer player ) {
        super( context, executor );
        this.player = player;
    }

    /**
     * This is the player whose current ringtone stopPlayback stops and clears.
     */
    public final @NotNull RingtonePlayer player;

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        player.stopPlayback();
        postSuccess( result, null );
    }

}
