/*
 * Stand-in for the remote debugger's network inspector (a reworked Stetho inspector that no registry
 * serves): ties a response body's reading to its request id for the reporter.
 */
package com.syvonix.lib.applet.debugger.setup.inspector.network;

public class ReportingResponseHandler {

    final NetworkReporter reporter;
    final String requestId;

    public ReportingResponseHandler(NetworkReporter reporter, String requestId) {
        this.reporter = reporter;
        this.requestId = requestId;
    }
}
