/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves): the reporter contract that the applet's HTTP interceptor and WebSocket wrapper call.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public interface NetworkReporter {

    boolean isEnabled();

    String nextRequestId();

    void requestWillBeSent(RequestData request);

    void responseHeadersReceived(ResponseData response);

    void httpExchangeFailed(String requestId, String errorText);

    void dataSent(String requestId, int dataLength, int encodedDataLength);

    @Nullable
    InputStream interpretResponseStream(String requestId, @Nullable String contentType,
            @Nullable String contentEncoding, @Nullable InputStream inputStream, ReportingResponseHandler responseHandler);

    void webSocketCreated(String requestId, String url);

    void webSocketClosed(String requestId);

    void webSocketFailed(String requestId, String errorMessage);

    void textFrameSent(TextWebSocketFrame frame);

    void textFrameReceived(TextWebSocketFrame frame);

    void binaryFrameSent(BinaryWebSocketFrame frame);

    void binaryFrameReceived(BinaryWebSocketFrame frame);

    /** What the inspector reads of one request. */
    interface RequestData {
        String getHeaderName(int index);

        int getHeaderCount();

        String getHeaderValue(int index);

        @Nullable
        String getHeader(String name);

        @Nullable
        byte[] readBody() throws IOException;

        String getFormBody();

        String getUrl();

        Integer getStatusCode();

        String getTag();

        String method();
    }

    /** What the inspector reads of one response. */
    interface ResponseData {
        String getHeaderName(int index);

        int getHeaderCount();

        String getHeaderValue(int index);

        @Nullable
        String getHeader(String name);

        String getBody();

        String getUrl();

        boolean isEncoded();

        int getCode();

        String getMethod();

        boolean hasBody();

        int hashCodeOfCall();
    }

}
