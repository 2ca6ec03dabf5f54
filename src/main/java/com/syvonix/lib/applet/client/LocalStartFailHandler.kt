/*
 * Forwards a local start failure, given as an error code and a string resource id, to
 * doOnAppletStartFail along with the request, store key, app info and API server captured when the
 * handler was built.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest

import kotlin.jvm.internal.Ref

internal class LocalStartFailHandler(
    private val manager: FinAppManager,
    private val context: Context,
    private val request: LocalFinAppletRequest,
    private val finStore: FinStore?,
    private val finAppInfo: FinAppInfo,
    private val apiServer: Ref.ObjectRef<String>,
    private val callback: FinCallback<*>
) : Function2<Int, Int, Unit> {
    override fun invoke(errorCode: Int, errorTitleId: Int) {
        // finStore must be non-null by the time this runs; apiServer is read from its shared ref
        // at call time, so later updates to the ref are seen.
        manager.doOnAppletStartFail(
            context,
            request,
            finStore!!.storeKey,
            finAppInfo,
            apiServer.element.nullToEmpty(),
            errorCode,
            errorTitleId,
            callback,
            null
        )
    }
}
