package app.contact.types;

import ae.l_2;
import ae.r_2;

import android.database.Cursor;

import be.i0_2;

import channel.support.CursorReader;

import java.util.Map;

public final class EmailTypes {

    public static final EmailTypes INSTANCE = new EmailTypes();

    public static final Map<Integer, String> labelById = i0_2.k(
            r_2.a(Integer.valueOf(1), "home"),
            r_2.a(Integer.valueOf(2), "work"),
            r_2.a(Integer.valueOf(3), "other"));

    public static final Map<String, Integer> typeByLabel = i0_2.k(
            r_2.a("home", Integer.valueOf(1)),
            r_2.a("work", Integer.valueOf(2)),
            r_2.a("other", Integer.valueOf(3)),
            r_2.a("custom", 0));

    public final LabeledType readFromCursor(Cursor cursor) {
        cursor.getClass();
        CursorReader r = CursorReader.INSTANCE;
        Integer dataType = r.getInt(cursor, "data2");
        // A null type reads as 0, the custom type, so the row becomes ("custom", label).
        int t = dataType != null ? dataType.intValue() : 0;
        String label = r.getString(cursor, "data3");
        // Codes outside labelById, e.g. 5, read as ("home", null), and the stored label is
        // dropped.
        return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "home");
    }

    /**
     * Maps a type label to a type/label pair.
     *
     * @param type  the type
     * @param label the label
     */
    public final l_2 toKeyValue(String type, String label) {
        // Unknown type text falls back to type 0 and keeps the text as label when label is null.
        type.getClass();
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
    }

}
