/*
 * Drives the 2D canvas of a page end to end under Robolectric with native graphics. Before each
 * test a fresh host inserts a 100 x 100 canvas with id c1. The test sends its steps through
 * drawCanvas, drawCanvasSync or invokeCanvasApi and reads back the view's bitmap, and the host is
 * closed after each test. Steps are written as single-quoted JSON that json() rewrites before
 * sending. RED and BOX are the shared fill-colour and square steps. Calls that must answer while
 * the main thread runs go through syncOffMain, and the last tests cover the offscreen canvas and
 * placing and removing canvases on the page.
 */
package com.syvonix.lib.applet.page.components.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.canvas.FinCanvasManager;
import com.syvonix.lib.applet.surface.SurfaceCanvasView;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView;
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * The 2D canvas of a launched applet's page (behind the sdk-key check): the page inserts it
 * (insertCanvas, 100 x 100 at density 1, so logical units are pixels), the service layer draws on it
 * (drawCanvas, drawCanvasSync, invokeCanvasApi) as its script does; checked by the pixels drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptLog.class)
public class Canvas2DTest {
    /**
     * Opaque red as RGBA components from 0 to 255; tests that use it expect exactly Color.RED
     * where it fills.
     */
    private static final String RED = "{method:'setFillStyle',data:['normal',[255,0,0,255]]}";
    /**
     * A 30-unit square from (10,10), so with no transform it covers pixels 10 to 39 on both axes;
     * tests probe inside at 15 or 20 and outside at 5, 45 or beyond.
     */
    private static final String BOX = "{method:'fillPath',data:[{method:'rect',data:[10,10,30,30]}]}";

    private BridgeHost host;
    /**
     * Found by tag in insertTheCanvas; draw reads its bitmap after every call.
     */
    private Canvas2DView view;

    @Before
    public void insertTheCanvas() throws Exception {
        host = new BridgeHost();
        // Left and top 0 with width and height 100 make canvas coordinates equal pixel
        // coordinates; nothing else runs unless the page answers insertCanvas:ok.
        assertEquals("insertCanvas:ok", host.callPage("insertCanvas",
                "{\"canvasId\":\"c1\",\"type\":\"2d\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":100}}").getString("errMsg"));
        // The canvas view is tagged with its canvasId, here c1.
        view = host.page().findViewWithTag("c1");
        // Sized by hand to the inserted 100 x 100, so the bitmap's pixel coordinates match the
        // positions the tests probe.
        view.layout(0, 0, 100, 100);
    }

    @After
    public void close() {
        // Releases the host built in insertTheCanvas; the next test builds its own.
        host.close();
    }

    private static String json(String text) {
        // Every single quote becomes a double quote, so steps can be written without escaping; a
        // step must therefore never hold an apostrophe inside a string value.
        return text.replace('\'', '"');
    }

    /** The service layer's drawCanvas of [actions] on the page's canvas (kept steps with [reserve]); the canvas's pixels. */
    private Bitmap draw(boolean reserve, String... actions) throws Exception {
        // Joins the steps with commas into one actions array, so draw(RED, BOX) sends two steps
        // for canvas c1.
        JSONObject answer = host.call("drawCanvas", json("{canvasId:'c1',reserve:" + reserve + ",actions:[" + String.join(",", actions) + "]}"));
        assertEquals("drawCanvas:ok", answer.getString("errMsg"));
        // Read straight after the answer; tests that load an image or pattern instead wait with
        // idleUntil for a pixel to change.
        return view.getBitmap();
    }

    private Bitmap draw(String... actions) throws Exception {
        // With reserve false each call starts over, so earlier steps and styles are dropped.
        return draw(false, actions);
    }

    /** A synchronous canvas call, made from the JS bridge's own thread while the main thread runs (the canvas answers there). */
    private JSONObject syncOffMain(String params) throws Exception {
        // The sync call runs on a new thread, so the test thread stays free to pump the main
        // looper.
        FutureTask<JSONObject> call = new FutureTask<>(() -> host.sync("drawCanvasSync", json(params)));
        new Thread(call).start();
        // Idles the main thread until the call is done; calling call.get() first would block the
        // thread the canvas answers on.
        BridgeHost.idleUntil(call::isDone);
        // Rethrows any failure of the call, wrapped in an ExecutionException.
        return call.get();
    }

    private static int alpha(Bitmap b, int x, int y) {
        // Alpha 0 means nothing was drawn there, since the canvas starts transparent.
        return Color.alpha(b.getPixel(x, y));
    }

    @Test
    public void pathCommandsFillAndStrokeTheirShapes() throws Exception {
        // Triangle (0,0),(30,0),(0,30); circle around (70,20) with radius 10; arcTo corner at
        // (40,60) with radius 10; cubic from (60,60) to (90,60) bowing down; a flat quadratic at y
        // 95.
        Bitmap b = draw(RED,
                // triangle with a closePath, a full circle, a rounded corner and two curves
                "{method:'fillPath',data:[{method:'moveTo',data:[0,0]},{method:'lineTo',data:[30,0]},"
                        + "{method:'lineTo',data:[0,30]},{method:'closePath',data:[]}]}",
                "{method:'fillPath',data:[{method:'arc',data:[70,20,10,0,6.283185307179586,false]}]}",
                "{method:'setLineWidth',data:[4]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[10,60]},{method:'arcTo',data:[40,60,40,90,10]},"
                        + "{method:'lineTo',data:[40,90]}]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[60,60]},{method:'bezierCurveTo',data:[60,90,90,90,90,60]}]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[60,95]},{method:'quadraticCurveTo',data:[75,95,90,95]}]}");
        assertEquals(Color.RED, b.getPixel(5, 5));
        // x + y = 50 lies past the hypotenuse x + y = 30, so this point is outside the triangle.
        assertEquals(0, alpha(b, 25, 25));
        assertEquals(Color.RED, b.getPixel(70, 20));
        // 15 px below the circle's centre, past its radius of 10.
        assertEquals(0, alpha(b, 70, 35));
        assertEquals(Color.BLACK, b.getPixel(20, 60)); // strokes keep the default stroke style
        // The rounded arc turns before reaching (40,60), so this pixel next to the sharp corner
        // stays empty.
        assertEquals(0, alpha(b, 39, 61)); // the corner is rounded off
        assertEquals(Color.BLACK, b.getPixel(40, 85));
        // At t = 0.5 the cubic is at x = 7.5 + 22.5 + 33.75 + 11.25 = 75 and y = 7.5 + 33.75 +
        // 33.75 + 7.5 = 82.5.
        assertTrue(alpha(b, 75, 82) > 0); // the cubic's bottom
        // Inside the curve's bow, but the curve was only stroked and not filled.
        assertEquals(0, alpha(b, 75, 70));
        assertTrue(alpha(b, 75, 95) > 0);
    }

    @Test
    public void fillAndStrokeStylesPaintColourAndGradients() throws Exception {
        // A 6 px blue stroke along y 5, a red-to-blue linear gradient from x 0 to 100, then a
        // green-to-black radial gradient centred at (50,70) with radius 20.
        Bitmap b = draw(
                "{method:'setStrokeStyle',data:['normal',[0,0,255,255]]}",
                "{method:'setLineWidth',data:[6]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[0,5]},{method:'lineTo',data:[100,5]}]}",
                "{method:'setFillStyle',data:['linear',[0,0,100,0],[[0,[255,0,0,255]],[1,[0,0,255,255]]]]}",
                "{method:'fillPath',data:[{method:'rect',data:[0,20,100,20]}]}",
                "{method:'setFillStyle',data:['radial',[50,70,20],[[0,[0,255,0,255]],[1,[0,0,0,255]]]]}",
                "{method:'fillPath',data:[{method:'rect',data:[20,50,60,40]}]}");
        assertEquals(Color.BLUE, b.getPixel(50, 5));
        int left = b.getPixel(2, 30), right = b.getPixel(97, 30);
        // x 2 is near the red end of the gradient and x 97 is near the blue end.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
        assertTrue(Color.green(b.getPixel(50, 70)) > 200);
        // (22,52) is about 33 px from (50,70), beyond the radius of 20, so it takes the black end
        // stop.
        assertTrue(Color.green(b.getPixel(22, 52)) < 50);
    }

    @Test
    public void aGradientWithoutItsArraysPaintsNothing() throws Exception {
        // A linear style with no coordinate or stop arrays; the BOX drawn with it leaves the
        // canvas transparent.
        Bitmap b = draw("{method:'setFillStyle',data:['linear']}", BOX);
        assertEquals(0, alpha(b, 20, 20));
    }

    @Test
    public void patternStyleTilesAnImageFile() throws Exception {
        File png = new File(host.getActivity().getCacheDir(), "dot.png");
        // A 2 x 2 tile: green, with blue only at (1,1), so under repeat a pixel is blue only when
        // both coordinates are odd.
        Bitmap tile = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        tile.setPixel(1, 1, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        draw("{method:'setFillStyle',data:['pattern','" + png.getAbsolutePath() + "','repeat']}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,100,100]}]}");
        // Waits until the tile appears, because the draw call can answer before the pattern's
        // image is painted.
        BridgeHost.idleUntil(() -> view.getBitmap().getPixel(41, 41) == Color.BLUE);
        Bitmap b = view.getBitmap();
        // (40,40) has even coordinates and gets the tile's green; (81,81) has odd ones and gets
        // blue.
        assertEquals(Color.GREEN, b.getPixel(40, 40));
        assertEquals(Color.BLUE, b.getPixel(81, 81));
    }

    @Test
    public void lineWidthCapJoinAndDashShapeTheStroke() throws Exception {
        // A 10 px stroke along y 20 from x 20 to 80 that turns down to y 40, then a butt-capped
        // line at y 70 dashed 10 on, 10 off.
        Bitmap b = draw(
                "{method:'setLineWidth',data:[10]}",
                "{method:'setLineCap',data:['square']}",
                "{method:'setLineJoin',data:['miter']}",
                "{method:'strokePath',data:[{method:'moveTo',data:[20,20]},{method:'lineTo',data:[80,20]},{method:'lineTo',data:[80,40]}]}",
                "{method:'setLineCap',data:['butt']}",
                "{method:'setLineDash',data:[[10,10],0]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[0,70]},{method:'lineTo',data:[100,70]}]}");
        // Half the width of 10 spans y 15 to 25.
        assertEquals(Color.BLACK, b.getPixel(50, 24)); // 5 px either side of the line
        assertEquals(0, alpha(b, 50, 27));
        // The square cap adds half the width, 5 px, reaching back to x 15.
        assertEquals(Color.BLACK, b.getPixel(17, 20)); // square cap reaches past the start
        // The miter extends the outer corner of the turn at (80,20) out to (85,15).
        assertEquals(Color.BLACK, b.getPixel(84, 16)); // mitred corner
        assertEquals(Color.BLACK, b.getPixel(5, 70));
        // The dashes cover x 0 to 10 and 20 to 30, leaving x 10 to 20 as a gap.
        assertEquals(0, alpha(b, 15, 70)); // a dash gap
        assertEquals(Color.BLACK, b.getPixel(25, 70));
    }

    @Test
    public void anOddLineDashIsRepeatedAndAnEmptyOneIsSolid() throws Exception {
        // A 4 px line at y 20 dashed [10], then a solid line at y 60 after the dash is set to an
        // empty list.
        Bitmap b = draw("{method:'setLineWidth',data:[4]}", "{method:'setLineDash',data:[[10],0]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[0,20]},{method:'lineTo',data:[100,20]}]}",
                "{method:'setLineDash',data:[[],0]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[0,60]},{method:'lineTo',data:[100,60]}]}");
        assertEquals(Color.BLACK, b.getPixel(5, 20));
        assertEquals(0, alpha(b, 15, 20)); // [10] dashes as [10, 10]
        assertEquals(Color.BLACK, b.getPixel(15, 60));
    }

    @Test
    public void transformsMoveWhatFollows() throws Exception {
        // Transforms stack on one matrix: translate, then setTransform replacing it, then
        // transform multiplied onto it.
        Bitmap b = draw(RED,
                "{method:'translate',data:[50,0]}", BOX, // box at 60..90
                "{method:'setTransform',data:[1,0,0,1,0,50]}", // replaces: box at 10..40 x, 60..90 y
                "{method:'setFillStyle',data:['normal',[0,0,255,255]]}", BOX,
                "{method:'transform',data:[0.5,0,0,0.5,50,0]}",
                "{method:'setFillStyle',data:['normal',[0,255,0,255]]}", BOX);
        // The red box moved 50 to the right covers x 60 to 90 and y 10 to 40.
        assertEquals(Color.RED, b.getPixel(65, 15));
        assertEquals(0, alpha(b, 15, 15));
        assertEquals(Color.BLUE, b.getPixel(15, 62));
        // applied in the current user space: halved and moved 50 px there, so at 55..70 x and y
        assertEquals(Color.GREEN, b.getPixel(62, 62));
        assertEquals(Color.RED, b.getPixel(62, 37));
        // A new draw without reserve, so earlier transforms are gone; scaling by 2 makes BOX span
        // 20 to 80.
        b = draw(RED, "{method:'scale',data:[2,2]}", BOX);
        assertEquals(Color.RED, b.getPixel(75, 75));
        assertEquals(0, alpha(b, 15, 15));
        // Rotating by about pi around (50,50) maps (x,y) to (100 - x, 100 - y), so 10 to 40
        // becomes 60 to 90.
        b = draw(RED, "{method:'translate',data:[50,50]}", "{method:'rotate',data:[3.14159]}", BOX);
        assertEquals(Color.RED, b.getPixel(25, 25)); // (10..40) turned half way round (50,50)
        assertEquals(0, alpha(b, 75, 75));
    }

    @Test
    public void scaleAfterTranslateLeavesTheOffsetUnscaled() throws Exception {
        // A point p is drawn at 10 + 2p, so the 5-unit rect spans 10 to 20 and not 20 to 30.
        Bitmap b = draw(RED, "{method:'translate',data:[10,10]}", "{method:'scale',data:[2,2]}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,5,5]}]}");
        assertEquals(Color.RED, b.getPixel(15, 15)); // at 10..20
        assertEquals(0, alpha(b, 25, 25));
    }

    @Test
    public void restoreBringsBackPaintAndMatrixOfItsSave() throws Exception {
        // save is taken while the fill is red, so restore drops both the blue fill and the
        // translate before BOX.
        Bitmap b = draw(RED, "{method:'save',data:[]}",
                "{method:'setFillStyle',data:['normal',[0,0,255,255]]}",
                "{method:'translate',data:[50,50]}",
                "{method:'restore',data:[]}", BOX);
        assertEquals(Color.RED, b.getPixel(15, 15));
        assertEquals(0, alpha(b, 65, 65));
    }

    @Test
    public void clipLimitsLaterDrawing() throws Exception {
        // Later fills reach only the 20 x 20 clip area, even though this one covers the whole
        // canvas.
        Bitmap b = draw(RED, "{method:'clip',data:[{method:'rect',data:[0,0,20,20]}]}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,100,100]}]}");
        assertEquals(Color.RED, b.getPixel(10, 10));
        assertEquals(0, alpha(b, 50, 50));
    }

    @Test
    public void textIsDrawnWithFontAlignAndBaselineAndMeasured() throws Exception {
        // With a top baseline, y 0 is the top of the text, so bold 40 px "WW" sits in the upper
        // rows.
        Bitmap b = draw(RED, "{method:'setFont',data:['bold 40px sans-serif']}",
                "{method:'setTextBaseline',data:['top']}",
                "{method:'fillText',data:['WW',0,0]}");
        int left = 0;
        // Counts the painted pixels in the top 50 rows; more than 100 shows that glyphs were drawn
        // there.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 50; y++) if (alpha(b, x, y) > 0) left++;
        assertTrue(left > 100);
        assertEquals(0, alpha(b, 50, 90)); // top baseline keeps it in the top half
        // the service layer measures with the canvas's font
        float width = (float) host.sync("drawCanvasSync", json("{canvasId:'c1',method:'measureText',data:{text:'WW'}}"))
                .getJSONObject("data").getDouble("width");
        assertTrue(width > 40);
        // A fresh draw: align end at x 100 makes the text finish at x 100, so nothing should be
        // painted left of 100 minus the measured width.
        b = draw(RED, "{method:'setFontSize',data:[40]}", "{method:'setTextAlign',data:['end']}",
                "{method:'strokeText',data:['WW',100,90]}");
        int inLeft = 0;
        for (int x = 0; x < 100 - (int) width; x++) for (int y = 0; y < 100; y++) if (alpha(b, x, y) > 0) inLeft++;
        assertEquals(0, inLeft); // right-aligned at x=100
    }

    @Test
    public void drawImageDrawsALocalAppletFileOnceLoaded() throws Exception {
        String path = "finfile://tmp_img.png";
        // The finfile path maps to a real file through the app config; the 4 x 4 magenta PNG is
        // written there before drawing.
        File file = new File(host.getActivity().getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        file.getParentFile().mkdirs();
        Bitmap img = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        img.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Draws the image scaled into the rect from (20,20) with size 40, covering 20 to 60.
        draw("{method:'drawImage',data:['" + path + "',20,20,40,40]}");
        // Waits for the image, which reaches the bitmap only once it has loaded.
        BridgeHost.idleUntil(() -> view.getBitmap().getPixel(40, 40) == Color.MAGENTA);
        Bitmap b = view.getBitmap();
        assertEquals(Color.MAGENTA, b.getPixel(21, 21));
        assertEquals(0, alpha(b, 65, 65));
    }

    @Test
    public void globalAlphaAndCompositeOperationBlend() throws Exception {
        Bitmap b = draw(RED, "{method:'setGlobalAlpha',data:[0.5]}", BOX);
        // Half of 255 is 127.5, so an alpha of 128 is expected within 1.
        assertEquals(128, alpha(b, 20, 20), 1);
        // destination-out clears the canvas wherever the next fill lands, and here that fill is x
        // 0 to 20.
        b = draw(RED, BOX, "{method:'setGlobalCompositeOperation',data:['destination-out']}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,20,100]}]}");
        assertEquals(0, alpha(b, 15, 15));
        // (30,30) is inside the box but right of the clearing rect.
        assertEquals(Color.RED, b.getPixel(30, 30));
    }

    @Test
    public void shadowFallsAtItsOffset() throws Exception {
        // Offsets (20,20) with blur 1 put the blue shadow at 30 to 60, under a red box at 10 to
        // 40.
        Bitmap b = draw(RED, "{method:'setShadow',data:[20,20,1,[0,0,255,255]]}", BOX);
        assertEquals(Color.RED, b.getPixel(20, 20));
        // (55,55) lies in the shadow but outside the box.
        assertTrue(Color.blue(b.getPixel(55, 55)) > 200);
        assertEquals(0, alpha(b, 5, 5));
        b = draw(RED, "{method:'setShadow',data:[20,20,0,[0,0,255,255]]}", BOX);
        assertEquals(0, alpha(b, 55, 55)); // a zero blur radius is no shadow on Android
    }

    @Test
    public void clearRectMakesItsAreaTransparent() throws Exception {
        Bitmap b = draw(RED, "{method:'fillPath',data:[{method:'rect',data:[0,0,100,100]}]}",
                "{method:'clearRect',data:[40,40,20,20]}");
        assertEquals(0, alpha(b, 50, 50));
        assertEquals(Color.RED, b.getPixel(30, 30));
    }

    @Test
    public void putImageDataThenGetImageDataRoundTrips() throws Exception {
        // Four RGBA pixels, each 255,0,0,255 (opaque red); bytes left unset stay 0.
        byte[] rgba = new byte[2 * 2 * 4];
        for (int i = 0; i < 4; i++) {
            rgba[i * 4] = (byte) 255;
            rgba[i * 4 + 3] = (byte) 255;
        }
        // NO_WRAP keeps the Base64 on one line inside the JSON.
        String image = Base64.encodeToString(rgba, Base64.NO_WRAP);
        assertEquals("drawCanvasSync:ok", host.sync("drawCanvasSync", json("{canvasId:'c1',method:'putImageData',"
                + "data:{imgData:{width:2,height:2,data:'" + image + "'},x:10,y:10}}")).getString("errMsg"));
        // Reads back the same 2 x 2 region through syncOffMain, since getImageData answers on the
        // main thread.
        JSONObject data = syncOffMain("{canvasId:'c1',method:'getImageData',data:{x:10,y:10,width:2,height:2}}").getJSONObject("data");
        assertEquals(2, data.getInt("width"));
        byte[] read = Base64.decode(data.getString("data"), Base64.NO_WRAP);
        // The bytes come back as R, G, B, A, and (byte) 255 is -1.
        assertEquals((byte) 255, read[0]);
        assertEquals(0, read[1]);
        assertEquals((byte) 255, read[3]);
        // (50,50) was never drawn, so its alpha byte is 0.
        byte[] empty = Base64.decode(syncOffMain("{canvasId:'c1',method:'getImageData',data:{x:50,y:50,width:1,height:1}}")
                .getJSONObject("data").getString("data"), Base64.NO_WRAP);
        assertEquals(0, empty[3]);
    }

    @Test
    public void canvasToTempFilePathWritesTheCroppedScaledImage() throws Exception {
        draw(RED, BOX);
        // Crops the 30 x 30 box at (10,10) and scales it to 15 x 15, half size, so its centre
        // pixel (7,7) is red.
        JSONObject saved = host.await("invokeCanvasApi", json("{method:'canvasToTempFilePath',canvasId:'c1',x:10,y:10,width:30,height:30,"
                + "destWidth:15,destHeight:15,fileType:'png'}"));
        String path = saved.getString("tempFilePath");
        assertTrue(path, path.endsWith(".png"));
        File file = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig())
                .getFileCompat(path.substring("finfile://".length()));
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(15, image.getWidth());
        assertEquals(Color.RED, image.getPixel(7, 7));
    }

    @Test
    public void aCanvasIdThatIsNowhereFailsTheCall() throws Exception {
        // The two calls report a missing canvas with different errMsg texts.
        assertEquals("drawCanvasSync:fail getImageData - No canvas",
                syncOffMain("{canvasId:'none',method:'getImageData',data:{x:0,y:0,width:1,height:1}}").getString("errMsg"));
        assertEquals("invokeCanvasApi:fail canvas not found",
                host.call("invokeCanvasApi", json("{method:'canvasToTempFilePath',canvasId:'none'}")).getString("errMsg"));
    }

    @Test
    public void offscreenCanvasDrawsIntoItsBitmapButSavesNoFile() throws Exception {
        // A 50 x 50 canvas that is not placed on any page.
        OffScreenCanvas off = new OffScreenCanvas("off1", host.getActivity(), 50, 50);
        Canvas2DContext offCtx = (Canvas2DContext) off.getContext("2d", null);
        // The same RED and BOX steps, drawn straight into the offscreen bitmap with reserve false.
        offCtx.newDrawEvent(new JSONArray(json("[" + RED + "," + BOX + "]")), false);
        Bitmap b = off.getBitmap();
        assertEquals(Color.RED, b.getPixel(20, 20));
        assertEquals(0, Color.alpha(b.getPixel(45, 45)));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The failure reaches the error callback before the call returns; each lambda returns
        // Unit.INSTANCE as its Kotlin function type needs.
        offCtx.canvasToTempFilePath(host.getActivity().getCacheDir(), 0f, 0f, 10f, 10f, 10, 10, "png", 1f,
                file -> Unit.INSTANCE, e -> { failure.set(e); return Unit.INSTANCE; });
        assertTrue(failure.get() instanceof UnsupportedOperationException);
    }

    @Test
    public void setSizeScalesLogicalUnitsToTheCanvas() throws Exception {
        Bitmap b = draw(RED, "{method:'setSize',data:[50,50]}", BOX); // 2 px per unit: 20..80
        // (75,75) lies in the scaled box and (15,15) before it.
        assertEquals(Color.RED, b.getPixel(75, 75));
        assertEquals(0, alpha(b, 15, 15));
    }

    @Test
    public void unknownCommandsAndUnmatchedRestoreDrawNothingButSpoilNothing() throws Exception {
        // An unknown method, a dash offset with no dash and a restore with no save come before
        // BOX, which must still fill red.
        Bitmap b = draw(RED, "{method:'noSuchCommand',data:[1]}", "{method:'setLineDashOffset',data:[3]}",
                "{method:'restore',data:[]}", BOX);
        assertEquals(Color.RED, b.getPixel(20, 20));
    }

    @Test
    public void aDrawReplacesThePreviousStepsUnlessReserved() throws Exception {
        draw(RED, BOX);
        // reserve true keeps the earlier steps, so the first box stays and the red fill style
        // still applies.
        Bitmap b = draw(true, "{method:'fillPath',data:[{method:'rect',data:[60,60,30,30]}]}");
        assertEquals(Color.RED, b.getPixel(20, 20));
        assertEquals(Color.RED, b.getPixel(70, 70)); // the kept red fill style applies
        // Without reserve the first box and the red style are dropped, and the new rect uses the
        // default black.
        b = draw("{method:'fillPath',data:[{method:'rect',data:[60,60,30,30]}]}");
        assertEquals(0, alpha(b, 20, 20));
        assertEquals(Color.BLACK, b.getPixel(70, 70));
    }

    @Test
    public void anUnknownStyleTypeIsRefused() {
        // An unknown style type reaches the caller of draw as an IllegalArgumentException, with no
        // errMsg.
        assertThrows(IllegalArgumentException.class,
                () -> draw("{method:'setFillStyle',data:['conic',[0,0,0,255]]}"));
    }

    @Test
    public void thePagesCanvasIsPlacedMovedAndRemovedAndItsBadCallsGetNoAnswer() throws Exception {
        CanvasLayout layout = host.page().getCanvasLayout();
        // The canvas manager returns the very view the page found by tag.
        assertSame(view, CanvasManager.Companion.obtain(host.getActivity()).getCanvas("c1"));
        assertSame(layout, view.getParent());
        // Top moves to 6 and size to 40 x 30; at density 1 these are pixels.
        assertEquals("updateCanvas:ok", host.callPage("updateCanvas",
                "{\"canvasId\":\"c1\",\"position\":{\"top\":6,\"width\":40,\"height\":30}}").getString("errMsg"));
        assertEquals(40, view.getLayoutParams().width);
        assertEquals(6, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
        // no id, bad JSON, an unknown canvas: no answer
        for (String[] call : new String[][] {{"updateCanvas", "{}"}, {"insertCanvas", "{"}, {"removeCanvas", "{\"canvasId\":\"nope\"}"}}) {
            assertNull(host.pageAnswer(host.startPage(call[0], call[1])));
        }
        assertEquals("removeCanvas:ok", host.callPage("removeCanvas", "{\"canvasId\":\"c1\"}").getString("errMsg"));
        assertNull(view.getParent());
        // Once removed, the id is no longer registered and getCanvas throws instead of returning
        // null.
        assertThrows(NullPointerException.class, () -> CanvasManager.Companion.obtain(host.getActivity()).getCanvas("c1"));

        // the newer engine's canvas registers while it is on the page
        host.callPage("insertCanvas", "{\"canvasId\":\"s1\",\"isNewCanvasSupported\":\"true\",\"position\":{\"width\":50,\"height\":50}}");
        assertTrue(FinCanvasManager.Companion.get(host.getActivity()).getCanvas("s1") instanceof SurfaceCanvasView);
        host.callPage("removeCanvas", "{\"canvasId\":\"s1\"}");
        assertNull(FinCanvasManager.Companion.get(host.getActivity()).getCanvas("s1"));
        // Both canvases have been removed, so the layout has no children left.
        assertEquals(0, layout.getChildCount());
    }
}
