package com.syvonix.lib.applet.main.host;

import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.PageContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host as the applet's JS service layer and page stack see it: the service's events are
 * recorded ("event params"), the page stack is whatever the test gives. The service layer and the
 * page layer that AppHost joins are later parts.
 */
public class RecordingHost extends Host {
    public final List<String> serviceEvents = new ArrayList<>();
    public PageContainer container;

    public RecordingHost(FragmentActivity activity, FinAppInfo info) {
        super(activity, info, false, false, Collections.emptyList(), Collections.emptyList(), null, null);
    }

    @Override
    public PageContainer getPageContainer() {
        return container;
    }

    @Override
    public void sendToServiceJSBridge(String event, String params, int viewId, ValueCallback<String> callback) {
        serviceEvents.add(event + " " + params);
    }

    @Override
    public void restartApplet(String sessionId, String path, String query) {
        serviceEvents.add("restart " + path + "?" + query);
    }
}
