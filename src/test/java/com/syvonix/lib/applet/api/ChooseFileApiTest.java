/*
 * Drives chooseFile through a BridgeHost under Robolectric. The call starts the system picker for
 * a result. The test then delivers that result by hand, either a local file or a cancel, and reads
 * the applet's answer. A fresh host is opened before each test and closed after it, so no pending
 * picker or answer carries over.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** chooseFile: the system picker, the chosen file copied into the applet's temp dir; a cancel fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ChooseFileApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theChosenFileComesBackAsATempFileAndACancelFails() throws Exception {
        // A null return means there is no answer yet, because the answer waits for the picker's
        // result. The txt extension is asked for as the MIME type text/plain, as the next asserts
        // check.
        assertNull(host.call("chooseFile", "{\"count\":1,\"type\":\"file\",\"extension\":[\"txt\"]}"));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        // The file sits in the activity's cache dir so a file: URI can point at it. It holds three
        // bytes, so the answered size must be 3.
        File chosen = new File(host.getActivity().getCacheDir(), "note.txt");
        Files.write(chosen.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(host.getActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        JSONObject file = host.awaitAnswer(1).getJSONArray("tempFiles").getJSONObject(0);
        // The copy gets a tmp_ name with digits and keeps the chosen file's extension, while name
        // keeps the chosen file's own name.
        assertTrue(file.toString(), file.getString("path").matches("finfile://tmp_\\d+\\.txt"));
        assertEquals(3, file.getInt("size"));
        assertEquals("note.txt", file.getString("name"));
        // Reading the answered path back through readFile checks the copy's content, not just its
        // metadata.
        assertEquals("abc", host.await("readFile", "{\"filePath\":\"" + file.getString("path") + "\",\"encoding\":\"utf8\"}").getString("data"));

        host.call("chooseFile", "{\"count\":1,\"type\":\"image\"}");
        // A cancelled result carries no data Intent.
        Shadows.shadowOf(host.getActivity()).receiveResult(Shadows.shadowOf(host.getActivity()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The answer is numbered by call order: the readFile await in between took 2, so this
        // second chooseFile answers as 3.
        assertEquals("cancel", host.awaitAnswer(3).getString("errMsg"));
    }
}
