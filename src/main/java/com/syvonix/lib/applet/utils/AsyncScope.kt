package com.syvonix.lib.applet.utils

import android.os.AsyncTask

/**
 * What a background job sees of the task that runs it.
 */
class AsyncScope internal constructor(private val task: AsyncTask<*, *, *>) {
    val isCancelled: Boolean
        get() = task.isCancelled
}

/** A background job: [block] runs off the main thread, its result or error comes back on it. */
fun <T> asyncTask(block: (AsyncScope) -> T): AsyncTaskBuilder<T> = AsyncTaskBuilder(block)

class AsyncTaskBuilder<T>(private val block: (AsyncScope) -> T) {
    private var success: (T) -> Unit = {}
    private var failure: (Throwable) -> Unit = {}

    fun onSuccess(callback: (T) -> Unit): AsyncTaskBuilder<T> = apply { success = callback }

    fun onFailure(callback: (Throwable) -> Unit): AsyncTaskBuilder<T> = apply { failure = callback }

    @Suppress("DEPRECATION")
    fun create(owner: Any?): Job<T> = Job(block, success, failure)

    @Suppress("DEPRECATION")
    class Job<T> internal constructor(
        private val block: (AsyncScope) -> T,
        private val success: (T) -> Unit,
        private val failure: (Throwable) -> Unit
    ) : AsyncTask<Unit, Unit, Result<T>>() {
        fun start(): Job<T> = apply { executeOnExecutor(THREAD_POOL_EXECUTOR) }

        override fun doInBackground(vararg params: Unit): Result<T> = runCatching { block(AsyncScope(this)) }

        override fun onPostExecute(result: Result<T>) {
            result.fold(success, failure)
        }
    }
}
