package com.syvonix.lib.applet.model

/** An event of a native view to its page (custom_event_onNativeViewTask). */
class NativeViewEvent(val eventName: String, val nativeViewId: String, val data: Map<String, Any?>)
