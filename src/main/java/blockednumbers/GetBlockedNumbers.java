package blockednumbers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;
import channel.support.CursorReader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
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
        // The query result may be null, and that case yields an empty list below rather than an
        // error.
        Cursor queryResult = resolver.query(
            BlockedNumberContract.BlockedNumbers.CONTENT_URI,
            new String[]{"original_number", "e164_number"},
            null, null, null
        );
        List<BlockedNumberEntry> entries = null;
        if (queryResult != null) {
            Cursor cursor = queryResult;
            Closeable closeable = (Closeable) cursor;
            Throwable throwable = null;
            try {
                Cursor c = (Cursor) closeable;
                List<BlockedNumberEntry> rows;
                // If moveToFirst is false the cursor has no rows, so the do/while (which reads
                // before advancing) is skipped.
                if (!c.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    List<BlockedNumberEntry> builder = CollectionsKt.createListBuilder();
                    do {
                        // readRow returns null for a row where both columns are null; that row is
                        // left out.
                        BlockedNumberEntry entry = readRow(c);
                        if (entry != null) builder.add(entry);
                    } while (c.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                entries = CollectionsKt.toList(rows);
            } catch (Throwable ex) {
                // The failure is rethrown unchanged; it is also handed to close in the finally
                // block, which runs on both paths so the cursor is always closed.
                throwable = ex;
                throw ex;
            } finally {
                CloseableKt.closeFinally(closeable, throwable);
            }
        }
        List<BlockedNumberEntry> entries1 = entries;
        // The reply is therefore always a list, never null.
        if (entries1 == null) entries1 = CollectionsKt.emptyList();

        Iterable<BlockedNumberEntry> src = entries1;
        ArrayList<Map<String, Object>> result1 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(src, 10));
        Iterator<BlockedNumberEntry> it = src.iterator();
        while (it.hasNext()) {
            BlockedNumberEntry entry = it.next();
            Map<String, Object> data = entry.toData();
            result1.add(data);
        }
        ArrayList<Map<String, Object>> numbers = result1;
        postSuccess(result, numbers);
    }

    public final BlockedNumberEntry readRow(Cursor cursor) {
        String original = CursorReader.instance.getString(cursor, "original_number");
        String e164 = CursorReader.instance.getString(cursor, "e164_number");
        // A row with neither column set yields null, so no entry is built from it.
        if (original == null && e164 == null) return null;
        String display = original;
        // The display text falls back to the E.164 form, e.g. original null and e164
        // "+15551234567" gives "+15551234567"; the "" branch cannot be reached after the check
        // above.
        if (display == null) display = e164 != null ? e164 : "";
        return new BlockedNumberEntry(display, e164, null, null, null, 28, null);
    }
}
