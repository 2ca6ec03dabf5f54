/*
 * Robolectric tests for the scanner screen, run with native graphics so that bitmaps are actually
 * drawn and encoded to PNG. image() paints a ZXing QR code, or nothing, into a PNG and registers
 * its bytes under a content URI. pick() opens the screen, clicks the image button, answers the
 * GET_CONTENT picker with that URI, and waits until the screen finishes or shows a toast. The last
 * test starts the screen in camera-only mode and checks the picker's visibility and the torch's
 * layout rules.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.barcode.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The scanner screen decodes a code from a picked image and hands back its text and format. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    private Uri image(String name, String qrText) throws Exception {
        // The canvas is 160 by 160 and white; the BitMatrix is encoded at the same size, so each
        // matrix cell maps onto exactly one pixel, set black where the matrix is set.
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A null text leaves the image blank, with nothing in it to decode.
        if (qrText != null) {
            BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 160, 160);
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://scan.test/" + name);
        // Registers the bytes with the shadow content resolver, so opening an input stream on this
        // URI returns the PNG.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private CaptureActivity pick(Uri uri) throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)).setup().get();
        activity.findViewById(R.id.selectImageIv).performClick();
        // The button must have started an activity for result with ACTION_GET_CONTENT; its intent
        // is reused as the key for the reply.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Delivers the URI as the picker's OK result, as if the user had chosen the image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Alternates a 10 ms sleep with idling the main looper, for up to 500 rounds (about 5
        // seconds). It stops as soon as the screen is finishing or a toast exists, so work handed
        // back to the main thread gets run.
        for (int i = 0; i < 500 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void aPickedQrCodeIsTheResult() throws Exception {
        CaptureActivity activity = pick(image("qr.png", "https://applet.example/p?id=7"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text is returned in the result extra and the format name, QR_CODE, in
        // scanType.
        assertEquals("https://applet.example/p?id=7", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("QR_CODE", shadowOf(activity).getResultIntent().getStringExtra("scanType"));
    }

    @Test
    public void anImageWithoutACodeToastsAndStays() throws Exception {
        CaptureActivity activity = pick(image("blank.png", null));
        // A failed decode keeps the screen open and shows the scan-failed toast instead.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.fin_applet_scan_image_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraOnlyHidesThePickerAndCentresTheTorch() {
        // The flash feature is declared so the torch button is expected to be visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                        .putExtra("onlyFromCamera", true)).setup().get();
        // With onlyFromCamera set, the image picker button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.selectImageIv).getVisibility());
        View torch = activity.findViewById(R.id.flashlightIv);
        assertEquals(View.VISIBLE, torch.getVisibility());
        // getRules is indexed by rule verb. TRUE under CENTER_HORIZONTAL and 0 under START_OF mean
        // the torch is centred instead of being anchored beside the hidden picker.
        int[] rules = ((RelativeLayout.LayoutParams) torch.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(0, rules[RelativeLayout.START_OF]);
    }
}
