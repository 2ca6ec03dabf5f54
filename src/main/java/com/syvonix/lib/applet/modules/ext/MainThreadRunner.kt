/*
 * Thread-hopping helpers: runOnMainThread runs a block at once on the main thread or posts it
 * there, and runAsync submits a task to AsyncExecutor, passing any throwable to onError.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.lang.ref.WeakReference
import java.util.concurrent.Future

// 运行在主线程的任务
inline fun <reified T : Context> T.runOnMainThread(crossinline block: T.() -> Unit) {
    // When posted, the call returns before the block has run.
    if (Looper.getMainLooper() == Looper.myLooper()) this.block() else
        MainThreadHandler.getHandler().post { this.block() }
}

// 运行在非主线程的任务
inline fun <T> T.runAsync(
    noinline onError: ((Throwable) -> Unit)? = defaultErrorHandler,
    crossinline task: AsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return AsyncExecutor.submit {
        try {
            context.task()
        } catch (e: Throwable) {
            onError?.invoke(e)
        }
    }
}

@PublishedApi
internal val defaultErrorHandler: (Throwable) -> Unit = { it.printStackTrace() }
