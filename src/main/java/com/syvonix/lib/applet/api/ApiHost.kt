/*
 * Builds the handler list for one host as a single List. It has three parts, joined in this order:
 * the fixed handlers, then three game modules only when the host's activity is a
 * FinAppHomeActivity, then whatever the plugin manager returns for this host. Kotlin evaluates
 * listOf arguments left to right, so the handlers are constructed in the order listed. Each call
 * to createApis constructs new instances rather than reusing earlier ones.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.appinfo.AppInfoApi
import com.syvonix.lib.applet.api.applet.AppletManageApi
import com.syvonix.lib.applet.api.applet.EventReportApi
import com.syvonix.lib.applet.api.applet.FavoriteApi
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.device.DeviceMotionApi
import com.syvonix.lib.applet.api.device.GyroscopeApi
import com.syvonix.lib.applet.api.device.ScreenApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.api.dialog.GetWebViewUrlSyncApi
import com.syvonix.lib.applet.api.game.FontModule
import com.syvonix.lib.applet.api.game.GameConfigModule
import com.syvonix.lib.applet.api.game.GameKeyboardModule
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.api.dialog.KeyboardApi
import com.syvonix.lib.applet.api.dialog.PageScrollApi
import com.syvonix.lib.applet.api.dialog.TabBarApi
import com.syvonix.lib.applet.api.dialog.AlertApi
import com.syvonix.lib.applet.api.dialog.ButtonApi
import com.syvonix.lib.applet.api.dialog.DialogApi
import com.syvonix.lib.applet.api.setting.AuthorizeApi
import com.syvonix.lib.applet.api.share.ShareAppMessageApi
import com.syvonix.lib.applet.api.applet.NavigationApi
import com.syvonix.lib.applet.api.user.UserProfileApi
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.dialog.WindowSizeApi
import com.syvonix.lib.applet.api.cryptokey.CryptoKeyApi
import com.syvonix.lib.applet.api.debug.InitVConsoleApi
import com.syvonix.lib.applet.api.debug2.EnableDebugApi
import com.syvonix.lib.applet.api.debug2.RemoteDebugApi
import com.syvonix.lib.applet.api.file.FileModuleApi
import com.syvonix.lib.applet.api.file.RequestCacheApi
import com.syvonix.lib.applet.api.globalvariables.GlobalVariablesApi
import com.syvonix.lib.applet.api.media.AudioApi
import com.syvonix.lib.applet.api.media.CameraModule
import com.syvonix.lib.applet.api.media.ImageApi
import com.syvonix.lib.applet.api.media.ImageInfoApi
import com.syvonix.lib.applet.api.media.LivePlayerTaskApi
import com.syvonix.lib.applet.api.media.LivePusherTaskApi
import com.syvonix.lib.applet.api.media.NativeViewTaskApi
import com.syvonix.lib.applet.api.media.XComponentEventApi
import com.syvonix.lib.applet.api.media.InnerAudioModule
import com.syvonix.lib.applet.api.media.MediaModule
import com.syvonix.lib.applet.api.media.VideoApi
import com.syvonix.lib.applet.api.memory.MemoryWarningApi
import com.syvonix.lib.applet.api.menu2.ShareMenuApi
import com.syvonix.lib.applet.api.network.BackgroundFetchModule
import com.syvonix.lib.applet.api.network.DownloadModule
import com.syvonix.lib.applet.api.network.NetworkRequestApi
import com.syvonix.lib.applet.api.network.UploadModule
import com.syvonix.lib.applet.api.network.LocalIpAddressApi
import com.syvonix.lib.applet.api.network.tcp.TCPSocketModule
import com.syvonix.lib.applet.api.nfc.NfcModule
import com.syvonix.lib.applet.api.performance.PerformanceApi
import com.syvonix.lib.applet.api.restart.RestartAppApi
import com.syvonix.lib.applet.api.share.FinstoreConfigApi
import com.syvonix.lib.applet.api.sms.SmsApi
import com.syvonix.lib.applet.api.socket.SocketApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoApi
import com.syvonix.lib.applet.api.udp.UdpApi
import com.syvonix.lib.applet.api.worker.WorkerModule
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.api.location.LocationApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.visual.VisualEffectApi
import com.syvonix.mop.plugins.client.FinPluginClient

/**
 * The JS-API handlers of the applet's service layer (every applet kind: applet, game, web page):
 * device, network, sockets, memory, store and supervise information, restart, performance.
 */
class ApiHost(host: Host, storeConfig: FinStoreConfig?) : ApiRegistry(host, storeConfig) {

    /**
     * Most handlers take the host itself. A few take only host.activity as a context, and
     * AppInfoApi and UploadModule take both. GetWebViewUrlSyncApi also gets host.appletHome. When
     * host.activity is not a FinAppHomeActivity, the safe cast yields null and orEmpty() adds
     * nothing. Otherwise FontModule gets the host, while GameKeyboardModule and GameConfigModule
     * get the cast activity. Plugin handlers always come last.
     */
    override fun createApis(): List<IApi> = listOf(
        AccessibilityApi(host.activity),
        LocalIpAddressApi(host.activity),
        MemoryWarningApi(host),
        SmsApi(host),
        RestartAppApi(host),
        FinstoreConfigApi(host),
        SuperviseInfoApi(host),
        TCPSocketModule(host),
        UdpApi(host),
        AccelerometerApi(host),
        CompassApi(host),
        DeviceMotionApi(host),
        GyroscopeApi(host),
        VibrateApi(host.activity),
        SystemInfoApi(host),
        RequestCacheApi(host),
        BackgroundFetchModule(host),
        PerformanceApi(host),
        StorageApi(host),
        FavoriteApi(host),
        AppInfoApi(host.activity, host),
        NfcModule(host),
        ScreenApi(host),
        VisualEffectApi(host),
        InnerAudioModule(host),
        AudioApi(host),
        GlobalVariablesApi(host),
        WindowSizeApi(host),
        NetworkRequestApi(host),
        UploadModule(host.activity, host),
        DownloadModule(host),
        SocketApi(host),
        AppletManageApi(host),
        ImageInfoApi(host),
        ImageApi(host),
        NativeViewTaskApi(host),
        LivePlayerTaskApi(host),
        LivePusherTaskApi(host),
        CameraModule(host),
        MediaModule(host),
        VideoApi(host),
        XComponentEventApi(host),
        CanvasModule(host),
        TabBarApi(host),
        ShareMenuApi(host),
        KeyboardApi(host),
        PageScrollApi(host),
        GetWebViewUrlSyncApi(host, host.appletHome),
        MenuButtonRectApi(host),
        CryptoKeyApi(host),
        WorkerModule(host),
        FileModuleApi(host),
        EnableDebugApi(host),
        RemoteDebugApi(host),
        InitVConsoleApi(host),
        EventReportApi(host),
        com.syvonix.lib.applet.api.trace.TraceToggleApi(host),
        DialogApi(host),
        LocationApi(host),
        AuthorizeApi(host),
        NavigationApi(host),
        UserProfileApi(host),
        AlertApi(host),
        ButtonApi(host),
        ShareAppMessageApi(host)
    ) + (host.activity as? FinAppHomeActivity)?.let { listOf(FontModule(host), GameKeyboardModule(it), GameConfigModule(it)) }.orEmpty() +
        FinPluginClient.pluginManager.getPlugins(host)
}
