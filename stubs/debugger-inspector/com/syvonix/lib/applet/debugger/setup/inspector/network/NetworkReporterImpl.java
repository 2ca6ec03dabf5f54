/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves). The reporter is enabled only while a devtools inspector is attached; the inspector server
 * (debugger/setup/InspectorSetup, remotedebug/RemoteDebugManager) stays out of the build, so none is
 * ever attached here and every exchange passes through unreported.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public final class NetworkReporterImpl implements NetworkReporter {

    private static final NetworkReporterImpl INSTANCE = new NetworkReporterImpl();

    private final AtomicInteger nextRequestId = new AtomicInteger(0);

    private NetworkReporterImpl() {
    }

    public static NetworkReporter get() {
        return INSTANCE;
    }

    @Override
    public boolean isEnabled() {
        // No inspector peer can attach in this build.
        return false;
    }

    @Override
    public String nextRequestId() {
        return String.valueOf(nextRequestId.getAndIncrement());
    }

    @Override
    public void requestWillBeSent(RequestData request) {
    }

    @Override
    public void responseHeadersReceived(ResponseData response) {
    }

    @Override
    public void httpExchangeFailed(String requestId, String errorText) {
    }

    @Override
    public void dataSent(String requestId, int dataLength, int encodedDataLength) {
    }

    @Nullable
    @Override
    public InputStream interpretResponseStream(String requestId, @Nullable String contentType,
            @Nullable String contentEncoding, @Nullable InputStream inputStream, ReportingResponseHandler responseHandler) {
        return inputStream;
    }

    @Override
    public void webSocketCreated(String requestId, String url) {
    }

    @Override
    public void webSocketClosed(String requestId) {
    }

    @Override
    public void webSocketFailed(String requestId, String errorMessage) {
    }

    @Override
    public void textFrameSent(TextWebSocketFrame frame) {
    }

    @Override
    public void textFrameReceived(TextWebSocketFrame frame) {
    }

    @Override
    public void binaryFrameSent(BinaryWebSocketFrame frame) {
    }

    @Override
    public void binaryFrameReceived(BinaryWebSocketFrame frame) {
    }
}
