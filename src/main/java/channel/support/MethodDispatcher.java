/*
 * Routes a channel call to the handler registered under its method name, calling getHandlers on
 * every call, and answers notImplemented when no name matches.
 */
package channel.support;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public abstract class MethodDispatcher implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        MethodHandler handler = getHandlers().get(call.method);

        if (handler != null) {
            handler.handle(call, result);
            return;
        }

        result.notImplemented();
    }

    public abstract Map<String, MethodHandler> getHandlers();
}
