package com.renlarel.face_sdk;

import java.util.Map;

public class CacheHeaders {
    /** A cached response: its body, ETag and headers, and when it goes stale. */
    public static class Entry {
        public byte[] data;
        public String etag;
        public long ttl;
        public Map<String, String> responseHeaders;

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }
    }
}
