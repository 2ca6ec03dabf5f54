/*
 * Applies the applet's app.json once the service starts: stores it on finAppInfo, initializes
 * appConfig from it, sets the window's screenshot flag, checks the theme mode and tells the bridge
 * the service has started. After that, if finAppConfig names a handler class, it creates that
 * class by reflection and passes it the app.json.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.state.AbsFinAppletState
import android.view.WindowManager
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil

class ServiceStartState(host: Host, private val bridge: AppletHome, private val appJson: String?) :
    AbsFinAppletState(host) {
    private
    fun updateScreenShotFlag() {
        // FLAG_SECURE stops screenshots and screen recording of the window, so it is set only when
        // enableScreenShot is false.
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private
    fun initService() {
        appletHome.onFinAppletEvent("on_service_start")
        finAppInfo.appJson = appJson
        // initConfig runs before the screenshot flag and theme check, since both read values from
        // appConfig.
        appConfig.initConfig(activity, host, appJson)
        updateScreenShotFlag()
        // The app config's settings (utils/FinAppConfigUtils, in no file) wait, commented: the pages
        // own the window's orientation and style, and nothing tells what else applyConfig applies.
        // FinAppConfigUtils.applyConfig(host, activity, finAppInfo, finAppConfig, appConfig)
        ThemeModeUtil.checkSystemThemeModeChange(activity, service, appConfig)
        bridge.onServiceStart()
    }

    override
    fun onCreate() {
        super.onCreate()
        initService()
        // The handler class needs a public no-argument constructor. Any exception, such as a
        // missing class, a failed cast or a throw from onAppJsonInit, is caught and printed, so
        // startup goes on. The class is still created when appJson is null or empty; only the
        // callback is skipped.
        try {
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
