package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The image module and chooseMedia called by a launched applet's service: choose (album, camera), compress, save to the album, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptLog.class)
public class ImageApiTest {
    private BridgeHost host;
    private File temp;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        // The temp folder is created up front because tests write files into it before any call
        // runs.
        temp = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite();
        temp.mkdirs();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Writes a blank ARGB PNG of the given size (the quality value is ignored for PNG), making
     * parent folders first, and returns the file so calls can chain on it.
     */
    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private JSONObject call(String name, String params) throws Exception {
        return host.await(name, params);
    }

    private File local(String finfile) {
        return new File(temp, finfile.substring("finfile://".length()));
    }

    @Test
    public void imagesChosenInTheSystemsPickerAreCopiedToTheTempFolder() throws Exception {
        // The picked file lives in the cache folder outside temp, so finding it under temp shows
        // that a copy was made.
        File picked = png(new File(host.getActivity().getCacheDir(), "p.png"), 40, 30);
        int id = host.start("chooseImage", "{\"sourceType\":[\"album\"],\"count\":1}");
        ShadowActivity.IntentForResult picker = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(host.getActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        JSONObject answer = host.awaitAnswer(id);
        String path = answer.getJSONArray("tempFilePaths").getString(0);
        // The copy is named with a tmp_ prefix and keeps the source's .png extension.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".png"));
        assertEquals(picked.length(), answer.getJSONArray("tempFiles").getJSONObject(0).getLong("size"));
        // A width of 40 decoded from the copy shows that the image itself was kept.
        assertEquals(40, BitmapFactory.decodeFile(local(path).getPath()).getWidth());

        // the picker left without a choice
        id = host.start("chooseImage", "{\"sourceType\":[\"album\"]}");
        // The result is RESULT_CANCELED with null data; the answer is the bare "cancel", with no
        // API name in front.
        shadowOf(host.getActivity()).receiveResult(shadowOf(host.getActivity()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", host.awaitAnswer(id).getString("errMsg"));
        // An empty sourceType fails at once, with no activity started.
        assertEquals("chooseImage:fail", call("chooseImage", "{\"sourceType\":[]}").getString("errMsg"));
    }

    @Test
    public void aPhotoIsTakenWithTheCameraAppOnceTheScopeAndPermissionAreGranted() throws Exception {
        // The scope is recorded through AppletScopeManager's auth callback and the system
        // permission through the shadow application, both before the call.
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.camera", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int id = host.start("chooseImage", "{\"sourceType\":[\"camera\"],\"sizeType\":[\"original\"]}");
        ShadowActivity.IntentForResult camera = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT is where the camera app is told to write the photo.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes through the content URI that it was granted
        assertEquals("content", output.getScheme());
        // The test writes a 16x16 PNG through that URI, as the camera app would.
        try (OutputStream out = host.getActivity().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with an empty intent: the photo is read from the output URI, not from the
        // result data.
        shadowOf(host.getActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        String path = host.awaitAnswer(id).getJSONArray("tempFilePaths").getString(0);
        assertEquals(16, BitmapFactory.decodeFile(local(path).getPath()).getHeight());
    }

    @Test
    public void chooseMediaAnswersItsOwnPickerAndCameraResults() throws Exception {
        File picked = png(new File(host.getActivity().getCacheDir(), "m.png"), 20, 10);
        // chooseMedia starts its own picker for images when mediaType is image.
        int id = host.start("chooseMedia", "{\"sourceType\":[\"album\"],\"mediaType\":[\"image\"],\"sizeType\":[\"original\"]}");
        ShadowActivity.IntentForResult picker = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(host.getActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject answer = host.awaitAnswer(id);
        // type names the kind of media that was chosen.
        assertEquals("image", answer.getString("type"));
        JSONObject file = answer.getJSONArray("tempFiles").getJSONObject(0);
        assertEquals(picked.length(), file.getLong("size"));
        assertTrue(local(file.getString("tempFilePath")).exists());

        // a video from the camera app, up to the longest duration; the camera left: only this call is answered
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.camera", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The scope and both permissions are set first, because video capture uses the camera and
        // the microphone.
        id = host.start("chooseMedia", "{\"sourceType\":[\"camera\"],\"mediaType\":[\"video\"],\"maxDuration\":15}");
        ShadowActivity.IntentForResult camera = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // maxDuration 15 is passed as EXTRA_DURATION_LIMIT, which counts seconds.
        assertEquals(15, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(host.getActivity()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // The cancel answers the new id only, with the bare "cancel" errMsg.
        assertEquals("cancel", host.awaitAnswer(id).getString("errMsg"));
    }

    @Test
    public void imagesAreCompressedToTheSizeAsked() throws Exception {
        // A 100x50 source is placed in temp with the tmp_ prefix used by temp files.
        png(new File(temp, "tmp_c.png"), 100, 50);
        JSONObject answer = call("compressImage", "{\"src\":\"finfile://tmp_c.png\",\"compressedWidth\":50}");
        Bitmap small = BitmapFactory.decodeFile(local(answer.getString("tempFilePath")).getPath());
        assertEquals(50, small.getWidth());
        // Only compressedWidth is given, so the height keeps the ratio: 50 * 50 / 100 = 25.
        assertEquals(25, small.getHeight());
        // A missing source fails with a message whose detail follows ":fail:".
        assertEquals("compressImage:fail:file doesn't exist",
                call("compressImage", "{\"src\":\"finfile://tmp_none.png\"}").getString("errMsg"));
    }

    @Test
    public void anImageIsSavedToTheAlbumAndOnlyAnImage() throws Exception {
        // Robolectric's MimeTypeMap has no mappings until they are added, so both extensions are
        // mapped for the save call to tell an image from a text file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.writePhotosAlbum", true);
        File image = png(new File(temp, "tmp_s.png"), 10, 10);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(host.getActivity().getContentResolver());
        // The resolver's insert is expected to produce row 1, and the stream registered for that
        // URI captures the bytes written to it.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        assertEquals("saveImageToPhotosAlbum:ok", call("saveImageToPhotosAlbum", "{\"filePath\":\"finfile://tmp_s.png\"}").getString("errMsg"));
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The insert puts the image under DCIM/Camera through RELATIVE_PATH.
        assertEquals("DCIM/Camera", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The byte count equals the file length, so the saved bytes match the source file's size.
        assertEquals(image.length(), saved.size());

        // An empty .txt file maps to text/plain and fails as not being an image.
        new FileOutputStream(new File(temp, "tmp_t.txt")).close();
        assertEquals("saveImageToPhotosAlbum:fail", call("saveImageToPhotosAlbum", "{\"filePath\":\"finfile://tmp_t.txt\"}").getString("errMsg"));
    }

    @Test
    public void previewOpensTheMediaViewerOnImagesThatExist() throws Exception {
        png(new File(temp, "tmp_v.png"), 4, 4);
        byte[] web = java.nio.file.Files.readAllBytes(png(new File(temp, "w.png"), 3, 3).toPath());
        // Port 0 picks a free port, and the handler serves the 3x3 PNG bytes for /w.png.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/w.png", exchange -> {
            exchange.sendResponseHeaders(200, web.length);
            exchange.getResponseBody().write(web);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/w.png";
        // The download happens during the call, so the server is stopped in finally right after
        // it, whether the call passed or failed.
        try {
            assertEquals("previewImage:ok", call("previewImage", "{\"urls\":[\"finfile://none.png\",\"finfile://tmp_v.png\",\"" + url + "\"],\"current\":\"finfile://tmp_v.png\"}").getString("errMsg"));
        } finally {
            server.stop(0);
        }
        Intent viewer = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // the current image first of those that exist; the web image viewed from its download in the temp folder
        assertEquals(0, viewer.getIntExtra("index", -1));
        java.util.List<MediaViewerData> shown = viewer.getParcelableArrayListExtra("mediaData");
        assertEquals(2, shown.size());
        // The web URL is replaced by the path of its downloaded copy in temp, which has a tmp_
        // prefix.
        assertTrue(shown.get(1).getUrl(), shown.get(1).getUrl().startsWith(temp.getPath() + "/tmp_"));
        assertEquals("previewImage:fail No medias, sources may not exist.",
                call("previewImage", "{\"urls\":[\"finfile://none.png\"]}").getString("errMsg"));
    }

    @Test
    public void previewMediaShowsTheSourcesThatExistWithTheirKinds() throws Exception {
        png(new File(temp, "tmp_a.png"), 4, 4);
        // An empty .mp4 file exists and is kept among the sources shown.
        new FileOutputStream(new File(temp, "tmp_b.mp4")).close();
        assertEquals("previewMedia:ok", call("previewMedia", "{\"sources\":[{\"url\":\"finfile://tmp_a.png\"},"
                + "{\"url\":\"finfile://none.png\"},{\"url\":\"finfile://tmp_b.mp4\",\"type\":\"video\"}],\"current\":9}").getString("errMsg"));
        Intent viewer = shadowOf(host.getActivity()).getNextStartedActivity();
        // the current source (past the end: the last) counted among those shown
        assertEquals(1, viewer.getIntExtra("index", -1));
        java.util.List<MediaViewerData> shown = viewer.getParcelableArrayListExtra("mediaData");
        assertEquals(2, shown.size());
        // The image source has type 1, and the source marked "video" is shown as video.
        assertEquals(1, shown.get(0).getType());
        assertTrue(shown.get(1).isVideo());
        assertTrue(call("previewMedia", "{\"sources\":[{\"url\":\"finfile://none.png\"}]}").getString("errMsg").startsWith("previewMedia:fail"));
    }

    @Test
    public void cropImageOpensTheEditorAtItsScaleAndAnswersWhatItSaved() throws Exception {
        png(new File(temp, "tmp_e.png"), 8, 8);
        int id = host.start("cropImage", "{\"src\":\"finfile://tmp_e.png\"}");
        ShadowActivity.IntentForResult editor = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        // Without a cropScale, cropImage opens the editor in fixedCrop mode with a 1:1 scale.
        assertEquals("fixedCrop", editor.intent.getStringExtra("imgEditeMode"));
        assertEquals("1:1", editor.intent.getStringExtra("imgCropScale"));
        // The editor's tempFilePath extra is handed back to the applet unchanged.
        shadowOf(host.getActivity()).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("tempFilePath", "finfile://tmp_f.png"));
        assertEquals("finfile://tmp_f.png", host.awaitAnswer(id).getString("tempFilePath"));

        id = host.start("editImage", "{\"src\":\"finfile://tmp_e.png\"}");
        // editImage opens the editor in unFixedCrop mode; its answer is not awaited.
        assertEquals("unFixedCrop", shadowOf(host.getActivity()).getNextStartedActivityForResult().intent.getStringExtra("imgEditeMode"));
        // A cropScale of 7:5 fails, and the message ends with "invalid cropScale".
        assertTrue(call("cropImage", "{\"src\":\"finfile://tmp_e.png\",\"cropScale\":\"7:5\"}").getString("errMsg").endsWith("invalid cropScale"));
        // An https src is refused by editImage with a message containing "illegal".
        assertTrue(call("editImage", "{\"src\":\"https://a.test/x.png\"}").getString("errMsg").contains("illegal"));
    }
}
