package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback

object ImagePicker {
    /**
     * Opens the system's picker for one image or, with [multiple], several; the result comes back
     * under [requestCode] to [callback]'s call (to the activity when there is none). [onFail] when
     * no picker opens.
     */
    fun pickImage(activity: Activity, multiple: Boolean, requestCode: Int, callback: ICallback?, onFail: () -> Unit) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        try {
            if (callback != null) callback.startActivityForResult(intent, requestCode) else activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            onFail()
        }
    }
}
