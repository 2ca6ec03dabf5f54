/*
 * Registers six blocked-number handlers under their method names and serves them on a method
 * channel for as long as the plugin is attached to an engine. All six get the same single-thread
 * executor made at attach time, so anything they submit runs one task at a time in order. Detach
 * reverses attach: it unhooks the channel first, so no new call reaches a handler once its
 * executor closes, then clears the map.
 */
package blockednumbers;

import android.content.Context;

import channel.support.MethodDispatcher;
import channel.support.MethodHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives the blocked-number handlers their channel, yy_blocked_numbers, one method name each. */
public final class BlockedNumbersPlugin extends MethodDispatcher implements FlutterPlugin {
    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private MethodChannel channel;
    private ExecutorService executor;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        handlers.put("addBlockedNumbers", new AddBlockedNumbers(context, executor));
        handlers.put("unblockNumbers", new UnblockNumbers(context, executor));
        handlers.put("getBlockedNumbers", new GetBlockedNumbers(context, executor));
        handlers.put("isNumberBlocked", new IsNumberBlocked(context, executor));
        handlers.put("canBlockNumbers", new CanBlockNumbers(context, executor));
        handlers.put("openDefaultAppsSettings", new OpenDefaultAppsSettings(context, executor));
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_blocked_numbers");
        channel.setMethodCallHandler(this::handle);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Shutdown does not wait; tasks already submitted still run.
        executor.shutdown();
        handlers.clear();
    }

    @Override
    public Map<String, MethodHandler> getHandlers() {
        return handlers;
    }
}
