package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class TestCover(context: Context) : CoverComponent<TextView>(context)

/** The cover layer shows while it holds a cover component and hides once empty. */
@RunWith(RobolectricTestRunner::class)
class CoverLayoutTest {
    @Test
    fun showsForACoverAndHidesWhenEmpty() {
        val context = RuntimeEnvironment.getApplication()
        val layout = CoverLayout(context).apply { visibility = View.GONE }
        val other = View(context)
        layout.addView(other)
        assertEquals(View.GONE, layout.visibility)
        val cover = TestCover(context)
        layout.addView(cover)
        assertEquals(View.VISIBLE, layout.visibility)
        layout.removeView(cover)
        assertEquals(View.VISIBLE, layout.visibility)
        layout.removeView(other)
        assertEquals(View.GONE, layout.visibility)
    }
}
