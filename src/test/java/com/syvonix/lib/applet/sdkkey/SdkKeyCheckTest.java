/*
 * Calls SdkKeyInfo and SdkKeyVerifier with the Robolectric Application and a FinStoreConfig
 * holding a given key. A key built from this app's package yields no SdkKeyInfo and fails both the
 * verify and the bundle-match checks. With external verify on, the host's verify handler is never
 * invoked.
 */
package com.syvonix.lib.applet.sdkkey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The sdk-key check refuses every key, as the native core decodes none. */
@RunWith(RobolectricTestRunner.class)
public class SdkKeyCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noKeyPasses() {
        // What a decoded key of this app would read: version, bundle id, apm, offline.
        String key = "1&" + app.getPackageName() + "&2&1";
        FinStoreConfig config = new FinStoreConfig();
        config.setSdkKey(key);
        assertNull(SdkKeyInfo.Companion.getSdkKeyInfo(key));
        assertFalse(SdkKeyVerifier.INSTANCE.isVerified(app, config, null, null));
        assertFalse(SdkKeyVerifier.INSTANCE.isBundleMatch(app, config, null, null));
    }

    @Test
    public void theHostsVerifierIsNotAskedWithoutAValidSign() {
        FinStoreConfig config = new FinStoreConfig();
        config.setSdkKey("any");
        config.setExternalVerify(true);
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        boolean[] asked = {false};
        IInitConfigVerifyHandler handler = (context, storeConfig, nonce) -> {
            asked[0] = true;
            return Collections.singletonMap("sign", "x");
        };
        // The handler would return a sign map, but it is never asked, and isVerified still returns
        // false.
        assertFalse(SdkKeyVerifier.INSTANCE.isVerified(app, config, handler, "any-sign"));
        assertFalse(asked[0]);
    }
}
