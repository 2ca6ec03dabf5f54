/*
 * Turns an ApiError into a localized code, title and message and passes them on with isConnected
 * true, so the message is kept in the reported error.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.rest.model.ApiError

internal class TrialErrorHandler(
    private val onFailure: TrialFailHandler,
    private val context: Context
) : Function1<ApiError, Unit> {
    override fun invoke(error: ApiError) {
        onFailure.invoke(
            error.getErrorLocalCode(context),
            error.getErrorTitle(context),
            error.getErrorMsg(context),
            true
        )
    }

}
