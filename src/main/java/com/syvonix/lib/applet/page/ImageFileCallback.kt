/*
 * Adapts an image download to the notifier: on success the file is encoded to base64, and on
 * failure the answer keeps the same src and type but has null data.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.utils.CommonFileUtils.encodeFile as encodeToBase64
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import java.io.File

internal class ImageFileCallback(
    private val notifier: ImageDataNotifier,
    private val src: String,
    private val type: String
) : FileCallback {
    override fun onLoadSuccess(file: File) {
        notifier.invoke(src, type, encodeToBase64(file))
    }

    override fun onLoadFailure() {
        notifier.invoke(src, type, null)
    }
}
