/*
 * Checks how the SDK's screens and ThemeModeUtil apply the UI config's themeStyle and common-UI
 * orientation. Tests put the config into FinAppEnv and FinAppClient, build activities with
 * Robolectric and read each delegate's local night mode and requested orientation. Three styles
 * are checked: 1 forces dark, 0 gives light, and 2 follows the host's recorded mode or the system.
 * Both holders are set through static calls, so the After method resets them to keep one test's
 * config from reaching the next.
 */
package com.syvonix.lib.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.webview.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The UI config's theme style and orientation, as the SDK's screens and sheets take them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeModeUtilTest {

    /**
     * Only the theme style is set; every other UIConfig field keeps its default.
     */
    private static FinAppConfig.UIConfig ui(int themeStyle) {
        FinAppConfig.UIConfig ui = new FinAppConfig.UIConfig();
        ui.setThemeStyle(themeStyle);
        return ui;
    }

    @After
    public void forgetTheSettings() {
        FinAppClient.setFinAppConfig(null);
        FinAppEnv.setFinAppConfig(new FinAppConfig());
    }

    @Test
    public void theCommonScreensTakeTheConfiguredThemeAndOrientationTheAppletScreenDoesNot() {
        FinAppConfig.UIConfig ui = ui(1);
        ui.setCommonUISupportOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The same config goes to both holders, so whichever one a screen reads sees style 1 and
        // landscape.
        FinAppConfig config = new FinAppConfig.Builder().setUiConfig(ui).build();
        FinAppEnv.setFinAppConfig(config);
        FinAppClient.setFinAppConfig(config);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("EXTRA_APP_ID", "app1")).setup().get();
        // The common web view screen applies style 1 as forced night mode and takes the configured
        // landscape orientation.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, page.getDelegate().getLocalNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());

        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        // The applet home screen is only created, and its intent carries the applet info
        // serialised with the SDK's Gson instance.
        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", "app1")
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))).create().get();
        // The applet screen ignores both settings: its night mode and orientation stay
        // unspecified.
        assertEquals(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, home.getDelegate().getLocalNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
    }

    @Test
    public void aScreenFollowingTheSystemTakesTheHostsModeRecordedForItsApplet() {
        // Style 2 means follow the host or system; only FinAppEnv is given this config here.
        FinAppEnv.setFinAppConfig(new FinAppConfig.Builder().setUiConfig(ui(2)).build());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", "app1")
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                        .putExtra("hostAppNightMode", AppCompatDelegate.MODE_NIGHT_YES)).create().get();
        // The mode is applied by this explicit call, which reads it from the home screen and keys
        // it by "app1".
        ThemeModeUtil.configActivityDarkMode(home, ui(2), "app1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, home.getDelegate().getLocalNightMode());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("EXTRA_APP_ID", "app1")).setup().get();
        // A later screen for app1 takes the YES recorded for that applet.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, page.getDelegate().getLocalNightMode());
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("EXTRA_APP_ID", "app2")).setup().get();
        // A screen for app2, for which nothing was recorded, stays unspecified.
        assertEquals(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, other.getDelegate().getLocalNightMode());
    }

    @Test
    @Config(qualifiers = "night")
    public void sheetsAndThemedParamsFollowTheStyleAndInAutoTheSystem() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // A null config and style 0 both give the light sheet, and style 1 gives the dark one.
        // Style 2 also gives dark here because the system is in night mode.
        assertEquals(R.style.FinAppletTheme_BottomSheet, ThemeModeUtil.getBottomSheetStyle(null, context));
        assertEquals(R.style.FinAppletTheme_BottomSheet, ThemeModeUtil.getBottomSheetStyle(ui(0), context));
        assertEquals(R.style.FinAppletTheme_BottomSheet_Dark, ThemeModeUtil.getBottomSheetStyle(ui(1), context));
        assertEquals(R.style.FinAppletTheme_BottomSheet_Dark, ThemeModeUtil.getBottomSheetStyle(ui(2), context));

        // The request's __theme__ object holds a dark and a light variant, and getThemeModeConfig
        // returns one of them whole.
        JSONObject request = new JSONObject("{\"__theme__\":{\"dark\":{\"color\":\"#fff\"},\"light\":{\"color\":\"#000\"}}}");
        FinAppEnv.setFinAppConfig(new FinAppConfig.Builder().setUiConfig(ui(2)).build());
        // Style 2 under the night system picks the dark variant (#fff).
        assertEquals("#fff", ThemeModeUtil.getThemeModeConfig(context, request).getString("color"));
        FinAppEnv.setFinAppConfig(new FinAppConfig.Builder().setUiConfig(ui(0)).build());
        // Style 0 picks the light variant (#000) even though the system is dark.
        assertEquals("#000", ThemeModeUtil.getThemeModeConfig(context, request).getString("color"));
        // A request without __theme__ yields null.
        assertNull(ThemeModeUtil.getThemeModeConfig(context, new JSONObject()));
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        // Under a default FinAppConfig the result is null even though the request has __theme__.
        assertNull(ThemeModeUtil.getThemeModeConfig(context, request));
    }
}
