/*
 * Supplies the "temp" area for an applet, with a per-user write directory under the current
 * secondary files directory. Reads cover the current per-user directory, the older per-user
 * directory and the older temp root.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.ActivityUtils
import java.io.File

class AppletTempDirProvider constructor(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {

        private const val DIR_NAME = "temp"

        @JvmStatic
        fun createByAppConfig(context: Context, config: AppConfig): AppletTempDirProvider {
            return AppletTempDirProvider(
                context,
                config.finAppletStoreName,
                config.frameworkVersion,
                config.appId
            )
        }

    }

    /**
     * Recomputed on each access and created if missing, so it follows the current user directory
     * name.
     */
    override val dirForWrite: File
        get() {
            val secondaryFilesDir =
                ActivityUtils.getAppletSecondaryFilesDir(context, finAppletStoreName, appId)
            val tempDir = File(secondaryFilesDir, DIR_NAME)
            val userTempDir = File(tempDir, getUserDir())
            if (!userTempDir.exists()) {
                userTempDir.mkdirs()
            }
            return userTempDir
        }

    /**
     * Three directories are searched in order: current per-user, old per-user, then the old temp
     * root.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            val secondaryFilesDir =
                ActivityUtils.getAppletSecondaryFilesDir(context, finAppletStoreName, appId)
            val tempDir = File(secondaryFilesDir, DIR_NAME)
            val userTempDir = File(tempDir, getUserDir())
            dirs.add(userTempDir)

            val oldSecondaryFilesDir = ActivityUtils.getOldAppletSecondaryFilesDir(
                context,
                finAppletStoreName,
                frameworkVersion,
                appId
            )
            val oldTempDir = File(oldSecondaryFilesDir, DIR_NAME)
            dirs.add(File(oldTempDir, getUserDir()))

            // Files stored directly in the old temp root, outside any user folder, can still be
            // found here, but only after both per-user directories miss.
            dirs.add(oldTempDir)

            return dirs
        }

}
