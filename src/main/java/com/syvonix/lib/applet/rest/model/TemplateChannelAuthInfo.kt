package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * @param templateId 隐私模板Id
 * @param channelCode 渠道的唯一标识码
 * @param channelName 渠道名称
 * @param isChecked 是否授权
 * @param updateTime 最后更新时间
 */
data class TemplateChannelAuthInfo(
        @SerializedName("templateId")
        val templateId: String,
        @SerializedName("channelName")
        val channelName: String,
        @SerializedName("channelCode")
        val channelCode: String,
        @SerializedName("isChecked")
        var isChecked: Boolean,
        @SerializedName("updateTime")
        var updateTime: Long)
