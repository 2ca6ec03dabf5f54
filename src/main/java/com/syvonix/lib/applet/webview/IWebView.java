/*
 * Describes a browser view apart from its underlying engine, mirroring most of the
 * android.webkit.WebView API. It adds an inner view for embedding children, a destroyed flag, a
 * touch flag and engine queries. Its client setters take this package's WebViewClient and
 * WebChromeClient, so callbacks receive an IWebView. Default methods route bridge messages to the
 * page or the service layer. Defaults holds static helpers for event sending and identity.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;

import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender;

import java.util.Map;

public interface IWebView extends IJSBridgeEventSender {

    /**
     * Receives the new and old horizontal and vertical scroll offsets, in the same order as
     * View.onScrollChanged.
     */
    interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * The id is the instance's hashCode through Defaults.getIdentity, so it stays fixed for the
     * object's life only if the implementation's hashCode does.
     */
    default int getViewId() {
        return Defaults.getIdentity(this);
    }

    @Override
    default void sendToPageJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        IJSBridgeEventSender.IJSBridgeEventSenderDefaults.subscribeOnPage(this, event, params, executionId, callback);
    }

    @Override
    default void sendToServiceJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        IJSBridgeEventSender.IJSBridgeEventSenderDefaults.subscribeOnService(this, event, params, executionId, callback);
    }

    /**
     * Web-bound messages take the same subscribeOnPage route as page-bound ones; only
     * sendToServiceJSBridge uses subscribeOnService.
     */
    @Override
    default void sendToWebJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        IJSBridgeEventSender.IJSBridgeEventSenderDefaults.subscribeOnPage(this, event, params, executionId, callback);
    }

    View getInnerView();

    void addToInnerView(View child, ViewGroup.LayoutParams params);

    void addToInnerView(View child, int index, int width);

    void setOnScrollListener(OnScrollListener listener);

    void setHorizontalScrollbarOverlay(boolean overlay);

    void setVerticalScrollbarOverlay(boolean overlay);

    boolean overlayHorizontalScrollbar();

    boolean overlayVerticalScrollbar();

    void loadData(String data, String mimeType, String encoding);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                             String encoding, String historyUrl);

    void stopLoading();

    void reload();

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    boolean canGoBackOrForward(int steps);

    /**
     * As in WebView, a negative step count goes back and a positive one forward;
     * canGoBackOrForward checks the same count.
     */
    void goBackOrForward(int steps);

    boolean isPrivateBrowsingEnabled();

    boolean pageUp(boolean top);

    boolean pageDown(boolean bottom);

    void clearView();

    Picture capturePicture();

    float getScale();

    void setInitialScale(int scaleInPercent);

    void invokeZoomPicker();

    boolean canZoomIn();

    boolean canZoomOut();

    boolean zoomIn();

    boolean zoomOut();

    HitTestResult hitTestResult();

    void requestFocusNodeHref(Message hrefMsg);

    void requestImageRef(Message msg);

    String getUrl();

    int getProgress();

    String getOriginalUrl();

    String getTitle();

    Bitmap getFavicon();

    boolean isTbsWebView();

    boolean isUseX5Core();

    int getWebScrollX();

    int getWebScrollY();

    void setScrollBarStyle(int style);

    int getContentHeight();

    void pauseTimers();

    void resumeTimers();

    void onPause();

    void onResume();

    void setMapTrackballToArrowKeys(boolean setMap);

    void setWebViewClient(WebViewClient client);

    WebViewClient getWebViewClient();

    void setWebChromeClient(WebChromeClient client);

    WebChromeClient getWebChromeClient();

    void setDownloadListener(DownloadListener listener);

    void removeJavascriptInterface(String interfaceName);

    /**
     * saveState and restoreState carry the navigation history through a Bundle, as WebView does,
     * and return the back-forward list.
     */
    WebBackForwardList saveState(Bundle outState);

    WebBackForwardList restoreState(Bundle inState);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void loadUrl(String url);

    void postUrl(String url, byte[] postData);

    void clearCache(boolean includeDiskFiles);

    void clearFormData();

    void clearHistory();

    void clearSslPreferences();

    WebBackForwardList copyBackForwardList();

    void setNetworkAvailable(boolean networkUp);

    void documentHasImages(Message response);

    void saveWebArchive(String filename);

    /**
     * As in WebView, with autoname true the basename names a directory and the file name is chosen
     * automatically; the callback receives the saved path, or null on failure.
     */
    void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback);

    void freeMemory();

    /**
     * Paired with setDestroyed below, which lets the owner set this flag.
     */
    boolean isDestroyed();

    void destroy();

    void setRendererPriorityPolicy(int p, boolean b);

    boolean getRendererPriorityWaivedWhenNotVisible();

    int getRendererRequestedPriority();

    /**
     * Takes the platform PictureListener type directly, unlike the client setters, which use this
     * package's types.
     */
    void setPictureListener(android.webkit.WebView.PictureListener listener);

    WebSettings getSettings();

    void setDestroyed(boolean isDestroyed);

    void setScrollBarEnabled(boolean enabled, boolean isHorizontal);

    void flingScroll(int velocityX, int velocityY);

    int getVisibleTitleHeight();

    SslCertificate getCertificate();

    void setCertificate(SslCertificate certificate);

    void addJavascriptInterface(Object object, String name);

    Object createPrintDocumentAdapter(String jobName);

    String[] getHttpAuthUsernamePassword(String host, String realm);

    void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    void savePassword(String host, String username, String password);

    View getWebView();

    boolean isWebViewShouldBeTouched();

    void setWebViewShouldBeTouched(boolean shouldBeTouched);

    /**
     * Static helpers that take the view as an explicit argument.
     */
    final class Defaults {
        /**
         * sendEventAsync, sendEvent and sendEventForResult all make the same sendToPage call with
         * the same arguments, so their names imply no difference in behavior.
         */
        public static void sendEventAsync(IWebView webView, String event, String params, Integer tag, ValueCallback<String> callback) {
            IJSBridgeEventSender.IJSBridgeEventSenderDefaults.sendToPage(webView, event, params, tag, callback);
        }

        public static void sendEvent(IWebView webView, String event, String params, Integer tag, ValueCallback<String> callback) {
            IJSBridgeEventSender.IJSBridgeEventSenderDefaults.sendToPage(webView, event, params, tag, callback);
        }

        public static void sendEventForResult(IWebView webView, String event, String params, Integer tag, ValueCallback<String> callback) {
            IJSBridgeEventSender.IJSBridgeEventSenderDefaults.sendToPage(webView, event, params, tag, callback);
        }

        /**
         * Backs getViewId; two distinct views may share a hashCode, so the id is not guaranteed
         * unique.
         */
        public static int getIdentity(IWebView webView) {
            return webView.hashCode();
        }
    }
}
