package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError

private const val TAG = "CheckUpdateState"

internal class ApiErrorHandler(
    private val preloader: AppletPreloader
) : Function1<ApiError, Unit> {

    override fun invoke(error: ApiError) {
        FLog.e(TAG, "startAppThenCheckUpdate getAppletInfo error : ${error.errorMsg}")

        // Every fetch error marks the host as errored, even when no alert is shown.
        preloader.host.updateErrorState(true)
        preloader.activity.runOnUiThread { preloader.host.refresh() }

        val errorCode = error.getErrorLocalCode(preloader.activity)
        // An alert appears only when the local code needs one and the server code is 4 or 5. Other
        // errors are only logged.
        // The alert waits, commented, for ApiError.isNeedAlert (which local codes need an alert
        // is told in no file).
        // if (ApiError.isNeedAlert(errorCode)
        //     && (error.errorCode == 4 || error.errorCode == 5)) {
        //     preloader.reportError(errorCode,
        //         error.getErrorTitle(preloader.activity),
        //         error.getErrorMsg(preloader.activity))
        // }
    }
}
