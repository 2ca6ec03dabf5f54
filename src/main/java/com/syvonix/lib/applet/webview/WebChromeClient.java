/*
 * Base class of chrome callbacks for an IWebView, shaped like android.webkit.WebChromeClient but
 * passing the wrapper view. Almost every method is an empty hook or returns a fixed answer, so a
 * subclass overrides only what it needs. The defaults decline dialogs, window creation and file
 * choosing, grant the requested storage quota and refuse geolocation. Three methods are final and
 * do nothing, so they cannot be customized.
 */
package com.syvonix.lib.applet.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

public class WebChromeClient {

    @SuppressLint("NewApi")
    public void onProgressChanged(IWebView view, int newProgress) {
    }

    @SuppressLint("NewApi")
    public void onReceivedTitle(IWebView view, String title) {
    }

    @SuppressLint("NewApi")
    public void onReceivedIcon(IWebView view, Bitmap icon) {
    }

    @SuppressLint("NewApi")
    public void onReceivedTouchIconUrl(IWebView view, String url, boolean precomposed) {
    }

    @SuppressLint("NewApi")
    public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
    }

    /**
     * Final and empty: only the two-argument onShowCustomView can be overridden, and this variant
     * ignores the requested orientation.
     */
    public final void onShowCustomView(View view, int requestedOrientation,
                                       android.webkit.WebChromeClient.CustomViewCallback callback) {
    }

    @SuppressLint("NewApi")
    public void onHideCustomView() {
    }

    @SuppressLint("NewApi")
    public boolean onCreateWindow(IWebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // False, as in the platform class, means no new window is created and resultMsg is not
        // sent.
        return false;
    }

    @SuppressLint("NewApi")
    public void onCloseWindow(IWebView window) {
    }

    @SuppressLint("NewApi")
    public boolean onJsAlert(IWebView view, String url, String message, JsResult result) {
        // Returning false leaves the alert unhandled by the client; the same holds for the
        // confirm, prompt and before-unload hooks below.
        return false;
    }

    @SuppressLint("NewApi")
    public boolean onJsConfirm(IWebView view, String url, String message,
                               JsResult result) {
        return false;
    }

    @SuppressLint("NewApi")
    public boolean onJsPrompt(IWebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        return false;
    }

    @SuppressLint("NewApi")
    public boolean onJsBeforeUnload(IWebView view, String url, String message, JsResult result) {
        return false;
    }

    @SuppressLint("NewApi")
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                        long quota, long estimatedDatabaseSize, long totalQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        // Grants exactly the quota asked for; the estimated and total sizes are ignored.
        quotaUpdater.updateQuota(quota);
    }

    @SuppressLint("NewApi")
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // Denies the origin and, with retain false, keeps no decision, so the next request prompts
        // again.
        callback.invoke(origin, false, false);
    }

    @SuppressLint("NewApi")
    public void onGeolocationPermissionsHidePrompt() {
    }

    @SuppressLint("NewApi")
    public void onPermissionRequest(PermissionRequest request) {
    }

    @SuppressLint("NewApi")
    public final void onPermissionRequestCanceled(PermissionRequest request) {
    }

    @SuppressLint("NewApi")
    public boolean onJsTimeout() {
        // True, as in the platform class, asks for the running script to be interrupted.
        return true;
    }

    @SuppressLint("NewApi")
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @SuppressLint("NewApi")
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @SuppressLint("NewApi")
    public View getVideoLoadingProgressView() {
        return null;
    }

    @SuppressLint("NewApi")
    public final void onRequestFocus(IWebView view) {
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        // Answers at once with null, so the page's upload request ends as cancelled instead of
        // waiting.
        uploadMsg.onReceiveValue(null);
    }

    @SuppressLint("NewApi")
    public boolean onShowFileChooser(IWebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        // False tells the caller that no chooser will be shown, so filePathCallback must not be
        // used.
        return false;
    }

    /**
     * Never calls back, so no visited history is offered.
     */
    @SuppressLint("NewApi")
    public void getVisitedHistory(ValueCallback<String[]> callback) {
    }
}
