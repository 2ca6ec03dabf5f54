/*
 * A FrameLayout that shows itself when a CoverComponent child is added and sets itself to GONE
 * when a removal leaves it with no children. Other kinds of children never make it visible, and
 * removals that leave some children in place do not change its visibility.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CoverLayout(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                showForChild(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }

        })
    }


    private fun hideIfEmpty() {
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

    private fun showForChild(child: View?) {
        if (child is CoverComponent<*>) {
            visibility = View.VISIBLE
        }
    }

}
