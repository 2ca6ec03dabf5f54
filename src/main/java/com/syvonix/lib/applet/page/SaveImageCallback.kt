/*
 * Saves a downloaded image into the gallery and tells the user the outcome with a toast.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.utils.MediaType
import com.syvonix.lib.applet.utils.getDisplayPath
import com.syvonix.lib.applet.utils.getSaveDir
import com.syvonix.lib.applet.utils.saveToGallery
import java.io.File

internal class SaveImageCallback(private val saver: PageImageSaver) : FileCallback {
    /**
     * * 当图片加载成功时会回调本方法。
     */
    override fun onLoadSuccess(file: File) {
        // A non-null result counts as saved and is turned into a display path; null falls through
        // to the save-failed toast.
        val result = file.saveToGallery(
            saver.pageCore.activity,
                MediaType.IMAGE,
                saveDir = getSaveDir()
        )

        if (result != null) {
            // The saved-into-directory string is filled with the localized word for image and the
            // display path.
            saver.pageCore.activity.toastOnUiThread(
                    saver.pageCore.activity.getString(R.string.fin_applet_saved_into_directory,
                        saver.pageCore.activity.getString(R.string.fin_applet_image),
                            saver.pageCore.activity.getDisplayPath(result)))
        } else {
            saver.pageCore.activity.toastOnUiThread(R.string.fin_applet_save_failed)
        }
    }

    /**
     * 当图片加载失败时会回调本方法。
     */
    override fun onLoadFailure() {
        // A failed download gives the same save-failed toast as a failed save.
        saver.pageCore.activity.toastOnUiThread(R.string.fin_applet_save_failed)
    }
}
