package com.syvonix.lib.applet.interfaces

/**
 * The SDK's result callback: a value, or an error code and message; progress on the way.
 */
interface FinCallback<T> {
    fun onSuccess(result: T)
    fun onError(code: Int, error: String?)
    fun onProgress(status: Int, info: String?)
}
