package com.syvonix.lib.applet.api.file

import android.system.Os
import android.util.Base64

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.network.SslSocketUtil
import com.syvonix.lib.applet.utils.FileUtils

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

/**
 * Character pool for generateFd; descriptors are built from these letters and digits by index.
 */
private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

class FileSystemManager(
    private val host: Host
) {
    companion object {
        /**
         * Held in the companion, so one prefix checker is shared by every manager instance and can
         * be used without one.
         */
        val permissions = PathPermissions()
    }

    /**
     * Maps each descriptor to its open handle and is owned by this manager. Entries are added only
     * by doOpen and removed only by closeFile, so a descriptor from another manager instance is
     * reported as a bad file descriptor.
     */
    private val openFiles = HashMap<String, OpenFile>()

    class PathPermissions {
        fun isUserPath(path: String): Boolean {
            return path == "finfile://usr" || path.startsWith("finfile://usr/")
        }

        fun isTempPath(path: String): Boolean {
            return path == "finfile://temp" || path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
        }

        fun isStorePath(path: String): Boolean {
            return path == "finfile://store" || path.startsWith("finfile://store/") || path.startsWith("finfile://store_")
        }
    }

    /**
     * One open handle: the flag it was opened with, the resolved device path and the virtual path
     * the applet supplied. The RandomAccessFile is created in init, so constructing an OpenFile
     * opens the file.
     */
    inner class OpenFile(
        val flag: String,
        val localPath: String,
        val filePath: String
    ) {

        val file: RandomAccessFile?

        init {
            // Every flag except "r" needs write access, so all of them map to "rw".
            // RandomAccessFile in "rw" mode creates a missing file, which is how the "w" and "x"
            // flags end up creating one after doOpen's checks.
            val mode = when (flag) {
                "a", "w", "a+", "as", "ax", "r+", "w+", "wx", "as+", "ax+", "wx+" -> "rw"
                else -> "r"
            }
            // A directory gets no stream, so file is null; read and write check isDirectory before
            // they touch the stream.
            file = if (File(localPath).isDirectory) null else RandomAccessFile(localPath, mode)
        }
    }

    /**
     * Callers treat an empty result as an unresolvable path and fail with their own message.
     */
    private fun resolveLocalPath(path: String): String {
        return host.appConfig.getLocalFileAbsolutePath(host.activity, path)
    }

    // Random 16-character descriptor
    private fun generateFd(): String {
        val sb = StringBuilder()
        // Builds sixteen characters, each picked independently at random from ALPHABET. Uniqueness
        // is not guaranteed here; doOpen's retry loop enforces it.
        for (i in 0..15) {
            val index = Random.nextInt(0, 61)
            sb.append(ALPHABET[index])
        }
        return sb.toString()
    }

    private fun closeFile(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val fd = json.optString("fd")
        // The descriptor is dropped from the map before closing, so even if close throws, the
        // descriptor is gone and a second close reports bad file descriptor.
        val openFile = openFiles.remove(fd)
        if (openFile == null) {
            return false to apiFail(api, "bad file descriptor")
        }
        try {
            // A failed close is only logged, and the call still reports success. A directory
            // handle has no stream, so nothing is closed.
            openFile.file?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true to apiOk(api)
    }

    /**
     * Same flag set that OpenFile maps to a mode, plus "r"; doOpen rejects anything else before
     * creating a handle.
     */
    private fun isValidFlag(flag: String): Boolean {
        return when (flag) {
            "a", "r", "w", "a+", "as", "ax", "r+", "w+", "wx", "as+", "ax+", "wx+" -> true
            else -> false
        }
    }

    /**
     * Validates the virtual path and flag, applies the flag's existence rules to the device file,
     * then registers an OpenFile under a fresh descriptor returned as "fd". Any exception,
     * including a failure in the RandomAccessFile constructor, becomes an apiFail response.
     */
    private fun doOpen(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        try {
            val filePath = json.optString("filePath")
            val flag = json.optString("flag", "r")
            // Opening is allowed under the usr, temp and store prefixes; any other path is
            // reported as not found rather than as a permission error.
            if (!permissions.isUserPath(filePath) && !permissions.isTempPath(filePath) && !permissions.isStorePath(filePath)) {
                return false to apiFail(api, "no such file or directory, open $filePath")
            } else if (!isValidFlag(flag)) {
                return false to apiFail(api, "invalid flag \"$flag\"")
            }

            val localPath = resolveLocalPath(filePath)
            if (localPath.isEmpty()) {
                return false to apiFail(api, "no such file or directory, open $filePath")
            }
            val file = File(localPath)
            val parent = file.parentFile
            // The parent directory must already exist; open never creates directories.
            if (parent == null || !parent.exists()) {
                return false to apiFail(api, "no such file or directory, open $filePath")
            }

            // Existence rules by flag: the "r" variants need the file, the "w" variants empty an
            // existing file, the "a" and "as" variants create it, and the "x" variants refuse an
            // existing file.
            when (flag) {
                "r", "r+" -> {
                    if (!file.exists()) {
                        return false to apiFail(api, "no such file or directory \"$filePath\"")
                    }
                }
                "w", "w+" -> {
                    if (file.exists()) {
                        // Writing an empty array empties the file before the handle is created; a
                        // missing file is left to the "rw" RandomAccessFile to create.
                        file.writeBytes(ByteArray(0))
                    }
                }
                "a", "a+", "as", "as+" -> {
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                }
                "ax", "wx", "ax+", "wx+" -> {
                    if (file.exists()) {
                        return false to apiFail(api, "file already exists, open \"$filePath\"")
                    }
                }
            }

            // Regenerates until the descriptor is not already in openFiles, so an existing handle
            // is never overwritten.
            var fd = generateFd()
            while (openFiles.containsKey(fd)) {
                fd = generateFd()
            }
            // The virtual path is kept alongside the device path because later calls check
            // permissions on filePath, while fstat stats localPath.
            openFiles[fd] = OpenFile(flag, localPath, filePath)
            return true to apiOk(api).apply { put("fd", fd) }
        } catch (e: Exception) {
            // A full disk is recognised only by the IOException message text and reported as a
            // storage limit error; other failures pass their message through.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return false to apiFail(api, "the maximum size of the file storage limit is exceeded")
            }
            return false to apiFail(api, e.message ?: "Unknown error")
        }
    }

    /**
     * Resizes a file by virtual path and is allowed only under the usr prefix. Growing appends
     * zero bytes and shrinking rewrites the kept prefix: a 10-byte file with length 4 keeps its
     * first 4 bytes, and with length 16 it gains 6 zero bytes.
     */
    private fun doTruncate(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = json.optString("filePath")
        // optLong gives 0 when "length" is absent, so a request without it empties the file.
        val length = json.optLong("length")
        if (length < 0) {
            return false to apiFail(api, "illegal length \"$length\"")
        }
        if (!permissions.isUserPath(filePath)) {
            return false to apiFail(api, "permission denied, open $filePath")
        }
        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(api, "permission denied, open $filePath")
        }
        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return false to apiFail(api, "no such file or directory, open $filePath")
        }

        if (!file.exists()) {
            return false to apiFail(api, "no such file or directory, open $filePath")
        }

        if (file.isDirectory) {
            return false to apiFail(api, "illegal operation on a directory, open \"$filePath\"")
        }

        try {
            if (file.length() < length) {
                file.appendBytes(ByteArray((length - file.length()).toInt()))
            } else {
                val bytes = file.readBytes()
                // Shrinking reads the whole file into memory and writes back the first length
                // bytes. copyOf also covers the equal-length case, where the content is rewritten
                // unchanged.
                file.writeBytes(bytes.copyOf(length.toInt()))
            }
            return true to apiOk(api)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return false to apiFail(api, "the maximum size of the file storage limit is exceeded")
            }
            return false to apiFail(api, e.message ?: "Unknown error")
        }
    }

    /**
     * Performs the same resize as doTruncate, but takes the path from an open descriptor. The
     * resize goes through java.io.File on the re-resolved path, not through the handle's
     * RandomAccessFile.
     */
    private fun doFtruncate(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val fd = json.optString("fd")
        val length = json.optLong("length")
        val openFile = openFiles[fd]

        if (openFile == null) {
            return false to apiFail(api, "bad file descriptor")
        }

        if (length < 0) {
            return false to apiFail(api, "illegal length \"$length\"")
        }

        val filePath = openFile.filePath
        // Permission is checked on the handle's virtual path, so a handle opened under temp or
        // store can be opened and read but not truncated.
        if (!permissions.isUserPath(filePath)) {
            return false to apiFail(api, "permission denied, open $filePath")
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(api, "permission denied, open $filePath")
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return false to apiFail(api, "no such file or directory, open $filePath")
        }

        if (!file.exists()) {
            return false to apiFail(api, "no such file or directory, open $filePath")
        }

        if (file.isDirectory) {
            return false to apiFail(api, "illegal operation on a directory, open \"$filePath\"")
        }

        try {
            if (file.length() < length) {
                file.appendBytes(ByteArray((length - file.length()).toInt()))
            } else {
                val bytes = file.readBytes()
                file.writeBytes(bytes.copyOf(length.toInt()))
            }
            return true to apiOk(api)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return false to apiFail(api, "the maximum size of the file storage limit is exceeded")
            }
            return false to apiFail(api, e.message ?: "Unknown error")
        }
    }

    /**
     * Reads up to length bytes into a zeroed buffer of arrayBufferLength bytes, starting at
     * offset, and returns the whole buffer as base64 with the count in bytesRead. For example,
     * with arrayBufferLength 8, offset 2, length 4 and at least four bytes left, bytes 2 to 5 are
     * filled, the other four stay zero, and bytesRead is 4.
     */
    private fun doRead(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val fd = json.optString("fd")
        val arrayBufferLength = json.optInt("arrayBufferLength")
        val offset = json.optInt("offset")
        val length = json.optInt("length")
        val position = json.optLong("position")

        val openFile = openFiles[fd] ?: return false to apiFail(api, "bad file descriptor")
        if (arrayBufferLength < 0) {
            return false to apiFail(api, "The value of \"arrayBufferLength\" is out of range.")
        }

        if (offset < 0) {
            return false to apiFail(api, "The value of \"offset\" is out of range.")
        }

        if (length < 0) {
            return false to apiFail(api, "The value of \"length\" is out of range.")
        }

        if (position < 0) {
            return false to apiFail(api, "The value of \"position\" is out of range.")
        }

        val filePath = openFile.filePath
        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(api, "permission denied")
        }
        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return false to apiFail(api, "no such file or directory, read $filePath")
        }
        if (file.isDirectory) {
            return false to apiFail(api, "illegal operation on a directory, read \"$filePath\"")
        }

        val flag = openFile.flag
        // Only "r" and the "+" flags may read; "w", "a", "as", "ax" and "wx" handles are
        // write-only.
        if (flag != "r" && flag != "r+" && flag != "w+" && flag != "a+" && flag != "wx+" && flag != "ax+" && flag != "as+") {
            return false to apiFail(api, "operation not permitted, read")
        }

        // The values are summed as Long so that two large Int values cannot overflow past the
        // check. Offset plus length may equal the buffer size but not exceed it.
        if (offset.toLong() + length.toLong() > arrayBufferLength.toLong()) {
            return false to apiFail(api, "The value of \"length\" or \"offset\" is out of range.")
        }

        try {
            val arrayBuffer = ByteArray(arrayBufferLength)
            val result = apiOk(api)
            val raFile = openFile.file
            // A zero length still returns an all-zero buffer of the requested size, without moving
            // the file pointer.
            if (length == 0) {
                result.putOpt("bytesRead", 0)
                result.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            } else {
                // Without "position", the read continues from the handle's current pointer, which
                // earlier reads and writes have advanced; with it, the pointer is moved first.
                if (json.has("position") && raFile != null) {
                    raFile.seek(position)
                }
                // A null stream counts as end of file, and the -1 that end of file returns is
                // reported as 0 bytes read.
                val read = raFile?.read(arrayBuffer, offset, length) ?: -1
                result.putOpt("bytesRead", if (read != -1) read else 0)
                result.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            }

            return true to result
        } catch (e: OutOfMemoryError) {
            return false to apiFail(api, "The value of \"arrayBufferLength\" is out of range.")
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(api)
        }
    }

    /**
     * Decodes "data" with the requested encoding, then writes all the resulting bytes through the
     * handle and answers with bytesWritten. Writing requires a usr path and any flag other than
     * "r".
     */
    private fun doWrite(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val fd = json.optString("fd")
        val data = json.optString("data")
        val offset = json.optLong("offset")
        val length = json.optLong("length")
        val encoding = json.optString("encoding")
        val position = json.optLong("position")

        val openFile = openFiles[fd] ?: return false to apiFail(api, "bad file descriptor")

        if (offset < 0) {
            return false to apiFail(api, "The value of \"offset\" is out of range.")
        }

        if (length < 0) {
            return false to apiFail(api, "The value of \"length\" is out of range.")
        }

        if (position < 0) {
            return false to apiFail(api, "The value of \"position\" is out of range.")
        }

        val filePath = openFile.filePath
        // Write permission comes from the virtual path recorded at open, so a temp or store handle
        // opened with a write flag is still refused here.
        if (!permissions.isUserPath(filePath)) {
            return false to apiFail(api, "permission denied")
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(api, "permission denied")
        }
        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return false to apiFail(api, "no such file or directory, write $filePath")
        }
        if (file.isDirectory) {
            return false to apiFail(api, "illegal operation on a directory, write \"$filePath\"")
        }

        // The encoding is matched before the flag check, so an unknown encoding is reported even
        // on a read-only handle. Offset and length apply only to "binary"; the other encodings
        // write the whole decoded data.
        val bytes = when (encoding) {
            "utf-8", "utf8", "ascii", "latin1" -> {
                val charset = toCharset(encoding) ?: return false to apiFail(api, "invalid coding $encoding")
                data.toByteArray(charset)
            }
            "base64" -> Base64.decode(data, Base64.NO_WRAP)
            "binary" -> {
                // "binary" data arrives base64-encoded and is then sliced. With 10 decoded bytes,
                // offset 3 and length 4 write bytes 3 to 6, offset 3 and length 0 write bytes 3 to
                // 9, and an offset of 10 or more fails.
                val bs = Base64.decode(data, Base64.NO_WRAP)
                if (bs.size <= offset) {
                    return false to apiFail(api, "the value of \"offset\" is out of range")
                }
                if (length > 0) {
                    if (bs.size - offset < length) {
                        return false to apiFail(api, "the value of \"length\" is out of range")
                    }
                    bs.copyOfRange(offset.toInt(), bs.size).copyOf(length.toInt())
                } else {
                    bs.copyOfRange(offset.toInt(), bs.size)
                }
            }
            "hex" -> SslSocketUtil.hexToBytes(data)
            "ucs2", "ucs-2", "utf16le", "utf-16le" -> data.toByteArray(Charsets.UTF_16LE)
            else -> return false to apiFail(api, "invalid coding $encoding")
        }

        if (openFile.flag == "r") {
            return false to apiFail(api, "operation not permitted, write")
        }

        try {
            val raFile = openFile.file
            // Every "a" flag seeks to the current end before each write, so appends ignore
            // "position"; other flags write at the given position or at the current pointer.
            if (openFile.flag.startsWith("a")) {
                raFile?.seek(file.length())
            } else {
                if (json.has("position") && raFile != null) {
                    raFile.seek(position)
                }
            }
            raFile?.write(bytes)
            val result = apiOk(api)
            result.putOpt("bytesWritten", bytes.size)
            return true to result
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(api)
        }
    }

    /**
     * Stats a path, trying getCachedStats first and only then the device file. A non-recursive
     * request returns one stats object; a recursive request on a directory returns an array of
     * path and stats entries that starts with "/".
     */
    private fun doStat(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val path = json.optString("path")
        val recursiveStr = json.optString("recursive", "")
        // Any value other than "false", "null" or empty turns recursion on, so "true", "1" and
        // even "no" all count.
        val recursive = !(recursiveStr == "false"
                || recursiveStr == "null"
                || recursiveStr.isEmpty())

        // Cached stats win whenever FileUtils can describe the path; failures there fall through
        // to the local file lookup.
        getCachedStats(api, path, recursive)?.let { return true to it }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return false to apiFail(api, "permission denied, open $path")
        }

        val file = File(localPath)
        if (!file.exists()) {
            return false to apiFail(api, "no such file or directory $path")
        }

        val result = apiOk(api)
        if (recursive && file.isDirectory) {
            val stats = JSONArray()
            stats.put(JSONObject().apply {
                put("path", "/")
                put("stats", statPath(localPath))
            })
            // The root entry is added first, then collectStats adds only the regular files below
            // it; subdirectories get no entry of their own in this branch.
            val arr = file.collectStats(localPath)
            val arrLen = arr.length()
            for (i in 0 until arrLen) {
                stats.put(arr[i])
            }
            result.putOpt("stats", stats)
        } else {
            result.putOpt("stats", statPath(localPath))
        }

        return true to result
    }

    // Stats of all files below this directory, with paths relative to the given root
    private fun File.collectStats(path: String): JSONArray {
        val result = JSONArray()
        if (isDirectory) {
            val files = listFiles()
            files?.let {
                for (file in it) {
                    val sub = file.collectStats(path)
                    val len = sub.length()
                    for (i in 0 until len) {
                        result.put(sub[i])
                    }
                }
            }
        } else {
            result.put(JSONObject().apply {
                val sub = this@collectStats.absolutePath
                // Strips the root and the separator after it: with root "/data/app/x" and file
                // "/data/app/x/a/b.txt" the result is "a/b.txt", stored as "/a/b.txt". This relies
                // on the root being the same absolute path that listFiles produces.
                val relativePath = sub.substring(path.length + 1)
                putOpt("path", if (relativePath.startsWith("/")) relativePath else "/$relativePath")
                putOpt("stats", statPath(sub))
            })
        }
        return result
    }

    /**
     * Builds a stats object from Os.stat plus java.io.File type checks. If stat fails, the error
     * is logged and an empty object is returned instead of throwing.
     */
    private fun statPath(path: String): JSONObject {
        return JSONObject().apply {
            try {
                val stats = Os.stat(path)
                putOpt("mode", stats.st_mode)
                putOpt("size", stats.st_size)
                putOpt("lastAccessedTime", stats.st_atime)
                putOpt("lastModifiedTime", stats.st_mtime)
                val file = File(path)
                putOpt("isFile", file.isFile)
                putOpt("isDirectory", file.isDirectory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds stats from the host's file info JSON instead of the disk, returning null on any
     * failure so that doStat falls back to Os.stat. An entry with "files" is a directory; any
     * other entry is a file whose size comes from the info. Both use the local file's modification
     * time for the access and modification times.
     */
    private fun getCachedStats(api: String, path: String, recursive: Boolean): JSONObject? {
        try {
            val fileInfo = FileUtils.getFileInfoJson(host, path)
            val filePath = FileUtils.resolveFilePath(host.activity, path, host.appConfig) ?: return null
            val localPath = FileUtils.getRealPath(host, filePath) ?: return null
            // lastModified is in milliseconds, so dividing by 1000 gives seconds; 1500 ms becomes
            // 1.
            val lastModifiedTime = File(localPath).lastModified() / 1000
            val result = apiOk(api)
            val localInfo = JSONObject(fileInfo)
            val stats: Any
            if (localInfo.has("files")) {
                // Only the recursive case walks the file tree; otherwise a directory gets one
                // fixed stats object with the same mode value StatsBuilder uses.
                if (recursive) {
                    stats = StatsBuilder.buildStats(localInfo, lastModifiedTime)
                } else {
                    stats = JSONObject().apply {
                        putOpt("mode", 16676)
                        putOpt("size", 0)
                        putOpt("lastAccessedTime", lastModifiedTime)
                        putOpt("lastModifiedTime", lastModifiedTime)
                        putOpt("isFile", false)
                        putOpt("isDirectory", true)
                    }
                }
            } else {
                stats = JSONObject().apply {
                    putOpt("mode", 33060)
                    putOpt("size", localInfo.opt("size"))
                    putOpt("lastAccessedTime", lastModifiedTime)
                    putOpt("lastModifiedTime", lastModifiedTime)
                    putOpt("isFile", true)
                    putOpt("isDirectory", false)
                }
            }
            result.putOpt("stats", stats)
            return result
        } catch (e: Exception) {
        }
        return null
    }

    object StatsBuilder {
        /**
         * Flattens the nested "files" tree into a pre-order array: "/" first, then each entry with
         * a slash-joined path, each directory before its children. For
         * {"files":{"a":{"files":{"b":{"size":3}}}}} the paths are "/", "/a" and "/a/b".
         */
        fun buildStats(json: JSONObject, time: Long): JSONArray {
            fun appendStats(path: String, json: JSONObject, result: JSONArray) {
                if (json.has("files")) {
                    result.put(
                        JSONObject().put("path", path)
                            .put("stats", JSONObject()
                                .put("mode", 16676)
                                .put("size", 0)
                                .put("lastAccessedTime", time)
                                .put("lastModifiedTime", time)
                                .put("isFile", false)
                                .put("isDirectory", true))
                    )
                    val files = json.getJSONObject("files")
                    for (key in files.keys()) {
                        // Child paths are built from the parent path, so keys nest as "/a/b"; the
                        // top-level loop starts them with "/".
                        val subPath = path + "/" + key
                        val subJson = files.getJSONObject(key)
                        appendStats(subPath, subJson, result)
                    }
                } else {
                    // getInt("size") throws when a file entry has no size, and getCachedStats
                    // catches that and returns null.
                    result.put(
                        JSONObject().put("path", path)
                            .put("stats", JSONObject()
                                .put("mode", 33060)
                                .put("size", json.getInt("size"))
                                .put("lastAccessedTime", time)
                                .put("lastModifiedTime", time)
                                .put("isFile", true)
                                .put("isDirectory", false))
                    )
                }
            }

            val result = JSONArray()
            result.put(
                JSONObject().put("path", "/")
                    .put("stats", JSONObject()
                        .put("mode", 16676)
                        .put("size", 0)
                        .put("lastAccessedTime", time)
                        .put("lastModifiedTime", time)
                        .put("isFile", false)
                        .put("isDirectory", true))
            )
            // getJSONObject throws if the top-level "files" is not an object; the caller catches
            // it.
            val files = json.getJSONObject("files")
            for (file in files.keys()) {
                val path = "/$file"
                val subJson = files.getJSONObject(file)
                appendStats(path, subJson, result)
            }
            return result
        }
    }

    /**
     * Maps the accepted encoding names to a Charset. doWrite calls it only for the UTF-8, ascii
     * and latin1 names, which are passed to Charset.forName unchanged.
     */
    private fun toCharset(encoding: String): Charset? {
        return when (encoding) {
            "utf-8", "utf8", "ascii", "latin1" -> Charset.forName(encoding)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
    }

    /**
     * The async wrappers below share one pattern: a true first value sends the response to
     * onSuccess, and otherwise the response goes to onFail.
     */
    fun close(api: String, json: JSONObject, callback: ICallback) {
        val result = closeFile(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    fun closeSync(api: String, json: JSONObject): String {
        val result = closeFile(api, json)
        return result.second.toString()
    }

    /**
     * The synchronous form returns the descriptor under "data" instead of "fd"; the rest of the
     * response matches open.
     */
    fun openSync(api: String, json: JSONObject): String {
        val result = doOpen(api, json)
        result.second.apply {
            if (has("fd")) {
                put("data", optString("fd"))
                remove("fd")
            }
        }
        return result.second.toString()
    }

    fun open(api: String, json: JSONObject, callback: ICallback) {
        val result = doOpen(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    fun read(api: String, json: JSONObject, callback: ICallback) {
        val result = doRead(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    /**
     * Rebuilds the response as errMsg plus a "data" object holding bytesRead and base64. On
     * failure neither field exists, so "data" is left out.
     */
    fun readSync(api: String, json: JSONObject): String {
        val result = doRead(api, json)
        return JSONObject().apply response@{
            put("errMsg", result.second.opt("errMsg"))
            JSONObject().apply {
                if (result.second.has("bytesRead")) {
                    put("bytesRead", result.second.opt("bytesRead"))
                }
                if (result.second.has("bytesRead")) {
                    put("base64", result.second.opt("base64"))
                }
                if (!this.isEmpty()) {
                    this@response.put("data", this)
                }
            }
        }.toString()
    }

    fun write(api: String, json: JSONObject, callback: ICallback) {
        val result = doWrite(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    /**
     * Moves errMsg to the top level and nests whatever remains, such as bytesWritten, under
     * "data"; a failure with nothing left has no "data". The doWrite result is modified in place.
     */
    fun writeSync(api: String, json: JSONObject): String {
        val result = doWrite(api, json)
        return JSONObject().apply {
            put("errMsg", result.second.opt("errMsg"))
            result.second.remove("errMsg")
            if (!result.second.isEmpty()) {
                put("data", result.second)
            }
        }.toString()
    }

    fun stat(api: String, json: JSONObject, callback: ICallback) {
        val result = doStat(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    /**
     * Renames "stats" to "data" in the returned response; fstatSync does the same.
     */
    fun statSync(api: String, json: JSONObject): String {
        val result = doStat(api, json)
        return result.second.apply {
            if (has("stats")) {
                put("data", opt("stats"))
                remove("stats")
            }
        }.toString()
    }

    fun truncate(api: String, json: JSONObject, callback: ICallback) {
        val result = doTruncate(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    fun truncateSync(api: String, json: JSONObject): String {
        val result = doTruncate(api, json)
        return result.second.toString()
    }

    fun ftruncate(api: String, json: JSONObject, callback: ICallback) {
        val result = doFtruncate(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    fun ftruncateSync(api: String, json: JSONObject): String {
        val result = doFtruncate(api, json)
        return result.second.toString()
    }

    fun fstatCallback(api: String, json: JSONObject, callback: ICallback) {
        val result = fstat(api, json)
        result.takeIf { it.first }?.second?.let {
            callback.onSuccess(it)
        } ?: callback.onFail(result.second)
    }

    fun fstatSync(api: String, json: JSONObject): String {
        val result = fstat(api, json)
        return result.second.apply {
            if (has("stats")) {
                put("data", opt("stats"))
                remove("stats")
            }
        }.toString()
    }

    /**
     * Stats the device path stored when the descriptor was opened, without resolving the virtual
     * path again. The usr, temp and store prefixes are allowed, matching what doOpen accepts.
     */
    private fun fstat(api: String, json: JSONObject): Pair<Boolean, JSONObject> {
        val fd = json.optString("fd")
        val file = openFiles[fd] ?: return false to apiFail(api, "bad file descriptor")
        val filePath = file.filePath

        if (!permissions.isUserPath(filePath) && !permissions.isTempPath(filePath) && !permissions.isStorePath(filePath)) {
            return false to apiFail(api, "permission denied")
        }
        return true to apiOk(api).apply {
            putOpt("stats", statPath(file.localPath))
        }
    }
}
