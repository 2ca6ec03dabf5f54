/*
 * These static helpers launch the applet library's screens, and a few of them read values back
 * from the intents those screens receive. Each launcher stores its arguments as extras under
 * string keys, then starts the target activity. The keys are shared with the readers: getAppId
 * reads "EXTRA_APP_ID", getFinAppInfo reads "EXTRA_FIN_APP_INFO" and getAppTitle reads
 * "EXTRA_APP_TITLE". Objects such as FinAppInfo, the scope configuration and TemplateInfo are
 * stored as JSON text made by the shared Gson from CommonKt. Each $default method applies default
 * values chosen by mask bits, then calls the plain method.
 */
package com.syvonix.lib.applet.main;

// import ae.Pair;
// import ae.PairFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.app.ActivityOptionsCompat;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
// import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity;
import com.syvonix.lib.applet.modules.about.AboutAppletActivity;
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.NotActivityCheck;
import com.syvonix.lib.applet.modules.ext.IntentUtilsKt;
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity;
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity;
import com.syvonix.lib.applet.modules.webview.WebViewActivity;
import com.syvonix.lib.applet.rest.model.TemplateInfo;

import kotlin.Pair;
import kotlin.TuplesKt;
// import w1.ActivityStarter;

import java.util.ArrayList;

public final class IntentsKt {
    /**
     * The launchers below write the key as the literal "EXTRA_APP_ID", not through this constant,
     * so the constant's value and those literals must stay identical.
     */
    @Keep
    public static final String EXTRA_APP_ID = "EXTRA_APP_ID";

    public static final void startFinAppletTypeInfo(Context context, String appId, FinAppInfo appInfo, boolean singleTask, boolean singleProcess, boolean enableMultiSameApplet) {
        // FinAppInfo is stored as a JSON string rather than as an object, and getFinAppInfo parses
        // that string back with the same Gson.
        Pair[] extras = {
                TuplesKt.to("EXTRA_APP_ID", appId),
                TuplesKt.to("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(appInfo)),
                TuplesKt.to("isSingleTask", singleTask),
                TuplesKt.to("isSingleProcess", singleProcess),
                TuplesKt.to("enableMultiSameApplet", enableMultiSameApplet)
        };
        // Android needs the new-task flag when startActivity is called from a context that is not
        // an Activity. Here, addIf decides about that flag using a NotActivityCheck built from the
        // context.
        Intent intent = IntentUtilsKt.addIf(IntentUtilsKt.createIntent(context, FinAppletTypeInfoActivity.class, extras), Intent.FLAG_ACTIVITY_NEW_TASK, new NotActivityCheck(context));
        context.startActivity(intent);
    }

    public static final void startFeedBackSubmitSuccess(Context context, String appId, String questionType) {
        // The QUESTION_TYPE key is passed on unchanged through the feedback screens, so each step
        // receives the type chosen earlier.
        Pair[] extras = {TuplesKt.to("EXTRA_APP_ID", appId), TuplesKt.to("QUESTION_TYPE", questionType)};
        context.startActivity(IntentUtilsKt.createIntent(context, FeedBackSubmitSuccessActivity.class, extras));
    }

    public static final void startFeedBackTypeList(Context context, String appId, String questionType) {
        Pair[] extras = {
                TuplesKt.to("EXTRA_APP_ID", appId),
                TuplesKt.to("QUESTION_TYPE", questionType)
        };
        context.startActivity(IntentUtilsKt.createIntent(context, FeedBackTypeListActivity.class, extras));
    }

    public static final void startFeedBackApplet(Context context, String appId) {
        Pair[] extras = {TuplesKt.to("EXTRA_APP_ID", appId)};
        context.startActivity(IntentUtilsKt.createIntent(context, FeedBackAppletActivity.class, extras));
    }

    public static final void startFeedBackCombineHint(Context context, String appId) {
        Pair[] extras = {TuplesKt.to("EXTRA_APP_ID", appId)};
        context.startActivity(IntentUtilsKt.createIntent(context, FeedBackCombineHintActivity.class, extras));
    }

    @Keep
    public static final String getAppId(Intent intent) {
        // getStringExtra returns null when the key is absent, so callers must handle a null app
        // id.
        return intent.getStringExtra("EXTRA_APP_ID");
    }

    public static final void startAboutApplet(Context context, String appId) {
        Pair[] extras = {TuplesKt.to("EXTRA_APP_ID", appId)};
        context.startActivity(IntentUtilsKt.createIntent(context, AboutAppletActivity.class, extras));
    }

    public static final void startAppletScopeLocationSetting(Context context, String appId) {
        Pair[] extras = {TuplesKt.to("EXTRA_APP_ID", appId)};
        context.startActivity(IntentUtilsKt.createIntent(context, AppletScopeLocationSettingActivity.class, extras));
    }

    public static final FinAppInfo getFinAppInfo(Intent intent) {
        // There are two ways to get null: the extra is missing, or the JSON fails to parse. In the
        // second case the exception is printed and swallowed, not thrown to the caller.
        String finAppInfoStr = intent.getStringExtra("EXTRA_FIN_APP_INFO");
        if (finAppInfoStr != null) {
            try {
                return CommonKt.getGSon().fromJson(finAppInfoStr, FinAppInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The intent is returned without being started, so a caller can add flags or start it for a
     * result. startAppletScopeSetting uses it with both booleans set to false.
     */
    public static final Intent createAppletScopeSettingIntent(Context context, String appId, String appTitle, boolean withSubscription, boolean fromOpenSetting) {
        Intent intent = new Intent(context, AppletScopeSettingActivity.class);
        intent.putExtra("EXTRA_APP_ID", appId);
        intent.putExtra("EXTRA_APP_TITLE", appTitle);
        intent.putExtra("EXTRA_WITH_SUBSCRIPTION", withSubscription);
        intent.putExtra("EXTRA_FROM_OPEN_SETTING", fromOpenSetting);
        return intent;
    }

    public static final void startAppletScopeSetting(Context context, String appId, String appTitle) {
        context.startActivity(createAppletScopeSettingIntent(context, appId, appTitle, false, false));
    }

    /**
     * Kotlin-style default shim: if bit 1 of mask is set, the configuration is replaced by null.
     */
    public static void startAppletScopeManage$default(Context context, AppletScopeManagerConfig appletScopeManagerConfig, int mask, Object marker) {
        if ((mask & 1) != 0) {
            appletScopeManagerConfig = null;
        }
        startAppletScopeManage(context, appletScopeManagerConfig);
    }

    public static final void startAppletScopeManage(Context context, AppletScopeManagerConfig configuration) {
        // With a configuration, its JSON goes under "config". Without one, the activity gets no
        // "config" extra at all, so the receiving screen must handle its absence.
        if (configuration != null) {
            Pair[] extras = {TuplesKt.to("config", CommonKt.getGSon().toJson(configuration))};
            context.startActivity(IntentUtilsKt.createIntent(context, AppletScopeManageActivity.class, extras));
            return;
        }
        context.startActivity(IntentUtilsKt.createIntent(context, AppletScopeManageActivity.class));
    }
// 
    /**
     * If bit 4 of mask is set, the sub-type becomes "", so the extra is an empty string and never
     * null.
     */
    public static void startFeedBackSubmit$default(Context context, String appId, String questionType, String questionSubType, int mask, Object marker) {
        if ((mask & 4) != 0) {
            questionSubType = "";
        }
        startFeedBackSubmit(context, appId, questionType, questionSubType);
    }

    public static final void startFeedBackSubmit(Context context, String appId, String questionType, String questionSubType) {
        // QUESTION_SUB_TYPE_KEY can hold null when this method is called directly, but it holds ""
        // when the call comes through the $default shim with bit 4 set.
        Pair[] extras = {
                TuplesKt.to("EXTRA_APP_ID", appId),
                TuplesKt.to("QUESTION_TYPE", questionType),
                TuplesKt.to("QUESTION_SUB_TYPE_KEY", questionSubType)
        };
        context.startActivity(IntentUtilsKt.createIntent(context, FeedBackSubmitActivity.class, extras));
    }
// 
    /**
     * Each set bit of mask replaces one argument with its default. For example, mask = 8 | 64 = 72 gives
     * a null title and pageType "default", and keeps menuType and data as passed.
     */
    public static void startWebView$default(Context context, String appId, Boolean disableTbsFromRequest, String url, String title, String menuType, String data, String pageType, int mask, Object marker) {
        if ((mask & 8) != 0) {
            title = null;
        }
        // Bits 16 and 64 both default to the same text "default", but for different extras, "type"
        // and "pageType".
        if ((mask & 16) != 0) {
            menuType = "default";
        }
        if ((mask & 32) != 0) {
            data = null;
        }
        if ((mask & 64) != 0) {
            pageType = "default";
        }
        startWebView(context, appId, disableTbsFromRequest, url, title, menuType, data, pageType);
    }

    public static final void startWebView(Context context, String appId, Boolean disableTbsFromRequest, String url, String title, String menuType, String data, String pageType) {
        // menuType is stored under the key "type", not "menuType". disableTbsFromRequest is a
        // boxed Boolean, so it may be passed as null.
        Pair[] extras = {
                TuplesKt.to("EXTRA_APP_ID", appId),
                TuplesKt.to("url", url),
                TuplesKt.to("title", title),
                TuplesKt.to("type", menuType),
                TuplesKt.to("data", data),
                TuplesKt.to("disableTbsFromRequest", disableTbsFromRequest),
                TuplesKt.to("pageType", pageType)
        };
        context.startActivity(IntentUtilsKt.createIntent(context, WebViewActivity.class, extras));
    }

    public static void startMediaViewer$default(Activity activity, String appId, ArrayList mediaViewerDataList, int currentIndex, String mediaFileCacheDir, View view, int mask, Object marker) {
        // Bit 16 clears the view. A cleared view makes startMediaViewer use a plain start with no
        // shared-element transition.
        if ((mask & 16) != 0) {
            view = null;
        }
        startMediaViewer(activity, appId, mediaViewerDataList, currentIndex, mediaFileCacheDir, view);
    }

    public static final void startMediaViewer(Activity activity, String appId, ArrayList<MediaViewerData> mediaViewerDataList, int currentIndex, String mediaFileCacheDir, View view) {
        Intent intent = new Intent(activity, MediaViewerActivity.class);
        intent.putExtra("EXTRA_APP_ID", appId);
        // The list goes in as a parcelable array list, so each MediaViewerData must be Parcelable.
        // "index" picks the item shown first, counted from zero in that list.
        intent.putParcelableArrayListExtra("mediaData", mediaViewerDataList);
        intent.putExtra("index", currentIndex);
        intent.putExtra("mediaFileCacheDir", mediaFileCacheDir);
        // Without a source view, no transition options are built. With one, the view is animated
        // into the new screen using the transition name from the fin_applet_share_element string
        // resource. The target screen must use that same name for the animation to match.
        if (view == null) {
            activity.startActivity(intent);
            return;
        }
        String transitionName = activity.getString(R.string.fin_applet_share_element);
        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, transitionName);
        activity.startActivity(intent, activityOptionsCompat.toBundle());
    }
// 
    // Out of the build until its screen is: EasyCameraActivity is in no file.
    // public static final Intent createEasyCameraIntent(Context context, String appId) {
    //     Intent intent = new Intent(context, EasyCameraActivity.class);
    //     intent.putExtra("EXTRA_APP_ID", appId);
    //     return intent;
    // }
// 
    public static final void startImageEdit(Activity activity, int requestCode, String appId, String imgPath, String imgFileCacheDir, String imgEditeMode, String imgCropScale) {
        // Started for a result: the outcome comes back to this activity's onActivityResult with
        // the given requestCode. Mode and crop scale are passed as strings, unparsed.
        Intent intent = new Intent(activity, ImageEditeActivity.class);
        intent.putExtra("EXTRA_APP_ID", appId);
        intent.putExtra("filePath", imgPath);
        intent.putExtra("imgFileCacheDir", imgFileCacheDir);
        intent.putExtra("imgEditeMode", imgEditeMode);
        intent.putExtra("imgCropScale", imgCropScale);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void startAppletNoticeManage(Activity activity, int requestCode, String appId, TemplateInfo templateInfo) {
        // TemplateInfo is sent as JSON under "EXTRA_TEMPLATE_JSON". The result again returns to
        // the calling activity under requestCode.
        String templateJson = CommonKt.getGSon().toJson(templateInfo);
        Intent intent = new Intent(activity, AppletNoticeManageActivity.class);
        intent.putExtra("EXTRA_APP_ID", appId).putExtra("EXTRA_TEMPLATE_JSON", templateJson);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final String getAppTitle(Intent intent) {
        // Among the launchers here, only createAppletScopeSettingIntent writes this key, so other
        // screens get null.
        return intent.getStringExtra("EXTRA_APP_TITLE");
    }

    public static final void startFinAppletTypeInfoWithError(Context context, String appId, com.syvonix.lib.applet.model.Error error) {
        // The error object goes in as it is under "error", not as JSON. No "EXTRA_FIN_APP_INFO" is
        // written, so getFinAppInfo returns null in the screen opened this way.
        Pair[] extras = {
                TuplesKt.to("EXTRA_APP_ID", appId),
                TuplesKt.to("error", error)
        };
        Intent intent = IntentUtilsKt.addIf(IntentUtilsKt.createIntent(context, FinAppletTypeInfoActivity.class, extras), Intent.FLAG_ACTIVITY_NEW_TASK, new NotActivityCheck(context));
        context.startActivity(intent);
    }
}
