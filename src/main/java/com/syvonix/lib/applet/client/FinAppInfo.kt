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
    var extraData: Map<String, Any?>? = null,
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
    /** Whether the system WebView renders this applet's native views as holes; null takes the SDK's setting. */
    var isEnableHoleRender: Boolean? = null

    /** Whether this applet keeps off the X5 engine; null takes the SDK's setting. */
    var isDisableTbs: Boolean? = null

    /** An applet of an offline store: its subpackages come from the host app's package factory. */
    val isLocalApplet: Boolean
        get() = finStoreConfig?.isOffline == true

    /** Whether this start's launch event is still to be recorded (a component's host drops it). */
    var pendingRecordAppletLaunch: Boolean = false

    /** The applet's app.json, as its service layer handed it over when it started. */
    var appJson: String? = null

    /** An applet shipped in the host app's assets (`<appId>.zip`, its subpackages `<name>.zip`). */
    var isLocalAssetsApplet: Boolean = false

    /** Whether the host's local-interface handler gave this applet's info. */
    val isLocalInterfaceApplet: Boolean
        get() = requestType == com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.Type.LOCAL_INTERFACE.name

    /** URL schemes this applet may open in other apps; when set, the SDK's own list is not read. */
    var schemes: List<String>? = null

    /** Whether the offline web page takes key events for its accessibility layer. */
    var enableAccessibility: Boolean? = null

    /** The store's project types, as on FinApplet: 0 an applet, 1 a component, 2 an offline web page, 3 a game. */
    val isApplet: Boolean get() = projectType == 0
    val isComponent: Boolean get() = projectType == 1
    val isOfflineWeb: Boolean get() = projectType == 2

    /** A game applet (its entry package unzips into the applet's source folder), as the store's info names it. */
    val isGame: Boolean get() = projectType == 3

    /** A title and an avatar the host app gives the applet, kept in place of the store's. */
    var customAppTitle: String? = null
    var customAppAvatar: String? = null

    /** Whether a component-only host may also load a plain applet. */
    var _componentAllowLoadApplet: Boolean = false

    /** The package settings (lazy loading, entry page) and the login info the store gives. */
    var packageConfig: com.syvonix.lib.applet.sdk.model.FetchPackageConfig? = null
    var wechatLoginInfo: com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo? = null

    /** When opening the running applet again starts it over (IFinAppletRequest.ReLaunchMode's names). */
    var reLaunchMode: String = com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.ReLaunchMode.PARAMS_EXIST.name

    /** Opened through the SDK's applet manager (its encrypted or direct download). */
    var isFromManager: Boolean = false

    /** The encrypted launch's info, sent with a fetch by codeId. */
    var cryptInfo: String? = null

    /** The applet run's id, when the host app resumes a run it keeps. */
    var appRunId: String? = null

    /** The applet as the SDK keeps it (its store record and where it was unpacked). */
    /** Whether the store's record of the applet (its version) is known yet. */
    fun hasAppletBasicInfo(): Boolean = !appVersion.isNullOrEmpty()

    fun toFinApplet(): com.syvonix.lib.applet.db.entity.FinApplet = com.syvonix.lib.applet.db.entity.FinApplet(
        id = appId, name = appTitle, icon = appAvatar, description = appDescription,
        coreDescription = coreDescription, appletType = appType, developerStatus = developerStatus,
        groupId = groupId, groupName = groupName, info = info, thumbnail = appThumbnail,
        version = appVersion, versionDescription = appVersionDescription, sequence = sequence,
        codeId = codeId, fileMd5 = md5, apiUrl = finStoreConfig?.apiServer, frameworkInfo = frameworkInfo,
        frameworkVersion = frameworkVersion, finStoreName = finStoreConfig?.storeName,
        inGrayRelease = isGrayVersion, path = appPath, packages = packages, createdBy = createdBy,
        createdTime = createdTime, appTag = appTag, privacySettingType = privacySettingType,
        projectType = projectType, extraData = extraData, ftpkgUrl = ftpkgUrl, ftpkgSha256 = ftpkgSha256,
        preFetchUrl = preFetchUrl, backgroundFetchUrl = backgroundFetchUrl, requestType = requestType
    )

    /**
     * Where and how the applet starts: its first page, launch parameters, scene and referrer.
     */
    data class StartParams @JvmOverloads constructor(
        var pageURL: String? = null,
        var launchParams: String? = null,
        var scene: String? = null,
        var referrerInfo: JsonObject? = null
    ) {
        /** How many shares away the applet was opened (a shared link's shareDepth); 0: not from a share. */
        var shareDepth: Int = 0

        fun deepCopy(): StartParams = copy(referrerInfo = referrerInfo?.deepCopy()).also { it.shareDepth = shareDepth }
    }
}
