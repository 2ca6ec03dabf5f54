/*
 * Writes the system default ringtone of the requested type from a channel call, then answers with
 * null.
 */
package app.ringtone;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

import ringtones.RingtoneUtils;

/**
 * Sets the default ringtone for a given type. A missing {@code ringtoneUri}
 * is passed on as {@code null}.
 */
public final class RingtoneSetter extends ContactsMethodHandler {

    public RingtoneSetter( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        // type is required: a missing value makes requireNonNull throw before any setting is
        // written.
        String type = Objects.requireNonNull( (String) call.argument( "type" ) );
        int ringtoneType = RingtoneUtils.INSTANCE.getRingtoneType( type );
        String ringtoneUri = ArgumentReader.readString( call, "ringtoneUri" );
        // Writing system ringtone settings needs the WRITE_SETTINGS permission. If this call
        // throws, postSuccess is never reached.
        RingtoneManager.setActualDefaultRingtoneUri( getContext(), ringtoneType, ringtoneUri != null ? Uri.parse( ringtoneUri ) : null );
        postSuccess( result, null );
    }

}
