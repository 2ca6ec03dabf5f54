/*
 * Prepares an offline applet for launch. It reports 13011 when the applet path is null or empty
 * and 13012 when the framework path is empty, both through the fail handler. Otherwise it starts a
 * framework sync, makes sure the applet's archive directory exists, and unzips the applet file
 * into a temporary cache folder with the optional password. LocalUnzipCallback then moves the
 * files into the archive directory and runs the launch action.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletinfo.LocalFrameworkSyncManager
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.utils.getAppletPath

import java.io.File

internal class LocalUnzipAction(
    val manager: FinAppManager,
    private val appletPath: String?,
    val onFailure: LocalStartFailHandler,
    private val frameworkPath: String,
    val appInfo: FinAppInfo,
    private val context: Context,
    val appId: String,
    private val appletPassword: String?,
    val appletUseCache: Boolean?,
    val launchApplet: LocalLaunchAction
) : Function0<Unit> {
    override fun invoke() {
        // 非法应用路径提示
        if (appletPath.isNullOrEmpty()) {
            onFailure.invoke(
                13011,
                R.string.fin_applet_offline_app_path_empty
            )
        } else if (frameworkPath.isEmpty()) {
            onFailure.invoke(
                13012,
                R.string.fin_applet_offline_framework_path_empty
            )
        } else {
            val appletFile = File(appletPath)
            LocalFrameworkSyncManager.startSync(context, frameworkPath, null)

            val archivePath = manager.application.getAppletPath(appInfo)
            val archiveDir = File(archivePath)
            if (!archiveDir.exists()) {
                try {
                    // A failure to create the directory is only printed; unzipping still goes
                    // ahead.
                    archiveDir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Temporary unzip target keyed by appId, for example cacheDir/temp/demo for appId
            // demo.
            val appDir = "${context.cacheDir}/temp/$appId"

            ZipUtils.unzip(appletFile.path, appDir, appletPassword,
                callback = LocalUnzipCallback(
                    this,
                    archivePath,
                    appDir,
                    appletFile
                )
            )
        }
    }
}
