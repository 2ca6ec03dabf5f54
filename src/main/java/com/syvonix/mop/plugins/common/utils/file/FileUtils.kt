package com.syvonix.mop.plugins.common.utils.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The recorders' file helpers. */
object FileUtils {
    /** Makes the folder if it is missing; false when it can't be made or a file stands there. */
    fun ensureDir(path: String): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    fun formatNow(format: SimpleDateFormat): String = format.format(Date())
}
