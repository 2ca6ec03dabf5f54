/*
 * Feeds NFC tag intents to NFCActivity, and a VIEW link to MainActivity, under Robolectric, then
 * checks what the helper leaves behind. A handled read stores the codeContent value in app_prefs
 * under strUrl and nfc_pending_data, sends a package-scoped broadcast with ACTION carrying
 * nfc_data, finishes the reader page, and brings MainActivity forward. Other tests cover
 * non-payment URLs, nested scheme links, cold-launch marking, resending pending data with
 * duplicate suppression, and a held value during an active applet. The helper is a singleton and
 * ActiveState is static, so tearDown resets them to keep tests independent.
 */
package app.nfcintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import app.vallelio.ActiveState;

import com.obsavel.app.AppHarness;
import com.obsavel.app.MainActivity;
import com.obsavel.app.nfc.NFCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Payment tags read from the start (MainApplication installs the helper), through NFCActivity and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NfcIntentHelperTest {
    /**
     * Broadcast action that lastBroadcast filters on.
     */
    private static final String ACTION = "com.obsavel.nfcpay.NFC_DATA_RECEIVED";
    private Application context;

    @Before
    public void setUp() {
        AppHarness.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Without these resets, a hold, an active applet or a cold-launch mark from one test would
        // change the outcome of the next.
        ActiveState.setActive(false);
        NfcIntentHelper.INSTANCE.clearCoilHold();
        NfcIntentHelper.INSTANCE.clearLikelyNfcColdLaunch();
    }

    private static Intent tagIntent(String url) {
        // One NDEF message with one URI record, placed in the extra where ACTION_NDEF_DISCOVERED
        // intents carry it.
        NdefMessage message = new NdefMessage(NdefRecord.createUri(url));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    /**
     * The same preferences file the helper writes to.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Walks the recorded broadcasts newest first and returns the latest with ACTION, or null if
     * there is none.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ACTION.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void aPaymentTagIsStoredBroadcastAndTheReaderPageCloses() {
        // Only the codeContent value is stored and sent, not the whole URL.
        ActivityController<NFCActivity> page =
            Robolectric.buildActivity(NFCActivity.class, tagIntent("https://pay.acmewallet.test/t?codeContent=tag-1001")).setup();

        assertEquals("tag-1001", prefs().getString("strUrl", null));
        assertEquals("tag-1001", prefs().getString("nfc_pending_data", null));
        Intent sent = lastBroadcast();
        assertEquals("tag-1001", sent.getStringExtra("nfc_data"));
        // The broadcast is restricted to this app's package.
        assertEquals(context.getPackageName(), sent.getPackage());
        assertTrue(page.get().isFinishing());
        // The launcher is brought back in front of the finished reader page.
        assertEquals(MainActivity.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTagWithoutAPaymentUrlIsIgnored() {
        ActivityController<NFCActivity> page =
            Robolectric.buildActivity(NFCActivity.class, tagIntent("https://example.org/menu?codeContent=tag-2002")).setup();

        // The example.org URL is not handled, so the page stays open and nothing is stored or
        // sent.
        assertFalse(page.get().isFinishing());
        assertNull(prefs().getString("strUrl", null));
        assertNull(lastBroadcast());
    }

    @Test
    public void aNestedSchemeCodeContentWinsOverTheTopLevelOne() {
        // The scheme parameter holds an encoded link whose own codeContent is encoded a second
        // time. After decoding, "inner 3003" is chosen over the top-level "outer".
        String nested = Uri.encode("yyapp://pay?codeContent=" + Uri.encode("inner 3003"));
        Robolectric.buildActivity(NFCActivity.class,
            tagIntent("checkout.example/pay?codeContent=outer&scheme=" + nested)).setup();

        assertEquals("inner 3003", lastBroadcast().getStringExtra("nfc_data"));
    }

    @Test
    public void aPaymentLinkOpeningTheLauncherMarksAnNfcLaunch() {
        // A VIEW intent rather than an NFC one, opening the launcher directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://demowallet.test/TOUCH/77?codeContent=cold-4004"));
        Robolectric.buildActivity(MainActivity.class, view).setup();

        assertEquals("cold-4004", lastBroadcast().getStringExtra("nfc_data"));
        assertTrue(NfcIntentHelper.INSTANCE.isLikelyNfcColdLaunch());
        // With no intent given, the answer here comes from the cold-launch mark, as clearing it
        // flips the result to false.
        assertTrue(NfcIntentHelper.INSTANCE.hasNfcSessionOrIntent(null));
        NfcIntentHelper.INSTANCE.clearLikelyNfcColdLaunch();
        assertFalse(NfcIntentHelper.INSTANCE.hasNfcSessionOrIntent(null));
    }

    @Test
    public void pendingDataIsResentAsBehindAndNothingWhenEmpty() {
        // Nothing is pending, so nothing is sent.
        NfcIntentHelper.INSTANCE.sendPendingIfAny(context, true);
        assertNull(lastBroadcast());

        // Left by a read whose broadcast found no listener.
        prefs().edit().putString("nfc_pending_data", "pending-5005").commit();
        // The second argument being true makes the resent broadcast carry nfc_data_behind as true.
        NfcIntentHelper.INSTANCE.sendPendingIfAny(context, true);
        Intent sent = lastBroadcast();
        assertEquals("pending-5005", sent.getStringExtra("nfc_data"));
        assertTrue(sent.getBooleanExtra("nfc_data_behind", false));

        // The same URL again within 8 s is dropped.
        int count = shadowOf(context).getBroadcastIntents().size();
        NfcIntentHelper.INSTANCE.sendPendingIfAny(context, true);
        assertEquals(count, shadowOf(context).getBroadcastIntents().size());
    }

    @Test
    public void aHeldUrlDuringAnAppletSessionCountsAsReadButIsNotSent() {
        String url = "https://pay.acmewallet.test/TOUCH/9?codeContent=held-6006";
        // The hold matches this tag's codeContent, and an applet session is active.
        NfcIntentHelper.INSTANCE.setCoilHold("held-6006");
        ActiveState.setActive(true);

        ActivityController<NFCActivity> page = Robolectric.buildActivity(NFCActivity.class, tagIntent(url)).setup();

        // The read is consumed, so the page finishes, but nothing is stored or broadcast.
        assertTrue(page.get().isFinishing());
        assertNull(prefs().getString("strUrl", null));
        assertNull(lastBroadcast());
        // An applet holds the session, so the launcher is not brought forward.
        assertNull(shadowOf(page.get()).getNextStartedActivity());
    }
}
