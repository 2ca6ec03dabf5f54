package com.syvonix.lib.applet.modules.ext

import java.io.File
import java.io.FileFilter

/** The files under [dir], at any depth, that [filter] accepts. */
internal fun collectFiles(dir: File, filter: FileFilter): List<File> =
    dir.walkTopDown().filter { it.isFile && filter.accept(it) }.toList()

/** Deletes each of [files]; null deletes nothing. */
internal fun deleteFiles(files: List<File>?) {
    files?.forEach { it.delete() }
}
