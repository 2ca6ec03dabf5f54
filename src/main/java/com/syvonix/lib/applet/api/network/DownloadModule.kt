/*
 * Exposes the single "downloadFile" API and passes the work to a lazily created
 * DownloadModuleHandler.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

internal class DownloadModule(host: Host) : BaseApi(host.activity) {
    companion object {
        private const val API_DOWNLOAD_FILE = "downloadFile"
    }

    /**
     * Built on first use, so the handler exists only after a download call or a cancel.
     */
    private val downloadModuleHandler: DownloadModuleHandler by lazy {
        DownloadModuleHandler(host)
    }

    /**
     * Only passes key to the handler's cancelTask; it starts no download.
     */
    fun startDownload(key: String) {
        downloadModuleHandler.cancelTask(key)
    }

    override fun apis(): Array<String> {
        return arrayOf(API_DOWNLOAD_FILE)
    }

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            API_DOWNLOAD_FILE -> downloadFile(api, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Cancels every task the handler holds when the module is destroyed.
     */
    override fun onDestroy() {
        downloadModuleHandler.cancelAll()
    }

    private fun downloadFile(api: String, param: JSONObject, callback: ICallback) {
        downloadModuleHandler.downloadFile(api, param, callback)
    }
}
