package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.addHtmlSuffix
import com.syvonix.lib.applet.modules.ext.getQueryString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.ModalDialog
import org.json.JSONObject

/**
 * The applet's page stack as the host's route-event queue runs it (main.PageContainer): its pages
 * (PageViewImpl, or ComponentPageView in a component host; one PageCore each), stacked in this layout (the pages layout). appLaunch and
 * navigateTo open a page on top, redirectTo loads another path into the top page, navigateBack
 * closes pages from the top, switchTab closes the pages above a tab page that is open (or opens it)
 * and reLaunch closes every page and opens one. The page that a route opens or brings to the top
 * loads its url (PageView.loadUrl: its look, then PageCore.loadContent) and so reaches the
 * service layer. The page-UI names of the service layer (toasts, loading, the navigation bar, pull-down
 * refresh, background) are done on the top page (PageView.invokePageApi).
 */
@SuppressLint("ViewConstructor")
class PageStack(private val host: Host, private val apiRegistry: ApiRegistry, private val service: AppServiceView) :
    FrameLayout(host.activity), PageContainer {

    private val pages = ArrayList<PageView>()

    fun getPagesLayout(): ViewGroup = this

    fun getCurrentPage(): PageCore? = pages.lastOrNull()?.pageCore

    /** The page on top. */
    fun getCurrentPageView(): PageView? = pages.lastOrNull()

    /** The pages from the bottom of the stack to its top. */
    fun getPages(): List<PageCore> = pages.map { it.pageCore }

    /** A route's url as a page path, "/pages/a?x=1" giving "pages/a.html?x=1"; null for no url. */
    override fun resolvePath(url: String?): String? {
        val page = url?.removePrefix("/")?.addHtmlSuffix()
        if (page.isNullOrEmpty()) {
            return null
        }
        val query = url.getQueryString()
        return if (query.isEmpty()) page else "$page?$query"
    }

    override fun dispatchEvent(name: String, params: String, flag: Boolean, callback: ICallback): Boolean {
        val json = try {
            JSONObject(params.ifEmpty { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val path = resolvePath(json.optString("url"))
        FLog.d(TAG, "dispatchEvent $name $path")
        when (name) {
            "appLaunch", "navigateTo" -> open(path ?: return fail(name, callback), name)
            "redirectTo" -> {
                val page = getCurrentPageView() ?: return fail(name, callback)
                page.pageCore.path = path ?: return fail(name, callback)
                page.redirectTo(path)
            }
            "navigateBack" -> {
                // Closes delta pages (at least one), never the bottom one.
                val delta = json.optInt("delta", 1).coerceAtLeast(1)
                if (pages.size < 2) {
                    return fail(name, callback)
                }
                // A page that asks before it is left goes only on the user's confirm.
                pages.last().alertMessage?.let { message ->
                    ModalDialog(host.activity).apply {
                        setContent(message, false, "")
                        setCancelButton(context.getString(R.string.fin_applet_cancel)) { callback.onFail(apiFail(name, "cancel")) }
                        setConfirmButton(context.getString(R.string.fin_applet_confirm)) { _, _ ->
                            back(delta, name)
                            callback.onSuccess(apiOk(name))
                        }
                    }.show()
                    return true
                }
                back(delta, name)
            }
            "switchTab" -> {
                val tab = path ?: return fail(name, callback)
                val index = pages.indexOfFirst { it.url.substringBefore('?') == tab.substringBefore('?') }
                if (index < 0) {
                    pages.toList().forEach { close(it) }
                    open(tab, name)
                } else {
                    pages.subList(index + 1, pages.size).toList().forEach { close(it) }
                    show(pages.last(), name)
                }
            }
            "reLaunch" -> {
                val target = path ?: return fail(name, callback)
                pages.toList().forEach { close(it) }
                open(target, name)
            }
            in PAGE_UI_EVENTS -> {
                // Done on the top page; answered by it (false: the page could not do it).
                val page = getCurrentPageView() ?: return fail(name, callback)
                if (!page.invokePageApi(name, json)) {
                    callback.onFail(apiFail(name))
                    return true
                }
            }
            else -> return false
        }
        callback.onSuccess(apiOk(name))
        return true
    }

    /** The page whose web view has this id. */
    fun getPageView(viewId: Int): PageCore? = pages.firstOrNull { it.webViewId == viewId }?.pageCore

    /** The web view id of the top page. */
    fun currentViewId(): Int? = getCurrentPage()?.getViewId()

    /** A publish of the service layer, to the pages it names by web view id (the page's script). */
    fun dispatch(event: String?, params: String?, viewIds: IntArray?) {
        pages.forEach { it.invokeOnViews(event.orEmpty(), params.orEmpty(), viewIds) }
    }

    /** The same, to the web layer of the pages it names. */
    fun broadcast(event: String?, params: String?, viewIds: IntArray?) {
        pages.forEach { it.callOnViews(event.orEmpty(), params.orEmpty(), viewIds) }
    }

    /** No page of this stack takes a route event for itself. */
    override fun interceptEvent(callback: ICallback, action: String, params: String): Boolean = false

    override fun notifyLayout(callback: android.webkit.ValueCallback<String>?) {
        getCurrentPage()?.pageWebView?.executeJavaScript("window.dispatchEvent(new Event('resize'))", callback)
    }

    private fun open(path: String, openType: String) {
        val page = if (host.isComponent()) {
            ComponentPageView(host.activity, host, host.appId, apiRegistry, service, path)
        } else {
            PageViewImpl(host.activity, host, path, apiRegistry, service)
        }
        pages.add(page)
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        page.loadUrl(path, openType)
    }

    private fun back(delta: Int, name: String) {
        repeat(minOf(delta, pages.size - 1)) { close(pages.last()) }
        show(pages.last(), name)
    }

    /** The page whose web view has this id, as a view. */
    fun getPageViewById(viewId: Int): PageView? = pages.firstOrNull { it.webViewId == viewId }

    /** A page that a route brings back to the top loads its url again. */
    private fun show(page: PageView, openType: String) {
        page.loadUrl(page.url, openType)
    }

    private fun close(page: PageView) {
        pages.remove(page)
        removeView(page)
        page.release()
    }

    private fun fail(name: String, callback: ICallback): Boolean {
        callback.onFail(apiFail(name, "page not found"))
        return false
    }

    companion object {
        private const val TAG = "PageStack"

        /** The page-UI names of GetWebViewUrlSyncApi that the top page does. */
        private val PAGE_UI_EVENTS = setOf(
            "showToast", "hideToast", "showLoading", "hideLoading", "setNavigationBarTitle",
            "setNavigationBarColor", "showNavigationBarLoading", "hideNavigationBarLoading",
            "startPullDownRefresh", "stopPullDownRefresh", "setBackgroundTextStyle", "setBackgroundColor",
            "hideHomeButton", "setPageOrientation"
        )
    }
}
