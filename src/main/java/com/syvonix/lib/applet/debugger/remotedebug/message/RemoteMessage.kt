package com.syvonix.lib.applet.debugger.remotedebug.message

import com.syvonix.lib.applet.devtools.json.annotation.JsonField

/** What goes to the debug server: {"type": 0 (a message), "data": body}, the shape the server's messages have. */
class RemoteMessage(@field:JsonField @JvmField val data: RemoteMessageBody) {
    @JsonField @JvmField val type: Int = 0
}
