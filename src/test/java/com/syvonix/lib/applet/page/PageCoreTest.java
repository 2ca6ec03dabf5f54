/*
 * Robolectric tests that drive a launched applet's page through a BridgeHost. Each test gets a
 * fresh host and its page in open(), and the host is closed afterwards in close(). The tests call
 * the page's JsInterface directly (invokeHandler, publishHandler) or through host helpers. They
 * then idle the main looper so that posted UI work runs before they check views, toasts, scope
 * statuses or the last evaluated script. The web helper is shared with PageStackTest.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/**
 * A launched applet's page (BridgeHost: behind the sdk-key check, the applet from the local store):
 * its script's calls and publishes, its files, toast, native views and images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PageCoreTest {
    private BridgeHost host;
    private PageCore page;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        page = host.page();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Casts the page's inner web view to an android WebView so that its Robolectric shadow can
     * report the last script evaluated on it.
     */
    static ShadowWebView web(PageCore page) {
        return shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
    }

    @Test
    public void thePageScriptsCallsReachTheApisAndItsPublishesTheService() throws Exception {
        // a synchronous call is answered at once by the page bridge; an unknown one fails by callback id
        JSONObject info = new JSONObject(host.pageBridge().invokeHandler("getSystemInfoSync", "{}", 90));
        assertEquals("getSystemInfoSync:ok", info.getString("errMsg"));
        assertEquals(Build.BRAND, info.getJSONObject("data").getString("brand"));
        // An unknown name still returns a JSON answer rather than throwing; its errMsg is the name
        // followed by "fail not supported".
        assertEquals("noSuchApi:fail not supported", host.callPage("noSuchApi", "{}").getString("errMsg"));
        // a publish of the page goes to the service layer
        host.pageBridge().publishHandler("custom_event_tap", "{\"x\":1}", "[]");
        // awaitEvent matches on the prefix "name " and returns the whole recorded line, which is
        // the event name, a space and the payload as published.
        assertEquals("custom_event_tap {\"x\":1}", host.awaitEvent("custom_event_tap "));
    }

    @Test
    public void loadJsFilesReadsOnlyFilesInsideTheAppletsSourceFolder() throws Exception {
        JsInterface js = host.pageBridge();
        File source = new File(host.app.getAppConfig().getMiniAppSourcePath(host.getActivity()));
        new File(source, "pages/index").mkdirs();
        FilesKt.writeText(new File(source, "pages/index/a.js"), "var a = 1;", Charsets.UTF_8);
        // secret.js sits in the parent of the source folder, so a path can reach it only by
        // climbing out with "..".
        FilesKt.writeText(new File(source.getParentFile(), "secret.js"), "var s = 2;", Charsets.UTF_8);

        // Of the three paths, two climb out of the source folder, one directly and one after first
        // going down into pages. They are dropped without failing the call, so only one script
        // comes back.
        JSONObject result = new JSONObject(js.invokeHandler("loadJsFiles",
                "{\"paths\":[\"pages/index/a.js\",\"../secret.js\",\"pages/../../secret.js\"]}", 1));
        assertEquals("loadJsFiles:ok", result.getString("errMsg"));
        assertEquals(1, result.getJSONArray("scripts").length());
        assertEquals("var a = 1;", result.getJSONArray("scripts").getString(0));
    }

    @Test
    public void theLoadingToastShowsWhileThePagesPackagesLoadAndGoesWithTheAnswer() {
        // The loader is built on this page, so its progress and error drive this page's toast view
        // and error field.
        PackageListCallback packages = new PackageListCallback(new PackageLoader(page), new kotlin.jvm.internal.Ref.BooleanRef());
        packages.onProgress(0, null);
        packages.onProgress(50, null);
        // The toast's visibility is changed through the main looper, so it must be idled before
        // the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View toast = page.getToastView();
        assertEquals(android.view.View.VISIBLE, toast.getVisibility());
        assertTrue(toast.isClickable());
        // An error both hides the toast and records its code on the page.
        packages.onError(404, "gone");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, toast.getVisibility());
        // the page keeps its failure, for the launcher to show
        assertEquals(404, page.getError().getErrCode());
    }

    @Test
    public void thePagesNativeViewCallsReachItsNativeViewManager() throws Exception {
        // showNativeView answers at once with the id it was given, and the view is added under
        // that id as its tag.
        assertEquals("{\"nativeViewId\":\"x1\",\"errMsg\":\"showNativeView:ok\"}",
                host.callPage("showNativeView", "{\"nativeViewId\":\"x1\",\"type\":\"radar\",\"style\":{\"width\":10,\"height\":10}}").toString());
        assertTrue(page.findViewWithTag("x1") != null);
        // Removal is posted to the main looper, so the tag lookup below only sees it after idle().
        host.pageBridge().invokeHandler("hideNativeView", "{\"nativeViewId\":\"x1\"}", 91);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.findViewWithTag("x1"));
    }

    /**
     * Returns the matching scope's status as text, or null when the list holds no such scope.
     */
    private static String status(AppletScopeManager scopes, String scope) {
        for (AppletScopeBean b : scopes.getAppletScopeList(false)) {
            if (b.getScope().equals(scope)) return String.valueOf(b.getStatus());
        }
        return null;
    }

    /**
     * ShadowToast is reset first so that an earlier toast is not reported. The loop then polls up
     * to 500 times, 10 ms apart (about 5 s), idling the main looper each time. If no toast appears
     * it returns null, so a null result costs the full wait.
     */
    private static String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPagesImageIsSavedOnceItsScopesAreAllowedAndTheOtherAnswersAreKept() throws Exception {
        File png = new File(host.getActivity().getCacheDir(), "page.png");
        FilesKt.writeBytes(png, new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        AppletScopeManager scopes = new AppletScopeManager(host.getActivity(), "demo");
        String album = "scope.writePhotosAlbum", camera = "scope.camera";
        // The handler covers both scopes together and saves the png through the saver once they
        // are granted.
        PermissionResultHandler handler = new PermissionResultHandler(page, scopes, new String[]{album, camera},
                new PageImageSaver(page, png.getAbsolutePath()));

        // the user said no: the scopes are refused and nothing is asked or saved
        assertNull(toastAfter(() -> handler.invoke(false)));
        assertEquals("DISALLOW", status(scopes, album));
        // allowed: the scopes are kept and the image goes into the gallery
        String saved = toastAfter(() -> handler.invoke(true));
        assertTrue(saved, saved.startsWith("Image saved to "));
        assertEquals("ALLOW", status(scopes, album));
        assertEquals("ALLOW", status(scopes, camera));
        // a partial grant keeps the refused ones refused and saves nothing
        assertEquals("Save failed", toastAfter(() -> new PartialGrantAction(handler).invoke(new String[]{camera})));
        assertEquals("ALLOW", status(scopes, album));
        assertEquals("DISALLOW", status(scopes, camera));
        // the host forbids asking: all refused
        assertEquals("Save failed", toastAfter(() -> new DeniedAction(handler).invoke()));
        assertEquals("DISALLOW", status(scopes, album));
        // an image that does not load is not saved
        assertEquals("Save failed", toastAfter(() -> new PageImageSaver(page, png.getAbsolutePath() + ".gone").invoke()));
    }

    @Test
    public void aPagesImageDataGoesBackToThePageOnlyFromInsideItsSourceFolder() throws Exception {
        File source = new File(host.app.getAppConfig().getMiniAppSourcePath(host.getActivity()));
        new File(source, "img").mkdirs();
        FilesKt.writeBytes(new File(source, "img/a.png"), new byte[]{1, 2, 3});
        FilesKt.writeBytes(new File(source.getParentFile(), "b.png"), new byte[]{4});
        // The resolver reads files relative to the applet's source folder and answers on this
        // page's web view.
        ImageDataResolver resolver = new ImageDataResolver(host.app.getAppConfig(), page);

        resolver.resolveImage("imageData", "{\"src\":\"/img/a.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The three bytes 1, 2, 3 encode to "AQID" in base64. The answer echoes the src with
        // escaped slashes and adds the data URL, with the type png taken from the file.
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('imageData',{\"src\":\"\\/img\\/a.png\",\"data\":\"data:image\\/png;base64,AQID\"})",
                web(page).getLastEvaluatedJavascript());
        resolver.resolveImage("imageData", "{\"src\":\"../b.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // "../b.png" lies outside the source folder, so its content comes back as the literal null
        // while the type is still png.
        assertTrue(web(page).getLastEvaluatedJavascript().endsWith("\"data\":\"data:image\\/png;base64,null\"})"));
        resolver.resolveImage("imageData", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        // Unparsable params still get an answer on the same event, with no src and null for both
        // the type and the content.
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('imageData',{\"data\":\"data:image\\/null;base64,null\"})",
                web(page).getLastEvaluatedJavascript());
    }
}
