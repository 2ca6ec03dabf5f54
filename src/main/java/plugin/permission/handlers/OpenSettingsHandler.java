package plugin.permission.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

/** openSettings: opens this app's page in the system settings, where its permissions are changed. */
public final class OpenSettingsHandler extends ContactsMethodHandler {
    public OpenSettingsHandler(Context context, ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        // The activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getHandler().post(() -> {
            getContext().startActivity(intent);
            postSuccess(result, null);
        });
    }
}
