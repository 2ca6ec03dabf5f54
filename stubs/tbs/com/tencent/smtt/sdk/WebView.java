/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * The X5 view. The stand-in carries no X5 core (QbSdk reports none, so the app takes the system
 * engine): it keeps what it is given (clients, settings, script objects, the history of URLs it was
 * asked to load) and renders nothing; no script runs, so a script's callback gets no value.
 */
public class WebView extends FrameLayout {
    public static class HitTestResult {
        public int getType() { return 0; }

        public String getExtra() { return null; }
    }

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    private final WebSettings settings = new WebSettings();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private final WebBackForwardList history = new WebBackForwardList();
    private final Map<String, String[]> httpAuth = new HashMap<>();
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private WebViewCallbackClient webViewCallbackClient;
    private DownloadListener downloadListener;
    private PictureListener pictureListener;
    private SslCertificate certificate;
    private float scale = 1f;
    private int rendererRequestedPriority;
    private boolean rendererPriorityWaivedWhenNotVisible;
    private boolean horizontalScrollbarOverlay;
    private boolean verticalScrollbarOverlay;
    private boolean paused;
    private boolean destroyed;

    public WebView(Context context) {
        super(context);
    }

    /** Process-wide settings: with no X5 core, the views are the system's, so these go to the system WebView. */
    public static void setWebContentsDebuggingEnabled(boolean enabled) { android.webkit.WebView.setWebContentsDebuggingEnabled(enabled); }

    public static void setDataDirectorySuffix(String suffix) { android.webkit.WebView.setDataDirectorySuffix(suffix); }

    public WebSettings getSettings() { return settings; }

    /** Only the X5 core has these; there is none. */
    public IX5WebViewExtension getX5WebViewExtension() { return null; }

    public IX5WebSettingsExtension getSettingsExtension() { return null; }

    public View getView() { return this; }

    public void setWebViewCallbackClient(WebViewCallbackClient client) { webViewCallbackClient = client; }

    public void setWebChromeClient(WebChromeClient client) { webChromeClient = client; }

    /**
     * The client is only stored. No load here ever calls it, whereas the X5 view reports each page
     * start, finish and error to it.
     */
    public void setWebViewClient(WebViewClient client) { webViewClient = client; }

    public void setDownloadListener(DownloadListener listener) { downloadListener = listener; }

    public void setPictureListener(PictureListener listener) { pictureListener = listener; }

    public void addJavascriptInterface(Object object, String name) { javascriptInterfaces.put(name, object); }

    public void removeJavascriptInterface(String name) { javascriptInterfaces.remove(name); }

    public void evaluateJavascript(String script, ValueCallback<String> callback) { }

    public void loadUrl(String url) {
        if (destroyed) return;
        while (history.items.size() > history.currentIndex + 1) history.items.remove(history.items.size() - 1);
        history.items.add(new WebHistoryItem(url, null));
        history.currentIndex = history.items.size() - 1;
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) { loadUrl(url); }

    public void postUrl(String url, byte[] postData) { loadUrl(url); }

    public void loadData(String data, String mimeType, String encoding) { loadUrl("data:" + mimeType + "," + data); }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loadUrl(historyUrl != null ? historyUrl : "about:blank");
    }

    public void reload() { }

    public void stopLoading() { }

    public String getUrl() { return history.getCurrentItem() == null ? null : history.getCurrentItem().getUrl(); }

    public String getOriginalUrl() { return getUrl(); }

    public String getTitle() { return history.getCurrentItem() == null ? null : history.getCurrentItem().getTitle(); }

    public Bitmap getFavicon() { return null; }

    public int getProgress() { return 0; }

    public int getContentHeight() { return 0; }

    public boolean canGoBack() { return canGoBackOrForward(-1); }

    public boolean canGoForward() { return canGoBackOrForward(1); }

    public boolean canGoBackOrForward(int steps) {
        int index = history.currentIndex + steps;
        return index >= 0 && index < history.items.size();
    }

    public void goBack() { goBackOrForward(-1); }

    public void goForward() { goBackOrForward(1); }

    public void goBackOrForward(int steps) {
        if (canGoBackOrForward(steps)) history.currentIndex += steps;
    }

    public void clearHistory() {
        WebHistoryItem current = history.getCurrentItem();
        history.items.clear();
        history.currentIndex = -1;
        if (current != null) {
            history.items.add(current);
            history.currentIndex = 0;
        }
    }

    /**
     * Hands out the live list, so later loads and back or forward moves change what the caller
     * holds. The X5 view instead returns a copy.
     */
    public WebBackForwardList copyBackForwardList() { return history; }

    /**
     * Writes nothing to the bundle, and restoreState reads nothing from it, so history does not
     * survive a saved state.
     */
    public WebBackForwardList saveState(Bundle outState) { return history; }

    public WebBackForwardList restoreState(Bundle inState) { return history; }

    public void clearCache(boolean includeDiskFiles) { }

    public void clearFormData() { }

    public void clearSslPreferences() { }

    public void clearView() { }

    /**
     * Returns an empty picture rather than the drawn page.
     */
    public Picture capturePicture() { return new Picture(); }

    public Object createPrintDocumentAdapter(String documentName) { return null; }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    /**
     * Always reports no images by setting arg1 to 0 before sending the message.
     */
    public void documentHasImages(Message response) {
        if (response != null) {
            response.arg1 = 0;
            response.sendToTarget();
        }
    }

    public void requestFocusNodeHref(Message hrefMsg) { }

    public void requestImageRef(Message msg) { }

    public HitTestResult getHitTestResult() { return new HitTestResult(); }

    public void onPause() { paused = true; }

    public void onResume() { paused = false; }

    public void pauseTimers() { }

    public void resumeTimers() { }

    public void freeMemory() { }

    public void flingScroll(int vx, int vy) { }

    public boolean pageUp(boolean top) { return false; }

    public boolean pageDown(boolean bottom) { return false; }

    public boolean canZoomIn() { return false; }

    public boolean canZoomOut() { return false; }

    public boolean zoomIn() { return false; }

    public boolean zoomOut() { return false; }

    public void invokeZoomPicker() { }

    /**
     * Zero or less stores 1, else the percent over 100 (150 gives 1.5). getScale returns this
     * stored value, since no page is ever laid out.
     */
    public void setInitialScale(int scaleInPercent) { scale = scaleInPercent <= 0 ? 1f : scaleInPercent / 100f; }

    public float getScale() { return scale; }

    public int getWebScrollX() { return getScrollX(); }

    public int getWebScrollY() { return getScrollY(); }

    public int getVisibleTitleHeight() { return 0; }

    public SslCertificate getCertificate() { return certificate; }

    public void setCertificate(SslCertificate certificate) { this.certificate = certificate; }

    public void savePassword(String host, String username, String password) { }

    /**
     * Kept only in memory for this view, keyed by host and realm joined with a newline.
     */
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        httpAuth.put(host + "\n" + realm, new String[]{username, password});
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) { return httpAuth.get(host + "\n" + realm); }

    public void saveWebArchive(String filename) { }

    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        // Always reports null, the value the platform passes when an archive was not saved.
        if (callback != null) callback.onReceiveValue(null);
    }

    public boolean isPrivateBrowsingEnabled() { return false; }

    public boolean overlayHorizontalScrollbar() { return horizontalScrollbarOverlay; }

    public boolean overlayVerticalScrollbar() { return verticalScrollbarOverlay; }

    public void setHorizontalScrollbarOverlay(boolean overlay) { horizontalScrollbarOverlay = overlay; }

    public void setVerticalScrollbarOverlay(boolean overlay) { verticalScrollbarOverlay = overlay; }

    public void setMapTrackballToArrowKeys(boolean setMap) { }

    public void setNetworkAvailable(boolean networkUp) { }

    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        this.rendererRequestedPriority = rendererRequestedPriority;
        this.rendererPriorityWaivedWhenNotVisible = waivedWhenNotVisible;
    }

    public int getRendererRequestedPriority() { return rendererRequestedPriority; }

    public boolean getRendererPriorityWaivedWhenNotVisible() { return rendererPriorityWaivedWhenNotVisible; }
}
