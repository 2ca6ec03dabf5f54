/*
 * Calls startRecord and stopRecord through a BridgeHost applet. call returns an immediate answer
 * as JSON, or null when the answer is delivered later and must be awaited. Each test opens a fresh
 * host with RECORD_AUDIO granted and closes it afterwards. The record scope is set per test, so
 * either the recording branch or the auth-deny branch runs.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The recorder plug-in (one of PluginManagerImpl's, joined through ApiHost): an applet's
 * startRecord/stopRecord, called by a launched applet's service (BridgeHost), records from the
 * microphone (Robolectric's AudioRecord) into an MP3 file in the applet's temp folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AudioRecordPluginTest {
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        host = new BridgeHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Stores the user's answer for scope.record as the applet's auth result. True lets startRecord
     * proceed; false makes it answer auth deny.
     */
    private void scope(boolean allowed) {
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.record", allowed);
    }

    @Test
    public void startRecordAnswersWithAnMp3FileOnceStopRecordEndsIt() throws Exception {
        scope(true);
        // A null return means no immediate answer. The start call is answered later, under id 1,
        // only after stopRecord ends the recording.
        assertNull(host.call("startRecord", "{}"));
        // A second start while recording is refused.
        assertEquals("Recording in progress...", host.call("startRecord", "{}").getString("errMsg"));
        // Lets some recording time pass before stopping.
        Thread.sleep(100);
        assertEquals("stopRecord:ok", host.call("stopRecord", "{}").getString("errMsg"));
        JSONObject answer = host.awaitAnswer(1);
        assertEquals("startRecord:ok", answer.getString("errMsg"));
        String mp3 = answer.getString("tempFilePath");
        assertTrue(mp3, mp3.matches("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
        // an MPEG audio frame's sync word
        byte[] head = RecordManagerPluginTest.head(host, mp3);
        // The first byte 0xFF and the top three bits of the second byte (mask 0xE0) are the eleven
        // set bits that open a frame.
        assertTrue(mp3, head[0] == (byte) 0xFF && (head[1] & 0xE0) == 0xE0);
    }

    @Test
    public void aRefusedScopeIsAnsweredAsAuthDeny() throws Exception {
        scope(false);
        assertEquals("startRecord:fail auth deny", host.call("startRecord", "{}").getString("errMsg"));
    }
}
