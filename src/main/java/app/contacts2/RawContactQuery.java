/*
 * Looks up rows of the Android RawContacts table to move between aggregate contact ids, raw
 * contact ids and the accounts that own them. Methods taking a list of contact ids pass it to
 * ContentBatches.forEachChunk, and a static callback builds an "IN (?,?,…)" clause for each chunk,
 * runs one query and adds its rows to a collection that all chunks share. Every cursor is read
 * from its first row to its last and closed through closeFinally, even when reading throws.
 * findBestRawContactId and resolveRawContactId choose one raw contact for a contact: first by
 * counting the contact's data items that link to each candidate, then by account, then by taking
 * the first candidate. The class keeps no state between calls apart from its singleton instance.
 */
package app.contacts2;

import accounts.ContactAccount;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import contact.Contact;

import contactdata.ContactData;
import contactdata.DataValue;
import contactdata.NameData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import channel.support.ContentBatches;
import channel.support.CursorReader;

/**
 * Has no fields besides its own instance, so one object serves every caller.
 */
public final class RawContactQuery {
    public static final RawContactQuery instance = new RawContactQuery();
    /**
     * INSTANCE aliases instance, so both names reach the same object.
     */
    public static final RawContactQuery INSTANCE = instance;

    /**
     * Builds a selection for raw contacts owned by one account, narrowed to one aggregate contact
     * when contactId is non-null. The clause and argument lists grow together, so each ? lines up
     * with its value. For type "t", name "n" and contactId "5" the pair is ("account_type = ? AND
     * account_name = ? AND contact_id = ?", ["t", "n", "5"]); with a null contactId the third
     * clause and its argument are left out.
     */
    public final Pair buildSelection(ContactAccount account, String contactId) {
        List clauses = CollectionsKt.mutableListOf(new String[]{"account_type = ?", "account_name = ?"});
        List args = CollectionsKt.mutableListOf(new String[]{account.getType(), account.getName()});
        if (contactId != null) {
            clauses.add("contact_id = ?");
            args.add(contactId);
        }
        // A limit of -1 means no truncation, so the "..." marker never appears and every clause is
        // joined.
        String selection = CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null);
        // toArray(new String[0]) yields the String[] that ContentResolver.query expects for its
        // selection arguments.
        String[] selectionArgs = (String[]) args.toArray(new String[0]);
        return TuplesKt.to(selection, selectionArgs);
    }

    // Default-argument entry point: bit 4 of the mask means no account was passed.
    public static java.util.List queryRawContactIdsDefault(RawContactQuery rawContactQuery, ContentResolver contentResolver, String contactId, ContactAccount account, int mask, Object marker) {
        if ((mask & 4) != 0) {
            account = null;
        }
        // Forwards to the three-argument query, so a caller that omits the account gets raw ids
        // from every account of the contact.
        return rawContactQuery.queryRawContactIds(contentResolver, contactId, account);
    }

    /**
     * Returns the _id of every raw contact under contactId, limited to one account when account is
     * non-null. Type and name are added as a pair, so the arguments stay aligned with the ? marks.
     */
    public final java.util.List queryRawContactIds(ContentResolver contentResolver, String contactId, ContactAccount account) {
        List clauses = CollectionsKt.mutableListOf(new String[]{"contact_id = ?"});
        List args = CollectionsKt.mutableListOf(new String[]{contactId});
        if (account != null) {
            clauses.add("account_type = ?");
            args.add(account.getType());
            clauses.add("account_name = ?");
            args.add(account.getName());
        }
        // Only _id is projected and the sort order is null, so ids come back in whatever order the
        // provider returns them.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"},
                CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null),
                (String[]) args.toArray(new String[0]), null);
        // Stays null when query returns a null cursor, and the return then gives an empty list
        // instead.
        java.util.List rawContactIds = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                // moveToFirst is false on an empty cursor. The do-while below reads a row before
                // it advances, so it runs only when at least one row exists.
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        // A row whose _id reads as null is kept for now and then removed by
                        // filterNotNull.
                        builder.add(CursorReader.instance.getLong(cursor, "_id"));
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                rawContactIds = CollectionsKt.filterNotNull(rows);
            } catch (Throwable e) {
                // The throwable is recorded before it is rethrown, so closeFinally can attach any
                // failure from close as suppressed rather than hide the first error.
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        return rawContactIds == null ? CollectionsKt.emptyList() : rawContactIds;
    }

    /**
     * Adds one to map's count for the raw contact that a single data item points to. The item
     * counts only if its raw id string is in set and the parsed Long is in list. An item with no
     * DataValue, no raw id, a non-numeric id or an id outside the candidates changes nothing. For
     * candidates [7, 9] and an item linked to "9", the entry for 9 goes from 0 to 1.
     */
    public static final void countMatchingLinks(Set set, java.util.List list, Map map, DataValue dataValue) {
        String rawContactId = dataValue != null ? dataValue.getRawContactId() : null;
        if (rawContactId == null || !set.contains(rawContactId)) {
            return;
        }
        Long id = StringsKt.toLongOrNull(rawContactId);
        if (id == null || !list.contains(id)) {
            return;
        }

        Object count = map.get(id);
        if (count == null) {
            // A missing entry is read as 0, so the count also starts correctly in a map that was
            // not seeded.
            count = 0;
        }
        map.put(id, ((Number) count).intValue() + 1);
    }

    /**
     * Collects raw contact ids for the given contacts within one account. It runs one query per
     * chunk and appends each chunk's ids to a shared list in chunk order. An empty input returns
     * an empty list without any query.
     */
    public final List getRawContactIdsForContacts(ContentResolver contentResolver, ContactAccount account, java.util.List contactIds) {
        if (contactIds.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        ContentBatches.instance.forEachChunk(contactIds, chunk -> addRawContactIds(account, contentResolver, arrayList, (java.util.List) chunk));
        return arrayList;
    }

    /**
     * Chunk callback. The arguments start with type and name to match the first two ? marks, and
     * the chunk's ids then fill the IN list in the same order. For a chunk of three ids the
     * selection ends "contact_id IN (?,?,?)" and five arguments are bound.
     */
    public static Unit addRawContactIds(ContactAccount account, ContentResolver contentResolver, java.util.List list, java.util.List chunk) {
        // Each id becomes a literal "?", so ids are passed as bound arguments and never written
        // into the SQL text.
        String placeholders = CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", given -> addRawContactIdsPlaceholder((String) given));
        List clauses = CollectionsKt.mutableListOf(new String[]{
            "account_type = ?",
            "account_name = ?",
            "contact_id IN (" + placeholders + ")"
        });
        List args = CollectionsKt.mutableListOf(new String[]{account.getType(), account.getName()});
        args.addAll(chunk);
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"},
                CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null),
                (String[]) args.toArray(new String[0]), null);
        java.util.List rawContactIds = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        builder.add(CursorReader.instance.getLong(cursor, "_id"));
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                rawContactIds = CollectionsKt.filterNotNull(rows);
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        // A null cursor adds nothing for this chunk, and the remaining chunks still run.
        list.addAll(rawContactIds == null ? CollectionsKt.emptyList() : rawContactIds);
        return Unit.INSTANCE;
    }

    /**
     * Ignores its argument and always yields "?", one marker per id.
     */
    public static final CharSequence addRawContactIdsPlaceholder(String id) {
        return "?";
    }

    /**
     * Reads rows the same way as queryRawContactIds, but here the account is required and
     * contactId is optional, through buildSelection. With a null contactId it lists every raw
     * contact in the account.
     */
    public final java.util.List getRawContactIds(ContentResolver contentResolver, ContactAccount account, String contactId) {
        Pair selectionAndArgs = buildSelection(account, contactId);
        String selection = (String) selectionAndArgs.getFirst();

        String[] selectionArgs = (String[]) selectionAndArgs.getSecond();
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, selection, selectionArgs, null);
        java.util.List rawContactIds = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        builder.add(CursorReader.instance.getLong(cursor, "_id"));
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                rawContactIds = CollectionsKt.filterNotNull(rows);
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        return rawContactIds == null ? CollectionsKt.emptyList() : rawContactIds;
    }

    /**
     * Returns the distinct aggregate contact ids that have a raw contact in the account. A
     * non-empty contactIds list limits the check to those ids, chunk by chunk, and the
     * LinkedHashSet keeps first-seen order across chunks while dropping ids found more than once.
     * A null or empty list scans the whole account instead.
     */
    public final java.util.List getContactIdsForAccount(ContentResolver contentResolver, ContactAccount account, java.util.List contactIds) {
        if (contactIds != null && !contactIds.isEmpty()) {
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            ContentBatches.instance.forEachChunk(contactIds, chunk -> addContactIdsForAccount(account, contentResolver, linkedHashSet, (java.util.List) chunk));
            return CollectionsKt.toList(linkedHashSet);
        }
        // One contact can own several raw contacts in the same account, so contact_id can repeat
        // across rows.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"},
                "account_type = ? AND account_name = ?", new String[]{account.getType(), account.getName()}, null);
        java.util.List result = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        builder.add(CursorReader.instance.getString(cursor, "contact_id"));
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                // toSet followed by toList removes those repeats and keeps first-seen order,
                // because Kotlin's toSet returns an insertion-ordered set.
                result = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.filterNotNull(rows)));
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        return result == null ? CollectionsKt.emptyList() : result;
    }

    /**
     * Chunk callback with the same argument layout as addRawContactIds, but it projects
     * contact_id. Duplicates are removed within the chunk and again by the shared set.
     */
    public static Unit addContactIdsForAccount(ContactAccount account, ContentResolver contentResolver, final Set set, java.util.List chunk) {
        String placeholders = CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", given -> addContactIdsForAccountPlaceholder((String) given));
        List clauses = CollectionsKt.mutableListOf(new String[]{
            "account_type = ?",
            "account_name = ?",
            "contact_id IN (" + placeholders + ")"
        });
        List args = CollectionsKt.mutableListOf(new String[]{account.getType(), account.getName()});
        args.addAll(chunk);
        String selection = CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null);
        String[] selectionArgs = (String[]) args.toArray(new String[0]);
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"}, selection, selectionArgs, null);
        java.util.List contactIds = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        builder.add(CursorReader.instance.getString(cursor, "contact_id"));
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                contactIds = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.filterNotNull(rows)));
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        set.addAll(contactIds == null ? CollectionsKt.emptyList() : contactIds);
        return Unit.INSTANCE;
    }

    public static final CharSequence addContactIdsForAccountPlaceholder(String id) {
        return "?";
    }

    /**
     * Lists the keys of the distinct accounts that hold raw contacts of one contact. The SQL
     * excludes a null type or name, and the row check below also rejects empty strings, so an
     * account becomes a ContactAccount only when both parts are non-empty.
     */
    public final java.util.List getAccountsForContact(ContentResolver contentResolver, String contactId) {
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"account_type", "account_name"},
                "contact_id = ? AND account_type IS NOT NULL AND account_name IS NOT NULL", new String[]{contactId}, null);
        ArrayList accountKeys = null;
        if (cursor != null) {
            Throwable failure = null;
            try {
                java.util.List rows;
                if (!cursor.moveToFirst()) {
                    rows = CollectionsKt.emptyList();
                } else {
                    java.util.List builder = CollectionsKt.createListBuilder();
                    do {
                        String accountType = CursorReader.instance.getString(cursor, "account_type");
                        String accountName = CursorReader.instance.getString(cursor, "account_name");
                        builder.add(accountName != null && accountName.length() != 0 && accountType != null && accountType.length() != 0
                                ? new ContactAccount(accountType, accountName) : null);
                    } while (cursor.moveToNext());
                    rows = CollectionsKt.build(builder);
                }
                // toSet removes duplicates using ContactAccount's equals and hashCode, before each
                // account is mapped to its key.
                Iterable accounts = CollectionsKt.toSet(CollectionsKt.filterNotNull(rows));
                // collectionSizeOrDefault returns the set's size, which is used as the list's
                // starting capacity.
                accountKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(accounts, 10));
                for (Object account : accounts) {
                    accountKeys.add(((ContactAccount) account).getKey());
                }
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        if (accountKeys == null) {
            return CollectionsKt.emptyList();
        }
        return accountKeys;
    }

    /**
     * Maps each contact id to the keys of its accounts. The chunks fill a shared map from contact
     * id to a LinkedHashSet of ContactAccount, and each set is then turned into a list of keys. A
     * contact with no qualifying raw contact gets no entry, so callers must handle a missing key.
     */
    public final Map getAccountsByContactIds(ContentResolver contentResolver, java.util.List contactIds) {
        if (contactIds.isEmpty()) {
            return MapsKt.emptyMap();
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        ContentBatches.instance.forEachChunk(contactIds, chunk -> fillAccountsByContact(contentResolver, linkedHashMap, (java.util.List) chunk));
        // mapCapacity sizes the new map to hold the same number of entries without rehashing.
        LinkedHashMap result = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {

            Iterable iterable = (Set) entry.getValue();
            Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (Object account : iterable) {
                arrayList.add(((ContactAccount) account).getKey());
            }
            result.put(entry.getKey(), arrayList);
        }
        return result;
    }

    /**
     * Unlike the other chunk callbacks, this one binds only the chunk, because no account is
     * matched. Rows with a null contact_id, or with an empty type or name, are skipped. A
     * contact's set is created the first time the contact is seen, so a contact spread over
     * several rows records each account once.
     */
    public static Unit fillAccountsByContact(ContentResolver contentResolver, final Map map, java.util.List chunk) {
        String placeholders = CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", given -> fillAccountsByContactPlaceholder((String) given));
        String selection = "contact_id IN (" + placeholders + ") AND account_type IS NOT NULL AND account_name IS NOT NULL";
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id", "account_type", "account_name"},
                selection, (String[]) chunk.toArray(new String[0]), null);
        if (cursor != null) {
            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String contactId = CursorReader.instance.getString(cursor, "contact_id");
                        if (contactId != null) {
                            String accountType = CursorReader.instance.getString(cursor, "account_type");
                            String accountName = CursorReader.instance.getString(cursor, "account_name");
                            if (accountName != null && accountName.length() != 0 && accountType != null && accountType.length() != 0) {
                                Object accounts = map.get(contactId);
                                if (accounts == null) {
                                    accounts = new LinkedHashSet();
                                    map.put(contactId, accounts);
                                }
                                ((Set) accounts).add(new ContactAccount(accountType, accountName));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        return Unit.INSTANCE;
    }

    public static final CharSequence fillAccountsByContactPlaceholder(String id) {
        return "?";
    }

    /**
     * Seeds every requested contact id with an empty list before any query runs, so each input id
     * has an entry even when no raw contact matches. The chunk callback only appends to entries
     * that already exist.
     */
    public final Map<String, java.util.List<Long>> getRawContactIdMap(ContentResolver contentResolver, java.util.List<String> contactIds) {
        if (contactIds.isEmpty()) {
            return MapsKt.emptyMap();
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = contactIds.iterator();
        while (it.hasNext()) {
            linkedHashMap.put(it.next(), new ArrayList());
        }
        ContentBatches.instance.forEachChunk(contactIds, chunk -> fillRawContactIdsByContact(contentResolver, linkedHashMap, (java.util.List) chunk));
        return linkedHashMap;
    }

    public static Unit fillRawContactIdsByContact(ContentResolver contentResolver, final Map map, java.util.List chunk) {
        String placeholders = CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", given -> fillRawContactIdsByContactPlaceholder((String) given));
        String selection = "contact_id IN (" + placeholders + ")";
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id", "_id"},
                selection, (String[]) chunk.toArray(new String[0]), null);
        if (cursor != null) {
            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String contactId = CursorReader.instance.getString(cursor, "contact_id");
                        if (contactId != null) {
                            // A raw id is added only when both columns read as non-null.
                            Number rawContactId = CursorReader.instance.getLong(cursor, "_id");
                            if (rawContactId != null) {
                                long longValue = rawContactId.longValue();
                                // A contact_id that is not among the requested keys returns null
                                // here, and its row is skipped.
                                java.util.List rawContactIds = (java.util.List) map.get(contactId);
                                if (rawContactIds != null) {
                                    rawContactIds.add(Long.valueOf(longValue));
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
        return Unit.INSTANCE;
    }

    public static final CharSequence fillRawContactIdsByContactPlaceholder(String id) {
        return "?";
    }

    /**
     * Tries the newer source of the default account first and falls back to the older one. On API
     * 36 and above it calls DefaultAccount through reflection. If that gives no usable account, or
     * on older releases, it uses Settings.getDefaultAccount on API 33 (TIRAMISU) and above. Below
     * 33 nothing is looked up and the result is null. An account is used only when both its name
     * and type are non-empty.
     */
    public final ContactAccount getDefaultAccount(ContentResolver contentResolver) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 36) {
            // RawContacts.DefaultAccount is API 36; the API this builds against lacks it, so it is
            // reached by name.
            Account newContactsAccount;
            try {
                Class<?> defaultAccount = Class.forName("android.provider.ContactsContract$RawContacts$DefaultAccount");
                Object defaultAccountForNewContacts = defaultAccount
                        .getMethod("getDefaultAccountForNewContacts", ContentResolver.class).invoke(null, contentResolver);
                newContactsAccount = (Account) defaultAccountForNewContacts.getClass().getMethod("getAccount")
                        .invoke(defaultAccountForNewContacts);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure becomes an IllegalStateException. For an
                // InvocationTargetException, getCause unwraps the exception thrown by the invoked
                // method itself.
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
            // A null account from getAccount, or one with an empty name or type, falls through to
            // the Settings lookup.
            if (newContactsAccount != null && newContactsAccount.name.length() > 0 && newContactsAccount.type.length() > 0) {
                return new ContactAccount(Objects.requireNonNull(newContactsAccount.type), Objects.requireNonNull(newContactsAccount.name));
            }
        }
        Account account;
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            account = null;
        } else {
            account = ContactsContract.Settings.getDefaultAccount(contentResolver);
        }
        if (account != null && account.name.length() > 0 && account.type.length() > 0) {
            return new ContactAccount(Objects.requireNonNull(account.type), Objects.requireNonNull(account.name));
        }
        return null;
    }

    /**
     * Chooses a raw contact in three steps: the candidate that most data items link to, otherwise
     * the first raw contact of the supplied account under contactId, otherwise the first id in
     * list. list must be non-empty if it reaches the last step, because first throws
     * NoSuchElementException on an empty list.
     */
    public final long resolveRawContactId(ContentResolver contentResolver, Contact contact, String contactId, java.util.List list, Function0 accountProvider) {
        Long bestRawContactId = findBestRawContactId(contentResolver, contact, list);
        if (bestRawContactId != null) {
            return bestRawContactId.longValue();
        }
        // accountProvider is invoked only at this point, so its work is skipped when scoring has
        // already found an answer.
        ContactAccount account = (ContactAccount) accountProvider.invoke();
        if (account != null) {
            Number number = (Number) CollectionsKt.firstOrNull(getRawContactIds(contentResolver, account, contactId));
            if (number != null) {
                return number.longValue();
            }
        }
        return ((Number) CollectionsKt.first(list)).longValue();
    }

    // Picks the raw contact that most of the contact's data items point to.
    public final Long findBestRawContactId(ContentResolver contentResolver, Contact contact, java.util.List rawIds) {
        // An empty candidate list returns null at once, before any of the contact's data is read.
        if (rawIds.isEmpty()) {
            return null;
        }
        Iterable iterable = rawIds;
        // Candidates are turned into strings so they can be compared with the raw ids in
        // DataValue, which are strings. For rawIds [12, 40] the resulting set is {"12", "40"}.
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object rawId : iterable) {
            collection.add(String.valueOf(((Number) rawId).longValue()));
        }
        Set ids = CollectionsKt.toSet(collection);
        Map map = MapsKt.createMapBuilder();
        // Every candidate is seeded with 0, but only a raw contact with at least one linked item
        // can be returned. Duplicate ids in rawIds collapse into one key.
        for (Object rawId : iterable) {
            map.put(((Number) rawId).longValue(), 0);
        }
        // The name is counted the same way as each list item below, and a contact without a name
        // adds nothing.
        NameData nameData = contact.getName();
        countMatchingLinks(ids, rawIds, map, nameData != null ? nameData.getDataValue() : null);
        // Each of the nine data kinds adds one vote for every item that links to a candidate.
        for (List<? extends ContactData> items : CollectionsKt.listOf(contact.getPhones(), contact.getEmails(),
                contact.getAddresses(), contact.getOrganizations(), contact.getWebsites(), contact.getSocialMedias(),
                contact.getEvents(), contact.getRelations(), contact.getNotes())) {
            for (ContactData item : items) {
                countMatchingLinks(ids, rawIds, map, item.getDataValue());
            }
        }
        // Entries are iterated in insertion order, which is the order of rawIds, and that order
        // settles ties.
        Iterator it = MapsKt.build(map).entrySet().iterator();
        if (!it.hasNext()) {
            return null;
        } else {
            Object next = it.next();
            if (!it.hasNext()) {
                // With a single candidate, its id is returned only when at least one item links to
                // it.
                return ((Number) ((Map.Entry) next).getValue()).intValue() > 0 ? (Long) ((Map.Entry) next).getKey() : null;
            } else {
                Object best = next;
                int bestCount = ((Number) ((Map.Entry) next).getValue()).intValue();
                do {
                    Object candidate = it.next();
                    int count = ((Number) ((Map.Entry) candidate).getValue()).intValue();
                    // The comparison is strict, so on a tie the entry met first in iteration keeps
                    // the lead. When no item links anywhere, every count stays 0 and null is
                    // returned.
                    if (bestCount < count) {
                        best = candidate;
                        bestCount = count;
                    }
                } while (it.hasNext());
                // For rawIds [12, 40], with two items linked to 40 and one linked to 12, the
                // counts are 12→1 and 40→2, so 40 is returned. With counts of 1 and 1, 12 is
                // returned.
                return bestCount > 0 ? (Long) ((Map.Entry) best).getKey() : null;
            }
        }
    }
}
