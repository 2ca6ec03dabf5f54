/*
 * Installs a framework zip for a store and version, either through a callback or synchronously. It
 * removes the old version directory, unzips with the given or a derived password, then writes a
 * marker file and saves the framework info as JSON. Other helpers read that saved info back, pick
 * the framework version for an applet, copy the unpacked files into an applet folder and match
 * framework zip names. Every path comes from ActivityUtils, keyed by store name and version.
 */
package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

object FrameworkUtils {

    /**
     * The outcome is delivered through FrameworkInstallListener; with a null callback nobody is
     * notified, but the marker and info are still written on success.
     */
    fun installFramework(
        context: Context,
        config: FinStoreConfig,
        fwZip: File,
        frameworkInfo: FrameworkInfo,
        callback: FrameworkInstallCallback?
    ) {
        val storeName = config.storeName
        val version = frameworkInfo.version
        deleteFramework(context, storeName, version)

        val destFile = ActivityUtils.getFrameworkUnzipDir(context, storeName, version)
        val destPath = destFile.absolutePath

        //unzip fwZip
        val defaultPassword = HashUtils.hash("miniprogram$version")
        // When orDefault does not keep the password from frameworkInfo, the hash of the
        // version-based string is used; installFrameworkSync derives it the same way, so a zip
        // unpacks alike through either path.
        val password: String = frameworkInfo.password.orDefault(defaultPassword)
        ZipUtils.unzip(
            fwZip.absolutePath,
            destPath,
            password,
            null,
            null,
            FrameworkInstallListener(
                context,
                storeName,
                version,
                destPath,
                frameworkInfo,
                callback,
                fwZip
            )
        )
    }

    /**
     * Finishes an async install. On success it writes the marker, then the info, then tells the
     * caller. On failure it deletes the zip and reports failure.
     */
    private class FrameworkInstallListener(
        private val context: Context,
        private val storeName: String,
        private val version: String,
        private val absolutePath: String,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkInstallCallback?,
        private val fwZip: File
    ) : UnzipCallback {
        override fun onFailure(msg: String?) {
            fwZip.delete()
            callback?.onFailure()
        }

        override fun onSuccess() {
            // The marker is created before onSuccess fires, so a caller told of success already
            // finds it.
            createMarkerFile(context, storeName, version, absolutePath)
            //保存框架配置信息
            saveFrameworkInfo(context, storeName, frameworkInfo)
            //完成
            callback?.onSuccess()
        }
    }

    //同步安装一个framework
    fun installFrameworkSync(
        context: Context,
        config: FinStoreConfig,
        fwZip: File,
        frameworkInfo: FrameworkInfo
    ): Boolean {
        // Same steps as installFramework. It returns true only when the unzip succeeded, and the
        // marker and info are written before it returns.
        val storeName = config.storeName
        val version = frameworkInfo.version
        deleteFramework(context, storeName, version)

        val destFile = ActivityUtils.getFrameworkUnzipDir(context, storeName, version)
        val destPath = destFile.absolutePath

        //unzip fwZip
        val defaultPassword = HashUtils.hash("miniprogram$version")
        val password: String = frameworkInfo.password.orDefault(defaultPassword)
        val result = ZipUtils.unzip(
            fwZip.absolutePath,
            destPath,
            password,
            null,
            null
        )

        if (result) {
            //创建一个标志文件创建成功的标志
            createMarkerFile(context, storeName, version, destPath)

            //保存框架配置信息
            saveFrameworkInfo(context, storeName, frameworkInfo)
        } else {
            fwZip.delete()
        }
        return result
    }

    interface FrameworkInstallCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * 创建一个标志文件创建成功的标志
     */
    fun createMarkerFile(context: Context, storeName: String, version: String, destPath: String?) {
        // A null destPath falls back to the same unzip directory the installers use.
        val path = destPath ?: let {
            val destFile = ActivityUtils.getFrameworkUnzipDir(context, storeName, version)
            destFile.absolutePath
        }

        // If the marker already exists, createNewFile returns false and leaves it as it is.
        File(path, ActivityUtils.getFrameworkMarkerFileName()).createNewFile()
    }

    //保存框架配置信息
    fun saveFrameworkInfo(context: Context, storeName: String, frameworkInfo: FrameworkInfo) {
        try {
            val frameWorkInfoPath = ActivityUtils.getFrameworkInfoPath(context, storeName)
            val file = File(frameWorkInfoPath)
            // The path depends only on the store, so each install replaces the saved info of the
            // store's previous install.
            file.writeText(gSon.toJson(frameworkInfo))
        } catch (e: Exception) {
            FLog.e("FrameworkUtils", "saveFrameworkInfoToFile error", e)
        }
    }

    // 读取框架配置信息
    fun loadFrameworkInfo(context: Context, storeName: String): FrameworkInfo? {
        // Returns null both when nothing was saved and when the file cannot be read or parsed.
        val configFile = ActivityUtils.getFrameworkInfoFile(context, storeName)
        if (!configFile.exists()) {
            return null
        }
        return try {
            val result = configFile.readText()
            gSon.fromJson(result, FrameworkInfo::class.java) as FrameworkInfo?
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Offline web applets always get 0.0.0. Otherwise the applet's own frameworkVersion wins, and
     * the saved store info is consulted only when it is null. An empty non-null value therefore
     * yields 0.0.0 without that fallback.
     */
    fun getFrameworkVersion(applet: FinApplet, context: Context, storeName: String): String {
        if (!applet.isOfflineWeb) {
            val version = applet.frameworkVersion ?: run {
                // 回退到本地保存的框架配置信息
                FrameworkUtils.loadFrameworkInfo(context, storeName)?.version
            }
            if (!version.isNullOrEmpty()) {
                return version
            }
        }
        return "0.0.0"
    }

    /**
     * Puts the installed framework's files (its service and page frames, its scripts) into an
     * applet's source folder, where the applet's own files join them.
     */
    fun copyFramework(context: Context, storeName: String, version: String, destDir: File) {
        val frameworkDir = ActivityUtils.getFrameworkUnzipDir(context, storeName, version)
        // If this version was never unpacked, nothing is copied; files already in destDir are
        // overwritten.
        if (frameworkDir.isDirectory) {
            frameworkDir.copyRecursively(destDir, true)
        }
    }

    fun deleteFramework(context: Context, storeName: String, version: String) {
        //先删掉同版本老框架
        val destDir = ActivityUtils.getFrameworkVersionDir(context, storeName, version)
        if (destDir.exists()) {
            destDir.deleteRecursively()
        }
    }

    /**
     * Accepts framework-<version>.zip, or that name with a suffix after its last hyphen. For
     * version 1.2.3, framework-1.2.3.zip and framework-1.2.3-x.zip match. framework-1.2.4.zip cuts
     * to framework.zip and does not.
     */
    fun isFrameworkZip(fileName: String, version: String): Boolean {
        if (!fileName.endsWith(".zip")) {
            return false
        }
        val currentZipName = "framework-$version.zip"
        return (fileName == currentZipName)
                || "${fileName.substringBeforeLast("-")}.zip" == currentZipName
    }

}
