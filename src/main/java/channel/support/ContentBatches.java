package channel.support;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import be.m_2;
import be.p_2;
import be.u;
import be.y_2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ContentBatches {
    public static final ContentBatches instance = new ContentBatches();

    public void applyInBatches(ContentResolver contentResolver, String authority, List<ContentProviderOperation> operations)
        throws OperationApplicationException, RemoteException {
        // Empty input makes no provider call at all.
        if (operations.isEmpty()) {
            return;
        }

        // Each batch is a separate applyBatch call, so earlier batches stay applied if a later one
        // throws.
        for (List<ContentProviderOperation> batch : (List<List<ContentProviderOperation>>) y_2.Y(operations, 200)) {
            // Copied because applyBatch takes an ArrayList, not any List.
            contentResolver.applyBatch(authority, new ArrayList<>(batch));
        }
    }

    public List<ContentProviderResult> applyBatchesForResults(
        ContentResolver contentResolver,
        String authority,
        List<ContentProviderOperation> operations
    ) throws OperationApplicationException, RemoteException {
        // Empty input makes no provider call at all.
        if (operations.isEmpty()) {
            return p_2.l();
        }

        ArrayList<ContentProviderResult> results = new ArrayList<>();
        for (List<ContentProviderOperation> batch : (List<List<ContentProviderOperation>>) y_2.Y(operations, 200)) {
            ContentProviderResult[] batchResults = contentResolver.applyBatch(authority, new ArrayList<>(batch));
            u.C(results, m_2.p0(batchResults));
        }
        return results;
    }

    public boolean isBatchBoundary(int index) {
        // True on every hundredth index: 99, 199, 299. Index 0 is not a boundary.
        return (index + 1) % 100 == 0;
    }

    public void forEachChunk(List<?> items, Function1 action) {
        // Empty items never invoke action.
        if (items.isEmpty()) {
            return;
        }

        for (Object batch : y_2.Y(items, 900)) {
            action.invoke(batch);
        }
    }
}
