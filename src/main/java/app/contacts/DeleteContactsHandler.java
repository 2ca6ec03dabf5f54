/*
 * Deletes many contacts in one call. String ids are pulled from the "ids" argument and split into
 * chunks by ContentBatches. Each chunk is removed as the raw contacts whose contact id is in that
 * chunk. Success is posted once the chunk loop returns; any exception from it posts an error
 * carrying the exception message instead.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import channel.support.ContactsMethodHandler;
import channel.support.ContentBatches;

public final class DeleteContactsHandler extends ContactsMethodHandler {
    public DeleteContactsHandler(Context context,
                                 ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call,
                         MethodChannel.Result result) {
        Object idsRaw = Objects.requireNonNull(
                call.argument("ids")
        );

        List<String> ids = new ArrayList<>();
        // Non-String entries are dropped, so ["5", 7, null] yields ["5"]. An argument that is not
        // Iterable throws ClassCastException at this cast.
        for (Object item : (Iterable<?>) idsRaw) {
            String id = item instanceof String ? (String) item : null;
            if (id != null) {
                ids.add(id);
            }
        }

        // With no usable ids there is nothing to delete, so success is posted without any resolver
        // call.
        if (ids.isEmpty()) {
            postSuccess(result, null);
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();
        try {
            ContentBatches.INSTANCE.forEachChunk(
                    ids,
                    chunk -> deleteRawContacts(resolver, (List<String>) chunk)
            );
            postSuccess(result, null);
        } catch (Exception e) {
            postError(result, "Failed to delete contacts: " + e.getMessage());
        }
    }

    /**
     * Builds one "?" per id so the ids are passed as bound selection arguments rather than spliced
     * into SQL. For three ids the selection reads CONTACT_ID IN (?,?,?), with the ids as the
     * argument array in the same order. Unit is returned so the method can serve as the Kotlin
     * chunk callback.
     */
    public static Unit deleteRawContacts(ContentResolver resolver,
                                         List<String> contactIds) {
        String placeholders = CollectionsKt.joinToString(
                contactIds,
                ",",
                "",
                "",
                -1,
                "...",
                s -> "?"
        );
        String selection = ContactsContract.RawContacts.CONTACT_ID + " IN (" + placeholders + ")";
        resolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                selection,
                contactIds.toArray(new String[0])
        );
        return Unit.INSTANCE;
    }
}
