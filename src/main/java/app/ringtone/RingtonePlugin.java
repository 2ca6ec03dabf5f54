/*
 * Registers the seven ringtone handlers under their method names on a method channel and keeps the
 * picker in step with the activity. Attaching to the engine makes one single-thread executor
 * shared by every handler, then the handlers, then the channel; detaching unhooks the channel
 * before shutting the executor and clearing the map. The four activity callbacks only pass the
 * picker the current binding, or null while no activity is attached.
 */
package app.ringtone;

import android.content.Context;

import channel.support.MethodDispatcher;
import channel.support.MethodHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gives the ringtone handlers their channel, yy_ringtone, one method name each, and hands the
 * picker the activity. The stopper stops the player that this plugin's play method uses.
 */
public final class RingtonePlugin extends MethodDispatcher implements FlutterPlugin, ActivityAware {
    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private MethodChannel channel;
    private ExecutorService executor;
    private RingtonePicker picker;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        // One player object serves both play and stop, so it is made once and shared.
        RingtonePlayer player = new RingtonePlayer(context, executor);
        // picker is a field because the activity callbacks reach it later; it stays null until
        // this method runs.
        picker = new RingtonePicker(context, executor);
        handlers.put("getDefaultRingtone", new DefaultRingtoneGetter(context, executor));
        handlers.put("getRingtoneInfo", new RingtoneInfoLoader(context, executor));
        handlers.put("getRingtones", new RingtoneListLoader(context, executor));
        handlers.put("pickRingtone", picker);
        handlers.put("playRingtone", player);
        handlers.put("stopRingtone", new RingtoneStopper(context, executor, player));
        handlers.put("setDefaultRingtone", new RingtoneSetter(context, executor));
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_ringtone");
        channel.setMethodCallHandler(this::handle);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Tasks already submitted still run after shutdown; the next attach creates a fresh
        // executor.
        executor.shutdown();
        handlers.clear();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        picker.attachToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Through a configuration change the picker holds no activity until the reattach callback
        // passes the new binding.
        picker.attachToActivity(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        picker.attachToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        picker.attachToActivity(null);
    }

    @Override
    public Map<String, MethodHandler> getHandlers() {
        return handlers;
    }
}
