// Stand-in for the system's blocked-number provider (com.android.blockednumber, BlockedNumberContract),
// which Robolectric lacks: the launcher's start (AppHarness.start, which the tests share) registers
// it, as the system has it.
package systemproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked numbers in a list, each as inserted into `blocked` (`original_number`, `e164_number`);
 * `is_blocked` and `unblock` match a number against either form; the current user may block numbers.
 */
public class BlockedNumberProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BlockedNumberContract.BlockedNumbers.COLUMN_ID, nextId++);
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong(BlockedNumberContract.BlockedNumbers.COLUMN_ID));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection fails here, while the system's provider returns all its columns for
        // one.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, arguments and sort order are ignored, so every row is returned; the system's
        // provider filters by the selection.
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (method.equals(BlockedNumberContract.METHOD_IS_BLOCKED)) {
            result.putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, rows.stream().anyMatch(row -> blocks(row, arg)));
        } else if (method.equals(BlockedNumberContract.METHOD_UNBLOCK)) {
            int before = rows.size();
            rows.removeIf(row -> blocks(row, arg));
            result.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED, before - rows.size());
        } else if (method.equals(BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS)) {
            result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
        } else {
            throw new IllegalArgumentException("unknown method " + method);
        }
        return result;
    }

    private static boolean blocks(ContentValues row, String number) {
        return number.equals(row.getAsString(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER))
            || number.equals(row.getAsString(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is deleted and 0 is returned, whereas the system's provider removes the blocked
        // numbers that match.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
