/*
 * Lets the user switch the delivery channels of one message template on or off and hands the
 * edited template back to the caller. The app id and the template JSON arrive as intent extras.
 * initView snapshots each channel's starting status and builds the list rows, and the adapter
 * callback writes each toggle straight into the template's channels. finish compares the template
 * with that snapshot and returns the updated JSON with RESULT_OK only when some status changed,
 * otherwise RESULT_CANCELED.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeAuthRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo

/**
 * 通知管理
 */
class AppletNoticeManageActivity : AppBaseActivity() {
    private val appId: String by lazy { intent.getStringExtra("EXTRA_APP_ID").nullToEmpty() }
    /**
     * Parsed lazily on first use in initView; the same instance is then edited by the callback and
     * serialized in finish.
     */
    private val template: TemplateInfo by lazy {
        val templateJson = intent.getStringExtra("EXTRA_TEMPLATE_JSON")
        getGSon().fromJson(templateJson, TemplateInfo::class.java)
    }
    private lateinit var noticeAdapter: AppletNoticeAuthRVAdapter
    private lateinit var noticeAuthTypies: List<TemplateChannelAuthInfo>
    /**
     * Starting status per channel code, used by finish to detect edits; if two channels share a
     * code, the later one's status is kept.
     */
    private val initialChannelStatus = mutableMapOf<String, Int>()

    private fun initView() {
        val root = findViewById<View>(R.id.root)
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        val tvHint = findViewById<TextView>(R.id.tvHint)
        val rv = findViewById<RecyclerView>(R.id.rv)
        // Left and right insets go to the root, the top inset to the navigation bar and the bottom
        // inset to the list, so the content stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { view, insets ->
            root.setPadding(insets.systemWindowInsetLeft, root.paddingTop, insets.systemWindowInsetRight, root.paddingBottom)
            view.setPadding(view.paddingLeft, insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
            rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, insets.systemWindowInsetBottom)
            insets
        }
        navigationBar.setTitle(getString(R.string.fat_message_notification_manager))

        val title = template.title.orEmpty()
        tvHint.text = getString(R.string.fat_message_x_authorization, title)

        // Besides building the list items, this mapping fills initialChannelStatus as a side
        // effect, so it must run before finish can compare.
        noticeAuthTypies = template.channels.map {
            initialChannelStatus[it.channelCode] = it.channelStatus
            return@map TemplateChannelAuthInfo(
                    templateId = template.messageTemplateId,
                    channelName = it.channelName,
                    channelCode = it.channelCode,
                    isChecked = it.channelStatus == 1,
                    updateTime = it.updateTime
            )
        }

        noticeAdapter = AppletNoticeAuthRVAdapter(appId, noticeAuthTypies, object : AppletNoticeAuthTypeCheckCallback {
            override fun onCheckChanged(templateChanelAuthInfo: TemplateChannelAuthInfo) {
                // Toggling writes 1 or 2, so a channel that started at 0 and is switched on then
                // off ends at 2, which finish treats as a change.
                val status = if (templateChanelAuthInfo.isChecked) 1 else 2
                template.channels.forEach { channel ->
                    if (channel.channelCode == templateChanelAuthInfo.channelCode) {
                        channel.channelStatus = status
                    }
                }
            }
        })
        rv.adapter = noticeAdapter
    }

    override fun finish() {
        // A channel whose code is missing from the snapshot gives null, which never equals its
        // status, so it counts as changed.
        val hasChanged = template.channels.any {
            val status = initialChannelStatus[it.channelCode]
            status != it.channelStatus
        }
        if (hasChanged) {
            // Runs before serialization so whatever it updates on the template is included in the
            // returned JSON.
            template.updateAuthResult()
            val json = getGSon().toJson(template)
            val intent = Intent()
            intent.putExtra("EXTRA_TEMPLATE_JSON", json)
            setResult(Activity.RESULT_OK, intent)
            super.finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            super.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which looks up its views by id.
        setContentView(R.layout.fin_applet_activity_applet_notice_manage)
        initView()
    }
}
