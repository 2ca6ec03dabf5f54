package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.jvm.functions.Function1

object ReleaseDrawSteps : Function1<MutableList<DrawStep>, Unit> {

    /**
     * Leaves the list empty and calls onRecycle on each step once, in the list's original order.
     */
    override fun invoke(list: MutableList<DrawStep>) {
        // Copy first so the list is already empty while the steps are recycled
        val steps = ArrayList(list)
        list.clear()
        steps.forEach { step ->
            step.onRecycle()
        }
    }
}
