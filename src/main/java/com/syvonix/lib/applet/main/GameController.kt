package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.canvas.v8.WebCanvasView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.HostActivityHelperFactory
import com.syvonix.lib.applet.main.pagehost.PageHost
import com.syvonix.lib.applet.main.pagehost.WebViewContainer
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProvider
import java.io.File
import java.util.WeakHashMap

/**
 * A game applet's runtime in its screen, one per activity (written from its callers: the loader,
 * the host, the game's start state, the service engine, the page host and the game APIs). Its page
 * host is the game frame's web view ([WebViewContainer]), where the game's JS runs (J2V8, the other
 * engine, does not load here); events for the game go there, and wait until game.js is in it.
 */
class GameController private constructor(private val activity: FinAppHomeActivity) {

    companion object {
        private val controllers = WeakHashMap<FinAppHomeActivity, GameController>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): GameController =
            controllers.getOrPut(activity) { GameController(activity) }

        private val orientations = mapOf(
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "landscapeReverse" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        )
    }

    /** The game's page host, once the loader has bound the game's API host. */
    var currentPage: PageHost? = null
        private set

    /** The game's view (its canvas where the game draws). */
    val host: View
        get() = currentPage!!.getContainer()

    private val listeners = ArrayList<(Boolean) -> Unit>()

    private val pending = ArrayList<() -> Unit>()

    private val canvasViewTasks = ArrayList<(WebCanvasView) -> Unit>()

    /**
     * The canvas view J2V8's game executor runs on; once given, the work kept for it runs. Nothing
     * gives one here: the game runs in the page host's web view.
     */
    var canvasView: WebCanvasView? = null
        set(value) {
            field = value
            if (value == null) return
            val tasks = canvasViewTasks.toList()
            canvasViewTasks.clear()
            tasks.forEach { it(value) }
        }

    private var serviceReady = false

    private var jsInjected = false

    private val heightProvider = lazy { HostActivityHelperFactory(activity)().also { it.showPopups() } }

    /** The soft keyboard's height over the game's screen (the game keyboard's bar follows it). */
    val keyboardHeightProvider: KeyboardHeightProvider by heightProvider

    /** The screen's controller goes with its activity. */
    fun initialize() {
        activity.lifecycle.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                if (heightProvider.isInitialized()) heightProvider.value.dismiss()
                controllers.remove(activity)
            }
        })
    }

    /** The game's page host takes the game's API calls ([api]); the service view stays unloaded: the game's JS runs in the page host. */
    fun bind(service: AppServiceView, api: ApiHost) {
        val page = WebViewContainer(activity, activity.getAppHost()!!, api)
        // A touch on the game ends the game keyboard's input (the web view holds the keyboard's focus off).
        page.webView.getWebView()?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) listeners.toList().forEach { it(true) }
            false
        }
        currentPage = page
    }

    fun attachTo(parent: ViewGroup) {
        parent.addView(host, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    /** Loads the game frame. */
    fun start() {
        currentPage?.refreshPage()
    }

    /** The game frame's JS is ready: the game's config and game.js go in, once. */
    fun onGameServiceReady() {
        if (serviceReady) return
        serviceReady = true
        currentPage?.reloadPage()
    }

    /** game.js is in: the events sent before it reach the game now. */
    fun onGameJsInjected() {
        jsInjected = true
        pending.toList().forEach { it() }
        pending.clear()
    }

    /** Applies the game's config; true when the screen's orientation changes (its size will follow). */
    fun applyGameConfig(config: GameConfig): Boolean {
        val orientation = orientations[config.deviceOrientation] ?: return false
        if (activity.requestedOrientation == orientation) return false
        activity.requestedOrientation = orientation
        return true
    }

    fun updateGameConfig(json: String) {
        applyGameConfig(gSon.fromJson(json, GameConfig::class.java))
    }

    /** setDeviceOrientation: portrait, landscape or landscapeReverse; another value throws. */
    fun setDeviceOrientation(value: String, done: () -> Unit) {
        activity.requestedOrientation = orientations[value] ?: throw IllegalArgumentException("invalid orientation $value")
        done()
    }

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        val send = { currentPage?.sendToServiceJSBridge(event, params, viewId, callback) }
        if (jsInjected) send() else pending.add { send() }
    }

    /** An event of the game's runtime (keyboard, orientation) to the game's JS. */
    fun sendEvent(event: String, params: String) {
        sendToServiceJSBridge(event, params, 0, null)
    }

    /** A file of the game's package (a font) as Base64. */
    fun readFile(file: File): String? = CommonFileUtils.encodeFile(file)

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    /** Runs [fn] on the game's canvas view, at once or when one is given. */
    fun runWithCanvasView(fn: (WebCanvasView) -> Unit) {
        val view = canvasView
        if (view != null) fn(view) else canvasViewTasks.add(fn)
    }

    /** A picture of the game's view (the keyboard's bar is not in it). */
    fun capturePicture(overKeyboard: Boolean, callback: (bitmap: Bitmap?) -> Unit) {
        val view = currentPage?.getContainer()
        if (view == null || view.width == 0 || view.height == 0) {
            callback(null)
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback(bitmap)
    }
}
