package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.ext.AsyncExecutor

/**
 * A task run on the SDK's pool once [start]ed; its result or its failure is handed to the
 * [success] or [fail] step on the main thread.
 */
class AsyncChain<T> private constructor(private val task: () -> T) {
    private var onSuccess: ((T) -> Unit)? = null
    private var onFail: ((Throwable) -> Unit)? = null

    fun success(block: (T) -> Unit) = apply { onSuccess = block }

    fun fail(block: (Throwable) -> Unit) = apply { onFail = block }

    fun onSuccess(block: (T) -> Unit) = success(block)

    fun onError(block: (Throwable) -> Unit) = fail(block)

    fun start() {
        AsyncExecutor.submit {
            val result = try {
                task()
            } catch (t: Throwable) {
                MainThreadHandler.post { onFail?.invoke(t) }
                return@submit
            }
            MainThreadHandler.post { onSuccess?.invoke(result) }
        }
    }

    companion object {
        fun <T> launch(task: () -> T): AsyncChain<T> = AsyncChain(task)

        fun <T> create(task: (Unit) -> T): AsyncChain<T> = AsyncChain { task(Unit) }
    }
}
