/*
 * Creates a home-screen shortcut that reopens a released applet at a given page. A host-configured
 * handler class takes the whole job when present; otherwise Android O and later use
 * ShortcutManager and older versions use the androidx compat classes. Both built-in paths build
 * the same ACTION_VIEW intent keyed by appId, attach the cached avatar when it decodes, then show
 * ShortcutHintDialog. On O and later a shortcut with the same id is updated instead of pinned
 * again.
 */
package com.syvonix.lib.applet.modules.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.graphics.drawable.IconCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.BitmapUtils
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat

/**
 * 桌面快捷方式创建工具类
 */
object ShortcutHelper {

    /**
     * 添加到桌面
     */
    @JvmStatic
    fun addShortcut(
        activity: FinAppHomeActivity,
        info: FinAppInfo,
        pagePath: String,
        shortcutInfo: CustomShortcutInfo?
    ) {
        // Any link in this config chain may be null; a non-empty class name replaces the built-in
        // paths entirely.
        val className = activity.host?.finContext?.finAppConfig?.shortcutHandlerClass
        if (!className.isNullOrEmpty()) {
            var handler: ShortcutHandler? = null
            try {
                // The class needs a public no-argument constructor and must implement
                // ShortcutHandler; on any failure the error is logged, handler stays null and no
                // shortcut is added.
                val clazz = Class.forName(className)
                handler = clazz.newInstance() as ShortcutHandler
            } catch (e: Exception) {
                FLog.w("ShortcutHelper", null, e)
            }
            handler?.addToDesktop(activity, info, pagePath)
        } else {
            val isAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            if (isAndroidO) {
                addPinnedShortcut(activity, info, pagePath, shortcutInfo)
            } else {
                addCompatShortcut(activity, info, pagePath, shortcutInfo)
            }
        }
    }

    /**
     * Returns null below API 25; otherwise scans the app's pinned shortcuts for an exact id match.
     */
    private fun findPinnedShortcut(context: Context, id: String): ShortcutInfo? {
        val isAndroidNMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
        if (isAndroidNMr1) {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            val shortcuts = shortcutManager.pinnedShortcuts
            shortcuts.forEach {
                if (it.id == id) {
                    return it
                }
            }
        }
        return null
    }

    private fun isShortcutExists(context: Context, id: String): Boolean {
        val info = findPinnedShortcut(context, id)
        return if (info == null) {
            // 查询 Launcher3 桌面收藏中同名的快捷方式
            val uri = Uri.parse("content://com.android.launcher3.settings/favorites?notify=true")
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(uri, null, "title=?", arrayOf(id), null)
            return (cursor?.count ?: 0).also {
                cursor?.close()
            } > 0
        } else {
            true
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun addPinnedShortcut(
        context: Context,
        info: FinAppInfo,
        pagePath: String,
        shortcutInfo: CustomShortcutInfo?
    ) {
        // Any appType other than "release", or a blank title, returns with no shortcut and no
        // dialog; this check also keeps the appTitle!! calls below from throwing.
        if (info.appType != "release" || info.appTitle.isNullOrBlank()) {
            return
        }

        var icon: Icon? = null
        try {
            // If there is no cached avatar file or it cannot be decoded, the shortcut is built
            // without an icon; exceptions end the same way.
            val file = ImageLoader.get(context).getDiskCacheFile(info.appAvatar ?: "")
            BitmapFactory.decodeFile(file.absolutePath)?.let {
                val compressBitmap = BitmapUtils.compress(it, 100 * 1024)
                icon = Icon.createWithBitmap(compressBitmap)
            }
        } catch (ignored: Exception) {
        }
        // With pagePath "pages/a?b=1" and no apiServer, the path part becomes "pages/a%3Fb%3D1"
        // and apiServer is empty, since only '/' is kept for the path.
        val apiServer = info.finStoreConfig?.apiServer

        // Default form: "<scheme>://applet/appid/<appId>?path=<pagePath>&apiServer=<apiServer>".
        // pagePath and apiServer are URL-encoded except for '/' and ':', and a missing apiServer
        // becomes empty.
        val intentUrl =
            shortcutInfo?.schema ?: "${context.getString(R.string.fin_applet_router_url_scheme)}://applet/appid/${info.appId
                ?: ""}?path=${Uri.encode(pagePath, "/")}&apiServer=${Uri.encode(apiServer ?: "", ":/")}"

        // schema and activityClassName override independently, and the component always resolves
        // inside this app's package.
        val finAppHomeActivityName = shortcutInfo?.activityClassName
                ?: "com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity"

        val intent = Intent()
        intent.component = ComponentName(context.packageName, finAppHomeActivityName)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(intentUrl)
        try {
            // appId is the shortcut id, the same key isShortcutExists checks, so adding one applet
            // twice reuses one shortcut.
            val scInfo = ShortcutInfo.Builder(context, info.appId ?: "")
                .also {
                    if (icon != null) {
                        it.setIcon(icon)
                    }
                }.setIntent(intent)
                .setLongLabel(info.appTitle!!)
                .setShortLabel(info.appTitle!!)
                .build()

            val isShortcutExists = isShortcutExists(context, info.appId ?: "")
            val mShortcutManager = context.getSystemService(ShortcutManager::class.java)
            // An existing shortcut is refreshed without a pin prompt; otherwise the launcher is
            // asked to pin with no callback. The boolean result is not read, so the hint dialog
            // shows in both branches.
            if (isShortcutExists) {
                mShortcutManager.updateShortcuts(listOf(scInfo))
            } else {
                mShortcutManager.requestPinShortcut(scInfo, null)
            }
            showHintDialog(context, info)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same checks, icon and intent as addPinnedShortcut, built with androidx compat types, but
     * with no existence check before requesting a pin.
     */
    private fun addCompatShortcut(
        context: Context,
        info: FinAppInfo,
        pagePath: String,
        shortcutInfo: CustomShortcutInfo?
    ) {

        if (info.appType != "release" || info.appTitle.isNullOrBlank()) {
            return
        }

        var iconCompat: IconCompat? = null

        try {
            val file = ImageLoader.get(context).getDiskCacheFile(info.appAvatar ?: "")
            BitmapFactory.decodeFile(file.absolutePath)?.let {
                val compressBitmap = BitmapUtils.compress(it, 100 * 1024)
                iconCompat = IconCompat.createWithBitmap(compressBitmap)
            }
        } catch (ignored: Exception) {
        }
        val apiServer = info.finStoreConfig?.apiServer

        val intentUrl =
            shortcutInfo?.schema ?: "${context.getString(R.string.fin_applet_router_url_scheme)}://applet/appid/${info.appId
                ?: ""}?path=${Uri.encode(pagePath, "/")}&apiServer=${Uri.encode(apiServer ?: "", ":/")}"

        val finAppHomeActivityName = shortcutInfo?.activityClassName
                ?: "com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity"

        val intent = Intent()
        intent.component = ComponentName(context.packageName, finAppHomeActivityName)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(intentUrl)


        try {
            val scInfo = ShortcutInfoCompat.Builder(context, info.appId ?: "")
                .also {
                    if (iconCompat != null) {
                        it.setIcon(iconCompat)
                    }
                }.setIntent(intent)
                .setLongLabel(info.appTitle!!)
                .setShortLabel(info.appTitle!!)
                .build()
            ShortcutManagerCompat.requestPinShortcut(context, scInfo, null)
            showHintDialog(context, info)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showHintDialog(context: Context, info: FinAppInfo) {
        ShortcutHintDialog(context, info)
            .also {
                it.show()
            }
    }
}
