/*
 * Helpers for an equality membership test where null is never contained, a main-thread check and
 * an unchecked cast.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Looper

inline fun <reified T> T?.contains(vararg param: T): Boolean {
    return if (this == null) {
        false
    } else {
        param.any { it == this }
    }
}


inline fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}


internal fun <T> Any.cast(): T {
    return this as T
}
