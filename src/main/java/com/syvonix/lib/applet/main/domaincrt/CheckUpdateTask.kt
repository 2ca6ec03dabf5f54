package com.syvonix.lib.applet.main.domaincrt

/**
 * The update check that [AppletPreloader] posts: fetches the running applet's info, which
 * [AppletInfoHandler] applies and [ApiErrorHandler] reports when the fetch fails.
 */
internal class CheckUpdateTask(private val preloader: AppletPreloader) : Runnable {

    override fun run() {
        AppletPreloader.loadAppletInfo(preloader.host, preloader.finAppInfoManager, preloader.target,
            AppletInfoHandler(preloader), ApiErrorHandler(preloader))
    }
}
