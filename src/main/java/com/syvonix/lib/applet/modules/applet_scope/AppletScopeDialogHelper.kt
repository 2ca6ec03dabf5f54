/*
 * Shows a non-cancelable AlertDialog asking for one scope, then records the answer. The title,
 * message and allow/deny buttons appear unless customHandler asks to hide them, and its custom
 * view is added when it returns one. Every route to an answer, whether a button or the handler's
 * allowInvoker/denyInvoker, ends in answer: it stores the status through the scope manager and
 * reports the result.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/**
 * The authorisation dialog of one scope: the user allows or denies it, the answer is kept through
 * the scope manager and then handed to [requestCallback]. A host's [customHandler] may give the
 * dialog its own view and answer through its allow/deny.
 */
class AppletScopeDialogHelper(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    @Suppress("unused") private val finAppConfig: FinAppConfig,
    private val scopeManager: AppletScopeManager,
    private val scopeBean: AppletScopeBean,
    private val customHandler: ScopeDialogCustomHandler?
) {
    /**
     * Read only when an answer arrives, so it may be set after show; true for either allow status,
     * false for DISALLOW.
     */
    var requestCallback: ((Boolean) -> Unit)? = null

    val scopeString: String
        get() = scopeBean.scope

    /** The status an allow gives: the foreground location scope is allowed while in use. */
    private val allowStatus: AppletScopeBean.Status
        get() = if (scopeBean.isLocationScope) AppletScopeBean.Status.ALLOW_WHEN_USING else AppletScopeBean.Status.ALLOW

    fun show() {
        val builder = AlertDialog.Builder(activity).setCancelable(false)
        val handler = customHandler
        if (handler == null || !handler.isHideTitleAndDescription(activity, finAppInfo, scopeBean)) {
            builder.setTitle(finAppInfo.appTitle.orEmpty())
                .setMessage(activity.getString(R.string.fin_applet_scope_request, activity.getString(scopeNameOf())))
        }
        handler?.onCustomView(activity, finAppInfo, scopeBean)?.let { builder.setView(it) }
        if (handler == null || !handler.isHideButton(activity, finAppInfo, scopeBean)) {
            builder.setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(allowStatus) }
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> answer(AppletScopeBean.Status.DISALLOW) }
        }
        val dialog = builder.create()
        // The invokers are assigned after create so they can capture the dialog and dismiss it
        // themselves; a null status falls back to allowStatus, for example ALLOW_WHEN_USING for
        // the location scope.
        handler?.allowInvoker = { status ->
            dialog.dismiss()
            answer(status ?: allowStatus)
        }
        handler?.denyInvoker = {
            dialog.dismiss()
            answer(AppletScopeBean.Status.DISALLOW)
        }
        dialog.show()
    }

    /**
     * The status goes onto the bean first because updateAppletScope reads bean.status. The
     * callback fires even when updateAppletScope returns early on an unchanged status.
     */
    private fun answer(status: AppletScopeBean.Status) {
        scopeBean.status = status
        scopeManager.updateAppletScope(scopeBean)
        requestCallback?.invoke(status != AppletScopeBean.Status.DISALLOW)
    }

    /**
     * An exhaustive when with no else, so a new AuthEnum value must be mapped here; the read and
     * write storage scopes share the album text.
     */
    private fun scopeNameOf(): Int = when (AuthEnum.getAuthEnumFromValue(scopeBean.scope)) {
        AuthEnum.AUTH_USERINFO -> R.string.fin_applet_scope_user_info
        AuthEnum.AUTH_USER_LOCATION -> R.string.fin_applet_scope_location
        AuthEnum.AUTH_RECORD -> R.string.fin_applet_scope_record
        AuthEnum.AUTH_CAMERA -> R.string.fin_applet_scope_camera
        AuthEnum.AUTH_READ_EXTERNAL_STORAGE, AuthEnum.AUTH_WRITE_EXTERNAL_STORAGE -> R.string.fin_applet_scope_album
        AuthEnum.AUTH_BLUETOOTH -> R.string.fin_applet_scope_bluetooth
        AuthEnum.AUTH_CONTACT -> R.string.fin_applet_scope_contact
        AuthEnum.AUTH_PHONE_NUMBER -> R.string.fin_applet_scope_phone_number
        AuthEnum.AUTH_ADD_CALENDAR -> R.string.fin_applet_scope_calendar
        AuthEnum.AUTH_UNKNOWN -> R.string.fin_applet_scope_unknown
    }
}
