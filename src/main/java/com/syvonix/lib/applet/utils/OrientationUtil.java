/*
 * Applies a configured screen orientation to the SDK's built-in UI screens. applyOrientation first
 * checks the activity against a fixed set of eight screen types. configOrientation then reads the
 * orientation from the applet process environment or, in any other process, from the client
 * config. It sets the orientation on the activity only when a usable value was found.
 */
package com.syvonix.lib.applet.utils;

import androidx.annotation.Keep;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.about.AboutAppletActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;
import com.syvonix.lib.applet.modules.base.BaseActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackBaseActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity;
import com.syvonix.lib.applet.modules.webview.WebViewActivity;

public final class OrientationUtil {
    public static final OrientationUtil INSTANCE = new OrientationUtil();

    private OrientationUtil() {
    }

    /**
     * Subclasses of the listed activities match too, since each check uses instanceof.
     */
    private final boolean isCommonUIActivity(BaseActivity activity) {
        return (activity instanceof AboutAppletActivity) || (activity instanceof AppletScopeLocationSettingActivity) || (activity instanceof AppletScopeManageActivity) ||
                (activity instanceof AppletScopeSettingActivity) || (activity instanceof FeedBackBaseActivity) || (activity instanceof FinAppletTypeInfoActivity) ||
                (activity instanceof MediaViewerActivity) || (activity instanceof WebViewActivity);
    }

    @Keep
    public static final void configOrientation(BaseActivity activity) {
        // -3 means no orientation is configured
        int commonUISupportOrientation = -3;
        FinAppEnv finAppEnv = FinAppEnv.INSTANCE;

        if (finAppEnv.isAppletProcess()) {
            commonUISupportOrientation = finAppEnv.getFinAppConfig().getUiConfig().getCommonUISupportOrientation();
        } else {
            // Outside the applet process, a missing config or UI config leaves the value at -3, so
            // the orientation is left untouched.
            FinAppConfig finAppConfig = FinAppClient.INSTANCE.getFinAppConfig();
            if (finAppConfig != null) {
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                if (uiConfig != null) {
                    commonUISupportOrientation = uiConfig.getCommonUISupportOrientation();
                }
            }
        }

        // Only values above -2 are applied: -3 and -2 are skipped, while -1 and higher go to
        // setRequestedOrientation; a configured 1, for example, is passed on as 1.
        if (commonUISupportOrientation > -2) {
            activity.setRequestedOrientation(commonUISupportOrientation);
        }
    }

    /**
     * configOrientation is public and static, so calling it directly skips this screen-type
     * filter.
     */
    public final void applyOrientation(BaseActivity activity) {
        if (isCommonUIActivity(activity)) {
            configOrientation(activity);
        }
    }

}
