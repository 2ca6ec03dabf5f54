/*
 * Reports whether the stored file type is exactly "png", and the check is case-sensitive.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class IsPngFileType(private val fileType: String) : () -> Boolean {
    override fun invoke(): Boolean {
        return fileType == "png"
    }
}
