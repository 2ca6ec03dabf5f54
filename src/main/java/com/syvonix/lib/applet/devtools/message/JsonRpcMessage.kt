/*
 * Carries a JSON-annotated RPC message: an id, a method, and a result or params payload.
 */
package com.syvonix.lib.applet.devtools.message

import com.syvonix.lib.applet.devtools.json.annotation.JsonField
import com.syvonix.lib.applet.devtools.protocol.rpc.ProtocolMessage
import org.json.JSONObject

class JsonRpcMessage: ProtocolMessage {
    @JsonField @JvmField var id: Int? = null
    @JsonField @JvmField var method: String? = null
    @JsonField @JvmField var result: JSONObject? = null
    @JsonField @JvmField var params: JSONObject? = null

    /**
     * Computed once on first access, so setting id afterwards does not change it.
     */
    val isResponse by lazy {
        id != null
    }
}
