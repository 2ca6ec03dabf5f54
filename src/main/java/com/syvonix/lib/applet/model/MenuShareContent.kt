package com.syvonix.lib.applet.model

/**
 * @desc 右上角-分享-的分享
 */
data class MenuShareContent(
    var apiServer: String = "",
    var miniAppId: String = "",
    var miniAppName: String = "",
    var miniAppDesc: String = "",
    var miniAppLogo: String = "",
    var miniAppPath: String = "",
    var miniAppQuery: String = "",
    var miniAppLink: String = ""
)
