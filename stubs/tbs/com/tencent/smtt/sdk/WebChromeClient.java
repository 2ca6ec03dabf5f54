/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;

/** What an X5 view reports about its page's window, dialogs and chooser; each default does nothing. */
public class WebChromeClient {
    /** What a page's file input asks the chooser for. */
    public abstract static class FileChooserParams {
        public abstract int getMode();
        public abstract String[] getAcceptTypes();
        public abstract boolean isCaptureEnabled();
        public abstract CharSequence getTitle();
        public abstract String getFilenameHint();
        public abstract Intent createIntent();
    }

    public Bitmap getDefaultVideoPoster() { return null; }

    public View getVideoLoadingProgressView() { return null; }

    public void getVisitedHistory(ValueCallback<String[]> callback) { }

    public void onCloseWindow(WebView window) { }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return false; }

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) { return false; }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) { }

    public void onGeolocationPermissionsHidePrompt() { }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) { }

    public void onHideCustomView() { }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) { return false; }

    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) { return false; }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { return false; }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { return false; }

    public boolean onJsTimeout() { return true; }

    /**
     * Leaves the request unanswered, where Android's own WebChromeClient default denies it.
     */
    public void onPermissionRequest(PermissionRequest request) { }

    public void onPermissionRequestCanceled(PermissionRequest request) { }

    public void onProgressChanged(WebView view, int newProgress) { }

    public void onReceivedIcon(WebView view, Bitmap icon) { }

    public void onReceivedTitle(WebView view, String title) { }

    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) { }

    public void onRequestFocus(WebView view) { }

    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) { }

    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) { }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { return false; }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) { }
}
