/*
 * Opens FinAppHomeActivity with a FinAppInfo whose type and avatar vary, then builds
 * AppletScopeCustomDialog over its Host with a view from the host app. The first test checks that
 * the host's view sits inside the dialog's content root and that the title, version kind and
 * avatar come from the app info. It also checks that back does not dismiss the dialog but
 * destroying the applet screen does. host() keeps the activity controller in a field so the
 * screen's lifecycle can be driven later.
 */
package com.syvonix.lib.applet.modules.applet_scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The scope dialog with the host app's own content (behind the sdk-key check): the applet's
 * avatar, title and version kind over the host's view; only the host's answer closes it, and it
 * goes with the applet screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletScopeCustomDialogTest {

    private ActivityController<FinAppHomeActivity> screen;

    private Host host(String type, String avatar) {
        // The environment config is set before the screen is built from the intent.
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("scope");
        info.setAppTitle("Shop");
        info.setAppType(type);
        info.setAppAvatar(avatar);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "scope")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        return screen.get().getHost();
    }

    @Test
    public void theHostsViewIsShownUnderTheAppletAndOnlyAnAnswerClosesIt() throws Exception {
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        // A real 8x8 PNG on disk gives the avatar loader something to decode. The width check
        // below shows that this file's bitmap is the one shown.
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host host = host("trial", avatar.getAbsolutePath());
        TextView terms = new TextView(host.getActivity());
        AppletScopeCustomDialog dialog = new AppletScopeCustomDialog(host, terms);
        dialog.show();
        // Runs the work posted during show() before the views are inspected.
        ShadowLooper.idleMainLooper();
        assertSame(dialog.findViewById(R.id.llContentRoot), terms.getParent());
        assertEquals("Shop", ((TextView) dialog.findViewById(R.id.finTvTitle)).getText().toString());
        TextView type = dialog.findViewById(R.id.finTvAppType);
        assertEquals(View.VISIBLE, type.getVisibility());
        // The "trial" type is shown with a capital letter, as "Trial".
        assertEquals("Trial", type.getText().toString());
        ImageView image = dialog.findViewById(R.id.finIvAvatar);
        long end = System.currentTimeMillis() + 5000;
        // The avatar loads asynchronously, so the loop sleeps and idles the main looper for up to
        // five seconds until a drawable is set.
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(image.getDrawable());
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Back leaves the dialog open; only the host's answer closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Pausing, stopping and destroying the applet screen dismisses the dialog along with it.
        screen.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aReleaseShowsNoVersionKind() {
        // A null avatar is accepted by host().
        Host host = host("release", null);
        AppletScopeCustomDialog dialog = new AppletScopeCustomDialog(host, new View(host.getActivity()));
        dialog.show();
        // A release app hides the version-kind label entirely, with GONE rather than empty text.
        assertEquals(View.GONE, dialog.findViewById(R.id.finTvAppType).getVisibility());
    }
}
