/*
 * Removes each string in the "numbers" argument from the system blocked-number list, with one
 * platform unblock call per number in list order. Non-string elements are dropped first, and
 * success with no value is posted after the last call.
 */
package blockednumbers;

import android.content.Context;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public final class UnblockNumbers extends ContactsMethodHandler {
    public UnblockNumbers(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        Iterable<?> numbers = call.argument("numbers");
        ArrayList<String> strings = new ArrayList<String>();
        Iterator<?> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Elements that are not strings, including null, become null and are skipped.
            String element = next instanceof String ? (String) next : null;
            if (element != null) {
                strings.add(element);
            }
        }
        Iterator<String> stringIterator = strings.iterator();
        while (stringIterator.hasNext()) {
            String number = stringIterator.next();
            BlockedNumberContract.unblock(getContext(), number);
        }
        // The row counts returned by unblock are ignored, so numbers that were not blocked still
        // end in success.
        postSuccess(result, null);
    }
}
