package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Picks files for an HTML page's file inputs: the system picker is opened for the page's chooser,
 * and what it returns (nothing when cancelled) goes back to the page's callback.
 */
class FinHTMLWebViewFilePicker(private val activity: Activity, appId: String) {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null

    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A chooser still open is answered with nothing before the new one takes its place.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        activity.startActivityForResult(params.createIntent(), REQUEST_CODE)
        return true
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?) {
        uploadMessage?.onReceiveValue(null)
        uploadMessage = uploadMsg
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (acceptType.isNullOrBlank()) "*/*" else acceptType)
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        filePathCallback?.onReceiveValue(pickedUris(resultCode, data))
        filePathCallback = null
        uploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
        uploadMessage = null
    }

    /** What the picker returned: its several files, or its one, or nothing when cancelled. */
    private fun pickedUris(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null
        }
        val clip = data.clipData
        if (clip != null && clip.itemCount > 0) {
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
        return data.data?.let { arrayOf(it) }
    }

    companion object {
        const val REQUEST_CODE = 0x4654
    }
}
