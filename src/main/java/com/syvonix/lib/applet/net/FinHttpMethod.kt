package com.syvonix.lib.applet.net

/** The HTTP verbs a [FinHttpRequest] sends. */
enum class FinHttpMethod {
    GET, HEAD, POST, PUT, DELETE
}
