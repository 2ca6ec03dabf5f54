/*
 * Finishes report uploads by closing each response unread and ignoring failures.
 */
package com.syvonix.lib.applet.report

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class ReportResponseCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
    }

}
