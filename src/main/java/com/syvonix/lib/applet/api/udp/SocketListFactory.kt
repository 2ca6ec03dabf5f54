/*
 * Supplies a new empty mutable list of UdpSocket on each call, used as a lazy initializer for the
 * socket registry.
 */
package com.syvonix.lib.applet.api.udp

internal object SocketListFactory : () -> MutableList<UdpSocket> {

    override fun invoke(): MutableList<UdpSocket> = mutableListOf()

}
