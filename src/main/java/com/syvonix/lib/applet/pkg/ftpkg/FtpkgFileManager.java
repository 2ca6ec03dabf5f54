/*
 * Holds process-wide state for package files opened through one shared SDK manager: an enabled
 * flag per appId and a cache of open handles keyed by path without its leading slash. openFtpkg
 * returns a cached handle or opens a new one. The read, stat, write and fs-json calls take that
 * handle together with slash-stripped paths.
 */
package com.syvonix.lib.applet.pkg.ftpkg;

import android.text.TextUtils;

import com.syvonix.obvinex.sdkcore.manager.ObviNexSDKCoreManager;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

public class FtpkgFileManager {

    private static final ObviNexSDKCoreManager sdkManager = new ObviNexSDKCoreManager.Builder().build();
    private static final ConcurrentHashMap<String, Boolean> enabledMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> openHandles = new ConcurrentHashMap<>();

    /**
     * Both clear methods only empty the handle cache, so the next openFtpkg for any path opens it
     * again through the SDK manager.
     */
    public static void clearOpenHandles() {
        synchronized (FtpkgFileManager.class) {
            openHandles.clear();
        }
    }

    public static void releaseOpenHandles() {
        synchronized (FtpkgFileManager.class) {
            openHandles.clear();
        }
    }

    /**
     * A null or empty appId, or one that was never set, reports false.
     */
    public static boolean isEnabled(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        return Boolean.TRUE.equals(enabledMap.get(appId));
    }

    public static void removeEnabledState(String appId) {
        enabledMap.remove(appId);
    }

    public static void setEnabled(String appId, boolean enabled) {
        enabledMap.put(appId, enabled);
    }

    public static long openFtpkg(String path) {
        // "/a/b" and "a/b" share one cache entry.
        String relativePath = StringsKt.removePrefix(path, "/");
        synchronized (FtpkgFileManager.class) {
            if (openHandles.containsKey(relativePath)) {
                return openHandles.get(relativePath);
            }
        }
        // Opened outside the lock; a zero handle is returned but not cached, so a later call tries
        // again.
        long handle = sdkManager.makeOpenFtpkg(relativePath);
        if (handle != 0) {
            openHandles.put(relativePath, handle);
        }
        return handle;
    }

    public static byte[] readFile(long handle, String filePath) {
        // Stripping the leading slash makes file paths relative to the package, as openFtpkg does
        // for package paths.
        String relativePath = StringsKt.removePrefix(filePath, "/");
        return sdkManager.makeFileReadInFtpkg(handle, relativePath);
    }

    public static ObviNexSDKCoreManager.fc_pack_stat statFile(long handle, String filePath) {
        String relativePath = StringsKt.removePrefix(filePath, "/");
        return sdkManager.makeFileStatInFtpkg(handle, relativePath);
    }

    public static int writeFile(long handle, String filePath, String data) {
        String relativePath = StringsKt.removePrefix(filePath, "/");
        return sdkManager.makeFileStoreInFtpkg(handle, relativePath, data);
    }

    public static String readFsJson(long handle, String pkgId) {
        String trimmedPkgId = StringsKt.removePrefix(pkgId, "/");
        return sdkManager.makeGetFsJson(handle, trimmedPkgId);
    }

    public static ObviNexSDKCoreManager getSdkManager() {
        return sdkManager;
    }
}
