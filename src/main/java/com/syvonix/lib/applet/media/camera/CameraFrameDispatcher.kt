/*
 * Moves camera frames off the caller's thread onto a dedicated looper thread. There each frame is
 * either handed to the async JS engine or appended to a temp cache file and published as a temp
 * URL that marks its byte range. start creates the file, stream and handler, so frames reach
 * nothing until it has run; stop posts a sentinel message that closes the stream and quits the
 * looper. Cached frames are queued as URL, width and height triples, which fetchFrame drains on a
 * worker thread and reports to the JS bridge. The started flag, the handler, outputStream and
 * tempFile are shared across the caller, looper and main threads.
 */
package com.syvonix.lib.applet.media.camera

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

class CameraFrameDispatcher constructor(
    private val host: Host,
    private val event: String,
) {

    private val activity = host.activity

    /**
     * Read on the looper thread while start replaces it on the caller's thread.
     */
    @Volatile
    private var outputStream: FileOutputStream? = null

    private var tempFile: File? = null

    private var started: Boolean = false

    private var handler: Handler? = null

    /**
     * Holds cached-frame URLs in write order; fetchFrame blocks on take until one arrives.
     */
    private val frameQueue = LinkedBlockingDeque<Triple<String, Int, Int>>()

    /**
     * Free bytes on the data partition, measured once per start; the cache file may grow to half
     * of this.
     */
    private var availableBytes: Long = 0

    /**
     * Largest dimensions seen so far, used only to decide when the engine's frame buffer must
     * grow.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    private var directToEngine = false

    private fun sendFrameToEngine(frame: ByteArray?, width: Int, height: Int) {
        val engine = host.appletHome.appService.jsEngine as J2V8AsyncEngine
        frame?.apply {
            engine.sendFrame("camera", this, width, height)
        }
    }

    private fun startHandlerThread() {
        thread {
            Looper.prepare()
            Looper.myLooper()?.apply {
                // This assignment runs on the new thread, so a pushFrame made right after start
                // may find no handler and the frame is dropped.
                this@CameraFrameDispatcher.handler = object : Handler(this) {

                    // This session's stream: a stop handled after the next start leaves that one's.
                    private val stream = outputStream

                    override fun handleMessage(msg: Message) {
                        //arg1为-1表示停止：释放资源并退出looper
                        if (msg.arg1 == -1) {
                            if (host.appletHome.takeIf { it.isServiceReady() }?.appService?.jsEngine is J2V8AsyncEngine) {
                                (host.appletHome.appService.jsEngine as J2V8AsyncEngine).clearFrameData()
                            }
                            stream?.apply {
                                if (outputStream === this) outputStream = null
                                this.close()
                            }
                            // The handler is cleared before quitting so pushFrame and stop stop
                            // posting to a dead looper; a next session's handler stays.
                            if (handler === this) handler = null
                            looper.quit()
                            return
                        }
                        val frame = msg.obj as? ByteArray
                        val deviceOrientation = msg.data.getInt("deviceOrientation")
                        val width = msg.data.getInt("width")
                        val height = msg.data.getInt("height")
                        // With the async engine ready, frames skip the file, so the cache limit
                        // and frameQueue are not used.
                        if (host.appletHome.takeIf { it.isServiceReady() }?.appService?.jsEngine is J2V8AsyncEngine) {
                            frame?.apply {
                                sendFrameToEngine(this, width, height)
                            }
                            return
                        }
                        // Example: with 2,000,000,000 bytes free, frames are rejected once the
                        // file reaches 1,000,000,000 bytes; each rejected frame is dropped and
                        // sends its own fail message.
                        if ((tempFile?.length() ?: 0L) >= availableBytes / 2) {
                            val jsonObject = JSONObject()
                            jsonObject.put("errMsg", "$event:fail frame cache is up to limit")
                            notifyJs(jsonObject)
                            return
                        }
                        if (frame != null) {
                            outputStream?.write(frame)
                            outputStream?.flush()
                            tempFile?.apply {
                                // The file is opened in append mode, so this is the frame's
                                // offset: after frames of 100 and 100 bytes, the second has length
                                // 200 and skip 100.
                                val skip = length() - frame.size.toLong()
                                val url = FinFileResourceUtil.createTempUrl(
                                    this,
                                    "skip" to skip.toString(),
                                    "length" to frame.size.toString(),
                                    "deviceOrientation" to deviceOrientation.toString(),
                                    "originWidth" to width.toString(),
                                    "originHeight" to height.toString(),
                                    "width" to width.toString(),
                                    "height" to height.toString(),
                                    "event" to event
                                )
                                frameQueue.put(Triple(url, width, height))
                                // Only the file's first frame (skip 0) starts a fetch by itself,
                                // with no callback; later frames wait for explicit fetchFrame
                                // calls.
                                if (skip == 0L) {
                                    fetchFrame(null)
                                }
                            }
                        }
                    }

                }
                Looper.loop()
            }
        }
    }

    fun pushFrame(frame: ByteArray, width: Int, height: Int) {
        if (directToEngine) {
            val engine = host.appletHome.appService.jsEngine as J2V8Engine
            if (width > lastWidth || height > lastHeight) {
                // Four bytes per pixel, e.g. 640 by 480 asks for 1,228,800 bytes.
                engine.ensureFrameBufferSize(width * height * 4)
                lastWidth = width
                lastHeight = height
            }
        }
        handler?.let {
            val msg = it.obtainMessage()
            msg.obj = frame
            val data = Bundle()
            data.putInt("width", width)
            data.putInt("height", height)
            // Orientation is sampled on the caller's thread at push time, not when the frame is
            // handled.
            data.putInt("deviceOrientation", activity.screenOrientation())
            msg.data = data
            msg.sendToTarget()
        }
    }

    fun stop() {
        handler?.let {
            val msg = it.obtainMessage()
            msg.arg1 = -1
            msg.sendToTarget()
        }
        started = false
        // Deletion waits one second so the stop message, queued behind pending frames, normally
        // closes the stream first. A session started meanwhile has made the file anew and keeps it.
        MainThreadHandler.getInstance().postDelayed({
            if (!started) tempFile?.delete()
        }, 1000L)
    }

    private fun notifyJs(jsonObject: JSONObject) {
        host.sendToServiceJSBridge("cameraFrameListener", jsonObject.toString(), 0, null)
    }

    fun isStarted(): Boolean = started

    @Throws(FileNotFoundException::class)
    fun start() {
        // A second start while running does nothing; directToEngine is decided once per session.
        if (started) {
            return
        }
        directToEngine = host.appletHome.takeIf { it.isServiceReady() }?.appService?.jsEngine is J2V8AsyncEngine
        if (!directToEngine) {
            // An old cache file is removed so offsets restart at 0 and stale bytes are never
            // served.
            val tmpFile = FinFileResourceUtil.getTempFinFile(activity, host.appConfig, "cameraframe.tmp").apply {
                if (exists()) {
                    delete()
                }
            }
            outputStream = FileOutputStream(tmpFile, true)
            tempFile = tmpFile

            val dataDirectory = Environment.getDataDirectory()
            availableBytes = StatFs(dataDirectory.absolutePath).availableBytes
            // Clears URLs that point into the previous session's file.
            frameQueue.clear()
        }
        started = true
        startHandlerThread()
    }

    /**
     * Polls up to 10 times, sleeping 200 ms each time the queue is empty, so about 2 seconds at
     * most; take then blocks for as long as no frame arrives.
     */
    fun fetchFrame(handler: ICallback?) {
        thread {
            for (i in 0 until MAX_RETRY_TIMES) {
                if (frameQueue.isEmpty()) {
                    //防止本地未准备好帧数据
                    Thread.sleep(200)
                }
            }
            frameQueue.take().let {
                val jsonObject = JSONObject()
                jsonObject.put("url", it.first)
                jsonObject.put("width", it.second)
                jsonObject.put("height", it.third)
                notifyJs(jsonObject)
                activity.runOnUiThread {
                    // The API callback is answered on the UI thread, and only if it has not been
                    // answered already.
                    if (handler is ApiHandler.ApiCallback && !handler.isCallbackInvoked()) {
                        handler.onSuccess(apiOk("cameraFrameListenerRemove"))
                    }
                }
            }
        }
    }

    companion object {
        private const val MAX_RETRY_TIMES = 10
    }

}
