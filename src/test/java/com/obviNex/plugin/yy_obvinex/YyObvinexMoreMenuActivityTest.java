/*
 * Drives the more-menu activity through the method-call handler it registers on
 * yy_obvinex_more_menu, the way its Dart page would, and checks what it sends back to the page, to
 * the host side and to the applet screen. setUp resets the plugin's static host channel, starts
 * the harness and installs a fake host handler that logs each call and always answers isFavorite
 * true with a blank appId. openMenu must run registerActivity before putMoreMenuExtras. It then
 * builds the page from that intent and swaps in a recording Dart handler. call delivers one method
 * and idles the main looper, so work the page posts has run before the reply is read.
 */
package com.obviNex.plugin.yy_obvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obsavel.app.AppHarness;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The capsule's more-menu page: opened over an applet screen with the extras MoreMenuManager puts,
 * it talks to its Dart page on yy_obvinex_more_menu and asks the host app's Dart side (yy_obvinex)
 * for the favourite state.
 */
@RunWith(RobolectricTestRunner.class)
public class YyObvinexMoreMenuActivityTest {
    private AppHarness app;
    private Activity appletScreen;
    /**
     * Each host call as "method arguments", in arrival order, for the favourite test to compare.
     */
    private final List<String> toHost = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The plugin keeps the first host channel of the process; this test's app is to be that one.
        java.lang.reflect.Field hostChannel = ObviNexPlugin.class.getDeclaredField("hostChannel");
        hostChannel.setAccessible(true);
        // Field.set ignores the receiver for a static field, so null is passed for it.
        hostChannel.set(null, null);
        app = AppHarness.start();
        app.messenger.setDartHandler("yy_obvinex", (call, result) -> {
            toHost.add(call.method + " " + call.arguments);
            result.success(Map.of("isFavorite", true, "appId", ""));
        });
        appletScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MethodChannel.MethodCallHandler openMenu(List<String> toPage) {
        MoreMenuManager.INSTANCE.registerActivity(appletScreen, "app-1");
        Intent intent = new Intent(appletScreen, YyObvinexMoreMenuActivity.class);
        MoreMenuManager.INSTANCE.putMoreMenuExtras(intent, appletScreen, "app-1");
        YyObvinexMoreMenuActivity page = Robolectric.buildActivity(YyObvinexMoreMenuActivity.class, intent).setup().get();
        page.getFlutterEngine().getDartExecutor().setDartHandler("yy_obvinex_more_menu", (call, result) -> {
            toPage.add(call.method);
            result.success(null);
        });
        // The handler returned is the one the page registered on its own engine, so the tests call
        // the activity directly with no Dart side running.
        return page.getFlutterEngine().getDartExecutor().getMethodCallHandler("yy_obvinex_more_menu");
    }

    private static Object call(MethodChannel.MethodCallHandler page, String method, Object args) {
        AppHarness.Reply reply = new AppHarness.Reply();
        page.onMethodCall(new MethodCall(method, args), reply);
        // Without idling, calls or replies the page posts to the main looper would not have
        // happened when reply.value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply.value;
    }

    @Test
    public void readyShowsTheMenuAndTheArgsComeFromTheExtras() {
        List<String> toPage = new ArrayList<>();
        MethodChannel.MethodCallHandler page = openMenu(toPage);
        call(page, "ready", null);
        assertEquals(List.of("showMenu"), toPage);
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app-1");
        // Only appId was registered for the applet screen, so the expected map has empty strings
        // for the texts and a null favourite flag.
        args.put("title", "");
        args.put("avatar", "");
        args.put("groupName", "");
        args.put("isFavorite", null);
        assertEquals(args, call(page, "getArgs", null));
    }

    @Test
    public void theFavouriteStateIsTheHostAppsAnswer() {
        MethodChannel.MethodCallHandler page = openMenu(new ArrayList<>());
        // A blank appId in the host's answer keeps the one asked for.
        assertEquals(Map.of("isFavorite", true, "appId", "app-1"), call(page, "queryCollect", null));
        assertEquals(List.of("onQueryCollect {appId=app-1}"), toHost);
    }

    @Test
    public void closeFinishesTheAppletScreenAfterTheMenuHasGone() {
        MethodChannel.MethodCallHandler page = openMenu(new ArrayList<>());
        call(page, "runAction", Map.of("action", "close"));
        // The finish of the applet screen is only checked after 400 ms more of main-looper time;
        // the idle inside call alone is not waited on for it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertTrue(appletScreen.isFinishing());
    }
}
