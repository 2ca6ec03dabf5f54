package com.syvonix.lib.applet.db.entity

/**
 * A report event waiting to be uploaded: its id and its JSON payload, and the store it goes to.
 */
data class ReportEvent(
    var id: String = "",
    var type: String = "",
    var payload: String = "",
    var timestamp: Long = System.currentTimeMillis()
) {
    var apiUrl: String = ""
}
