/*
 * Lists every ringtone of the requested type by walking RingtoneManager's cursor, and answers the
 * channel call with one RingtoneUtils-built entry per row. Each entry's URI is made from the row's
 * collection URI and id. The title and album art are filled in only when withMetadata is set. An
 * empty list is posted when the cursor is null or has no rows.
 */
package app.ringtone;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

import ringtones.RingtoneUtils;

/**
 * Loads the device ringtone list of a given type via RingtoneManager.
 */
public final class RingtoneListLoader extends ContactsMethodHandler {

    public RingtoneListLoader( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        RingtoneUtils utils = RingtoneUtils.INSTANCE;

        String type = ArgumentReader.readString( call, "type" );

        int ringtoneType = utils.getRingtoneType( type );
        // The fallback is false here, so a plain list call skips the per-row metadata reads.
        boolean withMetadata = ArgumentReader.readBoolean( call, "withMetadata", false );

        RingtoneManager manager = new RingtoneManager( getContext() );
        // setType has to come before getCursor so that the cursor holds only ringtones of this
        // type.
        manager.setType( ringtoneType );

        List< Object > list = new ArrayList<>();

        Cursor cursor = manager.getCursor();
        // getCursor may return null, in which case no rows are read and the empty list is still
        // posted.
        if( cursor != null ) {
            // Try-with-resources closes the cursor even if building an entry throws partway
            // through the rows.
            try( Cursor c = cursor ) {
                while( c.moveToNext() ) {
                    // The URI column holds the ringtone's collection, to which its id is appended.
                    Uri uri = ContentUris.withAppendedId( Uri.parse( c.getString( RingtoneManager.URI_COLUMN_INDEX ) ), c.getLong( RingtoneManager.ID_COLUMN_INDEX ) );
                    // Unlike RingtoneInfoLoader, the title is read from the cursor row rather than
                    // from a Ringtone object.
                    String title = withMetadata ? c.getString( RingtoneManager.TITLE_COLUMN_INDEX ) : null;
                    String albumArt = withMetadata ? utils.readMetadata( getContext(), uri ) : null;
                    list.add( utils.buildRingtoneInfo( getContext(), uri, title, albumArt, withMetadata ) );
                }
            }
        }

        postSuccess( result, list );
    }

}
