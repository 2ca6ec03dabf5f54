/*
 * Pairs a fixed id with a debug flag that can change later.
 */
package com.syvonix.lib.applet.db.entity

data class FinAppletExtInfo(
    val id: String,
    var enableDebug: Boolean
)
