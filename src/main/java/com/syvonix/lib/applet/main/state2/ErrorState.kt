/*
 * Shows a page-level failure: it hides the loading page, then picks either a not-found view or a
 * general error view by comparing the error title with two string resources. In a component host,
 * both paths report the error to the component callback instead of showing the page's own views.
 * After that, the host is told the page at this path failed, and the current page's navigation bar
 * title is cleared. When a local applet record exists, the pending event flag on the applet home
 * is reset.
 */
package com.syvonix.lib.applet.main.state2

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.PageCore

/**
 * 处理小程序失败后页面的展示
 */
internal class ErrorState(appletState: AppletState, private val pageView: PageCore, private val error: Error) : AbsFinAppletState(pageView.host) {

    override fun onCreate() {
        super.onCreate()
        hideLoadingPage()
        // A title equal to either resource string takes the not-found path; any other title,
        // including null, goes to the general error view.
        if (error.title == activity.getString(R.string.fin_applet_page_not_found) || error.title == activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()) {
            showNotFoundPage()
        } else {
            showErrorView()
        }

        host.onPageLoadFailed(pageView.path)
        host.currentPage?.pageCore?.navigationBarTitle = ""
        infoManager.getLocalApplet(
                finAppInfo.appId,
                finAppInfo.appType
            )?.let {
                if (appletHome.hasPendingEvent) {
                    // The pending event waits, commented: the launcher declares no dispatch, and nothing sets one.
                    // eventQueue.dispatch(it, appletHome.pendingEventData)
                    appletHome.hasPendingEvent = false
                }
            }
    }

    private fun showNotFoundPage() {
        if (host.isComponent()) {
            // With showPage set to false, the domain-check call yields the tips passed to the
            // component callback along with the error code.
            val showTips =
                pageView.htmlWebLayout.showDomainCheck(
                    DomainCheckResult.LEGAL,
                    showPage = false
                )
            (host as ComponentHost).getComponentCallback().onError(error.errCode, showTips)
        } else {
            pageView.htmlWebLayout.visibility = View.VISIBLE
            pageView.htmlWebLayout.showDomainCheckPage(
                DomainCheckResult.LEGAL
            )
        }
        // These three steps run for both host kinds, after the not-found content is handled.
        pageView.disablePullDownRefresh()
        pageView.toastView.hide()
        pageView.onPageLaunchRetry()
    }

    private fun showErrorView() {
        if (host.isComponent()) {
            (host as ComponentHost).getComponentCallback().onError(error.errCode, error.title.orDefault())
        } else {
            // Only error code 12017 gets a retry button; every other code hides it.
            if (error.errCode == 12017) {
                pageView.errorView.showRetryButton(true)
            } else {
                pageView.errorView.showRetryButton(false)
            }
            // The code is appended in parentheses, so title "Load failed" with code 500 gives
            // "Load failed(500)". A null title is rendered as "null" by the string template.
            pageView.errorView.title = "${error.title}(${error.errCode})".orDefault()
            pageView.errorView.visibility = View.VISIBLE
        }
    }
}
