package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider

/**
 * One applet run's settings: which applet, from which store, on which framework version.
 */
open class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    val frameworkVersion: String
) {
    /** Absolute path of an applet's file path: "finfile://" paths in the applet's folders, others as given. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        AbsAppletDirProvider.convertFinFilePath(context, this, path) ?: path
}
