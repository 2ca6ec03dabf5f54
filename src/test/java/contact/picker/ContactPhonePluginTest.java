package contact.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.contacts.FakeContactsProvider;

import com.obsavel.app.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** yy_contact.pickContactPhone as MainActivity registers it; the system picker's answer is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhonePluginTest {
    private static final String CHANNEL = "yy_contact";
    private AppHarness app;
    private ShadowActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        app = AppHarness.start();
        activity = shadowOf(app.controller.get());
    }

    /** Starts a pick without waiting: the reply comes when the picker answers. */
    private AppHarness.Reply startPick() {
        AppHarness.Reply reply = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new io.flutter.plugin.common.MethodCall("pickContactPhone", null), reply);
        return reply;
    }

    @Test
    public void pickContactPhoneAnswersThePickedNumberTrimmed() {
        ContentValues raw = new ContentValues();
        long rawId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, rawId);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "  555-0100 ");
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, phone);

        AppHarness.Reply reply = startPick();
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());
        assertFalse(reply.done);

        activity.receiveResult(pick.intent, Activity.RESULT_OK,
            new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, ContentUris.parseId(row))));

        assertTrue(reply.done);
        assertEquals("555-0100", reply.value);
    }

    @Test
    public void aSecondPickWhileOneIsOpenFailsAndACancelAnswersNull() {
        AppHarness.Reply first = startPick();
        AppHarness.Reply second = startPick();
        assertEquals("-1", second.errorCode);

        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.done);
        assertNull(first.value);
        assertNull(first.errorCode);
    }

    @Test
    public void pickingFailsWhenTheActivityIsFinishing() {
        app.controller.get().finish();

        assertEquals("-1", app.call(CHANNEL, "pickContactPhone", null).errorCode);
    }
}
