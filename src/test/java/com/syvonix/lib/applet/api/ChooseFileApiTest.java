package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** chooseFile: the system picker, the chosen file copied into the applet's temp dir; a cancel fails. */
@RunWith(RobolectricTestRunner.class)
public class ChooseFileApiTest {

    private static JSONObject answer(LegacyBridgeHost host, String id) throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        while (host.answer(id) == null) {
            assertTrue("no answer " + id, System.currentTimeMillis() < end);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return new JSONObject(host.answer(id));
    }

    @Test
    public void theChosenFileComesBackAsATempFileAndACancelFails() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertNull(host.call("chooseFile", "{\"count\":1,\"type\":\"file\",\"extension\":[\"txt\"]}"));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        File chosen = new File(host.getActivity().getCacheDir(), "note.txt");
        Files.write(chosen.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The loader hands the screen's activity results to the registry.
        host.apis.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        JSONObject file = answer(host, "cb1").getJSONArray("tempFiles").getJSONObject(0);
        assertTrue(file.toString(), file.getString("path").matches("finfile://tmp_\\d+\\.txt"));
        assertEquals(3, file.getInt("size"));
        assertEquals("note.txt", file.getString("name"));
        assertEquals("abc", host.await("readFile", "{\"filePath\":\"" + file.getString("path") + "\",\"encoding\":\"utf8\"}").getString("data"));

        host.call("chooseFile", "{\"count\":1,\"type\":\"image\"}");
        host.apis.onActivityResult(Shadows.shadowOf(host.getActivity()).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", answer(host, "cb3").getString("errMsg"));
    }
}
