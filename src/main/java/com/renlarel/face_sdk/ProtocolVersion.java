/*
 * Immutable protocol name with major and minor numbers, compared by value and printed as
 * "name/major.minor". The constructor rejects a null name and negative numbers through PrefsStore
 * checks.
 */
package com.renlarel.face_sdk;

import java.io.Serializable;

public class ProtocolVersion implements Serializable, Cloneable {
    public final String name;
    public final int major;
    public final int minor;

    public ProtocolVersion(String protocol, int major, int minor) {
        this.name = PrefsStore.checkNotNull(protocol, "Protocol name");
        this.major = PrefsStore.checkNotNegative(major, "Protocol minor version");
        this.minor = PrefsStore.checkNotNegative(minor, "Protocol minor version");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality needs the same name and both version numbers, matching the fields hashCode
        // mixes. That keeps equal objects at equal hashes; both methods are final so subclasses
        // cannot break that.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtocolVersion)) {
            return false;
        }
        ProtocolVersion ver = (ProtocolVersion) obj;
        return this.name.equals(ver.name) && this.major == ver.major && this.minor == ver.minor;
    }

    @Override
    public final int hashCode() {
        // For name "HTTP" with version 1.1, this is "HTTP".hashCode() XOR 100000 XOR 1.
        return (this.name.hashCode() ^ (this.major * 100000)) ^ this.minor;
    }

    @Override
    public String toString() {
        // The char operands join as text because the left side is already a String, so ("HTTP", 1,
        // 1) prints "HTTP/1.1".
        return this.name + '/' + Integer.toString(this.major) + '.' + Integer.toString(this.minor);
    }
}
