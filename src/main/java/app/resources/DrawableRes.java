/*
 * Declares drawable resource IDs as public static int fields whose starting values equal the
 * numbers in their names, in ascending order.
 */
package app.resources;

/** Drawable resource IDs, each named after its numeric value. */
public abstract class DrawableRes {
    public static int drawable_2131230852 = 2131230852;
    public static int drawable_2131231138 = 2131231138;
    public static int drawable_2131231140 = 2131231140;
    public static int drawable_2131231149 = 2131231149;
    public static int drawable_2131231150 = 2131231150;
    public static int drawable_2131231152 = 2131231152;
    public static int drawable_2131231158 = 2131231158;
}
