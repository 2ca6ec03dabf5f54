/*
 * Runs J2V8 game code against the host's canvas view. The J2V8 native library is loaded when the
 * object is constructed. The canvas view is only ever reached through
 * GameController.runWithCanvasView. start() registers a lifecycle listener that, on the first
 * surface creation, creates the V8 runtime, hands it to the canvas view and to onV8Created, and
 * then unregisters itself. post() goes through the same dispatch path and then canvasView.post, so
 * queued work runs wherever the view executes posted runnables.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.lifecycle.CanvasLifecycle
import com.syvonix.lib.applet.canvas.v8.WebCanvasView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AbiUtils
import com.syvonix.lib.applet.utils.ActivityUtils

@SuppressLint("UnsafeDynamicallyLoadedCode")
abstract class J2v8GameExecutor(private val activity: FinAppHomeActivity) : V8Executor {

    /**
     * Null until the first surface is created, then kept for the lifetime of the executor.
     */
    private var v8Runtime: V8? = null

    /**
     * The library is loaded before start() can run. A load failure is only logged and construction
     * continues.
     */
    init {
        try {
            System.load(ActivityUtils.getJ2v8SoPath(activity.applicationContext, AbiUtils.getAbi()))
        } catch (e: Throwable) {
            FLog.e("J2V8GameExecutor", "load j2v8 so failed", e)
        }
        FLog.d("J2V8GameExecutor", "J2V8GameExecutor init --->")
    }

    /**
     * Looked up again on each access rather than cached.
     */
    private val homeManager: GameController
        get() = GameController.getInstance(activity)

    /**
     * Wraps a Runnable in the canvas-view callback shape that dispatch expects, so post reuses the
     * same route as start.
     */
    private class RunnableWrapper(private val runnable: Runnable) : (WebCanvasView) -> Unit {

        override fun invoke(canvasView: WebCanvasView) {
            runOnHost(canvasView)
        }

        private fun runOnHost(canvasView: WebCanvasView) {
            canvasView.post(runnable)
        }
    }

    override fun post(runnable: Runnable) {
        dispatch(RunnableWrapper(runnable))
    }

    override fun start() {

        dispatch { canvasView ->
            canvasView.addListener(object : CanvasLifecycle.Listener {
                override fun onSurfaceCreated() {
                    // The null check keeps the runtime from being created a second time if this
                    // callback fires again before the listener is removed.
                    if (v8Runtime == null) {
                        v8Runtime =
                            V8.createV8Runtime(null,
                                ActivityUtils.getJ2v8SoPath(activity.applicationContext, AbiUtils.getAbi()))
                        canvasView.initV8(v8Runtime!!)
                        onV8Created(v8Runtime!!)
                        // Removing the listener inside its own callback stops any further
                        // lifecycle calls to it after the runtime exists.
                        canvasView.removeListener(this)
                    }
                }

                override fun onSurfaceDestroyed() {
                    FLog.d("J2V8GameExecutor", "onSurfaceDestroyed")
                }

                override fun onThreadCreated() {
                    FLog.d("J2V8GameExecutor", "onThreadCreated")
                }

                override fun onThreadDestroyed() {
                    FLog.d("J2V8GameExecutor", "onThreadDestroyed")
                }
            })
        }
    }

    /**
     * GameController decides when, and with which view, the function runs.
     */
    private fun dispatch(function: ((WebCanvasView) -> Unit)) {
        homeManager.runWithCanvasView(function)
    }

    override fun shutdown() {

    }

}
