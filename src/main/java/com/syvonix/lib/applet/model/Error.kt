package com.syvonix.lib.applet.model

import java.io.Serializable

/**
 * A failure shown to the user: its code, title and message.
 */
data class Error(
    val errCode: Int,
    val title: String,
    val message: String
) : Serializable
