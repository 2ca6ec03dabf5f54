package com.syvonix.lib.applet.service.j2v8.download

import com.syvonix.lib.applet.modules.log.FLog

/** The outcome of unpacking the downloaded J2V8 archive, told to the log. */
internal class UnzipCallback : com.syvonix.lib.applet.utils.UnzipCallback {
    override fun onSuccess() {
        FLog.d("J2V8Downloader", "j2v8 installed")
    }

    override fun onFailure(errorMsg: String?) {
        FLog.e("J2V8Downloader", "j2v8 unzip failed: $errorMsg")
    }
}
