/*
 * Finishes a local unzip. On failure it deletes the temporary folder and reports 13016. On success
 * it places the applet files in the archive directory and runs the launch action.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.getAppletDir

import java.io.File

internal class LocalUnzipCallback(
    private val outer: LocalUnzipAction,
    private val archivePath: String,
    private val appDir: String,
    private val appletFile: File
) : UnzipCallback {
    override fun onFailure(error: String?) {
        CommonFileUtils.deleteFile(appDir)
        outer.onFailure.invoke(
            13016,
            R.string.fin_applet_offline_app_unzip_failed
        )
    }

    override fun onSuccess() {
        // Unless appletUseCache is exactly true, with null counted as not true, the previously
        // extracted directory for this store, framework version and appId is deleted first.
        if (outer.appletUseCache != true) {
            val appDirFile = outer.manager.application.getAppletDir(
                outer.appInfo.finStoreConfig!!.storeName,
                outer.appInfo.frameworkVersion, outer.appId
            )
            CommonFileUtils.deleteFile(appDirFile.absolutePath)
        }
        // With packages, each listed file is copied from the unzip folder to the archive; an
        // existing target is overwritten only when appletUseCache.isFalse() holds. The temporary
        // folder is kept on this path.
        if (outer.appInfo.packages?.isNotEmpty() == true) {
            outer.appInfo.packages!!.forEach {
                val target = "$archivePath/${it.filename}"
                if (!File(target).exists() || outer.appletUseCache.isFalse()) {
                    FLog.d("FinAppManager", "copy $appDir/${it.filename}")
                    CommonFileUtils.copy("$appDir/${it.filename}", target)
                }
            }
            outer.launchApplet.invoke()
        } else {
            // Without packages, the original zip is copied into the unzip folder as app.zip and
            // then to archivePath/appId.zip, which becomes appPath.
            val archiveFile = "$archivePath/${outer.appId}.zip"
            val zipFile = File(appDir, "app.zip")
            CommonFileUtils.copy(appletFile.absolutePath, zipFile.absolutePath)
            if (!File(archiveFile).exists() || outer.appletUseCache.isFalse()) {
                FLog.d("FinAppManager", "copy ${zipFile.absolutePath}")
                CommonFileUtils.copy(zipFile.absolutePath, archiveFile)
            }
            CommonFileUtils.deleteFile(appDir)
            outer.appInfo.appPath = archiveFile
            outer.launchApplet.invoke()
        }
    }

}
