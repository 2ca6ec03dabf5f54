// Stand-in for the vivo push SDK's payload contract, which no registry serves.
package com.vivo.push.restructure.request.payload.base;

/**
 * Stands in for the vivo push SDK's payload contract (not served by any registry): a payload
 * writes its fields to a JsonCodec in order, and its Factory reads them back in that order.
 */
public interface JsonPayload {
    void write(JsonCodec jsonCodec);

    interface Factory<T extends JsonPayload> {
        T create(JsonCodec jsonCodec);
    }
}
