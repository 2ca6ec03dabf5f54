package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import java.io.File

/** One applet store the SDK was started with. */
class FinStore(private val finStoreConfig: FinStoreConfig) {
    fun getFinStoreConfig(): FinStoreConfig = finStoreConfig

    /** The store's key among the SDK's stores: its name. */
    val storeKey: String
        get() = finStoreConfig.storeName

    /** The store's framework (its latest info, fetched and kept by the framework manager). */
    internal val frameworkApi: FrameworkManager
        get() = FrameworkManager(FinAppClient.application!!, FinAppClient.finAppConfig!!)

    /**
     * Downloads the applets' release versions into the SDK's applet store, one after another (each
     * applet's info, then its package), so that a start opens each from its record. The first
     * failure ends the run with its error, unless [isBatch]: a batch goes on past an applet that
     * fails. The callback hears the ids downloaded.
     */
    fun downloadApplets(context: Context, appIds: List<String>, isBatch: Boolean, callback: FinSimpleCallback<*>) {
        val application = context.applicationContext as Application
        val config = FinAppClient.finAppConfig!!
        val infoLoader = AppletInfoLoader(application, config, finStoreConfig)
        val downloader = FinAppDownloader(application, config, finStoreConfig)
        @Suppress("UNCHECKED_CAST")
        val answer = callback as FinSimpleCallback<List<String>>
        val downloaded = mutableListOf<String>()
        fun next(index: Int) {
            if (index == appIds.size) return answer.onSuccess(downloaded)
            val fail = { code: Int, msg: String? -> if (isBatch) next(index + 1) else answer.onError(code, msg) }
            infoLoader.fetchAppletInfo(0, false, true, false, appIds[index], FinAppletType.RELEASE.value, null, null,
                null, null, null, { applet ->
                    downloader.downloadApplet(0, applet, applet.frameworkVersion, object : FinSimpleCallback<File>() {
                        override fun onSuccess(result: File) {
                            applet.path = result.absolutePath
                            StoreManager.getInstance(application).appletStore.saveApplet(applet)
                            downloaded.add(appIds[index])
                            next(index + 1)
                        }

                        override fun onError(code: Int, error: String?) = fail(code, error)
                    })
                }, { fail(it.errorCode, it.errorMsg) })
        }
        next(0)
    }
}
