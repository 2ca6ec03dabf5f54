package app.contact.types;

import kotlin.Pair;

import java.util.Map;

public final class LabelMapper {

    public static final LabelMapper INSTANCE = new LabelMapper();

    /**
     * The custom check runs before the lookup, so a custom row keeps its label. Every other row
     * gets a null label, and unknown codes take defaultLabel.
     */
    public final LabeledType fromType(int type, String label, Map labelById, int customType, String defaultLabel) {
        labelById.getClass();
        defaultLabel.getClass();
        if (type == customType) {
            return new LabeledType("custom", label);
        }
        String mapped = (String) labelById.get(type);

        String lbl = mapped != null ? mapped : defaultLabel;
        return new LabeledType(lbl, null);
    }

    /**
     * Maps a label to a type/label pair. Unknown labels fall back to the custom type.
     *
     * @param label       the label
     * @param customLabel label used when {@code label} maps to the custom type
     * @param typeByLabel the label to type map
     * @param customType  the custom type
     */
    public final Pair<Integer, String> toPair(String label, String customLabel, Map typeByLabel, int customType) {
        label.getClass();
        typeByLabel.getClass();
        Integer t = (Integer) typeByLabel.get(label);
        Integer elemType = t != null ? t : customType;
        // With the email map, ("foo", null) gives (0, "foo") and ("work", "x") gives (2, "").
        String localLabel = elemType.intValue() == customType ? customLabel != null ? customLabel : label : "";
        return new Pair(elemType, localLabel);
    }

}
