package app.resources;

/** Color resource IDs, each named after its numeric value. */
public abstract class ColorRes {
    /**
     * Each value must keep matching the number in its name.
     */
    public static int color_2131099789 = 2131099789;
    public static int color_2131100393 = 2131100393;
    public static int color_2131100416 = 2131100416;
    public static int color_2131100417 = 2131100417;
    public static int color_2131100420 = 2131100420;
}
