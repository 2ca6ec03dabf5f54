/*
 * Base for channel handlers that run their work off the main thread: handle submits dispatch to
 * the executor, and postSuccess and postError send the reply back through a Handler bound to the
 * main looper. Subclasses implement dispatch and answer through these helpers, and any exception
 * dispatch throws becomes a channel error.
 */
package channel.support;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public abstract class ContactsMethodHandler implements MethodHandler {
    public final Context context;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public ContactsMethodHandler(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
        // Bound to the main looper, so every posted reply runs on the main thread no matter which
        // thread builds this object.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void dispatch(MethodCall call, MethodChannel.Result result)
        throws OperationApplicationException, RemoteException, IOException;

    public final void postSuccess(MethodChannel.Result result, Object response) {
        mainHandler.post(() -> result.success(response));
    }

    public final void postError(MethodChannel.Result result, String message) {
        // Uses one fixed error code for every failure and passes no details.
        mainHandler.post(() -> result.error("flutter_contacts_error", message, null));
    }

    public final Context getContext() {
        return context;
    }

    public final ExecutorService getExecutor() {
        return executor;
    }

    public final Handler getHandler() {
        return mainHandler;
    }

    // Runs the call on the executor and reports any failure back on the main thread.
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        executor.execute(() -> {
            Throwable dispatchFailure = null;
            try {
                dispatch(call, result);
            } catch (Throwable e) {
                dispatchFailure = e;
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            Throwable failure = dispatchFailure;
            if (failure != null) {
                mainHandler.post(() -> result.error(
                    "flutter_contacts_error",
                    "Failed to handle " + call.method + ": " + failure.getMessage(),
                    null
                ));
            }
        });
    }
}
