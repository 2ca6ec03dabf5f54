/*
 * Sends push broadcasts to PushReceiver and records which PushCallback method each one reaches.
 * The broadcast's key_message_type extra picks the method: 1 pass-through, 10 arrived, 12 cancel,
 * 11 and 23 clicked, 31 register and 32 unregister. Type 99 reaches no method. setUp registers a
 * recording callback with CodecConfig.INSTANCE and tearDown removes it, so no test leaves a
 * callback behind.
 */
package com.solmevia.push.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pushcore.CodecConfig;
import pushcore.PushCallback;

import static org.robolectric.Shadows.shadowOf;

/** Push broadcasts delivered to the manifest's PushReceiver, each type to its callback method. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * One entry per callback call, in delivery order; clicked records the type and id but not the
     * data.
     */
    private final List<String> calls = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app's registration with the push SDK.
        CodecConfig.INSTANCE.setCallback(new PushCallback() {
            public void onReceivePassThroughMessage(String id, String data) { calls.add("passThrough " + id + " " + data); }
            public void onNotificationMessageArrived(String id, String data) { calls.add("arrived " + id + " " + data); }
            public void onNotificationMessageCancel(String id, String data) { calls.add("cancel " + id + " " + data); }
            public void onNotificationMessageClicked(int type, String id, String data) { calls.add("clicked " + type + " " + id); }
            public void onRegister(String rid) { calls.add("register " + rid); }
            public void onRegisterError(int code, String msg) { calls.add("registerError " + code + " " + msg); }
            public void onUnRegister(String rid) { calls.add("unregister " + rid); }
            public void onUnRegisterError(int code, String msg) { calls.add("unregisterError " + code + " " + msg); }
        });
    }

    @After
    public void tearDown() {
        CodecConfig.INSTANCE.setCallback(null);
    }

    /**
     * The extras come in name-value pairs, so an odd count would fail at extras[i + 1]. Idling the
     * main looper makes the receiver run before deliver returns.
     */
    private void deliver(int type, String... extras) {
        Intent intent = new Intent(context, PushReceiver.class).putExtra("key_message_type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachMessageTypeReachesItsCallback() {
        // Each delivery finishes before the next, so calls follows this order; the type 99
        // broadcast adds nothing.
        deliver(1, "key_message_id", "m1", "key_app_data", "{\"a\":1}");
        deliver(10, "key_message_id", "m2", "key_app_data", "d2");
        deliver(12, "key_message_id", "m3", "key_app_data", "d3");
        deliver(11, "key_message_id", "m4");
        deliver(23, "key_message_id", "m5");
        deliver(31, "key_rid", "rid-1");
        deliver(32, "key_rid", "rid-1");
        deliver(99, "key_message_id", "ignored");

        assertEquals(List.of("passThrough m1 {\"a\":1}", "arrived m2 d2", "cancel m3 d3", "clicked 11 m4",
            "clicked 23 m5", "register rid-1", "unregister rid-1"), calls);
    }

    @Test
    public void registrationErrorsCarryTheirCodeAndAnEmptyRidIsAnError() {
        // A register broadcast without a rid becomes registerError, with code 0 when no error code
        // is given.
        deliver(31, "key_error_msg", "no rid");
        Intent failed = new Intent(context, PushReceiver.class).putExtra("key_message_type", 31)
            .putExtra("key_error_code", 1003).putExtra("key_error_msg", "net");
        context.sendBroadcast(failed);
        Intent unregisterFailed = new Intent(context, PushReceiver.class).putExtra("key_message_type", 32)
            .putExtra("key_error_code", 1004).putExtra("key_error_msg", "busy");
        context.sendBroadcast(unregisterFailed);
        // Both broadcasts are queued before this single idle, and they are received in the order
        // they were sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("registerError 0 no rid", "registerError 1003 net", "unregisterError 1004 busy"), calls);
    }

    @Test
    public void withNoCallbackRegisteredBroadcastsAreDropped() {
        // Cleared before delivery: a broadcast with no registered callback is dropped without
        // error.
        CodecConfig.INSTANCE.setCallback(null);
        deliver(1, "key_message_id", "m1");
        assertTrue(calls.isEmpty());
    }
}
