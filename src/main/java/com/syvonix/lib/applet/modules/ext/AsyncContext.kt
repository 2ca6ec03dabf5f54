package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a task of [runAsync] runs on: its receiver, held weakly. */
class AsyncContext<T>(val weakRef: WeakReference<T>)

/** The pool [runAsync] tasks run on. */
object AsyncExecutor {
    private val executor = Executors.newCachedThreadPool()

    fun submit(task: () -> Unit): Future<Unit> = executor.submit<Unit> { task() }
}

/** dp to whole pixels at the view's density. */
fun View.dpToPx(dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

/** dp to whole pixels at the context's density. */
@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun dpToPx(context: Context, dp: Float): Int = context.dpToPx(dp)

fun dpToPxFloat(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

/** dp to whole pixels at the context's density. */
fun Number.toPx(context: Context): Int = context.dpToPx(toFloat())

/** Pixels to dp at the context's density. */
fun Context.pxToDp(px: Int): Float = px / resources.displayMetrics.density
