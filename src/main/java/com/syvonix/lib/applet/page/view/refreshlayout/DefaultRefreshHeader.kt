/*
 * Supplies the built-in pull-to-refresh header: a white strip with a spinning indicator and a
 * status line centred in it. FinRefreshLayout reads its size limits through the RefreshHeader
 * getters and reports each gesture phase through the callbacks. While the user pulls, onScroll
 * swaps the text between the pulling tip and the release tip each time percent crosses 1.
 * onPrepare and onReset restore the pulling tip, onRefresh starts the spinner and shows the
 * loading text, and onComplete only stops the spinner, so the loading text stays until onReset.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dp
import com.syvonix.lib.applet.modules.ext.sp
import com.syvonix.lib.applet.modules.log.FLog

internal class DefaultRefreshHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    companion object {
        const val TAG = "DefaultHeader"
    }

    val textView: TextView
    val chrysanthemumView: ChrysanthemumView

    /**
     * True once the pull has reached the trigger point (percent >= 1), so the text changes only on
     * a crossing and not on every scroll event.
     */
    private var armed = false

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        // An inner frame centred with wrap_content, so the spinner and text stay together in the
        // middle however tall or wide the header is laid out.
        val topFrameLayout = FrameLayout(context)
        addView(topFrameLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        (topFrameLayout.layoutParams as LayoutParams).gravity = Gravity.CENTER
        val relativeLayout = RelativeLayout(context)
        topFrameLayout.addView(
            relativeLayout,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(32)
                bottomMargin = dp(40)
            }
        )
        // The id is set here because the text view's END_OF rule below refers to it; a view with
        // no id could not serve as that anchor.
        chrysanthemumView = ChrysanthemumView(context).apply {
            id = R.id.refresh_header_chrysanthemum_view
        }
        relativeLayout.addView(
            chrysanthemumView,
            RelativeLayout.LayoutParams(dp(20), dp(20)).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        )
        textView = TextView(context).also {
            // The size is given in pixel units, so the value returned by sp(36) is used as is.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(36))
            it.setText(R.string.fin_applet_pull_down_pulling_tip)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        }
        relativeLayout.addView(
            textView,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                leftMargin = dp(7)
            }
        )
    }

    override fun getMaxDragDistance(): Int {
        // Lets the content be dragged up to four times the header's current height; before the
        // first layout this is 0.
        return height * 4
    }

    override fun getTriggerDistance(): Long {
        return 0
    }

    override fun getRefreshOffset(): Long {
        return 0
    }

    override fun getHeaderHeight(): Int {
        // Reports the measured height, which comes from the 32 dp and 40 dp margins plus the
        // content.
        return height
    }

    override fun onScroll(layout: FinRefreshLayout, offset: Int, percent: Float, refreshing: Boolean) {
        FLog.d(TAG, "onScroll $offset $percent $refreshing $armed")
        // The text is left alone while a refresh runs, so scrolling during a refresh keeps the
        // loading text.
        if (!refreshing) {
            if (percent >= 1f && !armed) {
                armed = true
                textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
            } else if (percent < 1f && armed) {
                armed = false
                textView.setText(R.string.fin_applet_pull_down_pulling_tip)
            }
        }
    }

    override fun onPrepare(layout: FinRefreshLayout) {
        FLog.d(TAG, "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onRefresh(layout: FinRefreshLayout) {
        FLog.d(TAG, "onRefresh")
        chrysanthemumView.start()
        textView.setText(R.string.fin_applet_loading)
    }

    override fun onComplete(layout: FinRefreshLayout, success: Boolean) {
        FLog.d(TAG, "onComplete")
        // The text is not changed here; it still reads loading until onReset.
        chrysanthemumView.stop()
    }

    override fun onReset(layout: FinRefreshLayout) {
        FLog.d(TAG, "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

}
