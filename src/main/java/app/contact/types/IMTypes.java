/*
 * Turns instant-message protocol codes into labels and back through LabelMapper. The static block
 * fills both maps from LABELS, giving each label its array index as its code (aim 0, netmeeting
 * 8), and readFromCursor and toKeyValue pass -1 as the custom code.
 */
package app.contact.types;

import android.database.Cursor;

import channel.support.CursorReader;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * Instant-message rows: the protocol (data5) with the platform Im.PROTOCOL_* codes, custom -1 with
 * its name in data6.
 */
public final class IMTypes {

    public static final IMTypes INSTANCE = new IMTypes();

    private static final String[] LABELS = {"aim", "msn", "yahoo", "skype", "qq", "googleTalk", "icq",
            "jabber", "netmeeting"};

    public static final Map<Integer, String> labelById = new LinkedHashMap<>();

    public static final Map<String, Integer> typeByLabel = new LinkedHashMap<>();

    static {
        for (int i = 0; i < LABELS.length; i++) {
            labelById.put(i, LABELS[i]);
            typeByLabel.put(LABELS[i], i);
        }
        // Only the reverse map gets custom, so labelById has no entry for -1.
        typeByLabel.put("custom", -1);
    }

    public final LabeledType readFromCursor(Cursor cursor) {
        CursorReader r = CursorReader.INSTANCE;
        Integer protocol = r.getInt(cursor, "data5");
        // A null protocol reads as -1, so the row is handled as custom.
        int t = protocol != null ? protocol.intValue() : -1;
        String label = r.getString(cursor, "data6");
        return LabelMapper.INSTANCE.fromType(t, label, labelById, -1, "custom");
    }

    public final Pair<Integer, String> toKeyValue(String type, String label) {
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, -1);
    }
}
