/*
 * Pairs a chosen image file with a flag set when it exceeds the size limit.
 */
package com.syvonix.lib.applet.modules.feedback.image

import java.io.File

data class ImageChooseFile(
        val file: File,
        val isOver: Boolean//是否是超限文件
) {
    override fun toString(): String {
        return "ImageChooseFile(file=${file}, isOver=$isOver)"
    }
}
