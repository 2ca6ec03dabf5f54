package com.syvonix.lib.applet.page.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * A page's error view (written from its callers: the page's failed load, ErrorState): the
 * failure's title over the page and, when the failure is worth retrying, a retry button that runs
 * [onRetry].
 */
class ErrorView(context: Context) : FrameLayout(context) {

    private val titleView: TextView
    private val retryButton: View

    var onRetry: (() -> Unit)? = null

    var title: String
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    init {
        View.inflate(context, R.layout.fin_applet_page_error, this)
        titleView = findViewById(R.id.pageErrorTitle)
        retryButton = findViewById(R.id.pageErrorRetry)
        retryButton.setOnClickListener { onRetry?.invoke() }
        visibility = View.GONE
    }

    fun showRetryButton(show: Boolean) {
        retryButton.visibility = if (show) View.VISIBLE else View.GONE
    }
}
