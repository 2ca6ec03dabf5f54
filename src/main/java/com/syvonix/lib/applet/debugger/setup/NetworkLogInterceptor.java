/*
 * Reports each HTTP exchange that passes through this OkHttp network interceptor to the shared
 * NetworkReporter. intercept takes a request id and announces the request with a RequestBodyInfo
 * whose body is captured only when readBody is called. It then proceeds and reports either a
 * failure or the response headers. Finally it swaps the response body for one that reads from the
 * stream the reporter returns. RequestInfo and RequestBodyInfo adapt OkHttp objects to the
 * reporter's data interfaces, and ResponseBodyWrapper joins the original body's metadata to the
 * replacement stream.
 */
package com.syvonix.lib.applet.debugger.setup;

import com.syvonix.lib.applet.debugger.setup.inspector.network.NetworkReporter;
import com.syvonix.lib.applet.debugger.setup.inspector.network.NetworkReporterImpl;
import com.syvonix.lib.applet.debugger.setup.inspector.network.ReportingResponseHandler;
import com.syvonix.lib.applet.debugger.setup.inspector.network.RequestBodyCapture;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;


public class NetworkLogInterceptor implements Interceptor {

    private final NetworkReporter debugger = NetworkReporterImpl.get();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The id is taken before the enabled check, so one is drawn for every request.
        final String requestId = debugger.nextRequestId();
        Request request = chain.request();
        boolean networkDebuggingEnabled = debugger.isEnabled();

        // capture stays null when reporting was off at the start, and the check before
        // reportDataSent relies on that.
        RequestBodyCapture capture = null;
        if (networkDebuggingEnabled) {
            capture = new RequestBodyCapture(debugger, requestId);
            RequestBodyInfo requestBodyInfo = new RequestBodyInfo(requestId, request, capture);
            debugger.requestWillBeSent(requestBodyInfo);
        }

        Response response;
        try {
            // A failed call is reported under the same id and then rethrown, so the caller still
            // sees the original IOException.
            response = chain.proceed(request);
        } catch (IOException e) {
            if (debugger.isEnabled()) {
                debugger.httpExchangeFailed(requestId, e.toString());
            }
            throw e;
        }

        // isEnabled is read again here: if reporting was turned off during the call, the response
        // is returned untouched.
        if (!debugger.isEnabled()) {
            return response;
        }

        if (capture != null && capture.hasBody()) {
            // report the captured request body as sent
            capture.reportDataSent();
        }

        // As the message states, a connection is present only when this runs as a network
        // interceptor; without one the call fails.
        Connection connection = chain.connection();
        if (connection == null) {
            throw new IllegalStateException("No connection associated with this request; " +
                    "did you use addInterceptor instead of addNetworkInterceptor?");
        }

        // Headers are reported only after a connection is confirmed, because RequestInfo carries
        // that connection.
        debugger.responseHeadersReceived(new RequestInfo(requestId, request, response, connection));

        InputStream responseStream = null;

        ResponseBody responseBody = response.body();
        MediaType mimeType = null;
        if (responseBody != null) {
            mimeType = responseBody.contentType();
            responseStream = responseBody.byteStream();
        }
        // responseStream is still null when the response has no body. The reporter may return a
        // replacement stream or null, and null means the original response goes back unchanged.
        responseStream = debugger.interpretResponseStream(
                requestId,
                mimeType != null ? mimeType.toString() : null,
                response.header("Content-Encoding"),
                responseStream,
                new ReportingResponseHandler(
                        debugger, requestId
                )
        );

        if (responseStream != null) {
            // The new response keeps the status and headers, but the caller now reads the body
            // through the stream the reporter returned.
            return response.newBuilder().body(new ResponseBodyWrapper(responseBody, responseStream)).build();
        } else {
            return response;
        }
    }

    public static class RequestInfo implements NetworkReporter.ResponseData {
        private final String requestId;
        private final Request request;
        private final Response response;
        @Nullable
        private final Connection connection;

        public RequestInfo(String requestId, Request request, Response response, @Nullable Connection connection) {
            this.requestId = requestId;
            this.request = request;
            this.response = response;
            this.connection = connection;
        }

        @Override
        public String getHeaderName(int index) {
            return response.headers().name(index);
        }

        @Override
        public int getHeaderCount() {
            return response.headers().size();
        }

        @Override
        public String getHeaderValue(int index) {
            return response.headers().value(index);
        }

        @Nullable
        @Override
        public String getHeader(String name) {
            return response.header(name);
        }

        @Override
        public String getBody() {
            return response.message();
        }

        @Override
        public String getUrl() {
            return requestId;
        }

        @Override
        public boolean isEncoded() {
            return false;
        }

        @Override
        public int getCode() {
            return response.code();
        }

        @Override
        public String getMethod() {
            return request.url().toString();
        }

        @Override
        public boolean hasBody() {
            return response.body() != null;
        }

        @Override
        public int hashCodeOfCall() {
            // 0 stands for a missing connection; otherwise the value is the connection's hashCode.
            return connection == null ? 0 : connection.hashCode();
        }
    }

    public static class RequestBodyInfo implements NetworkReporter.RequestData {

        private final String requestId;
        private final Request request;
        private RequestBodyCapture capture;

        public RequestBodyInfo(String requestId, Request request, RequestBodyCapture capture) {
            this.requestId = requestId;
            this.request = request;
            this.capture = capture;
        }

        @Override
        public String getHeaderName(int index) {
            return request.headers().name(index);
        }

        @Override
        public int getHeaderCount() {
            return request.headers().size();
        }

        @Override
        public String getHeaderValue(int index) {
            return request.headers().value(index);
        }

        @Nullable
        @Override
        public String getHeader(String name) {
            return request.header(name);
        }

        @Nullable
        @Override
        public byte[] readBody() throws IOException {
            // Returns null when the request has no body. Otherwise the body is written through a
            // sink that capture creates, given the Content-Encoding header, and the captured bytes
            // are returned.
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                BufferedSink outputStream = Okio.buffer(Okio.sink(
                        capture.createBodySink(getHeader("Content-Encoding"))
                ));
                try {
                    requestBody.writeTo(outputStream);
                } finally {
                    // Closing in finally flushes the buffered sink into capture before
                    // getCapturedBody reads it, and the close still runs when writeTo throws.
                    outputStream.close();
                }

                return capture.getCapturedBody();
            } else {
                return null;
            }
        }

        @Override
        public String getFormBody() {
            return null;
        }

        @Override
        public String getUrl() {
            return request.url().toString();
        }

        @Override
        public Integer getStatusCode() {
            return null;
        }

        @Override
        public String getTag() {
            // The tag is the request id, which links this request to the events reported later
            // under the same id.
            return requestId;
        }

        @Override
        public String method() {
            return request.method();
        }
    }

    public static class ResponseBodyWrapper extends ResponseBody {

        private final ResponseBody body;
        private final BufferedSource source;

        /**
         * The buffered source is built once, so every source() call returns the same reader over
         * the replacement stream. Length and content type still come from the original body.
         */
        public ResponseBodyWrapper(ResponseBody body, InputStream in) {
            this.body = body;
            this.source = Okio.buffer(Okio.source(in));
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public BufferedSource source() {
            return source;
        }
    }

}
