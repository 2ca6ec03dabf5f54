/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves): one text frame of a WebSocket, under the socket's request id.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

public class TextWebSocketFrame {

    final String requestId;
    final String payload;

    public TextWebSocketFrame(String requestId, String payload) {
        this.requestId = requestId;
        this.payload = payload;
    }
}
