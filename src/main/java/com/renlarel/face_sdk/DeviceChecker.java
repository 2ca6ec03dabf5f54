package com.renlarel.face_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/** The checks made before a session: the model, the phone, the camera permission, the licence's time. */
public class DeviceChecker {

    /** The model is usable when the file at path (or else the given bytes) holds data. */
    public static boolean loadModel(Context context, String path, byte[] bytes) {
        if (path != null) {
            File file = new File(path);
            return file.isFile() && file.canRead() && file.length() > 0;
        }
        return bytes != null && bytes.length > 0;
    }

    public static boolean isDeviceSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isCpuSupported() {
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0;
    }

    public static boolean hasCameraPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Milliseconds left on the stored licence (renlarel_liveness_expiretime, in ms); 0 or less once expired. */
    public static long getRemainingTime(Context context) {
        long expireTime = (Long) PrefsStore.get(context, "renlarel_liveness_expiretime", 0L);
        return expireTime - System.currentTimeMillis();
    }

    /** "W*H" with two positive numbers, as "W*H"; null for anything else. */
    public static String normalizeResolution(String resolution) {
        if (resolution == null) {
            return null;
        }
        String[] parts = resolution.trim().toLowerCase().split("[*x]");
        if (parts.length != 2) {
            return null;
        }
        try {
            int width = Integer.parseInt(parts[0].trim());
            int height = Integer.parseInt(parts[1].trim());
            return width > 0 && height > 0 ? width + "*" + height : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
