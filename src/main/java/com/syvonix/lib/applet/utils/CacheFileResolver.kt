package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileNotFoundException

/**
 * Gives a file of a folder its cache name: the file [name] of [dir] is copied to [fileName] in the
 * same folder once; a copy made earlier is reused.
 */
class CacheFileResolver {

    fun resolve(fileName: String, dir: String?, name: String): File {
        val target = File(dir, fileName)
        if (target.exists()) {
            return target
        }
        val source = File(dir, name)
        if (!source.isFile) {
            throw FileNotFoundException(source.path)
        }
        return source.copyTo(target)
    }
}
