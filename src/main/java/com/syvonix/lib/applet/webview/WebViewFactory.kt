/*
 * Builds the engine behind the WebView wrapper. It creates a TbsWebView when the caller permits
 * TBS, otherwise a WebKitWebViewImpl, and logs the new view id either way. Only the WebKit path
 * receives config and finAppInfo.
 */
package com.syvonix.lib.applet.webview

import android.content.Context

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

class WebViewFactory {
    companion object {
        fun create(context: Context, useTbs: Boolean, config: FinAppConfig, forShowComponent: Boolean, finAppInfo: FinAppInfo?): IWebView {
            return if (useTbs) {
                val tbsWebView = TbsWebView(unwrapContext(context), forShowComponent)
                FLog.d("WebViewFactory", "create TbsWebView:${tbsWebView.getViewId()}")
                tbsWebView
            } else {
                val webKitWebView = WebKitWebViewImpl(unwrapContext(context), config, forShowComponent, finAppInfo)
                FLog.d("WebViewFactory", "create WebKitWebView:${webKitWebView.getViewId()}")
                webKitWebView
            }
        }

        /**
         * Returns its argument unchanged, so both engines get the caller's context.
         */
        private fun unwrapContext(context: Context): Context {
            return context
        }
    }
}
