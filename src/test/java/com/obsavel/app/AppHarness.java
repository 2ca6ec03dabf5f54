package com.obsavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android would (MainApplication, then the launcher MainActivity) and plays the
 * Dart side: delivers a call on a channel and waits for the reply.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final BinaryMessenger messenger;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public static AppHarness start() {
        hostCrypto();
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The JCE provider an Android host carries (AES/ECB/PKCS7Padding, ...), which the test JVM lacks. */
    public static void hostCrypto() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Delivers one call on its channel as the Dart side would, and waits up to 10 s for the reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = messenger.getMethodCallHandler(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            runActivityStartedForResult();
            if (!reply.done) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return reply;
    }

    private ActivityController<? extends Activity> child;
    private Intent childIntent;

    /**
     * The host's part that Robolectric leaves out: an activity that MainActivity started for a
     * result is created and run, and once it finishes its result goes back to MainActivity.
     */
    private void runActivityStartedForResult() {
        if (child == null) {
            ShadowActivity.IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
            if (next == null || next.intent.getComponent() == null) {
                return;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                childIntent = next.intent;
                child = Robolectric.buildActivity(type, next.intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (child.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(child.get());
            child = null;
            shadowOf(controller.get()).receiveResult(childIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /** JSON text to what Flutter's codec hands native code: maps, lists, strings, numbers, booleans. */
    public static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A channel reply: a value, an error or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) {
                return "no reply";
            } else if (notImplemented) {
                return "not implemented";
            } else if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return "value " + value;
        }
    }
}
