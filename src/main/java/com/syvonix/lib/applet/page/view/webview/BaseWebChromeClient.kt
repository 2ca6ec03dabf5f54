/*
 * Shows web page content in fullscreen, such as a video, by laying the view the web engine hands
 * over on top of the activity's decor view. showCustomView saves the requested orientation and
 * system UI visibility, forces landscape and adds a black container holding the view.
 * hideCustomView undoes those steps in turn and tells the web engine the view is gone. The
 * Bug5497Workaround listener for the host is removed while fullscreen is shown and restored
 * through onActivityResume when it is hidden. customView being non-null is the only marker that
 * fullscreen is active.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.Bug5497Workaround
import com.syvonix.lib.applet.webview.WebChromeClient

@Keep
abstract class BaseWebChromeClient(val activity: Activity) : WebChromeClient() {

    /**
     * Only when this is set does the Bug5497Workaround listener get removed and restored around
     * fullscreen.
     */
    internal var host: Host? = null

    private var fullscreenContainer: FrameLayout? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    /**
     * -1 means nothing has been saved yet; hideCustomView restores the visibility only when a
     * saved value exists.
     */
    private var originalSystemUiVisibility = -1
    private var screenOrientation = -1

    override fun getVideoLoadingProgressView(): View {
        // An empty view that fills its parent is returned as the loading view for video.
        val frameLayout = FrameLayout(activity)
        frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return frameLayout
    }

    override fun onHideCustomView() {
        hideCustomView()
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        showCustomView(view, callback)
    }

    private fun hideCustomView() {
        // Does nothing unless a custom view is showing, so calling hide twice is harmless.
        if (customView != null) {
            // The cast throws if the decor view is not a FrameLayout; showCustomView relies on the
            // same cast.
            val decorView = activity.window.decorView as FrameLayout
            if (originalSystemUiVisibility != -1) {
                decorView.systemUiVisibility = originalSystemUiVisibility
                originalSystemUiVisibility = -1
            }
            fullscreenContainer?.setBackgroundColor(Color.WHITE)
            decorView.removeView(fullscreenContainer)
            fullscreenContainer = null
            customView = null
            // The web engine is told the view is hidden only after the container has been taken
            // out of the view tree.
            customViewCallback?.onCustomViewHidden()
            // Puts back the orientation that was requested before fullscreen forced landscape.
            activity.requestedOrientation = screenOrientation
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (this is FinHTMLWebChromeClient) {
                webview?.webView?.clearFocus()
            }
            host?.let {
                Bug5497Workaround.onActivityResume(activity, it)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun showCustomView(view: View, callback: CustomViewCallback) {
        // While one view is already showing, a second request is refused at once by telling its
        // callback the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden()
        } else {
            screenOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val decorView = activity.window.decorView as FrameLayout

            originalSystemUiVisibility = decorView.systemUiVisibility

            fullscreenContainer = FullscreenContainer(activity)
            fullscreenContainer?.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            fullscreenContainer?.setBackgroundColor(Color.BLACK)
            // Added to the decor view, so it covers the whole window above the activity's own
            // content.
            decorView.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            customView = view
            customViewCallback = callback
            host?.let {
                Bug5497Workaround.unregisterListener(activity, it)
            }
        }
    }
}
