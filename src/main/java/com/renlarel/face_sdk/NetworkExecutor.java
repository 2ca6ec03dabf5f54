/*
 * Performs a request through the HttpStack, reads the headers into a case-insensitive map and the
 * body into a byte array, then turns the status code into a result or a typed error. I/O failures
 * become TimeoutError, NoConnectionError or NetworkError. Statuses 400 to 499 become ClientError
 * and every other non-2xx status becomes ServerError, both carrying the HttpResult.
 */
package com.renlarel.face_sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

/** Runs a request through the HttpStack: 2xx gives its HttpResult, anything else the matching error. */
public class NetworkExecutor {
    public final HttpStack httpStack;
    public final BufferPool pool;

    public NetworkExecutor(HttpStack httpStack, BufferPool pool) {
        this.httpStack = httpStack;
        this.pool = pool;
    }

    public HttpResult performRequest(BaseRequest<?> request) throws RequestError {
        long start = System.currentTimeMillis();
        ResponseMessage response;
        try {
            response = httpStack.performRequest(request);
        } catch (SocketTimeoutException e) {
            throw new TimeoutError();
        } catch (ConnectException | UnknownHostException e) {
            throw new NoConnectionError(e);
        } catch (IOException e) {
            throw new NetworkError(e);
        }
        // Case-insensitive, so lookups such as "Cache-Control" or "ETag" match any casing; a
        // repeated header keeps only its last value.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : response.getHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        byte[] body;
        try {
            body = readBody(response.entity);
        } catch (SocketTimeoutException e) {
            throw new TimeoutError();
        } catch (IOException e) {
            throw new NetworkError(e);
        } finally {
            // The entity is closed whether the body read succeeds or not.
            response.entity.close();
        }
        int statusCode = response.statusCode;
        // The elapsed time covers both the request and the body read.
        HttpResult result = new HttpResult(statusCode, body, headers, statusCode >= 200 && statusCode < 300, System.currentTimeMillis() - start);
        if (statusCode >= 200 && statusCode < 300) {
            return result;
        }
        if (statusCode >= 400 && statusCode < 500) {
            throw new ClientError(result);
        }
        // Anything else outside 2xx lands here, so a 304 and a 503 both give ServerError.
        throw new ServerError(result);
    }

    private byte[] readBody(MessageEntity entity) throws IOException {
        InputStream in = entity.content();
        // A response with no content stream gives an empty body.
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pooled buffer is handed back in the finally block, so a failed read still returns
        // it.
        byte[] buffer = pool.getBuf(1024);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            pool.returnBuf(buffer);
        }
        return out.toByteArray();
    }
}
