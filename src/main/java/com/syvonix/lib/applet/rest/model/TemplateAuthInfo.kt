package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * @param authorizationStatus 授权状态
 * @param updateTime 最后更新时间
 */
data class TemplateAuthInfo(
        @SerializedName("authorizationStatus")
        var authorizationStatus: Int,
        @SerializedName("updateTime")
        var updateTime: Long
)
