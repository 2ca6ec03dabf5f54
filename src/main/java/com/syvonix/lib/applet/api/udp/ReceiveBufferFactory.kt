/*
 * Supplies a new 1024-byte array on each call, used as a lazy initializer for a socket's receive
 * buffer.
 */
package com.syvonix.lib.applet.api.udp

internal object ReceiveBufferFactory: () -> ByteArray {

    override fun invoke(): ByteArray = ByteArray(1024)

}
