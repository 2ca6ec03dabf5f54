package com.obsavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import systemproviders.BlockedNumberProvider;
import systemproviders.ContactsProvider;
import systemproviders.MediaProvider;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android would (the system's providers, MainApplication, then the launcher
 * MainActivity) and plays the Dart side: delivers a call on a channel and waits for the reply,
 * answering the system's screens that the app opens on the way from {@link #screenAnswers}.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final BinaryMessenger messenger;
    /** The system's contacts provider (stubs/system-providers), registered at start. */
    public final ContactsProvider contacts;
    /**
     * What the user does on each system screen the app opens (a picker or the permission dialog),
     * in order: {@code picked URI}, {@code cancelled}, {@code granted} or {@code denied}.
     */
    public final Deque<String> screenAnswers = new ArrayDeque<>();

    private AppHarness(ContactsProvider contacts) {
        this.contacts = contacts;
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public static AppHarness start() {
        hostCrypto();
        Robolectric.setupContentProvider(BlockedNumberProvider.class, BlockedNumberContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The ring volume a device starts with (Robolectric's is 0, so a ringtone would stay silent);
        // the media player plays each sound the media provider holds, for its duration.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        try (Cursor sounds = RuntimeEnvironment.getApplication().getContentResolver().query(
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{"_id", "duration"}, null, null, null)) {
            while (sounds.moveToNext()) {
                Uri sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, sounds.getString(0));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                    new ShadowMediaPlayer.MediaInfo(sounds.getInt(1), 0));
            }
        }
        return new AppHarness(Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY));
    }

    /** The JCE provider an Android host carries (AES/ECB/PKCS7Padding, ...), which the test JVM lacks. */
    public static void hostCrypto() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Delivers one call on its channel as the Dart side would, and waits up to 10 s for the reply.
     * While the main looper has nothing to run, its clock moves on to its next delayed task (up to a
     * minute ahead), so that replies that the code delays arrive.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = messenger.getMethodCallHandler(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long clockBound = SystemClock.uptimeMillis() + 60_000;
        long deadline = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            looper.idle();
            runActivityStartedForResult();
            if (!reply.done) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // After 50 ms with nothing for the main thread, time passes to its next task.
                if (!looper.isIdle()) {
                    quiet = 0;
                } else if (++quiet == 10) {
                    quiet = 0;
                    long next = looper.getNextScheduledTaskTime().toMillis();
                    if (next > 0 && next <= clockBound) {
                        looper.idleFor(Duration.ofMillis(Math.max(next - SystemClock.uptimeMillis(), 100)));
                    }
                }
            }
        }
        return reply;
    }

    private ActivityController<? extends Activity> child;
    private Intent childIntent;
    private ShadowActivity.IntentForResult screen;

    /**
     * The host's part that Robolectric leaves out: an activity of the app that MainActivity started
     * for a result is created and run, and once it finishes its result goes back to MainActivity. A
     * system screen gets the next of {@link #screenAnswers} as its result: the permission dialog
     * grants (and the system holds the grant) or denies what was asked; a picked URI comes back as
     * the ringtone picker gives it (an extra) or as other pickers do (the data).
     */
    private void runActivityStartedForResult() {
        ShadowActivity main = shadowOf(controller.get());
        if (child == null) {
            ShadowActivity.IntentForResult next = main.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                // A system screen; one started with no request code wants no result.
                screen = next.requestCode >= 0 ? next : screen;
            } else if (next != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    childIntent = next.intent;
                    child = Robolectric.buildActivity(type, next.intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (screen != null && !screenAnswers.isEmpty()) {
            String[] answer = screenAnswers.poll().split("\\s+", 2);
            Intent asked = screen.intent;
            Intent data = null;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
                String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                boolean granted = answer[0].equals("granted");
                if (granted) {
                    shadowOf(controller.get().getApplication()).grantPermissions(permissions);
                }
                int[] results = new int[permissions.length];
                Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            } else if (answer[0].equals("picked")) {
                Uri picked = Uri.parse(answer[1]);
                data = RingtoneManager.ACTION_RINGTONE_PICKER.equals(asked.getAction())
                    ? new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked) : new Intent().setData(picked);
            }
            screen = null;
            main.receiveResult(asked, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        if (child != null && child.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(child.get());
            child = null;
            main.receiveResult(childIntent, shadow.getResultCode(), shadow.getResultIntent());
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
