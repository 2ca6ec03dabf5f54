/*
 * Answers whether the single "number" argument is on the system blocked list, passing the string
 * as given to the platform check.
 */
package blockednumbers;

import android.content.Context;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class IsNumberBlocked extends ContactsMethodHandler {
    public IsNumberBlocked(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        Object numberObj = call.argument("number");
        // A missing argument throws NullPointerException here before the platform call; a
        // non-string value fails the cast on the next line.
        Objects.requireNonNull(numberObj);
        String number = (String) numberObj;
        boolean isBlocked = BlockedNumberContract.isBlocked(getContext(), number);
        postSuccess(result, isBlocked);
    }
}
