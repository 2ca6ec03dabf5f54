/*
 * Each test builds the applet home screen, writes a 200x100 picture to its cache, red on the left
 * half and blue on the right, and calls startImageEdit to open ImageEditeActivity for a result
 * with request code 7. The started intent is read back and used to build the editor, and clicks
 * then drive it. result() checks the reply: an OK code, a saved image whose decoded size matches
 * the reported width and height, a finfile tmp path, and a finishing editor. Native graphics mode
 * keeps real pixels so the colour checks work.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The image editor, started for a result from the applet screen (opened with the SDK
 * launcher's intent, behind the sdk-key check): a fixed crop gives the framed part at once; the
 * preview gives the picture as it is, or as cropped and turned; cancel gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditeActivityTest {

    private Activity open(String mode, String scale) throws Exception {
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();

        // red on the left, blue on the right
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The rectangle spans x 100 to 200, so a pixel's colour shows which half of the original
        // it came from.
        new android.graphics.Canvas(picture).drawRect(100, 0, 200, 100, blue());
        File file = new File(home.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The edited output is written under this separate edits directory.
        File cacheDir = new File(home.getCacheDir(), "edits");
        // Mode and ratio are passed through to the editor: "fixedCrop" with a ratio such as "1:1",
        // or "unFixedCrop" with an empty ratio.
        IntentsKt.startImageEdit(home, 7, "demo", file.getAbsolutePath(), cacheDir.getAbsolutePath(), mode, scale);
        // The editor must be started for a result with the same request code that was passed in.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        return Robolectric.buildActivity(ImageEditeActivity.class, started.intent).setup().visible().get();
    }

    private static android.graphics.Paint blue() {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.BLUE);
        return paint;
    }

    /**
     * Loose thresholds allow for blended pixels where a crop or rotation resamples the edges.
     */
    private static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private static boolean blue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    private Bitmap result(Activity editor) {
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        Intent data = Shadows.shadowOf(editor).getResultIntent();
        String path = data.getStringExtra("absolutePath");
        assertTrue(data.getStringExtra("tempFilePath").startsWith("finfile://tmp_"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The reported size must match the decoded file.
        assertEquals(saved.getWidth(), data.getIntExtra("imageWith", 0));
        assertEquals(saved.getHeight(), data.getIntExtra("imageHeight", 0));
        assertTrue(editor.isFinishing());
        return saved;
    }

    @Test
    public void aFixedCropGivesTheFramedPartAtOnce() throws Exception {
        Activity editor = open("fixedCrop", "1:1");
        editor.findViewById(R.id.iv_done).performClick();
        Bitmap saved = result(editor);
        // the picture's height, its middle square
        assertEquals(100, saved.getHeight());
        assertEquals(100, saved.getWidth());
        // Example: a 1:1 crop of 200x100 keeps the full height of 100 and the middle square from x
        // 50 to 150. Saved x 10 is original x 60 (red) and saved x 90 is original x 140 (blue).
        assertTrue(red(saved.getPixel(10, 50)) && blue(saved.getPixel(90, 50)));
    }

    @Test
    public void thePreviewGivesThePictureAsItIsOrAsCroppedAndTurned() throws Exception {
        // An unfixed crop opens on a preview. Done there, without editing, returns the whole
        // 200x100 picture.
        Activity editor = open("unFixedCrop", "");
        editor.findViewById(R.id.tv_done).performClick();
        Bitmap saved = result(editor);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());

        editor = open("unFixedCrop", "");
        editor.findViewById(R.id.iv_edit).performClick();
        // Idling lets the switch to the edit panel take place before its visibility is checked.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.ll_image_edit).getVisibility());
        editor.findViewById(R.id.iv_rotate).performClick();
        // Once the picture is rotated, the reset button shows as selected.
        assertTrue(editor.findViewById(R.id.iv_reset).isSelected());
        // Done in the edit panel goes back to the preview; the preview's own done then saves the
        // result.
        editor.findViewById(R.id.iv_done).performClick();
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.ll_image_show).getVisibility());
        editor.findViewById(R.id.tv_done).performClick();
        saved = result(editor);
        // turned a quarter: the left half (red) is now on top
        assertTrue(saved.getWidth() < 200);
        // After a quarter turn the red left half sits at the top and the blue right half at the
        // bottom, which is checked down the middle column.
        assertTrue(red(saved.getPixel(saved.getWidth() / 2, 2)));
        assertTrue(blue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 3)));
    }

    @Test
    public void cancelGivesNothing() throws Exception {
        Activity editor = open("unFixedCrop", "");
        editor.findViewById(R.id.tv_cancel).performClick();
        // Cancel finishes with RESULT_CANCELED, and no saved image is read.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }
}
