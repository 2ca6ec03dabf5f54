/*
 * Declares string resource IDs as public static int fields whose starting values are the numbers
 * in their names, listed in ascending order.
 */
package app.resources;

/** String resource IDs, each named after its numeric value. */
public abstract class StringRes {
    public static int string_2131755159 = 2131755159;
    public static int string_2131755167 = 2131755167;
    public static int string_2131755168 = 2131755168;
    public static int string_2131755169 = 2131755169;
    public static int string_2131755171 = 2131755171;
    public static int string_2131755196 = 2131755196;
    public static int string_2131755208 = 2131755208;
    /**
     * The values jump from 2131755208 to 2131755932 here; the later ones, up to 2131755969, are
     * close together but not consecutive.
     */
    public static int string_2131755932 = 2131755932;
    public static int string_2131755937 = 2131755937;
    public static int string_2131755943 = 2131755943;
    public static int string_2131755948 = 2131755948;
    public static int string_2131755962 = 2131755962;
    public static int string_2131755963 = 2131755963;
    public static int string_2131755964 = 2131755964;
    public static int string_2131755965 = 2131755965;
    public static int string_2131755969 = 2131755969;
}
