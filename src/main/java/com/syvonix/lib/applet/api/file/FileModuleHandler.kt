package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isValidWebUrl
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.ext.runOnMainThread
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.media.ChosenMedia
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.FileSizeUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HostFileUtils
import com.syvonix.lib.applet.utils.MediaFileUtils
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.widget.ModalDialog
import java.io.File
import org.bouncycastle.util.encoders.Hex
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileModuleHandler(private val context: Context, private val host: Host) {

    /**
     * Single worker thread on which handleChooseFileResult runs, so copying picked files happens
     * off the thread that delivers onActivityResult, and successive batches run one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Read lazily, so host.appConfig is first consulted when a file call needs a path, not when
     * the handler is constructed.
     */
    private val appConfig by lazy { host.appConfig }
    private val usrDirProvider by lazy { AppletUsrDirProvider.createByAppConfig(context, appConfig) }
    /**
     * Provider of the temp root; handleChooseFileResult copies every picked file into its
     * dirForWrite.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(context, appConfig) }
    /**
     * Provider of the store root; saveFile writes generated store_ files into its dirForWrite and
     * getSavedFileList lists it.
     */
    private val storeDirProvider by lazy { AppletStoreDirProvider.createByAppConfig(context, appConfig) }
    /**
     * Maximum number of files to keep from a pick; chooseFile sets it and onActivityResult reads
     * it later, so a second chooseFile before the first result arrives replaces the limit for
     * both.
     */
    private var count: Int = 0
    /**
     * Lower-case document types openDocument will hand to an external viewer; any other type fails
     * with fileType not supported.
     */
    private val supportExtensions: Set<String> by lazy {
        setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf")
    }

    /**
     * Callback form of copyFile: the Pair's flag chooses onSuccess or onFail, and the same JSON
     * object goes out either way. Several wrappers below follow this shape with other workers.
     */
    fun copyFileCallback(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = copyFile(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Sync form returns the worker's JSON as text whether it describes success or failure, so the
     * caller has to inspect the result rather than rely on an exception.
     */
    fun copyFileSync(callbackId: String, data: JSONObject): String {
        val result = copyFile(callbackId, data)
        return result.second.toString()
    }

    /**
     * Callback form of makeDir; the directory rules live in the private worker.
     */
    fun makeDirCallback(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = makeDir(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Sync form of makeDir, returning the success or failure JSON as a string.
     */
    fun makeDirSync(callbackId: String, data: JSONObject): String {
        val result = makeDir(callbackId, data)
        return result.second.toString()
    }

    /**
     * Runs doReadFile through AsyncChain with data as its input, then maps the Triple: on success
     * the third item, a URL when set, takes precedence over the text in the second; on failure the
     * second item becomes the error message, turned to empty text by nullToEmpty when null.
     * attachTo(host) binds the chain to the host before start.
     */
    fun readFile(callbackId: String, data: JSONObject, callback: ICallback) {
        AsyncChain.launchWith(data) { _, json ->
            doReadFile(callbackId, json)
        }
            .onSuccess { result ->
                if (result.first) {
                    callback.onSuccess(apiOk(callbackId).apply {
                        put("data", result.third ?: result.second)
                    })
                } else {
                    callback.onFail(apiFail(callbackId, result.second.nullToEmpty()))
                }
            }
            .attachTo(host)
            .start()
    }

    /**
     * Calls doReadFile on the calling thread and reports only the text part; the third item is not
     * consulted here. doReadFile picks its size cap from callbackId, so only the id readFile gets
     * the 100 MiB limit, any other id 30 MiB.
     */
    fun readFileSync(callbackId: String, data: JSONObject): String {
        val result = doReadFile(callbackId, data)
        val text = result.second.nullToEmpty()
        val ret = if (result.first) {
            apiOk(callbackId).apply {
                put("data", text)
            }
        } else {
            apiFail(callbackId, text)
        }
        return ret.toString()
    }

    fun readDir(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = listDir(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Renames the files array to data for the sync form, so a result holding files with names a
     * and b comes back holding data with a and b; a result without files passes through unchanged.
     */
    fun readDirSync(callbackId: String, data: JSONObject): String {
        val result = listDir(callbackId, data)
        val resultObject = result.second
        if (resultObject.has("files")) {
            resultObject.put("data", resultObject.opt("files"))
            resultObject.remove("files")
        }

        return resultObject.toString()
    }

    /**
     * Sync form of the appending writeFile worker; the file must already exist.
     */
    fun writeFileSync(callbackId: String, data: JSONObject): String {
        val result = writeFile(callbackId, data)
        return result.second.toString()
    }

    /**
     * Callback overload; like writeFileSync it goes through the private writeFile, which appends
     * to an existing file and never creates one.
     */
    fun writeFile(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = writeFile(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * recursive is read as text: missing gives empty text, JSON false gives false and JSON null
     * comes back as null, all meaning non-recursive; any other value, such as true or 1, turns
     * recursion on.
     */
    fun removeDirSync(callbackId: String, data: JSONObject): String {
        val dirPath = data.optString("dirPath")
        val recursiveValue = data.optString("recursive", "")
        val recursive = recursiveValue != "false" && recursiveValue != "null" && recursiveValue.isNotEmpty()
        // Only usr paths may be removed; the check runs before resolveLocalPath, so an unvetted
        // path never reaches the disk.
        if (!isUsrFinFile(dirPath)) {
            return apiFailString(callbackId, "permission denied, open $dirPath")
        }
        return removePath(callbackId, dirPath, recursive).second.toString()
    }

    /**
     * Callback form of saveTempFile, which moves a temp file into store or into a chosen usr path.
     */
    fun saveFile(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = saveTempFile(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Callback form of unzip; the archive and target rules live in the private worker.
     */
    fun unzipCallback(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = unzip(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Sync form of saveTempFile, returning the JSON that carries savedFilePath or the failure.
     */
    fun saveFileSync(callbackId: String, data: JSONObject): String {
        return saveTempFile(callbackId, data).second.toString()
    }

    /**
     * Answers with per-entry URLs built by readZipEntries rather than with entry bytes.
     */
    fun readZipEntry(callbackId: String, data: JSONObject, callback: ICallback) {
        // With the J2V8 engine the entries go to the engine as native buffers; that waits,
        // commented, for the host's appletRuntime().engineConfig() (in no file; service/j2v8/J2V8Engine
        // declares only the frame members), and the WebView engine reads here.
        // val result = if (host.appletRuntime().engineConfig().isJ2V8()) {
        //     readZipEntryToEngine(callbackId, data)
        // } else {
        //     readZipEntries(callbackId, data)
        // }
        val result = readZipEntries(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun removeSavedFile(callbackId: String, data: JSONObject, callback: ICallback) {
        val path = data.optString("filePath")
        if (!isStorePath(path)) {
            callback.onFail(apiFail(callbackId, "not a store filePath"))
            return
        }
        val realPath = resolveLocalPath(path)
        val file = File(realPath)
        if (!file.exists()) {
            callback.onFail(apiFail(callbackId, "file not exists"))
            return
        }
        if (!file.delete()) {
            callback.onFail(apiFail(callbackId))
            return
        }
        callback.onSuccess(apiOk(callbackId))
    }

    /**
     * Callback form of renameEntry; both paths must be usr paths.
     */
    fun renameFile(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = renameEntry(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun renameFileSync(callbackId: String, data: JSONObject): String {
        val result = renameEntry(callbackId, data)
        return result.second.toString()
    }

    /**
     * Unlike writeFile, which appends to a file that must already exist, this goes through
     * writeFileCreate, which creates missing parents and the file and replaces its content.
     */
    fun writeFileAll(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = writeFileCreate(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun writeFileSyncData(callbackId: String, data: JSONObject): String {
        val result = writeFileCreate(callbackId, data)
        return result.second.toString()
    }

    /**
     * Same recursive parsing and usr-only rule as removeDirSync, with the result delivered to the
     * callback instead of returned.
     */
    fun removeDir(callbackId: String, data: JSONObject, callback: ICallback) {
        val dirPath = data.optString("dirPath")
        val recursiveValue = data.optString("recursive", "")
        val recursive = recursiveValue != "false" && recursiveValue != "null" && recursiveValue.isNotEmpty()
        if (!isUsrFinFile(dirPath)) {
            callback.onFail(apiFail(callbackId, "permission denied, open $dirPath"))
            return
        }
        val result = removePath(callbackId, dirPath, recursive)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Reports size and lastModified in whole seconds, so 1500 ms becomes 1. Errors carry the
     * literal getSavedFileInfo instead of a caller id, since this entry point takes none.
     */
    fun getSavedFileInfo(data: JSONObject, callback: ICallback) {
        val path = data.optString("filePath")
        if (path.isNotEmpty()) {
            val realPath = resolveLocalPath(path)
            if (!File(realPath).exists()) {
                callback.onFail(apiFail("getSavedFileInfo", "file not exist"))
                return
            }
            try {
                // Size and time are gathered inside try, so any exception while building the
                // result ends in a bare onFail with only a log line.
                val size = FileSizeUtils.getSize(File(realPath))
                val createTime = File(realPath).lastModified() / 1000
                val result = JSONObject()
                result.put("size", size)
                result.put("createTime", createTime)
                callback.onSuccess(result)
            } catch (e: Exception) {
                FLog.e("FileModuleHandler", "getSavedFileInfo assemble result exception!")
                callback.onFail()
            }
        } else {
            callback.onFail(apiFail("getSavedFileInfo", "filePath is empty"))
        }
    }

    /**
     * Entry point that fails at once with not supported, whatever data holds.
     */
    fun unsupported(callbackId: String, data: JSONObject, callback: ICallback) {
        callback.onFail(apiFail(callbackId, "not supported"))
    }

    /**
     * Hashes a usr, temp or store file and reports its size and digest; the algorithm defaults to
     * md5 when digestAlgorithm is missing or blank.
     */
    fun getFileInfo(callbackId: String, data: JSONObject, callback: ICallback) {
        val filePath = data.optString("filePath")
        val digestAlgorithm = data.optString("digestAlgorithm").let { if (it.isNullOrBlank()) "md5" else it }

        if (!TextUtils.isEmpty(filePath)) {
            if (!isUsrFinFile(filePath) && !isTempFinFile(filePath) && !isStorePath(filePath)) {
                fail(callback, "permission denied, open $filePath")
                return
            }
            val path = resolveLocalPath(filePath)
            val file = File(path)
            if (file.exists()) {
                // Work runs inside AsyncChain.launch; an unknown algorithm name makes
                // MessageDigest.getInstance throw NoSuchAlgorithmException, which reaches onError
                // and becomes a plain apiFail.
                AsyncChain.launch {
                    val messageDigest = MessageDigest.getInstance(digestAlgorithm)
                    // Streams the file in 8 KiB chunks so large files are hashed without loading
                    // them whole; update gets only the bytes actually read, so a 10000-byte file
                    // feeds 8192 and then 1808.
                    FileInputStream(file).use { input ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            messageDigest.update(buffer, 0, read)
                            read = input.read(buffer)
                        }
                    }
                    // Hex.toHexString gives lower-case hex, two characters per digest byte, so an
                    // md5 digest comes out as 32 characters.
                    JSONObject()
                        .put("size", FileSizeUtils.getSize(File(path)))
                        .put("digest", Hex.toHexString(messageDigest.digest()))
                }
                    .onSuccess { result -> callback.onSuccess(result) }
                    .onError { callback.onFail(apiFail(callbackId)) }
                    .start()
            } else {
                fail(callback, "file not exists")
            }
        } else {
            fail(callback, "filePath is empty")
        }
    }

    fun getImageInfo(data: JSONObject, callback: ICallback) {
        val url = data.optString("url")
        if (url.isNotEmpty() && (url.startsWith("finfile://usr/") || url.startsWith("finfile://") || url.startsWith("file:"))) {
            val path = if (url.startsWith("finfile://")) {
                AbsAppletDirProvider.convertFinFilePath(context, appConfig, url)
            } else {
                url
            }
            val encode = CommonFileUtils.encodeFile(File(path))
            // A null or empty encoding is treated as failure and answered with errMsg fail.
            if (!encode.isNullOrEmpty()) {
                callback.onSuccess(
                    JSONObject().apply {
                        put("data", encode)
                    }
                )
            } else {
                callback.onFail(JSONObject().apply { put("errMsg", "fail") })
            }
        } else {
            callback.onFail(JSONObject().apply { put("errMsg", "url is empty or invalid") })
        }
    }

    /**
     * Opens a local document in an external app through a chooser, and reports success as soon as
     * the chooser is started, not after the user picks an app.
     */
    fun openDocument(data: JSONObject, callback: ICallback) {
        val filePath = data.optString("filePath")
        if (filePath.isNotBlank()) {
            val path = resolveLocalPath(filePath)
            var file = File(path)
            // When the resolved path is missing, every occurrence of store in it is replaced by
            // temp and that path is tried, so a path ending in store/a.pdf becomes one ending in
            // temp/a.pdf.
            if (!file.exists()) {
                val tempFilePath = path.replace("store", "temp")
                file = File(tempFilePath)
                if (!file.exists()) {
                    callback.onFail(apiFail("openDocument", "invalid data"))
                    return
                }
            }

            // An explicit fileType wins, otherwise FileUtils.getFileType derives one from the
            // file; the check below lower-cases it, so PDF passes as pdf.
            val type = data.optString("fileType")
            val fileType = if (type.isEmpty()) {
                FileUtils.getFileType(file)
            } else {
                type
            }
            if (!supportExtensions.contains(fileType.lowercase(Locale.getDefault()))) {
                callback.onFail(apiFail("openDocument", "fileType not supported"))
                return
            }

            // The MIME type is looked up from the fileType argument as given; when that lookup
            // yields null, FileUtils.getMimeType derives one from the file itself.
            val mimeType = FileUtils.getMimeTypeByExtension(type)
            openWithChooser(file, mimeType ?: FileUtils.getMimeType(file))
            callback.onSuccess(null)
        } else {
            callback.onFail(apiFail("openDocument", "invalid data"))
        }
    }

    /**
     * Lists plain files directly in the store directory, skipping subdirectories, and reports each
     * with its finfile path, size and lastModified in seconds; a null from listFiles yields an
     * empty list.
     */
    fun getSavedFileList(callback: ICallback) {
        val dir = File(storeDirPath())
        val resultObject = JSONObject()
        val resultArray = JSONArray()
        dir.listFiles()?.filter { it.isFile }?.forEach { file ->
            val filePath = toFinFileUrl(file)
            val size = FileSizeUtils.getSize(file)
            val createTime = file.lastModified() / 1000
            resultArray.put(
                JSONObject()
                    .put("filePath", filePath)
                    .put("size", size)
                    .put("createTime", createTime)
            )
        }
        try {
            resultObject.put("fileList", resultArray)
            callback.onSuccess(resultObject)
        } catch (e: JSONException) {
            FLog.e("FileModuleHandler", "getSavedFileList assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Callback form of removeFile, which deletes single files at usr or store paths.
     */
    fun removeFileCallback(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = removeFile(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Sync form of removeFile, returning the success or failure JSON as text.
     */
    fun removeFileSync(callbackId: String, data: JSONObject): String {
        val result = removeFile(callbackId, data)
        return result.second.toString()
    }

    /**
     * Callback form of accessFile, an existence check only.
     */
    fun accessFileCallback(callbackId: String, data: JSONObject, callback: ICallback) {
        val result = accessFile(callbackId, data)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Sync form of accessFile; the JSON tells whether the path exists.
     */
    fun accessFileSync(callbackId: String, data: JSONObject): String {
        val result = accessFile(callbackId, data)
        return result.second.toString()
    }

    /**
     * Reads selected or all zip entries into memory and collects their decoded contents in files,
     * while entries records only each entry's encoding or errMsg. The permission check and archive
     * opening are the same as in readZipEntries.
     */
    private fun readZipEntryToEngine(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("filePath")
        if (!isUsrFinFile(filePath) && !isTempFinFile(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return false to apiFail(callbackId, "no such file or directory, open $filePath")
        }
        val file = File(path)
        // ZipFile throws on a missing, unreadable or non-zip file; any such exception becomes the
        // Invalid or unsupported zip format message.
        val zipFile = try {
            ZipFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(callbackId, "Invalid or unsupported zip format")
        }
        val entries = JSONObject()
        val dataEntries = data.opt("entries")
        val nativeBufferId = data.optString("id")
        // val engine = host.jsEngine as J2V8Engine (waits for J2V8Engine, as above)
        if (dataEntries is JSONArray) {
            val files = mutableListOf<Triple<String, Any, String>>()
            val error = fillZipEntryList(entries, callbackId, files, zipFile, dataEntries)
            if (!TextUtils.isEmpty(error)) {
                return false to apiFail(callbackId, error)
            }
            // engine.sendNativeBufferList("readZipEntry", files, nativeBufferId)
        } else {
            val files = LinkedHashMap<String, Any>()
            val encoding = data.optString("encoding", "binary")
            fillZipEntries(entries, callbackId, files, zipFile, encoding)
            // engine.sendNativeBufferMap("readZipEntry", files, encoding, nativeBufferId)
        }
        val resultObj = apiOk(callbackId).apply {
            put("entries", entries)
        }
        return true to resultObj
    }

    /**
     * Returns empty text on success, or an error text that aborts the whole call. Per item, a
     * getEntry exception or a directory entry is skipped with no key; a missing entry or one
     * refused by checkZipEntry gets its errMsg under its path; otherwise the requested slice is
     * read, decoded and added to files as path, value and encoding.
     */
    private fun fillZipEntryList(
        entries: JSONObject,
        callbackId: String,
        files: MutableList<Triple<String, Any, String>>,
        zipFile: ZipFile,
        dataEntries: JSONArray
    ): String {
        val count = dataEntries.length()
        for (i in 0 until count) {
            val entry = JSONObject()
            val entryData = dataEntries.getJSONObject(i)
            val path = entryData.optString("path")
            val encoding = entryData.optString("encoding", "binary")
            val position = entryData.optInt("position", 0)
            val zipEntry: ZipEntry? = try {
                zipFile.getEntry(path)
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }
            if (zipEntry != null && zipEntry.isDirectory) continue
            var length = entryData.optInt("length", -1)
            // A length above the entry's size stops all processing, for example length 200 on a
            // 100-byte entry, before checkZipEntry could record it for that entry alone.
            if (zipEntry != null && length > zipEntry.size.toInt()) {
                return "readZipEntry:fail the value of \"length\" is out of range"
            }
            // checkZipEntry is only called with a non-null entry, and when it refuses it has
            // already written errMsg into entry.
            if (zipEntry == null || !checkZipEntry(callbackId, entry, zipEntry, path, position, length)) {
                entries.put(path, entry)
            } else {
                val entrySize = zipEntry.size.toInt()
                // length -1 means to the end: with position 30 on a 100-byte entry, length becomes
                // 100, end is 130, and length is cut to 100 minus 30, giving 70, the bytes left
                // after position.
                if (length == -1) {
                    length = entrySize
                }
                val end = position + length
                if (end > entrySize) {
                    length = entrySize - (end - entrySize)
                }
                val inputStream = zipFile.getInputStream(zipEntry)
                val byteArray = ByteArray(length)
                val buffer = ByteArray(1024)
                inputStream.skip(position.toLong())
                var len = 0
                var total = 0
                // Reads in chunks of at most 1024 bytes and never past length, so a 2500-byte
                // slice takes 1024, 1024 and 452; an early end of stream leaves the rest of
                // byteArray as zeros.
                while (len != -1 && total < length) {
                    val remaining = length - total
                    len = if (remaining > 1024) {
                        inputStream.read(buffer, 0, 1024)
                    } else {
                        inputStream.read(buffer, 0, remaining)
                    }
                    if (len != -1) {
                        System.arraycopy(buffer, 0, byteArray, total, len)
                        total += len
                    }
                }
                inputStream.close()
                val decoded = decodeBytes(byteArray, encoding)
                entry.put("encoding", encoding)
                entries.put(path, entry)
                files.add(Triple(path, decoded, encoding))
            }
        }
        return ""
    }

    /**
     * binary keeps the raw ByteArray, hex and base64 give text, a name known to charsetOrNull
     * gives a decoded string, and any other name gives empty text instead of an error.
     */
    private fun decodeBytes(byteArray: ByteArray, encoding: String): Any {
        return if (encoding == "binary") {
            byteArray
        } else {
            when (encoding) {
                "hex" -> Hex.toHexString(byteArray)
                "base64" -> Base64.encodeToString(byteArray, Base64.NO_WRAP)
                else -> {
                    val charset = charsetOrNull(encoding)
                    if (charset != null) String(byteArray, charset) else ""
                }
            }
        }
    }

    private fun readZipEntries(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("filePath")
        if (!isUsrFinFile(filePath) && !isTempFinFile(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return false to apiFail(callbackId, "no such file or directory, open $filePath")
        }
        val file = File(path)
        val zipFile = try {
            ZipFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(callbackId, "Invalid or unsupported zip format")
        }
        val entries = JSONObject()
        val dataEntries = data.opt("entries")
        if (dataEntries is JSONArray) {
            val len = dataEntries.length()
            for (i in 0 until len) {
                val result = apiOk(callbackId)
                val entry = dataEntries.getJSONObject(i)
                val path = entry.optString("path")
                val encoding = entry.optString("encoding", "binary")
                val position = entry.optInt("position", 0)
                val length = entry.optInt("length", -1)
                // A getEntry exception skips the item, leaving no key for that path in entries.
                val zipEntry: ZipEntry? = try {
                    zipFile.getEntry(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }
                if (zipEntry != null) {
                    // Entries escaping the archive root are skipped
                    if (zipEntry.name != null && !zipEntry.name.contains("../") && !zipEntry.isDirectory) {
                        // Too large a length closes the archive and fails the whole call, not only
                        // this entry.
                        if (length > zipEntry.size.toInt()) {
                            zipFile.close()
                            return false to apiFail(callbackId, "readZipEntry:fail the value of \"length\" is out of range")
                        }
                        // On refusal checkZipEntry has put errMsg into result, which began as
                        // apiOk.
                        if (!checkZipEntry(callbackId, result, zipEntry, path, position, length)) {
                            entries.put(path, result)
                        } else {
                            result.put("encoding", encoding)
                            // Values are inserted as they came in, so position 0 and length -1
                            // appear literally and mean the whole entry.
                            result.put("url", "${filePath.replace("finfile://", "https://")}?_type=finfile" +
                                    "&event=${callbackId}" +
                                    "&path=${path}" +
                                    "&encoding=${encoding}" +
                                    "&position=${position}" +
                                    "&length=${length}"
                            )
                            entries.put(path, result)
                        }
                    }
                } else {
                    // A missing entry still gets a key holding a failure object, so each requested
                    // path shows up in the answer.
                    entries.put(path, apiFail(callbackId, "fail no such file"))
                }
            }
        } else {
            // Without an array every non-directory entry is listed with the shared encoding and a
            // whole-entry range, position 0 and length -1.
            val encoding = data.optString("encoding", "binary")
            for (zipEntry in zipFile.entries()) {
                if (zipEntry.name != null && !zipEntry.name.contains("../")) {
                    val result = apiOk(callbackId)
                    if (!zipEntry.isDirectory) {
                        if (!checkZipEntry(callbackId, result, zipEntry, zipEntry.name, 0, -1)) {
                            entries.put(zipEntry.name, result)
                        } else {
                            result.put("encoding", encoding)
                            result.put("url", "${filePath.replace("finfile://", "https://")}?_type=finfile" +
                                    "&event=${callbackId}" +
                                    "&path=${zipEntry.name}" +
                                    "&encoding=$encoding" +
                                    "&position=0" +
                                    "&length=-1"
                            )
                            entries.put(zipEntry.name, result)
                        }
                    }
                }
            }
        }
        // Closed here on the normal path; the length error above closes the archive itself before
        // returning.
        zipFile.close()
        val resultObj = apiOk(callbackId).apply {
            put("entries", entries)
        }
        return true to resultObj
    }

    /**
     * Returns true when the slice may be read, else writes errMsg into result and returns false.
     * The cap is 50 MiB, 52428800 bytes, on the requested length or, for length -1, on the whole
     * entry. Then position plus length must not exceed the size: position 10 and length 20 on a
     * 25-byte entry gives 30 and fails, while length -1 gives position minus 1 and passes for any
     * position up to the size.
     */
    private fun checkZipEntry(callbackId: String, result: JSONObject, zipEntry: ZipEntry?, path: String, position: Int, length: Int): Boolean {
        if (zipEntry == null) {
            result.put("errMsg", "${callbackId}:fail no such file or directory, open $path")
            return false
        } else if (length > 50 * 1024 * 1024 || (length == -1 && zipEntry.size > 50 * 1024 * 1024)) {
            result.put("errMsg", "${callbackId}:fail the data read is greater than 50M, open $path")
            return false
        } else if (position + length > zipEntry.size) {
            result.put("errMsg", "${callbackId}:fail the value of \"length\" is out of range, open $path")
            return false
        }
        return true
    }

    /**
     * Moves a temp file into store or to a chosen usr path: it copies the file, deletes the source
     * only once the copy exists, and returns savedFilePath.
     */
    private fun saveTempFile(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val tempFilePath = data.optString("tempFilePath")
        if (tempFilePath.isBlank()) {
            return Pair(false, apiFail(callbackId, "tempFilePath is empty"))
        }
        if (!isTempFinFile(tempFilePath)) {
            return Pair(false, apiFail(callbackId, "it is not a tempFilePath"))
        }
        var filePath = data.optString("filePath")
        // finfile temp paths are mapped through convertFinFilePath, a file: prefix is stripped,
        // and anything else is used as a path unchanged.
        val filedir = if (tempFilePath.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(context, appConfig, tempFilePath).run {
                File(this).absolutePath
            }
        } else if (tempFilePath.startsWith("file:")) {
            tempFilePath.substring("file:".length)
        } else {
            tempFilePath
        }
        val tempFile = File(filedir)
        if (TextUtils.isEmpty(filedir) || !tempFile.exists() || !tempFile.isFile) {
            return Pair(false, apiFail(callbackId, "tempFilePath file not exist"))
        }
        val filedirToSave: String
        val fileNameToSave: String
        if (filePath.isEmpty()) {
            // Without filePath the name is store_ followed by the file's MD5, the current
            // milliseconds and the text from CommonFileUtils.getExtension, placed in the store
            // directory.
            filedirToSave = storeDirPath() + File.separator + "store_" + CommonFileUtils.getFileMd5(tempFile) +
                    System.currentTimeMillis() + CommonFileUtils.getExtension(filedir)
            // Strips the store directory and one separator to leave the bare name; with a store
            // directory of /s, /s/store_abc123.txt gives store_abc123.txt.
            fileNameToSave = filedirToSave.substring(storeDirPath().length + File.separator.length)
        } else {
            if (!isUsrFinFile(filePath)) {
                return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
            } else {
                if (filePath.endsWith("/") && filePath.length > "finfile://usr/".length) {
                    filePath = filePath.removeSuffix("/")
                }
                val cutOffIndex = filePath.lastIndexOf("/")
                val endIndex = if (cutOffIndex > "finfile://usr/".length) cutOffIndex else "finfile://usr/".length
                val usrPath = filePath.substring("finfile://usr/".length, endIndex)
                val usrDir = "${usrDirPath()}/$usrPath"
                val dirname = File(usrDir)
                // The mkdirs result is not checked; the exists test after the copy decides whether
                // the save succeeded.
                if (!dirname.exists()) {
                    dirname.mkdirs()
                }
                val cutOffGetFineName = filePath.substring(filePath.lastIndexOf("/") + 1)
                filedirToSave = "${usrDir}${File.separator}${cutOffGetFineName}"
                fileNameToSave = cutOffGetFineName
            }

        }
        val saveResult = CommonFileUtils.copy(filedir, filedirToSave)
        // The temp source is deleted only after the copy is found on disk, so a failed copy leaves
        // it in place.
        if (saveResult && File(filedirToSave).exists()) {
            tempFile.delete()
            try {
                val result = apiOk(callbackId).apply {
                    if (filePath.isEmpty()) {
                        filePath = "finfile://$fileNameToSave"
                    }
                    put("savedFilePath", filePath)
                }
                return Pair(true, result)
            } catch (e: Exception) {
                FLog.e("FileModuleHandler", "saveFile assemble result exception!")
            }
        }
        return Pair(false, apiFail(callbackId))
    }

    /**
     * Appends data to an existing usr file and never creates one. binary maps each char to one
     * byte through ISO-8859-1, hex and base64 decode to bytes, a name known to charsetOrNull
     * encodes the text, and any other name fails with invalid coding.
     */
    private fun writeFile(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("filePath")
        val writeData = data.optString("data")
        val writeEncoding = data.optString("encoding", "utf8")
        if (!isUsrFinFile(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return Pair(false, apiFail(callbackId))
        }
        try {
            val file = File(path)
            if (!file.exists()) {
                return Pair(false, apiFail(callbackId, "no such file or directory, open $filePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(callbackId, "illegal operation on a directory, open $filePath"))
            }
            when (writeEncoding) {
                "binary" -> file.appendBytes(writeData.toByteArray(Charsets.ISO_8859_1))
                "hex" -> file.appendBytes(Hex.decode(writeData))
                "base64" -> file.appendBytes(Base64.decode(writeData, Base64.NO_WRAP))
                else -> {
                    val charset = charsetOrNull(writeEncoding)
                    if (charset != null) {
                        file.appendText(writeData, charset)
                    } else {
                        return Pair(
                            false,
                            apiFail(callbackId, "invalid coding $writeEncoding")
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Out-of-space IOExceptions are recognised by their message text and reported as a
            // storage limit error; other exceptions pass on their message or Unknown error.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(callbackId, "the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(callbackId, e.message ?: "Unknown error"))
        }
        return Pair(true, apiOk(callbackId))
    }

    /**
     * Creates missing parent directories and the file, then replaces its whole content with data,
     * using the same encodings as the appending writeFile.
     */
    private fun writeFileCreate(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("filePath")
        val writeData = data.optString("data")
        val writeEncoding = data.optString("encoding", "utf8")
        if (!isUsrFinFile(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        try {
            val file = File(path)
            val dirname = file.parentFile
            if (dirname != null) {
                if (!dirname.exists()) {
                    dirname.mkdirs()
                }
                // If mkdirs failed or the parent path is a plain file, isDirectory is false and
                // the call fails here.
                if (!dirname.isDirectory) {
                    return Pair(false, apiFail(callbackId, "no such file or directory, open $filePath"))
                }
                if (file.isDirectory) {
                    return Pair(
                        false,
                        apiFail(callbackId, "illegal operation on a directory, open $filePath")
                    )
                }
                if (!file.exists()) {
                    // createNewFile runs only for a missing file; writeBytes and writeText replace
                    // any existing content anyway.
                    file.createNewFile()
                }
                when (writeEncoding) {
                    "binary" -> file.writeBytes(writeData.toByteArray(Charsets.ISO_8859_1))
                    "hex" -> file.writeBytes(Hex.decode(writeData))
                    "base64" -> file.writeBytes(Base64.decode(writeData, Base64.NO_WRAP))
                    else -> {
                        val charset = charsetOrNull(writeEncoding)
                        if (charset != null) {
                            file.writeText(writeData, charset)
                        } else {
                            return Pair(
                                false,
                                apiFail(callbackId, "invalid coding $writeEncoding")
                            )
                        }
                    }
                }
            } else {
                return Pair(false, apiFail(callbackId, "no such file or directory, open $filePath"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(callbackId, "the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(callbackId, e.message ?: "Unknown error"))
        }
        return Pair(true, apiOk(callbackId))
    }

    private fun accessFile(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("path")
        // Checks existence only. finfile usr, temp and store paths, plus the three bare roots
        // without a trailing slash that the prefix checks reject, go to appConfig.getLocalFile;
        // other paths are looked up in the applet's package, through HostFileUtils when
        // FtpkgFileManager is enabled for this app id, otherwise through
        // getMiniAppSourcePendingFile.
        val file = if (isUsrFinFile(filePath) || isTempFinFile(filePath) || isStorePath(filePath)
            || filePath == "finfile://usr"|| filePath == "finfile://temp" || filePath == "finfile://store"
        ) {
            appConfig.getLocalFile(context, filePath)
        } else {
            if (FtpkgFileManager.isEnabled(host.appId)) {
                HostFileUtils.resolveHostFile(host, filePath)
            } else {
                appConfig.getMiniAppSourcePendingFile(context, filePath)
            }
        }
        if (!file.exists()) {
            return Pair(false, apiFail(callbackId, "no such file or directory $filePath"))
        }
        return if (file.exists()) {
            Pair(true, apiOk(callbackId))
        } else {
            Pair(false, apiFail(callbackId, "no such file or directory $filePath"))
        }
    }

    /**
     * Copies one file from a usr, temp or store path to a usr path; directories are refused.
     * Identical source and destination strings succeed at once without touching the disk.
     */
    private fun copyFile(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val srcPath = data.optString("srcPath")
        val destPath = data.optString("destPath")
        if (!isUsrFinFile(srcPath) && !isTempFinFile(srcPath) && !isStorePath(srcPath)) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, copyFile $srcPath -> $destPath"
                )
            )
        }
        if (!isUsrFinFile(destPath)) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, copyFile $srcPath -> $destPath"
                )
            )
        }
        if (srcPath == destPath) {
            return Pair(true, apiOk(callbackId))
        }
        val srcPathAbsolute = resolveLocalPath(srcPath)
        if (srcPathAbsolute.isEmpty()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, copyFile $srcPath -> $destPath"
                )
            )
        }
        val srcFile = File(srcPathAbsolute)
        val destPathAbsolute = resolveLocalPath(destPath)
        if (destPathAbsolute.isEmpty()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, copyFile $srcPath -> $destPath"
                )
            )
        }
        val destFile = File(destPathAbsolute)
        if (!srcFile.exists()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "no such file or directory, copyFile $srcPath -> $destPath"
                )
            )
        }
        if (srcFile.isDirectory) {
            return Pair(false, apiFail(callbackId, "illegal operation on a directory, open $srcPath"))
        }
        // The destination's parent must already exist as a directory; nothing is created, and
        // otherwise the call falls through to the no such file message.
        destFile.parentFile?.let { dirname ->
            if (dirname.exists() && dirname.isDirectory) {
                // An existing destination is deleted first, because Kotlin's copyTo without
                // overwrite throws FileAlreadyExistsException when the target exists.
                if (destFile.exists()) {
                    CommonFileUtils.deleteFile(destFile.absolutePath)
                }
                try {
                    srcFile.copyTo(destFile)
                    return Pair(true, apiOk(callbackId))
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (e is IOException && e.message?.contains("No space left on device") == true) {
                        return Pair(false, apiFail(callbackId, "the maximum size of the file storage limit is exceeded"))
                    }
                    return Pair(false, apiFail(callbackId, e.message ?: "Unknown error"))
                }
            }
        }
        return Pair(
            false,
            apiFail(
                callbackId,
                "no such file or directory, copyFile $srcPath -> $destPath"
            )
        )
    }

    /**
     * Renames within usr only: both paths are vetted, then resolved, and the old entry, file or
     * directory, must exist.
     */
    private fun renameEntry(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val oldPath = data.optString("oldPath")
        val newPath = data.optString("newPath")
        if (!isUsrFinFile(oldPath)) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, rename $oldPath -> $newPath"
                )
            )
        }
        if (!isUsrFinFile(newPath)) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, rename $oldPath -> $newPath"
                )
            )
        }
        val oldPathAbsolute = resolveLocalPath(oldPath)
        if (oldPathAbsolute.isEmpty()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, rename $oldPath -> $newPath"
                )
            )
        }
        val oldFile = File(oldPathAbsolute)
        val newPathAbsolute = resolveLocalPath(newPath)
        if (newPathAbsolute.isEmpty()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "permission denied, rename $oldPath -> $newPath"
                )
            )
        }
        val newFile = File(newPathAbsolute)
        if (!oldFile.exists()) {
            return Pair(
                false,
                apiFail(
                    callbackId,
                    "no such file or directory, rename $oldPath -> $newPath"
                )
            )
        }
        newFile.parentFile?.let {
            if (it.exists()) {
                // An existing target is deleted first, since File.renameTo can fail when the
                // target exists; a false return becomes a plain failure.
                if (newFile.exists()) {
                    CommonFileUtils.deleteFile(newFile.absolutePath)
                }
                try {
                    if (!oldFile.renameTo(newFile)) {
                        return Pair(false, apiFail(callbackId))
                    }
                    return Pair(true, apiOk(callbackId))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return Pair(false, apiFail(callbackId))
                }
            }
        }
        return Pair(
            false,
            apiFail(
                callbackId,
                "no such file or directory, rename $oldPath -> $newPath"
            )
        )
    }

    private fun makeDir(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("dirPath")
        val recursiveValue = data.optString("recursive", "")
        val recursive = recursiveValue != "false" && recursiveValue != "null" && recursiveValue.isNotEmpty()
        if (!isUsrFinFile(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return Pair(false, apiFail(callbackId))
        }
        val file = File(path)
        if (file.exists()) {
            return Pair(false, apiFail(callbackId, "file already exists $filePath"))
        }
        try {
            if (recursive) {
                return if (file.mkdirs()) {
                    Pair(true, apiOk(callbackId))
                } else {
                    Pair(false, apiFail(callbackId))
                }
            }
            file.parentFile?.let {
                if (it.exists()) {
                    return if (file.mkdir()) {
                        Pair(true, apiOk(callbackId))
                    } else {
                        Pair(false, apiFail(callbackId))
                    }
                }
            }
            return Pair(false, apiFail(callbackId, "no such file or directory $filePath"))
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(callbackId))
        }
    }

    private fun listDir(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("dirPath")
        if (!isUsrFinFile(filePath) && !isTempFinFile(filePath) && !isStorePath(filePath) && filePath != "finfile://usr"
            && filePath != "finfile://temp" && filePath != "finfile://store"
        ) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return Pair(false, apiFail(callbackId))
        }
        val file = File(path)
        if (file.exists()) {
            if (file.isDirectory) {
                try {
                    val result = JSONArray()
                    file.listFiles()?.forEach { result.put(it.name) }
                    return Pair(true, apiOk(callbackId).apply {
                        put("files", result)
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                return Pair(false, apiFail(callbackId, "not a directory $filePath"))
            }
        } else {
            return Pair(false, apiFail(callbackId, "no such file or directory $filePath"))
        }
        return Pair(false, apiFail(callbackId))
    }

    /**
     * Deletes one file at a usr or store path; temp paths are refused, and a directory is answered
     * with operation not permitted.
     */
    private fun removeFile(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = data.optString("filePath")
        if (!isUsrFinFile(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(callbackId, "permission denied, open $filePath"))
        }
        val path = resolveLocalPath(filePath)
        if (path.isEmpty()) {
            return Pair(false, apiFail(callbackId))
        }
        val file = File(path)
        if (!file.exists()) {
            return Pair(false, apiFail(callbackId, "no such file or directory $filePath"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(callbackId, "operation not permitted, unlink $filePath"))
        }
        if (file.delete()) {
            return Pair(true, apiOk(callbackId))
        }
        return Pair(false, apiFail(callbackId))
    }

    /**
     * Extracts every entry of a usr, temp or store archive under a usr target, the usr root itself
     * included with or without its trailing slash.
     */
    private fun unzip(callbackId: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val zipFilePath = data.optString("zipFilePath")
        val targetPath = data.optString("targetPath")
        if (!isUsrFinFile(zipFilePath) && !isTempFinFile(zipFilePath) && !isStorePath(zipFilePath)) {
            return false to apiFail(callbackId, "permission denied, unzip $zipFilePath -> $targetPath")
        }
        if (!isUsrFinFile(targetPath) && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return false to apiFail(callbackId, "permission denied, unzip $zipFilePath -> $targetPath")
        }
        val zipPathAbsolute = resolveLocalPath(zipFilePath)
        val targetPathAbsolute = resolveLocalPath(targetPath)
        if (zipPathAbsolute.isEmpty() || targetPathAbsolute.isEmpty()) {
            return Pair(false, apiFail(callbackId))
        }
        val zip = File(zipPathAbsolute)
        val targetDir = File(targetPathAbsolute)
        if (!zip.exists()) {
            return Pair(false, apiFail(callbackId, "no such file or directory, unzip $zipFilePath -> $targetPath"))
        }
        val dirname = targetDir.parentFile
        // The target's parent must exist; the target is then made with mkdirs, so at most one new
        // directory level is created for it.
        if (dirname != null && dirname.exists() && dirname.isDirectory) {
            var openedZip: ZipFile? = null
            try {
                targetDir.mkdirs()
                val zipFile = ZipFile(zip)
                openedZip = zipFile
                for (entry in zipFile.entries()) {
                    val name = entry.name
                    // Entries escaping the target directory are skipped
                    if (name != null && !name.contains("../")) {
                        val entryFile = try {
                            // ZipUtils.resolveEntryFile maps the entry to a file under targetDir;
                            // if it throws, only that entry is skipped.
                            ZipUtils.resolveEntryFile(targetDir, entry)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            continue
                        }
                        if (entry.isDirectory) {
                            entryFile.mkdirs()
                            continue
                        }
                        val entryParent = entryFile.parentFile
                        if (entryParent != null && !entryParent.exists()) {
                            entryParent.mkdirs()
                        }
                        // Each entry is read whole into memory with readBytes and written over any
                        // existing file of the same name.
                        entryFile.createNewFile()
                        zipFile.getInputStream(entry).use { inputStream ->
                            FileOutputStream(entryFile).use { outputStream ->
                                outputStream.write(inputStream.readBytes())
                                outputStream.flush()
                            }
                        }
                    }
                }
                return Pair(true, apiOk(callbackId))
            } catch (e: Exception) {
                e.printStackTrace()
                // A ZipException, such as from a corrupt archive, gets the format message and
                // other errors a plain failure; entries already written stay on disk.
                return if (e is ZipException) {
                    Pair(false, apiFail(callbackId, "Invalid or unsupported zip format"))
                } else {
                    Pair(false, apiFail(callbackId))
                }
            } finally {
                // The archive is closed on every exit from the try, the success return included.
                openedZip?.close()
            }
        }
        return false to apiFail(callbackId, "no such file or directory, unzip $zipFilePath -> $targetPath")
    }

    /**
     * Deletes a file, or a directory after its children. Without recursive a directory holding any
     * child fails with directory not empty; with it each child goes through this same method,
     * whose results are ignored, and only the final delete of the directory decides the answer.
     */
    private fun removePath(callbackId: String, path: String, recursive: Boolean): Pair<Boolean, JSONObject> {
        val absolutePath = resolveLocalPath(path)
        if (absolutePath.isEmpty()) {
            return Pair(false, apiFail(callbackId, "no such file or directory $path"))
        }
        val file = File(absolutePath)
        if (!file.exists()) {
            return Pair(false, apiFail(callbackId, "no such file or directory $path"))
        }
        var deleted = false
        if (file.isFile) {
            try {
                deleted = file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return if (deleted) Pair(true, apiOk(callbackId)) else Pair(false, apiFail(callbackId))
        }
        if (file.isDirectory) {
            val files = file.listFiles()
            if (!recursive && files != null && files.isNotEmpty()) {
                return Pair(false, apiFail(callbackId, "directory not empty"))
            }
            // Children are removed first so the directory itself can be deleted
            files?.forEach { child ->
                removePath(callbackId, child.absolutePath, recursive)
            }
            try {
                deleted = file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return if (deleted) Pair(true, apiOk(callbackId)) else Pair(false, apiFail(callbackId))
        }
        return Pair(false, apiFail(callbackId))
    }

    /**
     * Returns the success flag, the text or error message, and a URL. Web URLs are refused,
     * finfile paths must pass the usr, temp or store checks, and other paths are looked up in the
     * applet's package: through getLocalFile when FtpkgFileManager is enabled, otherwise through
     * getMiniAppSourcePendingFile.
     */
    private fun doReadFile(callbackId: String, data: JSONObject): Triple<Boolean, String?, String?> {
        // getString, unlike optString, throws JSONException when filePath is absent, and nothing
        // in this method catches it.
        val filePath = data.getString("filePath")
        FLog.d("FileModuleHandler", "doReadFile" + " filePath=$filePath")
        if (filePath.isValidWebUrl()) {
            return Triple(false, "permission denied, open $filePath", null)
        }
        val file = when {
            filePath.startsWith("finfile://") -> {
                if (!isUsrFinFile(filePath) && !isTempFinFile(filePath) && !isStorePath(filePath)) {
                    return Triple(false, "permission denied, open $filePath", null)
                }
                appConfig.getLocalFile(context, filePath)
            }
            FtpkgFileManager.isEnabled(host.appId) -> {
                appConfig.getLocalFile(context, filePath)
            }
            else -> {
                appConfig.getMiniAppSourcePendingFile(context, filePath)
            }
        }
        FLog.d("FileModuleHandler", "doReadFile" + " guessLocalFile=${file?.absolutePath}")
        return if (file != null && file.exists()) {
            // size is the file length cut to Int and bounds both position and length below.
            val size = file.length().toInt()
            FLog.d("FileModuleHandler", "doReadFile" + " fileSize=$size")
            // position must be a whole number in the range from 0 up to but not including size:
            // for a 10-byte file, 10, -1 and 2.5 are all rejected.
            val position = data.optDouble("position", 0.0)
            if (position < 0) {
                return Triple(false, "the value of \"position\" is out of range", null)
            } else if (position >= size) {
                return Triple(false, "the value of \"position\" is out of range", null)
            } else if (position % 1 != 0.0) {
                return Triple(false, "the value of \"position\" is out of range", null)
            }
            // length must be a whole positive number with position plus length at most size; for a
            // 10-byte file, position 4 with length 6 passes and length 7 fails.
            val lengthOpt = data.optDouble("length", size.toDouble())
            if (lengthOpt <= 0) {
                return Triple(false, "the value of \"length\" is out of range", null)
            } else if (position + lengthOpt > size) {
                return Triple(false, "the value of \"length\" is out of range", null)
            } else if (lengthOpt % 1 != 0.0) {
                return Triple(false, "the value of \"length\" is out of range", null)
            }
            val length = lengthOpt.toInt()
            // The cap depends on the caller id: readFile may read up to 100 MiB, 104857600 bytes,
            // any other id 30 MiB, 31457280 bytes.
            val maxSize = if (callbackId == "readFile") {
                100 * 1024 * 1024
            } else {
                30 * 1024 * 1024
            }
            if (length > maxSize) {
                return Triple(false, "convert native buffer parameter fail. native buffer exceed size limit", null)
            }
            // originalEncoding binary is answered with a failure; for every other read, encoding
            // alone decides how the bytes are returned.
            val originalEncoding = data.optString("originalEncoding")
            val encoding = data.optString("encoding").orElseGet { "utf8" }
            if (originalEncoding == "binary") {
                // A binary read answers with a temporary URL that the web views serve; it waits,
                // commented: utils/FinFileResourceUtil addresses temp files only, and no web view
                // serves such an address.
                // val url = FinFileResourceUtil.createTempUrl(
                //     file,
                //     "path" to file.absolutePath,
                //     "position" to position.toInt().toString(),
                //     "length" to length.toString(),
                //     "event" to callbackId
                // )
                // Triple(true, null, url)
                Triple(false, "binary data is not served", null)
            } else {
                var inputStream: FileInputStream? = null
                try {
                    inputStream = file.inputStream()
                    val byteArray = ByteArray(length)
                    if (position > 0) {
                        inputStream.skip(position.toLong())
                    }
                    inputStream.read(byteArray)
                    // binary gives one char per byte through ISO-8859-1, the inverse of
                    // writeFile's binary mode; an unknown encoding throws
                    // IllegalCharsetNameException, which the catch below returns as class name
                    // plus message.
                    val resultData = when (encoding) {
                        "binary" -> byteArray.toString(Charsets.ISO_8859_1)
                        "hex" -> Hex.toHexString(byteArray)
                        "base64" -> Base64.encodeToString(byteArray, Base64.NO_WRAP)
                        else -> {
                            val charset = charsetOrNull(encoding)
                            if (charset != null) {
                                byteArray.toString(charset)
                            } else {
                                throw IllegalCharsetNameException(
                                    "Unknown charset for encoding($encoding)"
                                )
                            }
                        }
                    }
                    Triple(true, resultData, null)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Triple(false, "${e.javaClass.name}(${e.localizedMessage})", null)
                } finally {
                    // The stream is closed on every path, the error branch included.
                    inputStream?.close()
                }
            }
        } else {
            Triple(false, "no such file or directory, open $filePath", null)
        }
    }

    /**
     * Handles only request code 1, the code chooseFile starts the picker with. Picked items come
     * from the result intent, or from its extras when the intent yields none; any result code
     * other than RESULT_OK is reported through cancelAsFail.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                var videos: List<ChosenMedia>? = ChosenMedia.fromIntent(data)
                if (videos?.isEmpty() != false) {
                    videos = ChosenMedia.fromExtras(data?.extras)
                }
                val resolvedVideos = ChosenMedia.resolve(context, videos)

                executor.execute {
                    // count from the last chooseFile caps the batch, so 5 picked with count 3
                    // keeps the first 3; a count of 0 or less keeps all.
                    val chosenVideos: List<ChosenMedia> = if (count > 0) {
                        resolvedVideos.take(count)
                    } else {
                        resolvedVideos
                    }
                    handleChooseFileResult(chosenVideos, callback)
                }
            } else {
                callback.cancelAsFail()
            }
        }
    }

    /**
     * Builds an ACTION_GET_CONTENT intent from type and extension and starts it through the
     * callback; it needs an Activity context and stores count for onActivityResult. count defaults
     * to 100, and multiple selection is allowed whenever count is above 1.
     */
    fun chooseFile(callbackId: String, data: JSONObject, callback: ICallback) {
        if (context !is Activity) {
            callback.onFail(apiFail(callbackId))
            return
        }
        count = data.optInt("count", 100)
        val type = data.optString("type")
        val extensions = data.optJSONArray("extension")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
        val mimeType = when (type) {
            "image" -> {
                "image/*"
            }
            "video" -> {
                "video/*"
            }
            "file" -> {
                "application/*"
            }
            "all" -> {
                "*/*"
            }
            else -> {
                "*/*"
            }
        }
        intent.type = mimeType
        if (type == "file" && extensions != null && extensions.length() > 0) {
            if (extensions.length() == 1) {
                intent.type = FileUtils.getMimeTypeByExtension(extensions.getString(0)) ?: "*/*"
            } else {
                intent.type = "*/*"
                intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    (0 until extensions.length()).map { extensions.getString(it) }
                        .map { FileUtils.getMimeTypeByExtension(it) }
                        .filterNotNull().toTypedArray()
                )
            }
        }
        if (type == "file" && (extensions == null || extensions.length() == 0)) {
            intent.type = "*/*"
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/*", "text/*", "audio/*", "font/*", "message/*",
                    "model/*", "multipart/*", "x-world/*", "chemical/*", "x-conference/*",
                    "x-epoc/*", "x-music/*", "x-world/*", "x-shader/*", "drawing/*",
                    "example/*", "javascript/*", "xml/*")
            )
        }
        // With more than one file allowed, a non-cancelable notice naming count is shown first,
        // and the picker starts only when its confirm button is pressed.
        if (count > 1) {
            val dialog = ModalDialog(context).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setTitleText(
                    context.getString(R.string.finapplet_choose_file_count_notice_title)
                )
                setContent(
                    context.getString(
                        R.string.finapplet_choose_file_count_notice,
                        count
                    ), false, ""
                )
                hideNegativeButton()
                setPositiveButton(context.getString(R.string.fin_applet_confirm)) { _, _ ->
                    try {
                        // Any exception while starting the picker is reported as a plain apiFail
                        // instead of reaching the dialog's caller.
                        callback.startActivityForResult(intent, 1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onFail(apiFail(callbackId))
                    }
                }
            }
            dialog.show()
        } else {
            try {
                callback.startActivityForResult(intent, 1)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(apiFail(callbackId))
            }
        }
    }

    /**
     * Reads every non-directory entry whose name has no ../ part, whole, into files keyed by name
     * and decoded with one shared encoding; entries refused by checkZipEntry get only their errMsg
     * in entries.
     */
    private fun fillZipEntries(entries: JSONObject, callbackId: String, files: MutableMap<String, Any>, zipFile: ZipFile, encoding: String) {
        for (entry in zipFile.entries()) {
            val result = JSONObject()
            if (entry.name != null && !entry.name.contains("../") && !entry.isDirectory) {
                if (!checkZipEntry(callbackId, result, entry, entry.name, 0, -1)) {
                    entries.put(entry.name, result)
                } else {
                    val inputStream = zipFile.getInputStream(entry)
                    // The array is sized from the entry's declared size, and the loop copies
                    // 1024-byte chunks into it until the stream ends.
                    val byteArray = ByteArray(entry.size.toInt())
                    var len = 0
                    val buffer = ByteArray(1024)
                    var total = 0
                    while (len != -1) {
                        len = inputStream.read(buffer)
                        if (len != -1) {
                            System.arraycopy(buffer, 0, byteArray, total, len)
                            total += len
                        }
                    }
                    inputStream.close()
                    result.put("encoding", encoding)
                    val decoded = decodeBytes(byteArray, encoding)
                    files[entry.name] = decoded
                    entries.put(entry.name, result)
                }
            }
        }
    }

    /**
     * Maps a virtual path to an absolute disk path through the app config; callers treat an empty
     * result as unresolvable.
     */
    private fun resolveLocalPath(path: String): String = appConfig.getLocalFileAbsolutePath(context, path)

    private fun isUsrFinFile(path: String) =
        path.startsWith("finfile://usr/") && !leavesRoot(path.substring("finfile://usr/".length))

    private fun isTempFinFile(path: String) = (
            (path.startsWith("finfile://temp/") && !leavesRoot(path.substring("finfile://temp/".length)))
                    || (path.startsWith("finfile://tmp_") && !leavesRoot(path.substring("finfile://".length)))
            )

    private fun isStorePath(path: String) = (
            (path.startsWith("finfile://store/") && !leavesRoot(path.substring("finfile://store/".length)))
                    || (path.startsWith("finfile://store_") && !leavesRoot(path.substring("finfile://".length)))
            )

    /**
     * Walks segments split on slash and backslash while counting depth: empty and . segments are
     * ignored, .. goes up a level, and a depth below 0 returns true at once. a/../../b gives
     * depths 1, 0 and -1 and is rejected, while a/./b/../c ends at depth 2 and stays inside.
     */
    private fun leavesRoot(relativePath: String): Boolean {
        var depth = 0
        for (segment in relativePath.split('/', '\\')) {
            when (segment) {
                "", "." -> Unit
                ".." -> {
                    depth--
                    if (depth < 0) return true
                }
                else -> depth++
            }
        }
        return false
    }

    /**
     * Accepts only the listed names: ascii, latin1, utf8 and utf-8 go through Charset.forName, the
     * UTF-16LE aliases map to UTF_16LE, and every other name, even one the platform knows, gives
     * null so callers can reject it.
     */
    private fun charsetOrNull(encoding: String): Charset? {
        val charset = when (encoding) {
            "ascii", "latin1", "utf8", "utf-8" -> Charset.forName(encoding)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
        return charset
    }

    private fun usrDirPath() = usrDirProvider.dirForWrite.absolutePath

    private fun storeDirPath() = storeDirProvider.dirForWrite.absolutePath

    private fun toFinFileUrl(file: File) = "finfile://" + file.name

    /**
     * Wraps a view intent for a content URI from CommonFileUtils.getUriForFile in a chooser; the
     * read-permission and new-task flags go on the inner view intent, and the chooser is what gets
     * started.
     */
    private fun openWithChooser(file: File, mimeType: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = CommonFileUtils.getUriForFile(context, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, mimeType)
        val chooser = Intent.createChooser(
            intent,
            context.getString(R.string.fin_applet_open_file)
        )
        context.startActivity(chooser)
    }

    /**
     * Runs on the executor: copies each picked item into the temp directory and reports them
     * together as tempFiles with path, size, display name, type and time, switching to the main
     * thread for the callback. If one copy is missing, the whole call fails and files already
     * copied stay on disk.
     */
    private fun handleChooseFileResult(videos: List<ChosenMedia>, callback: ICallback) {
        try {
            val ret = JSONObject()
            val tempFiles = JSONArray()
            // One time stamp a batch, counted up per file, so files copied within one millisecond
            // get names of their own.
            val stamp = System.currentTimeMillis()
            videos.forEach {
                val mime = it.mimeType(context)
                // type is image or video by MIME prefix, and file for anything else, including an
                // unknown MIME type.
                val type = when {
                    mime?.startsWith("image") == true -> {
                        "image"
                    }
                    mime?.startsWith("video") == true -> {
                        "video"
                    }
                    else -> {
                        "file"
                    }
                }
                val resolved = MediaFileUtils.resolve(context, it.uri(), mime)
                // With a stamp of 1000 the first file is named tmp_1000 and the second tmp_1001.
                var tempFileName = "tmp_${stamp + tempFiles.length()}"
                // The extension comes from MimeTypeMap, else from the MIME subtype, so
                // application/x-foo with no mapping gives x-foo; with neither the name gets no
                // extension.
                var ext = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mime)
                if (ext.isNullOrBlank()) {
                    if (mime != null && mime.indexOf("/") >= 0) {
                        ext = mime.substring(mime.indexOf("/") + 1)
                    }
                }
                if (!ext.isNullOrBlank()) {
                    tempFileName += ".$ext"
                }
                val savedFilePath = CommonFileUtils.copyToDir(resolved?.path,
                    tempDirProvider.dirForWrite.absolutePath, tempFileName, mime)
                val savedFile = File(savedFilePath)
                val fileExists = savedFile.exists()
                FLog.e("FileModuleHandler", "handleChooseFileResult savedFile exists : $fileExists")
                if (fileExists) {
                    val tempFile = JSONObject().apply {
                        put("path", "finfile://$tempFileName")
                        put("size", CommonFileUtils.getFileSize(savedFilePath))
                        put("name", it.displayName(context))
                        put("type", type)
                        // time is lastModified in milliseconds, unlike the seconds used by
                        // getSavedFileList and getSavedFileInfo.
                        put("time", savedFile.lastModified())
                    }
                    tempFiles.put(tempFile)
                } else {
                    context.runOnMainThread { callback.onFail() }
                    return
                }
            }
            ret.put("tempFiles", tempFiles)
            FLog.d("FileModuleHandler", "handleMessageFileResult : $tempFiles")
            context.runOnMainThread { callback.onSuccess(ret) }
        } catch (e: Exception) {
            FLog.e("FileModuleHandler", "handleChooseFileResult : ${e.localizedMessage}")
            context.runOnMainThread { callback.onFail() }
        }

    }

}
