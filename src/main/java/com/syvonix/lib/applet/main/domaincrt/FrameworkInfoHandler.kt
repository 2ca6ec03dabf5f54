/*
 * Finishes the update once framework info for a fetched applet arrives. For a new version, it
 * opens the applet page with its packages, handing the result to PreDownloadCallback, or downloads
 * the whole package when there are none. With no new version, a changed framework version first
 * makes it copy each existing package archive into the new version's packages directory. It then
 * copies the record into target and stores the framework info.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import java.io.File

internal class FrameworkInfoHandler(
    private val preloader: AppletPreloader,
    private val hasNewVersion: Boolean,
    private val applet: FinApplet
) : Function1<FrameworkInfo, Unit> {

    override fun invoke(frameworkInfo: FrameworkInfo) {
        // Existing framework info on finAppInfo is kept; the fetched one fills it only when
        // absent.
        if (preloader.finAppInfo.frameworkInfo == null) {
            preloader.finAppInfo.frameworkInfo = frameworkInfo
        }
        val version = frameworkInfo.version
        if (hasNewVersion) {
            if (!applet.packages.isNullOrEmpty()) {
                preloader.openAppletPage(true, version, applet,
                    preloader.finAppInfo.startParams,
                    PreDownloadCallback(preloader, applet, frameworkInfo))
            } else {
                preloader.downloadApplet(preloader.finAppInfo.from, applet, frameworkInfo)
            }
        } else {
            // 当小程序不需要更新，但是framework版本需要更新时，将原生目录中的zip包拷贝的新的框架目录下
            if (preloader.target.frameworkVersion != version) {
                // Archives are copied only when ftpkg is enabled for this appId, and package files
                // that do not exist are skipped.
                if (FtpkgFileManager.isEnabled(preloader.finAppInfo.appId)) {
                    // ftpkg支持
                    preloader.finAppInfo.packages?.forEach {
                        val zipFile = preloader.finContext.packageManager.getPackageFile(it, preloader.finAppInfo)
                        if (zipFile.exists()) {
                            val packageDir = File(ActivityUtils.getAppRootDir(preloader.activity,
                                preloader.target.finStoreName, version, preloader.finAppInfo.appId), "packages")
                            val newZipFile = packageDir.absolutePath + File.separator + zipFile.name
                            CommonFileUtils.copy(zipFile.absolutePath, newZipFile)
                        }
                    }
                }
            }
            // Runs whether or not the framework version changed, so target always takes the
            // fetched record.
            preloader.copyFromApplet(applet)
            preloader.updateFrameworkInfo(frameworkInfo)
        }
    }
}
