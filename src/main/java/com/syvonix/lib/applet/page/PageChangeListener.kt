/*
 * Detects layout passes where the host's current page differs from the last page seen, then
 * reports the old page hidden and the new one shown. onLayoutChange compares the pages by path and
 * view id. On a change it calls reportPageHide and then reportPageShow. Each report runs the
 * page's own hook and records an event built from host.finAppInfo.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.report.ReportEventStore

/**
 * 监听页面切换，同时触发页面的onHide与onShow
 */
class PageChangeListener(private val host: Host) : View.OnLayoutChangeListener {

    /**
     * The last page reported as shown. It stays null until a layout pass finds a page, so the
     * first switch reports a show with no hide.
     */
    private var currentPage: PageCore? = null

    private fun reportPageHide(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FLog.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        page.onPageHide()
        val finAppInfo = host.finAppInfo
        // Time on screen, measured from the page's startShowTimestamp up to now.
        val stayTime = System.currentTimeMillis() - page.startShowTimestamp
        eventRecorder.recordPageHide(finAppInfo.appId ?: "",
            finAppInfo.appVersion,
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion,
            finAppInfo.groupId,
            finAppInfo.finStoreConfig?.apiServer.orEmpty(),
            pageId.toString(),
            pagePath.removeHtmlSuffix().getPathWithoutQuery(),
            System.currentTimeMillis(),
            stayTime,
            finAppInfo.from,
            ReportEventStore.ReportMode.DEFAULT
        )
    }

    private fun reportPageShow(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FLog.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        page.onShow()
        val finAppInfo = host.finAppInfo
        eventRecorder.recordPageShow(finAppInfo.appId ?: "",
            finAppInfo.appVersion,
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion,
            finAppInfo.groupId,
            finAppInfo.finStoreConfig?.apiServer.orEmpty(),
            pageId.toString(),
            pagePath.removeHtmlSuffix().getPathWithoutQuery(),
            System.currentTimeMillis(),
            finAppInfo.from,
            ReportEventStore.ReportMode.DEFAULT
        )
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // This runs on every layout pass, so most calls return at the same-page check and report
        // nothing.
        val pageCore = host.currentPage?.pageCore
        if (pageCore == null) {
            FLog.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        FLog.d(TAG, "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        if (isSamePage(currentPage, pageCore)) {
            FLog.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // The referrer stays empty when there is no previous page, as for the very first page
        // shown.
        val pageReferrerInfo = PageReferrerInfo()
        if (currentPage != null) {
            // The outgoing page's close type is taken from how the incoming page was opened.
            currentPage!!.closeType = pageCore.openType
            pageReferrerInfo.title = currentPage!!.page!!.getNavigationBarTitle(currentPage!!.path)
            pageReferrerInfo.pagePath = currentPage!!.path
            reportPageHide(currentPage!!)
        }
        // The new page becomes the reference for later same-page checks.
        currentPage = pageCore
        pageCore.page?.referrer = pageReferrerInfo
        reportPageShow(pageCore)
    }

    /**
     * Two pages match only when both are non-null and share both path and view id. A null on
     * either side counts as different, so the first page found is always reported.
     */
    private fun isSamePage(pageA: PageCore?, pageB: PageCore?): Boolean {
        if (pageA == null && pageB == null) {
            return false
        }
        if (pageA == null) {
            return false
        }
        if (pageB == null) {
            return false
        }
        if ((pageA.path == pageB.path)
            && (pageA.pageWebView.viewId == pageB.pageWebView.viewId)
        ) {
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }
}
