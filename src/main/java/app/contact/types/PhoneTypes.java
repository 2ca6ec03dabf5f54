/*
 * Derives the phone code maps from one ordered name array, so each name's code is its position
 * plus one, and passes them with custom code 0 and fallback "mobile" to LabelMapper for reads and
 * writes. The static block must finish filling both maps before either method runs, which class
 * initialisation ensures.
 */
package app.contact.types;

import android.database.Cursor;

import channel.support.CursorReader;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/** Phone rows: the platform Phone.TYPE_* codes (mobile 2, work 3, other 7), custom 0. */
public final class PhoneTypes {

    public static final PhoneTypes INSTANCE = new PhoneTypes();

    /**
     * Order is significant: inserting or moving a name shifts the code of it and every later name,
     * e.g. "mms" is 20 only because it sits at index 19.
     */
    private static final String[] LABELS = {"home", "mobile", "work", "faxWork", "faxHome", "pager",
            "other", "callback", "car", "companyMain", "isdn", "main", "otherFax", "radio", "telex",
            "ttyTdd", "workMobile", "workPager", "assistant", "mms"};

    public static final Map<Integer, String> labelById = new LinkedHashMap<>();

    public static final Map<String, Integer> typeByLabel = new LinkedHashMap<>();

    static {
        for (int i = 0; i < LABELS.length; i++) {
            labelById.put(i + 1, LABELS[i]);
            typeByLabel.put(LABELS[i], i + 1);
        }
        // Only the reverse map gets "custom"; fromType handles code 0 before it consults
        // labelById.
        typeByLabel.put("custom", 0);
    }

    public final LabeledType readFromCursor(Cursor cursor) {
        CursorReader r = CursorReader.INSTANCE;
        Integer dataType = r.getInt(cursor, "data2");
        int t = dataType != null ? dataType.intValue() : 0;
        String label = r.getString(cursor, "data3");
        // Unmapped codes such as 25 read as "mobile" with no label.
        return LabelMapper.INSTANCE.fromType(t, label, labelById, 0, "mobile");
    }

    public final Pair<Integer, String> toKeyValue(String type, String label) {
        return LabelMapper.INSTANCE.toPair(type, label, typeByLabel, 0);
    }
}
