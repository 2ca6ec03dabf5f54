/*
 * Fixed status line of protocol version, status code and optional reason; toString formats it as
 * name/major.minor code reason.
 */
package com.renlarel.face_sdk;

import java.io.Serializable;

public class StatusLineImpl implements StatusLine, Cloneable, Serializable {
    public final ProtocolVersion protocol;
    public final String reasonPhrase;
    public final int statusCode;

    public StatusLineImpl(final ProtocolVersion version, final int statusCode, final String reasonPhrase) {
        super();
        this.protocol = PrefsStore.check(version,"Version");

        this.statusCode = PrefsStore.check(statusCode,"Status code");
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    public ProtocolVersion getProtocolVersion() {
        return this.protocol;
    }

    public String getReasonPhrase() {
        return this.reasonPhrase;
    }

    /**
     * Object.clone copies the field references, which works because every field is final.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return formatStatusLine(this).toString();
    }

    /**
     * Builds the text by appending the name, '/', major, '.', minor, a space, the code and a
     * space, then the reason if present; the trailing space is always there.
     */
    protected static TextBuffer formatStatusLine(final StatusLineImpl statusline) {
        PrefsStore.check(statusline,"Status line");
        TextBuffer buffer = new TextBuffer(64);
        // The fixed characters add up to 9 when major and minor are one digit and the code has
        // three digits: '/', '.', two spaces, two version digits and three code digits. The
        // reason's length is added below, and the total goes to ensureRemaining.
        int len = statusline.getProtocolVersion().name.length() + 9;
        String reason = statusline.getReasonPhrase();
        if (reason != null) {
            len += reason.length();
        }
        buffer.ensureRemaining(len);
        ProtocolVersion protoversion = statusline.getProtocolVersion();
        PrefsStore.check(protoversion, "Protocol version");
        // protocol/major.minor
        buffer.ensureRemaining(protoversion.name.length() + 4);
        buffer.append(protoversion.name);
        buffer.append('/');
        buffer.append(Integer.toString(protoversion.major));
        buffer.append('.');
        buffer.append(Integer.toString(protoversion.minor));
        buffer.append(' ');
        buffer.append(Integer.toString(statusline.getStatusCode()));
        buffer.append(' ');
        if (reason != null) {
            buffer.append(reason);
        }
        return buffer;
    }



}
