package com.syvonix.mop.plugins.apis.media

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.j2v8.IJ2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject

class AudioFrameRecorder(private val host: Host, private val useWebView: Boolean) {

    companion object

    /**
     * True from start() until stop() or scheduleCleanup(); a second start() while it is true does
     * nothing.
     */
    private var running = false
    /**
     * Created on the recorder thread once its Looper exists, so pushFrame() calls made before
     * that, or after cleanup nulls it, send nothing.
     */
    private var handler: Handler? = null
    private var cacheFile: File? = null
    private var outputStream: FileOutputStream? = null
    /**
     * Staging buffer for the J2V8 path; it is kept while each frame reports the same frameSize,
     * and replaced when the size changes.
     */
    private var frameBuffer: ByteBuffer? = null
    /**
     * Holds the one frame waiting to be sent: each pushFrame() adds its data and polls the older
     * entry, so the queue stays at one element until a call with null data drains it.
     */
    private val frameQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Free space on the data partition, read once in start(); the cache file may grow to half of
     * it.
     */
    private var availableBytes = 0L
    /**
     * Chooses the path: true streams bytes into the JS engine, false appends them to a cache file
     * and reports file ranges by URL.
     */
    private var isJ2V8 = false

    private fun reset() {
        frameQueue.clear()
        frameBuffer = null
        outputStream = null
        cacheFile = null
        handler = null
    }

    /**
     * The Handler runs on this thread, so all file writes, engine injection and the offset counter
     * stay on one thread.
     */
    private fun startRecordThread(): Thread {
        return thread {
            Looper.prepare()
            val looper = Looper.myLooper()
            if (looper != null) {
                // Number of file bytes already reported in onFrameRecorded events for this
                // recording.
                var offset = 0L
                handler = object : Handler(looper) {
                    override fun handleMessage(msg: Message) {
                        // arg1 == -1 is the quit message from scheduleCleanup(); it arrives after
                        // any frame messages queued before it.
                        if (msg.arg1 == -1) {
                            outputStream?.run {
                                outputStream = null
                                close()
                            }
                            handler?.run {
                                handler = null
                                looper.quit()
                            }
                        } else {
                            (msg.obj as? ByteArray)?.also { frameData ->
                                val frameSize = msg.data.getLong("frameSize")
                                val isLastFrame = msg.data.getBoolean("isLastFrame")

                                // Reallocating on a size change discards any partial data held in
                                // the old buffer.
                                val buffer = frameBuffer?.takeIf { it.limit() == frameSize.toInt() } ?: ByteBuffer.allocate(frameSize.toInt()).also {
                                    frameBuffer = it
                                }

                                if (!isJ2V8) {
                                    // Once the file reaches half of availableBytes, the frame is
                                    // dropped and only an error event is sent.
                                    val sizeLimit = (cacheFile?.length() ?: 0L) >= (availableBytes / 2)
                                    if (sizeLimit) {
                                        sendRecorderEvent(JSONObject().apply {
                                            put("errMsg", "onFrameRecorded:fail frame cache is up to limit")
                                        })
                                        return
                                    }

                                    outputStream?.write(frameData)
                                    outputStream?.flush()
                                    val file = cacheFile ?: return
                                    // Example with frameSize 4096 and 3000-byte writes: after the
                                    // first write gotSize is 3000, so nothing is sent; after the
                                    // second it is 6000, so offset 0, size 4096 is reported and
                                    // offset becomes 4096.
                                    val gotSize = file.length() - offset
                                    if (gotSize >= frameSize || isLastFrame) {
                                        // The last frame reports everything left in the file,
                                        // which can be less or more than frameSize.
                                        val size = if (isLastFrame) {
                                            gotSize
                                        } else {
                                            frameSize
                                        }
                                        val url = FinFileResourceUtil.createTempUrl(file, "offset" to offset.toString(), "frameSize" to size.toString(), "event" to "onFrameRecorded")
                                        sendRecorderEvent(JSONObject().apply {
                                            put("data", JSONObject().apply {
                                                put("url", url)
                                                put("isLastFrame", isLastFrame)
                                            })
                                            put("method", "onFrameRecorded")
                                        })
                                        offset += frameSize
                                    }
                                } else {
                                    // The last frame sends the buffered bytes up to position()
                                    // followed by the new data, with eof set.
                                    if (isLastFrame) {
                                        injectAudioData(buffer.array().copyOf(buffer.position()) + frameData, true)
                                        buffer.clear()
                                    } else {
                                        if (buffer.remaining() >= frameData.size) {
                                            buffer.put(frameData)
                                        } else {
                                            // Example: capacity 4096, position 3000, 2000-byte
                                            // frame: 1096 bytes fill the buffer, 4096 bytes are
                                            // injected, then the other 904 start the next buffer.
                                            val availableCount = buffer.remaining()
                                            buffer.put(frameData, 0, availableCount)
                                            injectAudioData(copyBuffer(buffer), false)

                                            // rewind to front and copy rest data
                                            buffer.rewind()
                                            buffer.put(frameData, availableCount, frameData.size - availableCount)
                                        }
                                    }
                                }

                                if (isLastFrame) {
                                    scheduleCleanup()
                                }
                            }
                        }
                    }
                }
                // Blocks until the Looper quits, through the -1 message or the post from stop().
                Looper.loop()
            }
        }
    }

    private fun scheduleCleanup() {
        handler?.run {
            sendMessage(obtainMessage().apply {
                arg1 = -1
            })
        }
        running = false
        // The cache file is deleted and state reset on the main thread one second after the quit
        // is queued, unless a new recording has started by then. stop() does this immediately instead.
        val file = cacheFile
        Handler(Looper.getMainLooper()).postDelayed({
            file?.delete()
            if (!running) reset()
        }, 1000L)
    }

    fun start() {
        if (running) return
        running = true

        // Evaluates to false when the service is not ready.
        isJ2V8 = host.appletHome.takeIf { it.isServiceReady() }?.appService?.jsEngine is IJ2V8Engine

        if (!isJ2V8) {
            val file = FinFileResourceUtil.getTempFinFile(host.activity, host.appConfig, "${System.currentTimeMillis()}_audioframe.tmp")
            if (file.exists()) {
                file.delete()
            }

            // Append mode, so each write in the handler adds to the end and file length tracks the
            // total written.
            val outputStream = FileOutputStream(file, true)
            this.outputStream = outputStream
            this.cacheFile = file
            availableBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        }


        // Drops any frame still waiting from an earlier recording.
        frameQueue.clear()
        startRecordThread()
    }

    fun stop() {
        // Captured before reset() clears the field, because the close runs later on the recorder
        // thread.
        val stream = outputStream
        handler?.run {
            post {
                stream?.close()
                looper.quit()
            }
        }
        running = false
        cacheFile?.delete()
        reset()
    }

    /**
     * Absolute get(index) reads 0 until limit() without moving the position; the caller calls it
     * only when the buffer is full, so the whole buffer is copied.
     */
    private fun copyBuffer(buffer: ByteBuffer): ByteArray {
        return ByteArray(buffer.limit()).apply {
            (0 until buffer.limit()).forEach {
                this[it] = buffer.get(it)
            }
        }
    }

    /**
     * Sizes the engine buffer to the data first, then passes the bytes under "recorderManager"
     * with the eof flag.
     */
    private fun injectAudioData(data: ByteArray, eof: Boolean) {
        (host.appletHome.appService.jsEngine as IJ2V8Engine).run {
            createAudioDataBuffer(data.size)
            injectAudioDataBuffer("recorderManager", data, eof)
        }
    }

    /**
     * Each message carries the bytes from the previous call, together with this call's size and
     * isLastFrame.
     */
    fun pushFrame(data: ByteArray?, size: Long, isLastFrame: Boolean) {
        handler?.run {
            // The first frame is only queued, so that a later call can send it.
            if (frameQueue.isEmpty() && data != null) {
                frameQueue.add(data)
                return
            }
            data?.let {
                frameQueue.add(it)
            }
            // If the queue is empty and data is null, obj is null and the handler ignores the
            // message.
            val msg = obtainMessage().apply {
                obj = frameQueue.poll()
            }
            msg.data = Bundle().apply {
                putLong("frameSize", size)
                putBoolean("isLastFrame", isLastFrame)
            }
            msg.sendToTarget()
        }
    }

    /**
     * The same event name goes to the current page's web bridge or to the service bridge; with no
     * current page nothing is sent on the web path.
     */
    private fun sendRecorderEvent(data: JSONObject) {
        if (useWebView) {
            host.currentPage?.pageCore?.sendToWebJSBridge("onRecorderManager", data.toString())
        } else {
            host.sendToServiceJSBridge("onRecorderManager", data.toString())
        }
    }
}
