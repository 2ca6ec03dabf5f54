/*
 * Shows one web page in an SDK screen under a navigation bar. onCreate sets the given title, or
 * lets the chrome client copy in the page's own title when none is given, then loads the url. Back
 * walks the page's history before leaving, and the WebView is destroyed along with the activity.
 */
package com.syvonix.lib.applet.modules.webview

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * A plain web page of the SDK (a help or hint page): loads the "url" it is given, under the
 * "title" it is given or, without one, the page's own title.
 */
class WebViewActivity : BaseActivity() {
    private lateinit var navigationBar: NavigationBar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_webview)
        navigationBar = findViewById(R.id.navigationBar)
        webView = findViewById(R.id.webView)
        val title = intent.getStringExtra("title")
        // An empty title counts as none, which leaves the bar for onReceivedTitle to fill.
        if (!title.isNullOrEmpty()) {
            navigationBar.setTitle(title)
        }
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient, links load inside this WebView instead of being handed to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, pageTitle: String?) {
                // title is the value from the intent, so a given title is never replaced by the
                // page's own.
                if (title.isNullOrEmpty() && pageTitle != null) {
                    navigationBar.setTitle(pageTitle)
                }
            }
        }
        // Without a url the page stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Frees the WebView's resources; the view must not be used after this.
        webView.destroy()
        super.onDestroy()
    }
}
