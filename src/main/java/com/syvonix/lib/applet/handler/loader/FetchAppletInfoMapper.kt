/*
 * Copies an applet record kept by the SDK (FinApplet) into a FetchAppletInfo, the reverse of
 * AppletInfoConverter. Stored fields carry over. Fields the record holds no value for (package
 * config, domain lists, menu, API and login info) are set to null.
 */
package com.syvonix.lib.applet.handler.loader

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage

/** An applet as the SDK keeps it, in the form the host's local-interface handler is given. */
object FetchAppletInfoMapper {
    /**
     * A null id becomes an empty appId. The record's info object is turned into a JSON tree with
     * the shared gSon and stays null when absent. version and icon fill appVersion and logo.
     */
    fun toFetchAppletInfo(applet: FinApplet): FetchAppletInfo = FetchAppletInfo(
        appId = applet.id.orEmpty(),
        appName = applet.name,
        appDescription = applet.description,
        fileMd5 = applet.fileMd5,
        packages = applet.packages?.map {
            // FetchPackage takes these arguments by position, so this order must follow its
            // constructor, not the order used for Package in AppletInfoConverter.
            FetchPackage(it.fileMd5, it.fileUrl, it.filename, it.ftpkgUrl, it.ftpkgSha256, it.independent,
                it.name, it.pages, it.root)
        },
        ftpkgUrl = applet.ftpkgUrl,
        ftpkgSha256 = applet.ftpkgSha256,
        packageConfig = null,
        versionDescription = applet.versionDescription,
        whiteListDomains = null,
        blackListDomains = null,
        menuInfo = null,
        apiInfo = null,
        appVersion = applet.version,
        logo = applet.icon,
        groupName = applet.groupName,
        inGrayRelease = applet.inGrayRelease,
        wechatLoginInfo = null,
        appTag = applet.appTag,
        extInfo = applet.info?.let { gSon.toJsonTree(it) },
        projectType = applet.projectType,
        preFetchUrl = applet.preFetchUrl,
        backgroundFetchUrl = applet.backgroundFetchUrl
    )
}
