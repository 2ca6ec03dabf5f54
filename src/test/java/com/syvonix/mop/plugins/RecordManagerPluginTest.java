/*
 * Exercises the recorderManager bridge API end to end. recorder() builds each JSON request and
 * returns the errMsg of the immediate reply, and event() takes the onRecorderManager events the
 * plug-in pushes to the service layer, one per call. Setup grants the audio permission and the
 * applet's record scope, gives the data directory free space, and feeds the microphone silence
 * paced at real time. Teardown closes the host and waits up to 5 s for the Recorder singleton to
 * go back to IDLE, because its state carries over between tests.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The recorder manager plug-in (one of PluginManagerImpl's, joined through ApiHost): an applet's
 * recorderManager start/pause/resume/stop, called by a launched applet's service (BridgeHost),
 * records from the microphone (Robolectric's AudioRecord) and tells the service layer each step
 * (onRecorderManager), frames included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class RecordManagerPluginTest {
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        host = new BridgeHost();
        // The Android permission and the applet's scope.record grant are both needed. The failure
        // test later revokes only the scope to get "auth deny".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.record", true);
        // stands in for the system's file-system statistics: 1 GB free for the frame cache
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 18, 1 << 18, 1 << 18);
        // stands in for the microphone: silence at the pace of the default 8 kHz stereo 16-bit PCM
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with zero bytes instead of propagating the
                    // exception.
                    return 0;
                }
                // The whole request is reported as read without writing anything into data.
                return size;
            }
        });
    }

    @After
    public void recorderIdle() throws Exception {
        host.close();
        // stop is sent only if the shared recorder is still busy. The loop then idles the main
        // looper every 10 ms until the state is IDLE or 5 s have passed, so the next test starts
        // with an idle recorder.
        if (Recorder.getInstance().getState() != Recorder.State.IDLE) Recorder.getInstance().stop();
        long end = System.currentTimeMillis() + 5_000;
        while (Recorder.getInstance().getState() != Recorder.State.IDLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String recorder(String method, String data) throws Exception {
        // data is spliced in unquoted as raw JSON, so callers pass an object literal, or null to
        // leave the data key out entirely. Only the reply's errMsg is returned.
        return host.call("recorderManager", "{\"method\":\"" + method + "\"" + (data == null ? "" : ",\"data\":" + data) + "}")
                .getString("errMsg");
    }

    /** The next onRecorderManager event: its method, and its data. */
    private JSONObject event() throws Exception {
        // The event's prefix, trailing space included, is cut off, and what remains is parsed as
        // the event's JSON body.
        return new JSONObject(host.awaitEvent("onRecorderManager ").substring("onRecorderManager ".length()));
    }

    @Test
    public void aRecordingStartsPausesResumesAndStopsWithItsFile() throws Exception {
        // With a frameSize of 1, an onFrameRecorded event follows onStart promptly, which the next
        // two reads rely on.
        assertEquals("recorderManager:ok", recorder("start", "{\"format\":\"wav\",\"frameSize\":1}"));
        assertEquals("onStart", event().getString("method"));
        JSONObject frame = event();
        assertEquals("onFrameRecorded", frame.getString("method"));
        // a frame is a range of the temp cache file, named by its address
        Uri url = Uri.parse(frame.getJSONObject("data").getString("url"));
        File cache = new File(host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://temp" + url.getPath()));
        // The cache must be at least offset + frameSize bytes long, so the range the event names
        // has already been written. The url serves as the failure message.
        assertTrue(url.toString(), cache.length() >= Long.parseLong(url.getQueryParameter("offset")) + Long.parseLong(url.getQueryParameter("frameSize")));
        assertEquals("onFrameRecorded", url.getQueryParameter("event"));
        // The refused start still reaches the service layer as an onError event, which the loop
        // below collects.
        assertEquals("audio is recording, don't start record again", recorder("start", "{}"));

        assertEquals("recorderManager:ok", recorder("pause", "{}"));
        assertEquals("audio is pause, don't pause record again", recorder("pause", "{}"));
        assertEquals("recorderManager:ok", recorder("resume", null));
        assertEquals("recorderManager:ok", recorder("stop", null));
        StringBuilder steps = new StringBuilder();
        JSONObject stop;
        // Frame events keep arriving until the stop completes, so they are skipped. Every other
        // method is appended in arrival order, up to and including onStop.
        do {
            stop = event();
            if (!stop.getString("method").equals("onFrameRecorded")) steps.append(stop.getString("method")).append(' ');
        } while (!stop.getString("method").equals("onStop"));
        // the refused second start and second pause are told as errors
        assertEquals("onError onPause onError onResume onStop ", steps.toString());
        String path = stop.getJSONObject("data").getString("tempFilePath");
        // The name is an eight-digit group followed by three two-digit groups, joined by
        // underscores and ending in .wav.
        assertTrue(path, path.matches("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.wav"));
        // A canonical WAV header is 44 bytes, so a larger file holds some audio data after the
        // header.
        assertTrue(stop.getJSONObject("data").getLong("fileSize") > 44);
    }

    @Test
    public void whatTheRecorderCannotDoFails() throws Exception {
        // With nothing started, pause fails at once. The event then carries the operateRecorder
        // message rather than the reply's.
        assertEquals("recorderManager:fail", recorder("pause", "{}"));
        assertEquals("operateRecorder:fail pause record fail", event().getJSONObject("data").getString("errMsg"));
        assertEquals("recorderManager:fail", recorder("stop", null));
        assertEquals("recorderManager:fail", recorder("resume", null));
        // A duration of 0 is refused outright. 3000000000 exceeds Integer.MAX_VALUE (2147483647),
        // and the message names that limit.
        assertEquals("start record fail", recorder("start", "{\"duration\":0}"));
        assertEquals("start record fail frameSize is greater than 2147483647",
                recorder("start", "{\"frameSize\":3000000000}"));
        // An unknown method gets the same generic fail as an invalid operation.
        assertEquals("recorderManager:fail", recorder("rewind", null));

        // a device without an AAC encoder: the recording ends with the recorder's error
        host.serviceEvents().clear();
        // No AAC encoder is registered in this test, so start still succeeds and the failure
        // arrives later as an event after onStart.
        assertEquals("recorderManager:ok", recorder("start", "{\"format\":\"aac\"}"));
        assertTrue(host.awaitEvent("onRecorderManager ").contains("onStart"));
        assertTrue(host.awaitEvent("onRecorderManager ").contains("\"errMsg\":\"no AAC encoder on this device\""));

        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.record", false);
        // Once the scope is revoked, start is refused with "auth deny" even though the Android
        // permission is still granted.
        assertEquals("auth deny", recorder("start", "{}"));
    }

    /** The file [url] of the applet's files: its first 4 bytes. */
    static byte[] head(BridgeHost host, String url) throws Exception {
        File file = new File(host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), url));
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // read must fill all 4 bytes, so a shorter file fails the assertion instead of
            // returning zero-filled bytes.
            assertEquals(4, in.read(head));
        }
        return head;
    }

    @Test
    public void anAacRecordingIsAdtsFramesFromTheDevicesEncoder() throws Exception {
        // the device's AAC encoder as Robolectric plays it (a buffer passes as it is)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setString("bitrate-range", "8000-64000");
        // The encoder is registered in two places. ShadowMediaCodec supplies its behaviour, and
        // ShadowMediaCodecList advertises it with its AAC format and bitrate range.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("enc.aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build())
                .build());
        assertEquals("recorderManager:ok", recorder("start", "{\"format\":\"aac\"}"));
        // At 32 bytes per millisecond, 300 ms of recording gives about 9600 bytes of PCM before
        // stop is sent.
        Thread.sleep(300);
        recorder("stop", null);
        JSONObject stop;
        do {
            stop = event();
        } while (!stop.getString("method").equals("onStop"));
        String aac = stop.getJSONObject("data").getString("tempFilePath");
        assertTrue(aac, aac.endsWith(".aac"));
        // an ADTS frame's header: sync word, MPEG-4, no CRC; AAC LC at 8 kHz
        byte[] head = head(host, aac);
        // Only the first three bytes are compared; the fourth byte read is not checked.
        assertTrue(aac, head[0] == (byte) 0xFF && head[1] == (byte) 0xF1 && head[2] == (byte) 0x6C);
    }
}
