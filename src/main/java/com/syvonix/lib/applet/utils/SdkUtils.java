/*
 * Hands out one shared native core manager, built on first use, and forwards the SM content
 * encoding, decoding and digest calls to it. The singleton's methods hold no state of their own:
 * every call goes through getSdkCoreManager.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.obvinex.sdkcore.manager.ObviNexSDKCoreManager;

/**
 * The SDK's way to its native core: content crypto of its own files, SM digests, and the core
 * itself for key decoding.
 */
public final class SdkUtils {
    private static final SdkUtils INSTANCE = new SdkUtils();
    private static volatile ObviNexSDKCoreManager sdkCoreManager;

    private SdkUtils() {
    }

    public static SdkUtils getInstance() {
        return INSTANCE;
    }

    public static ObviNexSDKCoreManager getSdkCoreManager() {
        if (sdkCoreManager == null) {
            synchronized (SdkUtils.class) {
                // The volatile field and this second check under the lock mean that threads racing
                // on first use build only one manager, and all of them return it.
                if (sdkCoreManager == null) {
                    sdkCoreManager = new ObviNexSDKCoreManager.Builder().build();
                }
            }
        }
        return sdkCoreManager;
    }

    public String encodeContentBySM(String content) {
        return getSdkCoreManager().encodeContentBySM(content);
    }

    public String decodeContentBySM(String content) {
        return getSdkCoreManager().decodeContentBySM(content);
    }

    public String messageDigestBySM(String content) {
        return getSdkCoreManager().messageDigestBySM(content);
    }
}
