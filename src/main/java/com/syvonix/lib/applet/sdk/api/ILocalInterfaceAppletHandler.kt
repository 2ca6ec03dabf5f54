package com.syvonix.lib.applet.sdk.api

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/**
 * The host app's source of applet info in place of the store (FinStoreConfig's
 * localInterfaceAppletHandlerClass names the class).
 */
interface ILocalInterfaceAppletHandler {
    fun getAppletInfo(application: Application, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)
}
