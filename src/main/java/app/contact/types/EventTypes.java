/*
 * Converts calendar-event type codes of a contact row into a LabeledType and back, through
 * LabelMapper with custom code 0. The static block fills both maps, pairing birthday with 3,
 * anniversary with 1 and other with 2.
 */
package app.contact.types;

import kotlin.Pair;

import android.database.Cursor;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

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
    // Null or 0 in "data2" gives "custom" plus the "data3" text; any other unmapped code, for
    // example 5, reads as "other".
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "other");
  }

  public final Pair<Integer, String> toKeyValue(String type, String label) {
    type.getClass();
    // "birthday" gives (3, ""); an unlisted name such as "graduation" gives (0, the supplied label
    // or "graduation").
    return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
  }

  static {
    labelById = MapsKt.mapOf(new Pair[]{TuplesKt.to(Integer.valueOf(3), "birthday"), TuplesKt.to(Integer.valueOf(1), "anniversary"), TuplesKt.to(Integer.valueOf(2), "other")});
    typeByLabel = MapsKt.mapOf(new Pair[]{TuplesKt.to("birthday", Integer.valueOf(3)), TuplesKt.to("anniversary", Integer.valueOf(1)), TuplesKt.to("other", Integer.valueOf(2)), TuplesKt.to("custom", 0)});
  }
}
