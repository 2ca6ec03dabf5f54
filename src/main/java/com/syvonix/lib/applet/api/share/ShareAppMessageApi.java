/*
 * Handles shareAppMessage by choosing an image for the share card and then handing the share to
 * the host as a ShareTask. The image comes from imageUrl when that yields a bitmap. Otherwise it
 * comes from a screenshot of the current page, taken at the start of loadBitmap, and with neither
 * the call fails. ShareTask reaches this instance's host through the static getHost accessor.
 */
package com.syvonix.lib.applet.api.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.AppletUrlUtilsKt;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager;
import com.syvonix.lib.applet.report.ReportEventStore;
import com.syvonix.lib.applet.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * 分享接口
 *
 * 小程序端可以调用该接口来分享小程序，分享的时候可以传入自定义的分享内容和图片
 */
public class ShareAppMessageApi extends BaseApi {

    private final Host host;

    public ShareAppMessageApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Any other event name is ignored without touching the callback.
        if ("shareAppMessage".equals(event)) {
            share(event, param, callback);
        }
    }

    /**
     * 分享
     *
     * @param event    事件
     * @param params   参数
     * @param callback 回调
     */
    private void share(String event, JSONObject params, ICallback callback) {
        FLog.d("ShareAppMessageModule", String.format("invoke event:%s", event));
        // A null or empty parameter object fails at once, with no payload.
        if (params == null || params.length() == 0) {
            callback.onFail();
            return ;
        }

        // With isCheck set, the callback goes to cancelAsFail before any image is loaded or
        // anything is sent.
        if (params.optBoolean("isCheck")) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }

        final FinAppInfo appInfo = host.getFinAppInfo();

        String imageUrl = params.optString("imageUrl");
        // Success dispatches on whichever thread delivers the bitmap; only the failure path is
        // moved to the UI thread.
        loadBitmap(imageUrl, new FinSimpleCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                dispatchShare(appInfo, params, bitmap, callback);
            }

            @Override
            public void onError(int errorCode, String error) {
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 供同包的分享任务访问宿主
     */
    public static Host getHost(ShareAppMessageApi api) {
        return api.host;
    }

    /**
     * 供同包的分享回调记录分享埋点
     */
    public static void recordShareEventFor(ShareAppMessageApi api, FinAppInfo appInfo) {
        api.recordShareEvent(appInfo);
    }

    public static void dispatchShareFor(ShareAppMessageApi api, FinAppInfo appInfo, JSONObject params, Bitmap bitmap,
                                        ICallback callback) {
        api.dispatchShare(appInfo, params, bitmap, callback);
    }

    @SuppressLint("CheckResult")
    private void loadBitmap(String imageUrl, FinCallback<Bitmap> callback) {
        // The screenshot is taken first, whatever imageUrl holds, because each branch below falls
        // back to it when its own image cannot be had.
        final Bitmap sc_bm = captureBitmap(host.getCurrentPage());
        if (TextUtils.isEmpty(imageUrl)) {
            if (sc_bm == null) {
                callback.onError(-1, "");
                return;
            }
            callback.onSuccess(sc_bm);
            return;
        }

        Context context = getContext();
        if (URLUtil.isNetworkUrl(imageUrl)) {

            ImageLoader.Companion.get(context).load(imageUrl, new BitmapCallback() {
                @Override
                public void onLoadFailure() {
                    // A web image that fails to load does not stop the share (the page's picture, if any, goes).
                    callback.onSuccess(sc_bm);
                }

                @Override
                public void onLoadSuccess(Bitmap resource) {
                    callback.onSuccess(resource);
                }
            });
        } else {
            Bitmap bitmap = null;
            if (imageUrl.startsWith("finfile://")) {
                imageUrl = AbsAppletDirProvider.convertFinFilePath(context, host.getAppConfig(), imageUrl);
                bitmap = BitmapFactory.decodeFile(imageUrl);
                if (bitmap == null) {
                    bitmap = sc_bm;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                    return;
                }
                callback.onSuccess(bitmap);
                return;
            }

            // Package paths are taken relative to the mini-app source directory, so /images/a.png
            // becomes images/a.png and is appended to sourcePath.
            if (imageUrl.startsWith("/")) {
                imageUrl = imageUrl.substring(1);
            }
            String sourcePath = host.getAppConfig().getMiniAppSourcePath(context);
            // Only a path that stays inside the source directory is decoded. For example,
            // images/../../x.png resolves outside it, so bitmap stays null and the screenshot is
            // used.
            if (isInsideDir(sourcePath, sourcePath + imageUrl)) {
                // With the package file manager enabled, the relative path is resolved through
                // FileUtils instead of the plain joined path.
                if (FtpkgFileManager.isEnabled(host.getAppId())) {
                    imageUrl = FileUtils.getFile(host, imageUrl).getPath();
                } else {
                    imageUrl = sourcePath + imageUrl;
                }
                bitmap = BitmapFactory.decodeFile(imageUrl);
            }
            if (bitmap == null) {
                bitmap = sc_bm;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
                return;
            }
            callback.onSuccess(bitmap);
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator appended to base keeps a sibling such as /data/src2 from matching /data/src, and
     * an IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private Bitmap captureBitmap(PageView pageView) {
        // With no current page there is nothing to capture.
        if (pageView == null) {
            return null;
        }
        return pageView.captureScreenshot(false);
    }

    private void dispatchShare(FinAppInfo appInfo, JSONObject params, Bitmap bitmap, ICallback callback) {
        // ShareTask casts what it is invoked with to ApiMessage and sends the share through it,
        // then answers the callback itself.
        host.invokeAidlServerApi("shareAppMessage", new ShareTask(this, appInfo, params, callback, bitmap));
    }

    /**
     * 记录分享埋点
     */
    private void recordShareEvent(FinAppInfo appInfo) {
        // Records the share with the app id (null turned to empty), version, sequence, gray flag,
        // framework version, group, source, the store's API server and the current time.
        CommonKt.getEventRecorder()
                .recordAppletShare(AppletUrlUtilsKt.nullToEmpty(appInfo.getAppId()), appInfo.getAppVersion(), appInfo.getSequence(),
                appInfo.isGrayVersion(), appInfo.getFrameworkVersion(), appInfo.getGroupId(),
                host.getFinStoreConfig().getApiServer(), System.currentTimeMillis(), appInfo.getFrom(), ReportEventStore.ReportMode.DEFAULT);
    }
}
