/*
 * Lists feedback categories for one question type and opens the submit screen for the chosen one.
 * The QUESTION_TYPE extra picks the title: "dysfunction" or "proSuggestion" each get their own
 * title, and anything else gets complaint-and-report. It also picks the rows: dysfunction types
 * for "dysfunction" and report types otherwise. A MultiTypeAdapter draws the rows through
 * FeedbackTypeAdapter, and a tap passes the app id, question type and the chosen type's name to
 * startFeedBackSubmit.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.main.IntentsKt.getAppId
import com.syvonix.lib.applet.main.IntentsKt.startFeedBackSubmit
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * des: 反馈问题类型列表页面
 */

internal class FeedBackTypeListActivity : FeedBackBaseActivity() {
    /**
     * Its FeedbackType binder is registered in initView before items are assigned, so rows can be
     * bound once the adapter is attached.
     */
    private val adapter = MultiTypeAdapter()
    companion object {
        // The order of each list is the order of the rows on screen.
        private val dysfunctionTypes = listOf(
            FeedbackType.CANT_OPEN_APP,
            FeedbackType.APP_FALL_BACK,
            FeedbackType.APP_STUCK,
            FeedbackType.WB_SCREE,
            FeedbackType.CRASH,
            FeedbackType.SURFACE_MIS,
            FeedbackType.SURFACE_LOAD_SLOW,
            FeedbackType.OTHER
        )
        private val reportTypes = listOf(
            FeedbackType.PORNOGRAPHIC,
            FeedbackType.ERR_GUIDE,
            FeedbackType.HARASS,
            FeedbackType.FAKE,
            FeedbackType.SMEAR_CAMPAIGN,
            FeedbackType.INCONSISTEN_SVR,
            FeedbackType.ILLEGAL_CRIME,
            FeedbackType.TORT,
            FeedbackType.DISINFORMATION,
            FeedbackType.COLL_PRI_INFO,
            FeedbackType.REPORT_OTHER
        )
    }

    private fun initView() {
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        // Beyond the root and bar padding, the list's bottom is padded by the bottom system inset
        // so its last rows can scroll clear of it.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { v, insets ->
            findViewById<LinearLayout>(R.id.root).setPadding(insets.systemWindowInsetLeft,
                findViewById<LinearLayout>(R.id.root).paddingTop,
                insets.systemWindowInsetRight,
                findViewById<LinearLayout>(R.id.root).paddingBottom)
            v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight,
                v.paddingBottom)
            findViewById<RecyclerView>(R.id.rv_question_types).run {
                setPadding(paddingLeft, paddingTop, paddingRight, insets.systemWindowInsetBottom)
            }
            insets
        }
        // A missing extra becomes "", which falls into both else cases: the complaint-and-report
        // title and the report types.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = getAppId(intent).nullToEmpty()

        when (questionType) {
            "dysfunction" -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_abnormal_function))
            "proSuggestion" -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_product_suggestions))
            else -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_complaint_and_report))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.rv_question_types)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda captures appId and questionType as read once here, and it sends the tapped
        // type's name, for example CRASH for FeedbackType.CRASH.
        adapter.register(FeedbackType::class.java, FeedbackTypeAdapter(this) { feedbackType ->
            startFeedBackSubmit(this, appId, questionType, feedbackType.name)
        })

        val finalDataList: List<FeedbackType> =
            if (questionType == "dysfunction") dysfunctionTypes else reportTypes
        adapter.items = finalDataList
        recyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView looks up the bar and the list.
        setContentView(R.layout.fin_applet_activity_feedback_type_list)
        initView()
    }

}
