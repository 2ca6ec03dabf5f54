/*
 * Drives the contacts channel, plus one PritaVo call, end to end through AppHarness. The harness
 * sends a method call with its argument map and returns a Reply holding the value, the error code
 * and message, and the done and notImplemented flags. The seed helper writes contacts straight
 * into the contacts provider without the plugin; the values helper reads single columns straight
 * back out. Between them, each test checks what the plugin wrote as well as what it answered. args
 * builds the argument maps from alternating keys and values.
 */
package app.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obsavel.app.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The yy_contacts and yy_pritavo channels, as MainActivity registers them, over the system's contacts provider (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {
    private static final String CHANNEL = "yy_contacts";
    private AppHarness app;

    @Before
    public void setUp() {
        // Each test starts its own harness before any call.
        app = AppHarness.start();
    }

    /** One column of the rows of a table ("contacts", "raw_contacts" or "data") that a selection picks, as text. */
    private static List<String> values(String table, String column, String selection, Object... args) {
        // Selection arguments must be strings, so a long id such as 5 is passed as "5".
        String[] text = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = String.valueOf(args[i]);
        }
        List<String> values = new ArrayList<>();
        // The table name is appended to the provider's authority URI, and only the one asked-for
        // column is projected, so it is read as column 0.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
            Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table), new String[]{column}, selection, text, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads the whole stream, as used for a raw contact's display photo.
            return in.readAllBytes();
        }
    }

    /** Stores a contact the way the system would hold it; returns its contact id. */
    private long seed(String accountType, String given, String family, String... phones) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        // A null account type also leaves the account name null, giving a raw contact with no
        // account; otherwise the name is derived from the type.
        raw.put(RawContacts.ACCOUNT_NAME, accountType == null ? null : "me@" + accountType);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, name);
        for (String number : phones) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, rawId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_WORK);
            resolver.insert(Data.CONTENT_URI, phone);
        }
        // The provider assigns the contact id to the new raw contact, so it is read back from
        // raw_contacts.
        return Long.parseLong(values("raw_contacts", "contact_id", "_id = ?", rawId).get(0));
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate; an odd count would fail at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<?> list(AppHarness.Reply reply) {
        // Fails with the reply's error message whenever an error code came back.
        assertNull(reply.errorMessage, reply.errorCode);
        return (List<?>) reply.value;
    }

    private static List<String> names(List<?> contacts) {
        List<String> names = new ArrayList<>();
        for (Object contact : contacts) {
            names.add((String) ((Map<?, ?>) contact).get("displayName"));
        }
        return names;
    }

    private static String firstPhone(Object contact) {
        // Returns the number of the first phone in the contact's phones list.
        return (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) contact).get("phones")).get(0)).get("number");
    }

    /**
     * Walks a contact through the whole channel: insert, list, filter, fetch, update and delete.
     */
    @Test
    public void twoContactsAreInsertedListedFilteredFetchedUpdatedAndOneDeleted() {
        Map<String, Object> account = args("type", "local", "name", "me");
        String zoe = (String) app.call(CHANNEL, "insertContact", args("account", account, "contact", args(
            "name", args("givenName", "Zoe", "familyName", "Zed"),
            "phones", Collections.singletonList(args("number", "555-0100", "phoneType", args("type", "work")))))).value;
        String ann = (String) app.call(CHANNEL, "insertContact", args("account", account, "contact", args(
            "name", args("givenName", "Ann", "familyName", "Able")))).value;

        List<?> listed = list(app.call(CHANNEL, "getContacts", args("properties", Arrays.asList("name", "phone"))));
        // The contact inserted second is listed first, so listing follows display name, not
        // insertion order.
        assertEquals(Arrays.asList("Ann Able", "Zoe Zed"), names(listed));
        // Index 1 is the first contact inserted, with its structured name and phones present
        // because both properties were asked for.
        assertEquals("Zoe", ((Map<?, ?>) ((Map<?, ?>) listed.get(1)).get("name")).get("givenName"));
        assertEquals("555-0100", firstPhone(listed.get(1)));
        // A lowercase name filter still matches the capitalised name.
        assertEquals(Collections.singletonList("Zoe Zed"), names(list(app.call(CHANNEL, "getContacts", args("filter", args("name", "zoe"))))));

        // Copied into a HashMap so the phones can be replaced before the map is sent back.
        Map<String, Object> read = new HashMap<>((Map<String, Object>) app.call(CHANNEL, "getContact",
            args("id", zoe, "properties", Arrays.asList("name", "phone"))).value);
        assertEquals("555-0100", firstPhone(read));
        read.put("phones", Collections.singletonList(args("number", "555-0199")));
        // Replacing the phones list with one new number replaces the stored number, as the next
        // fetch shows.
        assertNull(app.call(CHANNEL, "updateContacts", args("contacts", Collections.singletonList(read))).errorCode);
        assertEquals("555-0199", firstPhone(app.call(CHANNEL, "getContact", args("id", zoe, "properties", Arrays.asList("phone"))).value));

        assertNull(app.call(CHANNEL, "deleteContact", args("id", ann)).errorCode);
        // With no arguments getContacts lists everything, and only the contact that was not
        // deleted is left.
        assertEquals(Collections.singletonList("Zoe Zed"), names(list(app.call(CHANNEL, "getContacts", args()))));
    }

    /**
     * The three contacts are seeded directly, one of them in an account and two without any.
     */
    @Test
    public void getContactsFiltersByNameAndAccountAndLimits() {
        seed(null, "Zoe", "Zed");
        seed("work.example", "Ann", "Able");
        seed(null, "Bob", "Best");

        assertEquals(1, list(app.call(CHANNEL, "getContacts", args("filter", args("name", "zoe")))).size());
        // A filter that matches nothing gives an empty list, not an error.
        assertEquals(0, list(app.call(CHANNEL, "getContacts", args("filter", args("name", "nobody")))).size());
        // The limit caps the three contacts at two.
        assertEquals(2, list(app.call(CHANNEL, "getContacts", args("limit", 2))).size());
        // Filtering by account type and name keeps only the contact seeded in that account;
        // contacts with no account are left out.
        List<?> inAccount = list(app.call(CHANNEL, "getContacts",
            args("account", args("type", "work.example", "name", "me@work.example"))));
        assertEquals(1, inAccount.size());
        assertEquals("Ann Able", ((Map<?, ?>) inAccount.get(0)).get("displayName"));
    }

    /**
     * Checks that the photoThumbnail property is served from the contact's PHOTO_THUMBNAIL_URI.
     */
    @Test
    public void getContactsWithOnlyThePhotoReadsTheThumbnailUri() throws Exception {
        long id = seed(null, "Ann", "Able");
        // The two bytes are written under raw contact 1's display photo, and that URI is then
        // stored on the contact as its thumbnail URI.
        Uri thumbnail = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, 1), "display_photo");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (OutputStream out = resolver.openOutputStream(thumbnail)) {
            out.write(new byte[]{7, 7});
        }
        ContentValues thumb = new ContentValues();
        thumb.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, thumbnail.toString());
        resolver.update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), thumb, null, null);

        Map<?, ?> ann = (Map<?, ?>) list(app.call(CHANNEL, "getContacts", args("properties", Arrays.asList("photoThumbnail")))).get(0);

        // The thumbnail bytes in the reply are the ones read through that URI.
        assertArrayEquals(new byte[]{7, 7}, (byte[]) ((Map<?, ?>) ann.get("photo")).get("thumbnail"));
    }

    @Test
    public void getContactFindsOneByIdOrLookupKeyAndReportsAMissingOne() {
        long id = seed(null, "Ann", "Able", "555-0200");

        AppHarness.Reply byId = app.call(CHANNEL, "getContact", args("id", String.valueOf(id), "properties", Arrays.asList("phone")));
        assertEquals("555-0200", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) byId.value).get("phones")).get(0)).get("number"));
        // With lookup set to true the id is taken as a lookup key; "lookup" plus the contact id is
        // the key this provider gives, as the identifiers test also checks.
        AppHarness.Reply byLookup = app.call(CHANNEL, "getContact", args("id", "lookup" + id, "lookup", true));
        assertEquals(String.valueOf(id), ((Map<?, ?>) byLookup.value).get("id"));

        // An id with no contact behind it gives an error, not a null value.
        AppHarness.Reply missing = app.call(CHANNEL, "getContact", args("id", "999"));
        assertEquals("flutter_contacts_error", missing.errorCode);
        assertEquals("Contact with ID 999 not found", missing.errorMessage);
    }

    /**
     * Checks that an inserted contact's name, phone type, starred flag and photo all reach the
     * provider rows.
     */
    @Test
    public void insertContactWritesItsRowsStarredAndPhoto() throws Exception {
        Map<String, Object> contact = args(
            "name", args("givenName", "Ann", "familyName", "Able"),
            "phones", Collections.singletonList(args("number", "555-0100", "phoneType", args("type", "work"))),
            "android", args("starred", true),
            "photo", args("thumbnail", new byte[]{1, 2, 3}));

        AppHarness.Reply reply = app.call(CHANNEL, "insertContact", args("contact", contact,
            "account", args("type", "work.example", "name", "me@work.example")));

        assertNull(reply.errorMessage);
        String id = (String) reply.value;
        // The display name is the given and family names joined by a space.
        assertEquals(Collections.singletonList("Ann Able"), values("contacts", "display_name", "_id = ?", id));
        // The provider stores starred as the integer 1, which reads back as the text "1".
        assertEquals(Collections.singletonList("1"), values("contacts", "starred", "_id = ?", id));
        // data2 is the phone row's type column, and the work type maps to Phone.TYPE_WORK.
        assertEquals(Collections.singletonList(String.valueOf(Phone.TYPE_WORK)),
            values("data", "data2", "contact_id = ? AND data1 = '555-0100'", id));
        // The raw contact is picked out by the account the insert named.
        String rawId = values("raw_contacts", "_id", "contact_id = ? AND account_type = 'work.example'", id).get(0);
        Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(rawId)), "display_photo");
        // The thumbnail bytes passed in are stored as the raw contact's display photo unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, read(photo));
    }

    /**
     * Checks that a contact inserted without an account lands in the default account set on the
     * harness.
     */
    @Test
    public void insertContactWithoutAnAccountTakesTheSettingsDefault() {
        app.contacts.defaultAccount = new Account("me@home.example", "home.example");

        String id = (String) app.call(CHANNEL, "insertContact", args("contact", args("displayName", "x"))).value;

        assertEquals(Collections.singletonList("home.example"),
            values("raw_contacts", "account_type", "contact_id = ?", id));
    }

    /**
     * Checks that ids come back one per contact, in input order, when the rows are large enough to
     * need several batches.
     */
    @Test
    public void insertContactsReturnsTheNewIdsInOrderAcrossBatches() {
        List<Object> phones = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            // 150 phones on each of two contacts produce many data rows for a single call.
            phones.add(args("number", "555-" + i));
        }
        List<Object> contacts = Arrays.asList(
            args("name", args("givenName", "Ann"), "phones", phones),
            args("name", args("givenName", "Bob"), "phones", phones),
            args("name", args("givenName", "Cy")));

        List<?> ids = list(app.call(CHANNEL, "insertContacts", args("contacts", contacts)));

        assertEquals(3, ids.size());
        // The second id belongs to the second contact, showing the order survived the batching.
        assertEquals(Collections.singletonList("Bob"), values("contacts", "display_name", "_id = ?", ids.get(1)));
        // All 150 phone rows of the second contact were written.
        assertEquals(150, values("data", "_id", "contact_id = ? AND mimetype = ?", ids.get(1), Phone.CONTENT_ITEM_TYPE).size());
        assertEquals(Collections.singletonList("Cy"), values("contacts", "display_name", "_id = ?", ids.get(2)));
    }

    /**
     * Checks that an update edits one phone, drops another, adds a third, sets starred and writes
     * a full-size photo.
     */
    @Test
    public void updateContactsWritesTheChangedFieldsAndPhoto() throws Exception {
        long id = seed(null, "Ann", "Able", "555-0100", "555-0200");
        Map<String, Object> read = new HashMap<>((Map<String, Object>) app.call(CHANNEL, "getContact",
            args("id", String.valueOf(id), "properties", Arrays.asList("phone", "favorite"))).value);
        List<Object> phones = new ArrayList<>((List<?>) read.get("phones"));
        Map<String, Object> first = new HashMap<>((Map<String, Object>) phones.get(0));
        first.put("number", "555-0199");
        phones.set(0, first);
        phones.remove(1);
        phones.add(args("number", "555-0300"));
        read.put("phones", phones);
        read.put("android", args("starred", true));
        read.put("photo", args("fullSize", new byte[]{9}));

        AppHarness.Reply reply = app.call(CHANNEL, "updateContacts", args("contacts", Collections.singletonList(read)));

        // done shows the reply was delivered at all, before its contents are checked.
        assertTrue(reply.done);
        assertNull(reply.errorMessage);
        // Exactly the edited number and the added one are left, in that order; the removed phone's
        // row is gone.
        assertEquals(Arrays.asList("555-0199", "555-0300"),
            values("data", "data1", "contact_id = ? AND mimetype = ?", id, Phone.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("1"), values("contacts", "starred", "_id = ?", id));
        String rawId = values("raw_contacts", "_id", "contact_id = ?", id).get(0);
        Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(rawId)), "display_photo");
        // The fullSize bytes become the raw contact's display photo.
        assertArrayEquals(new byte[]{9}, read(photo));
    }

    /**
     * Checks that an update fails when a contact id has no raw contact behind it.
     */
    @Test
    public void updateContactsNeedsARawContactForEachId() {
        AppHarness.Reply reply = app.call(CHANNEL, "updateContacts",
            args("contacts", Collections.singletonList(args("id", "42"))));

        assertEquals("flutter_contacts_error", reply.errorCode);
        // The error message lists the ids that had no raw contacts.
        assertEquals("No raw contacts found for contact(s): 42", reply.errorMessage);
    }

    /**
     * Checks the stored type codes of each data kind and that reading them back gives the same
     * type maps.
     */
    @Test
    public void eachKindWritesAndReadsItsOwnTypeCodes() {
        Map<String, Object> contact = args(
            "phones", Collections.singletonList(args("number", "1", "phoneType", args("type", "custom", "label", "Boat"))),
            "emails", Collections.singletonList(args("address", "a@b.c", "emailType", args("type", "mobile"))),
            "addresses", Collections.singletonList(args("city", "Oslo", "addressType", args("type", "work"))),
            "events", Collections.singletonList(args("year", 1990, "month", 5, "day", 7, "eventType", args("type", "birthday"))));
        String id = (String) app.call(CHANNEL, "insertContact", args("contact", contact)).value;

        // A custom phone type is stored as 0, and its label goes into data3, as the next assertion
        // shows.
        assertEquals(Collections.singletonList("0"), values("data", "data2", "contact_id = ? AND mimetype = ?", id, Phone.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("Boat"), values("data", "data3", "contact_id = ? AND mimetype = ?", id, Phone.CONTENT_ITEM_TYPE));
        // The mobile email type is stored as 4.
        assertEquals(Collections.singletonList("4"), values("data", "data2", "contact_id = ? AND data1 = 'a@b.c'", id));
        // The city is stored in data7, and the work address type as 2.
        assertEquals(Collections.singletonList("2"), values("data", "data2", "contact_id = ? AND data7 = 'Oslo'", id));
        // The event date is stored zero-padded as year-month-day, and the birthday type as 3.
        assertEquals(Collections.singletonList("1990-05-07"), values("data", "data1", "contact_id = ? AND mimetype = ?",
            id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("3"), values("data", "data2", "contact_id = ? AND mimetype = ?",
            id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));

        Map<?, ?> read = (Map<?, ?>) app.call(CHANNEL, "getContact",
            args("id", id, "properties", Arrays.asList("phone", "email", "address", "event"))).value;
        // The custom type reads back together with its label.
        assertEquals(args("type", "custom", "label", "Boat"), ((Map<?, ?>) ((List<?>) read.get("phones")).get(0)).get("phoneType"));
        assertEquals(args("type", "mobile"), ((Map<?, ?>) ((List<?>) read.get("emails")).get(0)).get("emailType"));
        assertEquals(args("type", "work"), ((Map<?, ?>) ((List<?>) read.get("addresses")).get(0)).get("addressType"));
        // The year reads back as an integer.
        assertEquals(1990, ((Map<?, ?>) ((List<?>) read.get("events")).get(0)).get("year"));
    }

    /**
     * Checks that an event saved while the default locale is Persian, whose digits differ from
     * ASCII, still reads back with year 1990.
     */
    @Test
    public void eventsSavedUnderALocaleWithOtherDigitsAreReadBack() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            String id = (String) app.call(CHANNEL, "insertContact", args("contact", args("name", args("givenName", "Ann"),
                "events", Collections.singletonList(args("year", 1990, "month", 5, "day", 7, "eventType", args("type", "birthday")))))).value;
            Map<?, ?> read = (Map<?, ?>) app.call(CHANNEL, "getContact",
                args("id", id, "properties", Collections.singletonList("event"))).value;
            assertEquals(1990, ((Map<?, ?>) ((List<?>) read.get("events")).get(0)).get("year"));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests are
            // unaffected.
            Locale.setDefault(locale);
        }
    }

    /**
     * Checks that the identifiers property gives the contact's lookup key and its raw contacts
     * with their accounts.
     */
    @Test
    public void getContactWithIdentifiersListsItsRawContactsAndLookupKey() {
        long id = seed("work.example", "Ann", "Able");

        Map<?, ?> android = (Map<?, ?>) ((Map<?, ?>) app.call(CHANNEL, "getContact",
            args("id", String.valueOf(id), "properties", Arrays.asList("identifiers"))).value).get("android");

        assertEquals("lookup" + id, android.get("lookupKey"));
        Map<?, ?> raw = (Map<?, ?>) ((List<?>) android.get("rawContacts")).get(0);
        // The raw contact's account comes back as a map of its type and name.
        assertEquals(args("type", "work.example", "name", "me@work.example"), raw.get("account"));
    }

    /**
     * Checks that an update writes only the fields the contact was fetched with.
     */
    @Test
    public void updateContactsWritesOnlyTheFieldsTheContactWasReadWith() {
        long id = seed(null, "Ann", "Able", "555-0100");
        Map<String, Object> read = new HashMap<>((Map<String, Object>) app.call(CHANNEL, "getContact",
            args("id", String.valueOf(id), "properties", Arrays.asList("phone"))).value);
        // The name was not among the fetched properties, so this change is ignored; the display
        // name check below proves it.
        read.put("name", args("givenName", "Changed"));
        // Phones were fetched, so an empty list deletes all of the contact's phone rows.
        read.put("phones", Collections.emptyList());

        assertNull(app.call(CHANNEL, "updateContacts", args("contacts", Collections.singletonList(read))).errorCode);

        assertEquals(Collections.singletonList("Ann Able"), values("contacts", "display_name", "_id = ?", id));
        assertEquals(0, values("data", "_id", "contact_id = ? AND mimetype = ?", id, Phone.CONTENT_ITEM_TYPE).size());
    }

    /**
     * Checks that removing the photo key from a fetched contact deletes its photo on update.
     */
    @Test
    public void updateContactsClearsAPhotoTheContactNoLongerHas() {
        long id = seed(null, "Ann", "Able");
        String rawId = values("raw_contacts", "_id", "contact_id = ?", id).get(0);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, Long.parseLong(rawId));
        photo.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, new byte[]{5});
        // The photo row goes straight into the provider, so the fetch below has a photo to return.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, photo);
        Map<String, Object> read = new HashMap<>((Map<String, Object>) app.call(CHANNEL, "getContact",
            args("id", String.valueOf(id), "properties", Arrays.asList("photoThumbnail", "name"))).value);
        assertArrayEquals(new byte[]{5}, (byte[]) ((Map<?, ?>) read.get("photo")).get("thumbnail"));
        // The photo was among the fetched properties, so leaving it out of the update means there
        // is no photo.
        read.remove("photo");

        assertNull(app.call(CHANNEL, "updateContacts", args("contacts", Collections.singletonList(read))).errorCode);

        // The count covers photo rows of every contact, and none are left.
        assertEquals(0, values("data", "_id", "mimetype = ?", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).size());
    }

    /**
     * Checks that deleteContacts removes each contact whose id is text and skips an id that is
     * not.
     */
    @Test
    public void deleteContactsRemovesEachAndSkipsIdsThatAreNotText() {
        long bob = seed(null, "Bob", "Best", "555-0100");
        long cy = seed(null, "Cy", "Cole");

        // The integer 7 sits between two text ids and causes no error.
        AppHarness.Reply many = app.call(CHANNEL, "deleteContacts", args("ids", Arrays.asList(String.valueOf(bob), 7, String.valueOf(cy))));
        assertNull(many.errorCode);
        // A null selection lists every contact, so none are left.
        assertEquals(Collections.emptyList(), values("contacts", "_id", null));
        // The deleted contact's phone rows are gone as well.
        assertEquals(0, values("data", "_id", "data1 = '555-0100'").size());
    }

    /**
     * Checks that PritaVo's get lists contacts the way getContacts does and that put is not
     * implemented.
     */
    @Test
    public void pritaVoGetListsTheContacts() {
        seed(null, "Ann", "Able");

        List<?> contacts = list(app.call("yy_pritavo", "get", args("properties", Arrays.asList("name"))));

        assertEquals("Ann Able", ((Map<?, ?>) contacts.get(0)).get("displayName"));
        // notImplemented marks a method the PritaVo dispatcher does not handle.
        assertTrue(app.call("yy_pritavo", "put", null).notImplemented);
    }
}
