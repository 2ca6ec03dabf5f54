/*
 * Wraps a file handler in a named function class that passes the produced file on unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class FileSuccessCallback(private val onSuccess: (File) -> Unit) : (File) -> Unit {
    override fun invoke(file: File) {
        onSuccess(file)
    }

}
