/*
 * Shows channel authorization entries as rows with a title, an on/off switch and a last-update
 * time. Each bind reads the current list by position. Flipping a switch writes the new state into
 * that row's item and then reports the item through the callback.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppletNoticeAuthRVAdapter(
        private val appId: String,
        var list: List<TemplateChannelAuthInfo>,
        val callback: AppletNoticeAuthTypeCheckCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val VIEW_TYPE_OFF = 0
        private const val VIEW_TYPE_ON = 1
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * 重载父类方法，为了获取item类型来加载不同的item 视图
     */
    override fun getItemViewType(position: Int): Int {
        // Rows are split by their current switch state. onCreateViewHolder ignores the type, so
        // both kinds inflate the same layout and differ only in which pool of recycled holders
        // they use.
        return if (list[position].isChecked) VIEW_TYPE_ON else VIEW_TYPE_OFF
    }

    /**
     * 重载父类方法,创建一个ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fin_applet_item_detail_switch, parent, false)
        return AppletNoticeTypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        (holder as AppletNoticeTypeViewHolder).run {
            titleTv.text = item.channelName
            // The listener is cleared first. Otherwise setting isChecked on a recycled holder
            // would fire the previous row's listener and report a change the user never made.
            valueSwitch.setOnCheckedChangeListener(null)
            valueSwitch.isChecked = item.isChecked
            timeTV.text = formatTime(item.updateTime)
            // The lambda captures this row's item, so a toggle updates that object in place before
            // the callback receives it.
            valueSwitch.setOnCheckedChangeListener { _, isChecked ->
                item.isChecked = isChecked
                callback.onCheckChanged(item)
            }
        }
    }

    /**
     * Formats epoch milliseconds as year-month-day hour:minute:second in the default time zone and
     * locale. On any exception it prints the stack trace and returns an empty string.
     */
    fun formatTime(time: Long): String {
        var strTime = ""
        try {
            val sdf = SimpleDateFormat(DEFAULT_FORMAT, Locale.getDefault())
            strTime = sdf.format(Date(time))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return strTime
    }
}
