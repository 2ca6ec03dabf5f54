/*
 * Keeps a list of items in a single file named data, which it rewrites whole or extends at the
 * end. Edits such as upsert, removeById and updateAll load the whole list through loadItems,
 * change it in memory and write it back with saveAll, so every change costs a full rewrite.
 * Subclasses supply parseItem and idOf.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog

// Each line of the file holds one encoded item
abstract class LineFileStore<T>(
    context: Context,
) : FileStore<List<T>>(context) {

    private val defaultFileName = "data"

    /**
     * Used by the inherited loadByKey and loadAll, which decode the whole file before this split,
     * whereas loadList decodes each line separately.
     */
    override fun parse(content: String): List<T> {
        val lines = content.split("\n").filter { it.isNotEmpty() }
        return lines.mapNotNull { parseItem(it) }
    }

    abstract fun parseItem(content: String): T?

    override fun keyOf(m: List<T>): String {
        return defaultFileName
    }

    @Synchronized
    open fun saveAll(list: List<T>) {
        try {
            val file = getFile(keyOf(list))
            ensureFile(file)
            // Each item is encoded on its own line, and the trailing newline lets append start a
            // fresh line. Two items give "E1\nE2\n", and an empty list gives "\n".
            file.writeText(list.joinToString("\n") { encodeContent(serializeItem(it)) } + "\n")
        } catch (ex: Exception) {
            FLog.e("FileStore", "save error", ex)
        }
    }

    @Synchronized
    open fun loadList(fileName: String): List<T>? {
        val file = getFile(fileName)
        if (!file.exists()) return null
        // Blank lines are skipped, and lines that parseItem turns into null are dropped from the
        // result.
        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { parseItem(decodeContent(it)) }
    }

    override fun serialize(m: List<T>): String {
        return m.joinToString("\n") { gson.toJson(it) }
    }

    @Synchronized
    fun mergeAll(items: List<T>) {
        val list = loadItems().orEmpty().toMutableList()
        // Drops every stored item whose id matches one in items, then rewrites the file.
        list.removeAll { item -> items.any { idOf(it) == idOf(item) } }
        saveAll(list)
    }

    abstract fun idOf(m: T): String

    open fun serializeItem(m: T): String = gson.toJson(m)

    @Synchronized
    fun updateAll(function: (T) -> Boolean) {
        val list = loadItems().orEmpty().toMutableList()
        // Removes each item the predicate accepts.
        list.removeAll(function)
        saveAll(list)
    }

    @Synchronized
    open fun append(m: T) {
        try {
            val file = getFile(defaultFileName)
            ensureFile(file)
            val content = gson.toJson(m)
            file.appendText(encodeContent(content) + "\n")
        } catch (ex: Exception) {
            FLog.e("FileStore", "append error", ex)
        }
    }

    @Synchronized
    open fun clearFile() {
        removeByName(defaultFileName)
    }

    @Synchronized
    open fun loadItems(): List<T>? {
        return loadList(defaultFileName)
    }

    @Synchronized
    fun upsert(m: T) {
        val list = loadItems().orEmpty().toMutableList()
        // The replaced item moves to the end: with ids A, B, C, upserting B gives A, C, B.
        list.removeAll { idOf(it) == idOf(m) }
        list.add(m)
        saveAll(list)
    }

    @Synchronized
    fun removeById(id: String) {
        val list = loadItems().orEmpty().toMutableList()
        list.removeAll { idOf(it) == id }
        saveAll(list)
    }
}
