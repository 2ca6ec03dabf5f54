package com.syvonix.lib.applet.debugger.remotedebug.protocol

import org.json.JSONObject

/** The first message on a debug server's socket: it registers the session's channel (type 1). */
object HandshakeFormatter {
    @JvmStatic
    fun format(channelId: String): String =
        JSONObject().put("type", 1).put("data", JSONObject().put("channelId", channelId)).toString()
}
