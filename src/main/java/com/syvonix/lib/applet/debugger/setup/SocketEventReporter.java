/*
 * Wraps WebSocket creation so that the traffic on each socket is reported to the shared
 * NetworkReporter. newWebSocket gives each socket an id, then wraps the caller's listener in
 * ReportingSocketListener and the resulting socket in ReportingSocket, both using that id.
 * Outgoing frames are reported before they are sent. Opening, closing, failure and incoming frames
 * are reported after the caller's listener has run, and only while reporting is enabled.
 */
package com.syvonix.lib.applet.debugger.setup;

import com.syvonix.lib.applet.debugger.setup.inspector.network.BinaryWebSocketFrame;
import com.syvonix.lib.applet.debugger.setup.inspector.network.NetworkReporter;
import com.syvonix.lib.applet.debugger.setup.inspector.network.NetworkReporterImpl;
import com.syvonix.lib.applet.debugger.setup.inspector.network.TextWebSocketFrame;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.util.Objects;


public final class SocketEventReporter implements WebSocket.Factory {

    private final NetworkReporter debugger;
    private final OkHttpClient client;

    public SocketEventReporter(OkHttpClient client) {
        this.client = client;
        this.debugger = NetworkReporterImpl.get();
    }

    @Override
    public WebSocket newWebSocket(Request request, WebSocketListener listener) {
        String socketId = debugger.nextRequestId();
        // requireNonNull fails before any socket is opened if the reporter returns no id. The
        // listener is wrapped before the client call so that every callback, onOpen included,
        // passes through it.
        ReportingSocketListener reportingListener = new ReportingSocketListener(listener, Objects.requireNonNull(socketId));
        WebSocket webSocket = client.newWebSocket(request, reportingListener);
        return new ReportingSocket(Objects.requireNonNull(webSocket), socketId);
    }

    public final class ReportingSocket implements WebSocket {
        private final WebSocket delegate;
        private final String socketId;
        private final NetworkReporter debugger;

        public ReportingSocket(WebSocket delegate, String socketId) {
            this.delegate = delegate;
            this.socketId = socketId;
            // This inner class takes its own reporter reference, while ReportingSocketListener
            // uses the outer factory's field.
            this.debugger = NetworkReporterImpl.get();
        }

        @Override
        public Request request() {
            return delegate.request();
        }

        @Override
        public long queueSize() {
            return delegate.queueSize();
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public boolean send(String text) {
            // The frame is reported before the delegate runs, so it is reported even when send
            // returns false because the socket is closing or its queue is full.
            if (debugger.isEnabled()) {
                debugger.textFrameSent(new TextWebSocketFrame(
                        this.socketId, text
                ));
            }
            return delegate.send(text);
        }

        @Override
        public boolean send(ByteString bytes) {
            if (debugger.isEnabled()) {
                debugger.binaryFrameSent(new BinaryWebSocketFrame(
                        this.socketId, bytes.toByteArray()
                ));
            }
            return delegate.send(bytes);
        }

        @Override
        public boolean close(int code, String reason) {
            // Closing is not reported from this side; onClosed in the listener reports it.
            return delegate.close(code, reason);
        }
    }

    public final class ReportingSocketListener extends WebSocketListener {
        private final WebSocketListener delegate;
        private final String socketId;

        public ReportingSocketListener(WebSocketListener delegate, String socketId) {
            this.delegate = delegate;
            this.socketId = socketId;
        }


        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The caller's listener runs first, and if it throws, the event is not reported.
            delegate.onOpen(webSocket, response);
            if (debugger.isEnabled()) {
                Request request = webSocket.request();
                debugger.webSocketCreated(socketId, request.url().toString());
            }

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            delegate.onClosing(webSocket, code, reason);
            // answer a normal closure (code 1000) by closing this side too
            if (code == 1000) {
                // The catch stops an exception thrown by close from escaping into OkHttp's
                // callback.
                try {
                    webSocket.close(code, reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            delegate.onClosed(webSocket, code, reason);
            if (debugger.isEnabled()) {
                debugger.webSocketClosed(socketId);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            delegate.onFailure(webSocket, t, response);
            if (debugger.isEnabled()) {
                // t.getMessage() can be null, and in that case null is what gets reported.
                debugger.webSocketFailed(socketId, t.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            delegate.onMessage(webSocket, bytes);
            if (debugger.isEnabled()) {
                // toByteArray copies the frame's bytes, so the reported frame holds its own array.
                debugger.binaryFrameReceived(new BinaryWebSocketFrame(
                        this.socketId, bytes.toByteArray()
                ));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            delegate.onMessage(webSocket, text);
            if (debugger.isEnabled()) {
                debugger.textFrameReceived(new TextWebSocketFrame(
                        this.socketId, text
                ));
            }
        }

    }

}
