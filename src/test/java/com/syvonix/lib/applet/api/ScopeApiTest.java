/*
 * Checks that a host app's ScopeApi subclass records scope answers only while its scope view is on
 * screen. The test launches the demo applet through the SDK's client so that a FinAppHomeActivity
 * is in front. It then reads the stored answers back through an AppletScopeManager for the same
 * app id. The after-method closes the store fixture when one was made and clears the client's
 * application.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** ScopeApi, the base of a host app's own APIs that show their scope view over the current applet. */
@RunWith(RobolectricTestRunner.class)
public class ScopeApiTest {
    /**
     * Created inside the test rather than in a before-method, so close checks it for null.
     */
    private StoreFixture fixture;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        if (fixture != null) fixture.close();
        FinAppClient.setApplication(null);
    }

    /** A host app's API on the SDK's base. */
    static final class HostScopeApi extends ScopeApi {
        HostScopeApi(Context context) {
            super(context);
        }

        @Override
        public String[] apis() {
            // The one event name this subclass claims.
            return new String[]{"hostScope"};
        }

        /**
         * Does nothing, since the test drives only the checkScope and dismiss it inherits from
         * ScopeApi.
         */
        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
        }
    }

    @Test
    public void theScopeViewShowsOverTheCurrentAppletAndKeepsAnswersOnlyWhileShowing() throws Exception {
        fixture = new StoreFixture();
        // the applet opened by the SDK's manager, its screen in front
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        // The handler overrides nothing; it is set on the client before the applet is started.
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        // startApplet records an intent. Building FinAppHomeActivity from the next started intent
        // and running setup puts the applet screen in front.
        Activity activity = Robolectric.buildActivity(FinAppHomeActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        HostScopeApi api = new HostScopeApi(app);
        AppletScopeManager scopes = new AppletScopeManager(app, "demo");

        // not showing: the answers are dropped
        api.dismiss(Arrays.asList(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW)));
        // getAppletScopeList(false) lists the stored answers, which are empty here because dismiss
        // ran while no view was showing.
        assertTrue(scopes.getAppletScopeList(false).isEmpty());

        // Shows the scope view as a dialog, which ShadowDialog then reports as the latest one.
        api.checkScope(new TextView(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // kept, but an internal scope (asked every time) is not written
        api.dismiss(Arrays.asList(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW),
                new AppletScopeBean("scope.userInfo", AppletScopeBean.Status.ALLOW)));
        assertFalse(dialog.isShowing());
        // Two answers went in and one came back: only scope.camera was written, and dismiss also
        // closed the dialog.
        assertEquals(1, scopes.getAppletScopeList(false).size());
        assertEquals("scope.camera", scopes.getAppletScopeList(false).get(0).getScope());
    }
}
