package com.syvonix.lib.applet.model

/** Where a remote-debug session connects: its channel and the debug servers' addresses. */
data class DebugInfo(val channelId: String?, val url: List<String>?)
