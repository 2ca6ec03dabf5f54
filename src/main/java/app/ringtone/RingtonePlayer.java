/*
 * Plays one ringtone at a time for channel callers. Each successful play stops the Ringtone held
 * in currentRingtone and replaces it, and stopPlayback stops and clears it. A URI that
 * RingtoneManager cannot load yields an error and leaves any current playback running.
 */
package app.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plays a ringtone by URI through the system ringtone engine, stopping any
 * currently-playing ringtone first.
 */
public final class RingtonePlayer extends ContactsMethodHandler {

    /**
     * Shared with stopPlayback, which RingtoneStopper calls. It is null when nothing has been
     * started or after a stop.
     */
    public @Nullable Ringtone currentRingtone;

    public RingtonePlayer( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        Uri uri = Uri.parse( (String) call.argument( "ringtoneUri" ) );

        Ringtone ringtone = RingtoneManager.getRingtone( getContext(), uri );
        if( ringtone != null ) {
            if( currentRingtone != null ) currentRingtone.stop();
            currentRingtone = ringtone;
            ringtone.play();
            postSuccess( result, null );
        } else {
            postError( result, "Failed to load ringtone" );
        }
    }

    /**
     * Stops any currently playing ringtone.
     */
    public final void stopPlayback() {
        // When nothing is playing, this only leaves the field null.
        if( currentRingtone != null ) currentRingtone.stop();
        currentRingtone = null;
    }

}
