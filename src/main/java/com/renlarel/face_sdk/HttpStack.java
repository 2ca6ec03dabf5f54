/*
 * Turns a BaseRequest into an HttpURLConnection call: it sets timeouts and headers, writes a POST
 * body when there is one and reads the status. It then wraps the still-open connection in a
 * ResponseMessage, whose entity streams the body and whose close disconnects.
 */
package com.renlarel.face_sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Performs a request over HttpURLConnection and gives the response as a ResponseMessage. */
public class HttpStack {
    public final Object urlRewriter;

    public HttpStack(Object urlRewriter) {
        this.urlRewriter = urlRewriter;
    }

    public ResponseMessage performRequest(BaseRequest<?> request) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // One timeout from the retry policy applies to both connecting and reading, so a slow
        // server can take up to twice this value.
        int timeoutMs = request.retryPolicy.timeoutMs;
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        final int code;
        try {
            // Method 1 is sent as POST; any other value is sent as GET.
            if (request.method == 1) {
                connection.setRequestMethod("POST");
                byte[] body = request.getBody();
                if (body != null) {
                    // Output and the content type are set only when a body exists, so a POST with
                    // a null body goes out without one.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
            } else {
                connection.setRequestMethod("GET");
            }
            code = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP; that case becomes an
            // IOException.
            if (code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
        } catch (IOException e) {
            // On any failure before a status is read, the connection is closed and the exception
            // is rethrown, so callers never receive a half-open response.
            connection.disconnect();
            throw e;
        }
        // From here the connection stays open, and the caller must close the entity, which
        // disconnects, once the body has been read.
        ResponseMessage response = new ResponseMessage(new StatusLineImpl(ProtocolDefaults.DEFAULT_VERSION, code, connection.getResponseMessage()));
        response.entity = new MessageEntity() {
            @Override
            public long contentLength() {
                return connection.getContentLength();
            }

            @Override
            public InputStream content() throws IOException {
                // For status 400 and above the error stream is read, because getInputStream throws
                // for those codes.
                return code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            }

            @Override
            public void close() {
                connection.disconnect();
            }
        };
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line comes back under a null key and is skipped; for repeated headers
            // only the first value is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                final String name = header.getKey();
                final String value = header.getValue().get(0);
                response.headers.headers.add(new Header() {
                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getValue() {
                        return value;
                    }
                });
            }
        }
        return response;
    }
}
