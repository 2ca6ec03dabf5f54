package app.contact.types;

import ae.l_2;
import ae.r_2;

import android.database.Cursor;

import be.i0_2;

import channel.support.CursorReader;

import java.util.Map;

public final class PhoneTypes {

    public static final PhoneTypes INSTANCE = new PhoneTypes();

    /**
     * Mobile is 4 and other is 3. Each code must match its entry in typeByLabel so that a written
     * type reads back as the same label.
     */
    public static final Map<Integer, String> labelById = i0_2.k(
            r_2.a(Integer.valueOf(1), "home"),
            r_2.a(Integer.valueOf(2), "work"),
            r_2.a(Integer.valueOf(4), "mobile"),
            r_2.a(Integer.valueOf(3), "other"));

    public static final Map<String, Integer> typeByLabel = i0_2.k(
            r_2.a("home", Integer.valueOf(1)),
            r_2.a("work", Integer.valueOf(2)),
            r_2.a("mobile", Integer.valueOf(4)),
            r_2.a("other", Integer.valueOf(3)),
            r_2.a("custom", 0));

    public final LabeledType readFromCursor(Cursor cursor) {
        cursor.getClass();
        CursorReader r = CursorReader.INSTANCE;
        Integer dataType = r.getInt(cursor, "data2");
        // A null type becomes 0, the custom type, which returns ("custom", label) rather than the
        // "home" default.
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
    public final l_2 toKeyValue(String type, String label) {
        type.getClass();
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
    }

}
