/*
 * Tests the SDK jobs that run without a detector. It checks decrypting liveness archives through
 * the manager and through the yy_face channel, reading the SDK log encoded or plain, and the
 * manager's setters and info. It also covers the offline startDetect's input checks and stored
 * config, and filtering device-risk checks down to what exists on the device. setUp clears the
 * SDK's static state, and each archive is built fresh by encryptFiles with the key the test then
 * decrypts with.
 */
package com.renlarel.face_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.obsavel.app.AppHarness;
import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.manager.RenlaRelLiveManager;
import com.renlarel.face_sdk.manager.RenlaRelLivePrivateManager;
import com.renlarel.face_sdk.result.RenlaRelLivenessFile;
import com.renlarel.face_sdk.result.RenlaRelLivenessFileResult;
import com.renlarel.face_sdk.safe.SafeConfigBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The jobs behind the licence that need no detector: archives, the SDK log, settings, offline checks, device risk. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private Application app;
    /**
     * Filled by the callbacks of the settings and offline tests; the offline checks read the
     * newest entry.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Cast to Application because shadowOf(app) needs it to report started activities.
        app = (Application) SdkReset.reset();
    }

    /**
     * Builds an archive from an image holding the text jpeg-bytes and a 150,000-byte zero video,
     * encrypted under key as liveness_file.acme in filesDir/livenessFile; the files sit in the
     * cache dir so their decrypted copies are distinct files.
     */
    private File archive(String key) throws Exception {
        File dir = new File(app.getFilesDir(), "livenessFile");
        dir.mkdirs();
        File image = new File(app.getCacheDir(), "best.jpg");
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(image.toPath(), "jpeg-bytes".getBytes());
        Files.write(video.toPath(), new byte[150_000]);
        List<RenlaRelLivenessFile> files = Arrays.asList(
                new RenlaRelLivenessFile(image.getPath(), "image", "1"),
                new RenlaRelLivenessFile(video.getPath(), "video", "0"));
        return LivenessFileEncryptor.encryptFiles("2", files, dir.getPath(), "liveness_file.acme", key);
    }

    /**
     * Result codes: 1000 for a decrypted archive, 2100 for a missing archive, and 2000 for an
     * empty or wrong key.
     */
    @Test
    public void anArchiveDecryptsIntoItsFiles() throws Exception {
        File zip = archive("video-key");
        RenlaRelLivenessFileResult result = RenlaRelLiveManager.getInstance().getLivenessFiles(zip.getPath(), "video-key");
        assertEquals(1000, result.getResultCode());
        assertEquals("2", result.getLivenessType());
        RenlaRelLivenessFile[] files = result.getLivenessFiles();
        assertEquals("image", files[0].getFileType());
        assertArrayEquals("jpeg-bytes".getBytes(), Files.readAllBytes(new File(files[0].getPath()).toPath()));
        // The video comes back beside the archive as video.mp4, with its full 150,000 bytes.
        assertEquals(new File(zip.getParent(), "video.mp4").getPath(), files[1].getPath());
        assertEquals(150_000, new File(files[1].getPath()).length());

        assertEquals(2100, RenlaRelLiveManager.getInstance().getLivenessFiles(zip.getPath() + ".x", "video-key").getResultCode());
        assertEquals(2000, RenlaRelLiveManager.getInstance().getLivenessFiles(zip.getPath(), "").getResultCode());
        assertEquals(2000, RenlaRelLiveManager.getInstance().getLivenessFiles(zip.getPath(), "other-key").getResultCode());
    }

    /**
     * The channel call returns the path of the decrypted video, or null when decryption fails on
     * an empty key.
     */
    @Test
    public void theFaceChannelGivesAnArchivesFirstVideo() throws Exception {
        AppHarness harness = AppHarness.start();
        File zip = archive("video-key");
        Map<String, Object> args = new HashMap<>();
        args.put("path", zip.getPath());
        args.put("key", "video-key");
        assertEquals(new File(zip.getParent(), "video.mp4").getPath(), harness.call("yy_face", "decryptFaceVideo", args).value);
        args.put("key", "");
        assertNull(harness.call("yy_face", "decryptFaceVideo", args).value);
    }

    /**
     * getSdkLog hands out the buffered log once, encoded by default; with setLogEncrypt at 1 it
     * returns the JSON as it is.
     */
    @Test
    public void theSdkLogIsEncodedUnlessTheConfigSaysPlain() throws Exception {
        LogBuffer.enqueueLog(Analytics.InstanceHolder.instance.buildTrackEvent("start_init", "t", 4));
        String logs = LogBuffer.getLogsJson();
        String encoded = RenlaRelLiveManager.getInstance().getSdkLog();
        // Passing the Base64-decoded output through decodeJsonStr with an empty key gives back
        // exactly the logs JSON.
        assertEquals(logs, new String(RenlaRelDelta.decodeJsonStr("", Base64.decode(encoded, Base64.DEFAULT))));
        // The second read is empty, so each getSdkLog call drains what it returned.
        assertEquals("", RenlaRelLiveManager.getInstance().getSdkLog());

        LivenessPrefs.setLogEncrypt(app, 1);
        // getLogsJson is called again before the read, and the plain result equals the JSON
        // captured first.
        LogBuffer.getLogsJson();
        assertEquals(logs, RenlaRelLiveManager.getInstance().getSdkLog());
    }

    /**
     * Setters take effect in the SDK's shared state: vertical type 9 falls back to 0, the image
     * callback is reached through notifyImage, and reset clears the token and the running flag.
     */
    @Test
    public void settingsCallbacksAndInfo() {
        RenlaRelLiveManager manager = RenlaRelLiveManager.getInstance();
        manager.setVerticalDetectionType(2);
        assertEquals(2, LivenessSession.getInstance().verticalCheckType);
        manager.setVerticalDetectionType(9);
        assertEquals(0, LivenessSession.getInstance().verticalCheckType);
        manager.setTextContent("livenessHomeUpperInfoTextContent", "Look here");
        assertEquals("Look here", SettingsCache.getValue("livenessHomeUpperInfoTextContent"));
        manager.setImageCallBack(image -> results.add("image " + image));
        LivenessSession.getInstance().notifyImage("b64");
        assertEquals("image b64", results.get(0));
        // AppContextHolder.getInstance is called between setManifestPack and reading packageName,
        // which then holds the given package.
        manager.setManifestPack(app, "com.example.host");
        AppContextHolder.getInstance(app);
        assertEquals("com.example.host", AppContextHolder.packageName);
        LivenessSession.getInstance().bizToken = "t";
        LivenessSession.initRunning = true;
        manager.reset();
        assertEquals("", LivenessSession.getInstance().bizToken);
        assertFalse(LivenessSession.initRunning);
        assertEquals("FaceLiveStill 3.8.1A", manager.getVersion());
        assertEquals("b6756fcc86f7158e0eb2df8e2a57251caeacb198,10,20250804164924", manager.getBuildInfo());
    }

    /**
     * Base64 of a config file with one section, liveness_config_2_1, for liveness_type 2; the
     * offline tests send it as bytes.
     */
    private String configFile() throws Exception {
        JSONObject sections = new JSONObject().put("liveness_config_2_1", new JSONObject().put("liveness_type", 2));
        return Base64.encodeToString(sections.toString().getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void offlineDetectChecksEachInput() throws Exception {
        // Each row holds a key, a bad value, and the parameter name the error must show. The last
        // row keeps a valid level of 2, yet the error names liveness_config_file, since the file
        // has only the section for level 1.
        Object[][] bad = {
                {"liveness_type", 4, "liveness_type"},
                {"liveness_timeout", 61, "liveness_timeout"},
                {"liveness_level", 3, "liveness_level"},
                {"action_sequence", new int[] {1, 2, 3, 4, 1}, "action_sequence"},
                {"action_sequence", new int[] {5}, "action_sequence"},
                {"maximum_brightness", 2, "maximum_brightness"},
                {"flash_liveness_timeout", 59, "flash_liveness_timeout"},
                {"liveness_config_file", new byte[0], "liveness_config_file"},
                {"liveness_level", 2, "liveness_config_file"},
        };
        // Each row begins from a map that passes every check and replaces one entry, so every
        // error comes from that single entry.
        for (Object[] input : bad) {
            Map<String, Object> map = new HashMap<>();
            map.put("liveness_type", 2);
            map.put("liveness_level", 1);
            map.put("action_sequence", new int[] {1, 3});
            map.put("liveness_config_file", configFile().getBytes());
            map.put((String) input[0], input[1]);
            RenlaRelLivePrivateManager.getInstance().startDetect(app, map, (t, code, msg, data) -> results.add(code + " " + msg));
            assertEquals("4200 ILLEGAL_PARAMETER:{" + input[2] + "}", results.get(results.size() - 1));
        }
        // None of the rejected inputs opened a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A valid offline start reports nothing yet and opens the action screen. The language zh and
     * the 10-second timeout are not in the map, so they come from defaults. It stores the action
     * sequence, private mode and a non-empty action_model.
     */
    @Test
    public void offlineDetectStoresItsConfigAndOpensTheDetector() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("liveness_type", 2);
        map.put("liveness_level", 1);
        map.put("action_sequence", new int[] {1, 3});
        map.put("liveness_config_file", configFile().getBytes());
        RenlaRelLivePrivateManager.getInstance().startDetect(app, map, (t, code, msg, data) -> results.add(code + " " + msg));

        assertTrue(results.isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.renlarel.face_sdk.detect.action.ActionLivenessActivity", started.getComponent().getClassName());
        assertEquals("zh", started.getStringExtra("language"));
        DetectionConfig config = LivenessPrefs.getLivenessConfig(app);
        assertArrayEquals(new int[] {1, 3}, config.actionSequence);
        assertEquals(10, config.timeoutSeconds);
        assertTrue(LivenessPrefs.isPrivateMode(app));
        assertFalse(((String) PrefsStore.get(app, "action_model", "")).isEmpty());
    }

    /**
     * The stored config's device_risk flag decides the filtering: at 1 only the file that exists
     * and the installed package survive, and at 0 the file list is empty even for the existing
     * file.
     */
    @Test
    public void deviceRiskKeepsOnlyWhatTheDeviceShows() throws Exception {
        PrefsStore.put(app, "renlarel_liveness_config", new JSONObject().put("liveness_action_queue", new JSONArray().put(1)).put("device_risk", 1).toString());
        // Cleared each time the stored config changes, so the next check starts from a new
        // instance.
        ProtectorLoader.instance = null;
        File present = new File(app.getFilesDir(), "present");
        present.createNewFile();
        // One existing file and one missing file, plus this app's package and a package that is
        // not installed.
        JSONObject risk = new JSONObject()
                .put("files", new JSONArray()
                        .put(new JSONObject().put("type", "1").put("path", present.getPath()))
                        .put(new JSONObject().put("type", "1").put("path", present.getPath() + ".absent")))
                .put("appList", new JSONArray().put(app.getPackageName()).put("com.example.absent"));
        SafeConfigBean config = RiskConfigParser.filterWithChecks(app, RiskConfigParser.parseConfig(risk));
        assertEquals(1, config.getFiles().size());
        assertEquals(present.getPath(), config.getFiles().get(0).getPath());
        assertEquals(Arrays.asList(app.getPackageName()), config.getAppList());

        PrefsStore.put(app, "renlarel_liveness_config", new JSONObject().put("device_risk", 0).toString());
        ProtectorLoader.instance = null;
        config = RiskConfigParser.filterWithChecks(app, RiskConfigParser.parseConfig(risk));
        assertTrue(config.getFiles().isEmpty());
    }
}
