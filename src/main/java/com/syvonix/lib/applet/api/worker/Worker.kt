/*
 * Runs one worker script in its own WebView and relays messages between that script and the
 * service bridge. On construction the class builds a page that loads the framework worker.js and
 * then the given source, with the applet source directory as base URL. Messages sent through
 * postMessage before onPageFinished are queued in pendingTasks and run in order once the page
 * finishes. The page's postWorkerMessage calls arrive in callSync. They are tagged with workerId
 * and forwarded to the service as onWorkerMessage.
 */
package com.syvonix.lib.applet.api.worker

import android.content.Context
import android.text.TextUtils
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.LinkedList

class Worker(private val host: Host, private val workerId: Long, source: String,
             val listener: OnReadyListener) {
    private val activity = host.activity
    /**
     * Set only in onPageFinished. It decides whether postMessage queues a message or dispatches it
     * at once.
     */
    private var ready = false

    /**
     * Built on first access, which is the loadDataWithBaseURL call in init. Client and bridge are
     * attached before the page load starts.
     */
    private val webView by lazy {
        WorkerWebView(activity, host.finAppConfig, host.finAppInfo).apply {
            setupWebView()
        }
    }

    // Messages posted before the worker page has finished loading are queued here
    private val pendingTasks = Collections.synchronizedList(LinkedList<Runnable>())

    private val jsBridge = object : AbstractJSBridge() {

        override fun getBridgeTag(): String {
            return "Worker"
        }

        // Only postWorkerMessage is handled, and data must be a JSON object string or the
        // JSONObject constructor throws. The method returns null in every case, so the page gets
        // no synchronous result.
        override fun callSync(name: String?, data: String?): String? {
            if (data == null) {
                return null
            }
            when (name) {
                "postWorkerMessage" -> {
                    val message = JSONObject(data)
                    message.put("workerId", workerId)
                    host.sendToServiceJSBridge("onWorkerMessage", message.toString())
                }
            }
            return null
        }
    }

    init {
        // The source is HTML-escaped so that quotes and angle brackets stay inside the src
        // attribute value.
        val sourceAttr = TextUtils.htmlEncode(source)
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="content-type" content="text/html; charset=utf-8">
              <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
              <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
              <script charset="utf-8" src="../../../framework/script/worker.js" type="text/javascript"></script>
              <script charset="utf-8" src="$sourceAttr" type="text/javascript"></script>
            </head>
            <body>
                Worker
            </body>
            </html>
        """
        // The separator is appended so that relative script paths in the page, including
        // ../../../framework/script/worker.js, resolve against the applet source directory.
        val base = CommonFileUtils.getFileUrl(host.appConfig.getMiniAppSourcePath(activity)) + File.separator
        webView.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null)
    }

    private fun WorkerWebView.setupWebView() {
        setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: IWebView, url: String?) {
                super.onPageFinished(view, url)
                // The listener runs before ready is set and before queued messages are sent. A
                // createWorker success therefore reaches the caller ahead of any queued message.
                listener.onReady()
                ready = true
                // removeAt(0) runs the tasks in the order they were posted. The loop ends only
                // when the list is empty.
                while (pendingTasks.isNotEmpty()) {
                    pendingTasks.removeAt(0).run()
                }
            }

            override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
                val appConfig = host.appConfig
                val activity = activity
                val mMiniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
                // Requests under the applet source path come from the ftpkg package when ftpkg is
                // enabled for this appId. All other requests, and null URLs, fall through to the
                // default handling.
                if (url != null) {
                    // The stream-loaded framework waits, commented, as in the service's WebViewEngine:
                    // nothing in the code writes a stream-load framework file.
                    // val frameworkDir = appConfig.getFrameworkDir(activity)
                    // val path = frameworkDir.absolutePath
                    // val isFinStreamLoadFile = FileUtils.isStreamLoadEnabled(host.finAppInfo, activity)
                    // // Framework files, except service.html, come from the stream-load file only
                    // // when it exists and is non-empty.
                    // if (url.startsWith(path) && !url.endsWith("service.html") && isFinStreamLoadFile) {
                    //     val streamFile = appConfig.getStreamLoadFrameworkFile(activity)
                    //     if (streamFile.exists() && streamFile.length() > 0) {
                    //         return FileUtils.getStreamLoadFrameworkResponse(activity, url, appConfig)
                    //     }
                    //     return super.shouldInterceptRequest(view, url)
                    // } else
                    if (url.startsWith(mMiniAppSourcePath)
                            && FtpkgFileManager.isEnabled(appConfig.appId)) {
                        return FileUtils.getFtpkgResource(host, url, appConfig)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        })
        setJSBridge(host, jsBridge)
    }

    private fun dispatchToWorker(name: String, message: JSONObject) {
        // The message's toString is placed directly into the script as a JavaScript object literal
        // passed to WorkerBridge.subscribeHandler.
        webView.executeJavaScript("javascript:window.WorkerBridge.subscribeHandler('${name}', $message)", null)
    }

    fun postMessage(message: JSONObject) {
        // workerId is removed from the passed object itself, so the caller's JSONObject loses that
        // key too. For a queued message this happens only when the queue is run.
        val poster = { msg: JSONObject ->
            msg.remove("workerId")
            dispatchToWorker("onWorkerMessage", msg)
        }
        // Before the page finishes loading, the message is wrapped in a Runnable and sent later by
        // onPageFinished.
        if (!ready) {
            pendingTasks.add(Runnable {
                poster.invoke(message)
            })
        } else {
            poster.invoke(message)
        }
    }

    class WorkerWebView(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo?) :
            FinWebView(context, finAppConfig, false, finAppInfo) {
        override fun tag(): String {
            return "WorkerWebView"
        }
    }

    /**
     * Called on each onPageFinished of the worker page.
     */
    interface OnReadyListener {
        fun onReady()
    }

}
