/*
 * Drives the screen APIs through a BridgeHost opened before and closed after each test. Brightness
 * and keep-screen-on are checked against the host activity's window attributes. The screenshot
 * listener is checked by registering MediaStand at the media store authority and granting
 * READ_MEDIA_IMAGES. A change is then fired on the external images URI and the listener's event is
 * awaited.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.syvonix.lib.applet.ScriptLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** Screen brightness, keep-screen-on and the screenshot listener, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ScreenApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /** Stands in for the system's media store: its newest image is a screenshot. */
    public static final class MediaStand extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one row for any query, filled in the order of the projection asked for. A
            // projection must therefore list exactly two columns, or MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Pictures/Screenshots/Screenshot_1.png", "Screenshot_1.png"});
            return cursor;
        }

        /**
         * Writes play no part in the test; each write method returns null or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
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

    @Test
    public void brightnessIsClampedAndTheScreenKeptOn() throws Exception {
        // The call fails with no value. 1.5 is out of range and is stored as 1.0, which
        // getScreenBrightness then reports.
        assertEquals("setScreenBrightness:fail", host.call("setScreenBrightness", "{}").getString("errMsg"));
        assertEquals("setScreenBrightness:ok", host.call("setScreenBrightness", "{\"value\":1.5}").getString("errMsg"));
        assertEquals(1.0, host.call("getScreenBrightness", "{}").getDouble("value"), 0.001);
        host.call("setScreenBrightness", "{\"value\":0.25}");
        // 0.25 lands as-is in the window's screenBrightness attribute.
        assertEquals(0.25f, host.getActivity().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("setKeepScreenOn:ok", host.call("setKeepScreenOn", "{\"keepScreenOn\":true}").getString("errMsg"));
        // The flag bit is set on the host window once setKeepScreenOn true succeeds.
        assertNotEquals(0, host.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aNewScreenshotIsReportedWhileListening() throws Exception {
        // Registers MediaStand under MediaStore.AUTHORITY, so queries against media URIs reach it.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        Shadows.shadowOf(host.getActivity().getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("enableUserCaptureScreenListener:ok",
                host.call("enableUserCaptureScreenListener", "{\"enable\":true}").getString("errMsg"));
        // The change on the images URI triggers the listener. Its event is recorded as the name
        // followed by an empty JSON object.
        host.getActivity().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("onUserCaptureScreen {}", host.awaitEvent("onUserCaptureScreen"));
        // Disables the listener before the host is closed.
        host.call("enableUserCaptureScreenListener", "{\"enable\":false}");
    }
}
