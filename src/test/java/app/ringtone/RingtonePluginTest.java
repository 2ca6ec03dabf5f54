/*
 * Sends method calls over the yy_ringtone channel through AppHarness and checks the replies
 * against Robolectric's media provider, MediaPlayer, settings and activity shadows. Each reply
 * records a value, a done flag and an error code and message. Listing and info calls return maps
 * with uri and, with metadata, title and albumArt. Playback starts and stops a MediaPlayer, and
 * defaults are read from and written to Settings.System. Picking starts the system ringtone picker
 * for a result, so those tests call the handler directly and poll the main looper until the reply
 * arrives.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.obsavel.app.AppHarness;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The yy_ringtone channel, as MainActivity registers it, over the system's media provider (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RingtonePluginTest {
    private static final String CHANNEL = "yy_ringtone";
    /**
     * Base of the internal audio table; sounds are addressed as INTERNAL + "/id".
     */
    private static final String INTERNAL = "content://media/internal/audio/media";
    private AppHarness app;

    @Before
    public void setUp() {
        // A fresh harness for each test.
        app = AppHarness.start();
    }

    /**
     * Pairs alternating keys and values, so args("type", "alarm") gives {type=alarm}. An odd count
     * throws on the last key, and a key that is not a String fails the cast.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void ringtonesAreListedOneIsReadPlayedAndStopped() {
        // With withMetadata, each entry has uri and title. The two ringtone-type sounds come back
        // in id order.
        List<?> list = (List<?>) app.call(CHANNEL, "getRingtones", args("type", "ringtone", "withMetadata", true)).value;
        assertEquals(2, list.size());
        assertEquals(INTERNAL + "/1", ((Map<?, ?>) list.get(0)).get("uri"));
        assertEquals("Bells", ((Map<?, ?>) list.get(0)).get("title"));
        assertEquals(INTERNAL + "/2", ((Map<?, ?>) list.get(1)).get("uri"));
        assertEquals("Chimes", ((Map<?, ?>) list.get(1)).get("title"));

        // No withMetadata is passed, yet the info includes title and an albumArt key, whose value
        // may be null.
        Map<?, ?> info = (Map<?, ?>) app.call(CHANNEL, "getRingtoneInfo", args("ringtoneUri", INTERNAL + "/3")).value;
        assertEquals(INTERNAL + "/3", info.get("uri"));
        assertEquals("Ping", info.get("title"));
        assertTrue(info.containsKey("albumArt"));

        List<MediaPlayer> players = new ArrayList<>();
        // The create listener captures every MediaPlayer made, so players.get(0) is the one
        // playRingtone created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppHarness.Reply played = app.call(CHANNEL, "playRingtone", args("ringtoneUri", INTERNAL + "/1"));
        assertTrue(played.done);
        assertNull(played.errorCode);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(app.call(CHANNEL, "stopRingtone", null).done);
        // After stopRingtone, that player is no longer in the started state.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void withoutMetadataOnlyTheUrisAreSent() {
        List<?> alarms = (List<?>) app.call(CHANNEL, "getRingtones", args("type", "alarm")).value;
        // For alarms only /4 is listed, and without withMetadata each entry is a map holding just
        // uri.
        assertEquals(Collections.singletonList(Collections.singletonMap("uri", INTERNAL + "/4")), alarms);
        Map<?, ?> bare = (Map<?, ?>) app.call(CHANNEL, "getRingtoneInfo", args("ringtoneUri", INTERNAL + "/3", "withMetadata", false)).value;
        // With withMetadata false, only the uri key remains.
        assertEquals(1, bare.size());
    }

    @Test
    public void aSoundTheMediaProviderLacksCannotBePlayed() {
        // /99 is not in the media provider, so playback fails with this message.
        assertEquals("Failed to load ringtone", app.call(CHANNEL, "playRingtone", args("ringtoneUri", INTERNAL + "/99")).errorMessage);
    }

    @Test
    public void defaultRingtoneIsTheSettingsUriAndNeedsAType() {
        // The default is the settings URI that points at the chosen sound, not the sound's own
        // media URI.
        assertEquals("content://settings/system/alarm_alert",
            app.call(CHANNEL, "getDefaultRingtone", args("type", "alarm")).value);
        AppHarness.Reply missing = app.call(CHANNEL, "getDefaultRingtone", args());
        // Failures are reported under this code, with the method's name at the start of the
        // message.
        assertEquals("flutter_contacts_error", missing.errorCode);
        assertTrue(missing.errorMessage.startsWith("Failed to handle getDefaultRingtone: "));
    }

    @Test
    public void pickAsksThePickerForTheTypeAndExistingUriAndACancelAnswersNull() {
        // The harness activity launches the picker, so its shadow records the start.
        ShadowActivity shadow = shadowOf(app.controller.get());

        // The reply is returned before the picker answers, so it is not done yet.
        AppHarness.Reply cancelled = startCall("pickRingtone", args("type", "notification", "existingUri", INTERNAL + "/3"));
        ShadowActivity.IntentForResult started = awaitPicker(shadow);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        // "notification" maps to TYPE_NOTIFICATION; -1 would mean the extra was missing.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(Uri.parse(INTERNAL + "/3"), started.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // Cancelling with no data should answer the call with null.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idleUntil(cancelled);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
    }

    @Test
    public void aSecondPickAnswersTheWaitingFirstWithNull() {
        ShadowActivity shadow = shadowOf(app.controller.get());
        AppHarness.Reply first = startCall("pickRingtone", args("type", "ringtone"));
        awaitPicker(shadow);

        // A second pick while the first still waits answers the first with null; the second is
        // left pending.
        startCall("pickRingtone", args("type", "ringtone"));
        awaitPicker(shadow);
        idleUntil(first);
        assertTrue(first.done);
        assertNull(first.value);
    }

    @Test
    public void setDefaultWritesTheSystemSetting() {
        AppHarness.Reply reply = app.call(CHANNEL, "setDefaultRingtone", args("type", "ringtone", "ringtoneUri", INTERNAL + "/2"));

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        // The given URI string is written to Settings.System.RINGTONE.
        assertEquals(INTERNAL + "/2",
            Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE));
    }

    /**
     * The shadow below makes writing the setting throw SecurityException.
     */
    @Test
    @Config(shadows = SettingsWithoutWriteGrant.class)
    public void setDefaultWithoutTheWriteSettingsGrantFails() {
        AppHarness.Reply reply = app.call(CHANNEL, "setDefaultRingtone", args("type", "ringtone", "ringtoneUri", INTERNAL + "/2"));

        assertEquals("flutter_contacts_error", reply.errorCode);
        assertTrue(reply.errorMessage.startsWith("Failed to handle setDefaultRingtone: "));
        // The error message carries the exception's text, so the permission name appears in it.
        assertTrue(reply.errorMessage.contains(Manifest.permission.WRITE_SETTINGS));
    }

    /**
     * Calls the handler directly with a fresh Reply and returns at once, so the test can answer
     * the picker before the reply is done.
     */
    private AppHarness.Reply startCall(String method, Object arguments) {
        AppHarness.Reply reply = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Polls for up to 5 s, idling the main looper and yielding to other threads on each pass,
     * until a start-for-result shows up. Returns null on timeout.
     */
    private static ShadowActivity.IntentForResult awaitPicker(ShadowActivity shadow) {
        long deadline = System.currentTimeMillis() + 5_000;
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult removes the entry it returns, so a second call waits for
        // a new start.
        while ((started = shadow.getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return started;
    }

    /**
     * Same polling loop, ending when the reply is done. On timeout it returns quietly and leaves
     * the following assertions to fail.
     */
    private static void idleUntil(AppHarness.Reply reply) {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Stands in for the system's settings provider on a device where the app lacks the WRITE_SETTINGS grant. */
    @Implements(Settings.System.class)
    public static class SettingsWithoutWriteGrant extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static boolean putString(ContentResolver resolver, String name, String value) {
            // The exception text names the package and the WRITE_SETTINGS permission.
            throw new SecurityException(RuntimeEnvironment.getApplication().getPackageName()
                + " was not granted  this permission: " + Manifest.permission.WRITE_SETTINGS + ".");
        }
    }
}
