/*
 * Finds contact ids in the Android contacts provider from a map of criteria: an id list, a name
 * filter, a phone or email substring, or group membership. queryByCriteria picks one lookup from
 * the map. Each query method builds a selection with bound arguments and passes it to
 * queryDistinctValues, which runs the query, keeps the distinct non-null values of one id column
 * and closes the cursor. No state is kept between calls.
 */
package app.contacts2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class ContactLookup {

    public static final ContactLookup INSTANCE = new ContactLookup();

    public ContactLookup() {
    }

    // Every value is bound as a selection argument, so the selection only holds placeholders.
    public static CharSequence placeholderValue(String value) {
        return "?";
    }

    public static CharSequence placeholderId(String id) {
        return "?";
    }

    public final List queryByEmail(ContentResolver contentResolver, String email) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // Wrapping the email in % wildcards makes it a substring match, so "ann" matches any data1
        // value containing ann.
        return queryDistinctValues(contentResolver, uri, "contact_id", new String[]{"contact_id"}, "data1 LIKE ?", new String[]{"%" + email + "%"});
    }

    public final List queryByName(ContentResolver contentResolver, String name) {
        // The encoded name goes into the filter URI path, so the provider does the name matching.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));

        // Mask 32 makes queryDistinctValues$default pass null selection arguments while keeping
        // the selection, which has no placeholders to bind.
        return queryDistinctValues$default(this, contentResolver, uri, "_id", new String[]{"_id"}, "in_visible_group = 1", null, 32, null);
    }

    public final List queryByPhone(ContentResolver contentResolver, String phone) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {"contact_id"};
        // The same pattern is supplied twice because the selection has two placeholders. A row
        // matches when either data1 or data4 contains the phone text.
        String[] selectionArgs = {"%" + phone + "%", "%" + phone + "%"};
        return queryDistinctValues(contentResolver, uri, "contact_id", projection, "data1 LIKE ? OR data4 LIKE ?", selectionArgs);
    }

    public final List queryByGroup(ContentResolver contentResolver, List groups, List contactIds) {
        String groupPlaceholders = CollectionsKt.joinToString(groups, ",", "", "", -1, "...", given -> placeholderValue((String) given));
        List clauses = new ArrayList();
        List args = new ArrayList();
        clauses.add("data1 IN (" + groupPlaceholders + ")");
        args.addAll(groups);
        if (contactIds != null && (!contactIds.isEmpty())) {
            String idPlaceholders = CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...", given -> placeholderId((String) given));
            clauses.add("contact_id IN (" + idPlaceholders + ")");
            args.addAll(contactIds);
        }
        // Example: groups ["a","b"] and contactIds ["7"] give "data1 IN (?,?) AND contact_id IN
        // (?) AND mimetype = ?". The arguments are a, b, 7, with the group-membership MIME type
        // appended last to fill the final placeholder.
        String selection = CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null) + " AND mimetype = ?";
        List plus = CollectionsKt.plus(args, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        String[] selectionArgs = (String[]) plus.toArray(new String[0]);
        Uri uri = ContactsContract.Data.CONTENT_URI;
        return queryDistinctValues(contentResolver, uri, "contact_id", new String[]{"contact_id"}, selection, selectionArgs);
    }

    /**
     * Keys are checked in the order id, name, phone, email, group, and only the first with a
     * non-null value is used. A null map, a map with none of these keys, or an id value that is
     * not a List gives a result holding null.
     */
    public final ContactResult queryByCriteria(ContentResolver contentResolver, Map map) {
        List list;
        if (map == null) {
            return new ContactResult(null);
        } else if (map.get("id") != null) {
            Object obj = map.get("id");
            list = obj instanceof List ? (List) obj : null;
        } else if (map.get("name") != null) {
            list = queryByName(contentResolver, (String) map.get("name"));
        } else if (map.get("phone") != null) {
            list = queryByPhone(contentResolver, (String) map.get("phone"));
        } else if (map.get("email") != null) {
            list = queryByEmail(contentResolver, (String) map.get("email"));
        } else if (map.get("group") != null) {
            list = queryByGroup(contentResolver, CollectionsKt.listOf((String) map.get("group")), null);
        } else {
            list = null;
        }

        return new ContactResult(list);
    }

    /**
     * Returns the non-null values of the column with duplicates removed. The list is empty when
     * the query returns no cursor or the column is not in the projection. The cursor is always
     * closed.
     */
    public final List queryDistinctValues(ContentResolver contentResolver, Uri uri, String column, String[] projection, String selection, String[] selectionArgs) {

        Cursor query = contentResolver.query(uri, projection, selection, selectionArgs, null);
        if (query != null) {
            Collection values;
            try (Cursor cursor = query) {
                int indexOf = cursor.getColumnIndex(column);
                // A column absent from the cursor yields an empty list instead of reads at index
                // -1.
                if (indexOf < 0) {
                    values = CollectionsKt.emptyList();
                } else {
                    Set mutableSetOf = SetsKt.createSetBuilder();
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(indexOf);
                        // Null cells are skipped and repeats collapse in the set, so a contact
                        // matched by several data rows appears once.
                        if (string != null) {
                            mutableSetOf.add(string);
                        }
                    }
                    values = SetsKt.build(mutableSetOf);
                }
            }
            return CollectionsKt.toList(values);
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Mask bit 16 replaces the selection with null and bit 32 replaces the selection arguments
     * with null; other bits are not read.
     */
    public static List queryDistinctValues$default(ContactLookup contactLookup, ContentResolver contentResolver, Uri uri, String column, String[] projection, String selection, String[] selectionArgs, int mask, Object marker) {
        return contactLookup.queryDistinctValues(
                contentResolver,
                uri,
                column,
                projection,
                (mask & 16) != 0 ? null : selection,
                (mask & 32) != 0 ? null : selectionArgs
        );
    }
}
