/*
 * Encodes a ClientConfig into a JsonCodec with write and compares the resulting JSON array, then
 * decodes arrays through FACTORY and encodes the result again. A new config is written as the
 * application's package name, its first constructor argument, 365, and its second argument. When
 * decoding, the leading valid fields are kept and every field from the first bad one on stays
 * zero.
 */
package com.vivo.push.restructure.request.payload;

import static org.junit.Assert.assertEquals;

import com.vivo.push.restructure.PushRuntime;
import com.vivo.push.restructure.request.payload.base.JsonCodec;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ClientConfig written to its JSON codec and read back through FACTORY. */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {
    private static String encode(ClientConfig config) {
        JsonCodec codec = new JsonCodec();
        config.write(codec);
        return codec.toString();
    }

    @Test
    public void aNewConfigNamesThisAppKeepsAYearAndReadsBackUnchanged() throws JSONException {
        // The runtime is initialised first, because a new config takes its package name from it.
        PushRuntime.getInstance().init(RuntimeEnvironment.getApplication());

        String json = encode(new ClientConfig(3, 7));

        assertEquals("[\"com.obsavel.app\",3,365,7]", json);
        assertEquals(json, encode(ClientConfig.FACTORY.create(new JsonCodec(json))));
    }

    @Test
    public void readingStopsAtTheFirstBadFieldAndTheRestKeepDefaults() throws JSONException {
        // A two-element array fills only the first two fields. In the second case "x" is not a
        // number, so reading stops there, and the 9 and 1 after it are ignored too.
        assertEquals("[\"pkg\",5,0,0]", encode(ClientConfig.FACTORY.create(new JsonCodec("[\"pkg\",5]"))));
        assertEquals("[\"pkg\",0,0,0]", encode(ClientConfig.FACTORY.create(new JsonCodec("[\"pkg\",\"x\",9,1]"))));
    }
}
