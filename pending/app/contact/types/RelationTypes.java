package app.contact.types;

import ae.l_2;
import ae.r_2;

import android.database.Cursor;

import be.i0_2;

import channel.support.CursorReader;

import java.util.Map;

public final class RelationTypes {
  public static final RelationTypes INSTANCE = new RelationTypes();
  public static final Map<Integer, String> labelById;
  public static final Map<String, Integer> typeByLabel;

  public final LabeledType readFromCursor(Cursor cursor) {
    cursor.getClass();
    CursorReader r = CursorReader.INSTANCE;
    Integer dataType = r.getInt(cursor, "data2");
    int t = dataType != null ? dataType.intValue() : 0;
    String label = r.getString(cursor, "data3");
    // Codes outside labelById read as ("other", null), even though "other" has no code of its own
    // here.
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "other");
  }

  public final l_2 toKeyValue(String type, String label) {
    type.getClass();
    // This follows the same rule as LabelMapper.toPair with custom type 0.
    Integer t = (Integer) typeByLabel.get(type);
    Integer elemType = t != null ? t : 0;
    int localType = elemType.intValue();
    // Writing "other" with no label stores (0, "other"). Reading that row back yields ("custom",
    // "other"), not "other".
    String localLabel = localType == 0 ? label != null ? label : type : "";
    l_2 obj = new l_2(elemType, localLabel);
    return obj;
  }

  static {
    // typeByLabel must mirror each of these 14 pairs so that a written type reads back as its
    // label. Both maps are set after INSTANCE is built.
    Map fromArray = i0_2.k(new l_2[]{r_2.a(Integer.valueOf(1), "assistant"), r_2.a(Integer.valueOf(2), "brother"), r_2.a(Integer.valueOf(3), "child"), r_2.a(Integer.valueOf(4), "domesticPartner"), r_2.a(Integer.valueOf(5), "father"), r_2.a(Integer.valueOf(6), "friend"), r_2.a(Integer.valueOf(7), "manager"), r_2.a(Integer.valueOf(8), "mother"), r_2.a(Integer.valueOf(9), "parent"), r_2.a(Integer.valueOf(10), "partner"), r_2.a(Integer.valueOf(11), "referredBy"), r_2.a(Integer.valueOf(12), "relative"), r_2.a(Integer.valueOf(13), "sister"), r_2.a(Integer.valueOf(14), "spouse")});
    labelById = fromArray;
    // "other" shares the custom type
    fromArray = i0_2.k(new l_2[]{r_2.a("assistant", Integer.valueOf(1)), r_2.a("brother", Integer.valueOf(2)), r_2.a("child", Integer.valueOf(3)), r_2.a("domesticPartner", Integer.valueOf(4)), r_2.a("father", Integer.valueOf(5)), r_2.a("friend", Integer.valueOf(6)), r_2.a("manager", Integer.valueOf(7)), r_2.a("mother", Integer.valueOf(8)), r_2.a("parent", Integer.valueOf(9)), r_2.a("partner", Integer.valueOf(10)), r_2.a("referredBy", Integer.valueOf(11)), r_2.a("relative", Integer.valueOf(12)), r_2.a("sister", Integer.valueOf(13)), r_2.a("spouse", Integer.valueOf(14)), r_2.a("other", Integer.valueOf(0)), r_2.a("custom", 0)});
    typeByLabel = fromArray;
  }
}
