package app.text;

public abstract class StringUtils {
    /**
     * Delegates to Kotlin's isBlank, so null handling follows that method.
     */
    public static boolean isBlank(String s) {
        return kotlin.text.StringsKt.isBlank(s);
    }
}
