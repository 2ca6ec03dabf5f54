/*
 * Creates a contact and posts its new aggregate contact id as a string. The contact map is parsed
 * and the account is either taken from the call or the provider's default. Insert operations are
 * built and applied in batches, and the raw contact id is read from the first result's URI. The
 * aggregate id is then queried; an optional contact-level update and the photo are applied only if
 * it is found. When it is not found, an error is posted, but the inserted raw contact stays in
 * place.
 */
package app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;


import contact.Contact;

import contactdata.ContactPhoto;

import app.contacts2.ContactOperations;
import app.contacts2.PhotoWriter;
import app.contacts2.RawContactQuery;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;

import accounts.ContactAccount;

import channel.support.ContactsMethodHandler;
import channel.support.ContentBatches;
import channel.support.CursorReader;

public final class InsertContactHandler extends ContactsMethodHandler {
    public InsertContactHandler(Context context,
                                ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call,
                         MethodChannel.Result result)
            throws OperationApplicationException,
            RemoteException,
            IOException {
        // "contact" is required and must be a map; absence throws NullPointerException and another
        // type throws ClassCastException.
        Object contactRaw = Objects.requireNonNull(
                call.argument("contact")
        );
        Contact contact = Contact.Companion.fromMap(
                (Map<String, Object>) contactRaw
        );
        ContactAccount account = ContactAccount.Companion.fromMap(
                call.argument("account")
        );
        // When fromMap yields no account, the provider's default account is used for the new raw
        // contact.
        if (account == null) {
            ContentResolver accountResolver = getContext().getContentResolver();
            account = RawContactQuery.INSTANCE.getDefaultAccount(accountResolver);
        }

        // The last three parameters take their defaults: raw contact at 0, indices from 0, no yield.
        List<ContentProviderOperation> ops =
                ContactOperations.INSTANCE.buildInsertOperations(contact, account, 0, 0, null);

        List<ContentProviderResult> results =
                ContentBatches.INSTANCE.applyBatchesForResults(
                        getContext().getContentResolver(),
                        ContactsContract.AUTHORITY,
                        ops
                );
        // Results follow operation order, so index 0 is the first built operation. Its URI ends
        // with the new row id, e.g. a URI ending in /raw_contacts/42 parses to 42. An empty result
        // list throws IndexOutOfBoundsException here.
        Uri rawContactUri = results.get(0).uri;
        long rawContactId = ContentUris.parseId(Objects.requireNonNull(rawContactUri));

        ContentResolver resolver = getContext().getContentResolver();
        // The aggregate contact id only exists once the insert batch has been applied, so this
        // query must come after it.
        Long contactId = queryRawContactId(resolver, rawContactId);

        if (contactId != null) {
            ContentProviderOperation update =
                    ContactOperations.INSTANCE.buildContactUpdate(contactId, contact);
            // When buildContactUpdate returns null, no batch is run.
            if (update != null) {
                ContentBatches.INSTANCE.applyInBatches(
                        getContext().getContentResolver(),
                        ContactsContract.AUTHORITY,
                        CollectionsKt.listOf(update)
                );
            }

            // The full-size image is preferred and the thumbnail is the fallback; with neither, no
            // photo is written.
            byte[] photoBytes = null;
            ContactPhoto photo = contact.getPhoto();
            if (photo != null) {
                photoBytes = photo.getFullSize();
                if (photoBytes == null) {
                    photoBytes = photo.getThumbnail();
                }
            }
            if (photoBytes != null) {
                // The photo is written against the raw contact id, not the aggregate id.
                PhotoWriter.INSTANCE.writePhoto(
                        getContext().getContentResolver(),
                        rawContactId,
                        photoBytes
                );
            }

            // Posted as a decimal string, e.g. 17L becomes "17".
            postSuccess(result, String.valueOf(contactId));
        } else {
            postError(result, "Failed to get contact ID after creation");
        }
    }

    // Looks up the aggregate contact id that a raw contact belongs to.
    public final Long queryRawContactId(ContentResolver resolver, long rawContactId) {
        // Selects by _ID with a bound argument and reads CONTACT_ID from the first row. A null
        // cursor or no matching row returns null.
        Cursor cursor = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                ContactsContract.RawContacts._ID + " = ?",
                new String[] { String.valueOf(rawContactId) },
                null
        );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return CursorReader.INSTANCE.getLong(
                        cursor,
                        ContactsContract.RawContacts.CONTACT_ID
                );
            }
        } finally {
            // The cursor is closed on the return path, on the null path and on an exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
