/*
 * Exercises the yy_blocked_numbers channel against the blocked-number provider that
 * AppHarness.start registers. Numbers are added, listed with their E.164 forms, checked and
 * unblocked. Some rows are written straight into the provider to check how listing reads them.
 * Other tests cover argument errors, which come back as flutter_contacts_error with the method
 * name, as well as the provider being absent, the settings screen and unknown methods. Each test
 * gets a fresh harness from setUp.
 */
package blockednumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.BlockedNumberContract;

import com.obsavel.app.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The yy_blocked_numbers channel, as MainActivity registers it, over the system's blocked-number provider (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumbersPluginTest {
    private static final String CHANNEL = "yy_blocked_numbers";
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    /** The listed entries as "number e164Number". */
    private List<String> listed() {
        // Each listed map is flattened into one string, so the order, the raw number and the E.164
        // form are all compared in one list, and a missing E.164 value shows as "null".
        List<String> entries = new ArrayList<>();
        for (Object entry : (List<?>) app.call(CHANNEL, "getBlockedNumbers", null).value) {
            entries.add(((Map<?, ?>) entry).get("number") + " " + ((Map<?, ?>) entry).get("e164Number"));
        }
        return entries;
    }

    @Test
    public void threeNumbersAreBlockedListedWithTheirE164FormsCheckedAndOneUnblocked() {
        AppHarness.Reply added = app.call(CHANNEL, "addBlockedNumbers",
            Collections.singletonMap("numbers", Arrays.asList("(650) 253-0000", "+44 20 7946 0958", "*31#")));
        assertTrue(added.done);
        assertNull(added.errorCode);

        // A number with no E.164 form is stored as it was given.
        assertEquals(Arrays.asList("(650) 253-0000 +16502530000", "+44 20 7946 0958 +442079460958", "*31# null"), listed());
        // The query uses the E.164 form, not the raw text that was stored.
        assertEquals(true, app.call(CHANNEL, "isNumberBlocked", Collections.singletonMap("number", "+16502530000")).value);
        assertEquals(false, app.call(CHANNEL, "isNumberBlocked", Collections.singletonMap("number", "+16502530001")).value);

        // "555" was never blocked, and unblocking it still gives no error.
        assertNull(app.call(CHANNEL, "unblockNumbers", Collections.singletonMap("numbers", Arrays.asList("*31#", "555"))).errorCode);
        assertEquals(Arrays.asList("(650) 253-0000 +16502530000", "+44 20 7946 0958 +442079460958"), listed());
    }

    @Test
    public void addWithoutNumbersFailsWithTheMethodNameAndSkipsEntriesThatAreNotText() {
        AppHarness.Reply reply = app.call(CHANNEL, "addBlockedNumbers", Collections.emptyMap());
        // A call with no "numbers" key fails as a whole.
        assertEquals("flutter_contacts_error", reply.errorCode);
        assertTrue(reply.errorMessage.startsWith("Failed to handle addBlockedNumbers: "));

        // The Integer 7 is skipped rather than failing the call, so only "*31#" is stored.
        app.call(CHANNEL, "addBlockedNumbers", Collections.singletonMap("numbers", Arrays.asList(7, "*31#")));
        assertEquals(Collections.singletonList("*31# null"), listed());
    }

    @Test
    public void getFallsBackToTheE164FormAndSkipsEmptyRows() {
        // This row has only the E.164 column and no raw number.
        ContentValues e164Only = new ContentValues();
        e164Only.put(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER, "+16502530001");
        RuntimeEnvironment.getApplication().getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, e164Only);
        // An empty row, which listing must skip.
        RuntimeEnvironment.getApplication().getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, new ContentValues());

        // The E.164-only row lists that value as its number too, and the empty row is gone.
        assertEquals(Collections.singletonList("+16502530001 +16502530001"), listed());
    }

    @Test
    public void isNumberBlockedNeedsANumber() {
        AppHarness.Reply missing = app.call(CHANNEL, "isNumberBlocked", Collections.emptyMap());
        assertEquals("flutter_contacts_error", missing.errorCode);
        assertTrue(missing.errorMessage.startsWith("Failed to handle isNumberBlocked"));
    }

    @Test
    public void canBlockNumbersAnswersFalseOnADeviceWithoutTheProvider() {
        assertEquals(true, app.call(CHANNEL, "canBlockNumbers", null).value);
        // Registering a null provider under the authority leaves the resolver with no provider,
        // which canBlockNumbers reports as false.
        ShadowContentResolver.registerProviderInternal(BlockedNumberContract.AUTHORITY, null);
        assertEquals(false, app.call(CHANNEL, "canBlockNumbers", null).value);
    }

    @Test
    public void openDefaultAppsSettingsStartsTheSettingsScreen() {
        AppHarness.Reply reply = app.call(CHANNEL, "openDefaultAppsSettings", null);

        // The call answers done with no error once the settings activity has been started.
        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertTrue(app.call(CHANNEL, "blockEverything", null).notImplemented);
        // A known method on the same channel is answered as usual, so the first check is not
        // caused by the channel being absent.
        assertFalse(app.call(CHANNEL, "getBlockedNumbers", null).notImplemented);
    }
}
