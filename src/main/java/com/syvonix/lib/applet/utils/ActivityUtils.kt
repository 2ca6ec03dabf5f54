package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where the SDK keeps its files under the app's files folder.
 */
object ActivityUtils {
    private const val STORE_DIR_NAME = "obvinexapplet"

    /** Where J2V8's native library archive is downloaded to (ends with a separator). */
    @JvmStatic
    fun getJ2v8DownloadDirPath(context: Context): String = "${getAppletRootDir(context)}/j2v8/download/"

    /** Where the J2V8 archive is unpacked (ends with a separator). */
    @JvmStatic
    fun getJ2v8DirPath(context: Context): String = "${getAppletRootDir(context)}/j2v8/lib/"

    /** J2V8's native library of an ABI in the unpacked archive. */
    @JvmStatic
    fun getJ2v8SoPath(context: Context, abi: String): String = "${getJ2v8DirPath(context)}$abi/libj2v8.so"

    /** The folder name of the SDK's files. */
    @JvmStatic
    fun getStoreDirName(): String = STORE_DIR_NAME

    /** The SDK's root folder: files/<store dir name>. */
    @JvmStatic
    fun getAppletRootDir(context: Context): String = "${context.filesDir.absolutePath}/${getStoreDirName()}"

    /** An applet's trace file: <root>/<store>/<appId>/trace/<userId>/<name>.trace. */
    @JvmStatic
    fun buildTraceFilePath(context: Context, storeName: String, appId: String, userId: String?, name: String): String =
        File(getAppletRootDir(context), "$storeName/$appId/trace/${userId.orEmpty()}/$name.trace").also { it.parentFile?.mkdirs() }.path

    /** Marks the applet as opened on this device: <root>/<store>/<appId>/.opened. */
    @JvmStatic
    fun markAppletOpened(context: Context, storeName: String?, appId: String?) {
        File(getAppletRootDir(context), "$storeName/$appId").apply { mkdirs() }.resolve(".opened").createNewFile()
    }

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

    /** One applet's run folder on a framework version: <root>/<store>/<frameworkVersion>/<appId>. */
    @JvmStatic
    fun getAppRootDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(getAppletRootDir(context), "$storeName/$frameworkVersion/$appId")

    /** Where the framework and the applet's packages are unzipped together: <app root>/source. */
    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(getAppRootDir(context, storeName, frameworkVersion, appId), "source")

    /** Where one (ftpkg) package is unpacked on its own: <app root>/package/<name>. */
    @JvmStatic
    fun getPackageDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?, packageName: String?): File =
        File(getAppRootDir(context, storeName, frameworkVersion, appId), "package/$packageName")

    /** Where the applet's package files are kept (the folder made): <app root>/packages. */
    @JvmStatic
    fun getPackagesDir(context: Context, info: FinAppInfo): File =
        File(appRoot(context, info), "packages").apply { mkdirs() }

    /** A package's zip in the packages folder: its file name, or <name>.zip. */
    @JvmStatic
    fun getPackageZipFile(context: Context, info: FinAppInfo, pack: Package): File =
        File(getPackagesDir(context, info), pack.filename ?: "${pack.name}.zip")

    /** A package's ftpkg file in the packages folder: <name>.ftpkg.z. */
    @JvmStatic
    fun getPackageFtpkgFile(context: Context, info: FinAppInfo, pack: Package): File =
        File(getPackagesDir(context, info), "${pack.name}.ftpkg.z")

    /**
     * The marker file of an unzipped package: "finUnZippedPackInfo_<name>", with "_independent"
     * for an independent package and "_ftpkg" for an ftpkg one.
     */
    @JvmStatic
    fun getUnzippedFlagFileName(pack: Package, isFtpkg: Boolean): String =
        "finUnZippedPackInfo_${pack.name}" + (if (pack.independent) "_independent" else "") + (if (isFtpkg) "_ftpkg" else "")

    /** Whether a zip package is unzipped (its marker is in the framework folder). */
    @JvmStatic
    fun isPackageUnzipped(context: Context, info: FinAppInfo, pack: Package): Boolean =
        File(frameworkDir(context, info), getUnzippedFlagFileName(pack, false)).exists()

    /** Whether an ftpkg package is unpacked (its marker is in its own folder). */
    @JvmStatic
    fun isFtpkgPackageUnzipped(context: Context, info: FinAppInfo, pack: Package): Boolean =
        File(packageDir(context, info, pack), getUnzippedFlagFileName(pack, true)).exists()

    @JvmStatic
    fun markFtpkgPackageUnzipped(context: Context, info: FinAppInfo, pack: Package) {
        val dir = packageDir(context, info, pack).apply { mkdirs() }
        File(dir, getUnzippedFlagFileName(pack, true)).createNewFile()
    }

    /** Where a whole applet's archive is unpacked: its source folder, with the framework. */
    @JvmStatic
    fun getUnzipDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        getFrameworkDir(context, storeName, frameworkVersion, appId)

    /** Where an assets applet's archive is copied before it is unpacked (the folder made, with the slash). */
    @JvmStatic
    fun getLocalArchiveDirPath(context: Context, info: FinAppInfo): String =
        File(getAppletStoreDir(context, info.finStoreConfig?.storeName.orEmpty(), info.appId.orEmpty()), "local")
            .apply { mkdirs() }.absolutePath + "/"

    /** The record of what was last unpacked for the applet; null when none was written. */
    @JvmStatic
    fun readUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): FinAppUnzippedInfo? {
        val file = unzippedInfoFile(context, storeName, frameworkVersion, appId)
        if (!file.isFile) return null
        return try {
            getGSon().fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun writeUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String?, appId: String?, info: FinAppUnzippedInfo) {
        val file = unzippedInfoFile(context, storeName, frameworkVersion, appId)
        file.parentFile?.mkdirs()
        file.writeText(getGSon().toJson(info))
    }

    private fun unzippedInfoFile(context: Context, storeName: String?, frameworkVersion: String?, appId: String?) =
        File(getAppRootDir(context, storeName, frameworkVersion, appId), "unzipped.json")

    private fun appRoot(context: Context, info: FinAppInfo) =
        getAppRootDir(context, info.finStoreConfig?.storeName, info.frameworkVersion, info.appId)

    private fun frameworkDir(context: Context, info: FinAppInfo) =
        getFrameworkDir(context, info.finStoreConfig?.storeName, info.frameworkVersion, info.appId)

    private fun packageDir(context: Context, info: FinAppInfo, pack: Package) =
        getPackageDir(context, info.finStoreConfig?.storeName, info.frameworkVersion, info.appId, pack.name)
}
