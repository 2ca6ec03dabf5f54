/*
 * Builds a draw action from one lambda that runs only when the step is created, and the other
 * phases keep OnDrawActionAdapter's behavior.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

class OnCreateOnlyAction(private val onCreateBlock: (MyPaint) -> Unit) : OnDrawActionAdapter() {
    override fun onCreate(paint: MyPaint) {
        onCreateBlock(paint)
    }

}
