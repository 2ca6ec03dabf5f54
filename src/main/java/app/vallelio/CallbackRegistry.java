/*
 * Keeps callbacks in a concurrent map under generated ids, so another engine can complete them
 * later by id. complete removes the callback before calling it, so each id fires at most once. On
 * success the data is converted to JSON, with nested maps and lists converted recursively and
 * other unknown types turned into strings. On failure the callback gets an errMsg field plus the
 * raw data entries.
 */
package app.vallelio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.interfaces.ICallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross-engine callback registry.
 *
 * Obvinex ICallbacks are stored under a generated callbackId string and completed later by id.
 */
public final class CallbackRegistry {
    public static final CallbackRegistry INSTANCE = new CallbackRegistry();

    /**
     * A counter shared by all ids; incrementAndGet keeps ids distinct within the process even when
     * two are made in the same millisecond.
     */
    public static final AtomicLong idCounter = new AtomicLong(0);

    // callbackId -> ICallback
    public static final ConcurrentHashMap<String, ICallback> callbacks = new ConcurrentHashMap<>();

    @NonNull
    public static String nextId() {
        // Produces e.g. "fc_1_" followed by the current time in milliseconds.
        return "fc_" + idCounter.incrementAndGet() + "_" + System.currentTimeMillis();
    }

    /**
     * Registers the callback under the given callbackId.
     */
    public static void register(@NonNull String callbackId, @NonNull ICallback cb) {
        callbacks.put(callbackId, cb);
    }

    /**
     * Removes and returns the callback registered under the given callbackId.
     */
    @Nullable
    public static ICallback unregister(@NonNull String callbackId) {
        return callbacks.remove(callbackId);
    }

    /**
     * Removes the callback registered under callbackId and invokes its onSuccess or onFail.
     */
    public static void complete(@NonNull String callbackId, boolean ok, @Nullable Map<String, Object> data, @Nullable String errMsg) {
        try {
            final ICallback cb = unregister(callbackId);
            // An unknown or already completed id is ignored, so a second complete call for the
            // same id does nothing.
            if (cb == null) return;

            if (ok) {
                cb.onSuccess(toJson(data));
            } else {
                final JSONObject fail = new JSONObject();
                // A missing errMsg defaults to "fail". A data entry keyed errMsg overwrites it,
                // because the entries are put afterwards.
                fail.put("errMsg", errMsg != null ? errMsg : "fail");
                if (data != null) {
                    for (Map.Entry<String, Object> e : data.entrySet()) {
                        final Object key = e.getKey();
                        final Object val = e.getValue();
                        if (key == null) continue;
                        // Failure values are put as they are, without wrapValue. Null becomes
                        // JSONObject.NULL so the key is kept.
                        fail.put(key.toString(), val == null ? JSONObject.NULL : val);
                    }
                }
                cb.onFail(fail);
            }
        } catch (Throwable t) {
            // Rethrows anything unchanged, including JSONException, even though complete declares
            // no checked exception.
            throw sneakyThrow(t);
        }
    }

    @NonNull
    public static JSONObject toJson(@Nullable Map<String, Object> data) throws JSONException {
        final JSONObject obj = new JSONObject();
        if (data == null) return obj;

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            final Object key = entry.getKey();
            final Object value = entry.getValue();
            // Null keys are skipped; other keys are stored by their toString.
            if (key == null) continue;
            obj.put(key.toString(), wrapValue(value));
        }
        return obj;
    }

    @NonNull
    public static Object wrapValue(@Nullable Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;

        // The cast is unchecked. Non-string keys still work because toJson calls toString on each
        // key.
        if (value instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) value;
            return toJson(map);
        }
        if (value instanceof List<?>) {
            final JSONArray arr = new JSONArray();
            for (Object item : (List<?>) value) {
                arr.put(wrapValue(item));
            }
            return arr;
        }
        // Booleans, numbers and strings pass through, since JSONObject stores them directly.
        if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        // Fallback: convert unknown types to a string.
        return value.toString();
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as is; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
