package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.ActivityUtils
import java.io.File

class AppletUsrDirProvider constructor(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {

        /**
         * The on-disk folder name differs from the "usr" scheme segment that convertFinFilePath
         * routes here.
         */
        private const val DIR_NAME = "userdata"

        @JvmStatic
        fun createByAppConfig(context: Context, config: AppConfig): AppletUsrDirProvider {
            return AppletUsrDirProvider(
                context,
                config.finAppletStoreName,
                config.frameworkVersion,
                config.appId
            )
        }

    }

    /**
     * Created on demand on each access; subfolders of requested files are not created here.
     */
    override val dirForWrite: File
        get() {
            val secondaryFilesDir =
                ActivityUtils.getAppletSecondaryFilesDir(context, finAppletStoreName, appId)
            val userDataDir = File(secondaryFilesDir, DIR_NAME)
            val userDir = File(userDataDir, getUserDir())
            if (!userDir.exists()) {
                userDir.mkdirs()
            }
            return userDir
        }

    /**
     * The current location is searched before the older one derived from frameworkVersion, and the
     * older layout gets no extra root fallback.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            val secondaryFilesDir =
                ActivityUtils.getAppletSecondaryFilesDir(context, finAppletStoreName, appId)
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
