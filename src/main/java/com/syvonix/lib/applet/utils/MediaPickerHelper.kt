package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The system's picker for images, videos or both: one item or, with `multiple`, several; the result
 * comes back under the request code to the callback's call (to the activity when there is none).
 * `onFail` when no picker opens.
 */
object MediaPickerHelper {
    fun pickImage(activity: Activity, multiple: Boolean, requestCode: Int, callback: ICallback?, onFail: () -> Unit) =
        pick(activity, arrayOf("image/*"), multiple, requestCode, callback, onFail)

    fun pickVideo(activity: Activity, multiple: Boolean, requestCode: Int, callback: ICallback?, onFail: () -> Unit) =
        pick(activity, arrayOf("video/*"), multiple, requestCode, callback, onFail)

    fun pickMedia(activity: Activity, multiple: Boolean, requestCode: Int, callback: ICallback?, onFail: () -> Unit) =
        pick(activity, arrayOf("image/*", "video/*"), multiple, requestCode, callback, onFail)

    private fun pick(activity: Activity, types: Array<String>, multiple: Boolean, requestCode: Int, callback: ICallback?, onFail: () -> Unit) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType(if (types.size == 1) types[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        try {
            if (callback != null) callback.startActivityForResult(intent, requestCode) else activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            onFail()
        }
    }
}
