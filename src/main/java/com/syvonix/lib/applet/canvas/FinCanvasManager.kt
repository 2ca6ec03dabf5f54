/*
 * Keeps a registry of canvas hosts for each activity, keyed by canvasId. Callers get the manager
 * through get and can create offscreen canvases, register existing hosts, look them up and remove
 * them.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.offscreen.OffscreenCanvas
import com.syvonix.lib.applet.utils.ActivityScope
import com.syvonix.lib.applet.utils.CanvasSize
import java.util.HashMap

class FinCanvasManager private constructor(private val activity: Activity) {
    private val canvas2dMap: HashMap<String, CanvasHost> by lazy { HashMap<String, CanvasHost>() }
    private val enabled = true
    fun isEnabled() = enabled

    fun getCanvas(canvasId: String) = canvas2dMap[canvasId]

    fun createCanvas(canvasId: String, width: Int, height: Int) =
        OffscreenCanvas(activity, canvasId, CanvasSize(width, height))
            .also { addCanvas(it) }

    /**
     * A second canvas with the same id replaces the first in the map.
     */
    fun addCanvas(canvas: CanvasHost) {
        canvas2dMap[canvas.canvasId] = canvas
    }

    /**
     * Removal is by id alone, so removing a stale host also drops a newer host registered under
     * the same id.
     */
    fun removeCanvas(canvas: CanvasHost) {
        canvas2dMap.remove(canvas.canvasId)
    }

    companion object {
        /**
         * This holds one manager per activity, created on the first get call for it.
         */
        private val scope: ActivityScope<FinCanvasManager> by lazy { ActivityScope<FinCanvasManager>() }
        fun get(activity: Activity) = scope.getOrCreate(activity) { FinCanvasManager(it) }
    }
}
