/*
 * Asks the face SDK's liveness manager to decrypt the files at filePath with videoKey. It logs
 * every returned file and returns the path of the first file whose type equals "video" ignoring
 * case and whose path is non-empty. Empty inputs, an empty file list, no matching video, or any
 * Exception give null.
 */
package com.obsavel.plugin.yy_face;

import android.util.Log;

import com.renlarel.face_sdk.manager.RenlaRelLiveManager;
import com.renlarel.face_sdk.result.RenlaRelLivenessFile;
import com.renlarel.face_sdk.result.RenlaRelLivenessFileResult;

import kotlin.text.StringsKt;

public final class RenlaRelFaceHelper {
    private static final String TAG = "RenlaRelFaceHelper";
    public static final RenlaRelFaceHelper INSTANCE = new RenlaRelFaceHelper();

    private RenlaRelFaceHelper() {
    }

    public static final String decryptAndLogFaceVideo(String filePath, String videoKey) {
        // A null argument throws NullPointerException here, outside the try, instead of returning
        // null.
        if (filePath.length() == 0 || videoKey.length() == 0) {
            Log.w(TAG, "decrypt skipped: filePath/videoKey empty");
            return null;
        }
        try {
            RenlaRelLivenessFileResult result = RenlaRelLiveManager.getInstance().getLivenessFiles(filePath, videoKey);
            Log.d(TAG, "decrypt resultCode=" + result.getResultCode() + ", livenessType=" + result.getLivenessType());

            String videoPath = null;
            RenlaRelLivenessFile[] files = result.getLivenessFiles();
            if (files == null || files.length == 0) {
                Log.w(TAG, "decrypt result has no files");
                return null;
            }
            for (RenlaRelLivenessFile f : files) {
                String type = f.getFileType();
                String path = f.getPath();
                Log.d(TAG, "decrypted file => type=" + type + ", path=" + path + ", actionType=" + f.getActionType());
                // Checking videoPath == null keeps the first match; for files typed image, VIDEO
                // (/a), video (/b) the result is /a, while all three are still logged.
                if (videoPath == null && StringsKt.equals(type, "video", true) && path != null && path.length() != 0) {
                    videoPath = path;
                }
            }
            return videoPath;
        } catch (Exception e) {
            Log.e(TAG, "decryptAndLogFaceVideo error", e);
            return null;
        }
    }
}
