package com.syvonix.lib.applet.utils

/**
 * The outcome of [ZipUtils.unzip].
 */
interface UnzipCallback {
    fun onSuccess()
    fun onFailure(errorMsg: String?)
}
