package com.syvonix.lib.applet.main.startup

import android.view.WindowManager
import com.syvonix.lib.applet.jsbridge.BridgeCallbackHandler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.FinAppConfigUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil

class ServiceStartState(host: Host, private val bridge: BridgeCallbackHandler, private val appJson: String?) :
    ObviNexAppletHost(host) {
    private
    fun updateScreenShotFlag() {
        // FLAG_SECURE blocks screenshots and screen recording of the window.
        if (appConfig.enableScreenShot) {
            activity2.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity2.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private
    fun initService() {
        // initConfig must run first; the screenshot flag, applyConfig and the theme check all read
        // appConfig.
        hostComponents.addTracePoint("on_service_start", isEnd = false)
        appConfig.initConfig(activity2, host, appJson)
        updateScreenShotFlag()
        FinAppConfigUtils.applyConfig(host, activity2, finAppInfo, finAppConfig, appConfig)
        ThemeModeUtil.checkSystemThemeModeChange(activity2, service, appConfig)
        bridge.clear()
    }

    override
    fun onCreate() {
        super.onCreate()
        initService()
        try {
            // The handler is created by reflection, so it needs a public no-arg constructor. It is
            // created even when appJson is empty, and any failure is only printed.
            finAppConfig.appJsonHandlerClass?.let { className ->
                val handlerClass = Class.forName(className).newInstance() as IAppJsonHandler
                if (!appJson.isNullOrEmpty()) {
                    handlerClass.onAppJsonInit(finAppInfo, appJson)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
