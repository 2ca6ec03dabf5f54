package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/** The result of loading an image into a file of the disk cache. */
interface FileCallback {
    fun onLoadSuccess(file: File)
    fun onLoadFailure()
}
