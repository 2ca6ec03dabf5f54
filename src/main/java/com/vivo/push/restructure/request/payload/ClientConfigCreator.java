package com.vivo.push.restructure.request.payload;

import com.vivo.push.restructure.request.payload.base.JsonCodec;
import com.vivo.push.restructure.request.payload.base.JsonPayload;

/** ClientConfig's FACTORY: reads a ClientConfig back from its codec. */
final class ClientConfigCreator implements JsonPayload.Factory<ClientConfig> {
    @Override
    public ClientConfig create(JsonCodec jsonCodec) {
        return new ClientConfig(jsonCodec);
    }
}
