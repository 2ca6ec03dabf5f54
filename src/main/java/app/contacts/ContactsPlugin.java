/*
 * Registers the seven contact handlers under their method names and serves them on a method
 * channel while the plugin is attached to an engine. Each attach makes a fresh single-thread
 * executor shared by every handler, so work they submit to it runs one task at a time in
 * submission order. getHandlers returns the live map, which attach fills before the channel exists
 * and detach empties after the channel is unhooked.
 */
package app.contacts;

import android.content.Context;

import channel.support.MethodDispatcher;
import channel.support.MethodHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives the contact handlers their channel, yy_contacts, one method name each. */
public final class ContactsPlugin extends MethodDispatcher implements FlutterPlugin {
    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private MethodChannel channel;
    private ExecutorService executor;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        handlers.put("getContacts", new GetContactsHandler(context, executor));
        handlers.put("getContact", new GetContactHandler(context, executor));
        handlers.put("insertContact", new InsertContactHandler(context, executor));
        handlers.put("insertContacts", new ContactInserter(context, executor));
        handlers.put("updateContacts", new ContactUpdater(context, executor));
        handlers.put("deleteContact", new DeleteContactHandler(context, executor));
        handlers.put("deleteContacts", new DeleteContactsHandler(context, executor));
        channel = new MethodChannel(binding.getBinaryMessenger(), "yy_contacts");
        channel.setMethodCallHandler(this::handle);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Shutdown lets queued tasks finish but refuses new ones; the next attach makes its own
        // executor.
        executor.shutdown();
        handlers.clear();
    }

    @Override
    public Map<String, MethodHandler> getHandlers() {
        return handlers;
    }
}
