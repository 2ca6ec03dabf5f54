package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.widget.FrameLayout

/**
 * The full-screen layer over the activity's decor view that holds an HTML page's custom view (its
 * video) while it plays full screen.
 */
class FullscreenContainer(activity: Activity) : FrameLayout(activity)
