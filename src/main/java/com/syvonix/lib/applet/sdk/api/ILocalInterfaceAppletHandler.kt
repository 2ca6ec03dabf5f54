package com.syvonix.lib.applet.sdk.api

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import java.io.File

/**
 * The host app's source of applet info in place of the store (FinStoreConfig's
 * localInterfaceAppletHandlerClass names the class).
 */
interface ILocalInterfaceAppletHandler {
    fun getAppletInfo(application: Application, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)

    fun getFrameworkInfo(application: Application, request: IFinAppletRequest, callback: FinCallback<FetchFrameworkInfo>)

    /** Writes the framework archive to [file]; the callback gets the archive's password. */
    fun downloadFramework(
        application: Application,
        request: IFinAppletRequest,
        info: FetchFrameworkInfo,
        file: File,
        callback: FinCallback<String>
    )
}
