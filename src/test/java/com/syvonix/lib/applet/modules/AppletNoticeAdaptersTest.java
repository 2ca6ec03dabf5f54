/*
 * Robolectric tests for the two notice list adapters. Each adapter is placed in a real
 * RecyclerView inside a bare activity and laid out, and the tests then read the bound row views.
 * The first test checks what a template row shows for its channels and that clicking a row returns
 * that template. The second checks that a channel row's switch updates the item and reports the
 * new value. Kotlin callbacks are written as Java lambdas that return Unit.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeChannelRVAdapter;
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeRVAdapter;
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo;
import com.syvonix.lib.applet.rest.model.TemplateChannelInfo;
import com.syvonix.lib.applet.rest.model.TemplateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The notice lists: a template row sums up its receiving channels; a channel row's switch writes back. */
@RunWith(RobolectricTestRunner.class)
public class AppletNoticeAdaptersTest {

    /**
     * Builds a plain activity and gives the adapter a laid-out list. Without the measure and
     * layout calls no rows would be created or bound, and getChildAt would return null. The raw
     * sizes passed to measure are read as MeasureSpecs in UNSPECIFIED mode with those sizes.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv, new FrameLayout.LayoutParams(800, 1200));
        rv.measure(800, 1200);
        rv.layout(0, 0, 800, 1200);
        return rv;
    }

    /**
     * Finds the view by id inside the row at the given child index and returns its text. Child
     * index equals adapter position here because the list is unscrolled and every row fits.
     */
    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void templateRowsListTheChannelsThatReceive() {
        // Orders has SMS and In app at status 1 and Mail at status 2. The expected "SMS,In app"
        // shows the row lists only the status-1 channels, in list order, joined by a comma with no
        // space.
        TemplateInfo orders = new TemplateInfo("t1", "Orders", 1, 1, 1, Arrays.asList(
                new TemplateChannelInfo("sms", "SMS", 1, 0), new TemplateChannelInfo("mail", "Mail", 2, 0),
                new TemplateChannelInfo("app", "In app", 1, 0)));
        // The only channel of News has status 2, so its row is expected to show the not-receive
        // string instead of an empty list.
        TemplateInfo news = new TemplateInfo("t2", "News", 1, 1, 1, Arrays.asList(new TemplateChannelInfo("sms", "SMS", 2, 0)));
        List<TemplateInfo> clicked = new ArrayList<>();
        // The adapter takes an applet id, the templates and a click callback; the callback records
        // each template it receives.
        RecyclerView rv = show(new AppletNoticeRVAdapter("app1", Arrays.asList(orders, news), t -> {
            clicked.add(t);
            return kotlin.Unit.INSTANCE;
        }));
        assertEquals("SMS,In app", text(rv, 0, R.id.detailTv));
        assertEquals(rv.getContext().getString(R.string.fat_message_not_receive), text(rv, 1, R.id.detailTv));
        // A click on the whole second row must pass back the same News object, checked by identity
        // rather than by equals.
        rv.getChildAt(1).performClick();
        assertSame(news, clicked.get(0));
    }

    @Test
    public void aChannelSwitchWritesBackAndReports() {
        // The channel starts unchecked, so one click on its switch should turn it on.
        TemplateChannelAuthInfo sms = new TemplateChannelAuthInfo("t1", "SMS", "sms", false, 0);
        List<Boolean> changes = new ArrayList<>();
        // The listener records only the checked value passed with each change, one entry per
        // change.
        RecyclerView rv = show(new AppletNoticeChannelRVAdapter(Arrays.asList(sms), (item, checked) -> {
            changes.add(checked);
            return kotlin.Unit.INSTANCE;
        }));
        assertEquals("SMS", text(rv, 0, R.id.finTvChannelTitle));
        ((Switch) rv.getChildAt(0).findViewById(R.id.channelSwitch)).performClick();
        // The click must write the new state into the item itself, not only report it through the
        // listener.
        assertTrue(sms.isChecked());
        assertEquals(Arrays.asList(true), changes);
    }
}
