/*
 * Holds the integer keys used to store tags on views.
 */
package dispatch;

public abstract class ViewTagIds {
    public static int tagKeyBackPressed = 2131296964;

    public static int tagKeyEnabled = 2131297347;
}
