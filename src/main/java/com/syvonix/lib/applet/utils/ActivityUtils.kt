package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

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

    /** An applet's own files: <root>/<store>/<appId>/files. */
    @JvmStatic
    fun getAppletSecondaryFilesDir(context: Context, storeName: String, appId: String): File =
        File(getAppletRootDir(context), "$storeName/$appId/files")

    /** Where earlier versions kept an applet's files: under its framework version. */
    @JvmStatic
    fun getOldAppletSecondaryFilesDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getAppletRootDir(context), "$storeName/$frameworkVersion/$appId/files")

    /** One framework version's folder: <root>/<store>/js/environment-<version>. */
    @JvmStatic
    fun getFrameworkVersionDir(context: Context, storeName: String, version: String): File =
        File(getAppletRootDir(context), "$storeName/js/environment-$version")

    /** Where a framework version is unzipped: <version folder>/framework. */
    @JvmStatic
    fun getFrameworkUnzipDir(context: Context, storeName: String, version: String): File =
        File(getFrameworkVersionDir(context, storeName, version), "framework")

    /** The file that marks a framework's unzip as complete. */
    @JvmStatic
    fun getFrameworkMarkerFileName(): String = ".installed"

    /** The store's saved framework info: <root>/<store>/framework.json. */
    @JvmStatic
    fun getFrameworkInfoFile(context: Context, storeName: String): File =
        File(getAppletRootDir(context), "$storeName/framework.json")

    @JvmStatic
    fun getFrameworkInfoPath(context: Context, storeName: String): String =
        getFrameworkInfoFile(context, storeName).absolutePath

    /** One framework version's folder, as a path. */
    @JvmStatic
    fun getFrameworkVersionDirPath(context: Context, storeName: String, version: String): String =
        getFrameworkVersionDir(context, storeName, version).absolutePath

    /** Whether a framework version is unzipped and marked complete. */
    @JvmStatic
    fun isFrameworkExists(context: Context, storeName: String, version: String): Boolean =
        File(getFrameworkUnzipDir(context, storeName, version), getFrameworkMarkerFileName()).exists()

    /** Where the store's downloaded framework archives are kept: <root>/<store>/archives. */
    @JvmStatic
    fun getFrameworkArchiveDir(context: Context, storeName: String): File =
        File(getAppletRootDir(context), "$storeName/archives")

    /** A downloaded framework archive (its folder made): framework-<version>.zip, or .ftpkg. */
    @JvmStatic
    fun getFrameworkArchiveFile(context: Context, storeName: String, version: String, sequence: Int, isFtpkg: Boolean): File =
        File(getFrameworkArchiveDir(context, storeName).apply { mkdirs() },
            "framework-$version.${if (isFtpkg) "ftpkg" else "zip"}")

    @JvmStatic
    fun getFrameworkArchivePath(context: Context, storeName: String, version: String, sequence: Int, isFtpkg: Boolean): String =
        getFrameworkArchiveFile(context, storeName, version, sequence, isFtpkg).absolutePath
}
