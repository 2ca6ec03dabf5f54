/*
 * Static helpers the SDK shares. They cover typed reads and writes of one private
 * SharedPreferences file, the stored models and device id, NV21 frame rotation and the result
 * JSON. They also cover file reading, writing and deleting, raw resources, the encrypted log, the
 * app locale, cache entries parsed from responses, and the argument checks of the request stack.
 * No state is kept in fields; it lives in the preferences file named by PREFS_NAME and in the
 * app's files folder.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The SDK's store: its settings in one SharedPreferences file, its files (the saved log, raw
 * resources), and the argument checks of the request stack.
 */
public class PrefsStore {
    public static final String PREFS_NAME = "renlarel_liveness";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores a String, Integer, Long, Float or Boolean under key. */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The branch follows the value's runtime type. Anything else, null included, is stored
        // through putString, and a null string removes the key, as SharedPreferences defines.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // apply() writes to disk asynchronously, but get() sees the new value at once.
        editor.apply();
    }

    /** Reads key with the type of defaultValue, or defaultValue when nothing is stored. */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        // A missing key gives defaultValue back as is, even when it is null.
        if (!sp.contains(key)) {
            return defaultValue;
        }
        // defaultValue's type picks the getter, and a null or String default falls to getString.
        // If the stored type differs, SharedPreferences throws ClassCastException, for example on
        // a key stored as an int read with a String default.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static String getDid(Context context) {
        return (String) get(context, "renlarel_liveness_did", "");
    }

    public static void setDid(Context context, String did) {
        put(context, "renlarel_liveness_did", did);
    }

    /** Where the native library keeps its licence: the app's files folder. */
    public static String getSecret(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The model the offline manager stored for this kind (Base64), or "" when none is stored. */
    public static String getModelPath(Context context, DetectMode type) {
        // RECT and LMK have their own keys; every other mode reads "action_model".
        String key = type == DetectMode.RECT ? "rect_model" : type == DetectMode.LMK ? "lmk_model" : "action_model";
        return (String) get(context, key, "");
    }

    /** The model the offline manager stored for this kind, decoded; null when none is stored. */
    public static byte[] readModel(Context context, DetectMode type) {
        String stored = getModelPath(context, type);
        // Base64.decode throws IllegalArgumentException on malformed input.
        return isEmpty(stored) ? null : Base64.decode(stored, Base64.DEFAULT);
    }

    /**
     * An NV21 frame (width x height) turned clockwise by 0, 90, 180 or 270 degrees; after 90 or 270
     * the frame is height wide and width high.
     */
    public static byte[] rotate(byte[] data, int width, int height, int degrees) {
        // Brings any angle into 0..359: -90 becomes 270 and 450 becomes 90.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == 0 || data == null) {
            return data;
        }
        // The output has the input's length; after a quarter turn the same bytes hold a height x
        // width frame.
        byte[] out = new byte[data.length];
        int frame = width * height;
        boolean swap = degrees == 90 || degrees == 270;
        int outWidth = swap ? height : width;
        // Luma plane: each pixel moves on its own. For 90 degrees on a 4x2 frame, pixel (0,0) goes
        // to (2-1-0, 0) = (1,0) in the 2-wide output, index 1, so the top-left corner becomes the
        // top-right one.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] to = turn(x, y, width, height, degrees);
                out[to[1] * outWidth + to[0]] = data[y * width + x];
            }
        }
        // Chroma plane: NV21 keeps one interleaved V,U byte pair per 2x2 block after the luma
        // bytes. The pairs are therefore turned as a grid of width/2 by height/2, and each pair
        // moves as two bytes.
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int outChromaWidth = swap ? chromaHeight : chromaWidth;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int[] to = turn(x, y, chromaWidth, chromaHeight, degrees);
                int from = frame + (y * chromaWidth + x) * 2;
                int dest = frame + (to[1] * outChromaWidth + to[0]) * 2;
                // Skips any pair whose source or target would fall past the end of the arrays.
                if (from + 1 < data.length && dest + 1 < out.length) {
                    out[dest] = data[from];
                    out[dest + 1] = data[from + 1];
                }
            }
        }
        return out;
    }

    /**
     * Maps (x, y) in a width x height grid to its place after a clockwise turn; the final branch
     * serves 270.
     */
    private static int[] turn(int x, int y, int width, int height, int degrees) {
        if (degrees == 90) {
            return new int[]{height - 1 - y, x};
        }
        if (degrees == 180) {
            return new int[]{width - 1 - x, height - 1 - y};
        }
        return new int[]{y, width - 1 - x};
    }

    /** The colour-flash session's outcome, as the result sent to the server carries it. */
    public static String buildResultJson(int failedType, int failureReason, float ev, float evLow, float evHigh,
                                         String colorSequence, int sequenceIndex, List<String> events) {
        try {
            JSONObject json = new JSONObject();
            json.put("failed_type", failedType);
            json.put("liveness_failure_reason", failureReason);
            json.put("ev", ev);
            json.put("ev_low", evLow);
            json.put("ev_high", evHigh);
            json.put("color_sequence", colorSequence);
            json.put("sequence_index", sequenceIndex);
            // The events become a JSON array of strings in list order.
            json.put("events", new JSONArray(events));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    public static byte[] readFileBytes(File file) {
        try {
            // Gives null on any read failure, after printing it.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean fileExists(String path) {
        return !isEmpty(path) && new File(path).exists();
    }

    /** Writes the HD image (JPEG) to path and gives its bytes back; null when it can't be written. */
    public static byte[] saveHdImage(Context context, byte[] data, String path, boolean front) {
        // try-with-resources closes the stream, and the same array is returned on success.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteFile(File file) {
        // Depth first: children go before their folder, since a folder must be empty to be
        // deleted. listFiles() is null for a plain file, which is then deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static byte[] readRawResource(Context context, int resId) {
        // 0 is never a valid resource id.
        if (resId == 0) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads until read() returns -1; it can return 0 only for an empty buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Writes the logs AES-encrypted to filesDir/log/log.txt, which LogBuffer.loadLogsFromFile reads back. */
    public static void saveLogs(Context context, String logs) {
        if (context == null || isEmpty(logs)) {
            return;
        }
        try {
            // AES in ECB mode with PKCS#7 padding; reading the file back needs this same
            // transformation and key.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, LivenessFileEncryptor.buildAesKey("REPLACE_WITH_LOG_AES_KEY"));
            byte[] data = cipher.doFinal(logs.getBytes());
            File folder = new File(context.getFilesDir(), "log");
            folder.mkdirs();
            // Each call overwrites log.txt rather than appending.
            try (FileOutputStream out = new FileOutputStream(new File(folder, "log.txt"))) {
                out.write(data);
            }
        } catch (Exception e) {
            // Any failure, whether of key, cipher or I/O, goes to printError and is otherwise
            // ignored.
            LivenessFileEncryptor.printError(e);
        }
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void setLocale(Context context, String language, String country) {
        if (isEmpty(language)) {
            return;
        }
        // The country is optional; without one the Locale has only the language.
        Locale locale = isEmpty(country) ? new Locale(language) : new Locale(language, country);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // updateConfiguration changes this Resources object, so strings read through the context
        // afterwards use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The cache entry of a response: its body, ETag, and a lifetime from Cache-Control max-age. */
    public static CacheHeaders.Entry parseCacheHeaders(HttpResult response) {
        Map<String, String> headers = response.headers;
        CacheHeaders.Entry entry = new CacheHeaders.Entry();
        entry.data = response.body;
        entry.responseHeaders = headers;
        long maxAge = 0;
        // Headers built by NetworkExecutor sit in a case-insensitive map, so any casing of
        // Cache-Control and ETag matches.
        String cacheControl = headers == null ? null : headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                // Either directive anywhere in the list means no entry at all, even when it comes
                // after a max-age token.
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                }
                if (token.startsWith("max-age=")) {
                    try {
                        // A malformed number is ignored, and the last good value, or 0, stays.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        entry.etag = headers == null ? null : headers.get("ETag");
        // ttl is an absolute time in ms: "public, max-age=60" gives now + 60000, and no max-age
        // gives now itself.
        entry.ttl = System.currentTimeMillis() + maxAge * 1000;
        return entry;
    }

    public static <T> T check(T argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return argument;
    }

    /**
     * Same as checkNotNegative, so 0 passes.
     */
    public static int check(int n, String name) {
        return checkNotNegative(n, name);
    }

    public static int checkArgument(int n, String name) {
        // Unlike the int check() above, this also rejects 0.
        if (n <= 0) {
            throw new IllegalArgumentException(name + " may not be negative or zero");
        }
        return n;
    }

    public static int checkNotNegative(int n, String name) {
        if (n < 0) {
            throw new IllegalArgumentException(name + " may not be negative");
        }
        return n;
    }

    public static String checkNotNull(String s, String name) {
        return check(s, name);
    }
}
