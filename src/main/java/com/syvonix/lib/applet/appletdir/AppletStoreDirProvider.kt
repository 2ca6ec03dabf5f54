/*
 * Supplies the "store" area for an applet, keyed by the current user directory name. Writes go
 * under the current secondary files directory, while reads also look in the older location derived
 * from frameworkVersion.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.ActivityUtils
import java.io.File

class AppletStoreDirProvider constructor(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {

        private const val DIR_NAME = "store"

        @JvmStatic
        fun createByAppConfig(context: Context, config: AppConfig): AppletStoreDirProvider {
            return AppletStoreDirProvider(
                context,
                config.finAppletStoreName,
                config.frameworkVersion,
                config.appId
            )
        }

    }

    /**
     * Recomputed on every access and created with mkdirs when missing, so a change of user id
     * switches the directory.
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
     * The current layout comes first, so a file there shadows a same-named file in the older
     * layout.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            val secondaryFilesDir =
                ActivityUtils.getAppletSecondaryFilesDir(context, finAppletStoreName, appId)
            // The "store/<user>" child path resolves to the same directory that dirForWrite builds
            // with nested File calls.
            dirs.add(File(secondaryFilesDir, "$DIR_NAME/${getUserDir()}"))

            val oldSecondaryFilesDir = ActivityUtils.getOldAppletSecondaryFilesDir(
                context,
                finAppletStoreName,
                frameworkVersion,
                appId
            )
            dirs.add(File(oldSecondaryFilesDir, "$DIR_NAME/${getUserDir()}"))
            return dirs
        }

}
