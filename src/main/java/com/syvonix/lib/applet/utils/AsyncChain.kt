package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.AsyncExecutor

/**
 * A task run on the SDK's pool once [start]ed; its result or its failure is handed to the
 * [success] or [fail] step on the main thread.
 */
class AsyncChain<T> private constructor(private val task: () -> T) {
    private var onSuccess: ((T) -> Unit)? = null
    private var onFail: ((Throwable) -> Unit)? = null
    private var onStart: (() -> Unit)? = null
    private var onComplete: (() -> Unit)? = null
    private var host: Host? = null

    fun success(block: (T) -> Unit) = apply { onSuccess = block }

    fun fail(block: (Throwable) -> Unit) = apply { onFail = block }

    fun onSuccess(block: (T) -> Unit) = success(block)

    fun onError(block: (Throwable) -> Unit) = fail(block)

    /** A step run on the main thread as the task starts, before its other steps. */
    fun onStart(block: () -> Unit) = apply { onStart = block }

    /** A step run on the main thread after the success or failure step. */
    fun onComplete(block: () -> Unit) = apply { onComplete = block }

    /** Ties the chain to an applet's screen: once it has closed, no step runs. */
    fun attachTo(host: Host) = apply { this.host = host }

    private fun detached() = host?.activity?.let { it.isFinishing || it.isDestroyed } == true

    fun start() {
        onStart?.let { MainThreadHandler.post { if (!detached()) it() } }
        AsyncExecutor.submit {
            val result = try {
                task()
            } catch (t: Throwable) {
                MainThreadHandler.post { if (!detached()) { onFail?.invoke(t); onComplete?.invoke() } }
                return@submit
            }
            MainThreadHandler.post { if (!detached()) { onSuccess?.invoke(result); onComplete?.invoke() } }
        }
    }

    companion object {
        fun <T> launch(task: () -> T): AsyncChain<T> = AsyncChain(task)

        fun <T> create(task: (Unit) -> T): AsyncChain<T> = AsyncChain { task(Unit) }

        /** A task given [input] (its first argument is nothing, as for [create]'s). */
        fun <I, T> launchWith(input: I, task: (Unit, I) -> T): AsyncChain<T> = AsyncChain { task(Unit, input) }
    }
}
