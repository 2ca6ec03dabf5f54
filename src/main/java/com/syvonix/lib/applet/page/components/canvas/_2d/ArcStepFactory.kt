/*
 * Turns an arc command's JSON arguments into a path step. The first lambda given to thePath reads
 * centre, radius, start and end angles and a direction flag, converts the angles from radians to
 * degrees and builds an Arc with a signed sweep. The second lambda appends that arc to the path
 * with arcTo.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.math.abs
import org.json.JSONArray

internal class ArcStepFactory(private val owner: PathFactoryMapBuilder) :
    Function2<String, JSONArray, DrawStep> {

    override fun invoke(name: String, args: JSONArray): DrawStep {
        return owner.context.thePath({
            val x = args.optDouble(0).toFloat()
            val y = args.optDouble(1).toFloat()
            val radius = args.optDouble(2).toFloat()
            val startAngle = args.optDouble(3) % 360
            val endAngle = args.optDouble(4) % 360
            val isClockwise = args.optBoolean(5)
            val startDegrees = Math.toDegrees(startAngle).toFloat()
            var sweep = (Math.toDegrees(endAngle).toFloat() - startDegrees)
            // A nonzero whole-turn difference becomes a full -360 or 360 by the flag; otherwise,
            // e.g. start 0 and end π/2 give 90, kept as 90 when the flag is false and turned into
            // -270 when true.
            sweep = when {
                sweep == 0f -> 0f
                sweep % 360f == 0f -> when {
                    isClockwise -> -360f
                    else -> 360f
                }
                else -> {
                    if (isClockwise) {
                        sweep %= 360f
                        sweep - 360f
                    } else {
                        sweep %= 360f
                        if (sweep < 0f) sweep + 360f else sweep
                    }
                }
            }
            Canvas2DContext.Arc(
                x, y, radius, startDegrees, sweep
            )
        }, { _, _, path, arc ->
            // A full-circle sweep is drawn as two half arcs
            if (abs(arc.sweepDegrees) % 360 == 0f) {
                // A zero sweep also lands in this branch, since 0 % 360 is 0, and produces two
                // empty arcs.
                val half = arc.sweepDegrees / 2
                path.arcTo(arc.rect, arc.startDegrees, half, false)
                path.arcTo(arc.rect, arc.startDegrees + half, half, false)
            } else {
                path.arcTo(arc.rect, arc.startDegrees, arc.sweepDegrees, false)
            }
        })
    }

}
