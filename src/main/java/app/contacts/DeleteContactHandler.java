/*
 * Deletes one aggregate contact by id through the content resolver, then posts success with a null
 * value. The returned row count is not checked, so an id that matches no contact still ends in
 * success.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import channel.support.ContactsMethodHandler;

public final class DeleteContactHandler extends ContactsMethodHandler {
    public DeleteContactHandler(Context context,
                                ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call,
                         MethodChannel.Result result) {
        // A missing "id" argument throws NullPointerException here, before the resolver is
        // touched. A non-String value throws ClassCastException at the cast below.
        Object idRaw = Objects.requireNonNull(
                call.argument("id")
        );
        String id = (String) idRaw;

        ContentResolver resolver = getContext().getContentResolver();
        resolver.delete(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
                null,
                null
        );

        postSuccess(result, null);
    }
}
