package model;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of the system's blocked-number list, as the blocked-numbers channel returns it. */
public final class BlockedNumberEntry {
    private final String number;
    private final String e164Number;

    /**
     * The shape GetBlockedNumbers calls: the shown number and its E.164 form, then three optional
     * values that the mask 28 leaves at their defaults, and an unused marker.
     */
    public BlockedNumberEntry(String number, String e164Number, Object unusedThird, Object unusedFourth,
        Object unusedFifth, int defaultsMask, Object marker) {
        this.number = number;
        this.e164Number = e164Number;
    }

    public Map<String, Object> toData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("number", number);
        data.put("e164Number", e164Number);
        return data;
    }
}
