/*
 * Wraps an error handler so that every failure is printed as a stack trace before the handler
 * runs.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class FailureCallback(private val onFail: (Throwable) -> Unit): (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
        onFail(error)
    }
}
