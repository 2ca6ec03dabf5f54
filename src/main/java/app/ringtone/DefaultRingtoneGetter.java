package app.ringtone;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

import ringtones.RingtoneUtils;

/**
 * Returns the URI of the default ringtone for a given type as a string, or
 * {@code null} when none is set.
 */
public final class DefaultRingtoneGetter extends ContactsMethodHandler {

    public DefaultRingtoneGetter( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        // A missing "type" argument throws here, before any result is posted.
        String type = Objects.requireNonNull( (String) call.argument( "type" ) );
        int ringtoneType = RingtoneUtils.INSTANCE.getRingtoneType( type );
        Uri defaultUri = RingtoneManager.getDefaultUri( ringtoneType );
        // getDefaultUri can return null, which is sent as null rather than the text "null".
        postSuccess( result, defaultUri != null ? defaultUri.toString() : null );
    }

}
