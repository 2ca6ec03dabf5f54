/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves): one bytes frame of a WebSocket, under the socket's request id.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

public class BinaryWebSocketFrame {

    final String requestId;
    final byte[] payload;

    public BinaryWebSocketFrame(String requestId, byte[] payload) {
        this.requestId = requestId;
        this.payload = payload;
    }
}
