/*
 * Routes the view callbacks of a ScrollAwareWebView back into that same view: each override drops
 * the caller view argument, calls the matching super_ method on webView and returns its result.
 * TbsWebView installs one instance both as the view's callback client and, wrapped in
 * WebViewClientExtensionWrapper, as the X5 client extension, so both callback paths end here.
 */
package com.syvonix.lib.applet.webview

import android.view.MotionEvent
import android.view.View
import com.tencent.smtt.sdk.WebViewCallbackClient

class ScrollCallbackClient(private val webView: ScrollAwareWebView) :
    WebViewCallbackClient {

    override fun dispatchTouchEvent(ev: MotionEvent?, callerView: View?): Boolean {
        return webView.super_dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?, callerView: View?): Boolean {
        return webView.super_onInterceptTouchEvent(ev)
    }

    override fun onOverScrolled(
        scrollX: Int,
        scrollY: Int,
        clampedX: Boolean,
        clampedY: Boolean,
        callerView: View?
    ) {
        // When horizontal scrolling is clamped at an edge, the parent may intercept touches again,
        // so a surrounding horizontal container can take over the gesture; parent is null-checked
        // because the view may be detached.
        if (clampedX) {
            webView.parent?.requestDisallowInterceptTouchEvent(false)
        }
        webView.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    override fun computeScroll(callerView: View?) {
        webView.super_computeScroll()
    }

    override fun onTouchEvent(event: MotionEvent?, callerView: View?): Boolean {
        return webView.super_onTouchEvent(event)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int, callerView: View?) {
        webView.super_onScrollChanged(l, t, oldl, oldt)
    }

    /**
     * Only the caller view is dropped; all nine scroll values pass through unchanged.
     */
    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean,
        view: View?
    ): Boolean = webView.super_overScrollBy(
        deltaX,
        deltaY,
        scrollX,
        scrollY,
        scrollRangeX,
        scrollRangeY,
        maxOverScrollX,
        maxOverScrollY,
        isTouchEvent
    )

    override fun invalidate() {
        //do nothing
    }

}
