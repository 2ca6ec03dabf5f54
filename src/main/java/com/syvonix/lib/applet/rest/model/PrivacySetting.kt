package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy setting as the store returns it; kept by PrivacySettingStore under its appId.
 */
data class PrivacySetting(
    var appId: String = "",
    var commitType: Int = 0,
    var data: Map<String, Any?>? = null
)
