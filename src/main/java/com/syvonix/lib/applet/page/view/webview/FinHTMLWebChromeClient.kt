/*
 * Handles browser requests that a plain web page makes inside an activity. Geolocation, microphone
 * and camera requests go through the runtime permission helper first. File choosing goes to a
 * FinHTMLWebViewFilePicker, which also receives the activity's results through onActivityResult.
 * Database quota is grown automatically. Page progress and title changes are passed to the
 * optional Callback after the base class has handled them. Fullscreen handling comes from
 * BaseWebChromeClient, which clears the focus of webview when fullscreen ends.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.JsResult

@Keep
open class FinHTMLWebChromeClient(activity: Activity) : BaseWebChromeClient(activity) {

    /**
     * Optional listener for progress and title; nothing is forwarded while it is null.
     */
    internal var callback: Callback? = null
    /**
     * Read by BaseWebChromeClient, which clears its focus when fullscreen is hidden.
     */
    internal var webview: IWebView? = null

    private val filePicker by lazy {
        // host is read once, when the picker is first used, so assigning host afterwards does not
        // reach the picker.
        FinHTMLWebViewFilePicker(activity, host?.appId ?: "")
    }

    /**
     * The host activity must pass its results here, or a file chooser that the picker started
     * never completes.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        filePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        currentQuota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Doubles the total on each request, so a 5 MB total becomes 10 MB, then 20 MB on the next
        // overflow.
        val newQuota = totalQuota * 2
        quotaUpdater.updateQuota(newQuota)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        // The page is asked about only after both location permissions are granted; if they are
        // denied, the origin is refused without a dialog.
        activity.askForPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).onGranted {
            // The dialog text is the origin followed by the localized request message; the last
            // argument false means the answer is not retained for the origin.
            AlertDialog.Builder(activity)
                .setMessage("$origin${activity.getString(R.string.fin_applet_request_location_information)}")
                .setPositiveButton(activity.getString(R.string.fin_applet_allow)) { _, _ ->
                    callback.invoke(origin, true, false)
                }
                .setNegativeButton(activity.getString(R.string.fin_applet_scope_location_disallow)) { _, _ ->
                    callback.invoke(origin, false, false)
                }
                .create().show()
        }.onDenied {
            callback.invoke(origin, false, false)
        }.go()
    }

    override fun onJsAlert(
        view: IWebView,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean {
        // The alert is acknowledged before super runs, so the page's script continues without
        // waiting for the user.
        result.confirm()
        return super.onJsAlert(view, url, message, result)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only audio capture and video capture are mapped to Android permissions, to RECORD_AUDIO
        // and CAMERA; other requested resources add no permission.
        val resources = request.resources
        val permissions = mutableSetOf<String>()

        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            permissions.add(Manifest.permission.RECORD_AUDIO)

        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            permissions.add(Manifest.permission.CAMERA)

        if (activity.isPermissionGranted(*permissions.toTypedArray())) {
            // The whole requested resource array is granted, including any resources that were not
            // mapped above.
            request.grant(resources)
        } else {
            activity.askForPermissions(*permissions.toTypedArray())
                .onGranted { request.grant(resources) }
                .onDenied { request.deny() }
                .go()
        }
    }

    override fun onProgressChanged(view: IWebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        callback?.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: IWebView, title: String?) {
        super.onReceivedTitle(view, title)
        callback?.onTitleReceived(view, title)
    }

    override fun onShowFileChooser(webView: IWebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        return filePicker.onShowFileChooser(filePathCallback, fileChooserParams)
    }

    /**
     * The capture argument is not passed on; only the accept type reaches the picker.
     */
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        filePicker.openFileChooser(uploadMsg, acceptType)
    }

    /**
     * Set by the owner of this client to follow the loading progress and title of the page.
     */
    interface Callback {
        fun onProgressChanged(view: IWebView, newProgress: Int)
        fun onTitleReceived(view: IWebView, title: String?)
    }

}
