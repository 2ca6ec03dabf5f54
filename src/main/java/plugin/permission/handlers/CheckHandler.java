/*
 * Answers the check call by reading the "permission" string argument and asking
 * checkSelfPermission on the application context. Only PERMISSION_GRANTED gives true; every other
 * result gives false. The check needs no activity, so it answers whether or not one is attached.
 */
package plugin.permission.handlers;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/** check {permission}: true when the app holds the permission. */
public final class CheckHandler extends ContactsMethodHandler {
    public ActivityPluginBinding activityBinding;

    public CheckHandler(Context context, ExecutorService executor, ActivityPluginBinding activityBinding) {
        super(context, executor);
        this.activityBinding = activityBinding;
    }

    public final void setActivityBinding(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        // requireNonNull throws when the call has no "permission" argument, so checkSelfPermission
        // never receives null.
        String permission = Objects.requireNonNull(ArgumentReader.readString(call, "permission"));
        // The application context is enough here because a grant belongs to the app as a whole,
        // not to one activity.
        postSuccess(result, ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }
}
