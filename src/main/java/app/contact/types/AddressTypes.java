/*
 * Translates postal-address type codes from a contact data row into a LabeledType, and turns a
 * type name back into a code/label pair, both through LabelMapper with 0 as the custom code. The
 * two maps mirror each other for codes 1 to 3, and typeByLabel adds "custom" so that name also
 * resolves to 0.
 */
package app.contact.types;

import kotlin.Pair;

import android.database.Cursor;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import channel.support.CursorReader;

import java.util.Map;

public final class AddressTypes {

    public static final AddressTypes INSTANCE = new AddressTypes();

    public static final Map<Integer, String> labelById = MapsKt.mapOf(
            TuplesKt.to(Integer.valueOf(1), "home"),
            TuplesKt.to(Integer.valueOf(2), "work"),
            TuplesKt.to(Integer.valueOf(3), "other"));

    public static final Map<String, Integer> typeByLabel = MapsKt.mapOf(
            TuplesKt.to("home", Integer.valueOf(1)),
            TuplesKt.to("work", Integer.valueOf(2)),
            TuplesKt.to("other", Integer.valueOf(3)),
            TuplesKt.to("custom", 0));

    /**
     * Takes the code from "data2" and the free text from "data3"; a null code becomes 0 and so
     * reads as "custom" with that text, while an unmapped code such as 9 falls back to "home".
     */
    public final LabeledType readFromCursor(Cursor cursor) {
        cursor.getClass();
        CursorReader r = CursorReader.INSTANCE;
        Integer dataType = r.getInt(cursor, "data2");
        int t = dataType != null ? dataType.intValue() : 0;
        String label = r.getString(cursor, "data3");
        return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "home");
    }

    /**
     * Maps a type label to a type/label pair.
     *
     * @param type  the type
     * @param label the label
     */
    public final Pair<Integer, String> toKeyValue(String type, String label) {
        // Throws NullPointerException on a null type; "work" gives (2, "") and an unknown name
        // such as "po box" gives (0, label), or (0, "po box") when label is null.
        type.getClass();
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
    }

}
