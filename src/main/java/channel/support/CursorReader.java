/*
 * Reads typed values from a Cursor by column name; the typed getters return null instead of
 * throwing when the column is absent or the read fails. Column indices are looked up once for each
 * cursor and column. They are kept in a WeakHashMap keyed by the cursor, so an entry goes away
 * once its cursor is no longer strongly reachable. Each getter resolves the column through
 * getColumnIndex first.
 */
package channel.support;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Result;
import kotlin.ResultKt;

public final class CursorReader {
    public static final CursorReader instance = new CursorReader();
    public static final CursorReader INSTANCE = instance;
    // Column indices cached per cursor.
    public static final WeakHashMap<Cursor, Map<String, Integer>> columnIndexCache = new WeakHashMap<>();

    public String getString(Cursor cursor, String column) {
        int index = getColumnIndex(cursor, column);
        if (index < 0) {
            return null;
        }
        Object outcome;
        try {
            outcome = cursor.getString(index);
        } catch (Throwable e) {
            // Any exception from the cursor is wrapped as a Kotlin Result failure, and the next
            // line maps that failure to null.
            outcome = ResultKt.createFailure(e);
        }
        return outcome instanceof Result.Failure ? null : (String) outcome;
    }

    public String getStringOrDefault(Cursor cursor, String column, String defaultValue) {
        String value = getString(cursor, column);
        // The default replaces null when the column is missing and also when the stored value is
        // null or cannot be read.
        return value == null ? defaultValue : value;
    }

    public byte[] getBlob(Cursor cursor, String column) {
        int index = getColumnIndex(cursor, column);
        if (index < 0) {
            return null;
        }
        Object outcome;
        try {
            outcome = cursor.getBlob(index);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        return outcome instanceof Result.Failure ? null : (byte[]) outcome;
    }

    public Long getLong(Cursor cursor, String column) {
        int index = getColumnIndex(cursor, column);
        if (index < 0) {
            return null;
        }
        Object outcome;
        try {
            outcome = cursor.getLong(index);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        return outcome instanceof Result.Failure ? null : (Long) outcome;
    }

    public Integer getInt(Cursor cursor, String column) {
        int index = getColumnIndex(cursor, column);
        if (index < 0) {
            return null;
        }
        Object outcome;
        try {
            outcome = cursor.getInt(index);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        return outcome instanceof Result.Failure ? null : (Integer) outcome;
    }

    public int getColumnIndex(Cursor cursor, String column) {
        Map<String, Integer> columnCache;
        // Only finding or creating the map for this cursor happens under the lock on the shared
        // cache.
        synchronized (columnIndexCache) {
            columnCache = columnIndexCache.get(cursor);
            if (columnCache == null) {
                columnCache = new LinkedHashMap<>();
                columnIndexCache.put(cursor, columnCache);
            }
        }

        Integer cached = columnCache.get(column);
        if (cached != null) {
            return cached;
        }

        int index = cursor.getColumnIndex(column);
        // A missing column is cached as -1 as well, so later lookups of the same absent name skip
        // the cursor.
        columnCache.put(column, index);
        return index;
    }
}
