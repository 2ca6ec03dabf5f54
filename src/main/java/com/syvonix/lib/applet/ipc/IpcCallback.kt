package com.syvonix.lib.applet.ipc

/**
 * The main process's answer to a call from an applet's process: a result (JSON text), a failure,
 * or a cancel. [Stub] is the base an answer is written on, as an AIDL callback's stub is.
 */
interface IpcCallback {
    fun onSuccess(result: String?)
    fun onFail(code: Int, reason: String?)
    fun onCancel()

    abstract class Stub : IpcCallback
}
