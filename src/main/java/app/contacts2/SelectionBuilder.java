/*
 * Builds SQL selection strings and matching argument arrays for contacts-provider queries, always
 * including the visible-group condition. buildSelection filters by an optional id list.
 * buildDataSelection combines contact, MIME type and raw contact filters, and fetches raw contact
 * ids through RawContactQuery when only an account is given. Each placeholder is appended together
 * with its argument so positions line up, and the argument array is null when nothing needs
 * binding.
 */
package app.contacts2;

import android.content.ContentResolver;

import accounts.ContactAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class SelectionBuilder {

    public static final SelectionBuilder INSTANCE = new SelectionBuilder();

    public SelectionBuilder() {
    }

    // Every value is bound as a selection argument, so the selection only holds placeholders.
    public static CharSequence placeholderId(String id) {
        return "?";
    }

    public static CharSequence placeholderRawContactId(long rawContactId) {
        return "?";
    }

    public static CharSequence placeholderMimeType(String mimeType) {
        return "?";
    }

    public static CharSequence placeholderContactId(String contactId) {
        return "?";
    }

    public final QuerySelection buildSelection(List ids, String idColumn) {
        List clauses = CollectionsKt.mutableListOf("in_visible_group = 1");
        // A null or empty list gives only the visible-group clause and null arguments. Example:
        // ids ["3","9"] with column "_id" give "in_visible_group = 1 AND _id IN (?,?)" bound to 3
        // and 9.
        List userAccountIds = ids != null && !ids.isEmpty() ? ids : CollectionsKt.emptyList();
        if (!userAccountIds.isEmpty()) {
            clauses.add(idColumn + " IN (" + CollectionsKt.joinToString(
                    ids,
                    ",",
                    "",
                    "",
                    -1,
                    "...",
                    given -> placeholderId((String) given)
            ) + ")");
        }


        String selection = CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null);
        Collection<String> selectionArgs = userAccountIds;
        if (!selectionArgs.isEmpty()) {
            return new QuerySelection(
                    selection,
                    (String[]) selectionArgs.toArray(new String[0])
            );
        }
        return new QuerySelection(selection, null);
    }

    public static QuerySelection buildSelection$default(SelectionBuilder selectionBuilder, List ids, String idColumn, int mask, Object marker) {
        // Bit 2 marks idColumn as omitted, so it defaults to "_id".
        if ((mask & 2) != 0) {
            idColumn = "_id";
        }
        return selectionBuilder.buildSelection(ids, idColumn);
    }

    public final QuerySelection buildDataSelection(String contactId, List contactIds, List rawContactIds, ContactAccount account, Set mimeTypes, ContentResolver contentResolver) {
        List clauses = new ArrayList();
        ArrayList args = new ArrayList();
        // A single contactId takes precedence, so contactIds is ignored whenever contactId is
        // non-null.
        if (contactId != null) {
            clauses.add("contact_id = ?");
            args.add(contactId);
        } else if (contactIds != null && !contactIds.isEmpty()) {
            clauses.add("contact_id IN (" + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...", given -> placeholderContactId((String) given)) + ")");
            args.addAll(contactIds);
        }
        clauses.add("in_visible_group = 1");
        if (mimeTypes != null && !mimeTypes.isEmpty()) {
            clauses.add("mimetype IN (" + CollectionsKt.joinToString(mimeTypes, ",", "", "", -1, "...", given -> placeholderMimeType((String) given)) + ")");
            args.addAll(mimeTypes);
        }

        // Explicit raw contact ids win; otherwise they are looked up for the account when one is given.
        List rawIds;
        // Even an empty rawContactIds list blocks the account lookup, and then no raw contact
        // clause is added.
        if (rawContactIds != null) {
            rawIds = rawContactIds;
        } else if (account != null) {
            if (contactId != null) {
                rawIds = RawContactQuery.INSTANCE.getRawContactIds(contentResolver, account, contactId);
            } else if (contactIds != null && !contactIds.isEmpty()) {
                rawIds = RawContactQuery.INSTANCE.getRawContactIdsForContacts(contentResolver, account, contactIds);
            } else {
                rawIds = null;
            }
        } else {
            rawIds = null;
        }
        if (rawIds != null && !rawIds.isEmpty()) {
            clauses.add("raw_contact_id IN (" + CollectionsKt.joinToString(rawIds, ",", "", "", -1, "...", given -> placeholderRawContactId(((Long) given).longValue())) + ")");
            // Raw ids are bound as decimal strings, since selection arguments are strings.
            Collection rawIdArgs = new ArrayList(CollectionsKt.collectionSizeOrDefault(rawIds, 10));
            for (Number number : (Iterable<Number>) rawIds) {
                rawIdArgs.add(String.valueOf(number.longValue()));
            }
            args.addAll(rawIdArgs);
        }
        // Example: contactId "5", one MIME type t and raw ids 11 and 12 give "contact_id = ? AND
        // in_visible_group = 1 AND mimetype IN (?) AND raw_contact_id IN (?,?)" with arguments 5,
        // t, 11, 12.
        return new QuerySelection(CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null),
                !args.isEmpty() ? (String[]) args.toArray(new String[0]) : null);
    }
}
