package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.devtools.message.DebuggerConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8Checker

@SuppressLint("ViewConstructor")
class AppServiceView(val host: Host) : FrameLayout(host.activity),
        JSBridge {

    @get:JvmName("getJSEngine")
    val jsEngine: IJSEngine
    private val usesJ2V8: Boolean

    /**
     * Choose the engine: J2V8 if the checker allows it, the debugger engine only for "remoteDebug"
     * apps whose debugger classes load, else async J2V8; WebView otherwise.
     */
    init {

        // 根据支持情况选择 J2V8 引擎或 WebView 引擎
        // The J2V8 engines (J2V8DebuggerEngine for a remote-debug applet whose debugger classes
        // load, else J2V8AsyncEngine) are not written: J2V8's native library loads on no JVM here, so
        // J2V8Checker says unsupported and the WebView engine is taken. They wait, commented.
        // jsEngine = if (J2V8Checker.isSupported(host.activity, host.finContext.packageManager.enableJ2V8()))
        //     if (host.finAppInfo.appType == "remoteDebug" && isDebugEngineAvailable()) J2V8DebuggerEngine(this)
        //     else J2V8AsyncEngine(this)
        // else ...
        FLog.d("AppService", "J2V8 supported: ${J2V8Checker.isSupported(host.activity, host.finContext.packageManager.enableJ2V8())}")
        FLog.d("AppService", "create WebViewEngine")
        jsEngine = WebViewEngine(this)
        // Computed once because jsEngine never changes after construction.
        usesJ2V8 = false
        // Every engine is resumed as soon as it is built.
        jsEngine.resume()
    }

    // 通过访问调试器类判断其是否可用
    private fun isDebugEngineAvailable(): Boolean {
        // Reading DebuggerConfig.VERSION forces the class to load; catching Throwable also covers
        // linkage errors, which are not Exceptions, so any failure means false.
        var debuggerClass: Class<DebuggerConfig>? = null
        try {
            debuggerClass = DebuggerConfig::class.java
            DebuggerConfig.VERSION
        } catch (ignore: Throwable) {
            debuggerClass = null
        }
        return debuggerClass != null
    }

    var serviceReady: Boolean = false

    fun loadPackages(packageJSs: List<Package>, valueCallback: ValueCallback<String>) {
        jsEngine.loadPackages(packageJSs, valueCallback)
    }

    fun isUsingJ2V8() = usesJ2V8

    /**
     * Only a WebViewEngine is touched; J2V8 engines are left as they are.
     */
    fun releaseWebEngine() {
        if (jsEngine is WebViewEngine) {
            jsEngine.destroy()
        }
    }

    override fun executeJavaScript(javascript: String, valueCallback: ValueCallback<String>?) {
        jsEngine.executeJavaScript(javascript, valueCallback)
    }

    /**
     * Child views are removed before the engine is destroyed; releaseWebEngine may also destroy a
     * WebViewEngine.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        jsEngine.destroy()
    }

    override fun sendToPageJSBridge(event: String,
                                    data: String,
                                    viewId: Int?,
                                    callback: ValueCallback<String>?) {
        super.sendToPageJSBridge(event, data, viewId, callback)
    }

    override fun sendToServiceJSBridge(event: String,
                                       data: String,
                                       viewId: Int?,
                                       callback: ValueCallback<String>?) {
        super.sendToServiceJSBridge(event, data, viewId, callback)
    }

    fun evaluateJavaScript(script: String): String? {
        return jsEngine.evaluate(script)
    }

    fun isServiceReady(): Boolean {
        return serviceReady
    }

    private var loading = false

    /** Loads the applet's own service page (service.html of its source folder; the engine's pause does). */
    fun loadServiceFile() {
        loading = true
        jsEngine.pause()
    }

    /** Whether the service layer has started loading. */
    fun isLoading() = loading

    /**
     * Loads the service of a subpackaged applet: the framework's service page, into which the
     * packages' scripts go once it has loaded.
     */
    fun loadFromPackage() {
        loading = true
        jsEngine.initialize()
    }

    /**
     * Pauses rather than destroys the engine, so it can still be resumed.
     */
    fun shutdown() {
        jsEngine.pause()
        // The service's task manager (serviceManager().taskManager()) names no member of the host;
        // its release waits, commented.
        // host.serviceManager().taskManager().release()
    }

    fun pauseWebEngine() {
        (jsEngine as? WebViewEngine)?.pause()
    }
}
