/*
 * Drives the shortcut helper through a real home activity built by Robolectric. open() stores the
 * config in FinAppEnv, builds a FinAppInfo for applet "shop", and launches the activity with that
 * info serialized as JSON. Each test then calls ShortcutHelper.addShortcut and reads the pinned
 * shortcuts back from the ShortcutManager. The info field is set by open(), so open() must run
 * before addShortcut uses it. HostShortcuts records into the static handled list, which the test
 * clears before the run that uses it.
 */
package com.syvonix.lib.applet.modules.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding an applet to the home screen from the applet screen (opened with the SDK launcher's
 * intent, behind the sdk-key check): a pinned shortcut that opens the applet's page through the
 * router, then the hint; or the host app's own handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {
    /**
     * Static because the config names the handler only by class name, so the test holds no
     * instance and reads this shared list instead; each entry has the form "<appId> <iconUrl>".
     */
    static final List<String> handled = new ArrayList<>();

    /** The host app's handler. */
    public static final class HostShortcuts extends ShortcutHandler {
        @Override
        public void addToDesktop(Context context, FinAppInfo finAppInfo, String iconUrl) {
            handled.add(finAppInfo.getAppId() + " " + iconUrl);
        }
    }

    private FinAppInfo info;

    /**
     * Each call replaces the global FinAppConfig and the info field, so a second open within one
     * test points later assertions at the new applet type and config.
     */
    private FinAppHomeActivity open(FinAppConfig config, String type) {
        FinAppEnv.setFinAppConfig(config);
        info = new FinAppInfo();
        info.setAppId("shop");
        info.setAppTitle("Shop");
        info.setAppType(type);
        FinStoreConfig store = new FinStoreConfig();
        // The api server value is copied into the shortcut's link as its apiServer query
        // parameter, which the first two tests check.
        store.setApiServer("http://127.0.0.1:9");
        info.setFinStoreConfig(store);
        // The intent carries the app id, the info as Gson JSON and a session id; setup() takes the
        // activity through create, start and resume before get() returns it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "shop")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    /**
     * Reads from the system ShortcutManager that Robolectric shadows, so the list holds what
     * addShortcut pinned in this test.
     */
    private List<ShortcutInfo> pinned(Context context) {
        return context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void aReleasedAppletIsPinnedOnceAndTheHintFollows() {
        FinAppHomeActivity activity = open(new FinAppConfig(), "release");
        // A null CustomShortcutInfo selects the defaults: id and label from the info, the
        // UrlRouterActivity component, and a link built from the app id, page path and api server.
        ShortcutHelper.addShortcut(activity, info, "pages/item/item", null);
        List<ShortcutInfo> shortcuts = pinned(activity);
        assertEquals(1, shortcuts.size());
        ShortcutInfo shortcut = shortcuts.get(0);
        assertEquals("shop", shortcut.getId());
        assertEquals("Shop", shortcut.getShortLabel().toString());
        assertEquals("://applet/appid/shop?path=pages/item/item&apiServer=http://127.0.0.1:9", shortcut.getIntent().getDataString());
        assertEquals("com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity", shortcut.getIntent().getComponent().getClassName());
        // The hint dialog must name the host app, so its text is checked against the application
        // label the package manager reports.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShortcutHintDialog);
        String hint = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHintContent)).getText().toString();
        assertTrue(hint, hint.contains(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo())));

        // already pinned: updated in place, with the host's own router and link
        ShortcutHelper.addShortcut(activity, info, "pages/index/index", new CustomShortcutInfo("app.Router", "shop://open"));
        shortcuts = pinned(activity);
        // Still one shortcut: pinning again under the same id "shop" replaces the earlier entry
        // instead of adding a second.
        assertEquals(1, shortcuts.size());
        assertEquals("shop://open", shortcuts.get(0).getIntent().getDataString());
        assertEquals("app.Router", shortcuts.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void aPagePathWithItsOwnQueryReachesTheRouterWhole() {
        FinAppHomeActivity activity = open(new FinAppConfig(), "release");
        // The page path carries its own query; getting it back whole from the path parameter shows
        // that its "&from=home" did not become a separate parameter of the link.
        ShortcutHelper.addShortcut(activity, info, "pages/item/item?id=3&from=home", null);
        Uri link = pinned(activity).get(0).getIntent().getData();
        assertEquals("pages/item/item?id=3&from=home", link.getQueryParameter("path"));
        assertEquals("http://127.0.0.1:9", link.getQueryParameter("apiServer"));
    }

    @Test
    public void aTrialIsNotPinnedAndTheHostsHandlerTakesOver() {
        FinAppHomeActivity activity = open(new FinAppConfig(), "trial");
        ShortcutHelper.addShortcut(activity, info, "pages/index/index", null);
        // A trial applet gets no pinned shortcut.
        assertTrue(pinned(activity).isEmpty());

        FinAppConfig config = new FinAppConfig();
        // Naming HostShortcuts in the config hands the request to it. Its entry shows the page
        // path arrived as the iconUrl argument, and nothing is pinned.
        config.setShortcutHandlerClass(HostShortcuts.class.getName());
        handled.clear();
        activity = open(config, "release");
        ShortcutHelper.addShortcut(activity, info, "pages/index/index", null);
        assertEquals("[shop pages/index/index]", handled.toString());
        assertTrue(pinned(activity).isEmpty());
    }
}
