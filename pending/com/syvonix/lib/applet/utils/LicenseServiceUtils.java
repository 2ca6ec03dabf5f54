/*
 * Forwards SM2 decryption, SM2 key retrieval and SHA hashing straight to the crypto provider held
 * in SdkUtils, doing no work of its own; the private constructor leaves INSTANCE as the only way
 * in.
 */
package com.syvonix.lib.applet.utils;

import androidx.annotation.NonNull;

import java.util.Map;

public final class LicenseServiceUtils {
    public static final LicenseServiceUtils INSTANCE = new LicenseServiceUtils();

    private LicenseServiceUtils() {
    }

    @NonNull
    public final String decodeBySM2(String source, String priKey) {
        return SdkUtils.cryptoProvider.getProvider().decodeBySM2(source, priKey);
    }

    @NonNull
    public final Map<String, String> getSM2Key() {
        return SdkUtils.cryptoProvider.getProvider().getSM2Key();
    }

    @NonNull
    public final String messageDigestSha256(String source) {
        return SdkUtils.cryptoProvider.getProvider().messageDigestBySHA(source);
    }

}
