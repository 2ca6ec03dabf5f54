/*
 * Bridges the applet's file API to two handlers. Path-based operations go to fileModuleHandler:
 * save, read, write, copy, rename, directories, zip, picking and opening documents. open, close,
 * read, write, fstat and ftruncate go to fileDescriptorHandler, and so do stat and truncate. Async
 * calls arrive through the callback invoke and sync calls through the string-returning invoke, and
 * both only dispatch by event name. apis() declares the names the host may route here. Activity
 * results are forwarded to the same fileModuleHandler that served the earlier calls.
 */
package com.syvonix.lib.applet.api.file

import android.content.Intent
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.util.Objects

class FileModuleApi(host: Host) : SyncApi(host.activity) {

    companion object {
        private const val TAG = "FileModule"
    }

    /**
     * Created on first use and then reused, so onActivityResult reaches the same instance as every
     * other path-based call. requireNonNull throws at that first use if context is null.
     */
    private val fileModuleHandler by lazy { FileModuleHandler(Objects.requireNonNull(context), host) }

    /**
     * Also created lazily and reused, so every descriptor call, from open through close, reaches
     * one FileSystemManager.
     */
    private val fileDescriptorHandler by lazy { FileSystemManager(host) }

    /**
     * Every name ending in Sync is handled by the string-returning invoke, and every other name by
     * the callback invoke. A name added here needs a matching branch there, or it falls into the
     * else case.
     */
    override fun apis(): Array<String> = arrayOf(
        "saveFile",
        "removeSavedFile",
        "getFileInfo",
        "getSavedFileList",
        "getSavedFileInfo",
        "openDocument",
        "chooseFile",
        "fileToBase64",
        "writeFileSync",
        "writeFile",
        "readFileSync",
        "readFile",
        "access",
        "accessSync",
        "appendFile",
        "appendFileSync",
        "mkdir",
        "mkdirSync",
        "rmdir",
        "rmdirSync",
        "rename",
        "renameSync",
        "copyFile",
        "copyFileSync",
        "readdir",
        "readdirSync",
        "readZipEntry",
        "saveFileSync",
        "saveFileToDisk",
        "unlink",
        "unlinkSync",
        "unzip",
        "open",
        "openSync",
        "close",
        "closeSync",
        "stat",
        "statSync",
        "fstat",
        "fstatSync",
        "truncate",
        "truncateSync",
        "ftruncate",
        "ftruncateSync",
        "write",
        "writeSync",
        "read",
        "readSync"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(async) event=$event param=$param")
        // Handler names don't always match the events. appendFile calls writeFile, writeFile calls
        // writeFileAll and fileToBase64 calls getImageInfo. saveFileToDisk is answered by
        // unsupported. An unlisted event gets callback.onFail() with no arguments.
        when (event) {
            "saveFile" -> fileModuleHandler.saveFile(event, param, callback)
            "removeSavedFile" -> fileModuleHandler.removeSavedFile(event, param, callback)
            "getSavedFileList" -> fileModuleHandler.getSavedFileList(callback)
            "getSavedFileInfo" -> fileModuleHandler.getSavedFileInfo(param, callback)
            "openDocument" -> fileModuleHandler.openDocument(param, callback)
            "chooseFile" -> fileModuleHandler.chooseFile(event, param, callback)
            "fileToBase64" -> fileModuleHandler.getImageInfo(param, callback)
            "access" -> fileModuleHandler.accessFileCallback(event, param, callback)
            "appendFile" -> fileModuleHandler.writeFile(event, param, callback)
            "writeFile" -> fileModuleHandler.writeFileAll(event, param, callback)
            "readFile" -> fileModuleHandler.readFile(event, param, callback)
            "mkdir" -> fileModuleHandler.makeDirCallback(event, param, callback)
            "rename" -> fileModuleHandler.renameFile(event, param, callback)
            "copyFile" -> fileModuleHandler.copyFileCallback(event, param, callback)
            "unzip" -> fileModuleHandler.unzipCallback(event, param, callback)
            "unlink" -> fileModuleHandler.removeFileCallback(event, param, callback)
            "rmdir" -> fileModuleHandler.removeDir(event, param, callback)
            "readdir" -> fileModuleHandler.readDir(event, param, callback)
            "getFileInfo" -> fileModuleHandler.getFileInfo(event, param, callback)
            "readZipEntry" -> fileModuleHandler.readZipEntry(event, param, callback)
            "saveFileToDisk" -> fileModuleHandler.unsupported(event, param, callback)

            "open" -> fileDescriptorHandler.open(event, param, callback)
            "close" -> fileDescriptorHandler.close(event, param, callback)
            "ftruncate" -> fileDescriptorHandler.ftruncate(event, param, callback)
            "fstat" -> fileDescriptorHandler.fstatCallback(event, param, callback)
            "read" -> fileDescriptorHandler.read(event, param, callback)
            "write" -> fileDescriptorHandler.write(event, param, callback)
            "truncate" -> fileDescriptorHandler.truncate(event, param, callback)
            "stat" -> fileDescriptorHandler.stat(event, param, callback)

            else -> callback.onFail()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // When the callback is null, the elvis return skips the handler entirely, so that result
        // never reaches fileModuleHandler.
        fileModuleHandler.onActivityResult(requestCode, resultCode, data, callback ?: return)
    }

    /**
     * The returned string is the call's result, so each branch must yield the handler's reply
     * directly instead of using a callback. The descriptor events reach the same FileSystemManager
     * as their async forms.
     */
    override fun invoke(event: String, param: JSONObject): String {
        FLog.d(TAG, "invoke(sync) event=$event param=$param")
        // Here too the names differ: writeFileSync goes to writeFileSyncData (which creates the
        // file) and appendFileSync to writeFileSync (which appends to an existing one). An unknown
        // sync event returns an empty string, not a failure JSON.
        return when (event) {
            "saveFileSync" -> {
                fileModuleHandler.saveFileSync(event, param)
            }
            "accessSync" -> {
                // accessSync and the other path-based sync events use their own handler methods,
                // such as accessFileSync and removeFileSync, not the callback variants used by the
                // async invoke.
                fileModuleHandler.accessFileSync(event, param)
            }
            "writeFileSync" -> {
                fileModuleHandler.writeFileSyncData(event, param)
            }
            "copyFileSync" -> {
                fileModuleHandler.copyFileSync(event, param)
            }
            "readFileSync" -> {
                fileModuleHandler.readFileSync(event, param)
            }
            "unlinkSync" -> {
                fileModuleHandler.removeFileSync(event, param)
            }
            "renameSync" -> {
                fileModuleHandler.renameFileSync(event, param)
            }
            "readdirSync" -> {
                fileModuleHandler.readDirSync(event, param)
            }
            "mkdirSync" -> {
                fileModuleHandler.makeDirSync(event, param)
            }
            "rmdirSync" -> {
                fileModuleHandler.removeDirSync(event, param)
            }
            "appendFileSync" -> {
                fileModuleHandler.writeFileSync(event, param)
            }

            "openSync" -> fileDescriptorHandler.openSync(event, param)
            "closeSync" -> fileDescriptorHandler.closeSync(event, param)
            "ftruncateSync" -> fileDescriptorHandler.ftruncateSync(event, param)
            "fstatSync" -> fileDescriptorHandler.fstatSync(event, param)
            "readSync" -> fileDescriptorHandler.readSync(event, param)
            "writeSync" -> fileDescriptorHandler.writeSync(event, param)
            "truncateSync" -> fileDescriptorHandler.truncateSync(event, param)
            "statSync" -> fileDescriptorHandler.statSync(event, param)

            else -> ""
        }
    }
}
