/*
 * Routes the channel method names "check", "request" and "openSettings" to three handlers, all
 * built at construction from the same Context and ExecutorService; getHandlers exposes that
 * name-to-handler map as the MethodDispatcher override. Only the check and request handlers take
 * the ActivityPluginBinding. rebindActivity replaces the stored binding and passes the new one to
 * both of them, so all three stay on the same activity; the settings handler never receives a
 * binding.
 */
package plugin.permission;

import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import plugin.permission.handlers.CheckHandler;
import plugin.permission.handlers.OpenSettingsHandler;
import plugin.permission.handlers.RequestHandler;

import channel.support.MethodDispatcher;

public final class PermissionPlugin extends MethodDispatcher {
    public ActivityPluginBinding activityBinding;
    public final CheckHandler checkHandler;
    public final Context context;
    public final ExecutorService executor;
    public final Map handlers;
    public final RequestHandler requestHandler;
    public final OpenSettingsHandler settingsHandler;

    public PermissionPlugin(Context appContext, ExecutorService executor, ActivityPluginBinding activityPluginBinding) {
        this.context = appContext;
        this.executor = executor;
        this.activityBinding = activityPluginBinding;
        CheckHandler check = new CheckHandler(appContext, executor, activityPluginBinding);
        this.checkHandler = check;
        RequestHandler request = new RequestHandler(appContext, executor, activityPluginBinding);
        this.requestHandler = request;
        OpenSettingsHandler openSettings = new OpenSettingsHandler(appContext, executor);
        this.settingsHandler = openSettings;
        // mapOf builds a map fixed at construction; a method name other than these three keys has
        // no handler in it.
        this.handlers = MapsKt.mapOf(TuplesKt.to("check", check), TuplesKt.to("request", request), TuplesKt.to("openSettings", openSettings));
    }

    @Override
    public Map getHandlers() {
        return this.handlers;
    }

    public final void rebindActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        this.checkHandler.setActivityBinding(binding);
        this.requestHandler.setActivityBinding(binding);
    }
}
