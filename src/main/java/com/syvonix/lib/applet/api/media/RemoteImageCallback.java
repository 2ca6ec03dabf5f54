/*
 * Receives an OkHttp download of a web image for getImageInfo. A failed call or a bad HTTP status
 * answers a failure. A successful body is copied into a uniquely named file in the ImageInfoApi
 * temp folder, and only the image bounds are decoded. The size, path, EXIF orientation and type
 * then go to the callback through a handler. Download failures post an errMsg of "<event>:fail
 * <message>".
 */
package com.syvonix.lib.applet.api.media;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.log.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * getImageInfo of a web image: the download is kept in the applet's temp folder (a "tmp_" file,
 * named by "finfile://"), and its size, EXIF orientation and type are answered on the main thread.
 */
final class RemoteImageCallback implements Callback {

    private final ImageInfoApi api;
    private final ICallback callback;
    private final String event;
    private final String src;

    RemoteImageCallback(ImageInfoApi api, ICallback callback, String event, String src) {
        this.api = api;
        this.callback = callback;
        this.event = event;
        this.src = src;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        fail(e.getMessage());
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // A non-2xx status or a missing body fails with the HTTP code, for example "http code
        // 404".
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            response.close();
            fail("http code " + response.code());
            return;
        }
        // The time plus a random UUID keeps concurrent downloads from sharing a name. The
        // extension is added after decoding.
        File file = new File(ImageInfoApi.getTempDir(api), "tmp_" + System.currentTimeMillis() + "_" + UUID.randomUUID());
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A partly written file is deleted before the failure is answered.
            file.delete();
            fail(e.getMessage());
            return;
        } finally {
            // The response is closed on every path out of the copy, whether it succeeds or throws
            // IOException.
            response.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are decoded, but outWidth, outHeight and outMimeType
        // are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A known type becomes the file's extension, as in tmp_<time>_<uuid>.png. If the rename
        // fails, the file keeps its bare name and the path still points at it.
        String type = ImageInfoApi.mimeSubtypeOf(api, options.outMimeType);
        if (!type.isEmpty()) {
            File named = new File(file.getParentFile(), file.getName() + "." + type);
            if (file.renameTo(named)) {
                file = named;
            }
        }
        try {
            // The path names the file by its name alone under the finfile scheme.
            final JSONObject result = new JSONObject()
                    .put("width", options.outWidth)
                    .put("height", options.outHeight)
                    .put("path", "finfile://" + file.getName())
                    .put("orientation", ImageInfoApi.exifOrientationOf(api, file.getAbsolutePath()))
                    .put("type", type);
            ImageInfoApi.getUiHandler(api).post(() -> callback.onSuccess(result));
        } catch (JSONException e) {
            FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
            ImageInfoApi.getHandler(api).post(callback::onFail);
        }
    }

    private void fail(String message) {
        FLog.e("ImageInfoModule", "getImageInfo " + src + " failed: " + message);
        ImageInfoApi.getHandler(api).post(() -> {
            try {
                callback.onFail(new JSONObject().put("errMsg", event + ":fail " + message));
            } catch (JSONException e) {
                callback.onFail();
            }
        });
    }
}
