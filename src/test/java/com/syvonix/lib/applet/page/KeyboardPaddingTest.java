package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.utils.DisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/**
 * The soft keyboard over an applet's pages (Bug5497Workaround, attached with the page stack; the
 * applet opened with the SDK launcher's intent, behind the sdk-key check).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPaddingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

    @Before
    public void setUp() throws Exception {
        // The applet screens of earlier tests never end under Robolectric: the keyboard listener one
        // of them may hold goes, as at a screen's end.
        ReflectionHelpers.setStaticField(Bug5497Workaround.class, "sInstance", null);
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
    }

    @Test
    public void aKeyboardOverThePagesPadsTheirWebLayoutsAndItsEndTakesThePaddingAway() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<FinAppHomeActivity> screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent);
        FinAppHomeActivity activity = screen.get();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        AppHost host = (AppHost) screen.setup().get().getHost();
        PageViewImpl page = (PageViewImpl) PageViewTest.firstPage(host).getCurrentPageView();
        // the window no longer resizes for the keyboard: the pages make room themselves
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, activity.getWindow().getAttributes().softInputMode);

        // a keyboard opens: the window's visible part (the display, as the host measures it) ends 300 px higher
        View decor = activity.getWindow().getDecorView();
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getBottom() - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        int[] at = new int[2];
        page.getLocationInWindow(at);
        int pageBottom = at[1] + page.getMeasuredHeight();
        page.getPageCore().getLocationInWindow(at);
        int coreBottom = at[1] + page.getPageCore().getMeasuredHeight();
        // the keyboard's height (less the shown navigation bar's, the closed keyboard's baseline) less the part of the
        // page below its page core (the tab bar)
        int baseline = DisplayUtils.INSTANCE.isNavigationBarShown(activity.getWindow()) ? DisplayUtils.INSTANCE.getNavigationBarHeight() : 0;
        assertTrue(pageBottom - coreBottom > 0);
        assertEquals(300 - baseline - (pageBottom - coreBottom), page.getPageCore().getHtmlWebLayout().getPaddingBottom());

        // the screen's end takes the listener away and the padding with it
        host.onDestroy();
        assertEquals(0, page.getPageCore().getHtmlWebLayout().getPaddingBottom());
    }
}
