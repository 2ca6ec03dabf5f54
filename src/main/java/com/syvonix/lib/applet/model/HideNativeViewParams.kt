package com.syvonix.lib.applet.model

/** hideNativeView: the view to remove. */
class HideNativeViewParams(val nativeViewId: String = "")
