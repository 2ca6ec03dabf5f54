/*
 * Forwards invokeLivePusherTask calls to the page showing now. The parameters go on as a JSON
 * string, together with the caller's callback, so the page core answers the call.
 */
package com.syvonix.lib.applet.api.media;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageView;

import org.json.JSONObject;

/**
 * 直播推流器任务接口
 *
 * 将invokeLivePusherTask调用转交给当前页面处理
 */
public final class LivePusherTaskApi extends BaseApi {

    private final Host host;

    public LivePusherTaskApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"invokeLivePusherTask"};
    }

    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        // The event name is not read. When there is no current page, or the page has no core,
        // invoke returns without calling the callback.
        final PageView webView = host.getCurrentPage();
        if (webView != null) {
            PageCore pageCore = webView.getPageCore();
            if (pageCore != null) {
                pageCore.callLivePusher(params.toString(), callback);
            }
        }
    }
}
