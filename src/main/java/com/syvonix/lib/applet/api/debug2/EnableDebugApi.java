/*
 * Handles the applet call "setEnableDebug". It first refuses the request when the host
 * configuration pins the debug mode. Otherwise it switches WebView debugging and stores the flag
 * for this app id. When the stored flag actually changes, it shows a toast and, 1.5 seconds later,
 * asks the main process to finish the running applet. Only then does this activity close.
 */
package com.syvonix.lib.applet.api.debug2;

import android.text.TextUtils;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.debug.AppletDebugSetting;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.utils.MainThreadHandler;
import com.syvonix.lib.applet.webview.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.syvonix.lib.applet.ipc.ApiMessage;

import org.json.JSONObject;

public class EnableDebugApi extends BaseApi {

    private final Host host;


    public EnableDebugApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(final String api, JSONObject param, final ICallback callback) {
        // optBoolean gives false when "enableDebug" is absent or not a boolean, so a call without
        // it asks to turn debugging off.
        final boolean debug = param.optBoolean("enableDebug");

        applyDebugMode(api, debug, callback);
    }

    /**
     * The three configuration checks run before anything changes. A refused call leaves the
     * WebView flag, the stored setting and the running applet untouched.
     */
    private void applyDebugMode(String api, boolean debug, ICallback callback) {
        final String appId = host.getAppId();
        // App 设置了 rlease 不允许修改状态
        if (TextUtils.equals(host.getFinAppInfo().getAppType(), "release")) {
            // The forbidden-release mode blocks only apps whose type is exactly "release". Other
            // types fall through to the two checks below, which apply whatever the app type.
            if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease) {
                callback.onFail(
                        CallbackHandlerKt.apiFail(api,"App has set release forbidden, could not change")
                );
                return;
            }
        }
        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeEnable) {
            callback.onFail(
                    CallbackHandlerKt.apiFail(api,"App has set force enable, could not change")
            );
            return;
        }
        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbidden) {
            callback.onFail(
                    CallbackHandlerKt.apiFail(api,"App has set force forbidden, could not change")
            );
            return;
        }
        // This runs before the comparison with the stored value, so the WebView flag follows every
        // accepted request, even one that matches what is already stored.
        MainThreadHandler.runOnMainThread(() -> {
            WebView.Companion.setDebuggingEnabled(debug);
            return Unit.INSTANCE;
        });

        // The setting is keyed by the app id read at the start of the method.
        AppletDebugSetting debugSetting = new AppletDebugSetting(getContext(), appId);

        // 设置跟以前值相同,不需要操作
        if (debug == debugSetting.isDebugEnabled()) {
            // Returning here also skips the delayed close below, so a request that repeats the
            // current value leaves the applet running.
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        } else { // 先保存值，然后通知容器
            // The new value has to be saved before the delayed close, because the restarted applet
            // depends on the stored value to come up in the requested mode.
            debugSetting.setDebugEnabled(debug);

            // ui 改变提示
            if (debug) {
                // The same format string is filled with either the "enable" or the "disable" word.
                Toast.makeText(getContext(),
                        getContext().getString(R.string.fin_applet_debug_mode,
                                getContext().getString(R.string.fin_applet_debug_mode_enable)),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.fin_applet_debug_mode,
                                getContext().getString(R.string.fin_applet_debug_mode_disable)),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // The applet is then closed through the main process, so that it starts again in the new
        // mode.
        MainThreadHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity finishes only when the main process replies to
                // "finishRunningApplet"; the Function1 returns null in place of Unit.
                host.invokeAidlServerApi("finishRunningApplet", new Function1<ApiMessage, Unit>() {
                    @Override
                    public Unit invoke(ApiMessage message) {
                        host.getActivity().finish();
                        return null;
                    }
                });
            }
        }, 1500);

    }

}
