package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * Starts an applet's screen. Applets run in this process here (no `:FinApp` processes), so every
 * launch opens [FinAppHomeActivity] with the applet (Gson [FinAppInfo]), its id and a new session.
 */
object AppletLauncher {
    @JvmStatic
    @JvmOverloads
    fun launch(
        context: Context,
        appInfo: FinAppInfo,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false,
        enableMultiSameApplet: Boolean = false,
        callback: FinCallback<*>? = null,
        enableMultiComponent: Boolean = false
    ) {
        // The applet side runs with the settings the SDK's start kept (one process here).
        FinAppClient.finAppConfig?.let { FinAppEnv.finAppConfig = it }
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_APP_ID, appInfo.appId)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gSon.toJson(appInfo))
            .putExtra("sessionId", UUID.randomUUID().toString())
        if (appApiWhiteList != null) {
            intent.putStringArrayListExtra("appApiWhiteList", ArrayList(appApiWhiteList))
        }
        // Outside an activity, and for a single-task launch, the screen takes a task of its own.
        if (context !is Activity || isSingleTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
