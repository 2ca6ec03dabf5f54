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
     * j is the aggregate contact id and list holds raw contact ids. Photo data rows are deleted in
     * one batch before each raw contact's display photo file is cleared.
     */
    public final void clearPhotos(ContentResolver contentResolver, long j, List list) throws OperationApplicationException, RemoteException {
        ContentProviderOperation.Builder newDelete = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        // This literal is the platform photo mimetype.
        newDelete.withSelection("contact_id = ? AND mimetype = ?", new String[]{String.valueOf(j), "vnd.android.cursor.item/photo"});
        ContentBatches.instance.applyInBatches(contentResolver, "com.android.contacts", CollectionsKt.listOf(newDelete.build()));
        for (Number longValue : (List<Number>) list) {
            long longValue2 = longValue.longValue();
            Uri rawUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, longValue2);
            Uri displayPhotoUri = Uri.withAppendedPath(rawUri, "display_photo");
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
     * Writes bArr as the display photo of raw contact j. If no descriptor is returned, nothing is
     * written and no error is raised. Write failures propagate as IOException.
     */
    public final void writePhoto(ContentResolver contentResolver, long j, byte[] bArr) throws IOException {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, j);
        Uri displayPhotoUri = Uri.withAppendedPath(rawContactUri, "display_photo");
        try (AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(displayPhotoUri, "rw")) {
            if (descriptor != null) {
                try (FileOutputStream outStream = descriptor.createOutputStream()) {
                    outStream.write(bArr);
                }
            }
        }
    }
}
