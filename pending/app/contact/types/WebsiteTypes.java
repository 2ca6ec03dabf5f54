package app.contact.types;

import ae.l_2;
import ae.r_2;

import android.database.Cursor;

import be.i0_2;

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
    // A null type becomes 0, the custom type.
    int t = dataType != null ? dataType.intValue() : 0;
    String label = r.getString(cursor, "data3");
    // Codes outside labelById read as ("homepage", null).
    return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "homepage");
  }

  public final l_2 toKeyValue(String type, String label) {
    type.getClass();
    return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
  }

  static {
    // The codes are not in label order: ftp is 6, home 4, profile 3 and work 5. Each pair must
    // match typeByLabel so that a written type reads back as the same label.
    Map fromArray = i0_2.k(new l_2[]{r_2.a(Integer.valueOf(1), "homepage"), r_2.a(Integer.valueOf(2), "blog"), r_2.a(Integer.valueOf(6), "ftp"), r_2.a(Integer.valueOf(4), "home"), r_2.a(Integer.valueOf(3), "profile"), r_2.a(Integer.valueOf(5), "work"), r_2.a(Integer.valueOf(7), "other")});
    labelById = fromArray;
    fromArray = i0_2.k(new l_2[]{r_2.a("homepage", Integer.valueOf(1)), r_2.a("blog", Integer.valueOf(2)), r_2.a("ftp", Integer.valueOf(6)), r_2.a("home", Integer.valueOf(4)), r_2.a("profile", Integer.valueOf(3)), r_2.a("work", Integer.valueOf(5)), r_2.a("other", Integer.valueOf(7)), r_2.a("custom", 0)});
    typeByLabel = fromArray;
  }
}
