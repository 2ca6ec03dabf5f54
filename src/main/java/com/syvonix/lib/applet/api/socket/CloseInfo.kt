/*
 * Holds a WebSocket close code and reason as a value; two instances are equal, and hash alike,
 * when both fields match.
 */
package com.syvonix.lib.applet.api.socket

class CloseInfo(val code: Int, val reason: String) {
    override fun equals(other: Any?): Boolean {
        return this === other || (other is CloseInfo && code == other.code && reason == other.reason)
    }

    override fun hashCode(): Int {
        return 31 * code + (reason?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ClosedBean(code=$code, reason=$reason)"
    }
}
