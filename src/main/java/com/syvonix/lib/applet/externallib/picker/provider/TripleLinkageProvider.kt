package com.syvonix.lib.applet.externallib.picker.provider

import com.syvonix.lib.applet.externallib.wheel.WheelView

/** Also gives the third wheel's items for the first two wheels' selections. */
interface TripleLinkageProvider : DoubleLinkageProvider {
    fun provideThirdData(firstWheelView: WheelView, secondWheelView: WheelView): List<Any>
}
