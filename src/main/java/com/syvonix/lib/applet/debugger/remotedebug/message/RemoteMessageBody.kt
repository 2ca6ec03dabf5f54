package com.syvonix.lib.applet.debugger.remotedebug.message

import com.syvonix.lib.applet.devtools.json.annotation.JsonField

/** A message for one of the debugger's sides ([target]: runtime, dom, network) and its JSON-RPC [data]. */
class RemoteMessageBody(
    @field:JsonField @JvmField val target: String,
    @field:JsonField @JvmField val data: Any
)
