/*
 * Builds YyObvinexCustomApi directly on the harness's main activity and drives it with a recording
 * ICallback. The forwarder lambda records each request id and its params that would go to Dart.
 * startAuth waits until a resolveCustomApi call on the yy_obvinex channel answers its id.
 * jumpToCashier asks for YyObvinexCashierActivity with request code 1014, and jscreditPay also
 * asks for it. The test builds that activity from the captured intent and talks to its
 * yy_obvinex_cashier channel. The activity's result then goes back through api.onActivityResult,
 * as the SDK would hand it on.
 */
package com.obviNex.plugin.yy_obvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obsavel.app.AppHarness;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * The host's JS APIs that the plugin registers for the applets once the SDK has started (behind the
 * SDK-key check): startAuth parks the applet's callback until Dart answers through
 * resolveCustomApi; jumpToCashier opens the cashier page, whose answer becomes the applet's.
 */
@RunWith(RobolectricTestRunner.class)
public class YyObvinexCustomApiTest {
    private AppHarness app;
    private YyObvinexCustomApi api;
    private final List<String> forwarded = new ArrayList<>();
    private final Recorder callback = new Recorder();

    @Before
    public void setUp() {
        app = AppHarness.start();
        // The forwarder is a Kotlin function, so it must return Unit.INSTANCE.
        api = new YyObvinexCustomApi(app.controller.get(), (id, params) -> {
            forwarded.add(id + " " + params);
            return Unit.INSTANCE;
        });
    }

    /**
     * Keeps each outcome as a line and captures the intent and request code the API asks to start,
     * instead of starting anything.
     */
    static final class Recorder implements ICallback {
        final List<String> calls = new ArrayList<>();
        Intent started;
        int requestCode;

        @Override public void onSuccess(JSONObject result) { calls.add("success " + result); }
        @Override public void onFail() { calls.add("fail"); }
        @Override public void onFail(JSONObject result) { calls.add("fail " + result); }
        @Override public void onCancel() { calls.add("cancel"); }
        @Override public void onCancel(JSONObject result) { calls.add("cancel " + result); }
        @Override public Event getEvent() { return null; }
        @Override public void startActivity(Intent intent) { started = intent; }
        @Override public void startActivityForResult(Intent intent, int requestCode) {
            started = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void startAuthWaitsForDartsAnswerThroughResolveCustomApi() throws Exception {
        api.invoke("startAuth", new JSONObject("{\"scope\":\"pay\"}"), callback);
        // The forward to Dart is posted, so the looper runs before forwarded is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forwarded.size());
        // The request id is the first word of the forwarded line. The params follow it as a map,
        // so {"scope":"pay"} shows as {scope=pay}.
        String requestId = forwarded.get(0).split(" ")[0];
        assertEquals(requestId + " {scope=pay}", forwarded.get(0));
        // Nothing reaches the applet until Dart answers.
        assertTrue(callback.calls.isEmpty());

        app.call("yy_obvinex", "resolveCustomApi", Map.of("requestId", requestId, "ok", true, "data", Map.of("token", "t1")));
        // The data map from Dart reaches the applet as a JSON object.
        assertEquals(List.of("success {\"token\":\"t1\"}"), callback.calls);
        // Answered once: a second answer finds nothing.
        app.call("yy_obvinex", "resolveCustomApi", Map.of("requestId", requestId, "ok", false));
        assertEquals(1, callback.calls.size());
    }

    @Test
    public void aFailedAnswerAndAnUnknownApiFail() throws Exception {
        api.invoke("startAuth", new JSONObject(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        String requestId = forwarded.get(0).split(" ")[0];
        // Dart's errMsg is passed to the applet unchanged.
        app.call("yy_obvinex", "resolveCustomApi", Map.of("requestId", requestId, "ok", false, "errMsg", "startAuth:fail denied"));
        // An unknown API name fails at once with "<name>:fail unknown api", without forwarding to
        // Dart.
        api.invoke("other", null, callback);
        assertEquals(List.of("fail {\"errMsg\":\"startAuth:fail denied\"}", "fail {\"errMsg\":\"other:fail unknown api\"}"), callback.calls);
    }

    /**
     * The cashier is built from the intent the recorder caught, as Android would start it for the
     * applet.
     */
    private ActivityController<YyObvinexCashierActivity> openCashier() throws Exception {
        api.invoke("jumpToCashier", new JSONObject("{\"orderId\":\"o1\"}"), callback);
        assertEquals(1014, callback.requestCode);
        return Robolectric.buildActivity(YyObvinexCashierActivity.class, callback.started).setup();
    }

    /**
     * A Reply used only to take and discard the answers the cashier page sends.
     */
    private static MethodChannel.Result ignore() {
        return new AppHarness.Reply();
    }

    @Test
    public void jumpToCashierAnswersWithTheCashiersResult() throws Exception {
        ActivityController<YyObvinexCashierActivity> cashier = openCashier();
        // The cashier runs its own Flutter engine, and its channel handler is taken from that
        // engine.
        MethodChannel.MethodCallHandler page = cashier.get().getFlutterEngine().getDartExecutor().getMethodCallHandler("yy_obvinex_cashier");
        AppHarness.Reply args = new AppHarness.Reply();
        page.onMethodCall(new MethodCall("getArgs", null), args);
        // getArgs gives the jumpToCashier params plus _apiName, so the page knows which API opened
        // it.
        assertEquals(Map.of("orderId", "o1", "_apiName", "jumpToCashier"), args.value);

        page.onMethodCall(new MethodCall("finish", Map.of("ok", true, "data", Map.of("paid", true))), ignore());
        // Only the first outcome counts.
        page.onMethodCall(new MethodCall("finish", Map.of("ok", false)), ignore());
        ShadowActivity shadow = shadowOf(cashier.get());
        assertTrue(cashier.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The cashier's result is handed to the API under request code 1014, as the SDK would hand
        // it on.
        api.onActivityResult(1014, shadow.getResultCode(), shadow.getResultIntent(), callback);
        assertEquals(List.of("success {\"paid\":true}"), callback.calls);
    }

    @Test
    public void aListInTheCashiersResultReachesTheAppletAsAnArray() throws Exception {
        ActivityController<YyObvinexCashierActivity> cashier = openCashier();
        cashier.get().getFlutterEngine().getDartExecutor().getMethodCallHandler("yy_obvinex_cashier")
            .onMethodCall(new MethodCall("finish", Map.of("ok", true, "data", Map.of("ids", List.of("a", "b")))), ignore());
        ShadowActivity shadow = shadowOf(cashier.get());
        api.onActivityResult(1014, shadow.getResultCode(), shadow.getResultIntent(), callback);
        // A List in the cashier's data reaches the applet as a JSON array.
        assertEquals(List.of("success {\"ids\":[\"a\",\"b\"]}"), callback.calls);
    }

    @Test
    public void anArrayInTheCashierParametersReachesThePageAsAList() throws Exception {
        api.invoke("jumpToCashier", new JSONObject("{\"items\":[\"a\",\"b\"]}"), callback);
        YyObvinexCashierActivity cashier = Robolectric.buildActivity(YyObvinexCashierActivity.class, callback.started).setup().get();
        AppHarness.Reply args = new AppHarness.Reply();
        cashier.getFlutterEngine().getDartExecutor().getMethodCallHandler("yy_obvinex_cashier")
            .onMethodCall(new MethodCall("getArgs", null), args);
        // A JSON array in the params reaches the page as a List.
        assertEquals(Map.of("items", List.of("a", "b"), "_apiName", "jumpToCashier"), args.value);
    }

    @Test
    public void leavingTheCashierCancels() throws Exception {
        ActivityController<YyObvinexCashierActivity> cashier = openCashier();
        // The cashier is destroyed without any finish call from its page.
        cashier.pause().stop().destroy();
        ShadowActivity shadow = shadowOf(cashier.get());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        api.onActivityResult(1014, shadow.getResultCode(), shadow.getResultIntent(), callback);
        // Cancelling fails the applet with "<api>:fail cancelled" and the reason "cancelled".
        assertEquals(List.of("fail {\"errMsg\":\"jumpToCashier:fail cancelled\",\"reason\":\"cancelled\"}"), callback.calls);
    }

    @Test
    public void finishingTheCashierWithoutDartSetsTheCancellationBeforeTheResultGoesOut() throws Exception {
        // jscreditPay opens the same cashier, so its name shows up in the result's extras.
        api.invoke("jscreditPay", new JSONObject(), callback);
        YyObvinexCashierActivity cashier = Robolectric.buildActivity(YyObvinexCashierActivity.class, callback.started).setup().get();
        cashier.finish();
        // Checked before onDestroy: finish() hands the caller what is set by then.
        assertTrue(cashier.isFinishing());
        Intent result = shadowOf(cashier).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cashier).getResultCode());
        // The result carries err_msg, reason and api_name as separate extras.
        assertEquals(List.of("jscreditPay:fail cancelled", "cancelled", "jscreditPay"),
            List.of(result.getStringExtra("err_msg"), result.getStringExtra("reason"), result.getStringExtra("api_name")));
    }
}
