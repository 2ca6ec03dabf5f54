/*
 * Draws a looping loading indicator on a transparent surface: a thin circular track with a filled
 * dot that travels around it. Surface callbacks and visibility changes drive the lifecycle.
 * Surface creation starts a background loop that turns elapsed time into progress and draws a
 * frame on each pass. Surface destruction or GONE posts a runnable to the UI thread that stops the
 * loop and clears the surface. The running flag is shared between the UI thread and the drawing
 * thread, pendingRunnable keeps at most one stop request queued, and a new start cancels a queued
 * stop.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RectF
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.runAsync

import androidx.core.content.ContextCompat

internal class FinAppletLoadingSurfaceView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0

) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    private var surfaceHolder: SurfaceHolder?

    init {
        // Placing the surface above the window with a transparent format lets cleared pixels show
        // the content beneath, so only the track and dot are visible.
        setZOrderOnTop(true)
        surfaceHolder = holder?.apply {
            setFormat(PixelFormat.TRANSPARENT)
            addCallback(this@FinAppletLoadingSurfaceView)
        }
    }

    var borderWidth = dpToPx(0.5f)
    var dotWidth = dpToPx(12f)
    /**
     * Derived once at construction, so assigning dotWidth later does not change it; 12dp width
     * gives a 6dp radius.
     */
    private var dotRadius = dotWidth / 2f
    private val strokeWidth = dpToPx(1.5f)

    var animationDuration = 1500L
    var animationInterpolator: Interpolator = LinearInterpolator()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.color_dedede)
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.color_4285f4)
    }

    private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = this@FinAppletLoadingSurfaceView.strokeWidth.toFloat()
    }

    private val trackPath = Path()
    private val pathMeasure = PathMeasure()
    private val position = FloatArray(2)

    /**
     * Interpolated loop fraction in [0,1], written by the drawing thread and read by drawFrame to
     * place the dot.
     */
    private var progress = 0f
    /**
     * Zero marks the track path as not built yet; drawFrame builds it lazily once the view has a
     * width.
     */
    private var pathLength = 0f

    @Volatile
    private var running = false

    private var pendingRunnable: Runnable? = null

    /**
     * A surface created while the view is not shown starts no drawing thread.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!isShown) {
            return
        }
        startAnimation()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopAnimation()
    }

    private fun clearFrame() {
        if (surfaceHolder?.surface?.isValid.isNotTrue()) {
            return
        }

        val canvas = try {
            surfaceHolder?.lockCanvas() ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        try {
            surfaceHolder?.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun drawFrame() {
        if (surfaceHolder?.surface?.isValid.isNotTrue()) {
            // Clearing running here ends the background loop once the surface is gone, even before
            // any queued stop runs.
            running = false
            return
        }

        val canvas = try {
            surfaceHolder?.lockCanvas() ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        if (pathLength == 0f) {
            // Width is used for both axes, so the track is drawn as a square of side width.
            val size = width
            if (size == 0) {
                // The locked canvas is posted back even when nothing is drawn, so the surface does
                // not stay locked.
                surfaceHolder?.unlockCanvasAndPost(canvas)
                return
            }

            val d = dotRadius
            // Insetting by dotRadius keeps the whole dot inside the view; width 100 with radius 18
            // gives a rect from 18 to 82, and -45° starts the circle at the upper right.
            trackPath.addArc(RectF(d, d, size - d, size - d), -45f, 360f)
            pathMeasure.setPath(trackPath, false)
            pathLength = pathMeasure.length
            // borderWidth is only read here, so changing it after the path is built has no effect.
            trackPaint.strokeWidth = borderWidth.toFloat()
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        canvas.drawPath(trackPath, trackPaint)
        // Maps distance along the path to a point; progress 0.5 on a 200px track puts the dot
        // 100px from the start.
        pathMeasure.getPosTan(pathLength * progress, position, null)
        val x = position[0]
        val y = position[1]
        canvas.drawCircle(x, y, dotRadius - strokeWidth, dotPaint)
        // The ring is centered at dotRadius - strokeWidth/2, so it spans exactly from the fill's
        // edge out to dotRadius.
        canvas.drawCircle(x, y, dotRadius - strokeWidth / 2f, headPaint)

        try {
            surfaceHolder?.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startAnimation() {
        // Cancelling a queued stop keeps a quick stop-then-start from halting the new run.
        pendingRunnable?.also {
            removeCallbacks(it)
            pendingRunnable = null
        }

        // Prevents a second drawing loop while one is already running.
        if (running) {
            return
        }
        running = true

        // Draws frames continuously on a background thread until stopped
        runAsync {

            var startTime = System.currentTimeMillis()

            while (running) {
                val currentTime = System.currentTimeMillis()
                // 750ms elapsed over 1500ms gives 0.5; at 1 or more it clamps and resets the start
                // time so the next pass restarts at 0.
                progress = (currentTime - startTime).toFloat() / animationDuration
                if (progress >= 1f) {
                    progress = 1f
                    startTime = System.currentTimeMillis()
                }
                progress = animationInterpolator.getInterpolation(progress)
                drawFrame()
            }
        }
    }

    private fun stopAnimation() {
        // Ignored when a stop is already queued or nothing is running.
        if (pendingRunnable != null || !running) {
            return
        }

        // Runs on the UI thread; the @Volatile flag makes the cleared value visible to the drawing
        // loop.
        pendingRunnable = Runnable {
            running = false
            clearFrame()
            pendingRunnable = null
        }
        post(pendingRunnable)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // Only GONE stops the loop; INVISIBLE leaves it drawing, and a restart happens only
        // through surfaceCreated.
        if (visibility == View.GONE) {
            stopAnimation()
        }
    }
}
