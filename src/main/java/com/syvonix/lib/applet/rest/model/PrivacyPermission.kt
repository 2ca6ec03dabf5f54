/*
 * Describes one privacy permission of a mini-app template and derives from it how often the
 * permission must be requested and what description text to show. The effective type drives both
 * request checks, and the two optional text fields decide the shown description.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.getLocalResString

data class PrivacyPermission(

        /**
         * 小程序 id
         */
        val privacyPermissionMiniAppId: String,

        /**
         * 隐私模板 id
         */
        val privacyPermissionTemplateId: String,


        /**
         * 权限 id
         */
        val permissionId: String,

        /**
         * 权限名称
         */
        val privacyPermissionName: String,

        /**
         * (选填)权限描述
         */
        val privacyPermissionDesc: String?,

        /**
         * (选填)权限申请理由
         */
        val purposeContent: String?,

        /**
         * 权限申请方式
         */
        val privacyPermissionAuthType: Int,

        /**
         * 权限有效期类型：
         * 1 申请一次
         * 2 每次申请
         */
        val privacyPermissionEffectiveType: Int,


        /**
         * 授权记录来源
         */
        val privacyPermissionSource: Int
) {

    /**
     * 是否申请一次
     */
    fun requestOnce(): Boolean {
        // For any effective-type value other than 1 or 2, both this and alwaysRequest return
        // false.
        return privacyPermissionEffectiveType == 1
    }

    /**
     * 是否每次申请
     */
    fun alwaysRequest(): Boolean {
        return privacyPermissionEffectiveType == 2
    }

    /**
     * 权限描述是否没有配置
     */
    private fun isNotConfiguredPermissionDesc(): Boolean {
        // If either text is null or empty, the permission counts as unconfigured, so a description
        // shows only when both are present.
        return purposeContent.isNullOrEmpty() || privacyPermissionDesc.isNullOrEmpty()
    }

    /**
     * 获取展示的权限描述
     */
    fun getPrivacyPermissionShowDesc(context: Context): String {
        // With purpose "A" and description "B", this returns the localized prefix, then A, a
        // full-width comma and B; otherwise it returns an empty string.
        return if (isNotConfiguredPermissionDesc()) "" else context.getLocalResString(R.string.fat_auth_desc_pre) + purposeContent + "，" + privacyPermissionDesc
    }
}
