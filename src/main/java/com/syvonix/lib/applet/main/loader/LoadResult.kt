package com.syvonix.lib.applet.main.loader

/**
 * One task's outcome in a load: what it got, or the error it met. It counts as a success when it
 * got a value, even if an error stands beside it.
 */
class LoadResult<T, E>(val value: T?, val error: E?) {

    val isSuccess: Boolean
        get() = value != null

    override fun toString() = "LoadResult(value=$value, error=$error)"
}
