/*
 * Reports a trial applet load failure to the manager and then opens the applet info screen with
 * the error; appId is read from its shared ref at call time.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.model.Error

import kotlin.jvm.internal.Ref

internal class TrialFailHandler(
    private val manager: FinAppManager,
    private val appId: Ref.ObjectRef<String>,
    private val context: Context
) : Function4<Int, String, String, Boolean, Unit> {
    override fun invoke(code: Int, title: String, subtitle: String, isConnected: Boolean) {
        // When not connected, the subtitle is replaced by an empty string.
        val error = if (isConnected) {
            Error(code, title, subtitle)
        } else {
            Error(code, title, "")
        }
        manager.onAppletLoadFail(appId.element, code, error.message)

        IntentsKt.startFinAppletTypeInfoWithError(context, appId.element, error)
    }

}
