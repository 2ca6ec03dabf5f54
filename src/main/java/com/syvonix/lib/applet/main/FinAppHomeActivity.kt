package com.syvonix.lib.applet.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The applet's own screen. The SDK's launcher starts it with the applet (`EXTRA_FIN_APP_INFO`, Gson
 * FinAppInfo), its id (`EXTRA_APP_ID`) and the launch's `sessionId`; it tells the applet
 * environment of its life so that the applet's parts find it by the applet's id.
 */
class FinAppHomeActivity : FragmentActivity() {

    var finAppInfo: FinAppInfo? = null
        private set

    /** The host that runs the applet in this screen, once one is made for it. */
    var host: Host? = null

    fun getHostRef(): Host? = host

    /** The running applet's settings: its id, store and framework version. */
    val appConfig: AppConfig
        get() = finAppInfo!!.let {
            AppConfig(it.appId!!, it.finStoreConfig?.storeName.orEmpty(), it.frameworkVersion.orEmpty())
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = try {
            getGSon().fromJson(intent.getStringExtra(EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "bad $EXTRA_FIN_APP_INFO", e)
            null
        }
        // Without the applet there is nothing to show.
        if (info?.appId.isNullOrEmpty()) {
            FLog.e(TAG, "no applet in the launch intent")
            finish()
            return
        }
        finAppInfo = info
        FinAppEnv.onActivityCreate(info!!.appId!!, this)
    }

    override fun onResume() {
        super.onResume()
        finAppInfo?.appId?.let { FinAppEnv.onActivityResume(it, this) }
    }

    override fun onDestroy() {
        finAppInfo?.appId?.let { FinAppEnv.onActivityDestroy(it, this) }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
        const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
        const val EXTRA_APP_ID = "EXTRA_APP_ID"
    }
}
