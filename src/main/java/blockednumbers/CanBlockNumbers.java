/*
 * Reports to the Flutter caller whether the current user may block numbers, answering false
 * instead of an error when the platform query throws.
 */
package blockednumbers;

import android.content.Context;
import android.provider.BlockedNumberContract;

import channel.support.ContactsMethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

public final class CanBlockNumbers extends ContactsMethodHandler {
    public CanBlockNumbers(Context context, ExecutorService executor) { super(context, executor); }

    @Override
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        try {
            Object value = BlockedNumberContract.canCurrentUserBlockNumbers(getContext());
            postSuccess(result, value);
        } catch (Exception e) {
            postSuccess(result, false);
        }
    }
}
