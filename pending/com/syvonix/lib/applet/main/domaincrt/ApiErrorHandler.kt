package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.modules.ext.isEqual
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError

private const val TAG = "CheckUpdateState"

internal class ApiErrorHandler(
    private val preloader: AppletPreloader
) : Function1<ApiError, Unit> {

    override fun invoke(error: ApiError) {
        FLog.e(TAG, "startAppThenCheckUpdate getAppletInfo error : ${error.error}")

        // Every fetch error marks the host as errored, even when no alert is shown.
        preloader.host.updateErrorState(true)
        preloader.host.refreshHost()

        val errorCode = error.getErrorLocalCode(preloader.getActivity2())
        // An alert appears only when the local code needs one and the server code is 4 or 5. Other
        // errors are only logged.
        if (ApiError.isNeedAlert(errorCode)
            && (isEqual(error.errorCode, 4) || isEqual(error.errorCode, 5))) {
            preloader.reportError(errorCode,
                error.getErrorTitle(preloader.getActivity2()),
                error.getErrorMsg(preloader.getActivity2()))
        }
    }
}
