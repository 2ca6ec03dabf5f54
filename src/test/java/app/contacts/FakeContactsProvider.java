package app.contacts;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the system's contacts provider, which Robolectric lacks: contacts, raw contacts and
 * data rows in SQLite, one contact per raw contact, every row in a visible group, display photos as
 * files.
 */
public class FakeContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, FILTER = 3, LOOKUP = 4, RAW = 5, PHOTO = 6, DATA = 7,
        PHONES = 8, PHONE = 9, EMAILS = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/filter/*", FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#/display_photo", PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE);
        MATCHER.addURI(a, "data/emails", EMAILS);
    }

    public SQLiteDatabase db;
    /** What Settings.getDefaultAccount answers; null for none. */
    public Account defaultAccount;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER"
            + " DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, lookup TEXT,"
            + " contact_last_updated_timestamp INTEGER, photo_thumb_uri TEXT, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_type TEXT, account_name TEXT, sourceid TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
            + data + ", data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, 1 AS in_visible_group"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (sortOrder != null) {
            sortOrder = sortOrder.replace(" COLLATE UNICODE", "");
        }
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, args, null, null, sortOrder);
            case CONTACT:
                return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case FILTER:
                return db.query("contacts", projection, and("display_name LIKE ?", selection),
                    plus("%" + uri.getLastPathSegment() + "%", args), null, null, sortOrder);
            case LOOKUP:
                return db.query("contacts", projection, "lookup = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case RAW:
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, args, null, null, sortOrder);
            case PHONES:
            case EMAILS:
                String mimeType = MATCHER.match(uri) == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                return db.query("view_data", projection, and("mimetype = ?", selection), plus(mimeType, args), null, null, sortOrder);
            case PHONE:
                return db.query("view_data", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW:
                ContentValues contact = new ContentValues();
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                long contactId = db.insertOrThrow("contacts", null, contact);
                contact.clear();
                contact.put("lookup", "lookup" + contactId);
                db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
                values.put("contact_id", contactId);
                return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, values));
            case DATA:
                long id = db.insertOrThrow("data", null, values);
                // The display name follows the structured name, as the system provider's does.
                db.execSQL("UPDATE contacts SET display_name = (SELECT trim(ifnull(data2, '') || ' ' || ifnull(data3, ''))"
                    + " FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = ?)"
                    + " WHERE _id = (SELECT contact_id FROM view_data WHERE _id = ?)",
                    new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id});
                return ContentUris.withAppendedId(uri, id);
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                return db.update("contacts", values, "_id = ?", new String[]{uri.getLastPathSegment()});
            case DATA:
                return db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + where(selection) + ")", args);
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                return deleteRawContacts("contact_id = ?", new String[]{uri.getLastPathSegment()});
            case RAW:
                return deleteRawContacts(selection, args);
            case DATA:
                return db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where(selection) + ")", args);
            case PHOTO:
                return photoFile(uri).delete() ? 1 : 0;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private int deleteRawContacts(String selection, String[] args) {
        String rows = "SELECT _id FROM raw_contacts WHERE " + where(selection);
        db.delete("data", "raw_contact_id IN (" + rows + ")", args);
        int count = db.delete("raw_contacts", where(selection), args);
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        result.putParcelable(ContactsContract.Settings.KEY_DEFAULT_ACCOUNT, defaultAccount);
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(photoFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The display photo written for a raw contact: a file named after it. */
    public File photoFile(Uri uri) {
        return new File(getContext().getCacheDir(), "display_photo_" + uri.getPathSegments().get(1));
    }

    /** Runs a query on the provider's own tables, for tests to check what was stored. */
    public List<String> column(String sql, Object... args) {
        String[] text = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = String.valueOf(args[i]);
        }
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, text)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String where(String selection) {
        return selection == null ? "1" : selection;
    }

    private static String and(String clause, String selection) {
        return selection == null ? clause : clause + " AND (" + selection + ")";
    }

    private static String[] plus(String first, String[] args) {
        List<String> all = new ArrayList<>();
        all.add(first);
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[0]);
    }
}
