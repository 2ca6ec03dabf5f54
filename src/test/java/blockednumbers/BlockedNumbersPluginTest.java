package blockednumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.telephony.TelephonyManager;

import com.obsavel.app.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The yy_blocked_numbers channel, as MainActivity registers it, over a stand-in of the system's provider. */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumbersPluginTest {
    private static final String CHANNEL = "yy_blocked_numbers";
    private FakeBlockedNumberProvider provider;
    private AppHarness app;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(FakeBlockedNumberProvider.class, BlockedNumberContract.AUTHORITY);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("us");
        app = AppHarness.start();
    }

    @Test
    public void addStoresEachNumberWithItsE164Form() {
        AppHarness.Reply reply = app.call(CHANNEL, "addBlockedNumbers",
            Collections.singletonMap("numbers", Arrays.asList("(650) 253-0000", 7, "*31#")));

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals(2, provider.rows.size());
        assertEquals("(650) 253-0000", provider.rows.get(0)[0]);
        assertEquals("+16502530000", provider.rows.get(0)[1]);
        // A number with no E.164 form is stored as it was given.
        assertEquals("*31#", provider.rows.get(1)[0]);
        assertNull(provider.rows.get(1)[1]);
    }

    @Test
    public void addWithoutNumbersFailsWithTheMethodName() {
        AppHarness.Reply reply = app.call(CHANNEL, "addBlockedNumbers", Collections.emptyMap());

        assertEquals("flutter_contacts_error", reply.errorCode);
        assertTrue(reply.errorMessage.startsWith("Failed to handle addBlockedNumbers: "));
    }

    @Test
    public void getListsEveryEntryAndFallsBackToTheE164Form() {
        provider.rows.add(new String[]{"650-253-0000", "+16502530000"});
        provider.rows.add(new String[]{null, "+16502530001"});
        provider.rows.add(new String[]{null, null});

        AppHarness.Reply reply = app.call(CHANNEL, "getBlockedNumbers", null);

        List<?> entries = (List<?>) reply.value;
        assertEquals(2, entries.size());
        assertEquals("650-253-0000", ((Map<?, ?>) entries.get(0)).get("number"));
        assertEquals("+16502530000", ((Map<?, ?>) entries.get(0)).get("e164Number"));
        assertEquals("+16502530001", ((Map<?, ?>) entries.get(1)).get("number"));
    }

    @Test
    public void unblockRemovesEachNumber() {
        provider.rows.add(new String[]{"650-253-0000", "+16502530000"});
        provider.rows.add(new String[]{"650-253-0001", "+16502530001"});

        AppHarness.Reply reply = app.call(CHANNEL, "unblockNumbers",
            Collections.singletonMap("numbers", Arrays.asList("650-253-0000", "555")));

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals(1, provider.rows.size());
        assertEquals("650-253-0001", provider.rows.get(0)[0]);
    }

    @Test
    public void isNumberBlockedAsksTheProviderAndNeedsANumber() {
        provider.rows.add(new String[]{"650-253-0000", "+16502530000"});

        assertEquals(true, app.call(CHANNEL, "isNumberBlocked", Collections.singletonMap("number", "+16502530000")).value);
        assertEquals(false, app.call(CHANNEL, "isNumberBlocked", Collections.singletonMap("number", "555")).value);
        AppHarness.Reply missing = app.call(CHANNEL, "isNumberBlocked", Collections.emptyMap());
        assertEquals("flutter_contacts_error", missing.errorCode);
        assertTrue(missing.errorMessage.startsWith("Failed to handle isNumberBlocked"));
    }

    @Test
    public void canBlockNumbersAnswersFalseWhenTheProviderFails() {
        assertEquals(true, app.call(CHANNEL, "canBlockNumbers", null).value);
        provider.failing = true;
        assertEquals(false, app.call(CHANNEL, "canBlockNumbers", null).value);
    }

    @Test
    public void openDefaultAppsSettingsStartsTheSettingsScreen() {
        AppHarness.Reply reply = app.call(CHANNEL, "openDefaultAppsSettings", null);

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertTrue(app.call(CHANNEL, "blockEverything", null).notImplemented);
        assertFalse(app.call(CHANNEL, "getBlockedNumbers", null).notImplemented);
    }

    /** Stands in for the system's blocked-number provider, which Robolectric lacks. */
    public static class FakeBlockedNumberProvider extends ContentProvider {
        final List<String[]> rows = new ArrayList<>();
        boolean failing;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new String[]{values.getAsString("original_number"), values.getAsString("e164_number")});
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (failing) {
                throw new IllegalStateException("provider down");
            }
            Bundle result = new Bundle();
            if (method.equals(BlockedNumberContract.METHOD_IS_BLOCKED)) {
                boolean blocked = false;
                for (String[] row : rows) {
                    blocked |= arg.equals(row[0]) || arg.equals(row[1]);
                }
                result.putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, blocked);
            } else if (method.equals(BlockedNumberContract.METHOD_UNBLOCK)) {
                int before = rows.size();
                rows.removeIf(row -> arg.equals(row[0]) || arg.equals(row[1]));
                result.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED, before - rows.size());
            } else {
                result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
            }
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
