package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package

/**
 * An applet as the SDK keeps it (AppletStore): the store's record of it, where it was downloaded
 * to and how it was used.
 */
data class FinApplet(
    var id: String? = null,
    var name: String? = null,
    var icon: String? = null,
    var description: String? = null,
    var coreDescription: String? = null,
    var appletType: String? = null,
    var developer: String? = null,
    var developerStatus: Int = 0,
    var groupId: String? = null,
    var groupName: String? = null,
    var info: Map<String, Any?>? = null,
    var thumbnail: String? = null,
    var url: String? = null,
    var version: String? = null,
    var versionDescription: String? = null,
    var sequence: Int = 0,
    var codeId: String? = null,
    var fileMd5: String? = null,
    var apiUrl: String? = null,
    var frameworkInfo: FrameworkInfo? = null,
    var frameworkVersion: String? = null,
    var finStoreName: String? = null,
    var inGrayRelease: Boolean = false,
    var path: String? = null,
    var isNeedCrt: Boolean = false,
    var packages: List<Package>? = null,
    var createdBy: String? = null,
    var createdTime: Long = 0L,
    var appTag: List<String>? = null,
    var privacySettingType: Int = 0,
    var projectType: Int = 0,
    var extraData: Map<String, Any?>? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var preFetchUrl: String? = null,
    var backgroundFetchUrl: String? = null,
    var hashcode: String? = null,
    var requestType: String? = null,
    var numberUsed: Int = 0,
    var timeLastUsed: Long = 0L
) {
    /** The store's project types: 0 an applet, 1 a component, 2 an offline web page (3, a game: FinAppInfo.isGame). */
    val isApplet: Boolean get() = projectType == 0
    val isComponent: Boolean get() = projectType == 1
    val isOfflineWeb: Boolean get() = projectType == 2

    /** The package settings (lazy loading, entry page) and the login info the store gives. */
    var packageConfig: com.syvonix.lib.applet.sdk.model.FetchPackageConfig? = null
    var wechatLoginInfo: com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo? = null

    /** The applet as a launch carries it (FinAppInfo.toFinApplet's way back). */
    fun toFinAppInfo(): com.syvonix.lib.applet.client.FinAppInfo = com.syvonix.lib.applet.client.FinAppInfo(
        appId = id, appType = appletType, appTitle = name, appAvatar = icon, appDescription = description,
        appThumbnail = thumbnail, appVersion = version, appVersionDescription = versionDescription, appTag = appTag,
        groupId = groupId, groupName = groupName, info = info, coreDescription = coreDescription, createdBy = createdBy,
        createdTime = createdTime, developerStatus = developerStatus, md5 = fileMd5, sequence = sequence, codeId = codeId,
        frameworkVersion = frameworkVersion, frameworkInfo = frameworkInfo, requestType = requestType,
        extraData = extraData, packages = packages, ftpkgUrl = ftpkgUrl, ftpkgSha256 = ftpkgSha256, appPath = path,
        preFetchUrl = preFetchUrl, backgroundFetchUrl = backgroundFetchUrl, privacySettingType = privacySettingType,
        projectType = projectType, isGrayVersion = inGrayRelease
    ).also {
        it.packageConfig = packageConfig
        it.wechatLoginInfo = wechatLoginInfo
    }

    /** Whether the host's local-interface handler gave this applet's info. */
    val isLocalInterfaceApplet: Boolean
        get() = requestType == com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.Type.LOCAL_INTERFACE.name
}
