package com.syvonix.lib.applet.page.components.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.canvas.CanvasManager2;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.surface.SurfaceCanvasView;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView;
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvas;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

/**
 * The 2D canvas of an applet page: draw commands as the page's drawCanvas sends them, checked by
 * the pixels they draw (100 x 100 px view, density 1, so logical units are pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Canvas2DTest {
    private static final String RED = "{method:'setFillStyle',data:['normal',[255,0,0,255]]}";
    private static final String BOX = "{method:'fillPath',data:[{method:'rect',data:[10,10,30,30]}]}";

    private FinAppHomeActivity activity;
    private Canvas2DView view;
    private Canvas2DContext ctx;

    @Before
    public void setUp() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("canvasApp");
        info.setAppType("release");
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName("local");
        info.setFinStoreConfig(store);
        info.setFrameworkVersion("1.0.0");
        activity = Robolectric.buildActivity(FinAppHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", info.getAppId())
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))).setup().get();
        view = new Canvas2DView(activity);
        view.setTag("c1");
        view.layout(0, 0, 100, 100);
        ctx = view.getCanvasContext();
    }

    private static JSONArray json(String actions) throws Exception {
        return new JSONArray(actions.replace('\'', '"'));
    }

    private Bitmap draw(String... actions) throws Exception {
        ctx.newDrawEvent(json("[" + String.join(",", actions) + "]"), false);
        return view.getBitmap();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int alpha(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y));
    }

    @Test
    public void pathCommandsFillAndStrokeTheirShapes() throws Exception {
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
        assertEquals(0, alpha(b, 25, 25));
        assertEquals(Color.RED, b.getPixel(70, 20));
        assertEquals(0, alpha(b, 70, 35));
        assertEquals(Color.BLACK, b.getPixel(20, 60)); // strokes keep the default stroke style
        assertEquals(0, alpha(b, 39, 61)); // the corner is rounded off
        assertEquals(Color.BLACK, b.getPixel(40, 85));
        assertTrue(alpha(b, 75, 82) > 0); // the cubic's bottom
        assertEquals(0, alpha(b, 75, 70));
        assertTrue(alpha(b, 75, 95) > 0);
    }

    @Test
    public void fillAndStrokeStylesPaintColourAndGradients() throws Exception {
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
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
        assertTrue(Color.green(b.getPixel(50, 70)) > 200);
        assertTrue(Color.green(b.getPixel(22, 52)) < 50);
    }

    @Test
    public void patternStyleTilesAnImageFile() throws Exception {
        File png = new File(activity.getCacheDir(), "dot.png");
        Bitmap tile = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        tile.setPixel(1, 1, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        draw("{method:'setFillStyle',data:['pattern','" + png.getAbsolutePath() + "','repeat']}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,100,100]}]}");
        waitFor(() -> view.getBitmap().getPixel(41, 41) == Color.BLUE);
        Bitmap b = view.getBitmap();
        assertEquals(Color.GREEN, b.getPixel(40, 40));
        assertEquals(Color.BLUE, b.getPixel(81, 81));
    }

    @Test
    public void lineWidthCapJoinAndDashShapeTheStroke() throws Exception {
        Bitmap b = draw(
                "{method:'setLineWidth',data:[10]}",
                "{method:'setLineCap',data:['square']}",
                "{method:'setLineJoin',data:['miter']}",
                "{method:'strokePath',data:[{method:'moveTo',data:[20,20]},{method:'lineTo',data:[80,20]},{method:'lineTo',data:[80,40]}]}",
                "{method:'setLineCap',data:['butt']}",
                "{method:'setLineDash',data:[[10,10],0]}",
                "{method:'strokePath',data:[{method:'moveTo',data:[0,70]},{method:'lineTo',data:[100,70]}]}");
        assertEquals(Color.BLACK, b.getPixel(50, 24)); // 5 px either side of the line
        assertEquals(0, alpha(b, 50, 27));
        assertEquals(Color.BLACK, b.getPixel(17, 20)); // square cap reaches past the start
        assertEquals(Color.BLACK, b.getPixel(84, 16)); // mitred corner
        assertEquals(Color.BLACK, b.getPixel(5, 70));
        assertEquals(0, alpha(b, 15, 70)); // a dash gap
        assertEquals(Color.BLACK, b.getPixel(25, 70));
    }

    @Test
    public void transformsMoveWhatFollows() throws Exception {
        Bitmap b = draw(RED,
                "{method:'translate',data:[50,0]}", BOX, // box at 60..90
                "{method:'setTransform',data:[1,0,0,1,0,50]}", // replaces: box at 10..40 x, 60..90 y
                "{method:'setFillStyle',data:['normal',[0,0,255,255]]}", BOX,
                "{method:'transform',data:[0.5,0,0,0.5,50,0]}",
                "{method:'setFillStyle',data:['normal',[0,255,0,255]]}", BOX);
        assertEquals(Color.RED, b.getPixel(65, 15));
        assertEquals(0, alpha(b, 15, 15));
        assertEquals(Color.BLUE, b.getPixel(15, 62));
        // post-concatenated onto the current matrix: halves (10..40, 60..90), then moves 50 px
        assertEquals(Color.GREEN, b.getPixel(62, 37));
        b = draw(RED, "{method:'scale',data:[2,2]}", BOX);
        assertEquals(Color.RED, b.getPixel(75, 75));
        assertEquals(0, alpha(b, 15, 15));
        b = draw(RED, "{method:'translate',data:[50,50]}", "{method:'rotate',data:[3.14159]}", BOX);
        assertEquals(Color.RED, b.getPixel(25, 25)); // (10..40) turned half way round (50,50)
        assertEquals(0, alpha(b, 75, 75));
    }

    @Test
    public void restoreBringsBackPaintAndMatrixOfItsSave() throws Exception {
        Bitmap b = draw(RED, "{method:'save',data:[]}",
                "{method:'setFillStyle',data:['normal',[0,0,255,255]]}",
                "{method:'translate',data:[50,50]}",
                "{method:'restore',data:[]}", BOX);
        assertEquals(Color.RED, b.getPixel(15, 15));
        assertEquals(0, alpha(b, 65, 65));
    }

    @Test
    public void clipLimitsLaterDrawing() throws Exception {
        Bitmap b = draw(RED, "{method:'clip',data:[{method:'rect',data:[0,0,20,20]}]}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,100,100]}]}");
        assertEquals(Color.RED, b.getPixel(10, 10));
        assertEquals(0, alpha(b, 50, 50));
    }

    @Test
    public void textIsDrawnWithFontAlignAndBaselineAndMeasured() throws Exception {
        Bitmap b = draw(RED, "{method:'setFont',data:['bold 40px sans-serif']}",
                "{method:'setTextBaseline',data:['top']}",
                "{method:'fillText',data:['WW',0,0]}");
        int left = 0;
        for (int x = 0; x < 100; x++) for (int y = 0; y < 50; y++) if (alpha(b, x, y) > 0) left++;
        assertTrue(left > 100);
        assertEquals(0, alpha(b, 50, 90)); // top baseline keeps it in the top half
        float width = ctx.measureText("WW");
        assertTrue(width > 40);
        b = draw(RED, "{method:'setFontSize',data:[40]}", "{method:'setTextAlign',data:['end']}",
                "{method:'strokeText',data:['WW',100,90]}");
        int inLeft = 0;
        for (int x = 0; x < 100 - (int) width; x++) for (int y = 0; y < 100; y++) if (alpha(b, x, y) > 0) inLeft++;
        assertEquals(0, inLeft); // right-aligned at x=100
    }

    @Test
    public void drawImageDrawsALocalAppletFileOnceLoaded() throws Exception {
        String path = "finfile://tmp_img.png";
        File file = new File(activity.getAppConfig().getLocalFileAbsolutePath(activity, path));
        file.getParentFile().mkdirs();
        Bitmap img = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        img.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        draw("{method:'drawImage',data:['" + path + "',20,20,40,40]}");
        waitFor(() -> view.getBitmap().getPixel(40, 40) == Color.MAGENTA);
        Bitmap b = view.getBitmap();
        assertEquals(Color.MAGENTA, b.getPixel(21, 21));
        assertEquals(0, alpha(b, 65, 65));
    }

    @Test
    public void globalAlphaAndCompositeOperationBlend() throws Exception {
        Bitmap b = draw(RED, "{method:'setGlobalAlpha',data:[0.5]}", BOX);
        assertEquals(128, alpha(b, 20, 20), 1);
        b = draw(RED, BOX, "{method:'setGlobalCompositeOperation',data:['destination-out']}",
                "{method:'fillPath',data:[{method:'rect',data:[0,0,20,100]}]}");
        assertEquals(0, alpha(b, 15, 15));
        assertEquals(Color.RED, b.getPixel(30, 30));
    }

    @Test
    public void shadowFallsAtItsOffset() throws Exception {
        Bitmap b = draw(RED, "{method:'setShadow',data:[20,20,1,[0,0,255,255]]}", BOX);
        assertEquals(Color.RED, b.getPixel(20, 20));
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
        byte[] rgba = new byte[2 * 2 * 4];
        for (int i = 0; i < 4; i++) {
            rgba[i * 4] = (byte) 255;
            rgba[i * 4 + 3] = (byte) 255;
        }
        ctx.putImageData(rgba, 2, 2, 10f, 10f, 0, 0, 2, 2);
        Canvas2DContext.ImageData data = ctx.getImageData(10, 10, 2, 2);
        assertEquals(2, data.getWidth());
        assertEquals((byte) 255, data.getBytes()[0]);
        assertEquals(0, data.getBytes()[1]);
        assertEquals((byte) 255, data.getBytes()[3]);
        assertEquals(0, ctx.getImageData(50, 50, 1, 1).getBytes()[3]);
    }

    @Test
    public void canvasToTempFilePathWritesTheCroppedScaledImage() throws Exception {
        draw(RED, BOX);
        File dir = new File(activity.getCacheDir(), "canvasTemp");
        AtomicReference<File> result = new AtomicReference<>();
        ctx.canvasToTempFilePath(dir, 10f, 10f, 30f, 30f, 15, 15, "png", 1f,
                file -> { result.set(file); return Unit.INSTANCE; },
                e -> { throw new AssertionError(e); });
        waitFor(() -> result.get() != null);
        assertTrue(result.get().getName().endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(result.get().getAbsolutePath());
        assertEquals(15, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(7, 7));
    }

    @Test
    public void offscreenCanvasDrawsIntoItsBitmapButSavesNoFile() throws Exception {
        OffScreenCanvas off = new OffScreenCanvas("off1", activity, 50, 50);
        Canvas2DContext offCtx = (Canvas2DContext) off.getContext("2d", null);
        offCtx.newDrawEvent(json("[" + RED + "," + BOX + "]"), false);
        Bitmap b = off.getBitmap();
        assertEquals(Color.RED, b.getPixel(20, 20));
        assertEquals(0, Color.alpha(b.getPixel(45, 45)));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        offCtx.canvasToTempFilePath(activity.getCacheDir(), 0f, 0f, 10f, 10f, 10, 10, "png", 1f,
                file -> Unit.INSTANCE, e -> { failure.set(e); return Unit.INSTANCE; });
        assertTrue(failure.get() instanceof UnsupportedOperationException);
    }

    @Test
    public void setSizeScalesLogicalUnitsToTheCanvas() throws Exception {
        Bitmap b = draw(RED, "{method:'setSize',data:[50,50]}", BOX); // 2 px per unit: 20..80
        assertEquals(Color.RED, b.getPixel(75, 75));
        assertEquals(0, alpha(b, 15, 15));
    }

    @Test
    public void unknownCommandsAndUnmatchedRestoreDrawNothingButSpoilNothing() throws Exception {
        Bitmap b = draw(RED, "{method:'noSuchCommand',data:[1]}", "{method:'setLineDashOffset',data:[3]}",
                "{method:'restore',data:[]}", BOX);
        assertEquals(Color.RED, b.getPixel(20, 20));
    }

    @Test
    public void aDrawReplacesThePreviousStepsUnlessReserved() throws Exception {
        draw(RED, BOX);
        ctx.newDrawEvent(json("[{method:'fillPath',data:[{method:'rect',data:[60,60,30,30]}]}]"), true);
        Bitmap b = view.getBitmap();
        assertEquals(Color.RED, b.getPixel(20, 20));
        assertEquals(Color.RED, b.getPixel(70, 70)); // the kept red fill style applies
        b = draw("{method:'fillPath',data:[{method:'rect',data:[60,60,30,30]}]}");
        assertEquals(0, alpha(b, 20, 20));
        assertEquals(Color.BLACK, b.getPixel(70, 70));
    }

    @Test
    public void anUnknownStyleTypeIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> draw("{method:'setFillStyle',data:['conic',[0,0,0,255]]}"));
    }

    @Test
    public void aPagesCanvasComponentIsInsertedDrawnUpdatedAndRemoved() throws Exception {
        RecordingHost host = PageCoreTest.host(); // behind the sdk-key check, as PageCoreTest
        FinAppHomeActivity a = (FinAppHomeActivity) host.getActivity();
        PageCore page = new PageCore(a, host, null, "pages/index/index.html");
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        JsInterface js = (JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);
        CanvasLayout layout = page.getCanvasLayout();
        a.setContentView(page);
        js.invokeHandler("insertCanvas", "{canvasId:'c1',type:'2d',position:{left:5,top:6,width:100,height:100}}".replace('\'', '"'), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertCanvas:ok\"})", web.getLastEvaluatedJavascript());
        Canvas2DView c1 = (Canvas2DView) CanvasManager.Companion.obtain(a).getCanvas("c1");
        assertSame(c1, layout.findViewWithTag("c1"));
        assertEquals(6, ((FrameLayout.LayoutParams) c1.getLayoutParams()).topMargin);
        c1.layout(0, 0, 100, 100);
        c1.getCanvasContext().newDrawEvent(json("[" + RED + "," + BOX + "]"), false);
        assertEquals(Color.RED, c1.getBitmap().getPixel(20, 20));

        js.invokeHandler("updateCanvas", "{\"canvasId\":\"c1\",\"position\":{\"width\":40,\"height\":30}}", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, c1.getLayoutParams().width);
        assertEquals(0, ((FrameLayout.LayoutParams) c1.getLayoutParams()).topMargin);
        // no id, bad JSON, an unknown canvas: no answer
        layout.updateCanvas("{}", "3");
        layout.insertCanvas("{", "4");
        layout.removeCanvas("{\"canvasId\":\"nope\"}", "5");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("(2,{\"errMsg\":\"updateCanvas:ok\"})"));
        layout.removeCanvas("{\"canvasId\":\"c1\"}", "6");
        assertNull(layout.findViewWithTag("c1"));
        assertThrows(NullPointerException.class, () -> CanvasManager.Companion.obtain(a).getCanvas("c1"));

        // the newer engine's canvas registers while it is on the page
        layout.insertCanvas("{\"canvasId\":\"s1\",\"isNewCanvasSupported\":\"true\",\"position\":{\"width\":50,\"height\":50}}", "7");
        assertTrue(CanvasManager2.Companion.get2(a).getCanvas("s1") instanceof SurfaceCanvasView);
        layout.removeCanvas("{\"canvasId\":\"s1\"}", "8");
        assertNull(CanvasManager2.Companion.get2(a).getCanvas("s1"));
        assertEquals(0, layout.getChildCount());
    }
}
