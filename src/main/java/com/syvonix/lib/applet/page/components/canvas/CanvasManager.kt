/*
 * Keeps canvas objects per activity, keyed by canvas id. Ordinary applets get plain 2D views,
 * while games get a host view or off-screen canvases. createCanvas and destroyCanvas maintain the
 * 2D map, and getCanvas reads from whichever map the applet kind selects. Both maps are emptied
 * when the activity is destroyed.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.utils.ActivityScope

class CanvasManager private constructor(private val activity: FinAppHomeActivity) {

    private val canvasMap = hashMapOf<String, View>()
    private val gameCanvasMap = hashMapOf<String, Any>()

    init {
        activity.lifecycle.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    /**
     * The first id requested while the map is empty gets the game controller's host view, and
     * later new ids get an OffScreenCanvasV8. For example, requesting "a", then "b", then "a"
     * yields host, off-screen, host.
     */
    private fun getGameCanvas(canvasId: String): Any {
        return if (gameCanvasMap.isEmpty()) {
            val host = GameController.getInstance(activity).host
            host.tag = canvasId
            gameCanvasMap[canvasId] = host
            host
        } else {
            if (gameCanvasMap.containsKey(canvasId)) {
                gameCanvasMap[canvasId]
            } else {
                val offScreenCanvas = OffScreenCanvasV8(canvasId, activity)
                gameCanvasMap[canvasId] = offScreenCanvas
                offScreenCanvas
            }
        }!!
    }

    fun createCanvas(canvasId: String, type: String?): View {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        if ("webgl".equals(type, true)) {
            TODO("createCanvas for webgl is not supported yet") //FIXME 暂时不支持webgl画布
        }
        // CanvasLayout's findViewWithTag depends on this tag. Reusing an id replaces the earlier
        // map entry.
        val canvasView = Canvas2DView(activity).apply {
            tag = canvasId
        }
        canvasMap[canvasId] = canvasView
        return canvasView
    }

    fun destroyCanvas(canvasId: String) {
        // An unknown id does nothing, and only Canvas2DView contexts are released.
        val canvasView = canvasMap.remove(canvasId)
        (canvasView as? Canvas2DView)?.canvasContext?.release()
    }

    fun getCanvas(canvasId: String): Any {
        // In the non-game branch a prior createCanvas for the id is required, since the map value
        // is force-unwrapped and cast to ICanvas.
        return if (activity.finAppInfo?.isGame == true) {
            getGameCanvas(canvasId)
        } else {
            FLog.d(TAG, "getCanvas canvasId=$canvasId")
            canvasMap[canvasId]!! as ICanvas
        }

    }

    companion object {

        private const val TAG = "CanvasManager"
        private val canvasManagerCache = ActivityScope<CanvasManager>()
        /**
         * Goes through the companion's ActivityScope, one manager per activity.
         */
        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return canvasManagerCache.getOrCreate(activity) {
                CanvasManager(it as FinAppHomeActivity)
            }
        }
    }
}
