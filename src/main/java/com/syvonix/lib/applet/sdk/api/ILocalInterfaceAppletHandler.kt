package com.syvonix.lib.applet.sdk.api

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import java.io.File

/**
 * The host app's source of applet info in place of the store (FinStoreConfig's
 * localInterfaceAppletHandlerClass names the class).
 */
interface ILocalInterfaceAppletHandler {
    fun getAppletInfo(application: Application, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)

    /** Writes an applet's (sub)package to [file]; the callback gets the archive's password. */
    fun downloadApplet(
        application: Application,
        request: IFinAppletRequest,
        applet: FetchAppletInfo,
        pkg: FetchPackage,
        file: File,
        callback: FinCallback<String?>
    )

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
