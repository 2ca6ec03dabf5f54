package com.syvonix.lib.applet.utils

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * The host app's name and version.
 */
object AppInfoUtils {
    @JvmStatic
    fun getAppName(context: Context): String? = try {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getVersionName(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** The host app's version code, as text. */
    @JvmStatic
    fun getHostVersionCode(context: Context): String? = try {
        androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** The version name of the app this process runs, or null before it has started. */
    @JvmStatic
    fun getAppVersion(): String? {
        val application = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Application
        } catch (e: Exception) {
            null
        }
        return application?.let { getVersionName(it) }
    }

    /** Whether [obj]'s class overrides [methodName] of the topmost class that declares it. */
    @JvmStatic
    fun isMethodImplemented(obj: Any?, methodName: String): Boolean {
        val declaring = generateSequence(obj?.javaClass as Class<*>?) { it.superclass }
            .filter { c -> c.declaredMethods.any { it.name == methodName } }
            .toList()
        return declaring.size > 1
    }
}
