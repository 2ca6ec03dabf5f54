package com.syvonix.mop.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The store's demo applet opened as the program opens it, behind the sdk-key check (StoreFixture's
 * settings, startApplet, FinAppHomeActivity from the started intent, its AppHost), its service
 * started; the JS side played at the real web views' bridges, answers read from the scripts they
 * are given (the test class runs with NativeMapTest.ScriptLog).
 */
final class LaunchedApplet implements AutoCloseable {
    private static final String APP_JSON = "{\"pages\":[\"pages/index\"],\"entryPagePath\":\"pages/index\"}";

    final Application app = RuntimeEnvironment.getApplication();
    final StoreFixture fixture;
    final FinAppHomeActivity activity;
    final AppHost host;
    private final WebView service;
    private int calls;

    LaunchedApplet() throws Exception {
        NativeMapTest.ScriptLog.scripts.clear();
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        host = (AppHost) activity.getHost();
        await(() -> host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState"));
        service = webViewIn(host.getAppletHome().getAppService());
        bridge(service).publishHandler("custom_event_serviceStart", APP_JSON, "[]");
        await(() -> host.getCurrentPage() != null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JsInterface bridge(WebView view) {
        return (JsInterface) shadowOf(view).getJavascriptInterface("JsInterface");
    }

    /** A call of the service layer's script; its callback id. */
    int call(String name, String params) {
        int id = ++calls;
        bridge(service).invokeHandler(name, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** A call of the current page's script; its callback id. */
    int pageCall(String name, String params) {
        int id = 1000 + ++calls;
        bridge((WebView) host.getCurrentPage().getPageCore().getPageWebView().getWebView()).invokeHandler(name, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer the service (or, for a page call, the page) got under [id], waiting up to 10 s. */
    JSONObject answer(int id) throws Exception {
        return (JSONObject) script((id > 1000 ? "javascript:FinChatJSBridge" : "javascript:ServiceJSBridge")
                + ".invokeCallbackHandler(" + id + ",", "");
    }

    /** The params of the service layer's event [name] that hold [part], waiting up to 10 s. */
    JSONObject event(String name, String part) throws Exception {
        return (JSONObject) script("javascript:ServiceJSBridge.subscribeHandler('" + name + "',", part);
    }

    /** The value after [prefix] in the last script so begun that holds [part]. */
    private static Object script(String prefix, String part) throws Exception {
        String[] found = new String[1];
        await(() -> {
            for (String js : new ArrayList<>(NativeMapTest.ScriptLog.scripts)) {
                if (js != null && js.startsWith(prefix) && js.contains(part)) found[0] = js;
            }
            return found[0] != null;
        });
        return new JSONTokener(found[0].substring(prefix.length())).nextValue();
    }

    /**
     * Location as a user who allowed it has it: Baidu's map and location as the app's SDK start sets
     * them, the permissions and scope granted, the network up, GPS and network location on.
     */
    void locationAllowed() {
        MapSDKInitializer.setBaiduMapAgreePrivacy(app, true);
        MapSDKInitializer.setBaiduLocationAgreePrivacy(app, true);
        MapSDKInitializer.setUsingMap(app, MapSDKInitializer.UsingMap.BAIDU);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new AppletScopeManager(activity, host.getAppId()).authResultCallback("scope.userLocation", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device's fix (WGS-84), from GPS and the network. */
    void userAt(double lat, double lng) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAccuracy(15f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result of the screen the applet started, given back to the applet's screen as the system would. */
    void result(ShadowActivity.IntentForResult started, Activity screen) {
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        fixture.close();
        FinAppClient.setApplication(null);
    }
}
