/*
 * Exposes X5 file-chooser parameters through the platform WebChromeClient.FileChooserParams type,
 * so the chrome client's onShowFileChooser works only with platform objects; each getter and
 * createIntent reads straight from the wrapped params.
 */
package com.syvonix.lib.applet.webview

import android.content.Intent
import android.webkit.WebChromeClient

class FileChooserParamsWrapper(private val params: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams) : WebChromeClient.FileChooserParams() {
    override fun isCaptureEnabled(): Boolean {
        return params.isCaptureEnabled
    }

    override fun getTitle(): CharSequence? {
        return params.title
    }

    override fun createIntent(): Intent {
        return params.createIntent()
    }

    override fun getFilenameHint(): String? {
        return params.filenameHint
    }

    override fun getAcceptTypes(): Array<String> {
        return params.acceptTypes
    }

    override fun getMode(): Int {
        return params.mode
    }
}
