/*
 * Helpers that format applet state changes, download requests and results, SDK init settings and
 * offline-package messages into FLog calls under fixed tags.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.xlog.XLogLevel

internal fun logAppletStatus(appId: String?, from: AppletState, to: AppletState) {
    FLog.i("appletStatus", "[appId=$appId] from ${AppletState.RESOLVER.resolve(from)} to ${AppletState.RESOLVER.resolve(to)}")
}

internal fun logDownloadRequest(appId: String?, url: String) {
    FLog.i("download", "[appId=$appId] will download url:$url")
}

internal fun logDownloadResponse(isSuccess: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    if (isSuccess) {
        FLog.i("download", "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        // Failed downloads are logged at warning level with the error text; successes are logged
        // at info.
        FLog.w("download", "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

internal fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // Repeats the test FLog.i applies, so the whole config is serialized with Gson only when an
    // info message would pass the filter.
    if (FLog.isEnableLog && FLog.logLevel <= XLogLevel.LEVEL_INFO) {
        FLog.i("sdkInit", gSon.toJson(finAppConfig))
    }
}

internal fun logOfflinePackage(msg: String) {
    FLog.i("offlinePackage", msg)
}
