package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 *  渠道信息
 * @param channelCode 渠道的唯一标识码
 * @param channelName 渠道名称
 * @param channelStatus 配置状态
 * @param updateTime 最后更新时间
 */
data class TemplateChannelInfo(
        @SerializedName("channelCode")
        val channelCode: String,
        @SerializedName("channelName")
        val channelName: String,
        @SerializedName("channelStatus")
        var channelStatus: Int,
        @SerializedName("updateTime")
        var updateTime: Long
)
