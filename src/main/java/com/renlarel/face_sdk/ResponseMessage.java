/*
 * Holds a response: the status line, also split into protocol version, code and reason, a header
 * group and an optional entity; toString joins them with spaces.
 */
package com.renlarel.face_sdk;

import java.util.List;

public class ResponseMessage {
    public MessageEntity entity;
    public StatusLine statusLine;
    public ProtocolVersion protocolVersion;
    public String reasonPhrase;
    public int statusCode;
    public HeaderGroup headers = new HeaderGroup();

    public ResponseMessage(final StatusLine statusline) {
        this.statusLine = PrefsStore.check(statusline, "Status line");
        // The cast requires a StatusLineImpl; any other StatusLine type throws ClassCastException.
        StatusLineImpl impl = (StatusLineImpl) statusline;
        this.protocolVersion = impl.getProtocolVersion();
        this.statusCode = impl.getStatusCode();
        this.reasonPhrase = impl.getReasonPhrase();
    }


    public Header[] getHeaders() {
        List<Header> headerList = this.headers.headers;
        // Copies the headers into a new array of exactly the list's size.
        return headerList.toArray(new Header[headerList.size()]);
    }
    /**
     * Rebuilds the status line from the separate fields when it is null, using
     * ProtocolDefaults.DEFAULT_VERSION if no version is set.
     */
    public StatusLine getStatusLine() {
        if (this.statusLine == null) {
            ProtocolVersion ver = this.protocolVersion != null ? this.protocolVersion : ProtocolDefaults.DEFAULT_VERSION;
            int code = this.statusCode;
            String reason = this.reasonPhrase;
            if (reason == null) {
                reason = null;
            }
            this.statusLine = new StatusLineImpl(ver, code, reason);
        }
        return this.statusLine;
    }



    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // E.g. a version named HTTP, 1.1, code 200, reason OK and no headers give "HTTP/1.1 200 OK
        // []"; a null reason leaves two spaces before the brackets.
        builder.append(getStatusLine());
        builder.append(' ');
        builder.append(this.headers);
        if (this.entity != null) {
            builder.append(' ');
            builder.append(this.entity);
        }

        return builder.toString();
    }
}
