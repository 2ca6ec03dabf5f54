package com.syvonix.lib.applet.debugger.inspector.protocol.command

import com.syvonix.lib.applet.devtools.json.annotation.JsonField
import com.syvonix.lib.applet.devtools.protocol.rpc.ProtocolMessage
import org.json.JSONObject

/** A JSON-RPC command or reply ([id] set) or event (no [id]) of the inspector protocol. */
class CommandPayload(
    @field:JsonField @JvmField val id: Int?,
    @field:JsonField @JvmField val method: String?,
    @field:JsonField @JvmField val params: JSONObject?
) : ProtocolMessage
