package app.contact.types;

import ae.l_2;
import ae.r_2;

import android.database.Cursor;

import be.i0_2;

import channel.support.CursorReader;

import java.util.Map;

public final class EventTypes {
  public static final EventTypes INSTANCE = new EventTypes();
  public static final Map<Integer, String> labelById;
  public static final Map<String, Integer> typeByLabel;

  public final LabeledType readFromCursor(Cursor cursor) {
    cursor.getClass();
    CursorReader r = CursorReader.INSTANCE;
    Integer dataType = r.getInt(cursor, "data2");
    int t = dataType != null ? dataType.intValue() : 0;
    String label = r.getString(cursor, "data3");
    // Codes outside labelById read as ("other", null), whereas email and phone default to "home".
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "other");
  }

  public final l_2 toKeyValue(String type, String label) {
    type.getClass();
    return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
  }

  static {
    // This runs after INSTANCE is built, so the constructor must not read these maps. Birthday is
    // 3 and anniversary is 1, and typeByLabel mirrors these pairs.
    Map fromArray = i0_2.k(new l_2[]{r_2.a(Integer.valueOf(3), "birthday"), r_2.a(Integer.valueOf(1), "anniversary"), r_2.a(Integer.valueOf(2), "other")});
    labelById = fromArray;
    fromArray = i0_2.k(new l_2[]{r_2.a("birthday", Integer.valueOf(3)), r_2.a("anniversary", Integer.valueOf(1)), r_2.a("other", Integer.valueOf(2)), r_2.a("custom", 0)});
    typeByLabel = fromArray;
  }
}
