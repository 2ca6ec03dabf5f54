package com.syvonix.lib.applet.client

import com.syvonix.xlog.XLogLevel
import java.util.Locale

/**
 * The SDK's settings, made by [Builder] and handed to the SDK at its start.
 */
class FinAppConfig {
    var finStoreConfigs: List<FinStoreConfig> = emptyList()
    var uiConfig: UIConfig? = null
    var userId: String? = null
    var productIdentification: String? = null
    var appletText: String? = null
    var isDebugMode: Boolean = false
    var isEnableLog: Boolean = false
    var isEnableXLogConsole: Boolean = true
    var logLevel: XLogLevel = XLogLevel.LEVEL_NONE
    var xLogDir: String? = null
    var logMaxAliveSec: Long = 0L
    var customPlatformHeader: Map<String?, String?>? = null
    var appletDebugMode: AppletDebugMode = AppletDebugMode.appletDebugModeUndefined
    var shareAppletHandlerClass: String? = null
    /** The host app's IScopeStatusChangeHandler class name, told each scope an applet's user answers. */
    var scopeStatusChangeHandlerClass: String? = null
    var memberUserId: String? = null
    var localInterfaceAppletHandlerClass: String = ""
    var isDisableGetSuperviseInfo: Boolean = false
    var isAutoFixDensity: Boolean = false
    var locale: Locale? = null
    var isEnableHoleRender: Boolean = false
    var isDisableTbs: Boolean = false
    var offlinePackageFactoryClass: String? = null
    var schemes: List<String>? = null
    /** The host app's IAppJsonHandler class name, told each applet's app.json. */
    var appJsonHandlerClass: String? = null
    // The scope chain's settings (applets' scopes granted without asking; the host
    // forbids the SDK to ask for runtime permissions)
    var isAppletAutoAuthorize: Boolean = false
    var isDisableRequestPermissions: Boolean = false
    /** How a scope without a permission description is treated: 2 forbids it. */
    var authDescStrategy: Int = 0
    // The host app's user and page limit, told to the applet's service page
    var phone: String? = null
    var channel: String? = null
    var pageCountLimit: Int = 0
    // The applet network APIs' extra headers, the host app's request and network-config
    // handlers (class names) and the certificate check that can be left to the system's trust store
    var header: Map<String, String>? = null
    var netWorkRequestHandlerClass: String? = null
    var netWorkConfigHandlerClass: String? = null
    var isIgnoreWebviewCertAuth: Boolean = false
    /** Who decides whether an applet may hide its screen from captures (setVisualEffectOnCapture). */
    var screenShotPriority: FinAppConfigPriority = FinAppConfigPriority.GLOBAL
    /** The host app's INativeView/ICamera/ILivePlayer/ILivePusher classes, by native-view type. */
    var nativeViewClassNames: Map<String, String>? = null
    /** The host app's AppletXComponentHandler class, which makes the views of the page's same-layer XComponents. */
    var appletXComponentHandlerClass: String? = null
    /** The host app's ShortcutHandler class, which then adds applets to the home screen itself. */
    var shortcutHandlerClass: String? = null
    // the hours between background fetches of the used applets; 0: no background fetch at all
    var backgroundFetchPeriod: Int = 0
    /** The host app's IScopeSettingHandler class, which may open its own settings page (openSetting). */
    var scopeSettingHandlerClass: String? = null
    /** The host app's IUserProfileHandler class, which gives an applet its user's profile (getUserProfile). */
    var userProfileHandlerClass: String? = null
    // the private (APM) reports: gzip their bodies; the host's extra data sent with each
    var isEnableApmDataCompression: Boolean = false
    var apmExtendInfo: Map<String, Any>? = null
    /** A region file (JSON list of provinces > cities > districts) the region picker reads before its own. */
    var pickerRegionPath: String? = null

    enum class AppletDebugMode {
        appletDebugModeUndefined,
        appletDebugModeEnable,
        appletDebugModeForbidden,
        appletDebugModeForbiddenRelease
    }

    class UIConfig {
        var isHideForwardMenu: Boolean = false
            private set
        var isHideTransitionCloseButton: Boolean = false
        var isHideFavoriteMenu: Boolean = false
        var themeStyle: Int = 0
        var loadingLayoutCls: String? = null
        var isUseNativeLiveComponent: Boolean = false
        /** Whether a landscape applet screen hides the status bar. */
        var isHideLandscapeStatusBar: Boolean = false
        /** The orientation of the SDK's own screens (an ActivityInfo orientation); -3: none set. */
        var commonUISupportOrientation: Int = -3

        fun setHideForwardMenu(hide: Boolean) {
            isHideForwardMenu = hide
        }

        /** The applet's screen as a floating window, when the host app asks for one. */
        var floatWindowConfig: FloatWindowConfig? = null

        /** The look of the SDK's authorisation dialogs (the subscribe dialog): text sizes (sp), colours, buttons. */
        var authViewConfig: AuthViewConfig? = null

        class AuthViewConfig {
            var appletNameTextSize: Float = 16f
            var authorizeTitleTextSize: Float = 16f
            var agreementTitleTextSize: Float = 16f
            var appletNameLightColor: Int = 0xFF222222.toInt()
            var appletNameDarkColor: Int = 0xFFD1D1D1.toInt()
            var authorizeTitleLightColor: Int = 0xFF222222.toInt()
            var authorizeTitleDarkColor: Int = 0xFFD1D1D1.toInt()
            var allowButtonLightConfig = AuthButtonConfig(0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFFFFFFFF.toInt())
            var allowButtonDarkConfig = AuthButtonConfig(0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFFFFFFFF.toInt())
            var rejectButtonLightConfig = AuthButtonConfig(0xFFF2F2F2.toInt(), 0xFFD9D9D9.toInt(), 0xFF4285F4.toInt())
            var rejectButtonDarkConfig = AuthButtonConfig(0xFF2C2C2C.toInt(), 0xFF404040.toInt(), 0xFF4285F4.toInt())

            /** A button's corner (dp) and its colours, normal and pressed. */
            class AuthButtonConfig(
                var normalBackgroundColor: Int,
                var pressedBackgroundColor: Int,
                var normalTextColor: Int,
                var pressedTextColor: Int = normalTextColor,
                var normalBorderColor: Int = normalBackgroundColor,
                var pressedBorderColor: Int = pressedBackgroundColor,
                var cornerRadius: Float = 4f
            )
        }
    }

    /** A floating applet window: on or off, its position and size in pixels. */
    class FloatWindowConfig(
        var floatMode: Boolean = false,
        var x: Int = 0,
        var y: Int = 0,
        var width: Int = 0,
        var height: Int = 0
    )

    /** Whether the applet's screen is a floating window. */
    val isFloatMode: Boolean
        get() = uiConfig?.floatWindowConfig?.floatMode == true

    class Builder {
        private val config = FinAppConfig()

        fun setFinStoreConfigs(configs: List<FinStoreConfig>) = apply { config.finStoreConfigs = configs }
        fun setUiConfig(uiConfig: UIConfig?) = apply { config.uiConfig = uiConfig }
        fun setUserId(userId: String?) = apply { config.userId = userId }
        fun setShareAppletHandler(handlerClass: Class<*>?) = apply { config.shareAppletHandlerClass = handlerClass?.name }
        fun build(): FinAppConfig = config
    }
}
