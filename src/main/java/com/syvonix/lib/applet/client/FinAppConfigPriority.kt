package com.syvonix.lib.applet.client

/** Which setting decides a choice the host app and the applet's own files may both make. */
enum class FinAppConfigPriority {
    /** The host app's setting decides. */
    GLOBAL,

    /** The applet's own files decide. */
    APPLET_FILE
}
