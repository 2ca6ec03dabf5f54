/*
 * Drives a launched applet's camera context through its service bridge on Robolectric's Camera1,
 * covering photos, recordings, frame listening and the scope and hidden-camera refusals. Each test
 * opens a BridgeHost, registers one back-facing camera, grants camera and audio permissions and
 * allows the camera and record scopes, then inserts the page's camera and fires its surface
 * callbacks so a device opens. Frames are pushed by hand through the shadow camera's preview
 * callback, and recordings run against shadow encoders that copy each buffer unchanged. Private
 * fields of the device, its session and the frame dispatcher are read by reflection to reach the
 * camera, the recording file and the listener thread's handler.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.camera.CameraManager;
import com.syvonix.lib.applet.camera.realistic.CameraSwitch;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * cameraContextInvoke of a launched applet's service: photos, recordings and frames of the camera its
 * page inserted (the Camera1 device on Robolectric's camera), with the scope and hidden-camera rules.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModuleTest {
    private BridgeHost host;
    private int webviewId;
    private File temp;

    @Before
    public void openThePage() throws Exception {
        host = new BridgeHost();
        webviewId = host.page().getViewId();
        temp = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing so the inserted page camera has a shadow device
        // to open.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Both scopes start allowed; the last test withdraws scope.record to check the refusal.
        scope("scope.camera", true);
        scope("scope.record", true);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Feeds a user answer for the named scope to the applet's scope manager, as an authorisation
     * dialog's result would.
     */
    private void scope(String name, boolean allowed) {
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback(name, allowed);
    }

    /** The page's insertCamera; the preview's surface comes and the camera opens into it. */
    private CameraSwitch insert() {
        host.pageBridge().invokeHandler("insertCamera", "{\"cameraId\":\"c1\",\"webviewId\":" + webviewId + "}", 90);
        // Runs the posted insertion so the preview view is in the page's camera layout before it
        // is searched.
        ShadowLooper.idleMainLooper();
        com.syvonix.lib.applet.camera2.CameraView preview = find(host.page().getCameraLayout());
        assertNotNull(preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder keeps the preview's callbacks but never calls them, so surfaceCreated is
        // fired here by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return CameraManager.Companion.getInstance(host.app).getCurrentCameraAs();
    }

    /**
     * Depth-first search of the view tree; returns the first CameraView met, or null when there is
     * none.
     */
    private static com.syvonix.lib.applet.camera2.CameraView find(View view) {
        if (view instanceof com.syvonix.lib.applet.camera2.CameraView) return (com.syvonix.lib.applet.camera2.CameraView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                com.syvonix.lib.applet.camera2.CameraView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Camera cameraOf(CameraSwitch device) throws Exception {
        // The switch's private device field is cast to VirtualCamera1, so these helpers work only
        // on the Camera1 path.
        return ((com.syvonix.lib.applet.camera4.VirtualCamera1) field(device, "device")).getCamera();
    }

    private static void frame(CameraSwitch device) throws Exception {
        Camera camera = cameraOf(device);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized as one YUV 4:2:0 frame, width times height times 3/2; a 16x16
        // preview gives 384 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** Preview frames until the frame listener's thread, started apart, tells the service web view of one with [part]. */
    private String framesUntilEvent(CameraSwitch device, String part) throws Exception {
        // Each round pushes one frame, sleeps 50 ms, then scans every event seen so far, so an
        // event raised by an earlier frame still matches; the deadline is 5 seconds.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            frame(device);
            Thread.sleep(50);
            for (String event : host.serviceEvents()) {
                if (event.startsWith("cameraFrameListener ") && event.contains(part)) return event;
            }
        }
        throw new AssertionError("no frame event in " + host.serviceEvents());
    }

    /**
     * The device's encoders as Robolectric plays them (a buffer passes as it is): H.264 up to 16x16, and AAC unless
     * [audio] is false; the microphone gives silence at its pace (44.1 kHz mono 16-bit).
     */
    private static void encoders(boolean audio) {
        // The codec passes each input buffer to the output unchanged, so encoded data equals the
        // raw frames.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        // Advertised encoder capabilities: sizes aligned to 2x2, bitrates 1 to 100000 and frame
        // rates 1 to 30.
        ShadowMediaCodecList.addCodec(codec(MediaFormat.MIMETYPE_VIDEO_AVC, "size-range", "2x2-16x16", "alignment", "2x2",
                "bitrate-range", "1-100000", "frame-rate-range", "1-30"));
        if (audio) {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
            ShadowMediaCodecList.addCodec(codec(MediaFormat.MIMETYPE_AUDIO_AAC, "bitrate-range", "8000-64000"));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 44.1 kHz mono 16-bit is 88200 bytes a second, about 88 bytes per ms, so a
                    // 4410-byte read sleeps 50 ms; the array is left as given and the full size
                    // reported.
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
    }

    private static android.media.MediaCodecInfo codec(String mime, String... keyValues) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // Pairs are read two at a time, so an odd count of keyValues throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) format.setString(keyValues[i], keyValues[i + 1]);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        // Only video codecs get a profile level (AVC Baseline, level 3.1) and the YUV420
        // semi-planar colour format.
        if (mime.startsWith("video/")) {
            android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
            level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            caps.setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {level})
                    .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        return MediaCodecInfoBuilder.newBuilder().setName("enc." + mime).setIsEncoder(true).setCapabilities(caps.build()).build();
    }

    /** Preview frames for [millis] ms, as the camera gives them while a recording runs; the recording's file. */
    private static File film(CameraSwitch device, long millis) throws Exception {
        // One frame every 50 ms until the time is up; the field read afterwards is the session's
        // final name, while data goes to that name plus ".tmp" until it is kept.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) frame(device);
        return (File) field(field(device, "session"), "outputFile");
    }

    /**
     * The extra text is spliced in raw after webviewId, so it must be empty or begin with a comma.
     */
    private JSONObject invoke(String cname, String more) throws Exception {
        return host.call("cameraContextInvoke", "{\"cname\":\"" + cname + "\",\"webviewId\":" + webviewId + more + "}");
    }

    @Test
    public void aPhotoIsThePreviewFrameAndARecordingIsHandedBack() throws Exception {
        CameraSwitch device = insert();
        // No preview frame has been pushed yet, so the photo has nothing to be taken from and
        // fails.
        assertEquals("cameraContextInvoke:fail", invoke("takePhoto", ",\"data\":{\"quality\":\"low\"}").getString("errMsg"));
        frame(device);
        JSONObject photo = invoke("takePhoto", ",\"data\":{\"quality\":\"high\"}");
        assertEquals("takePhoto:ok", photo.getString("errMsg"));
        File jpg = new File(temp, photo.getString("tempImagePath").substring("finfile://".length()));
        // The JPEG's width is the preview size's width, showing the photo comes from the last
        // preview frame.
        assertEquals(cameraOf(device).getParameters().getPreviewSize().width, BitmapFactory.decodeFile(jpg.getPath()).getWidth());

        // the recording session: frames and sound through the encoders into <file>.tmp, renamed when kept
        encoders(true);
        assertEquals("startRecord:ok", invoke("startRecord", "").getString("errMsg"));
        assertTrue(device.isAvailable());
        // A second start while recording is refused with its own message.
        assertEquals("is recording", invoke("startRecord", "").getString("errMsg"));
        // 2100 ms, just over the two-second minimum a session keeps.
        File recorded = film(device, 2100);
        assertTrue(new File(recorded.getPath() + ".tmp").length() > 0);
        // The shadow retriever parses nothing, so the duration stop reads must be registered for
        // the final path first.
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2100");
        JSONObject video = invoke("stopRecord", "");
        assertEquals("stopRecord:ok", video.getString("errMsg"));
        // The kept file is handed back as tmp_ plus the session's name, inside the temp directory.
        assertEquals("finfile://tmp_" + recorded.getName(), video.getString("tempVideoPath"));
        assertTrue(new File(temp, "tmp_" + recorded.getName()).length() > 0);
        assertFalse(new File(recorded.getPath() + ".tmp").exists());
        assertEquals("is not recording", invoke("stopRecord", "").getString("errMsg"));

        // a recording under two seconds is dropped by its session
        invoke("startRecord", "");
        // 200 ms, well under the two seconds, so stop removes both the final and the .tmp file.
        recorded = film(device, 200);
        assertEquals("stopRecord:fail record time too short", invoke("stopRecord", "").getString("errMsg"));
        assertFalse(recorded.exists());
        assertFalse(new File(recorded.getPath() + ".tmp").exists());
    }

    @Test
    public void aRecordingWithoutItsSoundTrackIsDropped() throws Exception {
        // no AAC encoder here: the file never gets its audio track, so it never starts and fails to stop
        encoders(false);
        CameraSwitch device = insert();
        invoke("startRecord", "");
        File recorded = film(device, 2100);
        // Even after 2100 ms of frames the result is the short-recording failure, since the muxer
        // never started.
        assertEquals("stopRecord:fail record time too short", invoke("stopRecord", "").getString("errMsg"));
        assertFalse(recorded.exists());
        assertFalse(new File(recorded.getPath() + ".tmp").exists());
    }

    @Test
    public void aCompressedRecordingIsReEncodedWithTheDevicesCodecs() throws Exception {
        // the device's H.264 codecs as Robolectric plays them: a frame passes as it is
        int frame = 16 * 8 * 3 / 2;
        encoders(true);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        CameraSwitch device = insert();
        invoke("startRecord", "");
        File recorded = film(device, 2100);
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The extractor sees one 16x8 AVC track holding three frames' worth of bytes, 576 in all.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recorded.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8), new byte[frame * 3]);
        // The compressed output is written beside the recording as cps- plus its name, and needs
        // its own registered duration.
        File compressed = new File(recorded.getParentFile(), "cps-" + recorded.getName());
        ShadowMediaMetadataRetriever.addMetadata(compressed.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        JSONObject video = host.await("cameraContextInvoke", "{\"cname\":\"stopRecord\",\"webviewId\":" + webviewId + ",\"data\":{\"compressed\":true}}");
        assertEquals("finfile://tmp_cps-" + recorded.getName(), video.getString("tempVideoPath"));
        // 576 bytes come out: three frames passed unchanged through the copying decoder and
        // encoder.
        assertEquals(frame * 3, new File(temp, "tmp_cps-" + recorded.getName()).length());
        // Once re-encoded, the uncompressed recording is deleted.
        assertFalse(recorded.exists());
    }

    @Test
    public void framesGoToTheServiceLayerAsAddressesInTheFrameCache() throws Exception {
        CameraSwitch device = insert();
        // no free space: the cache takes no frame
        assertEquals("startCameraFrameListener:ok", invoke("cameraFrameListenerStart", "").getString("errMsg"));
        // A second start while the listener runs fails.
        assertEquals("cameraContextInvoke:fail", invoke("cameraFrameListenerStart", "").getString("errMsg"));
        // With no free space registered, the cache's refusal reaches the service layer as a
        // frame-listener event, not as the start's answer.
        framesUntilEvent(device, "cameraFrameListenerStart:fail frame cache is up to limit");
        invoke("cameraFrameListenerStop", "");
        // the listener's thread lets go of the cache before it starts again
        Object dispatcher = field(host.app.getAppletHome().getApisManager().getApi("cameraContextInvoke"), "frameDispatcher");
        for (long end = System.currentTimeMillis() + 5_000; field(dispatcher, "handler") != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }

        // Arguments are block count, free blocks and available blocks, giving the data directory
        // room for the cache.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        invoke("cameraFrameListenerStart", "");
        String event = framesUntilEvent(device, "cameraframe.tmp");
        // The first frame after a fresh start reports skip=0 and carries the frame's width.
        assertTrue(event, event.contains("skip=0") && event.contains("\"width\""));
        assertEquals("stopCameraFrameListener:ok", invoke("cameraFrameListenerStop", "").getString("errMsg"));
    }

    @Test
    public void aRestartWithinASecondOfTheStopKeepsTheNewFrameCache() throws Exception {
        insert();
        invoke("cameraFrameListenerStart", "");
        invoke("cameraFrameListenerStop", "");
        Object dispatcher = field(host.app.getAppletHome().getApisManager().getApi("cameraContextInvoke"), "frameDispatcher");
        for (long end = System.currentTimeMillis() + 5_000; field(dispatcher, "handler") != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        invoke("cameraFrameListenerStart", "");
        // Advancing the main looper 1100 ms runs anything posted with a delay of up to that long;
        // the new cache file must survive it.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(new File(temp, "cameraframe.tmp").exists());
        invoke("cameraFrameListenerStop", "");
    }

    @Test
    public void aHiddenCameraAndARefusedScopeAreRefused() throws Exception {
        insert();
        // updateCamera with hide true marks the page's camera hidden for this webview.
        host.pageBridge().invokeHandler("updateCamera", "{\"cname\":\"updateTCCamera\",\"hide\":true,\"webviewId\":" + webviewId + "}", 91);
        ShadowLooper.idleMainLooper();
        assertEquals("Not allow to invoke takePhoto if camera is hidden.", invoke("takePhoto", "").getString("errMsg"));
        // its removal takes the hidden flag with it
        assertEquals("removeCamera:ok", invoke("removeCamera", "").getString("errMsg"));
        // After removal the manager's flag for this webview reads false.
        assertFalse(CameraManager.Companion.getInstance(host.app).getFlag(webviewId));

        // Withdrawing scope.record makes startRecord fail as an unauthorised microphone.
        scope("scope.record", false);
        assertEquals("startRecord:fail microphone unauthorized, auth deny", invoke("startRecord", "").getString("errMsg"));
    }
}
