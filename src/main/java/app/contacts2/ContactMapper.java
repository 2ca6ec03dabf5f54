/*
 * Turns rows of an Android contacts cursor into a ContactBuilder. Contact-level columns go through
 * readContact into a ContactLevelFields, and bindContact copies them onto the builder. Each data
 * row goes through bindDataRow, which picks a parser by the row's MIME type. The projection set
 * gates every optional column and every data kind, so unrequested parts stay null or are never
 * added. The same builder is meant to receive a contact's rows one after another, because name and
 * photo build on the value the builder already holds.
 */
package app.contacts2;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import builders.ContactBuilder;

import contactdata.RelationData;
import contactdata.AddressData;
import contactdata.PhoneData;
import contactdata.ContactPhoto;
import contactdata.EmailData;
import contactdata.EventData;
import contactdata.NameData;
import contactdata.NoteData;
import contactdata.OrganizationData;
import contactdata.SocialMediaData;
import contactdata.WebsiteData;

import java.util.Set;

import channel.support.CursorReader;

public final class ContactMapper {
    /**
     * A single shared, stateless mapper; INSTANCE below refers to this same object under a second
     * name.
     */
    public static final ContactMapper instance = new ContactMapper();
    public static final ContactMapper INSTANCE = instance;

    /** Reads the contact-level columns that the projection asks for. */
    public final ContactLevelFields readContact(Cursor cursor, Set projection) {
        CursorReader reader = CursorReader.instance;
        // The display name is read whatever the projection holds; every other contact-level column
        // is optional.
        String displayName = reader.getString(cursor, "display_name");
        Boolean favorite = null;
        if (projection.contains("favorite")) {
            Number starred = reader.getInt(cursor, "starred");
            // The starred column maps 1 to TRUE, any other number to FALSE, and an absent value to
            // null, so a caller can tell "not starred" from "not read"; send_to_voicemail below
            // follows the same rule.
            favorite = starred == null ? null : Boolean.valueOf(starred.intValue() == 1); 
        }
        String customRingtone = projection.contains("ringtone") ? reader.getString(cursor, "custom_ringtone") : null; 
        Boolean sendToVoicemail = null;
        if (projection.contains("sendToVoicemail")) {
            Number stv = reader.getInt(cursor, "send_to_voicemail");
            sendToVoicemail = stv == null ? null : Boolean.valueOf(stv.intValue() == 1); 
        }
        Long lastUpdatedTimestamp = projection.contains("timestamp") ? reader.getLong(cursor, "contact_last_updated_timestamp") : null;
        // The lookup key is gated by the "identifiers" entry, not by a key of its own name.
        String lookupKey = projection.contains("identifiers") ? reader.getString(cursor, "lookup") : null; 
        return new ContactLevelFields(displayName, favorite, customRingtone, sendToVoicemail, lastUpdatedTimestamp, lookupKey);
    }

    public final void bindContact(Cursor cursor, Set projection, ContactBuilder builder) {
        // Fields left out of the projection come back null and are still passed to the setters, so
        // calling this on a builder that already holds values overwrites them with null.
        final ContactLevelFields fields = readContact(cursor, projection);

        builder.setDisplayName(fields.getDisplayName());
        builder.setFavorite(fields.isFavorite());
        builder.setCustomRingtone(fields.getCustomRingtone());
        builder.setSendToVoicemail(fields.getSendToVoicemail());
        builder.setLastUpdatedTimestamp(fields.getLastUpdatedTimestamp());
        builder.setLookupKey(fields.getLookupKey());
    }

    /** Adds one data row to the builder according to its MIME type and the projection. */
    public final void bindDataRow(Cursor cursor, Set projection, ContactBuilder builder) {
        // A missing MIME type falls back to the empty string, which matches no case, so the row is
        // ignored rather than failing in the switch.
        String mime = CursorReader.instance.getStringOrDefault(cursor, "mimetype", "");
        switch (mime) {
            case StructuredName.CONTENT_ITEM_TYPE:
                if (projection.contains("name")) {
                    // The builder's current name is handed in and replaced by the result, so
                    // several name rows for one contact build on each other instead of the last
                    // one winning.
                    builder.setName(NameData.Companion.mergeFromCursor(cursor, builder.getName()));
                }
                break;

            case Photo.CONTENT_ITEM_TYPE:
                if (projection.contains("photoThumbnail")) {
                    builder.setPhoto(ContactPhoto.Companion.mergeFromCursor(cursor, builder.getPhoto()));
                }
                break;

            case Phone.CONTENT_ITEM_TYPE:
                if (projection.contains("phone")) {
                    // List kinds append one entry per row, so a contact with two phone rows ends
                    // up with two phones, in cursor order.
                    builder.getPhones().add(PhoneData.Companion.fromCursor(cursor));
                }
                break;

            case Email.CONTENT_ITEM_TYPE:
                if (projection.contains("email")) {
                    builder.getEmails().add(EmailData.Companion.fromCursor(cursor));
                }
                break;

            case StructuredPostal.CONTENT_ITEM_TYPE:
                if (projection.contains("address")) {
                    builder.getAddresses().add(AddressData.Companion.fromCursor(cursor));
                }
                break;

            case Organization.CONTENT_ITEM_TYPE:
                if (projection.contains("organization")) {
                    OrganizationData organization = OrganizationData.Companion.fromCursor(cursor);
                    // A null parse result is dropped, so the list never holds null entries; events
                    // and notes below are treated the same way.
                    if (organization != null) {
                        builder.getOrganizations().add(organization);
                    }
                }
                break;

            case Website.CONTENT_ITEM_TYPE:
                if (projection.contains("website")) {
                    builder.getWebsites().add(WebsiteData.Companion.fromCursor(cursor));
                }
                break;

            case Im.CONTENT_ITEM_TYPE:
                if (projection.contains("socialMedia")) {
                    builder.getSocialMedias().add(SocialMediaData.Companion.fromCursor(cursor));
                }
                break;

            case Relation.CONTENT_ITEM_TYPE:
                if (projection.contains("relation")) {
                    builder.getRelations().add(RelationData.Companion.fromCursor(cursor));
                }
                break;

            case Event.CONTENT_ITEM_TYPE:
                if (projection.contains("event")) {
                    EventData event = EventData.Companion.fromCursor(cursor);
                    if (event != null) {
                        builder.getEvents().add(event);
                    }
                }
                break;

            case Note.CONTENT_ITEM_TYPE:
                if (projection.contains("note")) {
                    NoteData note = NoteData.Companion.fromCursor(cursor);
                    if (note != null) {
                        builder.getNotes().add(note);
                    }
                }
                break;

            case Nickname.CONTENT_ITEM_TYPE:
                // Nickname rows are gated by "name" and merged into the same NameData as
                // structured-name rows, so they only appear when the name is requested.
                if (projection.contains("name")) {
                    builder.setName(NameData.Companion.mergeFromCursor(cursor, builder.getName()));
                }
                break;
        }
    }
}
