package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager.isEnabled
import com.syvonix.lib.applet.utils.CommonFileUtils.encodeFile as encodeToBase64
import com.syvonix.lib.applet.modules.ext.removeDots
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.FileUtils.extractFile as prepareLocalFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ImageDataResolver(private val appConfig: AppConfig, internal val pageCore: PageCore) {
    private val context: Context by lazy { pageCore.context }
    
    /**
     * 读取data中的图片src，并将图片的base64内容回传给页面
     */
    fun resolveImage(pageId: String?, data: String?) {
        // Each branch below answers through this notifier, either directly or from the loader's
        // callback.
        val notifier = ImageDataNotifier(this, pageId)
        if (data.isNullOrBlank()) {
            // data 不能为空
            notifier.invoke(null, null, null)
        } else {
            try {
                // Malformed JSON throws here and ends in the catch below, which sends an all-null
                // answer.
                val jsonData = JSONObject(data)
                // optString gives an empty string for a missing src, and the blank check then
                // answers with no type or data.
                val src = jsonData.optString("src")
                if (src.isNullOrBlank()) {
                    // src 不能为空
                    notifier.invoke(src, null, null)
                } else {
                    val suffix = src.removeDots()
                    when {
                        // Network URLs load asynchronously, so the result arrives later through
                        // ImageFileCallback.
                        URLUtil.isNetworkUrl(src) -> {
                            ImageLoader.get(context)
                                    .load(src, pageCore.host.finAppInfo, ImageFileCallback(notifier, src, suffix))
                        }
                        src.startsWith("finfile://") -> {
                            notifier.invoke(
                                    src,
                                    suffix,
                                    encodeToBase64(
                                            File(
                                                    AbsAppletDirProvider.convertFinFilePath(
                                                            context,
                                                            appConfig,
                                                            src
                                                    )
                                            )
                                    )
                            )
                        }
                        else -> {
                            // Other sources are taken as relative to the source path: src
                            // "/img/a.png" becomes sourcePath plus "img/a.png".
                            val sourcePath = appConfig.getMiniAppSourcePath(context)
                            val localFile = File(
                                    sourcePath + src.removePrefix(
                                            "/"
                                    )
                            )
                            // A path that resolves outside the source directory is answered with
                            // null data and is not read.
                            if (!isInsideDir(File(sourcePath), localFile)) {
                                notifier.invoke(src, suffix, null)
                                return
                            }
                            // When isEnabled holds for this app, prepareLocalFile runs first, so
                            // its work is done before the file is encoded.
                            if (isEnabled(appConfig.appId)) {
                                prepareLocalFile(pageCore.host, src)
                            }
                                notifier.invoke(
                                        src,
                                        suffix,
                                        encodeToBase64(localFile)
                                )
                        }
                    }
                }
            } catch (e: JSONException) {
                // 解析data失败
                e.printStackTrace()
                notifier.invoke(null, null, null)
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. With base /app, the file
     * /app/../x resolves to /x and fails. /appx/y also fails, because the prefix checked is /app/.
     * An IOException counts as outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            val filePath = file.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            filePath == basePath || filePath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

}
