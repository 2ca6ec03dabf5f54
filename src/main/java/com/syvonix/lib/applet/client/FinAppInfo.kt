package com.syvonix.lib.applet.client

import com.google.gson.JsonObject
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package

/**
 * The applet being opened, as the launcher hands it to the applet's activity (Gson, in an intent
 * extra): what the store said about it, how it is started and from where.
 */
data class FinAppInfo(
    var appId: String? = null,
    var appType: String? = null,
    var appTitle: String? = null,
    var appAvatar: String? = null,
    var appDescription: String? = null,
    var appThumbnail: String? = null,
    var appVersion: String? = null,
    var appVersionDescription: String? = null,
    var appTag: List<String>? = null,
    var groupId: String? = null,
    var groupName: String? = null,
    var info: Map<String, Any?>? = null,
    var coreDescription: String? = null,
    var createdBy: String? = null,
    var createdTime: Long = 0L,
    var developerStatus: Int = 0,
    var md5: String? = null,
    var sequence: Int = 0,
    var codeId: String? = null,
    var userId: String? = null,
    var finStoreConfig: FinStoreConfig? = null,
    var frameworkVersion: String? = null,
    var frameworkInfo: FrameworkInfo? = null,
    var startParams: StartParams? = null,
    var from: Int = 0,
    var fromAppId: String? = null,
    var requestType: String? = null,
    var extraData: String? = null,
    var packages: List<Package>? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var appPath: String? = null,
    var preFetchUrl: String? = null,
    var backgroundFetchUrl: String? = null,
    var privacySettingType: Int = 0,
    var projectType: Int = 0,
    var isGrayVersion: Boolean = false,
    var isForceUpdate: Boolean = false,
    var debugInfo: com.syvonix.lib.applet.model.DebugInfo? = null
) {
    /**
     * Where and how the applet starts: its first page, launch parameters, scene and referrer.
     */
    data class StartParams @JvmOverloads constructor(
        var pageURL: String? = null,
        var launchParams: String? = null,
        var scene: String? = null,
        var referrerInfo: JsonObject? = null
    )
}
