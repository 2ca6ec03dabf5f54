/*
 * Loads contacts from the Android contacts provider in two stages. First it reads basic rows from
 * the Contacts table (or the Profile URI) into a LinkedHashMap of ContactBuilder objects keyed by
 * contact ID string. Then, for each batch of IDs, it reads Data rows: the requested fields are
 * split into up to four chunks, and each chunk is queried on the shared executor. Each chunk fills
 * its own map, and those maps are merged into the shared builder map on the calling thread.
 * Finally it sets accounts, optionally attaches raw-contact identifiers, and builds Contact
 * objects in the order of the basic query.
 */
package app.contacts2;

import accounts.ContactAccount;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import builders.ContactBuilder;

import channel.support.ContentBatches;
import channel.support.CursorReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import contact.Contact;
import contact.RawContactInfo;

import contactdata.ContactPhoto;

/**
 * Main loader for contacts from the device.
 *
 * Orchestrates contact loading with parallel data queries and multi-account support.
 */
public final class ContactLoader {
    /**
     * Shared singleton; the class keeps no per-instance state, so every caller uses this one
     * object.
     */
    public static final ContactLoader INSTANCE = new ContactLoader();

    /**
     * Caps both the executor's thread count and the number of field chunks that splitIntoChunks
     * produces.
     */
    private static final int DEFAULT_PARALLELISM = 4;

    /**
     * One fixed pool shared by every caller of queryInParallel, so chunk tasks from concurrent
     * calls queue behind each other on the same four threads.
     */
    public static final ExecutorService executor =
        Executors.newFixedThreadPool(DEFAULT_PARALLELISM);

    /**
     * List all contacts with optional filtering.
     *
     * @param resolver Content resolver
     * @param fields Fields to return
     * @param filter Query filters
     * @param filterAccount Filter by account
     * @param limit Maximum number of contacts to return
     * @return List of contacts
     */
    public List<Contact> listContacts(
            ContentResolver resolver,
            Set<String> fields,
            Map<String, Object> filter,
            ContactAccount filterAccount,
            Integer limit) {

        // Query contacts with filters
        List<String> contactIds = ContactLookup.INSTANCE.queryByCriteria(resolver, filter).getIds();
        // A filter that matched nothing lists nothing.
        if (contactIds != null && contactIds.isEmpty()) {
            // Only an empty, non-null list short-circuits; a null ID list is passed on to
            // buildSelection unchanged.
            return CollectionsKt.emptyList();
        }

        // Selection for the matching contact IDs
        QuerySelection selection = SelectionBuilder.INSTANCE.buildSelection(contactIds, ContactsContract.Contacts._ID);

        // The normalized set decides photoOnly and whether Data queries run, while the raw fields
        // set drives the projection and binding.
        Set<String> requestedFields = ProjectionBuilder.INSTANCE.normalizeFields(fields);
        // Example: if fields normalize to just the photo mimetype, no Data query is made and the
        // photo is loaded per row from its thumbnail URI.
        boolean photoOnly = isPhotoOnly(requestedFields);
        // One column list, shared by every chunk's Data query in queryData.
        List<String> projection = ProjectionBuilder.INSTANCE.getFieldList(fields);

        // Query basic contacts
        List<String> filteredIds = new ArrayList<>();
        // Insertion order follows the cursor's display-name order; this same map is later filled
        // by the Data queries for every batch.
        Map<String, ContactBuilder> contactBuilders = new LinkedHashMap<>();

        // The results come back sorted by primary display name with UNICODE collation, and
        // filteredIds keeps that order all the way to the returned list.
        try (Cursor cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                ProjectionBuilder.INSTANCE.getProjection(fields, photoOnly),
                selection.getSelection(),
                selection.getSelectionArgs(),
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE UNICODE ASC")) {


            // A null cursor or an empty result leaves filteredIds empty, which returns an empty
            // list below.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactId = CursorReader.INSTANCE.getStringOrDefault(cursor, ContactsContract.Contacts._ID, "");
                    // Rows with an empty ID get no builder, so they are neither bound nor
                    // collected.
                    ContactBuilder contactBuilder = getOrCreateContact(contactBuilders, contactId);
                    // In a do-while, continue jumps to the moveToNext() condition, so the loop
                    // carries on with the next row.
                    if (contactBuilder == null) continue;

                    // Binds only Contacts-table columns; Data-table fields arrive later through
                    // fillContacts.
                    ContactMapper.INSTANCE.bindContact(cursor, fields, contactBuilder);

                    // Data queries are skipped in photo-only mode, so the photo has to be loaded
                    // here from the thumbnail URI.
                    if (photoOnly) {
                        loadPhoto(contactBuilder, resolver,
                            CursorReader.INSTANCE.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    }

                    // Collect contact IDs for account filtering
                    filteredIds.add(contactBuilder.getId());
                } while (cursor.moveToNext());
            }
        }

        // Apply account filtering if needed
        if (filterAccount != null) {
            // Builds a set for constant-time membership; the filter then keeps filteredIds in
            // display-name order. Example: ids [5,2,9] and account IDs {9,5} give [5,9].
            Set<String> accountContactIds = new LinkedHashSet<>(
                RawContactQuery.INSTANCE.getContactIdsForAccount(resolver, filterAccount, filteredIds));
            // Builders for dropped IDs stay in contactBuilders but are never built, because
            // fillContacts builds only IDs in its batch.
            filteredIds = filteredIds.stream()
                .filter(accountContactIds::contains)
                .collect(Collectors.toList());
        }

        // Apply limit
        if (limit != null) {
            // The limit is applied after account filtering, so it counts only contacts in the
            // account. A limit of 0 yields an empty list and returns early below.
            List<String> limited = CollectionsKt.take(filteredIds, limit);
            if (limited != null) {
                filteredIds = limited;
            }
        }

        // Skips the batch queries entirely when the filters left nothing.
        if (filteredIds.isEmpty()) {
            return CollectionsKt.emptyList();
        }

        List<Contact> results = new ArrayList<>();

        // Each batch is filled and built in turn, and its Contacts are appended to results, so the
        // final list keeps the order of filteredIds.
        ContentBatches.INSTANCE.forEachChunk(filteredIds, chunk -> fillContacts(
            requestedFields,
            photoOnly,
            resolver,
            filterAccount,
            fields,
            projection,
            contactBuilders,
            results,
            (List<String>) chunk
        ));

        return results;
    }

    /**
     * Query contacts in parallel chunks.
     */
    public void queryInParallel(
            ContentResolver resolver,
            String lookupKey,
            List<String> contactIds,
            List<Long> filterContactIds,
            ContactAccount filterAccount,
            Set<String> orderedFields,
            List<String> projection,
            Set<String> requestedFields,
            Map<String, ContactBuilder> contactBuilders) {

        // Each chunk of field names becomes a separate Data query, so the number of chunks decides
        // how many queries run.
        List<Set<String>> chunks = splitIntoChunks(requestedFields);
        // No requested fields means no Data query and no change to contactBuilders.
        if (chunks.isEmpty()) {
            return;
        }

        // A single chunk runs on the calling thread and skips the executor.
        if (chunks.size() == 1) {
            Map<String, ContactBuilder> result = queryData(
                resolver,
                lookupKey,
                contactIds,
                filterContactIds,
                filterAccount,
                orderedFields,
                projection,
                CollectionsKt.single(chunks)
            );
            // Merges into the caller's map; queryData itself never writes to it.
            mergeContacts(contactBuilders, result);
            return;
        }

        // Every task fills a fresh map inside queryData, so worker threads never touch
        // contactBuilders.
        List<Future<Map<String, ContactBuilder>>> futures = chunks.stream()
            .map(chunk -> executor.submit(() -> queryChunk(
                resolver,
                lookupKey,
                contactIds,
                filterContactIds,
                filterAccount,
                orderedFields,
                projection,
                chunk
            )))
            .collect(Collectors.toList());

        // Futures are awaited in submission order, and merging happens only on this thread, so the
        // target map is never written concurrently.
        for (Future<Map<String, ContactBuilder>> future : futures) {
            Map<String, ContactBuilder> result;
            try {
                // Blocks until the chunk's query finishes; if its task threw, the failure arrives
                // here wrapped in an ExecutionException.
                result = future.get();
            } catch (InterruptedException | ExecutionException e) {
                // rethrow throws the caught exception itself, so an ExecutionException escapes
                // with the task's failure as its cause. The outer throw only satisfies the
                // compiler, since rethrow never returns.
                throw rethrow(e);
            }
            mergeContacts(contactBuilders, result);
        }
    }

    /**
     * Query a chunk of fields.
     */
    private Map<String, ContactBuilder> queryChunk(
            ContentResolver resolver,
            String lookupKey,
            List<String> contactIds,
            List<Long> filterContactIds,
            ContactAccount filterAccount,
            Set<String> orderedFields,
            List<String> projection,
            Set<String> chunk) {

        // Task body for the executor; it runs one chunk's Data query independently of the others.
        return queryData(
            resolver,
            lookupKey,
            contactIds,
            filterContactIds,
            filterAccount,
            orderedFields,
            projection,
            chunk
        );
    }

    /**
     * Query contact data.
     */
    public Map<String, ContactBuilder> queryData(
            ContentResolver resolver,
            String lookupKey,
            List<String> contactIds,
            List<Long> filterContactIds,
            ContactAccount filterAccount,
            Set<String> orderedFields,
            List<String> projection,
            Set<String> chunk) {

        // A new map per call, so parallel chunk queries share no mutable state.
        Map<String, ContactBuilder> contactBuilders = new LinkedHashMap<>();

        // The selection combines the lookup key or ID list, the long-ID filter, the account filter
        // and this chunk's field names; callers pass null for the inputs they don't use.
        QuerySelection querySelection = SelectionBuilder.INSTANCE.buildDataSelection(
            lookupKey,
            contactIds,
            filterContactIds,
            filterAccount,
            chunk,
            resolver
        );
        // The selection string and its args come from the same QuerySelection, so their
        // placeholders and values stay aligned.
        String selection = querySelection.getSelection();
        String[] selectionArgs = querySelection.getSelectionArgs();

        // No sort order is given; row order does not matter, because rows are grouped by contact
        // ID.
        try (Cursor cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection.toArray(new String[0]),
                selection,
                selectionArgs,
                null)) {

            // An empty result is returned as an empty map, which then merges as a no-op.
            if (cursor == null || !cursor.moveToFirst()) {
                return contactBuilders;
            }

            do {
                // A contact with several Data rows gets a single builder here, and each of its
                // rows binds onto that builder.
                ContactBuilder contactBuilder = getOrCreateContact(
                    contactBuilders,
                    CursorReader.INSTANCE.getStringOrDefault(cursor, ContactsContract.Data.CONTACT_ID, ""));
                if (contactBuilder != null) {
                    // Binds using the full ordered field list rather than just this chunk.
                    ContactMapper.INSTANCE.bindDataRow(cursor, orderedFields, contactBuilder);
                }
            } while (cursor.moveToNext());
        }

        return contactBuilders;
    }

    /**
     * Fill contacts with data.
     */
    private Unit fillContacts(
            Set<String> requestedFields,
            boolean photoOnly,
            ContentResolver resolver,
            ContactAccount filterAccount,
            Set<String> orderedFields,
            List<String> projection,
            Map<String, ContactBuilder> contactBuilders,
            List<Contact> results,
            List<String> batch) {

        // In photo-only mode the photo was already loaded from the Contacts row, so no Data query
        // is needed.
        if (!requestedFields.isEmpty() && !photoOnly) {
            // A null lookup key and null long-ID filter leave the selection keyed by this batch's
            // IDs and the optional account.
            queryInParallel(
                resolver,
                null,
                batch,
                null,
                filterAccount,
                orderedFields,
                projection,
                requestedFields,
                contactBuilders
            );
        }

        // One query fetches accounts for the whole batch rather than one query per contact.
        Map<String, List<Map<String, String>>> accountsByContact =
            RawContactQuery.INSTANCE.getAccountsByContactIds(resolver, batch);

        for (String contactId : batch) {
            ContactBuilder contactBuilder = contactBuilders.get(contactId);
            if (contactBuilder != null) {
                List<Map<String, String>> accounts = accountsByContact.get(contactId);
                // A contact missing from the map gets an empty list, so no builder is left with
                // null accounts.
                contactBuilder.setAccounts(accounts != null ? accounts : CollectionsKt.emptyList());
            }
        }

        // Raw-contact identifiers are attached only when the caller asked for the "identifiers"
        // field.
        if (orderedFields.contains("identifiers")) {
            attachRawContacts(resolver, batch, contactBuilders);
        }

        // Builds in batch order; IDs without a builder map to null and are dropped by the filter.
        List<Contact> built = batch.stream()
            .map(id -> {
                ContactBuilder builder = contactBuilders.get(id);
                if (builder == null) {
                    return null;
                }
                return builder.build(orderedFields, resolver);
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        results.addAll(built);
        // Returns Unit because forEachChunk takes a Kotlin function whose result is Unit.
        return Unit.INSTANCE;
    }

    /**
     * Fill contacts map.
     */
    private Unit fillContactsMap(
            Set<String> requestedFields,
            boolean photoOnly,
            ContentResolver resolver,
            Set<String> orderedFields,
            List<String> projection,
            Map<String, ContactBuilder> contactBuilders,
            Map<String, List<Long>> accountsByContact,
            Map<String, Contact> results,
            List<String> batch) {

        // Flattens the per-contact long IDs for the whole batch into one filter list. Example:
        // batch [a,b] with a→[1,2] and b absent gives [1,2].
        List<Long> filterAccounts = batch.stream()
            .flatMap(id -> {
                List<Long> accounts = accountsByContact.get(id);
                return (accounts != null ? accounts : CollectionsKt.<Long>emptyList()).stream();
            })
            .collect(Collectors.toList());

        if (!requestedFields.isEmpty() && !photoOnly) {
            // Unlike fillContacts, this narrows the Data query by the long-ID list and passes no
            // account.
            queryInParallel(
                resolver,
                null,
                batch,
                filterAccounts,
                null,
                orderedFields,
                projection,
                requestedFields,
                contactBuilders
            );
        }

        // accountsByContact is used only for filtering above; the accounts stored on each builder
        // come from this fresh query.
        Map<String, List<Map<String, String>>> freshAccountsByContact =
            RawContactQuery.INSTANCE.getAccountsByContactIds(resolver, batch);

        for (String contactId : batch) {
            ContactBuilder contactBuilder = contactBuilders.get(contactId);
            if (contactBuilder != null) {
                List<Map<String, String>> accounts = freshAccountsByContact.get(contactId);
                contactBuilder.setAccounts(accounts != null ? accounts : CollectionsKt.emptyList());
            }
        }

        if (orderedFields.contains("identifiers")) {
            attachRawContacts(resolver, batch, contactBuilders);
        }

        // Builders that are missing, such as IDs with no Contacts row, are skipped, so those IDs
        // have no key in results.
        for (String contactId : batch) {
            ContactBuilder contactBuilder = contactBuilders.get(contactId);
            if (contactBuilder != null) {
                Contact contact = contactBuilder.build(orderedFields, resolver);
                // results is keyed by contact ID, and its order follows the batches as they are
                // processed.
                results.put(contactId, contact);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Query basic contact rows for the given IDs.
     */
    public Map<String, ContactBuilder> queryContacts(
            ContentResolver resolver,
            List<String> contactIds,
            Set<String> fields,
            boolean photoOnly) {

        // Unlike listContacts, no sort order is requested; the map follows the provider's row
        // order.
        Map<String, ContactBuilder> contactBuilders = new LinkedHashMap<>();
        QuerySelection selection = SelectionBuilder.INSTANCE.buildSelection(contactIds, ContactsContract.Contacts._ID);

        try (Cursor cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                ProjectionBuilder.INSTANCE.getProjection(fields, photoOnly),
                selection.getSelection(),
                selection.getSelectionArgs(),
                null)) {

            // A null or empty cursor returns an empty map, which callers treat as "not found".
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Rows with an empty ID are skipped, and a repeated ID reuses its existing
                    // builder.
                    ContactBuilder contactBuilder = getOrCreateContact(
                        contactBuilders,
                        CursorReader.INSTANCE.getStringOrDefault(cursor, ContactsContract.Contacts._ID, ""));
                    if (contactBuilder != null) {
                        ContactMapper.INSTANCE.bindContact(cursor, fields, contactBuilder);
                        if (photoOnly) {
                            loadPhoto(contactBuilder, resolver,
                                CursorReader.INSTANCE.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        return contactBuilders;
    }

    /**
     * Attach raw contact information.
     */
    public void attachRawContacts(
            ContentResolver resolver,
            List<String> contactIds,
            Map<String, ContactBuilder> contactBuilders) {

        // Returns before an IN clause with no placeholders can be built.
        if (contactIds.isEmpty()) return;

        String[] projection = {
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME
        };

        // One "?" per ID, with no truncation because the limit is -1. Example: IDs [3,7] give
        // CONTACT_ID IN (?,?).
        String selection = ContactsContract.RawContacts.CONTACT_ID + " IN ("
            + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...", id -> "?") + ")";

        // The argument array lines up positionally with the placeholders built above.
        String[] selectionArgs = contactIds.toArray(new String[0]);

        try (Cursor cursor = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null)) {

            // With no raw contacts, the builders are left unchanged.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            do {
                String contactId = CursorReader.INSTANCE.getString(cursor, ContactsContract.RawContacts.CONTACT_ID);
                // Rows without a contact ID, or for contacts with no builder, are skipped rather
                // than creating builders.
                if (contactId == null) continue;

                ContactBuilder contactBuilder = contactBuilders.get(contactId);
                if (contactBuilder == null) continue;

                // The raw ID is read as a Long and stored as its decimal string, or left null if
                // the column is null.
                Long rawId = CursorReader.INSTANCE.getLong(cursor, ContactsContract.RawContacts._ID);
                String rawIdValue = null;
                if (rawId != null) {
                    rawIdValue = String.valueOf(rawId.longValue());
                }
                String sourceId = CursorReader.INSTANCE.getString(cursor, ContactsContract.RawContacts.SOURCE_ID);
                String accountType = CursorReader.INSTANCE.getString(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE);
                String accountName = CursorReader.INSTANCE.getString(cursor, ContactsContract.RawContacts.ACCOUNT_NAME);

                ContactAccount account = null;
                // An account is recorded only when both its type and name are non-empty.
                if (accountType != null && !accountType.isEmpty() &&
                    accountName != null && !accountName.isEmpty()) {
                    account = new ContactAccount(accountType, accountName);
                }

                // Rows carrying none of the three values add nothing. Infos are appended in place,
                // so each call adds to the builder's existing list.
                if (rawIdValue != null || sourceId != null || account != null) {
                    contactBuilder.getRawContactInfos().add(
                        new RawContactInfo(rawIdValue, sourceId, account));
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Get a single contact by ID.
     */
    public Contact getContact(
            ContentResolver resolver,
            String contactId,
            Set<String> fields,
            ContactAccount filterAccount,
            List<Long> filterContactIds,
            boolean isLookupKey) {

        String actualContactId = contactId;

        // If this is a lookup key, resolve it to actual contact ID first
        if (isLookupKey) {
            // Resolves the lookup key to a content URI, or to null when no contact matches.
            Uri lookupUri = ContactsContract.Contacts.lookupContact(
                resolver,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId)
            );
            if (lookupUri == null) {
                return null; // Lookup key not found
            }
            // The last path segment of the resolved URI is used as the numeric contact ID for
            // every query after this.
            actualContactId = lookupUri.getLastPathSegment();
            if (actualContactId == null) {
                return null;
            }
        }

        // photoOnly is judged on the normalized fields; the raw fields drive the projection and
        // binding.
        Set<String> requestedFields = ProjectionBuilder.INSTANCE.normalizeFields(fields);
        boolean photoOnly = isPhotoOnly(requestedFields);
        List<String> projection = ProjectionBuilder.INSTANCE.getFieldList(fields);

        // Query contact with actual contact ID
        Map<String, ContactBuilder> contactBuilders = queryContacts(resolver, CollectionsKt.listOf(actualContactId), fields, photoOnly);

        ContactBuilder contactBuilder = contactBuilders.get(actualContactId);
        if (contactBuilder == null) {
            return null;
        }

        if (!requestedFields.isEmpty() && !photoOnly) {
            // The resolved ID is passed as the lookup key and contactIds is null, so
            // buildDataSelection keys the Data query on this single contact.
            queryInParallel(
                resolver,
                actualContactId,
                null,
                filterContactIds,
                filterAccount,
                fields,
                projection,
                requestedFields,
                contactBuilders
            );
        }

        // Sets accounts straight from the query result, without the empty-list fallback used for
        // batches.
        List<Map<String, String>> accounts = RawContactQuery.INSTANCE.getAccountsForContact(resolver, actualContactId);
        contactBuilder.setAccounts(accounts);

        // The check runs on the raw fields set, not the normalized requestedFields.
        if (fields.contains("identifiers")) {
            attachRawContacts(resolver, CollectionsKt.listOf(actualContactId), contactBuilders);
        }

        return contactBuilder.build(fields, resolver);
    }

    /**
     * Load multiple contacts by ID.
     */
    public Map<String, Contact> loadContactsById(
            ContentResolver resolver,
            List<String> contactIds,
            Set<String> fields,
            Map<String, List<Long>> accountsByContact) {

        // Returns before any provider query is made.
        if (contactIds.isEmpty()) {
            return MapsKt.emptyMap();
        }

        Map<String, Contact> results = new LinkedHashMap<>();

        Set<String> requestedFields = ProjectionBuilder.INSTANCE.normalizeFields(fields);
        boolean photoOnly = isPhotoOnly(requestedFields);
        List<String> projection = ProjectionBuilder.INSTANCE.getFieldList(fields);

        // Basic rows are loaded for all IDs up front; batches below only add Data rows, accounts
        // and identifiers.
        Map<String, ContactBuilder> contactBuilders = queryContacts(resolver, contactIds, fields, photoOnly);
        // If none of the IDs has a Contacts row, no batch query runs.
        if (contactBuilders.isEmpty()) {
            return MapsKt.emptyMap();
        }

        // Batches cover every requested ID, including those without a builder; fillContactsMap
        // skips those.
        ContentBatches.INSTANCE.forEachChunk(contactIds, chunk -> fillContactsMap(
            requestedFields,
            photoOnly,
            resolver,
            fields,
            projection,
            contactBuilders,
            accountsByContact,
            results,
            (List<String>) chunk
        ));

        return results;
    }

    /**
     * Get raw data rows for a contact.
     */
    public Map<String, List<Map<String, Object>>> getContactDataRows(
            ContentResolver resolver, String contactId) {

        // Rows are grouped by mimetype, and the map keeps the order in which each mimetype was
        // first seen.
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();

        // Only Data rows belonging to this contact and marked as in a visible group are returned.
        String selection = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                         ContactsContract.Data.IN_VISIBLE_GROUP + " = 1";
        String[] selectionArgs = {contactId};

        // A null projection asks the provider for all columns, so every column is copied into each
        // row map.
        try (Cursor cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Map<String, Object> row = new LinkedHashMap<>();

                    // Capture all columns
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        Object value = null;

                        // Each value keeps its stored type: integers become Long, floats become
                        // Double, and strings stay String.
                        int columnType = cursor.getType(i);
                        switch (columnType) {
                        case Cursor.FIELD_TYPE_NULL:
                            value = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            value = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            byte[] blobData = cursor.getBlob(i);
                            // NO_WRAP produces a single-line Base64 string with no newline
                            // characters.
                            value = Base64.encodeToString(blobData, Base64.NO_WRAP);
                            break;
                        default:
                            // Any other type is read as a string.
                            value = cursor.getString(i);
                        }

                        row.put(columnName, value);
                    }

                    // Group by mimetype
                    String mimetype = CursorReader.INSTANCE.getStringOrDefault(cursor, ContactsContract.Data.MIMETYPE, "");
                    // Rows without a mimetype are left out of the result.
                    if (!mimetype.isEmpty()) {
                        data.computeIfAbsent(mimetype, k -> new ArrayList<>()).add(row);
                    }
                } while (cursor.moveToNext());
            }
        }

        // Returns null, not an empty map, when no rows were grouped.
        return data.isEmpty() ? null : data;
    }

    /**
     * Get or create a contact builder.
     */
    public ContactBuilder getOrCreateContact(
            Map<String, ContactBuilder> contactBuilders, String contactId) {
        // An empty ID yields null, and every caller here skips the row when that happens.
        if (contactId.length() <= 0) {
            return null;
        }
        String normalizedId = contactId;
        // computeIfAbsent returns the existing builder for a repeated ID, so all rows for one
        // contact merge into a single builder.
        return contactBuilders.computeIfAbsent(normalizedId, k -> new ContactBuilder(k));
    }

    /**
     * Load contact photo.
     */
    public void loadPhoto(ContactBuilder contactBuilder,
                          ContentResolver resolver, String uri) {
        // Nothing changes when the photo cannot be loaded.
        ContactPhoto photo = ContactPhoto.Companion.load(resolver, uri);
        if (photo != null) {
            ContactPhoto existing = contactBuilder.getPhoto();
            if (existing != null) {
                // When an existing photo is present, the two are combined; if mergeWith returns
                // null, the new photo replaces the old one.
                ContactPhoto merged = existing.mergeWith(photo);
                if (merged != null) {
                    photo = merged;
                }
            }
            contactBuilder.setPhoto(photo);
        }
    }

    /**
     * Get the user's profile.
     */
    public Contact getProfile(ContentResolver resolver, Set<String> fields) {
        // The profile is a single contact read from its own URI, so no ID selection is needed.
        Uri profileUri = ContactsContract.Profile.CONTENT_URI;
        Set<String> requestedFields = ProjectionBuilder.INSTANCE.normalizeFields(fields);
        boolean photoOnly = isPhotoOnly(requestedFields);
        List<String> projection = ProjectionBuilder.INSTANCE.getFieldList(fields);

        String profileContactId = null;
        Map<String, ContactBuilder> contactBuilders = new LinkedHashMap<>();

        try (Cursor cursor = resolver.query(
                profileUri,
                ProjectionBuilder.INSTANCE.getProjection(fields, photoOnly),
                null,
                null,
                null)) {

            // Only the first row is read; an empty cursor leaves profileContactId null, and the
            // method returns null.
            if (cursor != null && cursor.moveToFirst()) {
                profileContactId = CursorReader.INSTANCE.getStringOrDefault(cursor, ContactsContract.Contacts._ID, "");
                if (profileContactId != null) {
                    // The profile row is kept even when its ID is empty
                    ContactBuilder contactBuilder = contactBuilders.get(profileContactId);
                    if (contactBuilder == null) {
                        contactBuilder = new ContactBuilder(profileContactId);
                        contactBuilders.put(profileContactId, contactBuilder);
                    }

                    ContactMapper.INSTANCE.bindContact(cursor, fields, contactBuilder);

                    if (photoOnly) {
                        loadPhoto(contactBuilder, resolver,
                            CursorReader.INSTANCE.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    }
                }
            }
        }

        if (profileContactId == null) {
            return null;
        }

        // The profile ID is passed as the lookup key with no ID list, long-ID filter or account
        // filter.
        if (!requestedFields.isEmpty() && !photoOnly) {
            queryInParallel(
                resolver,
                profileContactId,
                null,
                null,
                null,
                fields,
                projection,
                requestedFields,
                contactBuilders
            );
        }

        // Rechecks the map after the Data queries, then returns null if no builder exists for the
        // profile ID.
        ContactBuilder contactBuilder = contactBuilders.get(profileContactId);
        if (contactBuilder == null) {
            return null;
        }

        // Accounts for the profile come from the same per-contact account query used by
        // getContact.
        contactBuilder.setAccounts(RawContactQuery.INSTANCE.getAccountsForContact(
            resolver, profileContactId));

        // As in getContact, the check runs on the raw fields set.
        if (fields.contains("identifiers")) {
            attachRawContacts(resolver, CollectionsKt.listOf(profileContactId), contactBuilders);
        }

        return contactBuilder.build(fields, resolver);
    }

    /**
     * Merge two contact maps into the target map.
     *
     * @param target Target map to merge into
     * @param source Source map to merge from
     */
    public void mergeContacts(Map<String, ContactBuilder> target, Map<String, ContactBuilder> source) {
        for (Map.Entry<String, ContactBuilder> entry : source.entrySet()) {
            String contactId = entry.getKey();
            ContactBuilder sourceBuilder = entry.getValue();

            // Creates a target builder for IDs seen only in Data rows, so they are merged rather
            // than lost.
            ContactBuilder targetBuilder = getOrCreateContact(target, contactId);
            if (targetBuilder != null) {
                targetBuilder.merge(sourceBuilder);
            }
        }
    }

    public boolean isPhotoOnly(Set<String> fields) {
        // True only for a set of exactly one element that is the photo mimetype. Example: {photo}
        // gives true, while {photo, name} gives false.
        return fields.size() == 1 && fields.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    }

    public List<Set<String>> splitIntoChunks(Set<String> source) {
        // An empty set gives no chunks, which makes queryInParallel return without querying.
        if (source.isEmpty()) {
            return CollectionsKt.emptyList();
        }

        List<String> values = CollectionsKt.toList(source);
        // Uses fewer chunks than the cap when there are fewer fields than the cap.
        int parallelism = Math.min(DEFAULT_PARALLELISM, values.size());
        // Ceiling division. Example: 10 fields give size (10+3)/4 = 3 and chunks of 3,3,3,1; 5
        // fields give size 2 and only three chunks (2,2,1).
        int chunkSize = (values.size() + parallelism - 1) / parallelism;
        // The chunks follow the set's iteration order, and each is turned back into a Set for
        // buildDataSelection.
        return CollectionsKt.chunked(values, chunkSize).stream()
            .map(CollectionsKt::toSet)
            .collect(Collectors.toList());
    }

    /**
     * Rethrows a checked exception without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // as-is, without being wrapped.
        throw (T) thrown;
    }
}
