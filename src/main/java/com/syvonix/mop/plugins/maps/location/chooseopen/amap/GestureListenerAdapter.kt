/*
 * Map gesture listener that only reacts to touch-down, calling the callback from onDown. Every
 * handler returns false, so no gesture is consumed and the map keeps panning, zooming and handling
 * taps itself. onMapStable does nothing.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener

class GestureListenerAdapter(
    private val callback: () -> Unit
) : TencentMapGestureListener {

    override fun onDoubleTap(x: Float, y: Float): Boolean {
        return false
    }

    override fun onDown(x: Float, y: Float): Boolean {
        callback.invoke()
        return false
    }

    override fun onFling(x: Float, y: Float): Boolean {
        return false
    }

    override fun onLongPress(x: Float, y: Float): Boolean {
        return false
    }

    override fun onMapStable() {
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        return false
    }

    override fun onSingleTap(x: Float, y: Float): Boolean {
        return false
    }

    override fun onUp(x: Float, y: Float): Boolean {
        return false
    }


}
