package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The applet's own screen. The SDK's launcher starts it with the applet (`EXTRA_FIN_APP_INFO`, Gson
 * FinAppInfo), its id (`EXTRA_APP_ID`) and the launch's `sessionId`; it tells the applet
 * environment of its life so that the applet's parts find it by the applet's id.
 */
class FinAppHomeActivity : BaseActivity() {

    var finAppInfo: FinAppInfo? = null
        private set

    /** The host that runs the applet in this screen, once one is made for it. */
    var host: Host? = null

    fun getHostRef(): Host? = host

    fun getAppHost(): AppHost? = host as? AppHost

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
        setContentView(R.layout.fin_applet_layout_container)
        // Without the SDK's settings (kept only by a start that passed the sdk-key check) no applet
        // runs: the screen only tells the applet environment it is there.
        if (!FinAppEnv.isInit) {
            FLog.e(TAG, "no SDK settings: the applet does not start")
            FinAppEnv.onActivityCreate(info!!.appId!!, this)
            return
        }
        // The applet's own host: it tells the applet environment of this screen and starts the
        // launch (the cold start, then the loader).
        val appHost = AppHost(this, info!!, false, false, mutableListOf(), mutableListOf(), null, null)
        host = appHost
        appHost.onCreate()
    }

    override fun onResume() {
        super.onResume()
        host?.onResume() ?: finAppInfo?.appId?.let { FinAppEnv.onActivityResume(it, this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (host as? AppHost)?.handleNewIntent(intent, false)
    }

    /** A screen an API opened for its result answers that API, through the applet's loader. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        host?.appletHome?.onActivityResult(requestCode, resultCode, data, null)
        // A file picked for the current page's <web-view> goes back to its page.
        host?.currentPage?.handleActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The current page's <web-view> goes back in its own history first (PageView.goBackHtmlWebView).
        if (host?.currentPage?.goBackHtmlWebView() == true) return
        host?.onBackPressed(false) ?: super.onBackPressed()
    }

    override fun onDestroy() {
        host?.onDestroy() ?: finAppInfo?.appId?.let { FinAppEnv.onActivityDestroy(it, this) }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
        const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
        const val EXTRA_APP_ID = "EXTRA_APP_ID"
    }
}
