/*
 * Resolves a cache file by passing the stored fileName with the file's parent directory and name
 * to a new CacheFileResolver.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.utils.CacheFileResolver
import java.io.File

internal class CacheFileMapper(
    private val fileName: String
) {

    fun mapToCacheFile(file: File): File {
        return CacheFileResolver().resolve(fileName, file.parent, file.name)
    }

}
