package com.syvonix.lib.applet.externallib.picker.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

/** Told after any wheel of a linkage picker changes, with the wheels that are in use. */
interface OnLinkageSelectedListener {
    fun onLinkageSelected(firstView: WheelView, secondView: WheelView?, thirdView: WheelView?)
}
