/*
 * Lists contacts and posts them as a list of maps. Property names, the optional filter map, the
 * account and the optional limit are read from the call and handed to ContactLoader.listContacts.
 * Each returned Contact is converted with toMap, keeping the loader's order.
 */
package app.contacts;

import android.content.Context;


import contact.Contact;

import app.contacts2.ContactLoader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import accounts.ContactAccount;

import channel.support.ContactsMethodHandler;

public final class GetContactsHandler extends ContactsMethodHandler {
    public GetContactsHandler(Context context,
                              ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public void dispatch(MethodCall call,
                         MethodChannel.Result result) {
        // Non-string entries are skipped. A missing list, or one with no strings, yields the empty
        // set.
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
        Set<String> properties;
        if (propertyList == null) {
            properties = null;
        } else {
            properties = CollectionsKt.toSet(propertyList);
        }
        if (properties == null) {
            properties = SetsKt.emptySet();
        }

        // The generic argument call casts to Map at this assignment, so a non-Map value throws
        // ClassCastException here. The instanceof test below therefore only rejects null, leaving
        // filter equal to filterValue.
        Map<String, Object> filterValue =
                call.argument("filter");
        Map<String, Object> filter = null;
        if (filterValue instanceof Map) {
            filter = filterValue;
        }

        ContactAccount account = ContactAccount.Companion.fromMap(
                call.argument("account")
        );

        // May be null, which is passed through unchanged; a non-Integer value throws
        // ClassCastException.
        Integer limit = call.argument("limit");

        List<Contact> contacts = ContactLoader.INSTANCE.listContacts(
                getContext().getContentResolver(),
                properties,
                filter,
                account,
                limit
        );

        // Presized to the number of contacts, since collectionSizeOrDefault returns a collection's
        // size and uses 10 only for other iterables.
        List<Object> contactsMap = new ArrayList<>(
                CollectionsKt.collectionSizeOrDefault(contacts, 10)
        );
        for (Contact contact : contacts) {
            contactsMap.add(contact.toMap());
        }

        postSuccess(result, contactsMap);
    }
}
