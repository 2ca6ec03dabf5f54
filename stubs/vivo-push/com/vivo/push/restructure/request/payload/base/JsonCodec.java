// Stand-in for the vivo push SDK's payload codec, which no registry serves.
package com.vivo.push.restructure.request.payload.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the vivo push SDK's payload codec (not served by any registry): fields are
 * written one after another into a JSON array and read back in the same order; reading past the
 * last field, or a field of the wrong kind, throws JSONException.
 */
public final class JsonCodec {
    private final JSONArray array;
    private int position;

    /** An empty codec to write into. */
    public JsonCodec() {
        this.array = new JSONArray();
    }

    /** A codec that reads the fields of {@code json}, the text that {@link #toString()} gave. */
    public JsonCodec(String json) throws JSONException {
        this.array = new JSONArray(json);
    }

    public String readString() throws JSONException {
        Object value = next();
        return value == JSONObject.NULL ? null : value.toString();
    }

    public int readInt() throws JSONException {
        return array.getInt(position++);
    }

    public long readLong() throws JSONException {
        return array.getLong(position++);
    }

    public void writeString(String value) {
        array.put(value == null ? JSONObject.NULL : value);
    }

    public void writeInt(int value) {
        array.put(value);
    }

    public void writeLong(long value) {
        array.put(value);
    }

    private Object next() throws JSONException {
        return array.get(position++);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
