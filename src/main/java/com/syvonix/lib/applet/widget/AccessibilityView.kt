package com.syvonix.lib.applet.widget

import android.content.Context
import android.view.KeyEvent
import android.view.View

/**
 * A focusable layer over the offline web page, for screen readers and key navigation: the keys the
 * screen gets go on to the web view under it. Written from its caller (main/offlineweb).
 */
class AccessibilityView(context: Context) : View(context) {

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** The screen's key [event], passed on to [webView]. */
    fun onKeyEvent(webView: View, event: KeyEvent) {
        webView.dispatchKeyEvent(event)
    }

    /** Whether the layer itself takes [keyEvent]. */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean = isFocused && dispatchKeyEvent(keyEvent)
}
