/*
 * Reports a finished recording to the applet as an onStop event with a finfile path, the duration
 * in seconds and the file size in bytes.
 */
package com.syvonix.mop.plugins.apis.media

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStopListener
import jsonbuilder.JsonPayload
import java.io.File

internal class StopCallback(private val starter: RecordStarter) :
    RecordStopListener {
    override fun onStop(file: File, seconds: Long) {
        // Only the file name is kept, not the directory.
        val finfileUri = "finfile://" + file.absolutePath.substringAfterLast("/")
        starter.plugin.run {
            sendRecorderEvent("onStop", JsonPayload().apply {
                "tempFilePath" to finfileUri
                "duration" to seconds
                "fileSize" to file.length()
            })
        }
    }

}
