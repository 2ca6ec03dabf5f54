/*
 * Answers the request call by checking each listed permission. When all of them are already held,
 * it replies at once; otherwise it keeps the caller's Result and asks the system through the
 * current activity. The system's answer arrives in onRequestPermissionsResult, which this class
 * receives because setActivityBinding registers it as a listener on the binding. pendingResult
 * links the two methods and allows only one request to wait at a time.
 */
package plugin.permission.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import channel.support.ArgumentReader;
import channel.support.ContactsMethodHandler;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * request {permissions}: asks the system for the permissions not yet held and answers each
 * permission's grant, as a map from the permission to true or false.
 */
public final class RequestHandler extends ContactsMethodHandler implements PluginRegistry.RequestPermissionsResultListener {
    /**
     * Passed to requestPermissions and checked in the callback; a result carrying any other code
     * is left to other listeners by returning false.
     */
    public static final int REQUEST_CODE = 1002;

    public ActivityPluginBinding activityBinding;
    /**
     * Non-null from the moment dispatch hands a request to the system until the matching callback
     * replies.
     */
    public MethodChannel.Result pendingResult;

    public RequestHandler(Context context, ExecutorService executor, ActivityPluginBinding activityBinding) {
        super(context, executor);
        // Goes through the setter so the listener is registered on the first binding too; the
        // field is still null then, so nothing is removed.
        setActivityBinding(activityBinding);
    }

    /** Moves the permission-result listener from the old binding to the new one. */
    public final void setActivityBinding(ActivityPluginBinding binding) {
        // Removing from the old binding first stops a departed activity from delivering results
        // here; a null binding leaves the handler with no listener at all.
        if (activityBinding != null) activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = binding;
        if (binding != null) binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        // Read once, so the null check and getActivity act on the same binding even if a rebind
        // happens meanwhile.
        ActivityPluginBinding binding = activityBinding;
        Activity activity = binding != null ? binding.getActivity() : null;
        if (activity == null) {
            postError(result, "No activity available");
            return;
        }

        List<String> permissions = Objects.requireNonNull(ArgumentReader.getArgument(call, "permissions"));
        // LinkedHashMap keeps the order of the asked list; a permission listed twice ends up as
        // one key.
        Map<String, Boolean> grants = new LinkedHashMap<>();
        boolean allGranted = true;
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
            grants.put(permission, granted);
            // For example, with one permission held and one not, grants maps them to true and
            // false, and allGranted turns false. An empty list leaves allGranted true, so the
            // reply is an empty map.
            allGranted &= granted;
        }
        // Nothing to ask: answered at once, without the system dialog.
        if (allGranted) {
            postSuccess(result, grants);
            return;
        }

        // A second request while one is waiting is refused, so the waiting caller keeps its answer.
        if (pendingResult != null) {
            postError(result, "A permission request is already in progress");
            return;
        }
        // Stored before the dialog is posted, so a result can never arrive with no Result to
        // answer. The whole list is requested, held permissions included.
        pendingResult = result;
        getHandler().post(() -> ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE));
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No pending caller means the result was already answered or was never ours, so it is left
        // to other listeners.
        if (requestCode != REQUEST_CODE) return false;
        MethodChannel.Result pending = pendingResult;
        if (pending == null) return false;
        // Cleared before replying, so the next request can start even while this reply is in
        // flight.
        pendingResult = null;

        Map<String, Boolean> grants = new LinkedHashMap<>();
        // The loop is bounded by both arrays. An interrupted request comes back with empty arrays,
        // and the reply is then an empty map.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            grants.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        postSuccess(pending, grants);
        return true;
    }
}
