package com.syvonix.lib.applet.sdk.model

import tb.i_2
import ub.c_2

/**
 * appId is the only non-null property. Every other field, including the lists and nested objects,
 * may be null and must be checked before use. Renaming a property leaves the string in its
 * annotation unchanged, since that string is written out separately.
 */
data class FetchAppletInfo(
    @c_2("appId")
    val appId: String,
    @c_2("appName")
    val appName: String?,
    @c_2("appDescription")
    val appDescription: String?,
    @c_2("fileMd5")
    val fileMd5: String?,
    @c_2("packages")
    val packages: List<FetchPackage>?,
    @c_2("ftpkgUrl")
    val ftpkgUrl: String?,
    @c_2("ftpkgSha256")
    val ftpkgSha256: String?,
    @c_2("packageConfig")
    val packageConfig: FetchPackageConfig?,
    @c_2("versionDescription")
    val versionDescription: String?,
    @c_2("whiteListDomains")
    val whiteListDomains: List<String>?,
    @c_2("blackListDomains")
    val blackListDomains: List<String>?,
    @c_2("menuInfo")
    val menuInfo: List<FetchMenuInfoItem>?,
    @c_2("apiInfo")
    val apiInfo: List<FetchApi>?,
    @c_2("appVersion")
    val appVersion: String?,
    @c_2("logo")
    val logo: String?,
    @c_2("groupName")
    val groupName: String?,
    @c_2("inGrayRelease")
    val inGrayRelease: Boolean?,
    @c_2("wechatLoginInfo")
    val wechatLoginInfo: FetchWechatLoginInfo?,
    @c_2("appTag")
    val appTag: List<String>?,
    @c_2("extInfo")
    val extInfo: i_2?,
    @c_2("projectType")
    val projectType: Int?,
    @c_2("preFetchUrl")
    val preFetchUrl: String?,
    @c_2("backgroundFetchUrl")
    val backgroundFetchUrl: String?
)
