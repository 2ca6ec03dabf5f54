/*
 * Keeps objects of one type as encoded JSON files under the app's files directory. The path is
 * root, then the subclass directory, then an optional suffix folder, then keyOf as the file name.
 * save serializes, encodes and writes, while readFile reads, decodes and parses, so encodeContent
 * and decodeContent must stay a matching pair. Subclasses supply directory, keyOf and parse, and
 * may override suffixOf or serialize. Most methods are @Synchronized on the store instance, so
 * those calls on one store run one at a time.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.SdkUtils
import java.io.File

abstract class FileStore<T>(private val context: Context) {

    val gson = gSon

    val root: String by lazy {
        "/" + ActivityUtils.getStoreDirName() + "/store"
    }

    abstract val directory: String

    @Synchronized
    open fun clear() {
        val file = File(context.filesDir, root + directory)
        // A missing directory means nothing was saved, so clear does nothing.
        if (!file.isDirectory) return
        CommonFileUtils.deleteFile(file.absolutePath)
    }

    @Synchronized
    fun encodeContent(content: String): String {
        return SdkUtils.getInstance().encodeContentBySM(content)
    }

    abstract fun keyOf(m: T): String

    open fun suffixOf(m: T): String? {
        return null
    }

    @Synchronized
    open fun loadByKey(key: String): T? {
        // An empty key yields null without touching the disk.
        if (key.isEmpty()) return null
        return readFile(getFile(key))
    }

    @Synchronized
    fun decodeContent(content: String): String {
        // Encrypted content is expected to start with the SM marker
        var enData = content
        // The marker is added only when absent, so content with or without it decodes the same
        // way.
        if (!enData.startsWith("__&SM&__")) {
            enData = "__&SM&__" + enData
        }
        return SdkUtils.getInstance().decodeContentBySM(enData)
    }

    @Synchronized
    open fun loadWithSuffix(key: String, suffix: String?) = readFile(getFile(key, suffix))

    fun getFile(key: String, suffix: String? = null): File {
        val tempKey = buildPath(key, suffix)
        return File(context.filesDir, root + "/" + tempKey)
    }

    // A suffix, when given, becomes a sub-directory holding the file
    private fun buildPath(key: String, suffix: String?) = if (suffix.isNullOrEmpty()) {
        "$directory/$key"
    } else {
        "$directory/$suffix/$key"
    }

    /**
     * Creates missing parent folders and an empty file so that writeText and appendText have a
     * target.
     */
    fun ensureFile(file: File) {
        if (file.parentFile?.exists() != true) {
            file.parentFile?.mkdirs()
        }

        if (!file.exists()) {
            file.createNewFile()
        }
    }

    @Synchronized
    open fun save(m: T) {
        // Any failure is logged and swallowed, so callers get no signal that the write failed.
        try {
            val file = getFile(keyOf(m), suffixOf(m))
            ensureFile(file)
            file.writeText(encodeContent(serialize(m)))
        } catch (ex: Exception) {
            FLog.e("FileStore", "save file error", ex)
        }
    }

    open fun serialize(m: T): String {
        return gson.toJson(m)
    }

    @Synchronized
    open fun loadAll(): List<T>? {
        val file = File(context.filesDir, root + directory)
        // Returns null when the directory is absent but an empty list when it exists with no
        // readable files, and the walk also descends into suffix folders.
        if (!file.isDirectory) return null
        val list = arrayListOf<T>()
        fun collect(f: File) {
            f.listFiles()?.forEach { item ->
                if (item.isDirectory) {
                    collect(item)
                } else {
                    readFile(item)?.let {
                        list.add(it)
                    }
                }
            }
        }
        collect(file)
        return list
    }

    @Synchronized
    open fun removeByName(name: String) {
        val file = File(context.filesDir, root + directory)
        if (!file.isDirectory) return

        fun collect(f: File) {
            f.listFiles()?.forEach { item ->
                if (item.isDirectory) {
                    collect(item)
                } else {
                    // Matches the exact file name at any depth, so the same key is removed under
                    // every suffix folder.
                    if (item.name == name) {
                        item.delete()
                    }
                }
            }
        }
        collect(file)
    }

    private fun readFile(file: File): T? {
        // Parse errors are not caught here and reach the caller.
        if (!file.exists() || file.isDirectory) return null

        val content = file.readText()
        return parse(decodeContent(content))
    }

    abstract fun parse(content: String): T

    companion object
}
