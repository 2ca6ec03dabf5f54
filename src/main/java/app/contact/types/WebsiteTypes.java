/*
 * Converts website type codes of a contact row into a LabeledType and a type name back into a
 * code/label pair, via LabelMapper with 0 as the custom code. Codes 1 to 7 are spread out of
 * numeric order in the static block, so each name's code in labelById must match its code in
 * typeByLabel, where "custom" is the extra name for 0.
 */
package app.contact.types;

import kotlin.Pair;

import android.database.Cursor;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import channel.support.CursorReader;

import java.util.Map;

public final class WebsiteTypes {
  public static final WebsiteTypes INSTANCE = new WebsiteTypes();
  public static final Map<Integer, String> labelById;
  public static final Map<String, Integer> typeByLabel;

  public final LabeledType readFromCursor(Cursor cursor) {
    cursor.getClass();
    CursorReader r = CursorReader.INSTANCE;
    Integer dataType = r.getInt(cursor, "data2");
    int t = dataType != null ? dataType.intValue() : 0;
    String label = r.getString(cursor, "data3");
    // A null or 0 "data2" gives "custom" with the "data3" text; an unmapped code such as 8 gives
    // "homepage" with no label.
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "homepage");
  }

  public final Pair<Integer, String> toKeyValue(String type, String label) {
    type.getClass();
    // "ftp" gives (6, ""); ("portfolio", null) gives (0, "portfolio") and ("portfolio", "art")
    // gives (0, "art").
    return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
  }

  static {
    labelById = MapsKt.mapOf(new Pair[]{TuplesKt.to(Integer.valueOf(1), "homepage"), TuplesKt.to(Integer.valueOf(2), "blog"), TuplesKt.to(Integer.valueOf(6), "ftp"), TuplesKt.to(Integer.valueOf(4), "home"), TuplesKt.to(Integer.valueOf(3), "profile"), TuplesKt.to(Integer.valueOf(5), "work"), TuplesKt.to(Integer.valueOf(7), "other")});
    typeByLabel = MapsKt.mapOf(new Pair[]{TuplesKt.to("homepage", Integer.valueOf(1)), TuplesKt.to("blog", Integer.valueOf(2)), TuplesKt.to("ftp", Integer.valueOf(6)), TuplesKt.to("home", Integer.valueOf(4)), TuplesKt.to("profile", Integer.valueOf(3)), TuplesKt.to("work", Integer.valueOf(5)), TuplesKt.to("other", Integer.valueOf(7)), TuplesKt.to("custom", 0)});
  }
}
