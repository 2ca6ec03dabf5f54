package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.syvonix.lib.applet.api.LegacyBridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recorder plug-in (one of PluginManagerImpl's, joined through ApiHost): an applet's
 * startRecord/stopRecord, played at the bridge of an applet screen opened behind the sdk-key check,
 * records from the microphone (Robolectric's AudioRecord) into the applet's temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordPluginTest {
    private LegacyBridgeHost host;

    @Before
    public void openTheApplet() {
        host = new LegacyBridgeHost(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private void scope(boolean allowed) {
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.record", allowed);
    }

    @Test
    public void startRecordAnswersWithTheFileOnceStopRecordEndsIt() throws Exception {
        scope(true);
        assertNull(host.call("startRecord", "{}"));
        // A second start while recording is refused.
        assertEquals("Recording in progress...", host.call("startRecord", "{}").getString("errMsg"));
        Thread.sleep(100);
        assertEquals("stopRecord:ok", host.call("stopRecord", "{}").getString("errMsg"));
        long end = System.currentTimeMillis() + 5_000;
        while (host.answer("cb1") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no file", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        JSONObject answer = new JSONObject(host.answer("cb1"));
        assertEquals("startRecord:ok", answer.getString("errMsg"));
        assertTrue(answer.getString("tempFilePath"), answer.getString("tempFilePath").matches("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
    }

    @Test
    public void aRefusedScopeIsAnsweredAsAuthDeny() throws Exception {
        scope(false);
        assertEquals("startRecord:fail auth deny", host.call("startRecord", "{}").getString("errMsg"));
    }
}
