/*
 * Creates the PritaVo dispatcher with the application context and its own single-thread executor,
 * and routes every yy_pritavo channel call to the dispatcher's handle method. Detaching from the
 * engine removes the handler first and then shuts the executor down.
 */
package pritavo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives the PritaVo dispatcher its channel, yy_pritavo. */
public final class PritaVoPlugin implements FlutterPlugin {
    private MethodChannel channel;
    private ExecutorService executor;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        executor = Executors.newSingleThreadExecutor();
        // No field keeps the dispatcher; the method reference set as the channel's handler holds
        // it until the handler is cleared.
        PritaVo pritaVo = new PritaVo(binding.getApplicationContext(), executor);
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_pritavo");
        channel.setMethodCallHandler(pritaVo::handle);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }
}
