/*
 * JSON payload carrying a package name, a code, a lifetime in days and a version. The codec
 * constructor reads and write writes them in the same order: string, int, long, int. The two must
 * stay aligned, or fields are read into the wrong slots. The two-int constructor takes the package
 * name from the push runtime's context and fixes the lifetime at 365 days.
 */
package com.vivo.push.restructure.request.payload;

import com.vivo.push.restructure.PushRuntime;
import com.vivo.push.restructure.request.payload.base.JsonCodec;
import com.vivo.push.restructure.request.payload.base.JsonPayload;

import org.json.JSONException;

public final class ClientConfig implements JsonPayload {
    public static final JsonPayload.Factory<ClientConfig> FACTORY = new ClientConfigCreator();
    private String packageName;
    private int code;
    private long ttlDays;
    private int version;

    public ClientConfig(JsonCodec jsonCodec) {
        try {
            this.packageName = jsonCodec.readString();
            this.code = jsonCodec.readInt();
            this.ttlDays = jsonCodec.readLong();
            this.version = jsonCodec.readInt();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void write(JsonCodec jsonCodec) {
        jsonCodec.writeString(this.packageName);
        jsonCodec.writeInt(this.code);
        jsonCodec.writeLong(this.ttlDays);
        jsonCodec.writeInt(this.version);
    }

    public ClientConfig(int code, int version) {
        this.packageName = PushRuntime.getInstance().getContext().getPackageName();
        this.code = code;
        // Locally built configs always carry a 365-day lifetime.
        this.ttlDays = 365;
        this.version = version;
    }
}
