package com.syvonix.lib.applet.utils

import java.io.File

object FileSizeUtils {
    /** The bytes a file takes, or all the files of a folder at any depth. */
    @JvmStatic
    fun getSize(file: File): Long = if (file.isDirectory) file.walkTopDown().filter { it.isFile }.sumOf { it.length() } else file.length()
}
