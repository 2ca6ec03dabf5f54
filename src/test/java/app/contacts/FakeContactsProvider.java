package app.contacts;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the system's contacts provider, which Robolectric lacks: contacts, raw contacts and
 * data rows held in lists (one contact per raw contact, every row in a visible group), the
 * selections the callers write (=, IN, LIKE, IS [NOT] NULL, AND, OR, brackets) with bound
 * arguments, display photos as files. No SQLite, which Robolectric's native runtime lacks on Arm.
 */
public class FakeContactsProvider extends ContentProvider {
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

    public final List<Map<String, Object>> contacts = new ArrayList<>();
    public final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private long nextId = 1;
    /** What Settings.getDefaultAccount answers; null for none. */
    public Account defaultAccount;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The data rows as the provider shows them: each with its contact and group. */
    public List<Map<String, Object>> dataView() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : data) {
            Map<String, Object> shown = new LinkedHashMap<>(row);
            shown.put("contact_id", row("raw_contacts", ((Number) row.get("raw_contact_id")).longValue()).get("contact_id"));
            shown.put("in_visible_group", 1);
            rows.add(shown);
        }
        return rows;
    }

    private List<Map<String, Object>> table(String name) {
        return name.equals("contacts") ? contacts : name.equals("raw_contacts") ? rawContacts : dataView();
    }

    public Map<String, Object> row(String table, long id) {
        for (Map<String, Object> row : table(table)) {
            if (Objects.equals(row.get("_id"), id)) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + id + " in " + table);
    }

    /** One column of the rows of a table ("contacts", "raw_contacts" or "data") that a selection picks, as text. */
    public List<String> values(String table, String column, String selection, Object... args) {
        String[] text = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = String.valueOf(args[i]);
        }
        List<String> values = new ArrayList<>();
        for (Map<String, Object> row : select(table(table), selection, text)) {
            values.add(row.get(column) == null ? null : String.valueOf(row.get(column)));
        }
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return cursor(projection, CONTACT_COLUMNS, sort(select(contacts, selection, args), sortOrder));
            case CONTACT:
                return cursor(projection, CONTACT_COLUMNS, select(contacts, "_id = ?", new String[]{id}));
            case FILTER:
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
                contact.put("lookup", "lookup" + contactId);
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                contact.put("in_visible_group", 1);
                contacts.add(contact);
                row.put("contact_id", contactId);
                rawContacts.add(row);
                break;
            case DATA:
                data.add(row);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.get("mimetype"))) {
                    // The display name follows the structured name, as the system provider's does.
                    String name = (Objects.toString(row.get("data2"), "") + " " + Objects.toString(row.get("data3"), "")).trim();
                    long rawId = ((Number) row.get("raw_contact_id")).longValue();
                    row("contacts", ((Number) row("raw_contacts", rawId).get("contact_id")).longValue()).put("display_name", name);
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

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static MatrixCursor cursor(String[] projection, String[] allColumns, List<Map<String, Object>> rows) {
        String[] columns = projection != null ? projection : allColumns;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Sorts by the order's first column, as text; nulls first. */
    private static List<Map<String, Object>> sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder != null) {
            String column = sortOrder.trim().split("\\s+")[0];
            rows.sort(Comparator.comparing(row -> row.get(column) == null ? "" : String.valueOf(row.get(column))));
        }
        return rows;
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

    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String selection, String[] args) {
        List<Map<String, Object>> picked = new ArrayList<>(rows);
        if (selection != null) {
            picked.removeIf(new Selection(selection, args).parse().negate());
        }
        return picked;
    }

    /** Reads a selection into a row test, binding each ? to the next argument as it goes. */
    private static final class Selection {
        private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|,|=|\\?|'[^']*'|[A-Za-z_0-9.]+)");
        private final List<String> tokens = new ArrayList<>();
        private final Iterator<String> args;
        private int at;

        Selection(String selection, String[] args) {
            Matcher matcher = TOKEN.matcher(selection);
            int position = 0;
            while (!selection.substring(position).trim().isEmpty()) {
                if (!matcher.region(position, selection.length()).lookingAt()) {
                    throw new IllegalArgumentException("can't read " + selection);
                }
                tokens.add(matcher.group(1));
                position = matcher.end();
            }
            this.args = Arrays.asList(args == null ? new String[0] : args).iterator();
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> test = or();
            if (at != tokens.size()) {
                throw new IllegalArgumentException("can't read " + tokens);
            }
            return test;
        }

        private String next() {
            return tokens.get(at++);
        }

        private boolean take(String keyword) {
            if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(keyword)) {
                at++;
                return true;
            }
            return false;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> test = and();
            while (take("OR")) {
                test = test.or(and());
            }
            return test;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> test = term();
            while (take("AND")) {
                test = test.and(term());
            }
            return test;
        }

        private String value() {
            String token = next();
            return token.equals("?") ? args.next() : token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
        }

        private Predicate<Map<String, Object>> term() {
            if (take("(")) {
                Predicate<Map<String, Object>> test = or();
                next();
                return test;
            }
            String column = next();
            if (take("=")) {
                String value = value();
                return row -> value.equals(text(row, column));
            } else if (take("IN")) {
                next();
                List<String> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (take(","));
                next();
                return row -> values.contains(text(row, column));
            } else if (take("LIKE")) {
                String pattern = "(?is)" + Pattern.quote(value()).replace("%", "\\E.*\\Q");
                return row -> text(row, column) != null && text(row, column).matches(pattern);
            } else if (take("IS")) {
                boolean not = take("NOT");
                next();
                return row -> (row.get(column) == null) != not;
            }
            throw new IllegalArgumentException("can't read " + tokens + " at " + at);
        }

        private static String text(Map<String, Object> row, String column) {
            Object value = row.get(column);
            return value == null ? null : String.valueOf(value);
        }
    }
}
