/*
 * Builds the share payload and sends it through an ApiMessage once the share image is ready.
 * invoke is the Function1 entry point and casts its argument to ApiMessage, so it must be given
 * one. share gathers app details, the caller's params, a link back to the shared page and any
 * login info into one JSON object. It then passes that object with the bitmap to shareAppMessage,
 * together with a ResultCallback wrapping this task.
 */
package com.syvonix.lib.applet.api.share;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.ApiMessage;
import com.syvonix.lib.applet.modules.ext.AppletUrlUtilsKt;
import com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

class ShareTask implements Function1 {
    final ShareAppMessageApi shareApi;
    final FinAppInfo appInfo;
    final JSONObject params;
    final ICallback callback;
    final Bitmap bitmap;

    public ShareTask(ShareAppMessageApi shareApi, FinAppInfo appInfo, JSONObject params, ICallback callback, Bitmap bitmap) {
        this.shareApi = shareApi;
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    public Object share(ApiMessage msg) {
        try {
            JSONObject share = new JSONObject();
            try {
                share.put("appTitle", appInfo.getAppTitle());
                share.put("appAvatar", appInfo.getAppAvatar());
                share.put("appId", appInfo.getAppId());
                share.put("appType", appInfo.getAppType());
                share.put("userId", appInfo.getUserId());
                share.put("cryptInfo", appInfo.getCryptInfo());
                share.put("params", params);
                // getString throws when params has no path. That lands in the JSONException
                // branch, which fails the call without sending anything.
                String path = params.getString("path");
                String pagePath = AppletUrlUtilsKt.removeHtmlSuffix(AppletUrlUtilsKt.getPathWithoutQuery(path));
                // The query is URL-encoded so it survives as a single parameter of appLink; for
                // example, id=3&x=a b becomes id%3D3%26x%3Da+b.
                String encodedQuery = URLEncoder.encode(AppletUrlUtilsKt.getQueryString(path), StandardCharsets.UTF_8.name());

                String scheme = ShareAppMessageApi.getHost(shareApi).getActivity().getString(R.string.fin_applet_router_url_scheme);
                // Each share adds one to the depth. With no start params the link carries
                // shareDepth=1, and an app opened at depth 2 shares at depth 3.
                int shareDepth = appInfo.getStartParams() != null ? appInfo.getStartParams().getShareDepth() : 0;
                share.put("appLink", scheme + "://applet/appid/" + AppletUrlUtilsKt.nullToEmpty(appInfo.getAppId()) + "?path=" + pagePath + "&query=" + encodedQuery + "&scene=1007&shareDepth=" + (shareDepth + 1));

                // An empty object is still sent when the app has no login info.
                JSONObject wechatLoginInfo = new JSONObject();
                FetchWechatLoginInfo info = appInfo.getWechatLoginInfo();
                if (info != null) {
                    wechatLoginInfo.put("phoneUrl", info.getPhoneUrl());
                    wechatLoginInfo.put("profileUrl", info.getProfileUrl());
                    wechatLoginInfo.put("wechatOriginId", info.getWechatOriginId());
                }
                share.put("wechatLoginInfo", wechatLoginInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
                return null;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this branch does not occur with
                // StandardCharsets.UTF_8.
                throw new RuntimeException(e);
            }
            msg.shareAppMessage(share.toString(), this.bitmap, new ResultCallback(this));
            // Success is reported as soon as the message is handed over, without waiting for the
            // ResultCallback. A RemoteException during the handover fails the call instead.
            callback.onSuccess(null);
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onFail();
        }
        // The Function1 result is always null.
        return null;
    }

    @Override
    public Object invoke(Object msg) {
        return share((ApiMessage) msg);
    }

}
