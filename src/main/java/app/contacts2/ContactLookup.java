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

/**
 * Stateless helper that turns one search criterion into a de-duplicated list of contact id
 * strings.
 */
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

    /**
     * Substring match on the email address: "ann" is bound as "%ann%". Several addresses on one
     * contact still yield that contact's id once.
     */
    public final List queryByEmail(ContentResolver contentResolver, String str) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        List queryDistinctValues = queryDistinctValues(contentResolver, uri, "contact_id", new String[]{"contact_id"}, "data1 LIKE ?", new String[]{"%" + str + "%"});
        return queryDistinctValues;
    }

    public final List queryByName(ContentResolver contentResolver, String str) {
        // Uri.encode keeps spaces and slashes in the search text inside a single path segment of
        // the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(str));

        // Mask 32 sets only the selection-args bit, so the args become null while the
        // visible-group selection is kept.
        List queryDistinctValues = queryDistinctValues$default(this, contentResolver, uri, "_id", new String[]{"_id"}, "in_visible_group = 1", null, 32, null);
        return queryDistinctValues;
    }

    public final List queryByPhone(ContentResolver contentResolver, String str) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] strArr = {"contact_id"};
        // The same pattern is bound twice, once per placeholder, matching either data1 or data4.
        String[] strArr2 = {"%" + str + "%", "%" + str + "%"};
        return queryDistinctValues(contentResolver, uri, "contact_id", strArr, "data1 LIKE ? OR data4 LIKE ?", strArr2);
    }

    public final List queryByGroup(ContentResolver contentResolver, List list, List list2) {
        // The placeholders follow the list size, for example ["3","7"] becomes "data1 IN (?,?)".
        // The args must follow the same order: group values, then contact ids, then the mimetype.
        String joinToString = CollectionsKt.joinToString(list, ",", "", "", -1, "...", given -> placeholderValue((String) given));
        List arrayList = new ArrayList();
        List arrayList2 = new ArrayList();
        arrayList.add("data1 IN (" + joinToString + ")");
        arrayList2.addAll(list);
        if (list2 != null && (!list2.isEmpty())) {
            String joinToString2 = CollectionsKt.joinToString(list2, ",", "", "", -1, "...", given -> placeholderId((String) given));
            List arrayList3 = (List) arrayList;
            arrayList3.add("contact_id IN (" + joinToString2 + ")");
            ((List<String>) arrayList2).addAll(list2);
        }
        // The mimetype placeholder is appended last, so its argument must be added after all other
        // args.
        String joinToString$default = (String) CollectionsKt.joinToString(arrayList, " AND ", "", "", -1, "...", null) + " AND mimetype = ?";
        List plus = CollectionsKt.plus(arrayList2, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        String[] selectionArgs = (String[]) plus.toArray(new String[0]);
        Uri uri = ContactsContract.Data.CONTENT_URI;
        return queryDistinctValues(contentResolver, uri, "contact_id", new String[]{"contact_id"}, joinToString$default, selectionArgs);
    }

    /**
     * Only the first non-null key is used, in the order id, name, phone, email, group. A null map,
     * an "id" value that is not a List, or no known key all give a null list.
     */
    public final ContactResult queryByCriteria(ContentResolver contentResolver, Map map) {
        List list;
        if (map == null) {
            return new ContactResult(null);
        } else if (map.get("id") != null) {
            Object obj = map.get("id");
            list = obj instanceof List ? (List) obj : null;
        } else if (map.get("name") != null) {
            Object obj2 = map.get("name");
            list = queryByName(contentResolver, (String) obj2);
        } else if (map.get("phone") != null) {
            Object obj3 = map.get("phone");
            list = queryByPhone(contentResolver, (String) obj3);
        } else if (map.get("email") != null) {
            Object obj4 = map.get("email");
            list = queryByEmail(contentResolver, (String) obj4);
        } else if (map.get("group") != null) {
            Object obj5 = map.get("group");
            // A single group value is wrapped in a list, and there is no contact id restriction.
            list = queryByGroup(contentResolver, CollectionsKt.listOf((String) obj5), null);
        } else {
            list = null;
        }

        return new ContactResult(list);
    }

    /**
     * Returns the non-null values of column str with duplicates removed. The list is empty when
     * the query returns no cursor or the column is not in the projection. The cursor is always
     * closed.
     */
    public final List queryDistinctValues(ContentResolver contentResolver, Uri uri, String str, String[] strArr, String str2, String[] strArr2) {

        Cursor query = contentResolver.query(uri, strArr, str2, strArr2, null);
        if (query != null) {
            Collection values;
            try (Cursor cursor = query) {
                int indexOf = cursor.getColumnIndex(str);
                if (indexOf < 0) {
                    values = CollectionsKt.emptyList();
                } else {
                    Set mutableSetOf = SetsKt.createSetBuilder();
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(indexOf);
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
     * Bit 16 drops the selection and bit 32 drops the selection args. Other bits are ignored.
     */
    public static List queryDistinctValues$default(ContactLookup contactLookup, ContentResolver contentResolver, Uri uri, String str, String[] strArr, String str2, String[] strArr2, int i, Object obj) {
        return contactLookup.queryDistinctValues(
                contentResolver,
                uri,
                str,
                strArr,
                (i & 16) != 0 ? null : str2,
                (i & 32) != 0 ? null : strArr2
        );
    }
}
