/*
 * Declares layout resource IDs as public static int fields, each starting at the number its name
 * carries, listed in ascending order.
 */
package app.resources;

/** Layout resource IDs, each named after its numeric value. */
public abstract class LayoutRes {
    public static int layout_2131492903 = 2131492903;
    public static int layout_2131492914 = 2131492914;
    public static int layout_2131492915 = 2131492915;
    public static int layout_2131492916 = 2131492916;
    /**
     * The values jump from 2131492916 to 2131493061 here, so they are not one consecutive run.
     */
    public static int layout_2131493061 = 2131493061;
    public static int layout_2131493062 = 2131493062;
    public static int layout_2131493063 = 2131493063;
    public static int layout_2131493065 = 2131493065;
    public static int layout_2131493067 = 2131493067;
    public static int layout_2131493070 = 2131493070;
    public static int layout_2131493071 = 2131493071;
    public static int layout_2131493076 = 2131493076;
    public static int layout_2131493077 = 2131493077;
}
