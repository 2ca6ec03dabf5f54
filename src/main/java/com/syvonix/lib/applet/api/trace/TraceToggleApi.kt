/*
 * Lets an applet switch tracing on or off through setTraceEnable and, while it is on, writes trace
 * data to a file. The enabled flag links the two paths: toggleTrace sets it, possibly after asking
 * the user through AppletTraceHandler, and writeTraceData returns at once while it is false.
 * traceFile is created on the first write from the store name, appId, userId and current time,
 * reused afterwards, and cleared when tracing is turned off. Writes run asynchronously and lock on
 * host.appId.
 */
package com.syvonix.lib.applet.api.trace

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler
import com.syvonix.lib.applet.utils.ActivityUtils
import java.io.File
import org.json.JSONObject

class TraceToggleApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val API_SET_TRACE_ENABLE = "setTraceEnable"
    }

    /**
     * Changed only in toggleTrace; gates every call to writeTraceData.
     */
    private var enabled: Boolean = false
    private var traceFile: File? = null

    private fun toggleTrace(param: JSONObject, callback: ICallback) {
        // optBoolean yields false for a missing key, so a call without "enable" is handled as a
        // disable request.
        val enable = param.optBoolean("enable")
        if (enable) {
            if (enabled) {
                fail(callback, "Already enabled, failed to enable again.")
            } else {
                val audit = FinAppProcessClient.appletTraceHandler
                // With no handler registered, tracing turns on without asking the user.
                if (audit == null) {
                    enabled = true
                    callback.onSuccess(null)
                } else {
                    // enabled changes only when the answer comes back through allowAuthorization.
                    audit.requestUserAuthorization(host.activity, host.appId, object : AppletTraceHandler.Callback {
                        override fun allowAuthorization(allow: Boolean) {
                            if (allow) {
                                enabled = true
                                callback.onSuccess(null)
                            } else {
                                enabled = false
                                fail(callback, "The user declined to enable the backtracking feature.")
                            }
                        }
                    })
                }
            }
        } else {
            if (enabled) {
                enabled = false
                // Dropping the file makes the next session build a new path with a new timestamp.
                traceFile = null
                callback.onSuccess(null)
            } else {
                fail(callback, "Not yet enabled, failed to close.")
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_SET_TRACE_ENABLE)
    }

    override fun invoke(name: String, param: JSONObject, callback: ICallback) {
        when (name) {
            API_SET_TRACE_ENABLE -> {
                toggleTrace(param, callback)
            }
        }
    }

    fun writeTraceData(data: String) {
        if (!enabled) {
            return
        }
        runAsync(task = {
            synchronized(host.appId) {
                var file = traceFile
                if (file == null) {
                    file = File(
                        ActivityUtils.buildTraceFilePath(
                            context,
                            host.finAppInfo.finStoreConfig?.storeName.orEmpty(),
                            host.appId,
                            host.finAppConfig.userId,
                            System.currentTimeMillis().toString()
                        )
                    )
                    traceFile = file
                }
                try {
                    // writeText replaces the file's contents, so the file holds only the latest
                    // data passed in.
                    file.writeText(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // 写入文件失败，使用新文件重试一次
                    file = File(
                        ActivityUtils.buildTraceFilePath(
                            context,
                            host.finAppInfo.finStoreConfig?.storeName.orEmpty(),
                            host.appId,
                            host.finAppConfig.userId,
                            System.currentTimeMillis().toString()
                        )
                    )
                    // The retry file becomes traceFile, so later writes also go to it.
                    traceFile = file
                    try {
                        file.writeText(data)
                    } catch (e: Exception) {
                        // If the retry also fails, this data is dropped after the stack trace is
                        // printed.
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
