/*
 * Converts relation type codes of a contact row into a LabeledType and back. Reads go through
 * LabelMapper with custom code 0 and fallback "other"; writes repeat LabelMapper.toPair's rule
 * inline against typeByLabel. labelById covers codes 1 to 14 only, and typeByLabel maps both
 * "other" and "custom" to 0, so the two maps are not exact inverses.
 */
package app.contact.types;

import kotlin.Pair;

import android.database.Cursor;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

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
    // Because no code maps to "other", only an unmapped code, e.g. 15 or -1, reads as "other"; a
    // null or 0 code reads as "custom" with the "data3" text.
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "other");
  }

  public final Pair<Integer, String> toKeyValue(String type, String label) {
    type.getClass();
    // Throws NullPointerException first if type is null; unknown names fall back to code 0.
    Integer t = (Integer) typeByLabel.get(type);
    Integer elemType = t != null ? t : 0;
    int localType = elemType.intValue();
    // Text is kept only for code 0: "sister" gives (13, ""), ("other", null) gives (0, "other"),
    // ("other", "cousin") gives (0, "cousin").
    String localLabel = localType == 0 ? label != null ? label : type : "";
    return new Pair(elemType, localLabel);
  }

  static {
    // A row written as "other" is stored as code 0 with text "other", so reading it back through
    // readFromCursor yields "custom" with label "other" rather than "other".
    labelById = MapsKt.mapOf(new Pair[]{TuplesKt.to(Integer.valueOf(1), "assistant"), TuplesKt.to(Integer.valueOf(2), "brother"), TuplesKt.to(Integer.valueOf(3), "child"), TuplesKt.to(Integer.valueOf(4), "domesticPartner"), TuplesKt.to(Integer.valueOf(5), "father"), TuplesKt.to(Integer.valueOf(6), "friend"), TuplesKt.to(Integer.valueOf(7), "manager"), TuplesKt.to(Integer.valueOf(8), "mother"), TuplesKt.to(Integer.valueOf(9), "parent"), TuplesKt.to(Integer.valueOf(10), "partner"), TuplesKt.to(Integer.valueOf(11), "referredBy"), TuplesKt.to(Integer.valueOf(12), "relative"), TuplesKt.to(Integer.valueOf(13), "sister"), TuplesKt.to(Integer.valueOf(14), "spouse")});
    // "other" shares the custom type
    typeByLabel = MapsKt.mapOf(new Pair[]{TuplesKt.to("assistant", Integer.valueOf(1)), TuplesKt.to("brother", Integer.valueOf(2)), TuplesKt.to("child", Integer.valueOf(3)), TuplesKt.to("domesticPartner", Integer.valueOf(4)), TuplesKt.to("father", Integer.valueOf(5)), TuplesKt.to("friend", Integer.valueOf(6)), TuplesKt.to("manager", Integer.valueOf(7)), TuplesKt.to("mother", Integer.valueOf(8)), TuplesKt.to("parent", Integer.valueOf(9)), TuplesKt.to("partner", Integer.valueOf(10)), TuplesKt.to("referredBy", Integer.valueOf(11)), TuplesKt.to("relative", Integer.valueOf(12)), TuplesKt.to("sister", Integer.valueOf(13)), TuplesKt.to("spouse", Integer.valueOf(14)), TuplesKt.to("other", Integer.valueOf(0)), TuplesKt.to("custom", 0)});
  }
}
