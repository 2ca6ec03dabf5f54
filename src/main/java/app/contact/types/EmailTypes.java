/*
 * Converts email type codes from a contact data row into a LabeledType and converts a type name
 * back into a code/label pair, delegating both directions to LabelMapper with 0 as the custom
 * code. Mobile uses code 4 while other uses 3, so both maps must keep that exact pairing;
 * typeByLabel also accepts "custom" as a name for 0.
 */
package app.contact.types;

import kotlin.Pair;

import android.database.Cursor;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import channel.support.CursorReader;

import java.util.Map;

public final class EmailTypes {

    public static final EmailTypes INSTANCE = new EmailTypes();

    public static final Map<Integer, String> labelById = MapsKt.mapOf(
            TuplesKt.to(Integer.valueOf(1), "home"),
            TuplesKt.to(Integer.valueOf(2), "work"),
            TuplesKt.to(Integer.valueOf(4), "mobile"),
            TuplesKt.to(Integer.valueOf(3), "other"));

    public static final Map<String, Integer> typeByLabel = MapsKt.mapOf(
            TuplesKt.to("home", Integer.valueOf(1)),
            TuplesKt.to("work", Integer.valueOf(2)),
            TuplesKt.to("mobile", Integer.valueOf(4)),
            TuplesKt.to("other", Integer.valueOf(3)),
            TuplesKt.to("custom", 0));

    public final LabeledType readFromCursor(Cursor cursor) {
        cursor.getClass();
        CursorReader r = CursorReader.INSTANCE;
        Integer dataType = r.getInt(cursor, "data2");
        int t = dataType != null ? dataType.intValue() : 0;
        String label = r.getString(cursor, "data3");
        // A missing "data2" value counts as 0 and yields "custom" with the "data3" text; a code
        // absent from labelById, such as 7, yields "home" with no label.
        return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "home");
    }

    /**
     * Maps a type label to a type/label pair.
     *
     * @param type  the type
     * @param label the label
     */
    public final Pair<Integer, String> toKeyValue(String type, String label) {
        type.getClass();
        // Known names drop the label, e.g. "mobile" gives (4, ""); unknown names keep it, e.g.
        // ("school", null) gives (0, "school").
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
    }

}
