package com.syvonix.lib.applet.api.media;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.FileUtils;
import com.syvonix.lib.applet.utils.RefererUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取图片信息接口
 *
 * 该接口提供了获取图片信息的方法，开发者可以通过该接口获取到图片的详细信息，例如图片的宽度、高度、格式等信息。
 */
public class ImageInfoApi extends BaseApi {

    private final Host host;
    /**
     * Absolute path of the applet's writable temp directory. It is computed once in the
     * constructor, and in this class it is read only through getTempDir.
     */
    private final String tempDir;

    public ImageInfoApi(Host host) {
        super(host.getActivity());
        this.host = host;
        this.tempDir = AppletTempDirProvider.createByAppConfig(host.getActivity(),host.getAppConfig()).getDirForWrite().getAbsolutePath();
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject params, final ICallback callback) {
        // optString gives an empty string when src is absent, so a missing src and a blank src
        // both reach the payload-free onFail below.
        String src = params.optString("src");
        final String subEvent = event;
        if (TextUtils.isEmpty(src)) {
            callback.onFail();
            return;
        }
        // Anything that is not an http or https URL is treated as a local file.
        if (!URLUtil.isNetworkUrl(src)) {
            AppConfig appConfig = host.getAppConfig();
            if (src.startsWith("finfile://")) {
                src = AbsAppletDirProvider.convertFinFilePath(getContext(), appConfig, src);

                File file = new File(src);
                if (!file.exists()) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header into options and allocates no pixels. A
                // file that cannot be decoded leaves the width and height at -1 and outMimeType
                // null, which becomes an empty type.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(src, options);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("width", options.outWidth);
                    obj.put("height", options.outHeight);
                    // path echoes the caller's original src, not the resolved file path.
                    obj.put("path", params.optString("src"));
                    obj.put("orientation", getExifOrientation(src));
                    obj.put("type", getMimeSubtype(options.outMimeType));
                    callback.onSuccess(obj);
                } catch (JSONException e) {
                    FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
                return;
            }
            // Lookup order is the mini-app resource path first, then src as a literal path, then
            // the package file manager when it is enabled for this app; the first file that exists
            // is used.
            File file = appConfig.getMiniAppResourcePath(getContext(),src);
            if (!file.exists()) {
                file = new File(src);
            }
            if (!file.exists() && FtpkgFileManager.isEnabled(host.getAppId())) {
                file = FileUtils.getFile(host, src);
            }
            if (!file.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            try {
                JSONObject obj = new JSONObject();
                obj.put("width", options.outWidth);
                obj.put("height", options.outHeight);
                obj.put("path", params.optString("src"));
                obj.put("orientation", getExifOrientation(file.getAbsolutePath()));
                obj.put("type", getMimeSubtype(options.outMimeType));
                callback.onSuccess(obj);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                callback.onFail();
            }
            return;
        }

        // The request carries the app's Referer when one can be computed. If computing it throws,
        // the error is printed and the request goes out without that header.
        Request.Builder builder = new Request.Builder().url(src);
        try {
            String referer = RefererUtils.getReferer(host.getFinAppInfo());
            if (!TextUtils.isEmpty(referer)) {
                builder.addHeader("Referer", referer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Request task = builder.build();
        // The reply reaches the caller only through RemoteImageCallback, which is given this
        // instance, the callback, the event name and the URL.
        host.getFinContext().getOkHttpUtil().newCall(task).enqueue(new RemoteImageCallback(this, callback, subEvent, src));
    }

    /**
     * 获取图片的Exif信息方向
     *
     * @param path 图片路径
     * @return 图片的Exif信息方向
     */
    private String getExifOrientation(String path) {
        // Starting at 0 means a file whose EXIF cannot be read falls to the default case and
        // reports up; ORIENTATION_UNDEFINED and ORIENTATION_NORMAL also map to up.
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "right";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "down";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "left";
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                //认为左右水平镜像对应着up-mirrored
                return "up-mirrored";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                //认为上下垂直镜像对应着down-mirrored
                return "down-mirrored";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                //认为左上到右下的对角线镜像对应着left-mirrored
                return "left-mirrored";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                //认为右上到左下的对角线镜像对应着right-mirrored
                return "right-mirrored";
            default:
                return "up";
        }
    }

    /**
     * 获取Mime子类型
     *
     * @param mimeType Mime类型
     * @return Mime子类型
     */
    private String getMimeSubtype(String mimeType) {
        // Keeps everything after the first slash. For example, image/jpeg gives jpeg and
        // image/svg+xml gives svg+xml, while null, empty or slash-less input gives an empty
        // string.
        if (mimeType == null || mimeType.isEmpty())
            return "";
        int index = mimeType.indexOf("/");
        if (index == -1)
            return "";
        return mimeType.substring(index + 1);
    }

    /**
     * 供同包的网络图片回调访问
     */
    public static Handler getUiHandler(ImageInfoApi api) {
        // Returns the handler inherited from BaseApi; getHandler below returns the same object.
        return api.handler;
    }

    /**
     * Static wrappers so same-package code can reach the private type and orientation mappings
     * through an instance it holds.
     */
    public static String mimeSubtypeOf(ImageInfoApi api, String mimeType) {
        return api.getMimeSubtype(mimeType);
    }

    public static String getTempDir(ImageInfoApi api) {
        return api.tempDir;
    }

    public static String exifOrientationOf(ImageInfoApi api, String path) {
        return api.getExifOrientation(path);
    }

    public static Handler getHandler(ImageInfoApi api) {
        return api.handler;
    }
}
