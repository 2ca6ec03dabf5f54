/*
 * Robolectric tests for the SDK's secondary screens. open() starts FinAppHomeActivity with applet
 * id app1 and a FinAppInfo serialised with the shared Gson. Each test calls a starter from
 * IntentsKt, takes the intent the home screen recorded as started, builds the target activity from
 * that intent, and reads its views. The scope screens are checked against stored answers, which
 * are written and read through separate AppletScopeManager instances for app1 and app2.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's common screens, each started from the applet screen (opened with the SDK launcher's
 * intent) by its starter in IntentsKt, showing what it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    private FinAppHomeActivity open() {
        // The title, description, version and the trial type set here are the values the about and
        // kind screens are later expected to show.
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppTitle("Demo");
        info.setAppDescription("A demo applet");
        info.setAppVersion("1.2.0");
        info.setAppType("trial");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    /** The screen the applet screen started last, built from its intent and shown. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the oldest unread started intent, so each call uses up
        // one. Checking the class name catches a starter that opened a different screen.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // The cast fails the test if the id does not belong to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theAboutScreenShowsTheApplet() {
        FinAppHomeActivity home = open();
        IntentsKt.startAboutApplet(home, "app1");
        Activity about = started(home, com.syvonix.lib.applet.modules.about.AboutAppletActivity.class);
        assertEquals("Demo", text(about, R.id.tvName));
        assertEquals("A demo applet", text(about, R.id.tvDescription));
        // The version is checked with contains, so the line may carry other text around the
        // number.
        assertTrue(text(about, R.id.tvVersion).contains("1.2.0"));
    }

    @Test
    public void theKindScreenShowsTheErrorItIsGivenOrElseTheAppletsKind() {
        FinAppHomeActivity home = open();
        // The error's title and message are expected to replace the applet's own title and kind
        // text.
        IntentsKt.startFinAppletTypeInfoWithError(home, "app1", new Error(3, "Trial ended", "Ask for a new trial"));
        Activity failed = started(home, com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity.class);
        assertEquals("Trial ended", text(failed, R.id.tvTitle));
        assertEquals("Ask for a new trial", text(failed, R.id.tvMessage));

        // From a context that is no screen, the start needs a new task.
        IntentsKt.startFinAppletTypeInfo(RuntimeEnvironment.getApplication(), "app1",
                IntentsKt.getFinAppInfo(home.getIntent()), false, false, false);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity kind = Robolectric.buildActivity(com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity.class, intent).setup().get();
        // Without an error, the kind screen shows the applet title and a message that mentions
        // trial, matching the type set in open().
        assertEquals("Demo", text(kind, R.id.tvTitle));
        assertTrue(text(kind, R.id.tvMessage).contains("trial"));
    }

    @Test
    public void theWebPageLoadsItsUrlUnderItsTitle() {
        FinAppHomeActivity home = open();
        // In the $default form the int mask selects which arguments take their default values, and
        // the last null fills the extra parameter.
        IntentsKt.startWebView$default(home, "app1", null, "https://example.com/help.html", "Help", null, null, null, 16 | 32 | 64, null);
        Activity page = started(home, com.syvonix.lib.applet.modules.webview.WebViewActivity.class);
        // The shadow WebView records the last URL it loaded, which must be the given address.
        assertEquals("https://example.com/help.html",
                Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // The title is searched for among all text views in the navigation bar, so it does not
        // matter which child holds it.
        assertTrue(textsOf(page.findViewById(R.id.navigationBar)).contains("Help"));
    }

    @Test
    public void theMediaViewerShowsItsItemsFromTheGivenOne() {
        FinAppHomeActivity home = open();
        ArrayList<MediaViewerData> media = new ArrayList<>();
        // The first item has type 1 and the second, a video, has type 2. The viewer opens on index
        // 1, which the indicator shows as 2/2.
        media.add(new MediaViewerData(1, "/sdcard/a.png", true));
        MediaViewerData video = new MediaViewerData(2, "/sdcard/b.mp4");
        media.add(video);
        IntentsKt.startMediaViewer$default(home, "app1", media, 1, "/cache", null, 16, null);
        Activity viewer = started(home, com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity.class);
        RecyclerView pages = viewer.findViewById(R.id.rvMedia);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals("2/2", text(viewer, R.id.tvIndicator));
        // The view type at position 1 equals that item's type, 2.
        assertEquals(2, pages.getAdapter().getItemViewType(1));
        // The page shown at position 1 must be a VideoView tagged with the video's path.
        View shown = pages.getLayoutManager().findViewByPosition(1);
        assertTrue(shown instanceof VideoView);
        assertEquals("/sdcard/b.mp4", shown.getTag());
    }

    @Test
    public void theSettingScreenSwitchesTheAnsweredScopesAndAnswersOpenSetting() throws Exception {
        FinAppHomeActivity home = open();
        AppletScopeManager manager = new AppletScopeManager(home, "app1");
        // Stores an allow for the camera and a denial for record under app1 before the setting
        // screen is opened.
        manager.updateAppletScope(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW));
        manager.updateAppletScope(new AppletScopeBean("scope.record", AppletScopeBean.Status.DISALLOW));

        // The intent is started for result with request code 1024, and the setting screen is built
        // from the recorded intent.
        home.startActivityForResult(IntentsKt.createAppletScopeSettingIntent(home, "app1", "Demo", false, true), 1024);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        Activity setting = Robolectric.buildActivity(
                com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity.class, intent).setup().get();
        LinearLayout rows = setting.findViewById(R.id.llScopes);
        // There are two rows, one per answered scope, and each switch is tagged with its scope
        // name.
        assertEquals(2, rows.getChildCount());
        Switch camera = rows.findViewWithTag("scope.camera");
        assertTrue(camera.isChecked());
        assertFalse(((Switch) rows.findViewWithTag("scope.record")).isChecked());

        // Unchecking the switch writes to storage at once, so the manager sees the camera as not
        // allowed before the screen closes.
        camera.setChecked(false);
        assertFalse(manager.isAllowed(new AppletScopeBean("scope.camera", null)));

        setting.finish();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(setting).getResultCode());
        // The result's JSON carries openSetting:ok as errMsg and an authSetting map in which
        // camera is now false.
        JSONObject result = new JSONObject(Shadows.shadowOf(setting).getResultIntent().getStringExtra("EXTRA_OPEN_SETTING_RESULT"));
        assertEquals("openSetting:ok", result.getString("errMsg"));
        assertFalse(result.getJSONObject("authSetting").getBoolean("scope.camera"));
    }

    @Test
    public void theLocationRowOpensTheLocationChoiceWhichAnswersBothLocationScopes() {
        FinAppHomeActivity home = open();
        AppletScopeManager manager = new AppletScopeManager(home, "app1");
        // A stored ALLOW_WHEN_USING for userLocation must preselect the matching radio button once
        // its row is clicked.
        manager.updateAppletScope(new AppletScopeBean("scope.userLocation", AppletScopeBean.Status.ALLOW_WHEN_USING));
        IntentsKt.startAppletScopeSetting(home, "app1", "Demo");
        Activity setting = started(home, com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity.class);
        ((LinearLayout) setting.findViewById(R.id.llScopes)).findViewWithTag("scope.userLocation").performClick();

        Activity location = started(setting, com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity.class);
        RadioGroup choice = location.findViewById(R.id.rgLocation);
        assertEquals(R.id.rbAllowWhenUsing, choice.getCheckedRadioButtonId());

        // Checking allow writes at once, and the combined location status becomes ALLOW.
        choice.check(R.id.rbAllow);
        List<AppletScopeBean> scopes = manager.getAppletScopeList(false);
        assertEquals(AppletScopeBean.Status.ALLOW, AppletScopeBean.getCombineLocationScopeStatus(scopes));

        // Not allowed takes back the background scope it gave.
        choice.check(R.id.rbNotAllow);
        scopes = manager.getAppletScopeList(false);
        assertEquals(2, scopes.size());
        for (AppletScopeBean bean : scopes) {
            assertTrue(bean.isDisallow());
        }
    }

    @Test
    public void theManageScreenListsEveryScopeOfItsConfigsApplet() {
        FinAppHomeActivity home = open();
        // Only bluetooth is stored for app2, yet the manage screen also shows the unanswered
        // camera scope, switched off.
        new AppletScopeManager(home, "app2").updateAppletScope(new AppletScopeBean("scope.bluetooth", AppletScopeBean.Status.ALLOW));
        IntentsKt.startAppletScopeManage(home, new AppletScopeManagerConfig("app2", "Other"));
        Activity manage = started(home, com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity.class);
        LinearLayout rows = manage.findViewById(R.id.llScopes);
        assertTrue(((Switch) rows.findViewWithTag("scope.bluetooth")).isChecked());
        Switch camera = rows.findViewWithTag("scope.camera");
        assertFalse(camera.isChecked());
        assertTrue(textsOf(manage.findViewById(R.id.navigationBar)).contains("Other"));

        // Turning the camera on stores an allow for app2 alone; app1's camera scope stays not
        // allowed.
        camera.setChecked(true);
        assertTrue(new AppletScopeManager(home, "app2").isAllowed(new AppletScopeBean("scope.camera", null)));
        assertFalse(new AppletScopeManager(home, "app1").isAllowed(new AppletScopeBean("scope.camera", null)));
    }

    private static List<String> textsOf(View view) {
        // Collects texts depth-first from every TextView, including subclasses such as buttons.
        // Other leaf views add nothing.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(textsOf(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
