/*
 * Lets a channel caller choose a ringtone in the system picker activity, answering with the chosen
 * URI string or with null. attachToActivity must run first: it stores the binding, derives the
 * request code and registers a result listener, and without it dispatch posts an error. dispatch
 * keeps the caller's Result in pendingResult and posts launchPicker to the handler. The activity
 * result comes back through onActivityResult, which matches the request code and passes it to
 * handleResult, which clears pendingResult and answers that caller once.
 */
package app.ringtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ringtones.RingtoneUtils;

/**
 * Launches the system ringtone picker and reports the selected ringtone's URI
 * (or {@code null} when nothing was picked). Call
 * {@link #attachToActivity(ActivityPluginBinding)} to provide the activity
 * used for launching the picker.
 */
public final class RingtonePicker extends ContactsMethodHandler {

    /**
     * Set by attachToActivity. launchPicker sends it with the intent, and onActivityResult
     * compares incoming codes against it.
     */
    public int requestCode;

    /**
     * Result of the caller waiting on the picker, or null when no caller is waiting.
     */
    public MethodChannel.@Nullable Result pendingResult;
    public @Nullable ActivityPluginBinding activityBinding;

    public RingtonePicker( @NotNull Context context, @NotNull ExecutorService executor ) {
        super( context, executor );
    }

    public final void attachToActivity( @Nullable ActivityPluginBinding binding ) {
        activityBinding = binding;
        if( binding != null ) {
            // Masking keeps the code within 0..65535. For example, an identity hash of 0x12345678
            // gives 0x5678.
            requestCode = System.identityHashCode( this ) & 0xFFFF;
            // The listener's boolean tells Flutter whether this picker consumed the result. It is
            // false for other request codes, so other listeners still receive those.
            binding.addActivityResultListener( ( requestCode, resultCode, data ) ->
                    onActivityResult( this, requestCode, resultCode, data ) );
        }
    }

    @Override
    public void dispatch( @NotNull MethodCall call, @NotNull MethodChannel.Result result ) {
        // The binding is copied to a local so that the null check and getActivity use the same
        // binding.
        ActivityPluginBinding binding = activityBinding;
        Activity activity = binding != null ? binding.getActivity() : null;
        if( activity == null ) {
            postError( result, "No activity available" );
            return;
        }

        String type = Objects.requireNonNull( (String) call.argument( "type" ) );
        // Stored before launching, and a second call replaces it, so only the latest caller gets
        // the picker's answer. An earlier caller still waiting is answered with null.
        MethodChannel.Result previous = pendingResult;
        pendingResult = result;
        if( previous != null ) postSuccess( previous, null );
        // pendingResult is already set before the posted launch runs, so a result arriving for
        // this request code finds a caller to answer.
        getHandler().post( () -> launchPicker( activity, this, type, call ) );
    }

    /**
     * Answers the stored result at most once, because it is cleared before posting. A result that
     * arrives with no pending caller is dropped.
     */
    private void handleResult( int resultCode, @Nullable Intent data ) {
        MethodChannel.Result pending = pendingResult;
        if( pending == null ) return;

        pendingResult = null;

        // Any result other than RESULT_OK, or one without data, is reported as null, the same as
        // choosing nothing.
        if( resultCode == Activity.RESULT_OK && data != null ) {
            Uri uri;
            // From API 33 the typed getParcelableExtra overload is used. Older releases only have
            // the untyped one, which is deprecated from then on.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class );
            } else {
                @SuppressWarnings( "deprecation" )
                Uri legacyUri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
                uri = legacyUri;
            }
            postSuccess( pending, uri != null ? uri.toString() : null );
        } else {
            postSuccess( pending, null );
        }
    }

    /**
     * Reads the request code from the picker so that the eventual result can be matched in
     * onActivityResult.
     */
    public static void launchPicker( @NotNull Activity activity, @NotNull RingtonePicker picker, @NotNull String type, @NotNull MethodCall call ) {
        Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneUtils.INSTANCE.getRingtoneType( type ) );

        String existingUri = ArgumentReader.readString( call, "existingUri" );
        // Marks the current choice in the picker. A missing existingUri is put as a null Uri.
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri != null ? Uri.parse( existingUri ) : null );
        // Default and Silent entries are offered as well. Picking Silent returns a null picked
        // URI, which is answered as null.
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );

        activity.startActivityForResult( intent, picker.requestCode );
    }

    /**
     * Returns true only for this picker's request code, after handling that result.
     */
    public static boolean onActivityResult( @NotNull RingtonePicker picker, int requestCode, int resultCode, @Nullable Intent data ) {
        if( requestCode != picker.requestCode ) return false;
        picker.handleResult( resultCode, data );
        return true;
    }

}
