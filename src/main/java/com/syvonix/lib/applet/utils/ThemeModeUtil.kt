/*
 * Decides how applet screens follow light or dark theme, driven by the themeStyle value of
 * UIConfig, where a missing config or value counts as 0. That value sets each activity's AppCompat
 * night mode, picks the bottom-sheet style and selects which theme sub-object of an API request is
 * returned. In follow-system mode, the home activity caches the host's night mode per appId so
 * that later activities of the same applet reuse it. Separately, the last seen system theme is
 * kept in shared preferences so that a change can be pushed to the JavaScript service as an
 * onThemeUpdate event.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.feedback.FeedBackBaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.service.AppServiceView
import org.json.JSONObject

object ThemeModeUtil {
    private const val TAG = "ThemeModeUtil"
    const val DARK = "dark"
    const val LIGHT = "light"
    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"

    //theme_mode
    private const val KEY_THEME_MODE = "theme_mode"

    /**
     * Key of the request object whose "dark" and "light" children getThemeModeConfig chooses
     * between.
     */
    private const val KEY_JSON_THEME = "__theme__"

    /**
     * Maps appId to the night mode the home activity received from the host; entries are only
     * added or overwritten here, and they live as long as this object.
     */
    private val hostNightModeMap: HashMap<String, Int> = HashMap()

    /**
     * Compares the current system theme with the one stored by the previous call and sends
     * onThemeUpdate only when a stored value exists and differs. For example, stored "light" and
     * system now dark sends {"theme":"dark"}, while a first run with nothing stored sends nothing.
     * The new value is stored in every case where the applet has dark mode on, so the next call
     * compares against it.
     */
    @JvmStatic
    fun checkSystemThemeModeChange(
        context: Context,
        appServiceView: AppServiceView,
        appConfig: AppConfig
    ) {
        // 如果小程序没有开启暗黑模式，直接 return
        if (!appConfig.darkMode) {
            return
        }
        val newThemeMode = getCurrentThemeMode(context)
        val lastThemeMode = getStoredThemeMode(context)
        if (lastThemeMode.isNotEmpty() && newThemeMode != lastThemeMode) {
            val jsonObject = JSONObject().apply {
                put("theme", newThemeMode)
            }
            appServiceView.sendToServiceJSBridge(EVENT_NOTIFY_THEME_CHANGE, jsonObject.toString(), null, null)
        }
        storeThemeMode(context, newThemeMode)
    }

    /**
     * Turns themeStyle into a local night mode for one activity; any value other than 0, 1 or 2
     * leaves the activity untouched.
     */
    @JvmStatic
    fun configActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        appId: String? = null
    ) {
        val themeStyleMode = getThemeStyleMode(uiConfig)
        FLog.d(
            TAG,
            "activity:${activity.javaClass.simpleName} " +
                "configActivityDarkMode:$themeStyleMode uiConfig:${getGSon().toJson(uiConfig)}"
        )
        // 主题样式：0 浅色，1 深色，2 跟随系统
        when (themeStyleMode) {
            1 -> {
                setLocalNightMode(
                    activity,
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
            0 -> {
                setLocalNightMode(
                    activity,
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
            2 -> {
                // The home activity takes the host's mode from its intent, falling back to the
                // default mode, and records it under appId, which must be non-null on this path.
                // Other activities look up the recorded mode by their intent's appId and fall back
                // to the default mode if the home activity never stored one.
                val hostNightMode =
                    if (activity is FinAppHomeActivity) {
                        activity.intent.getIntExtra(
                            "hostAppNightMode",
                            AppCompatDelegate.getDefaultNightMode()
                        ).apply {
                            hostNightModeMap[appId!!] = this
                        }
                    } else {
                        hostNightModeMap[IntentsKt.getAppId(activity.intent)]
                            ?: AppCompatDelegate.getDefaultNightMode()
                    }
                setLocalNightMode(activity, hostNightMode)
            }
        }
    }

    internal fun checkConfigActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        appId:String? = null
    ) {
        // Only the activities listed in shouldConfig get their night mode set through this entry
        // point.
        if (shouldConfig(activity)) {
            configActivityDarkMode(activity, uiConfig, appId)
        }
    }

    @JvmStatic
    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int {
        if (isNeedSetDarkMode(uiConfig, context)) {
            return R.style.FinAppletTheme_BottomSheet_Dark
        }
        return R.style.FinAppletTheme_BottomSheet
    }

    /**
     * Returns the dark or light child of the "__theme__" object according to isNeedSetDarkMode. It
     * returns null when there is no global UIConfig, when the request has no theme object, or when
     * the chosen child is missing.
     */
    @JvmStatic
    fun getThemeModeConfig(context: Context, apiRequestJson: JSONObject): JSONObject? {
        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        if (uiConfig != null) {
            val themeConfigObj = apiRequestJson.optJSONObject(KEY_JSON_THEME)
            if (themeConfigObj != null) {
                if (isNeedSetDarkMode(uiConfig, context)) {
                    return themeConfigObj.optJSONObject(DARK)
                } else {
                    return themeConfigObj.optJSONObject(LIGHT)
                }
            }
        }
        return null
    }

    @JvmStatic
    fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return isThemeStyleAuto(uiConfig)
    }

    /**
     * Dark applies when the style is forced dark (1), or when it follows the system (2) and the
     * system is currently dark. For example, style 2 with a night uiMode gives true, and style 0
     * always gives false.
     */
    @JvmStatic
    fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean {
        val themeStyleMode = getThemeStyleMode(uiConfig)
        return (themeStyleMode == 2
            && (getCurrentThemeMode(context) == DARK))
            || themeStyleMode == 1
    }

    @JvmStatic
    fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return getThemeStyleMode(uiConfig) == 2
    }

    /**
     * A mode equal to the global default is not written, so in that case whatever local mode the
     * activity already had stays in place.
     */
    private fun setLocalNightMode(activity: AppCompatActivity, nightMode: Int) {
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $nightMode, defaultNightMode: $defaultNightMode")
        if (nightMode != defaultNightMode) {
            activity.delegate.localNightMode = nightMode
        }
    }

    private fun shouldConfig(activity: BaseActivity): Boolean {
        return activity is AboutAppletActivity
            || activity is AppletScopeLocationSettingActivity
            || activity is AppletScopeManageActivity
            || activity is AppletScopeSettingActivity
            || activity is FeedBackBaseActivity
            || activity is FinAppletTypeInfoActivity
            || activity is WebViewActivity
            || activity is MediaViewerActivity
    }

    internal fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int {
        return uiConfig?.themeStyle ?: 0
    }

    @JvmStatic
    fun getCurrentThemeMode(
        context: Context
    ): String {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both map to light.
        val mask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (mask == Configuration.UI_MODE_NIGHT_YES) {
            DARK
        } else {
            LIGHT
        }
    }

    @JvmStatic
     fun storeThemeMode(context: Context, themeMode: String) {
        // The preferences file is named after the package, so every applet in the process shares
        // this one stored theme.
        val preferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        preferences.edit().putString(KEY_THEME_MODE, themeMode).apply()
    }

    @JvmStatic
     fun getStoredThemeMode(context: Context): String {
        val preferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // A missing value becomes an empty string, which checkSystemThemeModeChange reads as "no
        // previous theme".
        return preferences.getString(KEY_THEME_MODE, null) ?: ""
    }


    @JvmStatic
     fun getNightModeString(nightMode: Int): String {
        // The argument is masked with UI_MODE_NIGHT_MASK first, so other uiMode bits in it are
        // ignored.
        return when (nightMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED -> "UNDEFINED"
            Configuration.UI_MODE_NIGHT_NO -> "NO"
            Configuration.UI_MODE_NIGHT_YES -> "YES"
            else -> "Unknown"
        }
    }

}
