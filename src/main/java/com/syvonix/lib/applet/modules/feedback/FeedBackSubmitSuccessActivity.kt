/*
 * Success screen shown after feedback is submitted. It inflates its layout, pads views for window
 * insets and fills the title and description. The complaint wording appears only when the
 * QUESTION_TYPE extra is exactly "complaint", and the generic submitted wording appears otherwise.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * des: 反馈问题提交成功页面
 */

internal class FeedBackSubmitSuccessActivity : FeedBackBaseActivity() {
    private fun initView() {
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        // Insets arrive on the navigation bar. The left and right insets go to the root layout,
        // which keeps its top and bottom padding, and the top inset pads the bar so its content
        // sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { v, insets ->
            findViewById<LinearLayout>(R.id.root).setPadding(insets.systemWindowInsetLeft,
                findViewById<LinearLayout>(R.id.root).paddingTop,
                insets.systemWindowInsetRight,
                findViewById<LinearLayout>(R.id.root).paddingBottom)
            v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight,
                v.paddingBottom)
            insets
        }
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        // A missing extra becomes "", which takes the generic branch below.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        if (questionType == "complaint") {
            findViewById<TextView>(R.id.tv_submit_success_title).text =
                getString(R.string.fin_applet_fdbk_report_complaint_successful)
            findViewById<TextView>(R.id.tv_submit_success_desc).text =
                getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
        } else {
            findViewById<TextView>(R.id.tv_submit_success_title).text =
                getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            findViewById<TextView>(R.id.tv_submit_success_desc).text =
                getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because every findViewById there needs the
        // inflated views.
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)
        initView()
    }
}
