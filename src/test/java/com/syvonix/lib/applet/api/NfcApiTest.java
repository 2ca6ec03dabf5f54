/*
 * Covers the NFC calls of a launched applet's service and the dispatch activity that opens an
 * applet from a tag. hostWithNfc fakes NFC hardware and puts the adapter into the app's NfcManager
 * before the host is made. Tags are built directly, with a TagService behind them answering
 * connect, transceive and, for NDEF tags, read and write. A tag reaches the applet as a new intent
 * to the host's activity, and the tests then check answers, error codes and the onNFCDiscovered
 * event. Tests that make a host keep it in the field so close can release it.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.nfc.NfcDispatchActivity;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The NFC names: support, discovery, a discovered tag, connect and transceive, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NfcApiTest {
    /**
     * Null until a test makes one; the dispatch test never does, hence the check in close.
     */
    private BridgeHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /** Stands in for the system's NFC service behind a tag: connects, and answers a frame reversed. */
    private static class TagService extends INfcTag.Default {
        @Override
        public int connect(int handle, int tech) {
            // 0 is the success status, so connecting to any technology succeeds.
            return 0;
        }

        @Override
        public boolean isTagUpToDate(long cookie) {
            // Every cookie counts as current, so the tag is never treated as out of date.
            return true;
        }

        @Override
        public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
            // The reply is the frame reversed: bytes 1, 2, 3 come back as 3, 2, 1, which reads as
            // AwIB for AQID in base64.
            byte[] answer = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                answer[i] = data[data.length - 1 - i];
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
        }
    }

    private static BridgeHost hostWithNfc() throws Exception {
        // The app's NFC manager was made at start, on a device without NFC: it now gets this device's adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getNfcAdapter(app);
        ReflectionHelpers.setField(app.getSystemService(NfcManager.class), "mAdapter", adapter);
        Shadows.shadowOf(adapter).setEnabled(true);
        return new BridgeHost();
    }

    private static Tag discover(BridgeHost host) {
        Bundle nfcA = new Bundle();
        // sak 0x20 comes back as 32 from NFCGetSak, and atqa {4, 0} as BAA= from NFCGetAtqa.
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[]{9});
        // Techs NFC_A and ISO_DEP with their extras in the same order; the applet sees them as
        // NFC-A and ISO-DEP.
        Tag tag = new Tag(new byte[]{1, 2, 3}, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA, isoDep}, 1, 0L, new TagService());
        // Delivered as a new intent to the running activity, which is how the applet learns of the
        // tag.
        host.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return tag;
    }

    @Test
    public void aDiscoveredTagIsReportedConnectedAndAnswersAFrame() throws Exception {
        host = hostWithNfc();
        assertEquals("isSupportNFC:ok", host.call("isSupportNFC", "{}").getString("errMsg"));
        assertEquals("startNFCDiscovery:ok", host.call("startNFCDiscovery", "{}").getString("errMsg"));
        Tag t = discover(host);
        String event = host.awaitEvent("onNFCDiscovered");
        // The event text is the name, a space, then the tag's JSON.
        JSONObject tag = new JSONObject(event.substring(event.indexOf(' ') + 1));
        // The id is base64: bytes 1, 2, 3 give AQID.
        assertEquals("AQID", tag.getString("id"));
        assertEquals("[\"NFC-A\",\"ISO-DEP\"]", tag.getJSONArray("techs").toString());
        assertEquals("NFCConnect:ok", host.call("NFCConnect", "{\"tech\":\"NFC-A\"}").getString("errMsg"));
        assertTrue(host.call("isNFCTechConnected", "{}").getBoolean("connected"));
        // Robolectric's tag technology marks itself connected but not the tag, as the system does.
        t.setConnectedTechnology(TagTechnology.NFC_A);
        JSONObject frame = host.await("NFCTransceive", "{\"tech\":\"NFC-A\",\"data\":\"AQID\"}");
        // The fallback of optString puts the whole answer in a failed comparison's message.
        assertEquals("AwIB", frame.optString("data", frame.toString()));
        assertEquals("BAA=", host.call("NFCGetAtqa", "{}").getString("atqa"));
        assertEquals(32, host.call("NFCGetSak", "{}").getInt("sak"));
    }

    @Test
    public void discoveryStartsOnceAndTechsNeedATag() throws Exception {
        host = hostWithNfc();
        // Before any tag the tech calls fail, with a reason or, for NFCTransceive, an error code.
        assertEquals("NFCGetAtqa:fail :no NFC tag discovered", host.call("NFCGetAtqa", "{}").getString("errMsg"));
        assertEquals(13013, host.call("NFCTransceive", "{\"tech\":\"NFC-A\",\"data\":\"AQID\"}").getInt("errCode"));
        // Stopping a discovery that never started has its own code, as does starting twice.
        assertEquals(13018, host.call("stopNFCDiscovery", "{}").getInt("errCode"));
        host.call("startNFCDiscovery", "{}");
        assertEquals(13021, host.call("startNFCDiscovery", "{}").getInt("errCode"));
        assertEquals("stopNFCDiscovery:ok", host.call("stopNFCDiscovery", "{}").getString("errMsg"));
        discover(host);
        // The tag has no NFC-B, so connecting to it fails; transceive without data fails with
        // 13011.
        assertEquals(13015, host.call("NFCConnect", "{\"tech\":\"NFC-B\"}").getInt("errCode"));
        assertEquals(13011, host.call("NFCTransceive", "{\"tech\":\"NFC-A\"}").getInt("errCode"));
    }

    @Test
    public void withoutNfcNothingIsSupported() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        host = new BridgeHost();
        assertEquals("isSupportNFC:fail", host.call("isSupportNFC", "{}").getString("errMsg"));
        // Without NFC hardware, support fails and discovery answers 13000.
        assertEquals(13000, host.call("startNFCDiscovery", "{}").getInt("errCode"));
    }

    /** A tag of one NDEF message, which the system's tag service reads out; a message written to it lands in written[0]. */
    private static Tag ndefTag(NdefMessage message, NdefMessage[] written) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 256);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        return new Tag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, new TagService() {
            @Override
            public boolean isNdef(int handle) {
                return true;
            }

            @Override
            public NdefMessage ndefRead(int handle) {
                return message;
            }

            @Override
            public boolean isPresent(int handle) {
                return true;
            }

            @Override
            public int ndefWrite(int handle, NdefMessage msg) {
                written[0] = msg;
                return 0;
            }
        });
    }

    @Test
    public void aTagWithAnAppletLinkOpensThatAppletAtItsPage() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            // The URI names demo and a page path, which the launched activity gets as its app id
            // and inside its app info.
            Tag tag = ndefTag(new NdefMessage(NdefRecord.createUri("finapp://applet/appid/demo?path=pages/index/index")), new NdefMessage[1]);
            // Marked connected up front, since nothing calls NFCConnect in this test.
            tag.setConnectedTechnology(TagTechnology.NDEF);
            NfcDispatchActivity dispatch = Robolectric.buildActivity(NfcDispatchActivity.class,
                    new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup().get();
            // The dispatch starts the home activity and finishes itself.
            Intent started = Shadows.shadowOf(dispatch).getNextStartedActivity();
            assertEquals(FinAppHomeActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("demo", started.getStringExtra(FinAppHomeActivity.EXTRA_APP_ID));
            assertTrue(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO).contains("pages/index/index"));
            assertTrue(dispatch.isFinishing());
        }
    }

    @Test
    public void theFirstNonEmptyListIsWrittenToTheConnectedTagAsOneMessage() throws Exception {
        host = hostWithNfc();
        NdefMessage[] written = new NdefMessage[1];
        Tag tag = ndefTag(new NdefMessage(NdefRecord.createUri("https://a.test")), written);
        // The tag is discovered but not yet connected.
        host.controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Writing before NFCConnect fails with 13023.
        assertEquals(13023, host.call("writeNdefMessage", "{\"uris\":[\"https://b.test\"]}").getInt("errCode"));
        assertEquals("NFCConnect:ok", host.call("NFCConnect", "{\"tech\":\"NDEF\"}").getString("errMsg"));
        // Marks the tag connected as the system would, as in the transceive test.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        // With no lists the write fails with 13011, and with only empty ones with 13012.
        assertEquals(13011, host.call("writeNdefMessage", "{}").getInt("errCode"));
        assertEquals(13012, host.call("writeNdefMessage", "{\"uris\":[]}").getInt("errCode"));
        // uris is empty, so texts is the first non-empty list and makes the single record;
        // records, listed after it, is not used.
        JSONObject answer = host.await("writeNdefMessage", "{\"uris\":[],\"texts\":[\"hi\"],\"records\":[{}]}");
        assertEquals(answer.toString(), "writeNdefMessage:ok", answer.getString("errMsg"));
        assertEquals(1, written[0].getRecords().length);
        // A text record's payload ends with the text itself, after its language header.
        assertTrue(new String(written[0].getRecords()[0].getPayload()).endsWith("hi"));
    }
}
