package com.syvonix.lib.applet.utils

import android.os.AsyncTask

/**
 * A task run on a worker thread once [start]ed: its result or its failure, or its cancelling, goes to
 * the matching step on the main thread, then [onFinish]'s step. The task is handed this object, so
 * that it can tell how far it has come ([onProgress]).
 */
@Suppress("DEPRECATION")
class AsyncResult<P, R>(private val task: (AsyncResult<P, R>) -> R) {
    private var success: ((R) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null
    private var cancel: (() -> Unit)? = null
    private var finish: (() -> Unit)? = null

    /** The last progress the task told, in percent. */
    @Volatile
    var progress = 0
        private set

    fun onSuccess(block: (R) -> Unit) = apply { success = block }

    fun onError(block: (Throwable) -> Unit) = apply { error = block }

    fun onCancel(block: () -> Unit) = apply { cancel = block }

    fun onFinish(block: () -> Unit) = apply { finish = block }

    fun onProgress(percent: Int) {
        progress = percent
    }

    /** Runs the task; the running task can be cancelled. */
    fun start(): AsyncTask<Unit, Unit, Result<R>> = object : AsyncTask<Unit, Unit, Result<R>>() {
        override fun doInBackground(vararg params: Unit): Result<R> = runCatching { task(this@AsyncResult) }

        override fun onPostExecute(result: Result<R>) {
            result.onSuccess { success?.invoke(it) }.onFailure { error?.invoke(it) }
            finish?.invoke()
        }

        override fun onCancelled() {
            cancel?.invoke()
            finish?.invoke()
        }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
}
