/*
 * Calls pickContactPhone on the yy_contact channel of a started AppHarness and checks the call's
 * guards. startPick passes the call straight to the channel's handler with a Reply, so an answer
 * arrives only when the picker activity returns. A second call while the picker is open fails with
 * code "-1"; cancelling the picker answers the first call with null and no error. A finishing
 * activity also fails the call with "-1".
 */
package contact.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obsavel.app.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** yy_contact.pickContactPhone as MainActivity registers it, its rules; LauncherTest picks a phone from the start. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhonePluginTest {
    private static final String CHANNEL = "yy_contact";
    private AppHarness app;
    private ShadowActivity activity;

    @Before
    public void setUp() {
        app = AppHarness.start();
        activity = shadowOf(app.controller.get());
    }

    /** Starts a pick without waiting: the reply comes when the picker answers. */
    private AppHarness.Reply startPick() {
        AppHarness.Reply reply = new AppHarness.Reply();
        // The call carries no arguments.
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new io.flutter.plugin.common.MethodCall("pickContactPhone", null), reply);
        return reply;
    }

    @Test
    public void aSecondPickWhileOneIsOpenFailsAndACancelAnswersNull() {
        AppHarness.Reply first = startPick();
        AppHarness.Reply second = startPick();
        // The second call fails at once, even though the first has not been answered yet.
        assertEquals("-1", second.errorCode);

        // Delivering RESULT_CANCELED for the intent that was started for a result completes the
        // pending first pick.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.done);
        assertNull(first.value);
        assertNull(first.errorCode);
    }

    @Test
    public void pickingFailsWhenTheActivityIsFinishing() {
        app.controller.get().finish();

        // Here the harness's call is enough, because the refusal is immediate.
        assertEquals("-1", app.call(CHANNEL, "pickContactPhone", null).errorCode);
    }
}
