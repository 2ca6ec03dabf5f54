package app.text;

import strings.StringChecks;

public abstract class StringUtils {
    /**
     * Delegates to StringChecks.isBlank, so null handling follows that method.
     */
    public static boolean isBlank(String s) {
        return StringChecks.isBlank(s);
    }
}
