/*
 * Calls a no-argument callback when a touch on the map begins; moves, lifts and other actions are
 * ignored.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.view.MotionEvent
import com.amap.api.maps.AMap

internal class MapTouchListener(private val callback: () -> Unit) : AMap.OnMapTouchListener {
    override fun onTouch(motionEvent: MotionEvent) {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            callback()
        }
    }
}
