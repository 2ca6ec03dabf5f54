/*
 * Splits content-provider work into fixed-size groups: operations go to a ContentResolver in
 * batches of 200, and any list can be handed to a callback in chunks of 900. Both batch appliers
 * run their batches in order. The first applyBatch exception propagates, so no later batch is
 * sent.
 */
package channel.support;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ContentBatches {
    public static final ContentBatches instance = new ContentBatches();
    public static final ContentBatches INSTANCE = instance;

    public void applyInBatches(ContentResolver contentResolver, String authority, List<ContentProviderOperation> operations)
        throws OperationApplicationException, RemoteException {
        if (operations.isEmpty()) {
            return;
        }

        // Example: 450 operations become applyBatch calls of 200, 200 and 50. The copy is needed
        // because applyBatch takes an ArrayList.
        for (List<ContentProviderOperation> batch : (List<List<ContentProviderOperation>>) CollectionsKt.chunked(operations, 200)) {
            contentResolver.applyBatch(authority, new ArrayList<>(batch));
        }
    }

    public List<ContentProviderResult> applyBatchesForResults(
        ContentResolver contentResolver,
        String authority,
        List<ContentProviderOperation> operations
    ) throws OperationApplicationException, RemoteException {
        if (operations.isEmpty()) {
            return CollectionsKt.emptyList();
        }

        ArrayList<ContentProviderResult> results = new ArrayList<>();
        for (List<ContentProviderOperation> batch : (List<List<ContentProviderOperation>>) CollectionsKt.chunked(operations, 200)) {
            ContentProviderResult[] batchResults = contentResolver.applyBatch(authority, new ArrayList<>(batch));
            // Results are appended in batch order, so index i of the returned list matches
            // operation i of the input.
            CollectionsKt.addAll(results, ArraysKt.asList(batchResults));
        }
        return results;
    }

    public boolean isBatchBoundary(int index) {
        // True for indices 99, 199, 299 and so on, that is, after every 100th item counting from
        // zero.
        return (index + 1) % 100 == 0;
    }

    public void forEachChunk(List<?> items, Function1 action) {
        if (items.isEmpty()) {
            return;
        }

        for (Object batch : CollectionsKt.chunked(items, 900)) {
            action.invoke(batch);
        }
    }
}
