/*
 * Drives the canvas engine end to end inside a real FinAppHomeActivity. setUp launches the
 * activity with a Gson-serialized FinAppInfo and asks FinCanvasManager for a 100 x 100 offscreen
 * canvas. The run and draw helpers then feed JSON action lists to that canvas's CanvasOperations
 * and read back its bitmap. Drawing state and pixels carry over between run calls within one test,
 * because every action goes to the same canvas. Further tests cover the manager's registry,
 * surface and web canvas views, cache file mapping, and the order in which RenderSurface notifies
 * its listeners.
 */
package com.syvonix.lib.applet.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.canvas.base.CanvasHost;
import com.syvonix.lib.applet.canvas.draw.CacheFileCallable;
import com.syvonix.lib.applet.canvas.draw.CacheFileMapper;
import com.syvonix.lib.applet.canvas.draw.CanvasOperations;
import com.syvonix.lib.applet.canvas.font.DefaultPaintState;
import com.syvonix.lib.applet.canvas.image.BitmapBuffer;
import com.syvonix.lib.applet.canvas.surface.RenderSurface;
import com.syvonix.lib.applet.canvas.v8.WebCanvasView;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.offscreen.OffscreenCanvas;
import com.syvonix.lib.applet.painter.Painter2D;
import com.syvonix.lib.applet.surface.SurfaceCanvasView;
import com.syvonix.lib.applet.utils.CanvasSize;
import com.syvonix.lib.applet.utils.SizeF;

import org.json.JSONObject;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The newer canvas engine: an action list (as the page's drawCanvas sends it) decoded by
 * CanvasOperations and drawn by Painter2D on an offscreen canvas of 100 x 100 px at density 1,
 * checked by pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasEngineTest {
    /**
     * Sets an opaque red fill style. Most drawing tests start with this action so that filled
     * pixels compare exactly equal to Color.RED.
     */
    private static final String RED = "{method:'setFillStyle',data:['normal',[255,0,0,255]]}";

    private FinAppHomeActivity activity;
    private OffscreenCanvas canvas;

    @Before
    public void setUp() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("canvasApp");
        info.setAppType("release");
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName("local");
        info.setFinStoreConfig(store);
        info.setFrameworkVersion("1.0.0");
        // The activity gets the app id and the Gson JSON of the info as extras, the same keys the
        // client tests read back from the intents they start.
        activity = Robolectric.buildActivity(FinAppHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", info.getAppId())
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))).setup().get();
        // Registers the canvas under "c1" in this activity's manager, which the registry test
        // looks up.
        canvas = FinCanvasManager.Companion.get(activity).createCanvas("c1", 100, 100);
    }

    /**
     * Actions are written with single quotes; each ' is turned into " before parsing, so an action
     * string cannot hold a literal apostrophe. runActions returns null when the batch succeeds and
     * a non-null value when an action fails.
     */
    private String run(String... actions) throws Exception {
        return canvas.getCanvasContext().runActions(new JSONObject(
                ("{actions:[" + String.join(",", actions) + "]}").replace('\'', '"')));
    }

    /**
     * Asserts that the batch succeeded before returning the canvas bitmap. That bitmap keeps all
     * earlier drawing unless a clearRect erased it.
     */
    private Bitmap draw(String... actions) throws Exception {
        assertNull(run(actions));
        return canvas.getBitmap();
    }

    @Test
    public void managerKeepsOneCanvasPerIdAndActivity() {
        FinCanvasManager manager = FinCanvasManager.Companion.get(activity);
        // Asking again with the same activity returns the same manager instance.
        assertSame(manager, FinCanvasManager.Companion.get(activity));
        assertSame(canvas, manager.getCanvas("c1"));
        // Wrapping a canvas in OffscreenCanvas gives the new object an id with "-offscreen"
        // appended.
        assertEquals("c1-offscreen", new OffscreenCanvas(canvas).getCanvasId());
        // After removal, a lookup by the same id returns null.
        manager.removeCanvas(canvas);
        assertNull(manager.getCanvas("c1"));
    }

    @Test
    public void surfaceCanvasRegistersWhileAttachedAndFollowsItsSize() throws Exception {
        SurfaceCanvasView view = new SurfaceCanvasView(activity, "s1");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Attaching the view to the layout registers it under "s1"; removing it at the end
        // unregisters it.
        root.addView(view, new ViewGroup.LayoutParams(200, 100));
        FinCanvasManager manager = FinCanvasManager.Companion.get(activity);
        assertSame(view, manager.getCanvas("s1"));
        view.resize(200, 100);
        assertEquals(200, view.getPhysicalSize().width());
        assertEquals(100f, view.getLogicSize().getHeight(), 0f);
        // Once a logic size is set explicitly, a later resize to 400 px keeps the logic width at
        // 50 instead of following the physical size.
        view.updateLogicSize(50, 25);
        view.resize(400, 200);
        assertEquals(50f, view.getLogicSize().getWidth(), 0f);
        root.removeView(view);
        assertNull(manager.getCanvas("s1"));
    }

    @Test
    public void rectOperationsFillStrokeAndClear() throws Exception {
        // fillRect covers 10..50 and clearRect punches a hole at 20..30, so (15,15) is red and
        // (25,25) is empty. The 4 px stroke is centred on the edge at 60, spanning 58..62, so
        // (60,75) is blue while the inside (75,75) stays empty.
        Bitmap b = draw(RED, "{method:'fillRect',data:[10,10,40,40]}",
                "{method:'clearRect',data:[20,20,10,10]}",
                "{method:'setStrokeStyle',data:['normal',[0,0,255,255]]}", "{method:'setLineWidth',data:[4]}",
                "{method:'strokeRect',data:[60,60,30,30]}");
        assertEquals(Color.RED, b.getPixel(15, 15));
        assertEquals(0, Color.alpha(b.getPixel(25, 25)));
        assertEquals(Color.BLUE, b.getPixel(60, 75));
        assertEquals(0, Color.alpha(b.getPixel(75, 75)));
    }

    @Test
    public void pathOperationsBuildTheShapeThatIsFilled() throws Exception {
        // One fill paints three subpaths. The triangle (0,0),(40,0),(0,40) covers (5,5) but not
        // (35,35), where x + y > 40. The full arc of radius 10 at 70,70 leaves (70,85) outside, 15
        // px away. The rect at 80..90 covers (85,5).
        Bitmap b = draw(RED, "{method:'beginPath',data:[]}",
                "{method:'moveTo',data:[0,0]}", "{method:'lineTo',data:[40,0]}",
                "{method:'lineTo',data:[0,40]}", "{method:'closePath',data:[]}",
                "{method:'arc',data:[70,70,10,0,6.283185307179586,false]}",
                "{method:'rect',data:[80,0,10,10]}", "{method:'fill',data:[]}");
        assertEquals(Color.RED, b.getPixel(5, 5));
        assertEquals(0, Color.alpha(b.getPixel(35, 35)));
        assertEquals(Color.RED, b.getPixel(70, 70));
        assertEquals(0, Color.alpha(b.getPixel(70, 85)));
        assertEquals(Color.RED, b.getPixel(85, 5));
    }

    @Test
    public void transformsMoveLaterDrawingAndRestoreUndoesThem() throws Exception {
        // After translate 50,50 and scale 2,0, where the zero factor stays 1, the 10 x 10 rect
        // becomes 50..70 wide and 50..60 tall. So (65,55) is red and (55,65) is empty. restore
        // drops the transform, so the 5 x 5 rect sits at the origin, covering (2,2) but not
        // (10,10).
        Bitmap b = draw(RED, "{method:'save',data:[]}", "{method:'translate',data:[50,50]}",
                "{method:'scale',data:[2,0]}", // a zero factor stays 1
                "{method:'fillRect',data:[0,0,10,10]}", "{method:'restore',data:[]}",
                "{method:'fillRect',data:[0,0,5,5]}");
        assertEquals(Color.RED, b.getPixel(65, 55));
        assertEquals(0, Color.alpha(b.getPixel(55, 65)));
        assertEquals(Color.RED, b.getPixel(2, 2));
        assertEquals(0, Color.alpha(b.getPixel(10, 10)));
    }

    @Test
    public void transformOffsetIsNotScaled() throws Exception {
        // The matrix doubles the size, but the 10,10 offset is applied unscaled, so the 5 x 5 rect
        // lands at 10..20 rather than 20..30.
        Bitmap b = draw(RED, "{method:'transform',data:[2,0,0,2,10,10]}", "{method:'fillRect',data:[0,0,5,5]}");
        assertEquals(Color.RED, b.getPixel(12, 12)); // at 10..20
        assertEquals(0, Color.alpha(b.getPixel(25, 25)));
    }

    @Test
    public void fillTextUsesTheFillStyleAndAFontFromTheAppsFontFiles() throws Exception {
        draw(RED, "{method:'setFont',data:['40px sans-serif']}", "{method:'fillText',data:['1',10,50]}");
        // Copies the bitmap so the snapshot survives the clearRect and redraw that follow on the
        // same canvas.
        Bitmap plain = canvas.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        int red = 0;
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 60; y++) {
                if (plain.getPixel(x, y) == Color.RED) red++;
            }
        }
        // More than 20 exactly red pixels in the 50 x 60 box show that the glyph body is filled.
        assertTrue(red > 20); // text is filled, not outlined
        assertNull(run("{method:'clearRect',data:[0,0,100,100]}"));
        // A font given as a .ttf file name draws a glyph that differs from the sans-serif one. A
        // file name that cannot be found makes setFont fail, so run returns non-null.
        Bitmap clock = draw("{method:'setFont',data:['40px AndroidClock.ttf']}",
                "{method:'fillText',data:['1',10,50]}");
        assertTrue(!plain.sameAs(clock));
        assertNotNull(run("{method:'setFont',data:['40px missing.ttf']}"));
    }

    /**
     * Counts pixels in the half-open box [left, right) x [top, bottom) whose alpha exceeds 128,
     * whatever their colour. Faint anti-aliased edges are therefore not counted.
     */
    private static int redIn(Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (Color.alpha(b.getPixel(x, y)) > 128) n++;
            }
        }
        return n;
    }

    @Test
    public void textBaselineAlignAndSizeMoveTheText() throws Exception {
        // alphabetic at y 0 draws above the canvas; top draws below y 0
        assertEquals(0, redIn(draw(RED, "{method:'setFontSize',data:[30]}",
                "{method:'fillText',data:['H',0,0]}"), 0, 0, 100, 100));
        // With the top baseline, text at y 0 hangs below the origin, so the H falls inside the 30
        // x 30 corner.
        assertTrue(redIn(draw("{method:'setTextBaseline',data:['top']}",
                "{method:'fillText',data:['H',0,0]}"), 0, 0, 30, 30) > 20);
        // right-aligned at x 100 ends at the right edge
        Bitmap b = draw("{method:'clearRect',data:[0,0,100,100]}", "{method:'setTextAlign',data:['right']}",
                "{method:'fillText',data:['H',100,50]}");
        // Right alignment at x 100 makes the glyph end at the edge, filling 70..100 and leaving
        // 0..60 empty.
        assertTrue(redIn(b, 70, 50, 100, 90) > 20);
        assertEquals(0, redIn(b, 0, 50, 60, 90));
    }

    @Test
    public void imageDataIsPutAtItsDirtyRectAndReadBackAtLogicalSize() throws Exception {
        // A 4 x 4 image needs 4 x 4 x 4 = 64 bytes of RGBA.
        byte[] rgba = new byte[4 * 4 * 4];
        java.util.Arrays.fill(rgba, (byte) 255); // opaque white, whatever the byte order
        String data = Base64.encodeToString(rgba, Base64.NO_WRAP);
        // Only the dirty rect at 2,2 of size 2 x 2 is drawn, offset by x,y 10,10. So pixels 12..13
        // become white while (11,11) stays empty.
        Bitmap b = draw("{method:'putImageData',data:[{imgData:{width:4,height:4,data:'" + data + "'},"
                + "x:10,y:10,dirtyX:2,dirtyY:2,dirtyWidth:2,dirtyHeight:2}]}");
        assertEquals(Color.WHITE, b.getPixel(12, 12));
        assertEquals(0, Color.alpha(b.getPixel(11, 11)));
        // Reads the same 2 x 2 block back as a bitmap with a logical width of 2.
        BitmapBuffer read = canvas.getCanvasContext().getImageBuffer(12, 12, 2, 2);
        assertEquals(2, read.getBitmap().getWidth());
        assertEquals(Color.WHITE, read.getBitmap().getPixel(1, 1));
        // too few bytes for the size: nothing is drawn; a missing imgData is an error
        assertNull(run("{method:'putImageData',data:[{imgData:{width:40,height:40,data:'" + data + "'},x:0,y:0}]}"));
        // A 40 x 40 image would need 6400 bytes but only 64 are given, so nothing is drawn and the
        // batch still succeeds.
        assertEquals(0, Color.alpha(canvas.getBitmap().getPixel(1, 1)));
        // Without imgData the action fails and run returns non-null.
        assertNotNull(run("{method:'putImageData',data:[{x:0,y:0}]}"));
    }

    @Test
    public void styleOperationsSetAlphaShadowAndLineDash() throws Exception {
        // Global alpha is given on a 0..255 scale, so 51 yields a pixel alpha of about 51, with a
        // tolerance of 1.
        Bitmap b = draw(RED, "{method:'setGlobalAlpha',data:[51]}", "{method:'fillRect',data:[0,0,10,10]}");
        assertEquals(51, Color.alpha(b.getPixel(5, 5)), 1);
        // The unknown noSuchMethod action at the end does not make the batch fail.
        assertNull(run("{method:'setGlobalAlpha',data:[255]}", "{method:'setLineWidth',data:[2]}",
                "{method:'setLineDash',data:[[4],0]}", "{method:'moveTo',data:[0,50]}",
                "{method:'lineTo',data:[100,50]}", "{method:'stroke',data:[]}",
                "{method:'noSuchMethod',data:[]}"));
        // [4] is repeated to [4, 4]; an empty list, stroking the same line again, makes it solid
        assertEquals(0, Color.alpha(canvas.getBitmap().getPixel(6, 50)));
        // The dash [4] repeats to 4 on, 4 off from x 0, so x 2 lies in the first dash and x 6 in
        // the first gap.
        assertNotEquals(0, Color.alpha(canvas.getBitmap().getPixel(2, 50)));
        // An empty dash list makes the stroke solid again; stroking the same line fills the gap at
        // x 6.
        assertNull(run("{method:'setLineDash',data:[[],0]}", "{method:'stroke',data:[]}"));
        assertNotEquals(0, Color.alpha(canvas.getBitmap().getPixel(6, 50)));
        // a linear gradient from red to blue
        b = draw("{method:'setFillStyle',data:['linear',[0,0,100,0],[[0,[255,0,0,255]],[1,[0,0,255,255]]]]}",
                "{method:'fillRect',data:[0,60,100,10]}");
        // The gradient runs from x 0 to 100, so x 2 is almost pure red and x 97 almost pure blue.
        assertTrue(Color.red(b.getPixel(2, 65)) > 200 && Color.blue(b.getPixel(2, 65)) < 50);
        assertTrue(Color.blue(b.getPixel(97, 65)) > 200 && Color.red(b.getPixel(97, 65)) < 50);
        // a shadow offset by 10, 10 falls outside the rectangle
        b = draw(RED, "{method:'setShadow',data:[10,10,2,[0,0,255,255]]}", "{method:'fillRect',data:[60,0,20,20]}");
        // The shadow of the 60..80 x 0..20 rect is offset by 10,10 with blur 2, landing near
        // 70..90 x 10..30. So (86,26) is covered and (86,4), above it, is not.
        assertEquals(Color.RED, b.getPixel(70, 10));
        assertNotEquals(0, Color.alpha(b.getPixel(86, 26)));
        assertEquals(0, Color.alpha(b.getPixel(86, 4)));
    }

    @Test
    public void textAloneIsFilledOrStrokedAtTheOrigin() throws Exception {
        // fillText without coordinates draws at the origin; with the top baseline a 40 px H sits
        // inside 0..40 x 0..50.
        Bitmap filled = draw(RED, "{method:'setFontSize',data:[40]}", "{method:'setTextBaseline',data:['top']}",
                "{method:'fillText',data:['H']}").copy(Bitmap.Config.ARGB_8888, false);
        int fill = redIn(filled, 0, 0, 40, 50);
        assertTrue(fill > 50);
        assertEquals(0, redIn(filled, 50, 0, 100, 100));
        Bitmap stroked = draw("{method:'clearRect',data:[0,0,100,100]}",
                "{method:'setStrokeStyle',data:['normal',[0,0,255,255]]}", "{method:'strokeText',data:['H']}");
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 50; y++) {
                // Every pixel in the box has red 0, so strokeText uses the blue stroke style, not
                // the red fill.
                assertEquals(0, Color.red(stroked.getPixel(x, y))); // in the stroke style
            }
        }
        int outline = redIn(stroked, 0, 0, 40, 50);
        // The outline covers fewer pixels than the filled glyph but still more than 10.
        assertTrue(outline > 10 && outline < fill); // outlined, not filled
    }

    @Test
    public void finishEndsTheFrameOnItsHost() throws Exception {
        int[] flushes = {0};
        // A host built by hand passes drawing through to the offscreen canvas but counts flush
        // calls, so CanvasOperations and Painter2D can be driven without the manager.
        CanvasHost host = new CanvasHost() {
            public String getCanvasId() { return "f"; }
            public CanvasSize getPhysicalSize() { return canvas.getPhysicalSize(); }
            public SizeF getLogicSize() { return canvas.getLogicSize(); }
            public CanvasOperations getCanvasContext() { return canvas.getCanvasContext(); }
            public Canvas getAndroidCanvas() { return canvas.getAndroidCanvas(); }
            public Context getAndroidContext() { return activity; }
            public int getScreenType() { return 1; }
            public boolean isReady() { return true; }
            public void flush() { flushes[0]++; }
            public void updateLogicSize(float width, float height) { }
        };
        // The finish action flushes the host exactly once, and the pixel check shows the drawing
        // reached the shared bitmap.
        assertNull(new CanvasOperations(host, new Painter2D(host, new DefaultPaintState())).runActions(
                new JSONObject(("{actions:[" + RED + ",{method:'fillRect',data:[0,0,5,5]},{method:'finish'}]}")
                        .replace('\'', '"'))));
        assertEquals(1, flushes[0]);
        assertEquals(Color.RED, canvas.getBitmap().getPixel(2, 2));
    }

    @Test
    public void cacheFileMappingCopiesOnceUnderTheCacheNameAndRefusesAMissingFile() throws Exception {
        File dir = activity.getCacheDir();
        File source = new File(dir, "a1b2c3");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // Mapping copies the source into the cache directory under the given name and leaves the
        // source in place.
        File mapped = new CacheFileCallable<File>(new CacheFileMapper("img.png"), source).call();
        assertEquals(new File(dir, "img.png"), mapped);
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(mapped.toPath())));
        assertTrue(source.exists());
        // the copy is kept: another file maps to it without being read
        assertEquals(mapped, new CacheFileMapper("img.png").mapToCacheFile(new File(dir, "gone")));
        try {
            // With a new name and a missing source, call throws FileNotFoundException and no file
            // is created under that name.
            Callable<File> task = new CacheFileCallable<File>(new CacheFileMapper("other.png"), new File(dir, "gone"));
            task.call();
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(!new File(dir, "other.png").exists());
        }
    }

    @Test
    public void renderSurfaceTellsItsListenersAndDestroysItsContext() {
        RenderSurface surface = new RenderSurface(activity);
        List<String> heard = new ArrayList<>();
        surface.addRenderListener(new RenderSurface.RenderListener() {
            public void onResume() { heard.add("resume"); }
            public void onPause() { heard.add("pause"); }
            public void onSurfaceCreated() { heard.add("created"); }
            public void onSurfaceDestroyed() { heard.add("destroyed"); }
        });
        boolean[] destroyed = {false};
        // The context's destroy callback sets the flag that is checked after destroyRender.
        surface.setCanvasContext(() -> destroyed[0] = true);
        surface.resumeRender();
        // pauseRender notifies listeners at once, while resume and the surface callbacks are
        // posted to the main looper. So only "pause" is heard before the looper runs.
        surface.pauseRender(); // at once; the others are posted
        // The fake holder's callbacks are called directly to simulate the surface being created
        // and then destroyed.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertEquals(Arrays.asList("pause"), heard);
        // Running the main looper delivers the posted events in the order they were posted.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("pause", "resume", "created", "destroyed"), heard);
        // destroyRender destroys the context and sends no further listener events, so the list
        // stays at 4.
        surface.destroyRender();
        assertTrue(destroyed[0]);
        assertEquals(4, heard.size());
    }

    @Test
    public void webCanvasViewTakesItsIdOnceAndGivesItsPixelRatio() {
        WebCanvasView view = new WebCanvasView(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view, new ViewGroup.LayoutParams(300, 150));
        view.layout(0, 0, 300, 150);
        // The horizontal pixel ratio equals the display density.
        assertEquals(activity.getResources().getDisplayMetrics().density, view.getPixelRatioX(), 0.001f);
        // The canvas id can be set only once; a second call throws IllegalStateException and the
        // first id stays.
        view.setCanvasId("game");
        try {
            view.setCanvasId("other");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("game", view.getCanvasId());
        }
        root.removeView(view);
    }
}
