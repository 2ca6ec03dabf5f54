/*
 * Robolectric tests for the notice management screen. The screen is opened with an applet id and a
 * template serialised as JSON in its intent. Each test clicks channel switches in its list,
 * finishes the screen, and reads the result that the shadow activity recorded. A changed template
 * comes back as JSON that is decoded with the SDK's shared Gson; toggling a switch and then
 * toggling it back gives a cancelled result instead.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.rest.model.TemplateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The notice management screen toggles a template's channels and hands back the updated template. */
@RunWith(RobolectricTestRunner.class)
public class AppletNoticeManageActivityTest {
    /**
     * Both channels start at status 2; the first test expects a switched-on channel to come back
     * as 1. This JSON sets the starting state that the results are compared against.
     */
    private static final String TEMPLATE = "{\"messageTemplateId\":\"t1\",\"title\":\"Orders\",\"authorizationType\":1,"
            + "\"subscribeType\":1,\"enableStatus\":1,\"channels\":["
            + "{\"channelCode\":\"sms\",\"channelName\":\"SMS\",\"channelStatus\":2,\"updateTime\":0},"
            + "{\"channelCode\":\"app\",\"channelName\":\"In app\",\"channelStatus\":2,\"updateTime\":0}]}";

    private AppletNoticeManageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppletNoticeManageActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_TEMPLATE_JSON", TEMPLATE);
        // setup runs create, start and resume, and visible attaches the window so the list is laid
        // out and its two rows exist as children.
        ActivityController<AppletNoticeManageActivity> controller = Robolectric.buildActivity(AppletNoticeManageActivity.class, intent);
        return controller.setup().visible().get();
    }

    /**
     * Reads a row's switch by child index, which matches list position because both rows fit on
     * screen unscrolled.
     */
    private Switch channelSwitch(Activity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        return rv.getChildAt(position).findViewById(R.id.switchButton);
    }

    @Test
    public void aToggledChannelComesBackInTheTemplate() {
        AppletNoticeManageActivity activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv)).getChildCount());
        // The hint text must embed the template's title in quotes.
        assertEquals("Allow \"Orders\" to send you notices by:", ((TextView) activity.findViewById(R.id.tvHint)).getText().toString());
        channelSwitch(activity, 1).performClick();
        // The result is read only after finish, so a result the screen sets while closing is
        // included.
        activity.finish();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TemplateInfo result = CommonKt.getGSon().fromJson(
                shadowOf(activity).getResultIntent().getStringExtra("EXTRA_TEMPLATE_JSON"), TemplateInfo.class);
        // The untouched first channel keeps status 2, while the toggled second one goes from 2 to
        // 1.
        assertEquals(2, result.getChannels().get(0).getChannelStatus());
        assertEquals(1, result.getChannels().get(1).getChannelStatus());
        // With one channel now at status 1, the returned template's auth result is expected to
        // read accept.
        assertEquals("accept", result.getAuthResult());
    }

    @Test
    public void aChannelToggledBackIsNoChange() {
        AppletNoticeManageActivity activity = open();
        // Two clicks on the same switch bring it back to where it started, leaving no net change.
        channelSwitch(activity, 0).performClick();
        channelSwitch(activity, 0).performClick();
        activity.finish();

        // An unchanged template gives RESULT_CANCELED and no result intent at all, not an OK
        // result that carries the same JSON.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
