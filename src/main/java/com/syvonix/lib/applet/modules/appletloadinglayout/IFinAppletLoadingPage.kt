package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * A loading page shown over an applet until its first page is up, and its failure when the launch
 * fails. The SDK makes it by its class name (the UI config's loadingLayoutCls, or
 * FinAppletDefaultLoadingPage) with a Context, so a subclass has a public constructor taking one.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    /** What shows while the applet loads. */
    abstract val loadingLayout: View

    /** What shows when the launch failed; it holds the reload button (R.id.btnFailReload). */
    abstract val failureLayout: View

    /** The title bar shown over the failure. */
    abstract val failedNavigationBar: NavigationBar

    /** Shows the failure's title and message. */
    abstract fun onLoadingFailure(title: String, message: String)
}
