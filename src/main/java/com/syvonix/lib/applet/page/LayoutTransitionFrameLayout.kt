/*
 * A FrameLayout whose setLayoutTransition override passes the given transition, null included,
 * unchanged through a private helper to FrameLayout's own setter, so it behaves like the inherited
 * method.
 */
package com.syvonix.lib.applet.page

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class LayoutTransitionFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        super.setLayoutTransition(transition)
    }

    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }


}
