/*
 * Callable that, when run, maps the given file to its cache file through the supplied mapper.
 */
package com.syvonix.lib.applet.canvas.draw

import java.io.File
import java.util.concurrent.Callable

internal class CacheFileCallable<V>(
    private val mapper: CacheFileMapper,
    private val file: File
) : Callable<File> {

    override fun call(): File {
        return mapper.mapToCacheFile(file)
    }

}
