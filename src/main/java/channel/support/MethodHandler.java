/*
 * Single-method callback that receives a channel call and its result.
 */
package channel.support;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface MethodHandler {
    void handle(MethodCall call, MethodChannel.Result result);
}
