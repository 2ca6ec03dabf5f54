package com.syvonix.lib.applet.client

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.report.PrivateReporter
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdkkey.SdkKeyVerifier

/**
 * The SDK's entry in the host app's process: [init] checks each store's SDK key and keeps the
 * settings; it holds the settings the SDK was started with, the host's handlers, the applets'
 * manager and the host's extra JS APIs, and tells which process this is.
 */
object FinAppClient {
    @JvmStatic
    var finAppConfig: FinAppConfig? = null

    @JvmStatic
    var application: Application? = null

    /** The host's handler of applet requests. */
    @JvmStatic
    lateinit var appletHandler: IAppletHandler

    /** The host's source of gray-release configs, if it gives one. */
    @JvmStatic
    var grayVersionHandler: AppletGrayVersionHandler? = null

    /** The host's answers to the applets' open-type buttons, if it gives them. */
    @JvmStatic
    var appletOpenTypeHandler: IAppletOpenTypeHandler? = null

    /** Opens, closes and follows the applets. */
    @JvmStatic
    val appletApiManager: FinAppManager by lazy { FinAppManager() }

    /** The host's own JS APIs for the applets' service layer and for their web views. */
    @JvmStatic
    val extensionApiManager = ExtensionApiManager()

    @JvmStatic
    val extensionWebApiManager = ExtensionApiManager()

    /**
     * Starts the SDK: every store's SDK key must be one issued for this app (offline stores: an
     * offline key); a store whose key fails the check refuses the start, and nothing is kept.
     */
    @JvmStatic
    fun init(application: Application, config: FinAppConfig, callback: FinCallback<Any?>) {
        this.application = application
        val refused = config.finStoreConfigs.firstOrNull {
            if (it.isOffline) !SdkKeyVerifier.isVerified(application, it, null, null)
            else !SdkKeyVerifier.isBundleMatch(application, it, null, null)
        }
        if (config.finStoreConfigs.isEmpty() || refused != null) {
            val msg = if (refused == null) "no applet store configured"
            else "SDKKey of ${refused.apiServer} is not valid for ${application.packageName}"
            FLog.e("FinAppClient", "init refused: $msg")
            callback.onError(INIT_ERROR_SDK_KEY, msg)
            return
        }
        finAppConfig = config
        // each store's private reports (the recorded events) go to that store
        config.finStoreConfigs.forEach { PrivateReporter(application, config, FinStore(it)).register() }
        callback.onSuccess(null)
    }

    /** The code [init] reports a refused SDK key with. */
    const val INIT_ERROR_SDK_KEY = -1

    /** Applets run in the SDK's `:FinApp` processes; any other process name is not one of them. */
    fun isFinAppProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
        return name?.contains(":FinApp") == true
    }
}
