/*
 * Adds each string in the call's "numbers" argument to the system blocked-number list, storing the
 * original text and, when normalization yields one, an E.164 form. Non-string elements are dropped
 * before any insert. The inserts run one per number in list order, and success is reported once
 * all of them have been issued.
 */
package blockednumbers;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import phone.NumberNormalizer;

public final class AddBlockedNumbers extends ContactsMethodHandler {
    public AddBlockedNumbers(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        Iterable<?> numbers = call.argument("numbers");
        ArrayList<String> strings = new ArrayList<String>();
        Iterator<?> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Elements that are not strings, including null, become null here and are skipped.
            String element = next instanceof String ? (String) next : null;
            if (element != null) {
                strings.add(element);
            }
        }
        Iterator<String> stringIterator = strings.iterator();
        while (stringIterator.hasNext()) {
            String number = stringIterator.next();
            // normalize may return null, in which case only the original-number column is written.
            String normalized = NumberNormalizer.normalize(getContext(), number);
            ContentValues values = new ContentValues();
            values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
            if (normalized != null) {
                values.put(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER, normalized);
            }
            getContext().getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
        }
        // Success carries no value, and the URIs returned by the inserts are not checked.
        postSuccess(result, null);
    }
}
