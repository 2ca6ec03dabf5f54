/*
 * Calls the canvas names of the service layer the way the bridge does and checks their answers and
 * the canvas's pixels. Each test opens a BridgeHost and closes it afterwards; the drawing tests
 * first create a 10x10 offscreen canvas "c1" through invokeCanvasApi, then read pixels from the
 * bitmap the canvas manager holds for that id. Draw actions travel as JSON lists of method and
 * data, synchronous names return their data in the answer, and failures are recognised by their
 * errMsg text.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.canvas.FinCanvasManager;
import com.syvonix.lib.applet.offscreen.OffscreenCanvas;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The canvas names of the service layer (CanvasModule) on an offscreen canvas of the newer engine,
 * called as the bridge calls them: drawn actions checked by the canvas's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptLog.class)
public class CanvasApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Fills a 4x4 square at the origin in opaque red, covering pixels 0 to 3 on each axis.
     */
    private static final String RED_FILL = "{\"canvasId\":\"c1\",\"actions\":["
            + "{\"method\":\"setFillStyle\",\"data\":[\"normal\",[255,0,0,255]]},"
            + "{\"method\":\"fillRect\",\"data\":[0,0,4,4]}]}";

    private void withCanvas() throws Exception {
        assertEquals("invokeCanvasApi:ok", host.call("invokeCanvasApi",
                "{\"method\":\"createOffscreenCanvas\",\"canvasId\":\"c1\",\"width\":10,\"height\":10}").getString("errMsg"));
    }

    private static Bitmap bitmapOf(BridgeHost host) {
        // Casts to OffscreenCanvas, so a canvas of another kind under "c1" would throw
        // ClassCastException.
        return ((OffscreenCanvas) FinCanvasManager.Companion.get(host.getActivity()).getCanvas("c1")).getBitmap();
    }

    @Test
    public void drawnActionsReachTheCanvasAndImageDataGoesBothWays() throws Exception {
        withCanvas();
        // The page sends the actions synchronously, then asks for their result.
        assertNull(host.sync("drawCanvas", RED_FILL));
        assertEquals("drawCanvas:ok", host.call("drawCanvas", RED_FILL).getString("errMsg"));
        assertEquals(Color.RED, bitmapOf(host).getPixel(3, 3));
        // (4,4) lies just outside the 4x4 fill and stays fully transparent.
        assertEquals(0, Color.alpha(bitmapOf(host).getPixel(4, 4)));

        // Robolectric's Bitmap.copyPixelsToBuffer copies nothing, so only the read's size is checked.
        JSONObject image = host.sync("drawCanvasSync",
                "{\"canvasId\":\"c1\",\"method\":\"getImageData\",\"data\":{\"x\":0,\"y\":0,\"width\":5,\"height\":1}}")
                .getJSONObject("data");
        assertEquals(5, image.getInt("width"));
        // 5x1 pixels at 4 bytes each (RGBA) give 20 bytes.
        assertEquals(20, Base64.decode(image.getString("data"), Base64.NO_WRAP).length);
        // a read from an offset that reaches past the edge gives the part inside the canvas
        assertEquals(4, host.sync("drawCanvasSync",
                "{\"canvasId\":\"c1\",\"method\":\"getImageData\",\"data\":{\"x\":6,\"y\":0,\"width\":10,\"height\":1}}")
                .getJSONObject("data").getInt("width"));

        // 2x2 pixels at 4 bytes each, all 255: opaque white.
        byte[] white = new byte[4 * 4];
        java.util.Arrays.fill(white, (byte) 255);
        assertEquals("drawCanvasSync:ok", host.sync("drawCanvasSync", "{\"canvasId\":\"c1\",\"method\":\"putImageData\","
                + "\"data\":{\"imgData\":{\"width\":2,\"height\":2,\"data\":\"" + Base64.encodeToString(white, Base64.NO_WRAP)
                + "\"},\"x\":6,\"y\":6}}").getString("errMsg"));
        // Placed at (6,6), the 2x2 block covers 6 to 7 on each axis, so (7,7) is white.
        assertEquals(Color.WHITE, bitmapOf(host).getPixel(7, 7));
    }

    @Test
    public void aFailingActionFailsTheDrawWithItsMessage() throws Exception {
        withCanvas();
        // putImageData whose data holds only x, with no image data.
        String bad = "{\"canvasId\":\"c1\",\"actions\":[{\"method\":\"putImageData\",\"data\":[{\"x\":0}]}]}";
        assertNull(host.sync("drawCanvas", bad));
        JSONObject answer = host.call("drawCanvas", bad);
        assertTrue(answer.getString("errMsg"), answer.getString("errMsg").startsWith("drawCanvas:fail putImageData"));
    }

    @Test
    public void textIsMeasuredAndTheCanvasExported() throws Exception {
        withCanvas();
        host.sync("drawCanvas", RED_FILL);
        JSONObject measured = host.sync("drawCanvasSync",
                "{\"canvasId\":\"c1\",\"method\":\"measureText\",\"data\":{\"font\":\"20px sans-serif\",\"text\":\"abc\"}}");
        assertTrue(measured.getJSONObject("data").getDouble("width") > 0);
        String url = host.sync("drawCanvasSync", "{\"canvasId\":\"c1\",\"method\":\"toDataURL\",\"data\":[\"image/png\"]}")
                .getString("data");
        // "iVBOR" is the base64 start of the PNG file signature.
        assertTrue(url, url.startsWith("data:image/png;base64,iVBOR"));

        JSONObject saved = host.call("invokeCanvasApi", "{\"method\":\"canvasToTempFilePath\",\"canvasId\":\"c1\",\"fileType\":\"jpg\"}");
        String path = saved.getString("tempFilePath");
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".jpg"));
        File file = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig())
                .getFileCompat(path.substring("finfile://".length()));
        assertTrue(file.length() > 0);
    }

    @Test
    public void namesWithoutTheirCanvasOrPageFail() throws Exception {
        // Without canvasId, invokeCanvasApi fails before any canvas is made.
        assertEquals("invokeCanvasApi:fail canvasId is null or empty",
                host.call("invokeCanvasApi", "{\"method\":\"createOffscreenCanvas\"}").getString("errMsg"));
        // Syncing with a canvas id that was never created answers a plain fail.
        assertEquals("drawCanvasSync:fail", host.sync("drawCanvasSync",
                "{\"canvasId\":\"none\",\"method\":\"toDataURL\",\"data\":[]}").getString("errMsg"));
        assertEquals("canvasMethod:fail", host.sync("canvasMethod", "{\"method\":\"x\"}").getString("errMsg"));
    }
}
