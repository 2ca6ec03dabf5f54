/*
 * Keeps one registry of canvases per activity, created on demand through ActivityScope and emptied
 * when the activity is destroyed. Canvases with an id are held in a map keyed by id, and those
 * without one in a list. promote moves a canvas into the map once it gains an id. Every mutator
 * synchronizes on the instance.
 */
package com.syvonix.lib.applet.canvas.v8

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ActivityScope
import java.util.LinkedList
import java.util.WeakHashMap

internal class V8CanvasManager private constructor(activity: FinAppHomeActivity) {

    companion object {
        private val activityScope by lazy {
            ActivityScope<V8CanvasManager>()
        }

        fun getInstance(activity: FinAppHomeActivity): V8CanvasManager {
            return activityScope.getOrCreate(activity) {
                V8CanvasManager(activity)
            }
        }
    }

    private val canvasMap by lazy {
        WeakHashMap<String, V8Canvas>()
    }

    private val unnamedCanvas by lazy {
        LinkedList<V8Canvas>()
    }

    @Synchronized
    private fun clearAll() {
        canvasMap.clear()
        unnamedCanvas.clear()
    }

    @Synchronized
    fun register(canvas: V8Canvas) {
        if (canvas.canvasId.isEmpty()) {
            if (!unnamedCanvas.contains(canvas)) {
                unnamedCanvas.add(canvas)
            }
        } else {
            // A second canvas with the same id replaces the first.
            canvasMap[canvas.canvasId] = canvas
        }
    }

    @Synchronized
    fun unregister(canvas: V8Canvas) {
        // Removes the id entry only when it maps to this very instance, so unregistering an older
        // canvas that shared the id leaves the newer one registered.
        if (canvasMap[canvas.canvasId] === canvas) {
            canvasMap.remove(canvas.canvasId)
        }
        unnamedCanvas.remove(canvas)
    }

    @Synchronized
    fun promote(canvas: V8Canvas) {
        if (canvas.canvasId.isEmpty()) {
            return
        }
        // If the id is already taken, the canvas stays in the unnamed list.
        if (canvasMap.containsKey(canvas.canvasId)) {
            return
        }

        canvasMap[canvas.canvasId] = canvas
        unnamedCanvas.remove(canvas)
    }

    init {
        activity.lifecycle.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                clearAll()
            }
        })
    }

}
