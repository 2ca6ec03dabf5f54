/*
 * Loads a single contact by id and posts it as a map. The arguments are normalised before
 * ContactLoader runs the query. Property names are filtered to strings and deduplicated into a
 * set, the account map is converted, raw contact ids are widened to Long, and the lookup flag
 * defaults to false. A null result becomes an error naming the id.
 */
package app.contacts;

import android.content.Context;


import contact.Contact;

import app.contacts2.ContactLoader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import accounts.ContactAccount;

import channel.support.ContactsMethodHandler;

public final class GetContactHandler extends ContactsMethodHandler {
    public GetContactHandler(Context context,
                             ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call,
                         MethodChannel.Result result) {
        // "id" is required: absence throws NullPointerException, and a non-String value fails the
        // cast below.
        Object idRaw = Objects.requireNonNull(
                call.argument("id")
        );
        String contactId = (String) idRaw;

        // Non-string entries are skipped and duplicates collapse in the set, so ["name", 3,
        // "name"] becomes {"name"}.
        List<?> propertyInput =
                (List<?>) call.argument("properties");
        List<String> propertyList = null;
        if (propertyInput != null) {
            propertyList = new ArrayList<>();
            for (Object item : propertyInput) {
                String value = item instanceof String ? (String) item : null;
                if (value != null) {
                    propertyList.add(value);
                }
            }
        }
        // A missing properties argument and an empty list both end as the empty set here, so the
        // loader cannot tell them apart.
        Set<String> properties;
        if (propertyList == null) {
            properties = null;
        } else {
            properties = CollectionsKt.toSet(propertyList);
        }
        if (properties == null) {
            properties = SetsKt.emptySet();
        }

        ContactAccount account = ContactAccount.Companion.fromMap(
                call.argument("account")
        );

        // Unlike properties, a missing rawContactIds stays null rather than becoming empty, so the
        // loader receives null in that case.
        List<?> rawContactIdsInput =
                (List<?>) call.argument("rawContactIds");
        List<Long> rawContactIds = null;
        if (rawContactIdsInput != null) {
            rawContactIds = new ArrayList<>();
            for (Object item : rawContactIdsInput) {
                // Long and Integer entries are kept as Long; any other type is dropped.
                Long value = item instanceof Long || item instanceof Integer
                        ? Long.valueOf(((Number) item).longValue()) : null;
                if (value != null) {
                    rawContactIds.add(value);
                }
            }
        }

        // A missing or null flag counts as false.
        Boolean lookupValue =
                (Boolean) call.argument("lookup");
        boolean lookup = lookupValue != null ? lookupValue : false;

        Contact contact = ContactLoader.INSTANCE.getContact(
                getContext().getContentResolver(),
                contactId,
                properties,
                account,
                rawContactIds,
                lookup
        );

        // Only a non-null contact is converted with toMap; otherwise the requested id is echoed in
        // the error text.
        if (contact != null) {
            postSuccess(result, contact.toMap());
        } else {
            postError(result, "Contact with ID " + contactId + " not found");
        }
    }
}
