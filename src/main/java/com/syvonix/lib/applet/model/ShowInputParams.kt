/*
 * Module-internal ShowParams subtype adding a read-only password flag and type string.
 */
package com.syvonix.lib.applet.model

internal data class ShowInputParams(val password: Boolean, val type: String) : ShowParams()
