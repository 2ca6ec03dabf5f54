/*
 * Checks how ShareHost.INSTANCE.share picks its route by process name: in the process whose name
 * ends in ":FinApp" it opens the system chooser on the given activity, and anywhere else it sends
 * an in-app broadcast to the app's own package. setUp clears ShareHost's private installed flag by
 * reflection and reruns the Application's onCreate, so each test gets a fresh install. tearDown
 * puts the process name back to the package name, so the ":FinApp" name set by one test does not
 * leak into later tests.
 */
package app.vallelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obsavel.app.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Sharing from an applet: the system chooser on the live activity, or the in-app broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ShareHostTest {
    /**
     * The in-app broadcast is found among all sent broadcasts by this action alone, so it must
     * match the action ShareHost sends exactly.
     */
    private static final String ACTION = "com.obviNex.plugin.yy_obvinex.ACTION_IN_APP_SHARE";
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // ShareHost installs once per process; this JVM runs one Application per test, so the
        // install that MainApplication made for this test's Application is let through again.
        Field installed = ShareHost.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        // This runs after the flag is cleared; in the other order, the install would be skipped
        // for this test's Application.
        context.onCreate();
    }

    @After
    public void tearDown() {
        ShadowApplication.setProcessName(context.getPackageName());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a start that is not a chooser is
     * dropped here, and each chooser can be seen only once.
     */
    private static Intent nextChooser(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
    }

    @Test
    public void inTheAppletProcessTheChooserOpensOnceWithinTwoSeconds() {
        // The ":FinApp" suffix is what sends share into the chooser branch.
        ShadowApplication.setProcessName(context.getPackageName() + ":FinApp");
        Activity activity = AppHarness.start().controller.get();

        ShareHost.INSTANCE.share(activity, "Try this applet", "Coupons");
        // The chooser is started through the main looper, so the queue must run before the started
        // activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = nextChooser(activity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try this applet", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Coupons", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A second share inside the two-second window is dropped, so no chooser follows.
        ShareHost.INSTANCE.share(activity, "Try this applet", "Coupons");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextChooser(activity));

        // 2100 ms takes the looper clock past the two-second window, so the third share opens a
        // chooser again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShareHost.INSTANCE.share(activity, "Try this applet", "Coupons");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, nextChooser(activity).getAction());
    }

    @Test
    public void outsideTheAppletProcessTheShareGoesOutAsTheInAppBroadcast() {
        Activity launcher = AppHarness.start().controller.get();

        // The Application is passed instead of an activity, and the text is empty, to test the
        // fallback to the title.
        ShareHost.INSTANCE.share(context, "", "Menu");
        // 800 ms lets any delayed send run before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        assertNull(nextChooser(launcher));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent share = null;
        // If more than one broadcast has the action, the last one is checked.
        for (Intent intent : sent) {
            if (ACTION.equals(intent.getAction())) {
                share = intent;
            }
        }
        // Blank text falls back to the title.
        assertEquals("Menu", share.getStringExtra("share_text"));
        assertEquals("Menu", share.getStringExtra("share_title"));
        // The broadcast is limited to the app's own package.
        assertEquals(context.getPackageName(), share.getPackage());
    }
}
