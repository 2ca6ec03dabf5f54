package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import org.json.JSONObject

/**
 * The feedback form (extras EXTRA_APP_ID, QUESTION_TYPE and QUESTION_SUB_TYPE_KEY, the name of a
 * [FeedbackType] or empty): the user's words go to the applet's store with the question's type;
 * once the store has them, the flow's screens close and the submitted page opens.
 */
internal class FeedBackSubmitActivity : FeedBackBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        val appId = IntentsKt.getAppId(intent).nullToEmpty()
        val questionType = intent.getStringExtra("QUESTION_TYPE").nullToEmpty()
        val subType = intent.getStringExtra("QUESTION_SUB_TYPE_KEY").nullToEmpty()
        findViewById<NavigationBar>(R.id.navigationBar)
            .setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        val type = FeedbackType.values().firstOrNull { it.name == subType }
        findViewById<TextView>(R.id.tv_question_type).text = when {
            type != null -> getLocalResString(resources.getIdentifier(type.resName, "string", packageName))
            questionType == "proSuggestion" -> getString(R.string.fin_applet_fdbk_product_suggestions)
            else -> ""
        }
        val content = findViewById<EditText>(R.id.et_content)
        val submit = findViewById<Button>(R.id.btn_submit)
        submit.setOnClickListener {
            val text = content.text.toString().trim()
            val storeConfig = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.finAppInfo?.finStoreConfig
            if (text.isEmpty() || storeConfig == null) {
                Toast.makeText(this, if (text.isEmpty()) R.string.fin_applet_fdbk_content_hint
                    else R.string.fin_applet_fdbk_submit_failed, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submit.isEnabled = false
            val body = JSONObject().put("questionType", questionType).put("questionSubType", subType)
                .put("content", text)
            NetDiskManager.instance.submitFeedback(storeConfig, FeedbackReq(appId, body.toString()), {
                runOnUiThread {
                    finishAll()
                    IntentsKt.startFeedBackSubmitSuccess(this, appId, questionType)
                }
            }, { msg ->
                runOnUiThread {
                    submit.isEnabled = true
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
