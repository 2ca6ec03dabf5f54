package com.syvonix.lib.applet;

import android.content.Intent;
import android.webkit.ValueCallback;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.PageContainer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An applet of the local store running in the applet screen, opened with the intent the SDK's
 * launcher builds. The JS service layer and the page stack (AppHost's) are the host part's: the
 * events sent to the service layer are recorded ("event params").
 */
public final class StoreHost extends Host {
    public final List<String> serviceEvents = new ArrayList<>();

    public StoreHost(FinAppInfo info) {
        super(Robolectric.buildActivity(FinAppHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", info.getAppId())
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                        .putExtra("sessionId", "s1")).setup().get(),
                info, false, false, Collections.emptyList(), Collections.emptyList(), null, null);
    }

    /** A released applet of the store. */
    public static FinAppInfo applet(FinStoreConfig store, String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType("release");
        info.setFinStoreConfig(store);
        return info;
    }

    @Override
    public PageContainer getPageContainer() {
        return null;
    }

    @Override
    public void sendToServiceJSBridge(String event, String params, int viewId, ValueCallback<String> callback) {
        serviceEvents.add(event + " " + params);
    }

    @Override
    public void restartApplet(String sessionId, String path, String query) {
    }
}
