/*
 * Reads the system blocked-number list and returns it to the Flutter caller as a list of maps.
 * dispatch queries the original and E.164 columns and turns each row into a BlockedNumberEntry
 * through readRow, skipping rows that have neither value. The cursor is closed even when reading
 * throws, and each entry is converted with toData before posting. A null cursor is treated like an
 * empty table.
 */
package blockednumbers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;
import channel.support.CursorReader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import model.BlockedNumberEntry;

public final class GetBlockedNumbers extends ContactsMethodHandler {
    public GetBlockedNumbers(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = resolver.query(
            BlockedNumberContract.BlockedNumbers.CONTENT_URI,
            new String[]{BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER},
            null, null, null
        );
        // Stays null when the query gives no cursor, and is then replaced by an empty list.
        List<BlockedNumberEntry> entries = null;
        if (cursor != null) {
            Throwable throwable = null;
            try {
                List<BlockedNumberEntry> rows;
                // moveToFirst fails on an empty result, which gives an empty list without entering
                // the row loop.
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    List<BlockedNumberEntry> builder = CollectionsKt.createListBuilder();
                    do {
                        // readRow returns null for a row where both columns are null; that row is
                        // left out.
                        BlockedNumberEntry entry = readRow(cursor);
                        if (entry != null) builder.add(entry);
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                entries = CollectionsKt.toList(rows);
            } catch (Throwable ex) {
                throwable = ex;
                throw ex;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        if (entries == null) entries = CollectionsKt.emptyList();

        // entries is always a collection here, so its size sets the capacity; 10 is only the
        // fallback for non-collections.
        ArrayList<Map<String, Object>> numbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        Iterator<BlockedNumberEntry> it = entries.iterator();
        while (it.hasNext()) {
            BlockedNumberEntry entry = it.next();
            numbers.add(entry.toData());
        }
        postSuccess(result, numbers);
    }

    /**
     * Both columns null gives null. Otherwise the display number is the original, falling back to
     * the E.164 value. For example, original null and e164 "+15551234567" gives display
     * "+15551234567" with e164 also kept.
     */
    public final BlockedNumberEntry readRow(Cursor cursor) {
        String original = CursorReader.instance.getString(cursor, BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
        String e164 = CursorReader.instance.getString(cursor, BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER);
        if (original == null && e164 == null) return null;
        String display = original;
        if (display == null) display = e164 != null ? e164 : "";
        return new BlockedNumberEntry(display, e164, null, null, null, 28, null);
    }
}
