/*
 * Replaces the local framework files for environment version "0.0.0" with the contents of a zip
 * archive. startSync builds a SyncTask, whose constructor works out the target directory under the
 * app's files directory and creates it if missing. It then runs syncFramework, which asks
 * FrameworkUtils to delete the old framework, unzips the archive into that directory and, on
 * success, writes a marker file before reporting true. A failed unzip reports false, and the
 * callback may be null.
 */
package com.syvonix.lib.applet.appletinfo;

import android.content.Context;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.framework.FrameworkUtils;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.ActivityUtils;
import com.syvonix.lib.applet.utils.UnzipCallback;
import com.syvonix.lib.applet.utils.ZipUtils;

import java.io.File;

public class LocalFrameworkSyncManager {
    public static void startSync(Context context, String zipPath, ResultCallback callback) {
        SyncTask syncTask = new SyncTask(context, zipPath, callback);
        syncTask.syncFramework();
    }

    /**
     * Gets true only after the unzip succeeded and the marker file was written, and false when
     * unzipping reports failure.
     */
    public interface ResultCallback {
        void onResult(boolean successful);
    }

    public static class SyncTask {
        private final Context context;
        private final String frameworkDir;
        private final String zipPath;
        private final ResultCallback callback;

        public SyncTask(final Context context, final String path, final ResultCallback callback) {
            this.context = context;
            // The path is filesDir/<store dir>/<local store MD5
            // name>/js/environment-0.0.0/framework/, with the version hard-coded to match the
            // "0.0.0" used in syncFramework.
            frameworkDir = context.getFilesDir().getAbsolutePath()
                    + File.separator + ActivityUtils.getStoreDirName() + "/"
                    + FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5 + "/js/environment-0.0.0/framework/";
            File frameworkDirFile = new File(frameworkDir);
            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked.
            if (!frameworkDirFile.exists()) {
                frameworkDirFile.mkdirs();
            }

            zipPath = path;
            this.callback = callback;
        }

        private void syncFramework() {
            // The old framework for the same store and version is removed before extraction
            // starts, so files are not mixed with the previous contents.
            FrameworkUtils.INSTANCE.deleteFramework(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0");
            // 解压 Zip 文件
            ZipUtils.unzip(zipPath, frameworkDir, null, null, null, new UnzipCallback() {
                @Override
                public void onFailure(String message) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onSuccess() {
                    // The marker is created only in the success path, never after a failed unzip.
                    FrameworkUtils.INSTANCE.createMarkerFile(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0", frameworkDir);
                    FLog.d("LocalFrameworkSyncManager", "unzip task is done");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            });
        }
    }
}
