package com.syvonix.lib.applet.db.entity

/**
 * A record of an applet the user opened: when last and how often.
 */
data class UsedApplet(
    val id: String,
    val timeLastUsed: Long,
    val numberUsed: Int,
    val userId: String?
)
