/*
 * Connects the Flutter channel yy_face to a liveness screen and to a face-video decrypt helper.
 * The engine attach installs the call handler. The activity attach stores the binding and
 * registers this object for activity results, and startFace cannot run without that binding.
 * startFace keeps its Dart reply in pending until onActivityResult sees REQUEST_FACE, so only one
 * check can run at a time. That result's extras are then copied into a map and sent back.
 */
package com.obsavel.plugin.yy_face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The face-liveness start on channel yy_face: startFace {biz_token, host, url_path} starts
 * RenlaRelFaceActivity for a result and replies with its result extras as a map;
 * decryptFaceVideo {path, key} replies with the first video file of a liveness archive.
 */
public final class FacePlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Lets onActivityResult pick out its own launch; results with any other code are left to other
     * listeners.
     */
    static final int REQUEST_FACE = 0x7f0a;
    private MethodChannel channel;
    private ActivityPluginBinding activityBinding;
    /**
     * Dart reply of the running startFace, held from launch until the result arrives; a non-null
     * value is what makes a second call fail with BUSY.
     */
    private MethodChannel.Result pending;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_face");
        channel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("startFace".equals(call.method)) {
            // activityBinding is null before attach and after any detach, including the gap during
            // a configuration change.
            Activity activity = activityBinding == null ? null : activityBinding.getActivity();
            if (activity == null) {
                result.error("NO_ACTIVITY", "yy_face needs a foreground activity", null);
                return;
            }
            if (pending != null) {
                result.error("BUSY", "a face check is already running", null);
                return;
            }
            // Set before launching so the result listener can find the reply.
            pending = result;
            Intent intent = new Intent(activity, RenlaRelFaceActivity.class);
            // A missing channel argument becomes a null extra rather than an error.
            intent.putExtra(RenlaRelFaceActivity.EXTRA_BIZ_TOKEN, (String) call.argument("biz_token"));
            intent.putExtra(RenlaRelFaceActivity.EXTRA_HOST, (String) call.argument("host"));
            intent.putExtra(RenlaRelFaceActivity.EXTRA_URL_PATH, (String) call.argument("url_path"));
            activity.startActivityForResult(intent, REQUEST_FACE);
        } else if ("decryptFaceVideo".equals(call.method)) {
            String path = call.argument("path");
            String key = call.argument("key");
            // When either argument is missing, the reply is null and the helper is not called.
            result.success(path == null || key == null ? null : RenlaRelFaceHelper.decryptAndLogFaceVideo(path, key));
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets other registered listeners handle the result; a REQUEST_FACE result
        // with no pending reply is ignored too.
        if (requestCode != REQUEST_FACE || pending == null) {
            return false;
        }
        Map<String, Object> reply = new HashMap<>();
        // A result with no intent, such as a cancel, gives an empty map; resultCode itself is
        // never sent to Dart.
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                reply.put(key, extras.get(key));
            }
        }
        // Cleared before replying so a startFace issued from the reply is not rejected as BUSY.
        MethodChannel.Result result = pending;
        pending = null;
        result.success(reply);
        return true;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        // Without this registration onActivityResult is never called and pending stays set.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach; pending survives and the reattach
        // registers the listener again.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        activityBinding = null;
    }
}
