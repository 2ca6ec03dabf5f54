/*
 * Prepares an applet's unpacked files on a background thread and reports the outcome to a callback
 * on the UI thread. syncApplet reads the applet's identity from the host. It asks needsDownload
 * whether the record written by saveUnzippedInfo still matches, and rebuilds the unpack directory
 * only when it doesn't. Preload mode skips unpacking and only refreshes the framework copy;
 * otherwise the archive is unpacked by the ftpkg manager or by ZipUtils over a fresh framework
 * copy. Every result passes through ResultDispatcher.
 */
package com.syvonix.lib.applet.appletinfo

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.utils.buildStorePath
import com.syvonix.lib.applet.utils.getArchiveName

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Holds no state of its own; each syncApplet call takes everything it needs from the host it is
 * given.
 */
class AppSyncManager {

    /**
     * Writes the record that needsDownload later reads back with the same store, framework version
     * and appId keys; that record is what lets a later sync skip unpacking.
     */
    companion object UnzipInfoSaver {
        fun saveUnzippedInfo(
            context: Context,
            appId: String,
            appType: String,
            appVersion: String,
            md5: String,
            ftpkgSha256: String,
            storeName: String,
            frameworkVersion: String,
            isSubpackagesLoad: Boolean
        ) {
            ActivityUtils.writeUnzippedInfo(
                context,
                storeName,
                frameworkVersion,
                appId,
                FinAppUnzippedInfo(
                    appId,
                    appType,
                    appVersion,
                    md5,
                    ftpkgSha256,
                    isSubpackagesLoad
                )
            )
        }
    }

    /**
     * Returns true unless a stored record exists and agrees on version, type, subpackage mode and
     * at least one hash. For example, a record for version 1.0 checked against 1.1 gives true,
     * while the same version, type and mode with an equal md5 gives false even when the ftpkg
     * hashes differ.
     */
    private fun needsDownload(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        ftpkgSha256: String,
        storeName: String,
        frameworkVersion: String,
        isSubpackagesLoad: Boolean
    ): Boolean {
        ActivityUtils.readUnzippedInfo(context, storeName, frameworkVersion, appId)?.let {
            // Two empty hashes never count as a match
            val sameFtpkg =
                if (ftpkgSha256.isEmpty() && it.appFtpkgSha256.isNullOrEmpty()) {
                    false
                } else {
                    it.appFtpkgSha256 == ftpkgSha256
                }
            // All four conditions must hold for the record to count as current. Any mismatch
            // forces a new unpack, including a switch between preload mode (true) and normal mode
            // (false).
            return !(it.appVersion == appVersion
                    && it.appType == appType
                    && (it.appMd5 == md5 || sameFtpkg)
                    && it.isSubpackagesLoad == isSubpackagesLoad
                    )
        }
        // No stored record means nothing has been unpacked for these keys yet.
        return true
    }

    fun syncApplet(
        host: Host,
        callback: FinSimpleCallback<Any?>
    ) {
        val activity = host.activity
        // Everything below runs off the calling thread, and results reach the UI thread only
        // through resultDispatcher.
        runAsync {
            val finAppInfo = host.finAppInfo

            // Null fields become empty strings, so they can be compared directly with the stored
            // record and used in paths.
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val appMd5 = finAppInfo.md5 ?: ""
            val appFtpkgSha256 = finAppInfo.ftpkgSha256 ?: ""
            var appPath = finAppInfo.appPath
            val storeName = finAppInfo.finStoreConfig?.storeName.orEmpty()
            val isLocalAssetsApplet = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
            val packages = finAppInfo.packages

            val apiManager = host.finContext.packageManager

            // The unpack directory is derived from store, framework version and appId, the same
            // keys the stored record uses.
            val unzipDir = ActivityUtils.getUnzipDir(activity, storeName, frameworkVersion, appId)
            val unzipDirPath = unzipDir.absolutePath
            val resultDispatcher = ResultDispatcher(activity, callback)

            // Preload mode never unpacks an archive here; it only checks the package list and
            // keeps the framework copy current.
            if (apiManager.isPreloadEnabled()) {
                if (packages.isNullOrEmpty()) {
                    resultDispatcher(false, 13017,
                        activity.getString(R.string.fin_applet_package_json_null).orDefault())
                    return@runAsync
                }

                if (isLocalAssetsApplet) {
                    // Bundled applets are handed to the package manager together with
                    // resultDispatcher, which is used to report the outcome.
                    apiManager.initPackagesOf(packages, resultDispatcher)
                } else {
                    val needsDownload =
                        needsDownload(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            appMd5,
                            appFtpkgSha256,
                            storeName,
                            frameworkVersion,
                            true
                        )
                    // A stale record means the old directory is wiped and the framework is copied
                    // again. The record is then saved with subpackage mode true, so the next
                    // preload sync succeeds at once.
                    if (needsDownload) {
                        CommonFileUtils.deleteFile(unzipDirPath)
                        FrameworkUtils.copyFramework(activity, storeName, frameworkVersion, unzipDir)
                        UnzipInfoSaver.saveUnzippedInfo(
                            activity, appId, appType,
                            appVersion, appMd5, appFtpkgSha256,
                            storeName, frameworkVersion, true
                        )
                    }
                    resultDispatcher(true, null, null)
                }
                return@runAsync
            }

            val needsDownload =
                needsDownload(
                    activity,
                    appId,
                    appType,
                    appVersion,
                    appMd5,
                    appFtpkgSha256,
                    storeName,
                    frameworkVersion,
                    false
                )
            // A matching record means the files from the previous unpack are reused as they are.
            if (!needsDownload) {
                resultDispatcher(true, null, null)
                return@runAsync
            }

            // A bundled applet ships as appId plus ".zip" in assets. The stream is copied into the
            // local archive directory and appPath is pointed at the copy. On IOException appPath
            // becomes null, which ends in error 13015 below.
            if (isLocalAssetsApplet) {
                try {
                    val assetFileName = "$appId.zip"
                    val assetsInputStream: InputStream =
                        activity.assets.open(assetFileName)
                    appPath = ActivityUtils.getLocalArchiveDirPath(activity, finAppInfo) + assetFileName
                    CommonFileUtils.writeToFile(assetsInputStream, appPath!!)
                } catch (e: IOException) {
                    e.printStackTrace()
                    appPath = null
                }
            }

            // A null or blank path skips unpacking altogether and reports error 13015.
            appPath?.takeIf { it.isNotBlank() }?.also { packagePath ->

                val frameworkDir = apiManager.getFrameworkDir()
                // In both branches, progress 103 is sent before unpacking and 104 after, with the
                // archive file's byte length as a string.
                if (FtpkgFileManager.isEnabled(appId)) {
                    CommonFileUtils.deleteFile(unzipDirPath)
                    callback.onProgress(103, null)

                    // The archive path is built from store, appId, type, version and md5, followed
                    // by the archive name for this appId.
                    val unzipFilePath = "${buildStorePath(
                        activity, storeName, appId, appType, appVersion, appMd5
                    )}${getArchiveName(appId, true)}"
                    val unzipFile = File(unzipFilePath)

                    val unzipResult =
                        FtpkgFileManager.getSdkManager()
                            .makeDecompress(unzipFile.absolutePath, frameworkDir.absolutePath)
                    // Only a return value of 0 counts as success; any other value is reported as
                    // error 13004.
                    if (unzipResult == 0) {
                        callback.onProgress(
                            104,
                            File(packagePath).length().toString()
                        )
                        resultDispatcher(true, null, null)

                        UnzipInfoSaver.saveUnzippedInfo(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            appMd5,
                            appFtpkgSha256,
                            storeName,
                            frameworkVersion,
                            false
                        )
                    } else {
                        resultDispatcher(
                            false,
                            13004,
                            activity.getString(R.string.fin_applet_unzip_failed)
                        )
                    }
                } else {
                    // Both the unpack directory and the framework directory are cleared first, so
                    // no files from an earlier version remain.
                    CommonFileUtils.deleteFile(unzipDirPath)
                    if (frameworkDir.exists()) {
                        CommonFileUtils.deleteFile(frameworkDir.absolutePath)
                    }
                    // The framework goes in first; the applet's archive is unpacked over it.
                    FrameworkUtils.copyFramework(activity, storeName, frameworkVersion, unzipDir)
                    callback.onProgress(103, null)
                    // The archive is unpacked into the same directory as the framework, with a key
                    // digested from a fixed prefix joined to appId.
                    ZipUtils.unzip(packagePath, unzipDirPath,
                        HashUtils.digest("miniprogram$appId"),
                        callback = object : UnzipCallback {

                            override fun onFailure(errorMsg: String?) {
                                FLog.d("FinAppSyncManager", "onFailure : $errorMsg")
                                resultDispatcher(
                                    false,
                                    13004,
                                    activity.getString(R.string.fin_applet_unzip_failed)
                                )
                            }

                            override fun onSuccess() {
                                FLog.d("FinAppSyncManager", "onSuccess")
                                callback.onProgress(
                                    104,
                                    File(packagePath).length().toString()
                                )
                                resultDispatcher(true, null, null)

                                // The record is saved only after a successful unpack, so a failed
                                // unpack leaves needsDownload returning true next time.
                                UnzipInfoSaver.saveUnzippedInfo(
                                    activity,
                                    appId,
                                    appType,
                                    appVersion,
                                    appMd5,
                                    appFtpkgSha256,
                                    storeName,
                                    frameworkVersion,
                                    false
                                )
                            }

                        })
                }

            } ?: run {
                resultDispatcher(
                    false,
                    13015,
                    activity.getString(R.string.fin_applet_path_null).orDefault()
                )
            }
        }
    }

    /**
     * Turns a (success, code, message) call into a callback call on the UI thread, so background
     * code can report with a single function call.
     */
    class ResultDispatcher(
        private val activity: FragmentActivity,
        private val callback: FinSimpleCallback<Any?>
    ) : (Boolean, Int?, String?) -> Unit {
        override fun invoke(success: Boolean, code: Int?, message: String?) {
            activity.runOnUiThread {
                // A destroyed activity gets no callback at all.
                if (activity.isDestroyed) {
                    return@runOnUiThread
                }

                if (success) {
                    callback.onSuccess(null)
                } else {
                    // A failure missing either its code or its message is reported as -1 with an
                    // empty message.
                    if (code != null && message != null) {
                        callback.onError(code, message)
                    } else {
                        callback.onError(-1, "")
                    }
                }
            }
        }
    }
}
