package com.syvonix.lib.applet.utils

import android.content.Context

/**
 * Where the SDK keeps its files under the app's files folder.
 */
object ActivityUtils {
    private const val STORE_DIR_NAME = "obvinexapplet"

    /** The folder name of the SDK's files. */
    @JvmStatic
    fun getStoreDirName(): String = STORE_DIR_NAME

    /** The SDK's root folder: files/<store dir name>. */
    @JvmStatic
    fun getAppletRootDir(context: Context): String = "${context.filesDir.absolutePath}/${getStoreDirName()}"
}
