/*
 * Holds an applet's record as the store's reply carries it and turns it into the SDK's FinApplet.
 * Every field has a default, so a record missing fields still builds, with text fields null,
 * counts 0 and flags false. toFinApplet copies the store's fields across, under the FinApplet
 * names where they differ. It adds what only the caller knows: the environment the record was
 * fetched for, the server it came from, the store's name, the request type, extra data and the
 * reply envelope's hashcode.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonElement
import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * An applet's record as the store serves it.
 */
data class FinStoreApp(
    val appId: String? = null,
    val appName: String? = null,
    val appDescription: String? = null,
    val coreDescription: String? = null,
    val logo: String? = null,
    val thumbnail: String? = null,
    val developer: String? = null,
    val developerStatus: Int = 0,
    val groupId: String? = null,
    val groupName: String? = null,
    val url: String? = null,
    val fileMd5: String? = null,
    val version: String? = null,
    val versionDescription: String? = null,
    val sequence: Int = 0,
    val codeId: String? = null,
    val frameworkVersion: String? = null,
    val inGrayRelease: Boolean = false,
    val isNeedCrt: Boolean = false,
    val packages: List<Package>? = null,
    val createdBy: String? = null,
    val createdTime: Long = 0L,
    val appTag: List<String>? = null,
    val privacySettingType: Int = 0,
    val projectType: Int = 0,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val preFetchUrl: String? = null,
    val backgroundFetchUrl: String? = null,
    val extInfo: JsonElement? = null
) {
    /** The SDK's record of this applet, as fetched for [envVersion] from [apiServer]. */
    fun toFinApplet(
        requestType: String?,
        finStoreName: String?,
        appletStore: AppletStore,
        envVersion: String,
        apiServer: String,
        extraData: Map<String, Any?>?,
        hashcode: String?
    ): FinApplet {
        // Renamed fields: appId goes to id, appName to name, logo to icon, appDescription to
        // description, envVersion to appletType and apiServer to apiUrl. For example, a record
        // fetched with envVersion "trial" from server S comes out with appletType "trial" and
        // apiUrl S. The hashcode is the one passed in (the ApiResponse's), not a field of this
        // record.
        return FinApplet(
            id = appId, name = appName, icon = logo, description = appDescription,
            coreDescription = coreDescription, appletType = envVersion, developer = developer,
            developerStatus = developerStatus, groupId = groupId, groupName = groupName,
            thumbnail = thumbnail, url = url, version = version,
            versionDescription = versionDescription, sequence = sequence, codeId = codeId,
            fileMd5 = fileMd5, apiUrl = apiServer, frameworkVersion = frameworkVersion,
            finStoreName = finStoreName, inGrayRelease = inGrayRelease, isNeedCrt = isNeedCrt,
            packages = packages, createdBy = createdBy, createdTime = createdTime, appTag = appTag,
            privacySettingType = privacySettingType, projectType = projectType,
            extraData = extraData, ftpkgUrl = ftpkgUrl,
            ftpkgSha256 = ftpkgSha256, preFetchUrl = preFetchUrl,
            backgroundFetchUrl = backgroundFetchUrl, hashcode = hashcode, requestType = requestType
        )
    }
}
