package com.syvonix.lib.applet.modules.log

// The download and offline-package lines of the SDK's log (FLogUtils.kt, in pending/ until
// main.state.AppletState exists, holds the same functions: when it joins the build, this file goes).

internal fun logDownloadRequest(appId: String?, url: String) {
    FLog.i("download", "[appId=$appId] will download url:$url")
}

internal fun logDownloadResponse(isSuccess: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    if (isSuccess) {
        FLog.i("download", "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        FLog.w("download", "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

internal fun logOfflinePackage(msg: String) {
    FLog.i("offlinePackage", msg)
}
