/*
 * An animator steps an index through 0 to 11, and each update stores it and invalidates the view.
 * onDraw then draws twelve spokes at 30° steps, each coloured by its distance from the lit spoke.
 * stop cancels the animator but leaves step where it was.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

/** The refresh header's spinner: twelve spokes, the lit one turning while started. */
internal class ChrysanthemumView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var step = 0
    /**
     * ofInt(0, 11), run linearly over 1000 ms, moves about one spoke every 83 ms and repeats until
     * stop.
     */
    private val animator = ValueAnimator.ofInt(0, SPOKES - 1).apply {
        duration = 1000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { step = it.animatedValue as Int; invalidate() }
    }

    /** The unlit and the lit spokes' colours (the page's background text style picks them). */
    private var startColor = Color.argb(79, 0x88, 0x88, 0x88)
    private var endColor = Color.argb(255, 0x88, 0x88, 0x88)
    private val evaluator = ArgbEvaluator()

    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        invalidate()
    }

    fun start() {
        // Starting only when not already started keeps a second call from restarting the cycle.
        if (!animator.isStarted) animator.start()
    }

    fun stop() {
        animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the shorter side, so the spokes fit a non-square view.
        val r = minOf(width, height) / 2f
        paint.strokeWidth = r / 6f
        for (i in 0 until SPOKES) {
            canvas.save()
            canvas.rotate(i * 360f / SPOKES, width / 2f, height / 2f)
            // Adding SPOKES keeps the modulo non-negative. With step 3: spoke 3 gives 0, fraction
            // 1, endColor; spoke 4 gives 1, fraction about 0.91; spoke 2 gives 11, fraction 0,
            // startColor.
            val fraction = 1f - ((i - step + SPOKES) % SPOKES) / (SPOKES - 1f)
            paint.color = evaluator.evaluate(fraction, startColor, endColor) as Int
            // The spoke runs from r/2 to r minus the stroke width above the centre, so its round
            // cap stays within radius r.
            canvas.drawLine(width / 2f, height / 2f - r / 2f, width / 2f, height / 2f - r + paint.strokeWidth, paint)
            canvas.restore()
        }
    }

    private companion object {
        const val SPOKES = 12
    }
}
