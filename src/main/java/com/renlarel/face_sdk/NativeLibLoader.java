/*
 * Loads the two native libraries the liveness engine needs. It tries the system library path first
 * and falls back to explicit file paths. It holds one process-wide instance, along with the JNI
 * check object.
 */
package com.renlarel.face_sdk;

import android.text.TextUtils;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelCheck;

public class NativeLibLoader {
    public static NativeLibLoader instance;
    public RenlaRelCheck jni = new RenlaRelCheck();

    /**
     * Returns true when both libraries were loaded by either route. It returns false when the
     * named load fails and either path is empty or a path load fails.
     */
    public boolean loadLibraries(String faceLivePath, String actionPath) {
        try {
            System.loadLibrary("csgface3");
            System.loadLibrary("FaceActionFmpJni");
            return true;
        } catch (Throwable e) {
            // fall back to loading the libraries from the given file paths, libcsgface3 first
            try {
                // Both paths must be non-empty, or the fallback is skipped and false is returned.
                if (!TextUtils.isEmpty(faceLivePath) && !TextUtils.isEmpty(actionPath)) {
                    // With faceLivePath "/x/libcsgface3.so", that file loads first and then
                    // actionPath. If faceLivePath lacks that name, actionPath loads first and then
                    // faceLivePath.
                    if (faceLivePath.contains("libcsgface3")) {
                        System.load(faceLivePath);
                        faceLivePath = actionPath;
                    } else {
                        System.load(actionPath);
                    }
                    System.load(faceLivePath);
                    return true;
                }
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * The synchronized method and inner class lock guard the same object, so only one instance is
     * created.
     */
    public static synchronized NativeLibLoader getInstance() {
        NativeLibLoader nativeLibLoader;
        synchronized (NativeLibLoader.class) {
            if (instance == null) {
                instance = new NativeLibLoader();
            }
            nativeLibLoader = instance;
        }
        return nativeLibLoader;
    }
}
