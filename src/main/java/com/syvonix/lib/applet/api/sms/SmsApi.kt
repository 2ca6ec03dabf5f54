/*
 * Opens a messaging app with the recipient and body filled in for the applet's sendSms event; the
 * user still sends the message from that app. Success means the activity started, and failure
 * means startActivity threw, for example when no app handles the smsto scheme.
 */
package com.syvonix.lib.applet.api.sms

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOkWithErrNumber
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class SmsApi(private val host: Host) : BaseApi(host.activity) {
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == "sendSms") {
            sendSms(param, callback)
        }
    }

    private fun sendSms(param: JSONObject, callback: ICallback) {
        val phoneNumber = param.optString("phoneNumber")
        val content = param.optString("content")
        // A missing phoneNumber or content becomes an empty string, and the body travels in the
        // "sms_body" extra that messaging apps read.
        val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${phoneNumber}"))
        smsIntent.putExtra("sms_body", content)
        try {
            host.activity.startActivity(smsIntent)
            callback.onSuccess(apiOkWithErrNumber("sendSms"))
        } catch (exception: Exception) {
            exception.printStackTrace()
            callback.onFail(apiFail("sendSms", "not support send sms"))
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("sendSms")
    }
}
