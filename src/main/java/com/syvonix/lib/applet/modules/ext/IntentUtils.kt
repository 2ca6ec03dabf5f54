/*
 * Intent helpers: chainable flag setters, a launcher that adds FLAG_ACTIVITY_NEW_TASK only for a
 * non-Activity context, and createIntent, which builds an explicit Intent and copies key-value
 * pairs into its extras. putExtras picks the putExtra overload from each value's runtime type and
 * throws IllegalArgumentException for a type it does not handle, so one bad pair aborts building
 * the Intent.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun Intent.addNoAnimationFlag() = addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

fun Intent.addClearTopFlag() = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun Intent.addNewTaskFlag() = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.addSingleTopFlag() = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

// 添加NEW_TASK、SINGLE_TOP和CLEAR_TOP flag
fun Intent.addNewTaskClearTopFlags() = addNewTaskFlag().addSingleTopFlag().addClearTopFlag()

fun Intent.startActivityNewTask(context: Context) {
    // Starting an activity from a non-Activity context such as an Application needs NEW_TASK; from
    // an Activity the new screen joins the current task.
    context.startActivity(addIf(Intent.FLAG_ACTIVITY_NEW_TASK) { context !is Activity })
}

fun <T> createIntent(
    context: Context,
    target: Class<out T>,
    vararg params: Pair<String, Any?>
): Intent {
    return Intent(context, target).apply {
        if (params.isNotEmpty()) {
            putExtras(this, params)
        }
    }
}

/**
 * The condition is evaluated once per call, and the same Intent is returned either way for
 * chaining.
 */
internal fun Intent.addIf(
    flags: Int,
    condition: () -> Boolean
): Intent {
    if (condition()) {
        addFlags(flags)
    }
    return this
}

private fun putExtras(intent: Intent, pairs: Array<out Pair<String, Any?>>) {
    for ((key, value) in pairs) {
        // Branches are tested top to bottom, so a value matching several types is stored by the
        // first matching branch.
        when (value) {
            // The cast selects one overload, since a bare null would match several; the key is
            // still stored, with a null value.
            null -> intent.putExtra(key, null as Serializable?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Array<*> -> {
                when {
                    value.isArrayOf<CharSequence>() -> intent.putExtra(key, value)
                    value.isArrayOf<String>() -> intent.putExtra(key, value)
                    value.isArrayOf<Parcelable>() -> intent.putExtra(key, value)
                    else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
                }
            }
            is IntArray -> intent.putExtra(key, value)
            is LongArray -> intent.putExtra(key, value)
            is FloatArray -> intent.putExtra(key, value)
            is DoubleArray -> intent.putExtra(key, value)
            is CharArray -> intent.putExtra(key, value)
            is ShortArray -> intent.putExtra(key, value)
            is BooleanArray -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
}
