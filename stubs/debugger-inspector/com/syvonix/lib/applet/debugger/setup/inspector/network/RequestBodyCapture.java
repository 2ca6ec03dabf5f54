/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves): keeps a copy of a request body as it is written, and reports its size as sent.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;

public class RequestBodyCapture {

    private final NetworkReporter reporter;
    private final String requestId;
    private ByteArrayOutputStream written;

    public RequestBodyCapture(NetworkReporter reporter, String requestId) {
        this.reporter = reporter;
        this.requestId = requestId;
    }

    /** The sink the body is written into;. */
    public OutputStream createBodySink(@Nullable String contentEncoding) {
        written = new ByteArrayOutputStream();
        return written;
    }

    public boolean hasBody() {
        return written != null;
    }

    public byte[] getCapturedBody() throws IOException {
        return written.toByteArray();
    }

    public void reportDataSent() {
        int size = written.size();
        reporter.dataSent(requestId, size, size);
    }
}
