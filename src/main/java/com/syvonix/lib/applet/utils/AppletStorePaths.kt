package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import java.io.File

/** An applet's folder in a store: <root>/<store>/<appId>. */
fun getAppletStoreDir(context: Context, storeName: String, appId: String): File =
    File(ActivityUtils.getAppletRootDir(context), "$storeName/$appId")

/** Where an applet's package archives are kept: <applet folder>/archives. */
fun Context.getAppletPath(info: FinAppInfo): String =
    File(getAppletStoreDir(this, info.finStoreConfig?.storeName.orEmpty(), info.appId.orEmpty()), "archives").absolutePath

/** Where an applet is unpacked on a framework version: <root>/<store>/<framework version>/<appId>. */
fun Context.getAppletDir(storeName: String, frameworkVersion: String?, appId: String): File =
    File(ActivityUtils.getAppletRootDir(this), "$storeName/${frameworkVersion.orEmpty()}/$appId")

/** Where one version of an applet is kept: <applet folder>/<type>/<version>/<fileMd5>/ (with the slash). */
fun buildStorePath(
    context: Context,
    storeName: String,
    appId: String,
    appType: String,
    version: String,
    fileMd5: String?
): String = File(getAppletStoreDir(context, storeName, appId), "$appType/$version/${fileMd5.orEmpty()}").absolutePath + "/"

/** A whole applet's archive name: <appId>.zip, or <appId>.ftpkg.z for an ftpkg. */
fun getArchiveName(appId: String, isFtpkg: Boolean): String =
    if (isFtpkg) "$appId.ftpkg.z" else "$appId.zip"

fun File.getFileMd5(): String = CommonFileUtils.getFileMd5(this)

fun File.getFtpkgSha256(): String = CommonFileUtils.getFileSha256(this)
