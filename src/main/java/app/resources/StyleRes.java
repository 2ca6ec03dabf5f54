/*
 * Declares style resource IDs as public static int fields, each starting at the number in its
 * name.
 */
package app.resources;

/** Style resource IDs, each named after its numeric value. */
public abstract class StyleRes {
    public static int style_2131821022 = 2131821022;
    public static int style_2131821168 = 2131821168;
    public static int style_2131821359 = 2131821359;
    public static int style_2131821426 = 2131821426;
    public static int style_2131821433 = 2131821433;
    public static int style_2131821434 = 2131821434;
    public static int style_2131821584 = 2131821584;
    public static int style_2131821592 = 2131821592;
    /**
     * 2131821610 is declared before the smaller 2131821606, the only place where this list breaks
     * ascending order, so do not rely on position here.
     */
    public static int style_2131821610 = 2131821610;
    public static int style_2131821606 = 2131821606;
    public static int style_2131821616 = 2131821616;
    public static int style_2131821617 = 2131821617;
    public static int style_2131821625 = 2131821625;
    public static int style_2131821660 = 2131821660;
    public static int style_2131821691 = 2131821691;
}
