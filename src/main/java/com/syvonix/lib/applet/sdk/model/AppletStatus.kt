package com.syvonix.lib.applet.sdk.model

/** An applet's listing status; the store sends it as the ordinal (`FetchBindAppletInfo.displayStatus`). */
enum class AppletStatus {
    LISTED
}
