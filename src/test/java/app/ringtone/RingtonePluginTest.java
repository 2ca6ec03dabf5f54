package app.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The yy_ringtone channel, as MainActivity registers it, over a stand-in of the system's media provider. */
@RunWith(RobolectricTestRunner.class)
public class RingtonePluginTest {
    private static final String CHANNEL = "yy_ringtone";
    private static final String INTERNAL = "content://media/internal/audio/media";
    private FakeMediaProvider media;
    private AppHarness app;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        app = AppHarness.start();
    }

    /** A sound on the device: its media row and a playable file. */
    private Uri addSound(long id, String title) {
        media.rows.add(new Object[]{id, title});
        Uri uri = Uri.parse(INTERNAL + "/" + id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
            new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return uri;
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void defaultRingtoneIsTheSettingsUriAndNeedsAType() {
        assertEquals("content://settings/system/alarm_alert",
            app.call(CHANNEL, "getDefaultRingtone", args("type", "alarm")).value);
        AppHarness.Reply missing = app.call(CHANNEL, "getDefaultRingtone", args());
        assertEquals("flutter_contacts_error", missing.errorCode);
        assertTrue(missing.errorMessage.startsWith("Failed to handle getDefaultRingtone: "));
    }

    @Test
    public void infoCarriesTheTitleUnlessMetadataIsDeclined() {
        addSound(7, "Bells");

        Map<?, ?> info = (Map<?, ?>) app.call(CHANNEL, "getRingtoneInfo", args("ringtoneUri", INTERNAL + "/7")).value;
        assertEquals(INTERNAL + "/7", info.get("uri"));
        assertEquals("Bells", info.get("title"));
        assertTrue(info.containsKey("albumArt"));

        Map<?, ?> bare = (Map<?, ?>) app.call(CHANNEL, "getRingtoneInfo",
            args("ringtoneUri", INTERNAL + "/7", "withMetadata", false)).value;
        assertEquals(1, bare.size());
    }

    @Test
    public void listGivesEachRingtoneItsOwnUri() {
        addSound(7, "Bells");
        addSound(8, "Chimes");

        List<?> list = (List<?>) app.call(CHANNEL, "getRingtones", args("type", "ringtone", "withMetadata", true)).value;

        assertTrue(media.selection.contains("is_ringtone"));
        assertEquals(2, list.size());
        Map<?, ?> first = (Map<?, ?>) list.get(0);
        assertEquals(INTERNAL + "/7", first.get("uri"));
        assertEquals("Bells", first.get("title"));
        assertEquals(INTERNAL + "/8", ((Map<?, ?>) list.get(1)).get("uri"));
        // Without metadata only the URIs are sent.
        Map<?, ?> plain = (Map<?, ?>) ((List<?>) app.call(CHANNEL, "getRingtones", args("type", "ringtone")).value).get(0);
        assertEquals(1, plain.size());
    }

    @Test
    public void pickAnswersWithThePickedUriOrNullWhenCancelled() {
        Activity activity = app.controller.get();
        ShadowActivity shadow = shadowOf(activity);

        AppHarness.Reply picked = startCall("pickRingtone", args("type", "notification", "existingUri", INTERNAL + "/7"));
        ShadowActivity.IntentForResult started = awaitPicker(shadow);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(Uri.parse(INTERNAL + "/7"), started.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Intent data = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(INTERNAL + "/8"));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
        idleUntil(picked);
        assertEquals(INTERNAL + "/8", picked.value);

        AppHarness.Reply cancelled = startCall("pickRingtone", args("type", "ringtone"));
        shadow.receiveResult(awaitPicker(shadow).intent, Activity.RESULT_CANCELED, null);
        idleUntil(cancelled);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
    }

    @Test
    public void stopStopsTheRingtoneThatPlayStarted() {
        Uri uri = addSound(7, "Bells");
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        AppHarness.Reply played = app.call(CHANNEL, "playRingtone", args("ringtoneUri", uri.toString()));
        assertTrue(played.done);
        assertNull(played.errorCode);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        assertTrue(app.call(CHANNEL, "stopRingtone", null).done);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // A sound with no file can't be loaded.
        assertEquals("Failed to load ringtone", app.call(CHANNEL, "playRingtone", args("ringtoneUri", INTERNAL + "/99")).errorMessage);
    }

    @Test
    public void setDefaultWritesTheSystemSetting() {
        AppHarness.Reply reply = app.call(CHANNEL, "setDefaultRingtone", args("type", "ringtone", "ringtoneUri", INTERNAL + "/8"));

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals(INTERNAL + "/8",
            Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    @Config(shadows = SettingsWithoutWriteGrant.class)
    public void setDefaultWithoutTheWriteSettingsGrantFails() {
        AppHarness.Reply reply = app.call(CHANNEL, "setDefaultRingtone", args("type", "ringtone", "ringtoneUri", INTERNAL + "/8"));

        assertEquals("flutter_contacts_error", reply.errorCode);
        assertTrue(reply.errorMessage.startsWith("Failed to handle setDefaultRingtone: "));
        assertTrue(reply.errorMessage.contains(Manifest.permission.WRITE_SETTINGS));
    }

        private AppHarness.Reply startCall(String method, Object arguments) {
        AppHarness.Reply reply = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    private static ShadowActivity.IntentForResult awaitPicker(ShadowActivity shadow) {
        long deadline = System.currentTimeMillis() + 5_000;
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return started;
    }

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
            throw new SecurityException(RuntimeEnvironment.getApplication().getPackageName()
                + " was not granted  this permission: " + Manifest.permission.WRITE_SETTINGS + ".");
        }
    }

    /** Stands in for the system's media provider, which Robolectric lacks: audio rows of _id and title. */
    public static class FakeMediaProvider extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();
        String selection;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().equals(INTERNAL)) {
                this.selection = selection;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.toString().startsWith(INTERNAL)) {
                return cursor;
            }
            String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
            for (Object[] row : rows) {
                if (id != null && !id.equals(String.valueOf(row[0]))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals("_id") ? row[0] : projection[i].startsWith("title") ? row[1] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
