/*
 * Converts between X5 web view types and the android.webkit types, so code written against the
 * platform WebView API can drive an X5 view and X5 results can reach platform callers. Most
 * adapters are anonymous classes that keep a reference to the X5 object and forward each call to
 * it when made, so later changes on the X5 side show through. Enums are matched constant by
 * constant, with a fixed fallback or null where the two sides differ. The two response methods
 * work the other way: they read every field once, when the conversion is made, and build a new
 * object from those values.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;

import java.util.Map;

/**
 * Holds only static factory methods and keeps no state of its own, so the adapters can be called
 * from anywhere without setup.
 */
public final class WebViewTypeAdapters {
    
    /**
     * Builds the platform response from the X5 response's MIME type, encoding and body stream. The
     * body stream is passed on without being read here, so it must still be unread when the
     * platform consumes it.
     */
    public static final WebResourceResponse toAndroidResponse(com.tencent.smtt.export.external.interfaces.WebResourceResponse response) {
        WebResourceResponse webResourceResponse = new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
        // The platform setter throws IllegalArgumentException for a status code outside its
        // accepted range or an empty reason phrase; catching it returns the response without the
        // X5 status line instead of failing the whole conversion.
        try {
            webResourceResponse.setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try keeps a header failure from undoing the status set above, and a status
        // failure from skipping the headers.
        try {
            webResourceResponse.setResponseHeaders(response.getResponseHeaders());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }
    
    
    /**
     * Each getter reads the X5 item at call time, so the wrapper stays in step with it; clone
     * wraps the same X5 item again rather than copying its fields.
     */
    public static final WebHistoryItem toHistoryItem(com.tencent.smtt.sdk.WebHistoryItem item) {
        return new WebHistoryItem(){

            public WebHistoryItem clone() {
                return WebViewTypeAdapters.toHistoryItem(item);
            }
            public Bitmap getFavicon() {
                return item.getFavicon();
            }
            public String getOriginalUrl() {
                return item.getOriginalUrl();
            }
            public String getTitle() {
                return item.getTitle();
            }
            public String getUrl() {
                return item.getUrl();
            }
            // Hidden from apps in the runtime's WebHistoryItem (this build compiles against it); X5 items have no id.
            public int getId() { return -1; }
        };
    }

    /**
     * Gives a platform WebSettings view over the X5 settings; webView is used only by
     * setForceDark, which needs the view's settings extension. Most members forward one-to-one;
     * where the platform has a member this adapter does not map to X5, the getter returns a fixed
     * value and the setter keeps nothing.
     */
    public static final WebSettings toSettings(com.tencent.smtt.sdk.WebSettings settings, com.tencent.smtt.sdk.WebView webView) {
        return new WebSettings() {


            public boolean enableSmoothTransition() {
                return settings.enableSmoothTransition();
            }
            public boolean getAllowContentAccess() {
                return settings.getAllowContentAccess();
            }
            public boolean getAllowFileAccess() {
                return settings.getAllowFileAccess();
            }
            // Reports false without reading X5, so a true passed to setAllowFileAccessFromFileURLs
            // still reads back false here; the universal-access getter below behaves the same way.
            public boolean getAllowFileAccessFromFileURLs() {
                return false;
            }
            public boolean getAllowUniversalAccessFromFileURLs() {
                return false;
            }
            public boolean getBlockNetworkImage() {
                return settings.getBlockNetworkImage();
            }
            public boolean getBlockNetworkLoads() {
                return settings.getBlockNetworkLoads();
            }
            public boolean getBuiltInZoomControls() {
                return settings.getBuiltInZoomControls();
            }
            public int getCacheMode() {
                return settings.getCacheMode();
            }
            public String getCursiveFontFamily() {
                return settings.getCursiveFontFamily();
            }
            public boolean getDatabaseEnabled() {
                return settings.getDatabaseEnabled();
            }
            public String getDatabasePath() {
                return settings.getDatabasePath();
            }
            public int getDefaultFixedFontSize() {
                return settings.getDefaultFixedFontSize();
            }
            public int getDefaultFontSize() {
                return settings.getDefaultFontSize();
            }
            public String getDefaultTextEncodingName() {
                return settings.getDefaultTextEncodingName();
            }

            // Maps X5's zoom density by name. A null from X5, or any constant outside FAR, MEDIUM
            // and CLOSE, falls out of the switch and yields MEDIUM.
            public WebSettings.ZoomDensity getDefaultZoom() {

                com.tencent.smtt.sdk.WebSettings.ZoomDensity defaultZoom = settings.getDefaultZoom();
                if (defaultZoom != null) {
                    switch (defaultZoom) {
                        case FAR: {
                            return WebSettings.ZoomDensity.FAR;
                        }
                        case MEDIUM: {
                            return WebSettings.ZoomDensity.MEDIUM;
                        }
                        case CLOSE: {
                            return WebSettings.ZoomDensity.CLOSE;
                        }
                    }
                }
                return WebSettings.ZoomDensity.MEDIUM;
            }

            // Reports 0, the platform's WebSettings.MENU_ITEM_NONE, whatever was passed to
            // setDisabledActionModeMenuItems, because that setter stores nothing.
            public int getDisabledActionModeMenuItems() {
                return 0;
            }

            public boolean getDisplayZoomControls() {
                return settings.getDisplayZoomControls();
            }
            public boolean getDomStorageEnabled() {
                return settings.getDomStorageEnabled();
            }

            @Override
            public String getFantasyFontFamily() {
                return settings.getFantasyFontFamily();
            }
            public String getFixedFontFamily() {
                return settings.getFixedFontFamily();
            }
            public boolean getJavaScriptCanOpenWindowsAutomatically() {
                return settings.getJavaScriptCanOpenWindowsAutomatically();
            }
            public boolean getJavaScriptEnabled() {
                return settings.getJavaScriptEnabled();
            }
            // Follows the same pattern as getDefaultZoom: null or an X5 constant other than
            // NORMAL, NARROW_COLUMNS and SINGLE_COLUMN yields NORMAL, so the platform's
            // TEXT_AUTOSIZING is never returned.
            public WebSettings.LayoutAlgorithm getLayoutAlgorithm() {
                com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm layoutAlgorithm = settings.getLayoutAlgorithm();
                if (layoutAlgorithm != null) {
                    switch (layoutAlgorithm) {
                        case NORMAL: {
                            return WebSettings.LayoutAlgorithm.NORMAL;
                        }
                        case NARROW_COLUMNS: {
                            return WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
                        }
                        case SINGLE_COLUMN: {
                            return WebSettings.LayoutAlgorithm.SINGLE_COLUMN;
                        }
                    }
                }
                return WebSettings.LayoutAlgorithm.NORMAL;
            }
            public boolean getLightTouchEnabled() {
                return settings.getLightTouchEnabled();
            }
            public boolean getLoadWithOverviewMode() {
                return settings.getLoadWithOverviewMode();
            }
            public boolean getLoadsImagesAutomatically() {
                return settings.getLoadsImagesAutomatically();
            }
            public boolean getMediaPlaybackRequiresUserGesture() {
                return settings.getMediaPlaybackRequiresUserGesture();
            }
            public int getMinimumFontSize() {
                return settings.getMinimumFontSize();
            }
            public int getMinimumLogicalFontSize() {
                return settings.getMinimumLogicalFontSize();
            }
            public int getMixedContentMode() {
                return settings.getMixedContentMode();
            }
            // Fixed false, since setOffscreenPreRaster below ignores its flag; calling it with
            // true still reads back false.
            public boolean getOffscreenPreRaster() {
                return false;
            }


            // A null from X5 becomes OFF. Unlike the zoom and layout getters, an X5 constant
            // outside ON, OFF and ON_DEMAND has no fallback and throws
            // kotlin.NoWhenBranchMatchedException.
            public WebSettings.PluginState getPluginState() {
                com.tencent.smtt.sdk.WebSettings.PluginState pluginState = settings.getPluginState();
                if (pluginState == null) {
                    return WebSettings.PluginState.OFF;
                }
                switch (pluginState) {
                    case ON: {
                        return WebSettings.PluginState.ON;
                    }
                    case OFF: {
                        return WebSettings.PluginState.OFF;
                    }
                    case ON_DEMAND: {
                        return WebSettings.PluginState.ON_DEMAND;
                    }
                    default: {
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                }
            }
            public boolean getSafeBrowsingEnabled() {
                return settings.getSafeBrowsingEnabled();
            }
            public String getSansSerifFontFamily() {
                return settings.getSansSerifFontFamily();
            }
            public boolean getSaveFormData() {
                return settings.getSaveFormData();
            }
            public boolean getSavePassword() {
                return settings.getSavePassword();
            }
            public String getSerifFontFamily() {
                return settings.getSerifFontFamily();
            }
            public String getStandardFontFamily() {
                return settings.getStandardFontFamily();
            }
            public int getTextZoom() {
                return settings.getTextZoom();
            }
            public boolean getUseWideViewPort() {
                return settings.getUseWideViewPort();
            }
            public String getUserAgentString() {
                return settings.getUserAgentString();
            }
            public void setAllowContentAccess(boolean allow) {
                settings.setAllowContentAccess(allow);
            }
            public void setAllowFileAccess(boolean allow) {
                settings.setAllowFileAccess(allow);
            }
            // Forwarded to X5 even though getAllowFileAccessFromFileURLs above reports a fixed
            // false; the universal-access pair works the same way.
            public void setAllowFileAccessFromFileURLs(boolean flag) {
                settings.setAllowFileAccessFromFileURLs(flag);
            }
            public void setAllowUniversalAccessFromFileURLs(boolean flag) {
                settings.setAllowUniversalAccessFromFileURLs(flag);
            }
            public void setBlockNetworkImage(boolean flag) {
                settings.setBlockNetworkImage(flag);
            }
            public void setBlockNetworkLoads(boolean flag) {
                settings.setBlockNetworkLoads(flag);
            }
            public void setBuiltInZoomControls(boolean enabled) {
                settings.setBuiltInZoomControls(enabled);
            }
            public void setCacheMode(int mode) {
                settings.setCacheMode(mode);
            }
            public void setCursiveFontFamily(String font) {
                settings.setCursiveFontFamily(font);
            }
            public void setDatabaseEnabled(boolean flag) {
                settings.setDatabaseEnabled(flag);
            }
            public void setDatabasePath(String databasePath) {
                settings.setDatabasePath(databasePath);
            }
            public void setDefaultFixedFontSize(int size) {
                settings.setDefaultFixedFontSize(size);
            }
            public void setDefaultFontSize(int size) {
                settings.setDefaultFontSize(size);
            }
            public void setDefaultTextEncodingName(String encoding) {
                settings.setDefaultTextEncodingName(encoding);
            }

            // Reverse of getDefaultZoom, but a null zoom is sent to X5 as null rather than
            // replaced by MEDIUM, so X5's handling of null decides the result.
            public void setDefaultZoom(WebSettings.ZoomDensity zoom) {
                com.tencent.smtt.sdk.WebSettings.ZoomDensity zoomDensity;
                if (zoom != null) {
                    switch (zoom) {
                        case FAR: {
                            zoomDensity = com.tencent.smtt.sdk.WebSettings.ZoomDensity.FAR;
                            break;
                        }
                        case MEDIUM: {
                            zoomDensity = com.tencent.smtt.sdk.WebSettings.ZoomDensity.MEDIUM;
                            break;
                        }
                        case CLOSE: {
                            zoomDensity = com.tencent.smtt.sdk.WebSettings.ZoomDensity.CLOSE;
                            break;
                        }
                        // Reached only for a platform constant beyond the three named ones; it
                        // sends null, like the null branch below.
                        default: {
                            zoomDensity = null;
                        }
                    }
                } else {
                    zoomDensity = null;
                }
                settings.setDefaultZoom(zoomDensity);
            }


            // The platform's action-mode menu setting is not passed to X5, so the value is
            // dropped; getDisabledActionModeMenuItems then reports 0.
            public void setDisabledActionModeMenuItems(int menuItems) {
            }
            public void setDisplayZoomControls(boolean enabled) {
                settings.setDisplayZoomControls(enabled);
            }
            public void setDomStorageEnabled(boolean flag) {
                settings.setDomStorageEnabled(flag);
            }
            public void setEnableSmoothTransition(boolean enable) {
                settings.setEnableSmoothTransition(enable);
            }
            public void setFantasyFontFamily(String fontFamily) {
                settings.setFantasyFontFamily(fontFamily);
            }
            public void setFixedFontFamily(String fontFamily) {
                settings.setFixedFontFamily(fontFamily);
            }
            // Translates the platform force-dark constants into X5's day/night switch:
            // FORCE_DARK_OFF (0) calls setDayOrNight(true) and FORCE_DARK_ON (2) calls
            // setDayOrNight(false). Any other value, FORCE_DARK_AUTO (1) included, returns before
            // touching the view, so the current mode stays.
            public void setForceDark(int forceDark) {
                if (forceDark != 0) {
                    if (forceDark != 2) {
                        return;
                    }
                    // The extension is fetched from the view on each call, and a null one makes
                    // the call do nothing rather than throw; the same check guards the 0 branch
                    // below.
                    IX5WebSettingsExtension extension = webView.getSettingsExtension();
                    if (extension != null) {
                        extension.setDayOrNight(false);
                    }
                } else {
                    IX5WebSettingsExtension extension = webView.getSettingsExtension();
                    if (extension != null) {
                        extension.setDayOrNight(true);
                    }
                }
            }
            public void setGeolocationDatabasePath(String path) {
                settings.setGeolocationDatabasePath(path);
            }
            public void setGeolocationEnabled(boolean flag) {
                settings.setGeolocationEnabled(flag);
            }
            public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
                settings.setJavaScriptCanOpenWindowsAutomatically(flag);
            }
            public void setJavaScriptEnabled(boolean flag) {
                settings.setJavaScriptEnabled(flag);
            }

            // TEXT_AUTOSIZING has no X5 counterpart and is sent as NORMAL, as are null and any
            // unknown constant. For example, setLayoutAlgorithm(TEXT_AUTOSIZING) followed by
            // getLayoutAlgorithm() returns NORMAL, not the value set.
            public void setLayoutAlgorithm(WebSettings.LayoutAlgorithm l) {
                com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm layoutAlgorithm;
                if (l != null) {
                    switch (l) {
                        case NORMAL: {
                            layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL;
                            break;
                        }
                        case TEXT_AUTOSIZING: {
                            layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL;
                            break;
                        }
                        case NARROW_COLUMNS: {
                            layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
                            break;
                        }
                        case SINGLE_COLUMN: {
                            layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.SINGLE_COLUMN;
                            break;
                        }
                        default: {
                            layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL;
                        }
                    }
                } else {
                    layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL;
                }
                // Always receives a non-null value, because every branch above assigns an X5
                // constant.
                settings.setLayoutAlgorithm(layoutAlgorithm);
            }
            public void setLightTouchEnabled(boolean enabled) {
                settings.setLightTouchEnabled(enabled);
            }
            public void setLoadWithOverviewMode(boolean overview) {
                settings.setLoadWithOverviewMode(overview);
            }
            public void setLoadsImagesAutomatically(boolean flag) {
                settings.setLoadsImagesAutomatically(flag);
            }
            public void setMediaPlaybackRequiresUserGesture(boolean require) {
                settings.setMediaPlaybackRequiresUserGesture(require);
            }
            public void setMinimumFontSize(int size) {
                settings.setMinimumFontSize(size);
            }
            public void setMinimumLogicalFontSize(int size) {
                settings.setMinimumLogicalFontSize(size);
            }
            public void setMixedContentMode(int mode) {
                settings.setMixedContentMode(mode);
            }
            public void setNeedInitialFocus(boolean flag) {
                settings.setNeedInitialFocus(flag);
            }
            // The platform's offscreen pre-raster setting is not passed to X5, so the flag is
            // dropped and getOffscreenPreRaster keeps reporting false.
            public void setOffscreenPreRaster(boolean flag) {
            }

            // A null state is passed to X5 as null, unlike getPluginState, which turns a null from
            // X5 into OFF. An unknown platform constant throws kotlin.NoWhenBranchMatchedException
            // before anything reaches X5.
            public void setPluginState(WebSettings.PluginState state) {
                com.tencent.smtt.sdk.WebSettings.PluginState pluginState;
                if (state == null) {
                    pluginState = null;
                } else {
                    switch (state) {
                        case ON: {
                            pluginState = com.tencent.smtt.sdk.WebSettings.PluginState.ON;
                            break;
                        }
                        case OFF: {
                            pluginState = com.tencent.smtt.sdk.WebSettings.PluginState.OFF;
                            break;
                        }
                        case ON_DEMAND: {
                            pluginState = com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND;
                            break;
                        }
                        default: {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                    }
                }
                settings.setPluginState(pluginState);
            }

            // Maps the render priority by name; a null priority, or one outside NORMAL, HIGH and
            // LOW, is sent to X5 as null.
            public void setRenderPriority(WebSettings.RenderPriority priority) {
                com.tencent.smtt.sdk.WebSettings.RenderPriority renderPriority;
                if (priority != null) {
                    switch (priority) {
                        case NORMAL: {
                            renderPriority = com.tencent.smtt.sdk.WebSettings.RenderPriority.NORMAL;
                            break;
                        }
                        case HIGH: {
                            renderPriority = com.tencent.smtt.sdk.WebSettings.RenderPriority.HIGH;
                            break;
                        }
                        case LOW: {
                            renderPriority = com.tencent.smtt.sdk.WebSettings.RenderPriority.LOW;
                            break;
                        }
                        default: {
                            renderPriority = null;
                        }
                    }
                } else {
                    renderPriority = null;
                }
                settings.setRenderPriority(renderPriority);
            }

            public void setSafeBrowsingEnabled(boolean enabled) {
                settings.setSafeBrowsingEnabled(enabled);
            }
            public void setSansSerifFontFamily(String fontFamily) {
                settings.setSansSerifFontFamily(fontFamily);
            }
            public void setSaveFormData(boolean save) {
                settings.setSaveFormData(save);
            }
            public void setSavePassword(boolean save) {
                settings.setSavePassword(save);
            }
            public void setSerifFontFamily(String fontFamily) {
                settings.setSerifFontFamily(fontFamily);
            }
            public void setStandardFontFamily(String fontFamily) {
                settings.setStandardFontFamily(fontFamily);
            }
            public void setSupportMultipleWindows(boolean support) {
                settings.setSupportMultipleWindows(support);
            }
            public void setSupportZoom(boolean support) {
                settings.setSupportZoom(support);
            }
            public void setTextZoom(int textZoom) {
                settings.setTextZoom(textZoom);
            }
            public void setUseWideViewPort(boolean use) {
                settings.setUseWideViewPort(use);
            }
            public void setUserAgentString(String ua) {
                settings.setUserAgentString(ua);
            }
            public boolean supportMultipleWindows() {
                return settings.supportMultipleWindows();
            }
            public boolean supportZoom() {
                return settings.supportZoom();
            }
            // Members the runtime's WebSettings hides from apps (this build compiles against the
            // full runtime): X5 has none of them, so they keep nothing.
            public void setNavDump(boolean enabled) { }
            public boolean getNavDump() { return false; }
            public void setUseWebViewBackgroundForOverscrollBackground(boolean view) { }
            public boolean getUseWebViewBackgroundForOverscrollBackground() { return false; }
            public void setAcceptThirdPartyCookies(boolean accept) { }
            public boolean getAcceptThirdPartyCookies() { return false; }
            public void setUserAgent(int ua) { }
            public int getUserAgent() { return 0; }
            public void setPluginsEnabled(boolean flag) { }
            public boolean getPluginsEnabled() { return false; }
            public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean flag) { }
            public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() { return false; }
        };
    }

    /**
     * Wraps an X5 request for platform callbacks; every getter reads the X5 request when called,
     * so the wrapper holds no copy of its method, headers or URL.
     */
    public static final WebResourceRequest toRequest(com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
        return new WebResourceRequest(){

            public String getMethod() {
                return request.getMethod();
            }
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
            public Uri getUrl() {
                return request.getUrl();
            }
            public boolean hasGesture() {
                return request.hasGesture();
            }
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }
            public boolean isRedirect() {
                return request.isRedirect();
            }
        };
    }

    /**
     * Wraps an X5 history list in the platform type; index and size are read from X5 on each call,
     * so they follow navigation that happens after the wrap. clone wraps the same X5 list again
     * instead of taking a snapshot.
     */
    public static final WebBackForwardList toBackForwardList(com.tencent.smtt.sdk.WebBackForwardList list) {
        return new WebBackForwardList(){

            public WebBackForwardList clone() {
                return WebViewTypeAdapters.toBackForwardList(list);
            }
            public int getCurrentIndex() {
                return list.getCurrentIndex();
            }
            // Each call builds a new history-item wrapper, so two calls for the same entry return
            // different objects; compare them by URL or index, not by identity.
            public WebHistoryItem getCurrentItem() {
                com.tencent.smtt.sdk.WebHistoryItem webHistoryItem = list.getCurrentItem();
                return WebViewTypeAdapters.toHistoryItem(webHistoryItem);
            }
            // The index goes to X5 unchanged, so its range rules and out-of-range behavior are the
            // X5 list's own.
            public WebHistoryItem getItemAtIndex(int index) {
                com.tencent.smtt.sdk.WebHistoryItem webHistoryItem = list.getItemAtIndex(index);
                return WebViewTypeAdapters.toHistoryItem(webHistoryItem);
            }
            public int getSize() {
                return list.getSize();
            }
        };
    }

    /**
     * Reverse of toAndroidResponse: all six fields, status and reason included, are read from the
     * platform response and passed to one X5 constructor. There is no try/catch here, so anything
     * that constructor rejects reaches the caller; the body stream is passed on without being
     * read.
     */
    public static final com.tencent.smtt.export.external.interfaces.WebResourceResponse toTencentResponse(WebResourceResponse response) {
        return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(), response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
    }

    /**
     * Counterpart of the android.webkit overload in JsResultAdapters, returning the same package
     * JsResult type, so a dialog handler can settle an X5 dialog through one interface.
     */
    public static final JsResult toJsResult(com.tencent.smtt.export.external.interfaces.JsResult result) {
        return new JsResult(){

            public void cancel() {
                result.cancel();
            }

            public void confirm() {
                result.confirm();
            }
        };
    }

    /**
     * The X5 prompt variant: confirm(value) returns the typed text to the page, while confirm()
     * and cancel() settle the prompt without passing any text.
     */
    public static final JsPromptResult toJsPromptResult(com.tencent.smtt.export.external.interfaces.JsPromptResult result) {
        return new JsPromptResult(){

            public void cancel() {
                result.cancel();
            }
            public void confirm(String value) {
                result.confirm(value);
            }

            public void confirm() {
                result.confirm();
            }
        };
    }
}
