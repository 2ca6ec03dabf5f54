/*
 * Opens the system screen for choosing default apps and tells the Flutter caller whether an
 * activity could be started.
 */
package blockednumbers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

public final class OpenDefaultAppsSettings extends ContactsMethodHandler {
    public OpenDefaultAppsSettings(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        // A new task: the activity is started from a non-activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result is posted only after startActivity has returned or thrown, so success is
        // never reported before the attempt is made.
        getHandler().post(() ->{
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The early return after posting the error keeps success from also being posted
                // for the same call.
                postError(result, "Failed to handle " + call.method + ": " + e.getMessage());
                return;
            }
            postSuccess(result, null);
        });
    }
}
