/*
 * Keeps log entries in an in-memory JSON array. Each new entry is also sent to an upload thread
 * pool shared through DeviceUtil, but only when the stored platform is 2 and a log service config
 * is stored in preferences. getLogsJson serialises the buffer and caches the text in logsJson, and
 * clearLogs resets both. loadLogsFromFile merges entries from an AES-encrypted file under the
 * app's files directory and deletes that file after reading it. Every method locks on the
 * LogBuffer class, so changes to the buffer are serialised across threads.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogBuffer {
    public static JSONArray logJsonArray;
    public static String logsJson = "";

    /**
     * The entry is appended before any upload decision, so it stays buffered when no upload
     * happens or the upload fails.
     */
    public static synchronized void enqueueLog(JSONObject LogField) {
        if (logJsonArray == null) {
            logJsonArray = new JSONArray();
        }
        logJsonArray.put(LogField);
        LivenessSession livenessSession = LivenessSession.SingletonHolder.instance;
        // Preferences are read through the session singleton's appContext on every call.
        int platform = LivenessPrefs.getPlatform(livenessSession.appContext);
        // An empty string means no config is stored. A malformed JSON string is printed and then
        // treated the same as no config.
        String slsStr = (String) PrefsStore.get(livenessSession.appContext, "renlarel_sls_config", "");
        ErrorInfo errorInfo = null;
        if (!"".equals(slsStr)) {
            errorInfo = new ErrorInfo();
            try {
                JSONObject jsonObject = new JSONObject(slsStr);
                // JSON keys are copied into ErrorInfo fields: endpoint into code, key into title,
                // project into detail, logstore into source and secret into message. A missing key
                // becomes an empty string.
                errorInfo.code = jsonObject.optString("endpoint", "");
                errorInfo.title = jsonObject.optString("key", "");
                errorInfo.detail = jsonObject.optString("project", "");
                errorInfo.source = jsonObject.optString("logstore", "");
                errorInfo.message = jsonObject.optString("secret", "");
            } catch (JSONException e) {
                e.printStackTrace();
                errorInfo = null;
            }
        }
        if (platform == 2 && errorInfo != null) {
            // Only the entry just added is uploaded, not the whole buffer.
            String logContent = LogField.toString();
            String project = errorInfo.detail;
            String logstore = errorInfo.source;
            if (DeviceUtil.uploadPool == null) {
                // The pool is created on the first upload and stored on DeviceUtil, so later calls
                // reuse it.
                DeviceUtil.uploadPool = new WorkerThreadPool(0, 3, 3, 5);
            }
            WorkerThreadPool pool = DeviceUtil.uploadPool;
            AliyunSlsUploader uploadTask = new AliyunSlsUploader(errorInfo, project, logContent, logstore, null);
            WorkerThreadPool.Worker worker = null;
            // Hand the upload to an idle worker, start a new one (at most 3) or queue it.
            synchronized (pool) {
                // An idle worker is taken off the idle list while the pool is locked, so no other
                // caller can give it a task at the same time.
                if (!pool.workers.isEmpty()) {
                    worker = pool.workers.get(0);
                    pool.workers.remove(worker);
                } else if (pool.threadCount >= 3) {
                    // Skips queuing when an equal task is already waiting, as judged by the
                    // uploader's equals.
                    if (!pool.tasks.contains(uploadTask)) {
                        pool.tasks.add(uploadTask);
                    }
                } else {
                    pool.poolSize++;
                    worker = pool.new Worker();
                    worker.setPriority(pool.priority);
                    worker.start();
                    pool.threadCount++;
                }
                if (worker != null) {
                    // The task is set and notify is called under the worker's own monitor. The
                    // locks are taken in the order LogBuffer class, then pool, then worker.
                    synchronized (worker) {
                        worker.task = uploadTask;
                        worker.notify();
                    }
                }
            }
        }
    }

    /**
     * Serialises a non-empty buffer and caches the text. With a null or empty buffer it returns
     * the last cached text, or "[]" when nothing is cached.
     */
    public static synchronized String getLogsJson() {
        if (logJsonArray != null && logJsonArray.length() > 0) {
            logsJson = logJsonArray.toString();
        } else if (!TextUtils.isEmpty(logsJson)) {
            return logsJson;
        } else {
            return new JSONArray().toString();
        }
        return logsJson;
    }

    /**
     * The array is replaced rather than set to null, so later appends need not create it again.
     * Clearing the cached text makes getLogsJson return "[]".
     */
    public static synchronized void clearLogs() {
        logJsonArray = new JSONArray();
        logsJson = "";
    }

    /**
     * Does nothing when context is null or the file is missing. A read or decrypt failure is
     * caught and leaves fileLogs empty, so nothing is merged.
     */
    public synchronized static void loadLogsFromFile(Context context) {
        String fileLogs = "";
        if (context != null) {
            File file = context.getFilesDir();
            File logFolder = new File(file, "log");
            File logFile = new File(logFolder, "log.txt");
            if (logFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(logFile);
                    // available() is taken as the file length, and one read call fills the buffer.
                    int len = fis.available();
                    byte[] buffer = new byte[len];
                    fis.read(buffer);
                    byte[] decryptBuffer = null;
                    try {
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                        // The cipher and key must match the ones used to write the file; otherwise
                        // doFinal throws and decryptBuffer stays null.
                        cipher.init(Cipher.DECRYPT_MODE, LivenessFileEncryptor.buildAesKey("REPLACE_WITH_LOG_AES_KEY"));
                        decryptBuffer = cipher.doFinal(buffer);
                    } catch (Exception e) {
                        LivenessFileEncryptor.printError(e);
                    }
                    // The file is deleted before the decrypted bytes are turned into text, so it
                    // is gone even when decryption failed.
                    logFile.delete();
                    fileLogs = new String(decryptBuffer);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(fileLogs)) {
            try {
                if (logJsonArray == null) {
                    logJsonArray = new JSONArray();
                }
                // The file holds a JSON array, and its entries are appended after those already in
                // memory.
                JSONArray lastLog = new JSONArray(fileLogs);
                for (int i = 0; i < lastLog.length(); i++) {
                    // Each element is cast to JSONObject.
                    JSONObject fileLog = (JSONObject) lastLog.get(i);
                    logJsonArray.put(fileLog);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
