package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The video API called by a launched applet's service: choose (album, camera), save to the album, compress, info, preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class VideoApiTest {
    private BridgeHost host;
    private File temp;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        temp = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite();
        // Created up front because the tests write files into it directly.
        temp.mkdirs();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Writes size zero bytes after creating the parent folders, so copies can be checked by length
     * and content.
     */
    private static File video(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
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
    public void aVideoFromTheAlbumOrTheCameraAppIsCopiedToTheTempFolder() throws Exception {
        // The picked clip sits in the cache directory, outside temp, so the answer must point to a
        // copy.
        File picked = video(new File(host.getActivity().getCacheDir(), "clip.mp4"), 3000);
        // start returns a call id before the picker answers. The result is fed in with
        // receiveResult and collected with awaitAnswer.
        int id = host.start("chooseVideo", "{\"sourceType\":[\"album\"]}");
        ShadowActivity.IntentForResult picker = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals("video/*", picker.intent.getType());
        shadowOf(host.getActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject answer = host.awaitAnswer(id);
        String path = answer.getString("tempFilePath");
        // The copy is named tmp_ with the .mp4 extension kept, matches the source byte for byte,
        // and reports size 3000.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(local(path).toPath()));
        assertEquals(3000, answer.getLong("size"));
        assertTrue(local(answer.getString("coverImagePath")).exists());

        // the camera app records up to the longest duration, with the lens asked
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.camera", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        id = host.start("chooseVideo", "{\"sourceType\":[\"camera\"],\"maxDuration\":30,\"camera\":\"front\"}");
        ShadowActivity.IntentForResult camera = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // maxDuration 30 is passed on unchanged as the duration limit.
        assertEquals(30, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The test writes 100 bytes to EXTRA_OUTPUT itself and returns an empty result intent; the
        // file copied into temp is then 100 bytes.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = host.getActivity().getContentResolver().openOutputStream(output)) {
            out.write(new byte[100]);
        }
        shadowOf(host.getActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(100, local(host.awaitAnswer(id).getString("tempFilePath")).length());

        // the picker left without a choice; no source
        id = host.start("chooseVideo", "{\"sourceType\":[\"album\"]}");
        // Cancelling answers a bare "cancel" without the api prefix, and an empty sourceType list
        // fails outright.
        shadowOf(host.getActivity()).receiveResult(shadowOf(host.getActivity()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", host.awaitAnswer(id).getString("errMsg"));
        assertEquals("chooseVideo:fail", call("chooseVideo", "{\"sourceType\":[]}").getString("errMsg"));
    }

    @Test
    public void aVideoAndOnlyAVideoIsSavedToTheDownloads() throws Exception {
        // Registers the extensions so each file's MIME type can be resolved; txt maps to
        // text/plain and is refused below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        AppletScopeManager scopes = new AppletScopeManager(host.getActivity(), host.getAppId());
        scopes.authResultCallback("scope.writePhotosAlbum", true);
        video(new File(temp, "tmp_s.mp4"), 500);
        assertEquals("saveVideoToPhotosAlbum:ok", call("saveVideoToPhotosAlbum", "{\"filePath\":\"finfile://tmp_s.mp4\"}").getString("errMsg"));
        // The video lands in the public Downloads folder as one file ending .mp4 with the same 500
        // bytes.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertEquals(500, saved[0].length());

        video(new File(temp, "tmp_t.txt"), 1);
        assertEquals("saveVideoToPhotosAlbum:fail", call("saveVideoToPhotosAlbum", "{\"filePath\":\"finfile://tmp_t.txt\"}").getString("errMsg"));
        // Denying the scope afterwards makes the same save fail with "auth deny".
        scopes.authResultCallback("scope.writePhotosAlbum", false);
        assertEquals("saveVideoToPhotosAlbum:fail auth deny", call("saveVideoToPhotosAlbum", "{\"filePath\":\"finfile://tmp_s.mp4\"}").getString("errMsg"));
    }

    @Test
    public void aRotatedVideosInfoHasItsSidesSwapped() throws Exception {
        File file = video(new File(temp, "tmp_i.mp4"), 2048);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2500000");
        // The frame rate is read from the extractor's track format, 30 here.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[16]);

        JSONObject info = call("getVideoInfo", "{\"src\":\"finfile://tmp_i.mp4\"}");
        // Rotation 90 swaps the sides, so 1920 by 1080 is reported as 1080 wide and 1920 high.
        assertEquals(1080, info.getInt("width"));
        assertEquals(1920, info.getInt("height"));
        // 12345 ms reads as 12.3 seconds, 2048 bytes as size 2, and 2500000 as bitrate 2500.
        assertEquals(12.3, info.getDouble("duration"), 0.001);
        assertEquals(2, info.getInt("size"));
        assertEquals(30, info.getInt("fps"));
        assertEquals(2500, info.getInt("bitrate"));
        assertEquals("up", info.getString("orientation"));

        // Only finfile paths are read. An http src fails as unsupported, and a missing file fails
        // as unreadable.
        assertEquals("getVideoInfo:fail src path not be supported", call("getVideoInfo", "{\"src\":\"http://example.com/a.mp4\"}").getString("errMsg"));
        assertEquals("getVideoInfo:fail fail can‘t get info from video File", call("getVideoInfo", "{\"src\":\"finfile://tmp_none.mp4\"}").getString("errMsg"));
    }

    @Test
    public void aVideoIsCompressedToTheQualityAsked() throws Exception {
        // the device's H.264 codecs as Robolectric plays them: a frame passes as it is
        int frame = 16 * 8 * 3 / 2;
        // The codec copies its input buffer to its output unchanged.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, copy));
        // The file itself is empty. The extractor shadow supplies a track of three frames, 576
        // bytes, for its path.
        File source = video(new File(temp, "tmp_c.mp4"), 0);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8), new byte[frame * 3]);

        JSONObject answer = call("compressVideo", "{\"src\":\"finfile://tmp_c.mp4\",\"quality\":\"medium\"}");
        // half the size; at 25 frames a second the three frames Robolectric stamps at one instant are one
        assertEquals(8 * 4 * 3 / 2, local(answer.getString("tempFilePath")).length());

        assertEquals("compressVideo:fail Invalid data", call("compressVideo", "{\"src\":\"finfile://tmp_c.mp4\",\"fps\":0}").getString("errMsg"));
        assertEquals("compressVideo:fail src path not be supported", call("compressVideo", "{\"src\":\"/sdcard/a.mp4\"}").getString("errMsg"));
    }

    @Test
    public void previewOpensTheMediaViewerOnAVideoThatExists() throws Exception {
        video(new File(temp, "tmp_p.mp4"), 10);
        assertEquals("previewVideo:ok", call("previewVideo", "{\"url\":\"finfile://tmp_p.mp4\",\"autoplay\":true}").getString("errMsg"));
        Intent viewer = shadowOf(host.getActivity()).getNextStartedActivity();
        // The viewer receives a mediaData list whose first entry is the video, set to autoplay,
        // with its url the real file path under temp.
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        MediaViewerData shown = viewer.<MediaViewerData>getParcelableArrayListExtra("mediaData").get(0);
        assertTrue(shown.isVideo() && shown.getAutoPlay());
        assertEquals(new File(temp, "tmp_p.mp4").getPath(), shown.getUrl());
        assertEquals("previewVideo:fail url not exist", call("previewVideo", "{\"url\":\"finfile://tmp_none.mp4\"}").getString("errMsg"));
        // With no picture-in-picture set up, exitPictureInPicture answers errno 1107007.
        assertEquals(1107007, call("exitPictureInPicture", "{}").getInt("errno"));
    }
}
