/*
 * Tests AppletWebChromeClient on a set-up ComponentActivity with a WebKitWebViewImpl page.
 * Full-screen video goes into a FullscreenContainer on the decor view in landscape and is removed
 * again with the earlier orientation restored. Alerts, database quota, capture permissions,
 * progress and title are passed straight through. Geolocation prompts end refused, either by the
 * system permission result or by the dialog's negative button. File inputs start a picker activity
 * and receive its result through onActivityResult. JUnit builds a new instance for each test
 * method, so these fields start fresh every time.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.lib.applet.webview.JsResult;
import com.syvonix.lib.applet.webview.WebKitWebViewImpl;
import com.syvonix.lib.applet.client.FinAppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The HTML page's chrome client: full-screen video, page dialogs, quota, permissions, file inputs. */
@RunWith(RobolectricTestRunner.class)
public class FinHTMLWebChromeClientTest {
    /**
     * The activity is fully set up so that its window and decor view exist for the full-screen
     * layer, and so its permission requests can be read from the shadow.
     */
    private final ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    private final AppletWebChromeClient client = new AppletWebChromeClient(activity);
    private final IWebView page = new WebKitWebViewImpl(activity, new FinAppConfig(), false, null);

    @Test
    public void aPageVideoGoesFullScreenInLandscapeAndBack() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's child count before the video is kept so the test can show that hiding
        // removes the layer and nothing else.
        int children = decor.getChildCount();
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        // The first view's hide callback stays silent while that view shows; it fires on
        // onHideCustomView, after the refused second view's callback.
        client.onShowCustomView(video, () -> hidden.add("first"));
        View layer = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(layer instanceof FullscreenContainer);
        assertSame(video, ((ViewGroup) layer).getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A second custom view while one shows is told it is hidden at once.
        client.onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        client.onHideCustomView();
        assertEquals(children, decor.getChildCount());
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void alertsQuotaPermissionsProgressAndTitle() {
        // An alert is confirmed for the page.
        boolean[] confirmed = {false};
        client.onJsAlert(page, "https://a.example", "hi", new JsResult() {
            @Override public void cancel() { }
            @Override public void confirm() { confirmed[0] = true; }
        });
        assertTrue(confirmed[0]);

        // The database quota asked for is twice the total.
        long[] quota = {0};
        // The arguments are current quota 1, estimated size 2 and total quota 100. The updater
        // receives 2 × 100 = 200, and the first two numbers do not enter the result.
        client.onExceededDatabaseQuota("u", "db", 1, 2, 100, q -> quota[0] = q);
        assertEquals(200, quota[0]);

        // Camera and microphone capture, once the app holds both permissions, are granted.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String[]> granted = new ArrayList<>();
        client.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://a.example"); }
            @Override public String[] getResources() { return asked; }
            @Override public void grant(String[] resources) { granted.add(resources); }
            @Override public void deny() { granted.add(null); }
        });
        assertEquals(1, granted.size());
        assertArrayEquals(asked, granted.get(0));

        List<String> told = new ArrayList<>();
        // Progress and title are reported to the callback set here, in the order the client
        // receives them.
        client.setCallback$obsavel_app(new FinHTMLWebChromeClient.Callback() {
            @Override public void onProgressChanged(IWebView view, int newProgress) { told.add("progress " + newProgress); }
            @Override public void onTitleReceived(IWebView view, String title) { told.add("title " + title); }
        });
        client.onProgressChanged(page, 60);
        client.onReceivedTitle(page, "Page");
        assertEquals(List.of("progress 60", "title Page"), told);
    }

    @Test
    public void aPageLocationRequestIsAnsweredWhenTheUserRefusesIt() {
        List<String> answers = new ArrayList<>();
        // the system permission refused
        client.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        // The client asks the activity for location permissions. The test reads that request from
        // the shadow and returns a denial for both under the same request code, and the client
        // then answers the page's callback with allow false.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("https://a.example false"), answers);

        // the permission held, the dialog's disallow button
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        client.onGeolocationPermissionsShowPrompt("https://b.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://a.example false", "https://b.example false"), answers);
    }

    @Test
    public void aFileInputOpensThePickerAndGetsWhatWasPicked() {
        List<Uri[]> picked = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // onShowFileChooser returns true, taking over the file input, and starts an activity for a
        // result with the GET_CONTENT action.
        assertTrue(client.onShowFileChooser(page, picked::add, params));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, opened.getAction());

        Uri file = Uri.parse("content://files/1");
        // The result is routed by FinHTMLWebViewFilePicker.REQUEST_CODE, and the data URI of an OK
        // result reaches the page's callback as a one-element array.
        client.onActivityResult(FinHTMLWebViewFilePicker.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));

        // A cancelled picker gives the page nothing.
        client.onShowFileChooser(page, picked::add, params);
        // The chooser was opened again first, so this cancelled result with no intent answers the
        // new pending callback with null rather than an empty array.
        client.onActivityResult(FinHTMLWebViewFilePicker.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }
}
