/*
 * Connects a PermissionPlugin dispatcher to the Flutter engine on the yy_permission channel and
 * keeps it told which activity is current. Attaching to the engine creates a single-thread
 * executor and the dispatcher, then hands every channel call to the dispatcher's handle method.
 * Each activity callback passes the dispatcher the new binding, or null while no activity is
 * attached. Detaching from the engine unhooks the handler before it shuts the executor down.
 */
package plugin.permission;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives PermissionPlugin its channel, yy_permission, and the activity it rebinds to. */
public final class PermissionChannelPlugin implements FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private ExecutorService executor;
    private PermissionPlugin dispatcher;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        executor = Executors.newSingleThreadExecutor();
        // The binding starts as null because the engine attaches before any activity does;
        // onAttachedToActivity supplies the binding afterwards.
        dispatcher = new PermissionPlugin(binding.getApplicationContext(), executor, null);
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_permission");
        channel.setMethodCallHandler(dispatcher::handle);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        dispatcher.rebindActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Null while the activity is recreated, so the dispatcher asks nothing of the activity
        // being torn down; the reattach callback hands over the new one.
        dispatcher.rebindActivity(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        dispatcher.rebindActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        dispatcher.rebindActivity(null);
    }
}
