/*
 * Registers native clients for the page's embedded (same-layer) tags with the X5 WebView, and
 * reports to the page which of those components are supported. Building an EmbeddedManager
 * triggers registration right away. Registration writes the X5 enable flag to shared preferences
 * at most once per process, then hands X5 a list of lowercase tags and a factory. The factory
 * turns each tag X5 reports into a client, or into null. Surfaces are kept per component id for
 * other callers, and the companion builds the support string from the same component list that
 * drives the tag list.
 */
package com.syvonix.lib.applet.embedded

import android.content.Context
import android.view.Surface
import com.syvonix.lib.applet.canvas.widget.EmbeddedCanvasWidget
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.camera5.CameraEmbeddedWidget
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentEmbeddedClient
import com.syvonix.lib.applet.hole.detect.ViewHoleFinder
import com.syvonix.lib.applet.cover.page.embedded.PrimaryEmbeddedWidget
import com.syvonix.lib.applet.cover.page.embedded.SecondaryEmbeddedWidget
import com.syvonix.lib.applet.picker.selection.VideoEmbeddedClientsManager
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView

/**
 * One instance serves one page, and it reads that page's pageWebView during construction.
 */
class EmbeddedManager(
    private val pageContext: PageCore,
) {
    /**
     * Maps a component id to its latest Surface. putSurface replaces or removes entries, and
     * getSurface reads them.
     */
    private val surfaceMap: HashMap<String, Surface> by lazy { HashMap<String, Surface>() }
    private var cameraActive = false

    /**
     * Created on first use, either from the factory's video branches or by outside callers. One
     * instance then serves every video player and controller on this page.
     */
    val videoEmbeddedClientsManager: VideoEmbeddedClientsManager by lazy {
        VideoEmbeddedClientsManager()
    }

    // The live player's, live pusher's and map's widget clients (page/components/video/embed,
    // page/components/map/widget) are in no file: those tags get no client (the branches below wait),
    // and the support string tells the page they are unsupported.

    private val pageWebView: PageWebView
        get() = pageContext.pageWebView

    /**
     * Registration runs during construction, so pageContext.pageWebView must already be set when
     * this manager is built.
     */
    init {
        registerEmbeddedWidget()
    }

    /**
     * The guard flag lives in the companion, so the preference is written once per process no
     * matter how many managers exist. It is set before the write, so a failing write is not
     * retried.
     */
    private fun enableX5EmbeddedWidget() {
        if (embeddedWidgetEnabled) {
            return
        }
        embeddedWidgetEnabled = true

        val sp = pageContext.activity.getSharedPreferences(
            "tbs_public_settings", Context.MODE_PRIVATE
        )
        // apply() commits asynchronously, so the value may not be on disk when registration
        // follows right after.
        sp.edit().apply {
            putInt("MTT_CORE_EMBEDDED_WIDGET_ENABLE", 1)
            apply()
        }
        FLog.d(TAG, "X5 embedded widget enabled")
    }

    /**
     * Every entry of embeddedComponents is in the array, so every tag is listed, and "x-component"
     * only when appletXComponentHandlerClass is non-null. The list's order follows these checks,
     * not the array's order.
     */
    private fun buildWidgetTags(): Array<String> {
        val list = arrayListOf<String>()
        if (embeddedComponents.contains(INPUT)) {
            list.add("x-input")
        }
        if (embeddedComponents.contains(X_COMPONENT) && pageContext.host.finAppConfig.appletXComponentHandlerClass != null) {
            list.add("x-component")
        }
        if (embeddedComponents.contains(TEXTAREA)) {
            list.add("x-textarea")
        }
        if (embeddedComponents.contains(VIDEO)) {
            list.add("video-player")
            list.add("video-controller")
        }
        if (embeddedComponents.contains(LIVE_PLAYER)) {
            list.add("live-video-player")
        }
        if (embeddedComponents.contains(LIVE_PUSHER)) {
            list.add("live-video-pusher")
        }
        if (embeddedComponents.contains(MAP)) {
            list.add("map")
            list.add("map-controller")
        }
        if (embeddedComponents.contains(CAMERA)) {
            list.add("camera")
        }
        if (embeddedComponents.contains(CANVAS)) {
            list.add("x-canvas")
        }
        return list.toTypedArray()
    }

    /**
     * A non-TBS WebView or a null X5 extension leaves nothing registered, and no error beyond the
     * log line.
     */
    private fun registerEmbeddedWidget() {
        if (!pageWebView.isTbsWebView) {
            return
        }
        (pageWebView.webView as WebView).also { webView ->
            val widgetExtension = webView.x5WebViewExtension
            if (widgetExtension == null) {
                FLog.d(TAG, "X5 WebViewExtension is null")
                return
            }
            // The enable flag is written before the tags are registered, so it is in place when
            // registration starts.
            enableX5EmbeddedWidget()
            widgetExtension.registerEmbeddedWidget(
                buildWidgetTags(),
                object : IEmbeddedWidgetClientFactory {

                    // Tags are registered in lowercase but compared here in uppercase: "x-input"
                    // is registered and "X-INPUT" is matched. A tag arriving in any other case
                    // falls through to the else branch and gets no client.
                    override fun createWidgetClient(
                        tag: String?,
                        attribute: Map<String, String>?,
                        widget: IEmbeddedWidget?
                    ): IEmbeddedWidgetClient? {
                        FLog.d(TAG, "createWidgetClient $tag, $attribute, $widget")
                        return when {
                            // This check comes first, so a null widget yields no client for any
                            // tag, camera included, and leaves cameraActive unchanged.
                            widget == null -> null
                            tag == "X-INPUT" -> PrimaryEmbeddedWidget(
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
                            tag == "X-TEXTAREA" -> SecondaryEmbeddedWidget(
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
                            tag == "VIDEO-PLAYER" -> videoEmbeddedClientsManager.createVideoPlayerEmbeddedClient(
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
                            // Unlike the player branch, the controller also receives this manager.
                            tag == "VIDEO-CONTROLLER" -> videoEmbeddedClientsManager.createVideoControllerEmbeddedClient(
                                this@EmbeddedManager,
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
//                          tag == "LIVE-VIDEO-PLAYER" -> livePlayerEmbeddedClientsManager.createLivePlayerEmbeddedClient(
//                              pageContext,
//                              attribute ?: emptyMap(),
//                              widget
//                          )
//                          tag == "LIVE-VIDEO-PUSHER" -> LivePusherEmbeddedClient(
//                              pageContext,
//                              attribute ?: emptyMap(),
//                              widget
//                          )
//                          tag == "MAP" -> MapEmbeddedWidget(
//                              pageContext,
//                              attribute ?: emptyMap(),
//                              widget
//                          )
//                          tag == "MAP-CONTROLLER" -> MapControllerEmbeddedWidget(
//                              pageContext,
//                              attribute ?: emptyMap(),
//                              widget
//                          )
                            // cameraActive is set only here and nothing in this class clears it,
                            // so isCameraActive stays true for the rest of this manager's life.
                            tag == "camera".uppercase() -> {
                                // The flag is set before the pusher window is closed and before
                                // the camera client exists, so it is true even if construction
                                // then throws.
                                cameraActive = true
                                closePipModeIfNeeded()
                                CameraEmbeddedWidget(
                                    pageContext,
                                    attribute ?: emptyMap(),
                                    widget
                                )
                            }
                            tag == "x-canvas".uppercase() -> EmbeddedCanvasWidget(
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
                            tag == "x-component".uppercase() -> XComponentEmbeddedClient(
                                pageContext,
                                attribute ?: emptyMap(),
                                widget
                            )
                            else -> {
                                FLog.e(TAG, "createWidgetClient unknown tag: $tag")
                                null
                            }
                        }
                    }

                    // When a live pusher is in PiP mode, the close is posted to the UI thread and
                    // the calling thread then blocks for 800 ms. If this already runs on the UI
                    // thread, runOnUiThread closes the window at once and the sleep only delays.
                    private fun closePipModeIfNeeded() {
                        if (PlayerWindowManager.isLivePusherInPipMode(pageContext.host)) {
                            try {
                                pageContext.activity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        PlayerWindowManager.closeLivePusherPipMode(
                                            pageContext.host
                                        )
                                    }
                                })
                                // Give the UI thread time to close the live pusher window
                                Thread.sleep(800L)
                            } catch (e: Exception) {
                                // Any exception here, an interrupted sleep included, is only
                                // logged, and the camera client is still created.
                                FLog.d(TAG, "createWidgetClient closeLivePusherPipMode error: " + e.message)
                            }
                        }
                    }
                })
        }
    }

    /**
     * A null surface removes the id's entry, so a later getSurface for that id returns null.
     */
    fun putSurface(componentId: String, surface: Surface?) {
        if (surface != null) {
            surfaceMap[componentId] = surface
        } else {
            surfaceMap.remove(componentId)
        }
    }

    fun getSurface(componentId: String): Surface? {
        return surfaceMap[componentId]
    }

    fun isCameraActive(): Boolean {
        return cameraActive
    }

    /**
     * Everything here is shared by all managers in the process, including embeddedWidgetEnabled.
     */
    companion object ComponentUtils {
        private const val TEXTAREA = "textarea"
        private const val VIDEO = "video"
        private const val LIVE_PLAYER = "livePlayer"
        private const val LIVE_PUSHER = "livePusher"
        private const val MAP = "map"
        private const val CAMERA = "camera"
        private const val INPUT = "input"
        private const val X_COMPONENT = "xComponent"
        private const val CANVAS = "canvas"
        private const val TAG = "EmbeddedManager"
        private var embeddedWidgetEnabled = false

        /**
         * This order sets the key order of the support string. Membership in this array decides
         * which tags buildWidgetTags registers.
         */
        val embeddedComponents: Array<String> by lazy {
            arrayOf(INPUT, X_COMPONENT, TEXTAREA, VIDEO, LIVE_PLAYER, LIVE_PUSHER, MAP, CAMERA, CANVAS)
        }

        /**
         * Keys are unquoted, so the result is not strict JSON. The result is "{input: true,
         * xComponent: true, textarea: true, video: true, livePlayer: false, livePusher: false,
         * map: false, mapController: false, camera: true, canvas: true}".
         */
        private fun buildTongcengValue(): String? {
            // An empty component list yields null rather than "{}".
            if (embeddedComponents.size == 0) {
                return null
            }
            val sb = StringBuilder("{")
            // started stays false until the first non-blank entry, so no entry gets a leading
            // comma and blank entries leave no gap.
            var started = false
            embeddedComponents.forEach {
                if (it.isNotBlank()) {
                    // Components with no widget client are told unsupported, so the page keeps its own.
                    var supportValue = it != LIVE_PLAYER && it != LIVE_PUSHER && it != MAP
                    if (started) {
                        sb.append(", $it: $supportValue")
                    } else {
                        sb.append("$it: $supportValue")
                    }
                    // "mapController" has no entry of its own in the array, so it is inserted
                    // right after "map", always as false.
                    if (it == ComponentUtils.MAP) {
                        sb.append(", mapController: false")
                    }
                    started = true
                }
            }
            sb.append("}")
            FLog.d(TAG, "getIsSupportObvinexTongcengValue: $sb")
            return sb.toString()
        }

        /**
         * Plain concatenation: the map id "m1" gives "map-controller-m1".
         */
        fun getMapControllerName(mapId: String) = "map-controller-$mapId"

        /**
         * A null componentId is templated as text, giving "onTongcengWidgetReady_null".
         */
        fun getWidgetReadyCallbackName(componentId: String?) = "onTongcengWidgetReady_$componentId"

        /**
         * Hole rendering takes precedence. When resolveFlag accepts the two hole-render settings,
         * its types JSON is returned and the X5 check is skipped. Otherwise an X5 core gets the
         * brace string and any other core gets null.
         */
        fun getEmbeddedSupport(pageWebView: PageWebView): String? {
            val host = pageWebView.host
            val finAppConfig = host.finAppConfig
            val finAppInfo = host.finAppInfo
            // let is inline, so the return inside it leaves getEmbeddedSupport itself.
            ViewHoleFinder.let {
                if (it.resolveFlag(finAppConfig.isEnableHoleRender, finAppInfo.isEnableHoleRender)) {
                    return it.holeTypesJson()
                }
            }
            return if (pageWebView.isUseX5Core) buildTongcengValue() else null
        }
    }
}
