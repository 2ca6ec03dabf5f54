/*
 * Downloads a J2V8 zip archive chosen by device ABI, saves it under a temporary name in the
 * download directory, then moves it to a fixed name and extracts it into the J2V8 directory.
 * download() enqueues the OkHttp request. Its callback streams the body to the temporary file and
 * calls installDownload only when the write finished without an exception. Both steps reuse the
 * same two file names under the download directory, so each new download replaces any earlier
 * partial or finished archive.
 */
package com.syvonix.lib.applet.service.j2v8.download

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.AbiUtils
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

class J2v8Downloader(private val context: Context) {

    companion object {
        private const val DOWNLOADING = "j2v8Downloading"
        private const val DOWNLOADED = "j2v8Downloaded"
        private const val TAG = "J2V8Downloader"
    }

    fun installDownload(file: File) {
        // No separator is added between the directory string and the name, so the archive lands
        // inside the directory only if that string already ends with one.
        val dirPath = "${ActivityUtils.getJ2v8DownloadDirPath(context)}$DOWNLOADED"
        val downloadedFile = File(dirPath)
        // Any earlier archive is removed so the rename can reuse the same fixed name.
        if (downloadedFile.exists()) {
            downloadedFile.delete()
        }
        file.renameTo(downloadedFile)

        val j2v8DirPath = ActivityUtils.getJ2v8DirPath(context)
        val j2v8Dir = File(j2v8DirPath)
        if (!j2v8Dir.exists()) {
            j2v8Dir.mkdirs()
        }
        // Extracts into the J2V8 directory that was made sure to exist just above.
        ZipUtils.unzip(downloadedFile.path, j2v8DirPath, callback = UnzipCallback())
    }

    /**
     * Maps the ABI string from AbiUtils to one of four archives. Any other value falls back to the
     * arm64-v8a archive.
     */
    private fun downloadUrlForAbi(): String {
        return when (AbiUtils.getAbi()) {
            "armeabi-v7a" -> "https://cdn.sdk-host.example/sdk/j2v8/armeabi-v7a.zip"
            "arm64-v8a" -> "https://cdn.sdk-host.example/sdk/j2v8/arm64-v8a.zip"
            "x86" -> "https://cdn.sdk-host.example/sdk/j2v8/x86.zip"
            "x86_64" -> "https://cdn.sdk-host.example/sdk/j2v8/x86_64.zip"
            else -> "https://cdn.sdk-host.example/sdk/j2v8/arm64-v8a.zip"
        }
    }

    fun download() {
        val url = downloadUrlForAbi()
        val request = Request.Builder()
            .url(url)
            .build()
        // enqueue returns at once and the callbacks run on an OkHttp dispatcher thread, so saving
        // and installDownload also run there, not on the caller's thread.
        FinHttpManager.instance.getOkhttpClient().newCall(request)
            .enqueue(object : Callback {
                // A network failure is only logged: nothing is retried and nothing is installed.
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "J2V8 download failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx response is closed to free its connection, and no file is touched.
                    if (!response.isSuccessful) {
                        FLog.e(TAG, "J2V8 download failed: ${response.code()}")
                        response.close()
                        return
                    }
                    val dirPath =
                        ActivityUtils.getJ2v8DownloadDirPath(context)
                    val dir = File(dirPath)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // Writing under the temporary name first means the name that installDownload
                    // extracts from only ever receives a completed write.
                    val file = File(dirPath, DOWNLOADING)
                    var success = false
                    var sink: BufferedSink? = null
                    try {
                        if (file.exists()) {
                            file.delete()
                        }
                        sink = Okio.buffer(
                            Okio.sink(file)
                        )
                        val body = response.body()
                        if (body != null) {
                            sink.writeAll(body.source())
                        }
                        sink.close()

                        success = true
                    } catch (t: Throwable) {
                        FLog.e(TAG, "save j2v8 failed", t)
                    } finally {
                        sink?.close()
                        response.close()
                    }
                    // Installation runs after the finally block, once the sink and response are
                    // closed and the file is flushed.
                    if (success) installDownload(file)
                }

            })
    }
}
