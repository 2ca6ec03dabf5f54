package com.syvonix.lib.applet.externallib.picker.provider

import com.syvonix.lib.applet.externallib.wheel.WheelView

/** Gives the second wheel's items for the first wheel's selection. */
interface DoubleLinkageProvider {
    fun provideSecondData(firstWheelView: WheelView): List<Any>
}
