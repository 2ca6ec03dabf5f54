// Stand-in for the system's contacts provider (com.android.contacts), which Robolectric lacks: the
// launcher's start (AppHarness.start, which the tests share) registers it, as the system has it.
package systemproviders;

import static systemproviders.Rows.and;
import static systemproviders.Rows.cursor;
import static systemproviders.Rows.plus;
import static systemproviders.Rows.select;
import static systemproviders.Rows.sort;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contacts (`contacts`, by id, `filter` and `lookup`), raw contacts and data rows (`data`,
 * `data/phones`, `data/emails`) held in lists: one contact per raw contact, every row in a visible
 * group, the display name following the structured name; batches with back-references (the
 * platform's applyBatch); `queryDefaultAccount` answered from {@link #defaultAccount}; display
 * photos as files.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, FILTER = 3, LOOKUP = 4, RAW = 5, PHOTO = 6, DATA = 7,
        PHONES = 8, PHONE = 9, EMAILS = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] CONTACT_COLUMNS = {"_id", "display_name", "starred", "custom_ringtone",
        "send_to_voicemail", "lookup", "contact_last_updated_timestamp", "photo_thumb_uri", "in_visible_group"};
    private static final String[] DATA_COLUMNS = {"_id", "raw_contact_id", "contact_id", "mimetype", "data1", "data2",
        "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15", "in_visible_group"};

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

    private final List<Map<String, Object>> contacts = new ArrayList<>();
    private final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private long nextId = 1;
    /** The account the system's settings name as the default (what Settings.getDefaultAccount answers); null for none. */
    public Account defaultAccount;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The data rows as the provider shows them: each with its contact and group. */
    private List<Map<String, Object>> dataView() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : data) {
            Map<String, Object> shown = new LinkedHashMap<>(row);
            shown.put("contact_id", row(rawContacts, ((Number) row.get("raw_contact_id")).longValue()).get("contact_id"));
            shown.put("in_visible_group", 1);
            rows.add(shown);
        }
        return rows;
    }

    private static Map<String, Object> row(List<Map<String, Object>> table, long id) {
        for (Map<String, Object> row : table) {
            if (Objects.equals(row.get("_id"), id)) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return cursor(projection, CONTACT_COLUMNS, sort(select(contacts, selection, args), sortOrder));
            case CONTACT:
                // The caller's selection and sort order are dropped for a single contact; the
                // system's provider applies them along with the id.
                return cursor(projection, CONTACT_COLUMNS, select(contacts, "_id = ?", new String[]{id}));
            case FILTER:
                // Any substring of the display name matches here; the system's provider matches
                // the filter against name words by prefix and also against phone numbers and email
                // addresses.
                return cursor(projection, CONTACT_COLUMNS, sort(select(contacts, and("display_name LIKE ?", selection),
                    plus("%" + id + "%", args)), sortOrder));
            case LOOKUP:
                return cursor(projection, CONTACT_COLUMNS, select(contacts, "lookup = ?", new String[]{id}));
            case RAW:
                return cursor(projection, null, select(rawContacts, selection, args));
            case DATA:
                return cursor(projection, DATA_COLUMNS, select(dataView(), selection, args));
            case PHONES:
            case EMAILS:
                String mimeType = MATCHER.match(uri) == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                return cursor(projection, DATA_COLUMNS, select(dataView(), and("mimetype = ?", selection), plus(mimeType, args)));
            case PHONE:
                return cursor(projection, DATA_COLUMNS, select(dataView(), "_id = ?", new String[]{id}));
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            row.put(value.getKey(), value.getValue());
        }
        long id = nextId++;
        row.put("_id", id);
        switch (MATCHER.match(uri)) {
            case RAW:
                Map<String, Object> contact = new LinkedHashMap<>();
                long contactId = nextId++;
                contact.put("_id", contactId);
                contact.put("starred", 0);
                contact.put("send_to_voicemail", 0);
                // The lookup key here is made only from the contact id; the system's provider
                // derives it from the contact's raw contacts, so that a lookup still finds the
                // contact after aggregation changes.
                contact.put("lookup", "lookup" + contactId);
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                contact.put("in_visible_group", 1);
                contacts.add(contact);
                row.put("contact_id", contactId);
                rawContacts.add(row);
                break;
            case DATA:
                data.add(row);
                // Only the given and family names make up the display name here; the system's
                // provider prefers a display name written in data1 and also uses prefix, middle
                // name and suffix.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.get("mimetype"))) {
                    // The display name follows the structured name, as the system provider's does.
                    String name = (Objects.toString(row.get("data2"), "") + " " + Objects.toString(row.get("data3"), "")).trim();
                    long rawId = ((Number) row.get("raw_contact_id")).longValue();
                    row(contacts, ((Number) row(rawContacts, rawId).get("contact_id")).longValue()).put("display_name", name);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Map<String, Object>> rows;
        switch (MATCHER.match(uri)) {
            case CONTACT:
                rows = select(contacts, "_id = ?", new String[]{uri.getLastPathSegment()});
                break;
            case DATA:
                rows = new ArrayList<>();
                for (Map<String, Object> shown : select(dataView(), selection, args)) {
                    rows.add(dataRow(shown.get("_id")));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> value : values.valueSet()) {
                row.put(value.getKey(), value.getValue());
            }
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                return deleteRawContacts(select(rawContacts, "contact_id = ?", new String[]{uri.getLastPathSegment()}));
            case RAW:
                return deleteRawContacts(select(rawContacts, selection, args));
            case DATA:
                List<Map<String, Object>> rows = select(dataView(), selection, args);
                for (Map<String, Object> shown : rows) {
                    data.remove(dataRow(shown.get("_id")));
                }
                return rows.size();
            case PHOTO:
                return photoFile(uri).delete() ? 1 : 0;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private int deleteRawContacts(List<Map<String, Object>> rows) {
        for (Map<String, Object> raw : rows) {
            data.removeIf(row -> Objects.equals(row.get("raw_contact_id"), raw.get("_id")));
            rawContacts.remove(raw);
        }
        contacts.removeIf(contact -> rawContacts.stream().noneMatch(raw -> Objects.equals(raw.get("contact_id"), contact.get("_id"))));
        return rows.size();
    }

    private Map<String, Object> dataRow(Object id) {
        for (Map<String, Object> row : data) {
            if (Objects.equals(row.get("_id"), id)) {
                return row;
            }
        }
        throw new IllegalStateException("no data row " + id);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // Every method gets the default account here, whatever its name; the system's provider
        // answers only the methods it knows.
        result.putParcelable(ContactsContract.Settings.KEY_DEFAULT_ACCOUNT, defaultAccount);
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(photoFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The display photo written for a raw contact: a file named after it. */
    private File photoFile(Uri uri) {
        return new File(getContext().getCacheDir(), "display_photo_" + uri.getPathSegments().get(1));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any uri, whereas the system's provider names the types of
        // contacts, raw contacts and data rows.
        return null;
    }
}
