/*
 * Turns the FetchAppletInfo that a host's local-interface handler returns into the store's
 * FinStoreApp model, field by field. The result can then follow the same path as an applet the
 * store served. Fields that may be null get defaults on the way.
 */
package com.syvonix.lib.applet.handler.loader

import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/** The applet info a local-interface handler gives, as the store would have served it. */
object AppletInfoConverter {
    /**
     * A null inGrayRelease or package independent flag becomes false, and a null projectType
     * becomes 0. A null package list stays null rather than becoming empty.
     */
    fun convert(info: FetchAppletInfo): FinStoreApp = FinStoreApp(
        appId = info.appId,
        appName = info.appName,
        appDescription = info.appDescription,
        logo = info.logo,
        groupName = info.groupName,
        fileMd5 = info.fileMd5,
        version = info.appVersion,
        versionDescription = info.versionDescription,
        inGrayRelease = info.inGrayRelease == true,
        packages = info.packages?.map {
            // Package takes these arguments by position, so this order must follow its
            // constructor.
            Package(it.name, it.filename, it.fileUrl, it.fileMd5, it.ftpkgUrl, it.ftpkgSha256,
                it.independent == true, it.pages, it.root)
        },
        appTag = info.appTag,
        projectType = info.projectType ?: 0,
        ftpkgUrl = info.ftpkgUrl,
        ftpkgSha256 = info.ftpkgSha256,
        preFetchUrl = info.preFetchUrl,
        backgroundFetchUrl = info.backgroundFetchUrl,
        extInfo = info.extInfo
    )
}
