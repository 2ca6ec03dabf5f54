package app.contacts2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;

import channel.support.ContentBatches;

public final class PhotoWriter {

    public static final PhotoWriter INSTANCE = new PhotoWriter();

    public PhotoWriter() {
    }

    /**
     * contactId is the aggregate contact id and rawContactIds holds raw contact ids. Photo data rows are deleted in
     * one batch before each raw contact's display photo file is cleared.
     */
    public final void clearPhotos(ContentResolver contentResolver, long contactId, List rawContactIds) throws OperationApplicationException, RemoteException {
        ContentProviderOperation.Builder newDelete = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        newDelete.withSelection("contact_id = ? AND mimetype = ?", new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
        ContentBatches.instance.applyInBatches(contentResolver, ContactsContract.AUTHORITY, CollectionsKt.listOf(newDelete.build()));
        for (Number rawContactId : (List<Number>) rawContactIds) {
            Uri rawUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId.longValue());
            Uri displayPhotoUri = Uri.withAppendedPath(rawUri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
            // Best effort: overwrite the display photo with no bytes, then delete it; failures are ignored.
            try {
                try (AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(displayPhotoUri, "rw")) {
                    if (descriptor != null) {
                        try (FileOutputStream outStream = descriptor.createOutputStream()) {
                            outStream.write(new byte[0]);
                        }
                    }
                }
                contentResolver.delete(displayPhotoUri, null, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes photo as the display photo of raw contact rawContactId. If no descriptor is returned, nothing is
     * written and no error is raised. Write failures propagate as IOException.
     */
    public final void writePhoto(ContentResolver contentResolver, long rawContactId, byte[] photo) throws IOException {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        Uri displayPhotoUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try (AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(displayPhotoUri, "rw")) {
            if (descriptor != null) {
                try (FileOutputStream outStream = descriptor.createOutputStream()) {
                    outStream.write(photo);
                }
            }
        }
    }
}
