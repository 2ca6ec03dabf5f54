/*
 * Answers a channel call with the value RingtoneUtils.buildRingtoneInfo builds for one ringtone
 * URI. The title and album art are looked up only when withMetadata is on; otherwise both are
 * passed as null together with the flag.
 */
package app.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ringtones.RingtoneUtils;

/**
 * Loads details for a single ringtone identified by its URI.
 */
public final class RingtoneInfoLoader extends ContactsMethodHandler {

    public RingtoneInfoLoader( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        RingtoneUtils utils = RingtoneUtils.INSTANCE;

        Uri uri = Uri.parse( (String) call.argument( "ringtoneUri" ) );
        // The fallback here is true, while RingtoneListLoader passes false for the same argument.
        boolean withMetadata = ArgumentReader.readBoolean( call, "withMetadata", true );

        String title = withMetadata ? getTitle( uri ) : null;
        String albumArt = withMetadata ? utils.readMetadata( getContext(), uri ) : null;

        postSuccess( result, utils.buildRingtoneInfo( getContext(), uri, title, albumArt, withMetadata ) );
    }

    /**
     * Takes the title from a system Ringtone object, giving null when RingtoneManager cannot build
     * one for the URI.
     */
    private @Nullable String getTitle( @NotNull Uri uri ) {
        Ringtone ringtone = RingtoneManager.getRingtone( getContext(), uri );
        return ringtone != null ? ringtone.getTitle( getContext() ) : null;
    }

}
