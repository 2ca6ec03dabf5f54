package com.syvonix.lib.applet.rest.model

import android.content.Context

/**
 * An applet's privacy setting as the store returns it; kept by PrivacySettingStore under its appId.
 */
data class PrivacySetting(
    var appId: String = "",
    var commitType: Int = 0,
    var data: Map<String, Any?>? = null
) {
    /** The applet's privacy permissions (the text a scope's request shows, how often it is asked). */
    var privacyPermissionList: List<PrivacyPermission>? = null

    /** The shown description of the permission with this id; null when the setting has none. */
    fun getPrivacyPermissionShowDesc(context: Context, permissionId: String): String? =
        privacyPermissionList?.firstOrNull { it.permissionId == permissionId }?.getPrivacyPermissionShowDesc(context)
}
